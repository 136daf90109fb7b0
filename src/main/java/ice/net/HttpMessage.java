package ice.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common part of an HTTP request and response: the start line, the header fields
 * (in arrival order, a name may repeat) and the entity body.
 */
public abstract class HttpMessage implements Cloneable {

    protected HeaderMap headers = new HeaderMap();

    private EntityBody entityBody;

    /** The request line or the status line. */
    abstract String getStartLine();

    /**
     * Appends and does not replace (unlike HeaderMap.putHeader), so repeated fields such as
     * Set-Cookie all stay; call removeHeaders first to replace.
     */
    public void putHeader(String name, String value) {
        headers.addHeader(name, value);
    }

    public boolean containsHeader(String name) {
        return headers.containsFieldName(name);
    }

    public void removeHeaders(String name) {
        headers.removeHeaders(name);
    }

    public String[] getFieldValues(String name) {
        return headers.getFieldValues(name);
    }

    /** Returns null past the end. */
    public String getFieldName(int i) {
        return headers.getFieldName(i);
    }

    /** Returns null past the end. */
    public String getFieldValue(int i) {
        return headers.getFieldValue(i);
    }

    public int getHeaderCount() {
        return headers.getSize();
    }

    public void clearHeaders() {
        headers.clear();
    }

    public EntityBody getEntityBody() {
        return entityBody;
    }

    public void setEntityBody(EntityBody entityBody) {
        this.entityBody = entityBody;
    }

    /** The start line and the header lines, as they go on the wire. */
    public String getMessage() {
        // Each line ends in CRLF. The blank line that ends the head is not added here.
        StringBuffer sb = new StringBuffer(getStartLine()).append("\r\n");
        for (int i = 0; i < headers.getSize(); i++)
            sb.append(headers.getFieldName(i)).append(": ").append(headers.getFieldValue(i)).append("\r\n");
        return sb.toString();
    }

    /** Closes the body stream, which gives its connection back; the body object stays. */
    public void dispose() {
        // A body of bytes has no stream, so nothing is closed; a failure to close is ignored.
        if (entityBody != null && entityBody.in != null) {
            try {
                entityBody.in.close();
            } catch (IOException e) {
            }
        }
    }

    public Object clone() {
        try {
            // super.clone shares the entity body with the original. Only the headers are copied,
            // so header changes on the copy stay there.
            HttpMessage m = (HttpMessage) super.clone();
            m.headers = (HeaderMap) headers.clone();
            return m;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since HttpMessage implements Cloneable.
            throw new InternalError();
        }
    }

    /** A body held as bytes (a request) or as a stream (a response). */
    public static class EntityBody {
        InputStream in;
        byte[] bytes;

        public EntityBody(InputStream in) {
            this.in = in;
        }

        public EntityBody(byte[] bytes) {
            this.bytes = bytes;
        }

        public InputStream getInputStream() {
            // A byte body gives a new stream from the start on each call. A stream body is
            // returned itself, so it can be read only once.
            return in != null ? in : new ByteArrayInputStream(bytes);
        }
    }
}
