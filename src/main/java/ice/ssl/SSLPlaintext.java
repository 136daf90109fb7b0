package ice.ssl;

/** One record read from the peer, decrypted and checked. */
final class SSLPlaintext {
    /**
     * Record content type: 20 change cipher spec, 21 alert, 22 handshake, 23 application data.
     */
    int type;
    int version;
    byte[] data;

    SSLPlaintext(int type, int version, byte[] data) {
        this.type = type;
        this.version = version;
        this.data = data;
    }
}
