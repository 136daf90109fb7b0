package ice.ssl;

import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.io.ByteArrayOutputStream;

/** The state of a running handshake. */
final class HandshakeState {
    /** Handshake bytes received so far, parsed from offset on */
    byte[] data = new byte[0];
    int offset;
    /** The message types that may come next */
    int[] next;
    /** 1 RSA; 2-5 fixed DH; 6-9 ephemeral DH */
    int keyExchange;
    /**
     * When set, a ClientCertificate message is sent before the ClientKeyExchange.
     */
    boolean askedCert;
    X500Name[] acceptedIssuers;
    /**
     * When non-null, a CertificateVerify follows the ClientKeyExchange.
     */
    X509Certificate clientCertificate;
    X509Certificate[] clientCertificateChain;
    /** All handshake messages sent and received, for Finished and CertificateVerify */
    ByteArrayOutputStream messages = new ByteArrayOutputStream();
}
