/*
 * Reads an input stream to its end into a single byte array, growing one buffer by doubling and
 * trimming it to the bytes read.
 */
package ice.util.io;

import java.io.IOException;
import java.io.InputStream;

/** Stream helpers. */
public class IOKit {

    public static byte[] readAll(InputStream is) throws IOException {
        return readAll(is, 4096);
    }

    /** Reads the stream to its end; the size hint is the first buffer's size. */
    public static byte[] readAll(InputStream is, int sizeHint) throws IOException {
        // A hint of zero or less falls back to 4096 bytes.
        byte[] buf = new byte[sizeHint > 0 ? sizeHint : 4096];
        int n = 0;
        for (;;) {
            // A full buffer doubles before the next read, so a stream of exactly 4096 bytes with
            // the default hint still grows to 8192 before read reports the end.
            if (n == buf.length) {
                byte[] tmp = new byte[buf.length * 2];
                System.arraycopy(buf, 0, tmp, 0, n);
                buf = tmp;
            }
            int r = is.read(buf, n, buf.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        if (n == buf.length) {
            return buf;
        }
        // The result keeps only the n bytes read, e.g. 5000 bytes from an 8192 buffer.
        byte[] result = new byte[n];
        System.arraycopy(buf, 0, result, 0, n);
        return result;
    }
}
