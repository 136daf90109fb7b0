package ice.storm;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * One fetch of content: from a URL (with optional post data or post stream), or from a stream
 * the caller already has. After a failed load getException() holds the cause.
 */
public class ContentLoader {
    private String location, contentType, postType;
    private InputStream in, postStream;
    private byte[] postData;
    /**
     * This is set only by connect for a URL load, and stays null for a stream the caller gave.
     */
    private URLConnection connection;
    /**
     * It stays -1 until a URL load connects, and URLConnection also gives -1 when the server sent
     * no length.
     */
    private int contentLength = -1;
    private Exception exception;
    /**
     * volatile: stop() sets it from another thread while the loading thread checks it.
     */
    volatile boolean stopped;
    /**
     * Guarded by the loader's own monitor in StormBase.finish; it is set at most once.
     */
    boolean finished;
    /** a reload asks the server again rather than a cache */
    boolean reload;

    /** location and contentType may be null; a null stream is opened from the location. */
    public ContentLoader(String location, InputStream in, String contentType) {
        this.location = location;
        this.in = in;
        this.contentType = contentType;
    }

    public String getLocation() {
        return location;
    }

    public URL getURL() {
        try {
            return location == null ? null : new URL(location);
        } catch (IOException e) {
            return null;
        }
    }

    public String getContentType() {
        return contentType;
    }

    /** The length the server gave, or -1. */
    public int getContentLength() {
        return contentLength;
    }

    public InputStream getInputStream() {
        return in;
    }

    /** The connection of a URL load once it is connected, else null. */
    public URLConnection getConnection() {
        return connection;
    }

    public Exception getException() {
        return exception;
    }

    void setException(Exception e) {
        exception = e;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * It replaces any post stream, because only one kind of body is kept.
     */
    public void setPostData(String contentType, byte[] data) {
        postType = contentType;
        postData = data;
        postStream = null;
    }

    public void setPostStream(String contentType, InputStream data) {
        postType = contentType;
        postStream = data;
        postData = null;
    }

    /** Opens the connection, sends the post body if any, and reads the content type. */
    void connect() throws IOException {
        // A stream from the caller skips all of this; only the content type guess below applies to
        // it.
        if (in == null) {
            URLConnection c = new URL(location).openConnection();
            connection = c;
            if (reload) c.setUseCaches(false);
            if (postData != null || postStream != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", postType);
                // setDoOutput(true) must come first, or URLConnection refuses to give an output
                // stream.
                OutputStream out = c.getOutputStream();
                if (postData != null) {
                    out.write(postData);
                } else {
                    postStream.transferTo(out);
                }
                out.close();
            }
            in = c.getInputStream();
            // After a redirect the connection's URL can differ from the one asked for, and
            // vp.location takes this one.
            location = c.getURL().toString();
            contentLength = c.getContentLength();
            if (contentType == null) {
                contentType = c.getContentType();
            }
        }
        // URLConnection reports content/unknown when it cannot tell, so that is treated like no
        // type.
        if (contentType == null || contentType.startsWith("content/unknown")) {
            // guessContentTypeFromStream needs mark and reset to peek at the first bytes without
            // consuming them.
            if (!in.markSupported()) in = new BufferedInputStream(in);
            contentType = URLConnection.guessContentTypeFromStream(in);
            if (contentType == null) {
                // a stream of the program (an error page) is HTML
                contentType = location == null ? "text/html" : URLConnection.guessContentTypeFromName(location);
            }
        }
    }

    void stop() {
        // The flag is set before the close, so code that fails on the closed stream can check
        // isStopped.
        stopped = true;
        close();
    }

    void close() {
        try {
            // Close errors are ignored because the load is over either way.
            if (in != null) in.close();
        } catch (IOException e) {
        }
    }
}
