/*
 * Holds the parsed status line of a response; getStatusLine rebuilds it from the three parts, so
 * an empty reason phrase gives "HTTP/1.1 200 " with a trailing space.
 */
package ice.net;

/** An HTTP response: status line, header fields and the body stream. */
public class HttpResponse extends HttpMessage {

    private String version;
    private int statusCode;
    private String reasonPhrase;

    public HttpResponse(String version, int statusCode, String reasonPhrase) {
        this.version = version;
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    String getStartLine() {
        return getStatusLine();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getStatusLine() {
        return version + " " + statusCode + " " + reasonPhrase;
    }
}
