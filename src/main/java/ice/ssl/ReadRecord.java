/*
 * Reads SSL records from the underlying stream, each a 5-byte header and a body, decrypts the body
 * once setStates has installed a cipher, strips block padding and checks the MAC against the
 * server's sequence number. The handshake calls readRecord directly; afterwards the socket hands
 * this object out as its input stream, where read loops over records and serves bytes only from
 * application data records. The sequence number and keys live in the ConnectionState and
 * SessionState passed in, so setStates has to run at the server's change cipher spec, before the
 * first encrypted record is read.
 */
package ice.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import xjava.security.Cipher;
import xjava.security.FeedbackCipher;

/**
 * The SSL record layer on the read side: reads, decrypts and checks records.
 * As a stream it reads the application data.
 */
final class ReadRecord extends InputStream {

    /**
     * The 16384-byte plaintext limit plus 2048 bytes of room for MAC and padding; a longer
     * declared length is rejected before the body buffer is allocated.
     */
    private static final int MAX_FRAGMENT = 16384 + 2048;

    private final InputStream in;
    private SessionState sesState;
    private ConnectionState conState;
    private Cipher cipher;
    /**
     * Holds the content of the last application data record, with pos the next unread byte; eof
     * stays set once the stream has ended, so later reads return -1 without touching the input.
     */
    private byte[] buf = new byte[0];
    private int pos;
    private boolean eof;

    ReadRecord(InputStream in, SessionState sesState, ConnectionState conState) {
        this.in = in;
        this.sesState = sesState;
        this.conState = conState;
    }

    /** Installs new states (after the server's change cipher spec) and sets up the read cipher. */
    void setStates(ConnectionState conState, SessionState sesState) throws IOException {
        this.conState = conState;
        this.sesState = sesState;
        // Dropping the old cipher first means a suite with bulkCipherAlgorithm 0 leaves records
        // unencrypted.
        cipher = null;
        if (sesState.bulkCipherAlgorithm == 0) return;
        String name = sesState.bulkCipherAlgorithmName;
        try {
            // Block ciphers run in CBC mode seeded with the server write IV; stream ciphers are
            // looked up by the bare name.
            cipher = Cipher.getInstance(sesState.blockCipher ? name + "/CBC" : name);
            if (sesState.blockCipher)
                ((FeedbackCipher) cipher).setInitializationVector(sesState.serverWriteIV);
            cipher.initDecrypt(new SimpleKey(name, conState.serverWriteKey));
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cipher " + name + ": " + ex);
        }
    }

    /** @return the next record, or null at the end of the stream */
    SSLPlaintext readRecord() throws IOException {
        byte[] head = new byte[5];
        if (!readFully(head)) return null;
        // The header is type (1 byte), version (2) and body length (2); for example bytes 0x17
        // 0x03 0x01 0x00 0x30 give a 48-byte body.
        int len = Util.byteArrayToInt(head, 3, 2);
        if (len > MAX_FRAGMENT) throw new IOException("SSL record too long");
        byte[] data = new byte[len];
        if (!readFully(data)) throw new EOFException("SSL record cut short");
        int n = len;
        if (cipher != null) {
            data = cipher.crypt(data);
            // The last decrypted byte is the padding length, and that many bytes plus the length
            // byte itself are removed: a 48-byte body ending in 7 leaves 40 bytes, and a 20-byte
            // SHA MAC then leaves 20 bytes of content.
            if (sesState.blockCipher && len > 0) n -= (data[len - 1] & 0xFF) + 1;
        }
        n -= sesState.hashSize;
        byte[] content = Arrays.copyOf(data, Math.max(n, 0));
        // The MAC is computed with the current serverSeqNum, which is only increased after the
        // check passes; with hashSize 0 it is empty and compares equal to the empty slice.
        byte[] mac = Util.v3generateHash(true, sesState, conState, head[0], content);
        // The n < 0 test comes first so a body too short for its padding and MAC is reported as a
        // bad MAC instead of failing on the slice.
        if (n < 0 || !MessageDigest.isEqual(mac, Arrays.copyOfRange(data, n, n + mac.length)))
            throw new IOException("SSL " + new Alert(Alert.L_FATAL, Alert.D_BAD_RECORD_MAC));
        conState.serverSeqNum++;
        SSLPlaintext msg = new SSLPlaintext(head[0], Util.byteArrayToInt(head, 1, 2), content);
        // A fatal alert ends the connection at once; warning alerts are returned to the caller.
        if (msg.type == 21 && content.length == 2 && content[0] == Alert.L_FATAL)
            throw new IOException("SSL " + new Alert(msg));
        return msg;
    }

    private boolean readFully(byte[] b) throws IOException {
        for (int p = 0, n; p < b.length; p += n) {
            n = in.read(b, p, b.length - p);
            if (n < 0) {
                // Reaching end of stream before any byte means the peer closed between records,
                // reported as false; end of stream in the middle of a record is an error.
                if (p == 0) return false;
                throw new EOFException("SSL record cut short");
            }
        }
        return true;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // Loops past records that carry no application data, such as handshake messages and
        // warning alerts other than close_notify, and past empty data records.
        while (pos >= buf.length) {
            SSLPlaintext msg = eof ? null : readRecord();
            // A close_notify alert or the end of the underlying stream marks this stream finished.
            if (msg == null || msg.type == 21 && msg.data[1] == Alert.D_CLOSE_NOTIFY) {
                eof = true;
                return -1;
            }
            if (msg.type == 23) {
                buf = msg.data;
                pos = 0;
            }
        }
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
    }

    public int available() {
        // Counts only bytes already decrypted in the current record; it never reads from the
        // underlying stream.
        return buf.length - pos;
    }

    public void close() throws IOException {
        in.close();
    }
}
