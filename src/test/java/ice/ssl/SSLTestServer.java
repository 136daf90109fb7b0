package ice.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test HTTPS server, run in its own JVM: java SSLTestServer server.p12 client.p12 PROTO,SUITE,AUTH...
 * Opens one server socket on 127.0.0.1 per PROTO,SUITE,AUTH (AUTH "need" asks for a client
 * certificate trusted by client.p12), prints their ports on one line, and answers each request
 * with "200 OK" and the protocol, suite and client certificate subject. Exits after 2 idle minutes.
 */
public class SSLTestServer {

    public static void main(String[] args) throws Exception {
        // the old protocols and suites the client speaks are off by default
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        char[] pw = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[0]), pw);
        trust.load(new FileInputStream(args[1]), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        StringBuilder ports = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            String[] spec = args[i].split(",");
            final SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"));
            ss.setEnabledProtocols(new String[] {spec[0]});
            ss.setEnabledCipherSuites(new String[] {spec[1]});
            ss.setNeedClientAuth(spec[2].equals("need"));
            ss.setSoTimeout(120000);
            ports.append(ss.getLocalPort()).append(' ');
            new Thread(() -> serve(ss)).start();
        }
        System.out.println(ports.toString().trim());
        System.out.flush();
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
