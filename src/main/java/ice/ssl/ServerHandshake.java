package ice.ssl;

/** A handshake message received from the server, parsed from handState.offset on. */
abstract class ServerHandshake {

    static final int SERVER_HELLO = 2;
    static final int CERTIFICATE = 11;
    static final int CERTIFICATE_REQUEST = 13;
    static final int SERVER_HELLO_DONE = 14;
    static final int FINISHED = 20;

    /** The length of the message with its 4-byte header */
    protected int length;

    /** Reads the header, SSL 3.0 and TLS only: SSL 2.0 messages are parsed from their type byte. */
    ServerHandshake(SSLSocket socket, SessionState sesState,
                    ConnectionState conState, HandshakeState handState) {
        // Only for SSL 2.0 (proto 1) are length and offset left unset.
        if (sesState.nowProto != 1) {
            // Length includes the 4 header bytes, so subclasses advance by length - 4 to reach the
            // next message.
            length = Util.byteArrayToInt(handState.data, handState.offset + 1, 3) + 4;
            handState.offset += 4;
        }
    }
}
