/*
 * Parses an HTTP request one character at a time with a state machine that walks the request line,
 * the headers and the closing blank line, filling an HttpRequest builder. The request may arrive
 * in several CharBuffer pieces because state, the text buffer and the bit flags persist between
 * parse calls. parse returns true once the blank line after the headers is seen. Method names and
 * the Range header name are recognised by running prefix matches in parallel, one bit of flags per
 * candidate. Only a Range value is handed to a HeaderListener; other header values are skipped,
 * and reset prepares for the next request.
 */
package app.httpserver;

import java.nio.CharBuffer;

public class HttpRequestParser implements RequestParser
{
    /**
     * Holds the method token, the URI or the current header name; it is cleared at each field
     * boundary.
     */
    private final StringBuilder buffer = new StringBuilder();
    private HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();
    private ParserState state = ParserState.REQUEST_LINE_METHOD;
    /**
     * One bit per candidate token still matching the buffered text; bit 1 stands for OPTIONS while
     * reading the method and for Range while reading a header name.
     */
    private int flags = 0;
    /**
     * Non-null only while a Range value is being read; it receives each character up to the
     * value's '\r'.
     */
    private HeaderListener headerListener = null;

    /**
     * Lets the static nested RangeHeaderParser reach the outer parser's current builder.
     */
    static HttpRequest.HttpRequestBuilder getBuilder(HttpRequestParser parser)
    {
        return parser.builder;
    }

    private static boolean hasFlag(int flags, int flag)
    {
        return 0 != (flags & flag);
    }

    private static int clearFlag(int flags, int flag)
    {
        return flags & ~flag;
    }

    private static int setFlag(int flags, int flag)
    {
        return flags | flag;
    }

    /**
     * Keeps bit token set only while chr equals name at position i and every earlier position also
     * matched: at i == 0 any candidate may start, and later a cleared bit stays cleared. Running
     * past the end of name clears it too. Example: after 'P' the POST, PUT and PATCH bits are set
     * (8|16|32 = 56); after 'O' only 8 remains.
     */
    private void matchToken(final int i, final char chr, final int token, final String name)
    {
        if (0 == i || hasFlag(flags, token))
        {
            if (i < name.length() && chr == name.charAt(i))
            {
                flags = setFlag(flags, token);
                return;
            }
        }

        flags = clearFlag(flags, token);
    }

    private static boolean isSpace(final char chr)
    {
        return ' ' == chr;
    }

    enum ParserState
    {
        REQUEST_LINE_METHOD,//0
        REQUEST_LINE_URI,//1
        REQUEST_LINE_HTTP_VERSION_MAJOR,//2
        REQUEST_LINE_HTTP_VERSION_MINOR,//3
        REQUEST_CRLF, // wait for \n//4
        REQUEST_HEADER_NAME,//5
        REQUEST_HEADER_BODY,//6
        REQUEST_PRE_END, // wait for \n//7
        REQUEST_END//8
    }

    /**
     * Turns a Range value such as " bytes=0-99,200-" into ranges. Characters before the first
     * digit or '-' are ignored; digits then build start until '-', and end until ',' or the end of
     * the value. An unset bound stays -1, so that example yields (0,99) and (200,-1), and
     * "bytes=-500" yields (-1,500).
     */
    private static class RangeHeaderParser implements HeaderListener
    {
        enum RangeParserState
        {
            RANGE_PRE_BEGIN,
            RANGE_BEGIN,
            RANGE_END
        }

        final HttpRequest.RangeSet.RangeSetBuilder ranges = new HttpRequest.RangeSet.RangeSetBuilder();
        private RangeParserState state = RangeParserState.RANGE_PRE_BEGIN;

        private long start  = -1;
        private long end  = -1;

        private final HttpRequestParser parser;

        public RangeHeaderParser(final HttpRequestParser parser)
        {
            this.parser = parser;
        }

        private void parseStart(char chr)
        {
            if ('-' == chr)
            {
                this.state = RangeParserState.RANGE_END;
                return;
            }

            if ('0' <= chr && chr <= '9')
            {
                start = (-1 == start)
                        ? (chr - '0')
                        : (start * 10 + (chr - '0'));
            }
        }

