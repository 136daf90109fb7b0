package ice.ssl;

import static org.junit.Assert.*;

import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.net.ConnectionManager;
import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;
import ice.setup.net.SetupHTTP;
import ice.util.net.URLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SSL 3.0 and TLS 1.0 against a JDK server in its own process, with certificates made by keytool. */
public class SSLSocketTest {

    static File dir;
    static Process server;
    static int sslv3Port, tlsPort, authPort, chainPort, forgedPort, wantPort;
    static X509Certificate serverCert, caCert;
    static byte[] clientPem;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory("ssltest").toFile();
        // a chain signed by a CA, and a forged one: signed by another key under the CA's name
        waitFor(keytool("server", "-genkeypair", "-dname", "CN=localhost"),
                keytool("client", "-genkeypair", "-dname", "CN=Test Client"),
                keytool("ca", "-genkeypair", "-dname", "CN=Test CA", "-ext", "bc:c"),
                keytool("evil", "-genkeypair", "-dname", "CN=Test CA"),
                keytool("leaf", "-genkeypair", "-dname", "CN=localhost"));
        waitFor(keytool("leaf", "-certreq", "-file", file("req")));
        waitFor(keytool("ca", "-gencert", "-infile", file("req"), "-outfile", file("chain")),
                keytool("evil", "-gencert", "-infile", file("req"), "-outfile", file("forged")));
        java.security.cert.Certificate ca = load("ca").getCertificate("k");
        caCert = new X509Certificate((java.security.cert.X509Certificate) ca);
        Files.write(new File(dir, "ca.cer").toPath(), ca.getEncoded());
        for (String name : new String[] {"chain", "forged"}) {
            KeyStore ks = load("leaf");
            java.security.cert.Certificate leaf;
            try (InputStream in = new FileInputStream(file(name))) {
                leaf = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            ks.setKeyEntry("k", ks.getKey("k", PW), PW, new java.security.cert.Certificate[] {leaf, ca});
            try (java.io.OutputStream out = new java.io.FileOutputStream(file(name))) {
                ks.store(out, PW);
            }
        }
        String java = System.getProperty("java.home") + "/bin/java";
        String aes = ",TLSv1,TLS_RSA_WITH_AES_128_CBC_SHA,";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SSLTestServer.class.getName(),
            file("client"), file("server") + ",SSLv3,SSL_RSA_WITH_3DES_EDE_CBC_SHA,none", file("server") + aes + "none",
            file("server") + aes + "need", file("chain") + aes + "none", file("forged") + aes + "none," + new File(dir, "ca.cer"),
            file("server") + aes + "want")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String[] ports = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ");
        sslv3Port = Integer.parseInt(ports[0]);
        tlsPort = Integer.parseInt(ports[1]);
        authPort = Integer.parseInt(ports[2]);
        chainPort = Integer.parseInt(ports[3]);
        forgedPort = Integer.parseInt(ports[4]);
        wantPort = Integer.parseInt(ports[5]);

        serverCert = new X509Certificate((java.security.cert.X509Certificate) load("server").getCertificate("k"));
        KeyStore client = load("client");
        Base64.Encoder b64 = Base64.getMimeEncoder(64, new byte[] {'\n'});
        clientPem = ("-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(client.getCertificate("k").getEncoded())
            + "\n-----END CERTIFICATE-----\n-----BEGIN PRIVATE KEY-----\n"
            + b64.encodeToString(client.getKey("k", PW).getEncoded())
            + "\n-----END PRIVATE KEY-----\n").getBytes("ISO-8859-1");
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.destroy();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    @After
    public void reset() {
        SSLSocket.highestProto = 3;
        SSLSocket.setCertificateCallback(null);
        CertificateManager.setCertificateManager(null);
        System.clearProperty("ice.ssl.cacerts");
        HttpURLConnection.setConnectionManager(new ConnectionManager());
        HttpURLConnection.setCacheManager(null);
    }

    static final char[] PW = "changeit".toCharArray();

