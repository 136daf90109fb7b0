package ice.ssl;

import ice.cert.X509Certificate;
import ice.debug.Debug;
import ice.util.Defs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** A list of server or CA certificates. */
public class ServerCertificateList {

    /**
     * Holds X509Certificate objects; duplicates are kept.
     */
    private Vector certs = new Vector();

    public ServerCertificateList() {
    }

    /** @return the certificates, as {@link X509Certificate} */
    public Enumeration getList() {
        return certs.elements();
    }

    public void addCertificate(X509Certificate cert) {
        certs.addElement(cert);
    }

    /** Adds the certificates of a stream of PEM or DER certificates. */
    public void addCertificates(InputStream in) throws IOException {
        try {
            // Reads every certificate up to the end of the stream.
            for (Object c : CertificateFactory.getInstance("X.509").generateCertificates(in))
                addCertificate(new X509Certificate((java.security.cert.X509Certificate) c));
        } catch (GeneralSecurityException ex) {
            // Parse failures become IOException carrying only the message text.
            throw new IOException(ex.toString());
        }
    }

    /**
     * The CAs trusted by default: the Java runtime's (its cacerts), and those
     * of the user's PEM file, named by the property <code>ice.ssl.cacerts</code>
     * (default <code>~/.ice/cacerts.pem</code>).
     */
    public static ServerCertificateList getDefaultCAList() {
        ServerCertificateList list = new ServerCertificateList();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the runtime's default trust store.
            tmf.init((java.security.KeyStore) null);
            for (Certificate c : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers())
                list.addCertificate(new X509Certificate((java.security.cert.X509Certificate) c));
        } catch (GeneralSecurityException ex) {
            if (Debug.ex) Debug.ex(ex);
        }
        String name = Defs.sysProperty("ice.ssl.cacerts");
        File file = name != null ? new File(name)
            : new File(Defs.sysProperty("user.home"), ".ice" + File.separator + "cacerts.pem");
        // A missing file is not an error.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                list.addCertificates(in);
            } catch (IOException ex) {
                if (Debug.ex) Debug.ex(ex);
            }
        }
        return list;
    }
}