        private void parseEnd(final char chr)
        {
            if (',' == chr)
            {
                ranges.addRange(start, end);
                start = -1;
                end = -1;
                state = RangeParserState.RANGE_BEGIN;
                return;
            }

            if ('0' <= chr && chr <= '9')
            {
                this.end = (-1 == this.end) ? (chr - '0') : (this.end * 10 + (chr - '0'));
            }
        }

        private void parseFirst(final char chr)
        {
            if ('-' == chr)
            {
                this.state = RangeParserState.RANGE_END;
                return;
            }

            if ('0' <= chr && chr <= '9')
            {
                this.start = (chr - '0');
                this.state = RangeParserState.RANGE_BEGIN;
            }
        }

        @Override
        public void onValueEnd()
        {
            // The last range is added only if a start digit or a '-' was seen; an empty value
            // still puts the RANGE header.
            if (-1 != start || RangeParserState.RANGE_END == state)
            {
                ranges.addRange(start, end);
            }
            HttpRequest.HttpRequestBuilder builder = HttpRequestParser.getBuilder(this.parser);
            builder.putHeader(HttpRequest.HeaderKey.RANGE, ranges.build());
        }

        @Override
        public void onValueChar(final char chr)
        {
            switch (state)
            {
                case RANGE_PRE_BEGIN:
                    parseFirst(chr);
                    break;
                case RANGE_BEGIN:
                    parseStart(chr);
                    break;
                case RANGE_END:
                    parseEnd(chr);
                    break;
            }
        }
    }

    private void parseHeaderBody(final char chr)
    {
        final HeaderListener listener = this.headerListener;
        // Without a listener the value is skipped: REQUEST_CRLF ignores everything up to the
        // line's '\n'.
        if (null == listener)
        {
            state = ParserState.REQUEST_CRLF;
            return;
        }

        // '\r' ends the value; the listener is dropped so the next header starts without one.
        if ('\r' == chr)
        {
            listener.onValueEnd();
            this.headerListener = null;
            state = ParserState.REQUEST_CRLF;
        }
        else
        {
            listener.onValueChar(chr);
        }
    }

    private void startHeaderValue()
    {
        // flags of exactly 1 means each character of the name so far matched Range at its
        // position; the comparison is case-sensitive.
        if (1 == flags)
        {
            this.headerListener = new RangeHeaderParser(this);
        }
        buffer.setLength(0);
        flags = 0;
    }

    private void parseHeaderName(final char chr)
    {
        // An empty name followed by '\r' is the blank line that ends the headers.
        if (0 == buffer.length() && '\r' == chr)
        {
            state = ParserState.REQUEST_PRE_END;
            return;
        }

        if (':' == chr)
        {
            startHeaderValue();
            state = ParserState.REQUEST_HEADER_BODY;
            return;
        }

        buffer.append(chr);

        matchToken(buffer.length() - 1, chr, 1, "Range");
    }

    /**
     * Maps a single set bit to its method; any other value, including 0 for an unrecognised token,
     * takes the default branch, which passes the buffered text to setUri.
     */
    private void dispatchMethod()
    {
        switch (flags)
        {
            case 1: builder.setMethod(HttpRequest.HttpMethod.OPTIONS); break;
            case 2: builder.setMethod(HttpRequest.HttpMethod.GET); break;
            case 4: builder.setMethod(HttpRequest.HttpMethod.HEAD); break;
            case 8: builder.setMethod(HttpRequest.HttpMethod.POST); break;
            case 16: builder.setMethod(HttpRequest.HttpMethod.PUT); break;
            case 32: builder.setMethod(HttpRequest.HttpMethod.PATCH); break;
            case 64: builder.setMethod(HttpRequest.HttpMethod.DELETE); break;
            case 128: builder.setMethod(HttpRequest.HttpMethod.TRACE); break;
            case 256: builder.setMethod(HttpRequest.HttpMethod.CONNECT); break;
            default: builder.setUri(buffer.toString());break;
        }
    }

