/*
 * Builds the bytes of an HTTP request: the request line and header fields from HttpMessage, a
 * blank line, then any body bytes.
 */
package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/** An HTTP request: request line, header fields and an optional body of bytes. */
public class HttpRequest extends HttpMessage {

    private String method;
    private String uri;
    private String version;

    public HttpRequest(String method, String uri, String version) {
        this.method = method;
        this.uri = uri;
        this.version = version;
    }

    String getStartLine() {
        return method + " " + uri + " " + version;
    }

    /** The whole request; a body gets its Content-Length when none was set. */
    public byte[] getBytes() {
        // Only a body held as bytes is sent; a body made from a stream has bytes null here and is
        // left out.
        byte[] body = getEntityBody() != null ? getEntityBody().bytes : null;
        String head = getMessage();
        // Example: a 5-byte body and no Content-Length field add "Content-Length: 5" after the
        // existing fields.
        if (body != null && !containsHeader("Content-Length"))
            head += "Content-Length: " + body.length + "\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write((head + "\r\n").getBytes("ISO-8859-1"));
        } catch (java.io.IOException e) {
            throw new InternalError(e.toString());
        }
        if (body != null) out.write(body, 0, body.length);
        return out.toByteArray();
    }

    public int getLength() {
        // Builds the whole request only to measure it.
        return getBytes().length;
    }

    public Object clone() {
        return super.clone();
    }
}
