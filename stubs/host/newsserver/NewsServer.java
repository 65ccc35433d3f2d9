// Stand-in for the news server the app's NewsApi talks to: a small HTTP server on 127.0.0.1 holding the
// news of a data file (news-items.txt beside this file). It answers /sign and /sign_out (registering and
// dropping a push id) and the feed query ("/?catalog_id=..&from=yyyy-MM-dd&locale=..&..."), giving in the XML
// that NewsXmlParser reads the items of that catalog dated on or after "from", each in the language asked for
// (else English). start() points the app at it through the system property "news.url", which NewsApi reads.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NewsServer implements Closeable {
    public static final String URL_PROPERTY = "news.url";
    public static final Path DEFAULT_DATA = Paths.get("stubs/host/newsserver/news-items.txt");

    private final HttpServer server;
    private final Path data;
    private final Set<String> pushIds = Collections.synchronizedSet(new HashSet<String>());
    private final List<Map<String, String>> feedQueries = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private NewsServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server over the default data file and points the app at it. */
    public static NewsServer start() throws IOException {
        return start(DEFAULT_DATA);
    }

    /** Starts a server over the given data file (read again on each feed query) and points the app at it. */
    public static NewsServer start(Path data) throws IOException {
        NewsServer server = new NewsServer(data);
        System.setProperty(URL_PROPERTY, server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The push ids signed in now. */
    public Set<String> pushIds() {
        synchronized (pushIds) {
            return new HashSet<>(pushIds);
        }
    }

    /** The parameters of each feed query so far, oldest first. */
    public List<Map<String, String>> feedQueries() {
        synchronized (feedQueries) {
            return new ArrayList<>(feedQueries);
        }
    }

    /** Stops answering; the app's requests then fail as with no connection. */
    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/sign") || path.equals("/sign_out")) {
                Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                String pushId = form.get("registration_id");
                if (pushId == null || pushId.isEmpty() || !"POST".equals(exchange.getRequestMethod())) {
                    respond(exchange, 400, "text/plain", "registration_id missing");
                } else {
                    if (path.equals("/sign")) {
                        pushIds.add(pushId);
                    } else {
                        pushIds.remove(pushId);
                    }
                    respond(exchange, 200, "text/plain", "OK");
                }
            } else if (path.equals("/") || path.isEmpty()) {
                Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
                feedQueries.add(query);
                try {
                    respond(exchange, 200, "text/xml; charset=utf-8", feed(query));
                } catch (ParseException | NumberFormatException e) {
                    respond(exchange, 400, "text/plain", "bad query: " + e.getMessage());
                }
            } else {
                respond(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private String feed(Map<String, String> query) throws IOException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String fromText = query.get("from");
        String catalogText = query.get("catalog_id");
        if (fromText == null || catalogText == null) {
            throw new ParseException("catalog_id and from are needed", 0);
        }
        Date from = format.parse(fromText);
        int catalog = Integer.parseInt(catalogText);

        // id -> its date and its messages by language, in file order
        Map<String, String> dates = new LinkedHashMap<>();
        Map<String, Map<String, String>> messages = new LinkedHashMap<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", 6);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(f[1].trim()));
            String date = format.format(day.getTime());
            if (Integer.parseInt(f[2].trim()) != catalog || format.parse(date).before(from)) {
                continue;
            }
            String id = f[0].trim();
            dates.put(id, date);
            messages.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(f[3], "    <message lang=\"" + escape(f[3])
                    + "\" locale=\"" + escape(f[3]) + "\"><title>" + escape(f[4]) + "</title><body><![CDATA["
                    + f[5] + "]]></body></message>\n");
        }
        // each item in the language asked for, else in English, else in all it has
        String locale = query.get("locale");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<news>\n");
        for (Map.Entry<String, Map<String, String>> item : messages.entrySet()) {
            xml.append("  <item id=\"").append(escape(item.getKey())).append("\" date=\"")
                    .append(dates.get(item.getKey())).append("\">\n");
            Map<String, String> byLanguage = item.getValue();
            String message = byLanguage.containsKey(locale) ? byLanguage.get(locale) : byLanguage.get("en");
            xml.append(message != null ? message : String.join("", byLanguage.values())).append("  </item>\n");
        }
        return xml.append("</news>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