    static Process keytool(String store, String... args) throws IOException {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
            System.getProperty("java.home") + "/bin/keytool", "-J-XX:TieredStopAtLevel=1", "-alias", "k",
            "-keyalg", "RSA", "-validity", "2", "-storetype", "PKCS12", "-keystore", file(store), "-storepass", "changeit"));
        cmd.addAll(2, java.util.List.of(args));
        if (!args[0].equals("-genkeypair")) cmd.removeAll(java.util.List.of("-keyalg", "RSA", "-validity", "2"));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    static void waitFor(Process... ps) throws Exception {
        for (Process p : ps) {
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(out, 0, p.waitFor());
        }
    }

    static String file(String name) {
        return new File(dir, name + ".p12").getPath();
    }

    static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(name))) {
            ks.load(in, PW);
        }
        return ks;
    }

    /** A manager trusting the test server's certificate. */
    static CertificateManager trustServer() {
        CertificateManager m = new CertificateManager();
        ServerCertificateList ca = new ServerCertificateList();
        ca.addCertificate(serverCert);
        m.setCAList(ca);
        CertificateManager.setCertificateManager(m);
        return m;
    }

    /** GET https://localhost:port/ through the handler the program registers. */
    static String get(int port) throws IOException {
        SetupHTTP.init(null);
        URL u = new URL(null, "https://localhost:" + port + "/",
                        new URLStreamHandlerFactory().createURLStreamHandler("https"));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try (InputStream in = c.getInputStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void getOverSSLv3() throws Exception {
        trustServer();
        SSLSocket.highestProto = 2;
        String page = get(sslv3Port);
        assertTrue(page, page.startsWith("200 "));
        assertTrue(page, page.contains("ok SSLv3 SSL_RSA_WITH_3DES_EDE_CBC_SHA client=none"));
    }

    @Test
    public void getOverTLS10() throws Exception {
        // the default manager trusts the JDK's CAs and those of the user's file
        File pem = new File(dir, "cacerts.pem");
        Files.write(pem.toPath(), ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
            serverCert.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes("ISO-8859-1"));
        System.setProperty("ice.ssl.cacerts", pem.getPath());
        String page = get(tlsPort);
        assertTrue(java.util.Collections.list(
            CertificateManager.getCertificateManager().getCAList().getList()).size() > 1); // JDK's + user's
        assertTrue(page, page.contains("ok TLSv1 TLS_RSA_WITH_AES_128_CBC_SHA client=none"));
    }

    @Test
    public void clientCertificateFromPEM() throws Exception {
        CertificateManager m = trustServer();
        assertTrue(get(wantPort).contains("client=none")); // asked, none to give
        m.setSignList(ClientCertificateList.restoreListFromPEM(new ByteArrayInputStream(clientPem), null));
        // a callback that has no keys: the key comes from the manager that chose the certificate
        SSLSocket.setCertificateCallback(new CertificateCallback() {
            public boolean acceptCertificate(X509Certificate[] certs, SSLSocket socket) {
                return m.acceptCertificate(certs, socket);
            }
            public X509Certificate[] selectName(X500Name[] names) { return null; }
            public PrivateKey supplyPrivateKey(X509Certificate cert) { return null; }
        });
        String page = get(authPort);
        assertTrue(page, page.contains("client=CN=Test Client"));
    }

    @Test
    public void untrustedCertificateGoesToCallback() throws Exception {
        final CertificateErrorInfo[][] seen = new CertificateErrorInfo[1][];
        final boolean[] accept = {false};
        CertificateManager.setCertificateManager(new CertificateManager()); // no CA
        SSLSocket.setCertificateCallback(new CertificateCallback() {
            public boolean acceptCertificate(X509Certificate[] certs, SSLSocket socket) {
                seen[0] = socket.getCertificateManager().getErrorInfo(certs, socket);
                return accept[0];
            }
            public X509Certificate[] selectName(X500Name[] names) { return null; }
            public PrivateKey supplyPrivateKey(X509Certificate cert) { return null; }
        });
        try {
            get(tlsPort);
            fail("untrusted certificate accepted");
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("rejected"));
        }
        assertEquals(1, seen[0].length);
        assertEquals(CertificateErrorInfo.NOT_TRUSTED_CA, seen[0][0].getId());
        accept[0] = true;
        assertTrue(get(tlsPort).startsWith("200 "));
    }

    @Test
    public void trustedSiteIsTheCertificateNotItsName() throws Exception {
        CertificateManager m = new CertificateManager(); // no CA
        ServerCertificateList sites = new ServerCertificateList();
        // CN=localhost as the server's, with another key
        sites.addCertificate(new X509Certificate((java.security.cert.X509Certificate) load("leaf").getCertificate("k")));
        m.setTrustedSites(sites);
        CertificateManager.setCertificateManager(m);
        try {
            get(tlsPort);
            fail("certificate of another key accepted");
        } catch (IOException expected) {
        }
        sites.addCertificate(serverCert);
        assertTrue(get(tlsPort).startsWith("200 "));
    }

    @Test
    public void certificateChains() throws Exception {
        CertificateManager m = new CertificateManager();
        ServerCertificateList ca = new ServerCertificateList();
        ca.addCertificate(caCert);
        m.setCAList(ca);
        CertificateManager.setCertificateManager(m);
        assertTrue(get(chainPort).startsWith("200 "));
        try {
            get(forgedPort);
            fail("forged chain accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void clientCertificateListSavedAndRestored() throws Exception {
        ClientCertificateList list = ClientCertificateList.restoreListFromPEM(new ByteArrayInputStream(clientPem), null);
        X509Certificate cert = (X509Certificate) list.getList().nextElement();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        list.save(out, "secret".toCharArray());
        ClientCertificateList restored = ClientCertificateList.restoreList(
            new ByteArrayInputStream(out.toByteArray()), "secret".toCharArray());
        assertEquals(cert, restored.getList().nextElement());
        assertArrayEquals(list.getPrivateKey(cert).getEncoded(), restored.getPrivateKey(cert).getEncoded());
        try {
            ClientCertificateList.restoreList(new ByteArrayInputStream(out.toByteArray()), "wrong".toCharArray());
            fail("wrong password accepted");
        } catch (IOException expected) {
        }
        for (String part : new String[] {"CERTIFICATE", "PRIVATE KEY"}) {
            String pem = new String(clientPem, "ISO-8859-1").replaceFirst("(BEGIN " + part + "-----\n)[^-]+", "$1AAAA\n");
            try {
                ClientCertificateList.restoreListFromPEM(new ByteArrayInputStream(pem.getBytes("ISO-8859-1")), null);
                fail("malformed " + part + " read");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void writeRecordHoldsDataInTheHandshakeAndNeedsItsCipher() throws Exception {
        ByteArrayOutputStream net = new ByteArrayOutputStream();
        SessionState ses = new SessionState();
        ses.nowProto = 3;
        WriteRecord w = new WriteRecord(net, ses, new ConnectionState());
        w.setHandshake(true);
        w.write("abc".getBytes("ISO-8859-1"));
        assertEquals(0, net.size());
        w.setHandshake(false);
        assertArrayEquals(new byte[] {23, 3, 1, 0, 3, 'a', 'b', 'c'}, net.toByteArray());
        ses.bulkCipherAlgorithm = 1;
        ses.bulkCipherAlgorithmName = "NoSuchCipher";
        try {
            w.setStates(new ConnectionState(), ses);
            fail("records would go out in the clear");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 30000)
    public void proxyClosingInItsAnswerFails() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    InputStream in = s.getInputStream();
                    for (int c, n = 0; n < 4 && (c = in.read()) >= 0; ) n = c == '\r' || c == '\n' ? n + 1 : 0;
                    s.getOutputStream().write("HTTP/1.0 200 Connection est".getBytes("ISO-8859-1"));
                } catch (IOException ignore) {
                }
            }).start();
            var c = new ice.https.HttpsURLConnection(new URL(null, "https://localhost:" + tlsPort + "/",
                    new URLStreamHandlerFactory().createURLStreamHandler("https"))) {
                Socket open() throws IOException {
                    setProxy(new Proxy("127.0.0.1", proxy.getLocalPort()));
                    return createSocket(InetAddress.getByName("127.0.0.1"), proxy.getLocalPort());
                }
            };
            try {
                c.open();
                fail("tunnel through a closed proxy");
            } catch (IOException expected) {
            }
        }
    }
}
