/*
 * Parses the server's Certificate message: the message body after the 4-byte header is handed to
 * Util.treatCert, which extracts the certificate chain, records the server public key and asks the
 * certificate callback to accept it. Afterwards the offset is moved past the body and only a
 * certificate request or server hello done is accepted next.
 */
package ice.ssl;

import java.io.IOException;
import java.util.Arrays;

/** The server's certificate chain. */
final class ServerCertificate extends ServerHandshake {

    // certificate request or server hello done
    private static final int[] next = {CERTIFICATE_REQUEST, SERVER_HELLO_DONE};

    ServerCertificate(SSLSocket socket, SessionState sesState,
                      ConnectionState conState, HandshakeState handState) throws IOException {
        super(socket, sesState, conState, handState);
        int pos = handState.offset;
        // length counts the 4-byte header that the superclass constructor already skipped, so the
        // body is length - 4 bytes from the current offset.
        Util.treatCert(Arrays.copyOfRange(handState.data, pos, pos + length - 4),
                       socket, sesState, conState, handState);
        handState.next = next;
        handState.offset += length - 4;
    }
}
