package ice.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Test HTTPS server, run in its own JVM: java SSLTestServer client.p12 KEYS.p12,PROTO,SUITE,AUTH[,CERT]...
 * Opens one server socket on 127.0.0.1 per KEYS.p12,PROTO,SUITE,AUTH (AUTH "need" or "want" asks
 * for a client certificate trusted by client.p12; CERT is a certificate file sent after the chain), prints their ports on one line, and answers each
 * request with "200 OK" and the protocol, suite and client certificate subject. Exits after 2
 * idle minutes.
 */
public class SSLTestServer {

    public static void main(String[] args) throws Exception {
        // the old protocols and suites the client speaks are off by default
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        char[] pw = "changeit".toCharArray();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new FileInputStream(args[0]), pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        StringBuilder ports = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            String[] spec = args[i].split(",");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream(spec[0]), pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, pw);
            X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
            if (spec.length > 4) km = addToChain(km, CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(spec[4])));
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[] {km}, tmf.getTrustManagers(), null);
            final SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"));
            ss.setEnabledProtocols(new String[] {spec[1]});
            ss.setEnabledCipherSuites(new String[] {spec[2]});
            if (spec[3].equals("need")) ss.setNeedClientAuth(true);
            if (spec[3].equals("want")) ss.setWantClientAuth(true);
            ss.setSoTimeout(120000);
            ports.append(ss.getLocalPort()).append(' ');
            new Thread(() -> serve(ss)).start();
        }
        System.out.println(ports.toString().trim());
        System.out.flush();
    }

    private static X509KeyManager addToChain(final X509KeyManager km, final Certificate extra) {
        return new X509ExtendedKeyManager() {
            public String[] getClientAliases(String type, Principal[] issuers) { return null; }
            public String chooseClientAlias(String[] type, Principal[] issuers, Socket s) { return null; }
            public String[] getServerAliases(String type, Principal[] issuers) { return km.getServerAliases(type, issuers); }
            public String chooseServerAlias(String type, Principal[] issuers, Socket s) {
                return km.chooseServerAlias(type, issuers, s);
            }
            public PrivateKey getPrivateKey(String alias) { return km.getPrivateKey(alias); }
            public X509Certificate[] getCertificateChain(String alias) {
                X509Certificate[] chain = km.getCertificateChain(alias);
                chain = Arrays.copyOf(chain, chain.length + 1);
                chain[chain.length - 1] = (X509Certificate) extra;
                return chain;
            }
        };
    }

    private static void serve(SSLServerSocket ss) {
        while (true) {
            SSLSocket s;
            try {
                s = (SSLSocket) ss.accept();
            } catch (Exception ex) {
                System.exit(0);
                return;
            }
            try (s) {
                s.setSoTimeout(10000);
                InputStream in = s.getInputStream();
                int last = 0;
                for (int c; (c = in.read()) >= 0 && !(c == '\n' && last == '\n'); ) {
                    if (c != '\r') last = c;
                }
                String peer;
                try {
                    peer = s.getSession().getPeerPrincipal().getName();
                } catch (Exception ex) {
                    peer = "none";
                }
                String body = "<html><body>ok " + s.getSession().getProtocol() + " "
                    + s.getSession().getCipherSuite() + " client=" + peer + "</body></html>";
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                           + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
                out.flush();
            } catch (Exception ex) {
                System.err.println("server: " + ex);
            }
        }
    }
}
