/*
 * Verifies the server's Finished message by recomputing the hash the server should have sent over
 * the handshake transcript and comparing it with the message body. At this point the transcript
 * ends with the client's Finished, which SSLSocket.send appended. SSL 3.0 uses the nested MD5 and
 * SHA constructions with the pad bytes; TLS 1.0 uses the PRF. A mismatch raises an IOException; on
 * success no further handshake message is expected.
 */
package ice.ssl;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** The server's Finished: checks its hash of the handshake messages. */
final class ServerFinished extends ServerHandshake {

    /** The SSL 3.0 sender "SRVR" */
    private static final byte[] SERVER = {0x53, 0x52, 0x56, 0x52};

    ServerFinished(SSLSocket socket, SessionState sesState,
                   ConnectionState conState, HandshakeState handState) throws IOException {
        super(socket, sesState, conState, handState);
        byte[] messages = handState.messages.toByteArray();
        byte[] expected;
        MessageDigest md5, sha;
        try {
            md5 = MessageDigest.getInstance("MD5");
            sha = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException ex) {
            throw new SecurityException(ex.toString());
        }
        if (sesState.nowProto == 2) {
            MessageDigest[] md = {md5, sha};
            expected = new byte[0];
            // For each digest the inner hash covers transcript, sender, master secret and pad1,
            // and the outer hash covers master secret, pad2 and the inner hash; MD5 uses 48 pad
            // bytes and SHA 40, giving 16 + 20 = 36 expected bytes.
            for (int i = 0; i < 2; i++) {
                md[i].update(messages);
                md[i].update(SERVER);
                md[i].update(sesState.masterSecret);
                md[i].update(Util.pad1, 0, i == 0 ? 48 : 40);
                // digest() resets the digest, so the same object can be reused for the outer hash.
                byte[] inner = md[i].digest();
                md[i].update(sesState.masterSecret);
                md[i].update(Util.pad2, 0, i == 0 ? 48 : 40);
                expected = Util.concat(expected, md[i].digest(inner));
            }
        } else {
            // TLS expects 12 bytes: the PRF of the master secret with this label over the 16-byte
            // MD5 and 20-byte SHA hashes of the transcript.
            expected = Util.prf(12, sesState.masterSecret, "server finished",
                                Util.concat(md5.digest(messages), sha.digest(messages)));
        }
        int pos = handState.offset;
        // isEqual compares the bytes as a whole; a body of a different length also fails.
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(handState.data, pos, pos + length - 4)))
            throw new IOException("Server finished message does not match");
        handState.next = null;
        handState.offset += length - 4;
    }
}
