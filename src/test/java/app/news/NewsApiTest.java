/*
 * Runs NewsApi against a NewsServer started before each test and closed after it, and reads back
 * each feed request's query parameters through feedQueries. The first test checks how the from
 * date is chosen, which optional parameters are sent, and which items come back. The second test
 * checks that a null push id, a wrong path or a closed server gives empty lists and false, and
 * that no push id ends up registered.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The requests NewsApi sends to the news server, and its failures. */
@RunWith(RobolectricTestRunner.class)
public class NewsApiTest {

    private NewsServer server;

    @Before
    public void startServer() throws Exception {
        server = NewsServer.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static Date daysAgo(int days) {
        // Subtracts whole days of 86400000 ms; the long literal keeps the product from overflowing
        // int, since for 30 days it is 2592000000.
        return new Date(System.currentTimeMillis() - days * 86400000L);
    }

    private static String day(Date date) {
        // Formats dates as yyyy-MM-dd, the form the from parameter is compared in.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private Map<String, String> lastQuery() {
        List<Map<String, String>> queries = server.feedQueries();
        // The last entry of feedQueries is taken as the most recent request.
        return queries.get(queries.size() - 1);
    }

    private static List<Integer> versions(List<NewsBundle> items) {
        List<Integer> versions = new ArrayList<>();
        for (NewsBundle item : items) {
            versions.add(item.getVersion());
        }
        return versions;
    }

    @Test
    public void asksForNewsOfAtMostTheLastWeek() {
        NewsApi api = new NewsApi(1156);

        // With no start date, from falls back to seven days ago; the ids 30, 4 and 12 are sent
        // sorted as 4,12,30, and the final true is sent as devel=1.
        List<NewsBundle> items = api.fetchNews(new NewsApi.NewsQuery(Locale.GERMANY, null, "push-1", new int[]{30, 4, 12}, true));
        Map<String, String> query = lastQuery();
        assertEquals(day(daysAgo(7)), query.get("from"));
        assertEquals("1156", query.get("catalog_id"));
        assertEquals("2", query.get("protocol"));
        assertEquals("de", query.get("locale"));
        assertEquals("push-1", query.get("push_id"));
        assertEquals("4,12,30", query.get("prcs"));
        assertEquals("1", query.get("devel"));
        assertEquals(List.of(2, 3), versions(items));
        assertEquals("exFAT-Unterstützung verbessert", items.get(0).getEntry("de").getTitle());

        // A start 30 days back is still capped at seven days; an empty id array, like a null push
        // id, leaves its parameter out.
        api.fetchNews(new NewsApi.NewsQuery(Locale.US, daysAgo(30), null, new int[0], false));
        query = lastQuery();
        assertEquals(day(daysAgo(7)), query.get("from"));
        assertNull(query.get("push_id"));
        assertNull(query.get("prcs"));
        assertNull(query.get("devel"));

        // A start inside the week is sent unchanged, and only the item with version 3 comes back
        // for it.
        items = api.fetchNews(new NewsApi.NewsQuery(Locale.US, daysAgo(2), null, null, false));
        assertEquals(day(daysAgo(2)), lastQuery().get("from"));
        assertEquals(List.of(3), versions(items));
    }

    @Test
    public void failuresGiveNoNewsAndNoSignIn() {
        NewsApi api = new NewsApi(1156);
        // Both calls return false for a null push id, before any request is made.
        assertFalse("no push id, no request", api.signIn(null, new int[0], false));
        assertFalse(api.signOut(null));

        // Each change of the property is followed by a new NewsApi, which is the instance the
        // calls below use.
        System.setProperty(NewsServer.URL_PROPERTY, server.url() + "/missing");
        NewsApi wrongPath = new NewsApi(1156);
        assertTrue(wrongPath.fetchNews(new NewsApi.NewsQuery(Locale.US, null, null, null, false)).isEmpty());
        assertFalse(wrongPath.signIn("push-1", new int[0], false));

        // Closing the server first leaves the same URL unreachable, so every call fails on the
        // connection.
        server.close();
        System.setProperty(NewsServer.URL_PROPERTY, server.url());
        NewsApi offline = new NewsApi(1156);
        assertTrue(offline.fetchNews(new NewsApi.NewsQuery(Locale.US, null, null, null, false)).isEmpty());
        assertFalse(offline.signIn("push-1", new int[0], false));
        assertFalse(offline.signOut("push-1"));
        assertTrue(server.pushIds().isEmpty());
    }
}
