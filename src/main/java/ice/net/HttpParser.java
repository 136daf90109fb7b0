package ice.net;

import java.net.ProtocolException;

/** Parses status lines and header lines of HTTP responses. */
class HttpParser {

    /** Parses "HTTP/x.y DDD reason"; anything else is refused. */
    static HttpResponse parseStatusLine(String line) throws ProtocolException {
        // trim also drops a trailing CR left from the line end.
        line = line.trim();
        int sp1 = line.indexOf(' ');
        if (!line.startsWith("HTTP/") || sp1 < 0)
            throw new ProtocolException("bad status line: " + line);
        int sp2 = line.indexOf(' ', sp1 + 1);
        // Without a second space the reason phrase is empty: "HTTP/1.0 200" gives code 200 and
        // reason "".
        String code = (sp2 < 0) ? line.substring(sp1 + 1) : line.substring(sp1 + 1, sp2);
        try {
            return new HttpResponse(line.substring(0, sp1), Integer.parseInt(code.trim()),
                                    sp2 < 0 ? "" : line.substring(sp2 + 1).trim());
        } catch (NumberFormatException e) {
            throw new ProtocolException("bad status code: " + line);
        }
    }

    /**
     * Parses one header field into the message. The token may hold folded continuation
     * lines and trailing line ends; an empty token is accepted and adds nothing.
     */
    static void parseHeader(String token, HttpMessage message) throws ProtocolException {
        // Folded lines are joined with one space: "X: a\r\n  b" becomes "X: a b".
        String line = token.replaceAll("\r?\n[ \t]+", " ").trim();
        if (line.length() == 0) return;
        int colon = line.indexOf(':');
        // A colon at index 0 would mean an empty name, so it is refused like a line with no colon.
        if (colon <= 0)
            throw new ProtocolException("bad header line: " + line);
        // Appends, so repeated field names are all kept.
        message.putHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }
}
