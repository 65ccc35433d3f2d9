/*
 * Drives HttpRequestParser with text split into arbitrary pieces and checks the parsed method,
 * path, version and headers. It also checks how a Range header's byte ranges are clamped and
 * merged for a file size, and how ResponseOptions decodes a path and rejects parent segments.
 */
package app.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** The request parser, the range set and the path rules that the media server rests on. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestParserTest {

    private static HttpRequest parse(String... pieces) {
        HttpRequestParser parser = new HttpRequestParser();
        for (int i = 0; i < pieces.length; i++) {
            boolean done = parser.parse(CharBuffer.wrap(pieces[i]));
            // Only the piece holding the blank line completes the request.
            assertEquals(i == pieces.length - 1, done);
        }
        return parser.get();
    }

    /**
     * Builds a minimal request carrying only the given Range header, clamps its range set to
     * fileSize, and prints each range as inclusive start-end.
     */
    private static List<String> ranges(String header, long fileSize) {
        HttpRequest request = parse("GET /f HTTP/1.1\r\nRange: " + header + "\r\n\r\n");
        Deque<HttpRequest.RangeSet.ByteRange> clamped =
                ((HttpRequest.RangeSet) request.headers.get(HttpRequest.HeaderKey.RANGE)).clampTo(fileSize);
        List<String> result = new ArrayList<>();
        for (HttpRequest.RangeSet.ByteRange range : clamped) {
            result.add(range.start + "-" + range.end);
        }
        return result;
    }

    private static String path(String rawPath) {
        // Returns the decoded path ResponseOptions builds, or null when it refuses the path.
        return new ResponseOptions.ResponseOptionsBuilder(parse("GET " + rawPath + " HTTP/1.1\r\n\r\n")).build().path;
    }

    @Test
    public void parsesRequestArrivingInPieces() {
        // Splitting inside the method and inside a header name checks that the parser keeps
        // partial text between pieces.
        HttpRequest request = parse("GE", "T /usb1/a.mkv HTTP/1.1\r\nHost: 127.0.0.1\r\nRan",
                "ge: bytes=5-9\r\n", "\r\n");
        assertEquals(HttpRequest.HttpMethod.GET, request.method);
        assertEquals("/usb1/a.mkv", request.rawPath);
        assertEquals(1, request.majorVersion);
        assertEquals(1, request.minorVersion);
        assertEquals(List.of("5-9"), ranges("bytes=5-9", 100));

        HttpRequest head = parse("HEAD /a HTTP/1.0\r\nX-Range: bytes=0-1\r\n\r\n");
        assertEquals(HttpRequest.HttpMethod.HEAD, head.method);
        // A header named X-Range is not taken as Range.
        assertFalse(head.headers.containsKey(HttpRequest.HeaderKey.RANGE));
    }

    @Test
    public void severalRangesAreSortedMergedAndClamped() {
        // Sorted, the ranges are 0-9, 5-7, 10-19, 50-59 and 90-. 5-7 lies inside 0-9; 0-9 and
        // 10-19 touch and join into 0-19; and the open 90- ends at byte 99 of a 100-byte file.
        assertEquals(List.of("0-19", "50-59", "90-99"), ranges("bytes=90-, 50-59, 10-19, 0-9, 5-7", 100));
        // An end past the file is cut at its last byte; a range starting at or past the end is dropped.
        assertEquals(List.of("40-99"), ranges("bytes=40-500, 100-120", 100));
        assertTrue(ranges("bytes=100-", 100).isEmpty());
    }

    @Test
    public void suffixRangeCountsFromTheEnd() {
        // The last 30 of 100 bytes are bytes 70 to 99.
        assertEquals(List.of("70-99"), ranges("bytes=-30", 100));
        // A suffix longer than the file is the whole file.
        assertEquals(List.of("0-99"), ranges("bytes=-500", 100));
    }

    @Test
    public void pathIsDecodedAndParentSegmentsRefused() {
        // %20 becomes a space while + stays as it is, so paths are not form-decoded.
        assertEquals("/usb1/Movies/a b+c.mkv", path("/usb1/Movies/a%20b+c.mkv"));
        assertEquals("/usb1/a..b", path("/usb1/a..b"));
        assertNull(path("/usb1/../etc/passwd"));
        // Decoding happens before the check, so an encoded .. is refused too, while a..b above is
        // not a parent segment and passes.
        assertNull(path("/usb1/%2E%2E/x"));
    }
}
