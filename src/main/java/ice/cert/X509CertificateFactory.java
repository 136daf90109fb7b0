/*
 * Reads one certificate per call with the JDK's X.509 factory, which accepts DER or PEM input, and
 * reports any JDK parse failure as a CertificateParsingException carrying its message.
 */
package ice.cert;

import java.io.InputStream;
import java.security.cert.CertificateFactory;

/** Reads X.509 certificates, DER or PEM encoded. */
public class X509CertificateFactory {

    public X509Certificate generateCertificate(InputStream in) throws CertificateException {
        try {
            return new X509Certificate((java.security.cert.X509Certificate)
                CertificateFactory.getInstance("X.509").generateCertificate(in));
        } catch (java.security.cert.CertificateException ex) {
            throw new CertificateParsingException(ex.getMessage());
        }
    }
}
