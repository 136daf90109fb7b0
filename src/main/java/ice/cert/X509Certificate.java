/*
 * Adapts a JDK X.509 certificate to the browser's own certificate types. Checks, encoding and
 * verification forward to the wrapped certificate, with JDK exceptions rethrown as the ice.cert
 * ones. Names and RSA keys come back as fresh wrappers on each call. Equality and hash codes are
 * those of the wrapped certificate.
 */
package ice.cert;

import ice.crypto.RSAPublicKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PublicKey;

/** An X.509 certificate: wraps the JDK's. */
public class X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509Certificate(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    /** @return the wrapped JDK certificate */
    public java.security.cert.X509Certificate getJavaCertificate() {
        return cert;
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        try {
            // The JDK's validity exceptions become the ice.cert ones of the same meaning, keeping
            // only their messages.
            cert.checkValidity();
        } catch (java.security.cert.CertificateExpiredException ex) {
            throw new CertificateExpiredException(ex.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException ex) {
            throw new CertificateNotYetValidException(ex.getMessage());
        }
    }

    public Principal getSubjectDN() {
        // Both name getters build a new X500Name each time; the names still compare equal, since
        // X500Name compares the principals.
        return getSubject();
    }

    public X500Name getSubject() {
        return new X500Name(cert.getSubjectX500Principal());
    }

    public Principal getIssuerDN() {
        return new X500Name(cert.getIssuerX500Principal());
    }

    /** @return the public key; an RSA key as an {@link RSAPublicKey} */
    public PublicKey getPublicKey() {
        final PublicKey key = cert.getPublicKey();
        // Keys of other algorithms are returned as the JDK gave them; an RSA key gets a wrapper
        // that answers from the JDK key, so it is an ice.crypto.RSAPublicKey with identical
        // values.
        if (!(key instanceof java.security.interfaces.RSAPublicKey)) return key;
        final java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey) key;
        return new RSAPublicKey() {
            public BigInteger getModulus() { return rsa.getModulus(); }
            public BigInteger getPublicExponent() { return rsa.getPublicExponent(); }
            public String getAlgorithm() { return rsa.getAlgorithm(); }
            public String getFormat() { return rsa.getFormat(); }
            public byte[] getEncoded() { return rsa.getEncoded(); }
        };
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateException {
        try {
            return cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException ex) {
            throw new CertificateException(ex.getMessage());
        }
    }

    public void verify(PublicKey key) throws GeneralSecurityException {
        cert.verify(key);
    }

    public boolean equals(Object o) {
        return o instanceof X509Certificate && cert.equals(((X509Certificate) o).cert);
    }

    public int hashCode() {
        return cert.hashCode();
    }

    public String toString() {
        return cert.toString();
    }
}
