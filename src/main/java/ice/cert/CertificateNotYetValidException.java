package ice.cert;

/** The certificate is not valid yet. */
public class CertificateNotYetValidException extends CertificateException {
    /**
     * Thrown by X509Certificate.checkValidity before the validity period starts.
     */
    public CertificateNotYetValidException(String msg) { super(msg); }
}
