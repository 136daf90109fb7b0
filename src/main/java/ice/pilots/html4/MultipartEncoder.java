package ice.pilots.html4;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Vector;

/**
 * The body of a multipart/form-data POST: the fields and files appended, each a part after the
 * boundary; files are read from disk only when the body is streamed.
 */
class MultipartEncoder extends InputStream {
    private final String boundary = "----FormBoundary" + Long.toHexString(System.nanoTime());
    /** byte[] pieces and the Files to stream between them */
    private final Vector parts = new Vector();
    private InputStream cur;
    private int next;
    private boolean ended;

    private void head(String name, String fileName) {
        // Each part starts with the boundary line and its headers, ending in a blank line.
        String h = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
        if (fileName != null) {
            // An empty file name guesses no type, so it is sent as application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(fileName);
            h += "; filename=\"" + fileName + "\"\r\nContent-Type: "
                + (type != null ? type : "application/octet-stream");
        }
        parts.addElement((h + "\r\n\r\n").getBytes());
    }

    void appendData(String name, String value) {
        head(name, null);
        parts.addElement((value + "\r\n").getBytes());
    }

    /** A file part; an empty path sends an empty part, as does a file that cannot be read. */
    void appendFile(String name, String path) {
        File f = new File(path);
        // Only the file's own name goes in the header, not its directory.
        head(name, path.length() == 0 ? "" : f.getName());
        if (path.length() > 0)
            parts.addElement(f);
        parts.addElement("\r\n".getBytes());
    }

    /** The content type of the body, with its boundary. */
    String getHeader() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 255 keeps a byte of -1 apart from end of stream.
        return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // InputStream requires 0 for a zero-length read.
        if (len == 0)
            return 0;
        while (true) {
            if (cur == null) {
                if (next == parts.size()) {
                    if (ended)
                        return -1;
                    ended = true;
                    // The closing boundary is added once, when every part has been read; ended
                    // stops a second one.
                    parts.addElement(("--" + boundary + "--\r\n").getBytes());
                }
                Object p = parts.elementAt(next++);
                if (p instanceof File) {
                    try {
                        cur = new FileInputStream((File)p);
                    } catch (IOException ex) {
                        // An unreadable file is skipped, leaving its part empty between the header
                        // and CRLF.
                        continue;
                    }
                } else
                    cur = new ByteArrayInputStream((byte[])p);
            }
            int n = cur.read(b, off, len);
            // A part that gives 0 or -1 bytes is closed and reading moves on to the next.
            if (n > 0)
                return n;
            cur.close();
            cur = null;
        }
    }

    public void close() throws IOException {
        if (cur != null)
            cur.close();
        cur = null;
        // Later reads return -1 at once, without adding the closing boundary.
        next = parts.size();
        ended = true;
    }
}
