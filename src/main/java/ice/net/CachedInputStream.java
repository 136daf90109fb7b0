package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body stream of a response: first a copy of the body bytes already read with the
 * headers, then what the connection reads. A copy of the body goes to the cache when
 * the end is reached. Closing it before the end gives the connection back.
 */
public class CachedInputStream extends InputStream {

    private CacheCallback con;
    private CacheManager cacheManager;
    private Connection connection;
    private byte[] buf;
    private int pos;
    private boolean done;
    private boolean ended;
    private boolean closed;
    private ByteArrayOutputStream copy;

    CachedInputStream(CacheCallback con, CacheManager cacheManager, Connection connection,
                      byte[] b, int off, int len) {
        this.con = con;
        this.cacheManager = cacheManager;
        this.connection = connection;
        // a copy, as the connection reuses its buffer for the next request
        buf = new byte[Math.max(len, 0)];
        System.arraycopy(b, off, buf, 0, buf.length);
        if (cacheManager != null && cacheManager.isCacheable(con))
            copy = new ByteArrayOutputStream();
    }

    /** No more bytes come from the connection after the buffered ones. */
    public void markDone() {
        done = true;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        while ((n = read(b, 0, 1)) == 0);
        return n < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        int n;
        if (pos < buf.length) {
            n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
        } else {
            // After the end or markDone, the connection is not read again.
            n = (done || ended) ? -1 : connection.read(b, off, len);
        }
        if (n > 0 && copy != null) {
            copy.write(b, off, n);
        } else if (n < 0 && !ended) {
            ended = true;
            if (copy != null) cacheManager.store(con, copy.toByteArray());
        }
        return n;
    }

    /**
     * Counts only the buffered bytes, not what the connection could give.
     */
    public int available() {
        return buf.length - pos;
    }

    public void close() throws IOException {
        // Gives the connection back at most once, and not after markDone.
        if (!done && !closed) {
            closed = true;
            connection.close();
        }
    }
}
