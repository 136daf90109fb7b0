package ice.ssl;

/** The randoms, sequence numbers and keys of one direction pair of a connection. */
final class ConnectionState {
    byte[] clientRandom, serverRandom;
    /**
     * Count records per direction from zero; every record's MAC covers its number, so a fresh
     * state restarts the count.
     */
    long clientSeqNum, serverSeqNum;
    byte[] clientWriteMACSecret, serverWriteMACSecret;
    byte[] clientWriteKey, serverWriteKey;
}
