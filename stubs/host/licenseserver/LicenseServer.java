// Stand-in for the licence server of the Facebook trial (the REST service license.LicenseApi calls): a small
// HTTP server on 127.0.0.1 that refuses every call as the real one refuses an unknown customer: the social
// login (customer/session/social) with 403, a trial (customer/serial/trial) with 409 "product is not trial",
// the licence set (customer/licenseSet/xml) with 401. start() points the app at it through the system
// property "license.server.url", which LicenseRepository reads.
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenseServer implements Closeable {
    public static final String URL_PROPERTY = "license.server.url";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server and points the app at it. */
    public static LicenseServer start() throws IOException {
        LicenseServer server = new LicenseServer();
        System.setProperty(URL_PROPERTY, server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/rs/";
    }

    /** Method and path of each request so far, e.g. "GET /rest/rs/customer/session/social", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        int code;
        if (path.endsWith("/customer/session/social")) {
            code = 403;
        } else if (path.endsWith("/customer/serial/trial")) {
            code = 409;
        } else if (path.endsWith("/customer/licenseSet/xml")) {
            code = 401;
        } else {
            code = 404;
        }
        exchange.getRequestBody().close();
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
