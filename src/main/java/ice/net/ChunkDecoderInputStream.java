package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Decodes the chunked transfer coding. It first takes the bytes already read into the
 * buffer that is the first element of the vector, then reads the stream. read returns
 * -1 after the last chunk and its trailers, or on a read error, and never 0.
 */
class ChunkDecoderInputStream extends InputStream {

    private byte[] buf;
    private int bufPos;
    private int bufEnd;
    private InputStream in;
    private int remaining = 0;
    private boolean eof = false;

    ChunkDecoderInputStream(Vector buffers, int start, int length, InputStream in) {
        // Only the first buffer of the vector is used. start and length index into it.
        this.buf = (byte[]) buffers.elementAt(0);
        this.bufPos = start;
        this.bufEnd = start + length;
        this.in = in;
    }

    public int read() {
        byte[] b = new byte[1];
        // read never returns 0, so anything but 1 is the end.
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) return 0;
        try {
            if (eof) return -1;
            if (remaining == 0) {
                String line;
                do { // the CRLF ending the previous chunk reads as an empty line
                    line = readLine();
                } while (line != null && line.length() == 0);
                // Chunk extensions after ';' are dropped. Example: "1a;name=x" gives 26 bytes.
                int semi = (line == null) ? -1 : line.indexOf(';');
                // A stream that ends where a size line should be counts as the last chunk.
                remaining = (line == null) ? 0
                    : Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
                if (remaining == 0) { // last chunk: skip the trailers
                    while (line != null && line.length() > 0) line = readLine();
                    eof = true;
                    return -1;
                }
            }
            int n;
            if (bufPos < bufEnd) {
                // Never goes past the current chunk, so the next size line stays unread.
                n = Math.min(len, Math.min(remaining, bufEnd - bufPos));
                System.arraycopy(buf, bufPos, b, off, n);
                bufPos += n;
            } else {
                n = in.read(b, off, Math.min(len, remaining));
            }
            // A stream that ends inside a chunk ends the body.
            if (n <= 0) {
                eof = true;
                return -1;
            }
            remaining -= n;
            return n;
        } catch (IOException | NumberFormatException e) {
            eof = true;
            return -1;
        }
    }

    private int next() throws IOException {
        return (bufPos < bufEnd) ? buf[bufPos++] & 0xff : in.read();
    }

    /** Reads a line without its CR LF, or null at the end of the stream. */
    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        // LF ends a line. A CR is dropped wherever it appears.
        while ((c = next()) != '\n') {
            // A last line without LF is still returned. null comes only when nothing was left.
            if (c < 0) return sb.length() > 0 ? sb.toString() : null;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }
}
