/*
 * Checks how NewsXmlParser turns UTF-8 feed bytes into NewsBundle items. Each item's id becomes
 * its version and its date attribute becomes a yyyy-MM-dd date. Each message becomes a per-locale
 * entry with one title and all its bodies joined. Broken, empty or wrongly rooted input yields an
 * empty list, but a well-formed item with an unreadable date throws ParseException.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed XML the news server answers, as NewsXmlParser reads it. */
@RunWith(RobolectricTestRunner.class)
public class NewsXmlParserTest {

    /**
     * Encodes with the same charset the XML prolog declares, so the parser gets the bytes a real
     * answer would carry.
     */
    private static List<NewsBundle> parse(String xml) throws ParseException {
        return new NewsXmlParser(xml.getBytes(StandardCharsets.UTF_8)).parse();
    }

    @Test
    public void readsItemsWithTheirMessagesPerLocale() throws Exception {
        List<NewsBundle> items = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<news>\n"
                + " <item id=\"7\" date=\"2026-12-01\">\n"
                + "  <message lang=\"en\" locale=\"en\"><title>Hello</title>"
                + "<body><![CDATA[<p>One</p>]]></body><body>Two &amp; three</body></message>\n"
                + "  <message lang=\"de\" locale=\"DE\"><title>Hallo</title><body>Eins</body></message>\n"
                + " </item>\n"
                + " <item id=\"8\" date=\"2026-12-02\"><message lang=\"en\" locale=\"en\">"
                + "<title>A</title><title>B</title><body>text</body></message></item>\n"
                + "</news>");

        assertEquals(2, items.size());
        NewsBundle first = items.get(0);
        assertEquals(7, first.getVersion());
        // The expected value uses the same pattern in Locale.US with the default time zone, so the
        // check assumes the parser reads dates the same way.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-12-01"), first.getDate());
        assertEquals("Hello", first.getEntry("en").getTitle());
        // every body element is joined, CDATA and text alike
        assertEquals("<p>One</p>Two & three", first.getEntry("en").getBody());
        // locales are looked up without regard to case; an unknown one falls back to English
        assertEquals("Hallo", first.getEntry("de").getTitle());
        assertEquals("Hello", first.getEntry("fr").getTitle());
        // a title is taken only when there is exactly one
        assertEquals("", items.get(1).getEntry("en").getTitle());
        // The body is still read when the title is dropped, so title and body are decided
        // independently.
        assertEquals("text", items.get(1).getEntry("en").getBody());
    }

    @Test
    public void malformedOrEmptyAnswersGiveNoItems() throws Exception {
        // An unclosed document, plain text, no bytes at all, a root other than news and a news
        // root with no items all give an empty list instead of an exception.
        assertTrue(parse("<news><item id=\"1\" date=\"2026-12-01\">").isEmpty());
        assertTrue(parse("not xml at all").isEmpty());
        assertTrue(parse("").isEmpty());
        assertTrue(parse("<feed><item id=\"1\" date=\"2026-12-01\"/></feed>").isEmpty());
        assertTrue(parse("<news/>").isEmpty());
    }

    /**
     * Unlike broken XML, a readable item with an unparseable date is not swallowed, so the
     * ParseException reaches the caller of parse.
     */
    @Test(expected = ParseException.class)
    public void aBadDateIsAParseError() throws Exception {
        parse("<news><item id=\"1\" date=\"yesterday\"><message lang=\"en\" locale=\"en\"><title>t</title>"
                + "<body>b</body></message></item></news>");
    }
}
