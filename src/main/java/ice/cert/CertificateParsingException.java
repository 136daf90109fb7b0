package ice.cert;

/** A certificate or a name could not be parsed. */
public class CertificateParsingException extends CertificateException {
    /**
     * Every read failure of keys, names and certificates here.
     */
    public CertificateParsingException(String msg) { super(msg); }
}