    private void parseMethod(final char chr)
    {
        // The first space ends the method; flags and buffer are cleared so the URI starts as a
        // fresh field.
        if (isSpace(chr))
        {
            dispatchMethod();
            flags = 0;
            buffer.setLength(0);
            state = ParserState.REQUEST_LINE_URI;
            return;
        }

        buffer.append(chr);

        final int i = buffer.length()-1;

        matchToken(i, chr, 1, "OPTIONS");
        matchToken(i, chr, 2, "GET");
        matchToken(i, chr, 4, "HEAD");
        matchToken(i, chr, 8, "POST");
        matchToken(i, chr, 16, "PUT");
        matchToken(i, chr, 32, "PATCH");
        matchToken(i, chr, 64, "DELETE");
        matchToken(i, chr, 128, "TRACE");
        matchToken(i, chr, 256, "CONNECT");
    }

    private void parseUri(final char chr)
    {
        if (isSpace(chr))
        {
            builder.setRawPath(buffer.toString());
            buffer.setLength(0);
            state = ParserState.REQUEST_LINE_HTTP_VERSION_MAJOR;
            return;
        }

        buffer.append(chr);
    }

    /**
     * Non-digits such as "HTTP/" are skipped and the first digit is the major version, so
     * "HTTP/1.1" gives 1 here, and the digit after '.' gives the minor version. A '\r' before any
     * digit leaves the version unset.
     */
    private void parseMajorVersion(final char chr)
    {
        if ('\r' == chr)
        {
            state = ParserState.REQUEST_CRLF;
            return;
        }

        if ('0' <= chr && chr <= '9')
        {
            builder.setMajorVersion(chr - '0');
            state = ParserState.REQUEST_LINE_HTTP_VERSION_MINOR;
            return;
        }
    }

    /**
     * Only one digit is read; after it the state waits for the line's '\n', skipping anything in
     * between.
     */
    private void parseMinorVersion(final char chr)
    {
        if ('\r' == chr)
        {
            state = ParserState.REQUEST_CRLF;
            return;
        }

        if ('0' <= chr && chr <= '9')
        {
            builder.setMinorVersion(chr - '0');
            state = ParserState.REQUEST_CRLF;
            return;
        }
    }

    private void consume(char chr)
    {
        switch (state)
        {
            case REQUEST_LINE_METHOD:
                parseMethod(chr);
                break;
            case REQUEST_LINE_URI:
                parseUri(chr);
                break;
            case REQUEST_LINE_HTTP_VERSION_MAJOR:
                parseMajorVersion(chr);
                break;
            case REQUEST_LINE_HTTP_VERSION_MINOR:
                parseMinorVersion(chr);
                break;
            case REQUEST_CRLF:
                // '\r' and any other character are ignored until '\n' starts the next header name;
                // flags are cleared so Range matching begins fresh.
                if ('\n' == chr)
                {
                    flags = 0;
                    state = ParserState.REQUEST_HEADER_NAME;
                }
                break;
            case REQUEST_HEADER_NAME:
                parseHeaderName(chr);
                break;
            case REQUEST_HEADER_BODY:
                parseHeaderBody(chr);
                break;
            case REQUEST_PRE_END:
                if ('\n' == chr)
                {
                    state = ParserState.REQUEST_END;
                }
                break;
        }
    }

    @Override
    public boolean parse(final CharBuffer buffer)
    {
        // Drains every remaining character, even past the headers: in REQUEST_END no case applies,
        // so the rest is discarded. The method returns false while more input is needed.
        while (buffer.hasRemaining())
        {
            consume(buffer.get());
        }

        return ParserState.REQUEST_END == state;
    }

    @Override
    public void reset()
    {
        // Replaces the builder rather than clearing it, and returns to the method state.
        synchronized (this)
        {
            builder = new HttpRequest.HttpRequestBuilder();
            state = ParserState.REQUEST_LINE_METHOD;
            flags = 0;
            buffer.setLength(0);
        }
    }

    @Override
    public HttpRequest get()
    {
        // Builds from the fields set so far, whether or not the request is complete.
        return builder.build();
    }
}
