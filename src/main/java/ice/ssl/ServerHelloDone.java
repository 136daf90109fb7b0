package ice.ssl;

/** ServerHelloDone: the server waits for the client's messages. */
final class ServerHelloDone extends ServerHandshake {

    // the server's finished, after its change cipher spec
    private static final int[] next = {FINISHED};

    ServerHelloDone(SSLSocket socket, SessionState sesState,
                    ConnectionState conState, HandshakeState handState) {
        super(socket, sesState, conState, handState);
        handState.next = next;
        // The body is empty: length is 4, so offset does not move.
        handState.offset += length - 4;
    }
}
