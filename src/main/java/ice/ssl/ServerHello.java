/*
 * Parses the ServerHello that follows the client hello: protocol version, 32-byte server random,
 * session ID, chosen cipher suite and compression method, storing them in the session and
 * connection states. The cipher suite must be one of those offered, the compression method must be
 * 0, and afterwards only a Certificate message is accepted.
 */
package ice.ssl;

import java.io.IOException;
import java.util.Arrays;

/** ServerHello: the protocol version, server random, session and cipher suite chosen. */
final class ServerHello extends ServerHandshake {

    // certificate
    private static final int[] next = {CERTIFICATE};

    ServerHello(SSLSocket socket, SessionState sesState,
                ConnectionState conState, HandshakeState handState) throws IOException {
        super(socket, sesState, conState, handState);
        byte[] d = handState.data;
        int pos = handState.offset;
        // Maps version bytes to the protocol number: 3.0 gives 2 and 3.1 gives 3; any other pair
        // gives 0 and is rejected.
        int proto = d[pos] == 3 && (d[pos + 1] == 0 || d[pos + 1] == 1) ? d[pos + 1] + 2 : 0;
        if (proto == 0 || proto > SSLSocket.highestProto)
            throw new IOException("Unsupported protocol version " + d[pos] + "." + d[pos + 1]);
        sesState.nowProto = proto;
        conState.serverRandom = Arrays.copyOfRange(d, pos + 2, pos + 34);
        pos += 34;
        // The byte after the random is the session ID length, e.g. 32 followed by 32 ID bytes.
        sesState.sessionID = Arrays.copyOfRange(d, pos + 1, pos + 1 + (d[pos] & 0xFF));
        pos += 1 + sesState.sessionID.length;
        sesState.setupCipherSpec(Util.byteArrayToInt(d, pos, 2), handState);
        sesState.compressionMethod = d[pos + 2];
        if (sesState.compressionMethod != 0) throw new IOException("Compression method not offered");
        handState.next = next;
        // Moving by the declared length skips any bytes after the compression method.
        handState.offset += length - 4;
    }
}
