package ice.cert;

/** The certificate has expired. */
public class CertificateExpiredException extends CertificateException {
    /**
     * Thrown by X509Certificate.checkValidity for the JDK's expired case.
     */
    public CertificateExpiredException(String msg) { super(msg); }
}
