package ice.cert;

import java.security.GeneralSecurityException;

/** A certificate could not be read, encoded or checked. */
public class CertificateException extends GeneralSecurityException {
    /**
     * Subclasses narrow the cause; callers may catch GeneralSecurityException.
     */
    public CertificateException(String msg) { super(msg); }
}
