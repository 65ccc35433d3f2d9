/*
 * Builds news XML, parses it with NewsXmlParser and saves it with NewsDatabaseHelper.saveItems,
 * then reads it back through NewsRepository to check counts, read and notified flags, order and
 * the one-year cut-off. item builds one item element dated relative to today, with one message per
 * locale; store wraps the items in a news element and saves them. A repository created before the
 * items are stored still sees them.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored news: unread and total counts, read and notified flags, order. */
@RunWith(RobolectricTestRunner.class)
public class NewsRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String daysAgo(int days) {
        // Dates are relative to the current day, so each item falls on the same side of the
        // one-year limit whenever the test runs.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    private static String item(int id, int daysAgo, String... locales) {
        // Values are inserted into the XML unescaped, so ids and locales must not contain markup
        // characters.
        StringBuilder xml = new StringBuilder("<item id=\"" + id + "\" date=\"" + daysAgo(daysAgo) + "\">");
        for (String locale : locales) {
            xml.append("<message lang=\"").append(locale).append("\" locale=\"").append(locale)
                    .append("\"><title>Title ").append(id).append(' ').append(locale)
                    .append("</title><body>Body ").append(id).append("</body></message>");
        }
        return xml.append("</item>").toString();
    }

    private void store(String... items) throws Exception {
        String xml = "<news>" + String.join("", items) + "</news>";
        // Each call saves through a new NewsDatabaseHelper; an id that is already stored can be
        // saved again, which the second test relies on.
        new NewsDatabaseHelper(context).saveItems(new NewsXmlParser(xml.getBytes(StandardCharsets.UTF_8)).parse());
    }

    @Test
    public void countsUnreadAndAllNewsApart() throws Exception {
        NewsRepository repository = new NewsRepository(context);
        store(item(1, 5, "en"), item(2, 3, "en", "de"), item(3, 1, "en"));

        assertEquals(3, repository.countAll());
        assertEquals(3, repository.countUnread());

        // markRead returns true only when it actually changes the flag.
        assertTrue(repository.markRead(2));
        assertFalse("an item already read is not written again", repository.markRead(2));
        assertEquals(3, repository.countAll());
        assertEquals(2, repository.countUnread());

        // "refresh" in the News menu marks everything read
        repository.markAllRead();
        assertEquals(0, repository.countUnread());
        assertEquals(3, repository.countAll());
    }

    @Test
    public void fetchingAnItemAgainKeepsItsFlags() throws Exception {
        NewsRepository repository = new NewsRepository(context);
        store(item(1, 2, "en"));
        repository.markRead(1);

        // Item 1 arrives again together with item 4; the counts show it is not duplicated and that
        // its read flag survives.
        store(item(1, 2, "en"), item(4, 1, "en"));

        assertEquals(2, repository.countAll());
        assertEquals(1, repository.countUnread());
        assertFalse("a read item counts as notified", repository.markNotified(1));
        // For an unread item, markNotified returns true on the first call only.
        assertTrue(repository.markNotified(4));
        assertFalse(repository.markNotified(4));
    }

    @Test
    public void listsNewestFirstAndDropsNewsOlderThanAYear() throws Exception {
        NewsRepository repository = new NewsRepository(context);
        // Item 2 is 400 days old and is left out of both counts and lookups; the rest are ordered
        // newest first: 3 (1 day ago), 4 (4 days ago), then 1 (9 days ago).
        store(item(1, 9, "en"), item(2, 400, "en"), item(3, 1, "en"), item(4, 4, "en"));

        assertEquals(3, repository.countAll());
        assertEquals(3, repository.getItem(0).getId());
        assertEquals(4, repository.getItem(1).getId());
        assertEquals(1, repository.getItem(2).getId());
        // findItem looks items up by id, while getItem goes by position in that newest-first
        // order.
        assertEquals("Body 4", repository.findItem(4).getBody());
        assertNull(repository.findItem(2));
    }
}
