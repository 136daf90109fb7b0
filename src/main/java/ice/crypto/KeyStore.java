/*
 * Gives the browser a PKCS#12 key store that speaks its own certificate and exception types. Each
 * method forwards to the JDK store, turning ice.cert certificates into JDK ones on the way in and
 * back on the way out, and turning JDK key store failures into ice.crypto.KeyStoreException. As
 * with any JDK key store, load must be called before entries can be read or written, with a null
 * stream for an empty store.
 */
package ice.crypto;

import ice.cert.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.Enumeration;

/** Keys with their certificate chains, stored in PKCS#12 format (the JDK's key store). */
public class KeyStore implements Cloneable {
    private java.security.KeyStore ks;

    public KeyStore() {
        try {
            ks = java.security.KeyStore.getInstance("PKCS12");
        } catch (java.security.KeyStoreException ex) {
            throw new SecurityException(ex.toString());
        }
    }

    public void load(InputStream in, char[] password) throws IOException, GeneralSecurityException {
        ks.load(in, password);
    }

    public void store(OutputStream out, char[] password) throws IOException, GeneralSecurityException {
        ks.store(out, password);
    }

    public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain)
        throws KeyStoreException {
        // chain must not be null; its order is kept, with the entry's own certificate first.
        Certificate[] certs = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) certs[i] = chain[i].getJavaCertificate();
        try {
            ks.setKeyEntry(alias, key, password, certs);
        } catch (java.security.KeyStoreException ex) {
            throw new KeyStoreException(ex.getMessage());
        }
    }

    public void deleteEntry(String alias) throws KeyStoreException {
        try {
            ks.deleteEntry(alias);
        } catch (java.security.KeyStoreException ex) {
            throw new KeyStoreException(ex.getMessage());
        }
    }

    public Enumeration aliases() throws KeyStoreException {
        try {
            return ks.aliases();
        } catch (java.security.KeyStoreException ex) {
            throw new KeyStoreException(ex.getMessage());
        }
    }

    public X509Certificate getCertificate(String alias) throws KeyStoreException {
        X509Certificate[] chain = getCertificateChain(alias);
        // The first certificate of a chain is the entry's own; null comes back when the alias has
        // no chain, as for an unknown alias.
        return chain == null ? null : chain[0];
    }

    public X509Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        try {
            Certificate[] certs = ks.getCertificateChain(alias);
            if (certs == null) return null;
            X509Certificate[] chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                chain[i] = new X509Certificate((java.security.cert.X509Certificate) certs[i]);
            return chain;
        } catch (java.security.KeyStoreException ex) {
            throw new KeyStoreException(ex.getMessage());
        }
    }

    public String getCertificateAlias(X509Certificate cert) throws KeyStoreException {
        try {
            return ks.getCertificateAlias(cert.getJavaCertificate());
        } catch (java.security.KeyStoreException ex) {
            throw new KeyStoreException(ex.getMessage());
        }
    }

    public Key getKey(String alias, char[] password) throws KeyStoreException {
        try {
            return ks.getKey(alias, password);
        } catch (GeneralSecurityException ex) {
            throw new KeyStoreException(ex.toString());
        }
    }

    /** @return a copy holding the same entries */
    public Object clone() {
        try {
            // The copy is made by storing all entries into memory under a fixed password and
            // loading those bytes into a new PKCS12 store, so the clone gets its own JDK store;
            // super.clone alone would share the same one.
            char[] pw = "clone".toCharArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, pw);
            KeyStore copy = (KeyStore) super.clone();
            copy.ks = java.security.KeyStore.getInstance("PKCS12");
            copy.ks.load(new ByteArrayInputStream(out.toByteArray()), pw);
            return copy;
        } catch (Exception ex) {
            // Any failure, including a store that was never loaded, becomes an unchecked
            // SecurityException.
            throw new SecurityException(ex.toString());
        }
    }
}
