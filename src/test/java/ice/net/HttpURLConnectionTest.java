/*
 * Tests the ice.net HTTP client against a JDK HttpServer bound to a free loopback port. One
 * handler chooses the status, headers and body from the request path, and records hit counts,
 * request headers and raw request URIs per path in shared static maps. Tests go through the
 * get/post/read helpers or build HttpURLConnection directly, then check bodies, status codes and
 * what the server recorded. The connection, cache, cookie, authentication and proxy managers are
 * process-wide statics, so each test installs what it needs and resetGlobals restores them
 * afterwards. Some tests run raw ServerSocket threads instead, to send truncated, headerless or
 * reset responses.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import ice.net.proxy.ProxyManager;
import ice.setup.net.SetupHTTP;
import ice.setup.storage.DirectoryStorage;
import ice.util.net.URLStreamHandlerFactory;
import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import org.junit.*;

/** The HTTP stack against servers on 127.0.0.1. */
public class HttpURLConnectionTest {

    /**
     * Started once for the whole class; its port is captured in base and reused by every test that
     * talks to the handler.
     */
    static HttpServer server;
    static String base;
    /**
     * 16 characters repeated 1500 times gives 24000 ASCII bytes, the default response body, so an
     * equality check catches any dropped or repeated byte.
     */
    static final String BODY = "0123456789abcdef".repeat(1500);
    /**
     * Sent as Last-Modified by /stale; a request whose If-Modified-Since equals this exact string
     * gets 304 instead of a body.
     */
    static final String LM = "Sat, 01 Jan 2000 00:00:00 GMT";
    /**
     * Concurrent maps because the handler runs on server threads while the test thread reads them;
     * they are never cleared, so a count check only holds for a path no other test requests.
     */
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Keeps the request Headers of the most recent request to each path, replacing the previous
     * one.
     */
    static final Map<String, Headers> lastHeaders = new ConcurrentHashMap<>();
    /**
     * Stores the request URI exactly as it arrived, so an absolute URL sent in proxy form can be
     * seen by the proxy test.
     */
    static final Map<String, String> lastUri = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            Headers h = ex.getRequestHeaders(), r = ex.getResponseHeaders();
            // Counted before any branch, so the /bad check hits.get(p) == 1 already includes the
            // current request: the first /bad gets 400 and the second falls through to 200.
            hits.merge(p, 1, Integer::sum);
            lastHeaders.put(p, h);
            lastUri.put(p, ex.getRequestURI().toString());
            // The request body is fully drained before any response is sent; only /echo uses it.
            String in = new String(ex.getRequestBody().readAllBytes());
            byte[] out = BODY.getBytes();
            int code = 200;
            // Any path containing "chunked" is later sent with length 0, which HttpServer treats
            // as chunked transfer; /gzipchunked is thus both compressed and chunked.
            boolean chunked = p.contains("chunked");
            // startsWith covers both /gzip and /gzipchunked; the compressed bytes replace BODY and
            // the client must inflate them.
            if (p.startsWith("/gzip")) {
                r.add("Content-Encoding", "gzip");
                out = gzip(out);
            } else if (p.equals("/echo")) {
                r.add("Content-Type", "text/plain");
                // Absent headers print as "null" and an empty body as nothing, so a bodiless GET
                // echoes "GET  null null" with two spaces.
                out = (ex.getRequestMethod() + " " + in + " " + h.getFirst("Content-Length") + " "
                       + h.getFirst("Cookie")).getBytes();
            } else if (p.equals("/redirect")) {
                code = 302;
                // A relative Location, which the client must resolve against the request URL.
                r.add("Location", "/echo");
            } else if (p.equals("/setcookie")) {
                r.add("Set-Cookie", "id=42; Path=/");
            } else if ((p.equals("/basic") || p.equals("/away")) && !("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()))
                       .equals(h.getFirst("Authorization"))) {
                code = 401;
                r.add("WWW-Authenticate", "Basic realm=\"R\"");
            } else if (p.equals("/away")) {
                code = 302;
                r.add("Location", "http://localhost:" + server.getAddress().getPort() + "/echo");
            } else if (p.equals("/bare") && h.getFirst("Authorization") == null) {
                code = 401;
                r.add("WWW-Authenticate", "Basic");
            } else if (p.equals("/nochallenge") || p.equals("/bad") && hits.get(p) == 1 || p.startsWith("/gone")) {
                // /bad gives 400, /gone paths 500, and /nochallenge 401 with no WWW-Authenticate
                // header.
                code = p.equals("/bad") ? 400 : p.startsWith("/gone") ? 500 : 401;
            } else if (p.equals("/htmlmissing")) {
                code = 404;
                r.add("Content-Type", "text/html; charset=UTF-8");
            } else if (p.equals("/digest") && !digestOk(h.getFirst("Authorization"))) {
                code = 401;
                r.add("WWW-Authenticate", "Digest realm=\"D\", nonce=\"n0\"");
            } else if (p.equals("/missing")) {
                code = 404;
                r.add("Content-Type", "text/plain");
            } else if (p.equals("/fresh")) {
                // A 600-second lifetime lets a cache serve the repeat request without contacting
                // the server.
                r.add("Cache-Control", "max-age=600");
            } else if (p.equals("/stale")) {
                // max-age=0 makes each reuse need revalidation; Last-Modified gives the client the
                // validator to send back.
                r.add("Cache-Control", "max-age=0");
                r.add("Last-Modified", LM);
                if (LM.equals(h.getFirst("If-Modified-Since"))) code = 304;
            }
            // Every non-200 response is sent without a body, whatever out held before.
            if (code != 200) out = new byte[0];
            // For HttpServer, -1 means no body, 0 means chunked and a positive value is a fixed
            // Content-Length.
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : chunked ? 0 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // base uses the IP literal, which is what lets /away's localhost redirect count as another
        // host.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void resetGlobals() {
        // A fresh ConnectionManager drops pooled connections, settings and listeners a test
        // installed.
        HttpURLConnection.setConnectionManager(new ConnectionManager());
        HttpURLConnection.setCacheManager(null);
        HttpURLConnection.setCookieManager(null);
        HttpURLConnection.setAuthenticationManager(null);
        HttpURLConnection.setProxyManager(null);
        // The proxy test sets these; clearing them keeps later tests connecting directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Closing the GZIPOutputStream in try-with-resources writes the gzip trailer before the bytes
     * are taken.
     */
    static byte[] gzip(byte[] b) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(bos)) {
            z.write(b);
        }
        return bos.toByteArray();
    }

    /**
     * Lowercase two-digit hex of the MD5 digest of the platform-default bytes; the checked
     * exception is rethrown unchecked.
     */
    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the comma-separated key=value pairs after "Digest ", strips quotes, and recomputes
     * MD5(MD5(u:realm:p) + ":n0:" + MD5("GET:" + uri)); realm and uri come from the client's own
     * header, while user, password, nonce and method are fixed.
     */
    static boolean digestOk(String auth) {
        if (auth == null || !auth.startsWith("Digest ")) return false;
        Map<String, String> m = new HashMap<>();
        for (String part : auth.substring(7).split(",")) {
            // A limit of 2 keeps any '=' inside a value.
            String[] kv = part.trim().split("=", 2);
            m.put(kv[0], kv[1].replace("\"", ""));
        }
        String ha1 = md5("u:" + m.get("realm") + ":p"), ha2 = md5("GET:" + m.get("uri"));
        return "u".equals(m.get("username")) && md5(ha1 + ":n0:" + ha2).equals(m.get("response"));
    }

    /**
     * try-with-resources closes the stream once the whole body is read.
     */
    static String read(URLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    static String get(String path) throws IOException {
        // Builds ice.net.HttpURLConnection directly rather than through URL.openConnection.
        return read(new HttpURLConnection(new URL(base + path)));
    }

    static String post(String path, String body) throws IOException {
        HttpURLConnection c = new HttpURLConnection(new URL(base + path));
        c.setDoOutput(true);
        // The body is written before read asks for the response.
        c.getOutputStream().write(body.getBytes());
        return read(c);
    }

    @Test(timeout = 30000)
    public void bodiesOverBothConnectionKindsAndEvents() throws IOException {
        // Each body shape is checked with persistent connections both enabled and disabled.
        for (boolean persistent : new boolean[] {true, false}) {
            ConnectionManagerSettings s = new ConnectionManagerSettings();
            s.setPersistentConnectionsEnabled(persistent);
            HttpURLConnection.setConnectionManager(new ConnectionManager(s));
            // /len has a fixed length, /chunked is chunked, /gzip compressed, /gzipchunked both;
            // every one must decode to BODY.
            for (String p : new String[] {"/len", "/chunked", "/gzip", "/gzipchunked"})
                assertEquals(p + " persistent=" + persistent, BODY, get(p));
        }
        List<String> events = new ArrayList<>();
        // Records the event type, plus the status code whenever the event carries a response.
        HttpURLConnection.getConnectionManager().addHttpURLConnectionListener(e ->
            events.add(e.getEventType() + (e.getResponse() == null ? "" : ":" + e.getResponse().getStatusCode())));
        get("/len");
        // One GET is expected to yield types 1 and 2 without a response and then type 3 with
        // status 200.
        assertEquals(Arrays.asList("1", "2", "3:200"), events);
    }

    @Test(timeout = 30000)
    public void postRedirectAndCookies() throws IOException {
        // Content-Length 7 is the length of "a=1&b=2"; no cookie manager is installed yet, so
        // Cookie is null.
        assertEquals("POST a=1&b=2 7 null", post("/echo", "a=1&b=2"));
        // The 302 is followed to /echo as a GET with no body.
        assertEquals("GET  null null", get("/redirect"));
        HttpURLConnection.setCookieManager(new CookieManager());
        get("/setcookie");
        assertEquals("GET  null id=42", get("/echo"));
        // The Path=/ cookie is also sent on a POST; Content-Length 1 is for "x".
        assertEquals("POST x 1 id=42", post("/echo", "x"));
    }

    @Test(timeout = 30000)
    public void basicAndDigestAuthenticationThroughTheListener() throws IOException {
        // The listener answers every challenge with u/p and records type and realm, so the list
        // shows how often each scheme prompted.
        AuthenticationManager am = new AuthenticationManager();
        List<String> asked = new ArrayList<>();
        am.addAuthenticationListener(e -> {
            Authentication a = e.getAuthentication();
            asked.add(a.getType() + " " + a.getRealm());
            a.setUserName("u");
            a.setPassword("p");
        });
        HttpURLConnection.setAuthenticationManager(am);
        assertEquals(BODY, get("/basic"));
        assertEquals(BODY, get("/digest"));
        assertEquals(Arrays.asList("Basic R", "Digest D"), asked);
    }

    @Test(timeout = 30000)
    public void notFoundAndGivingUpAuthentication() throws IOException {
        // A 404 with a text/plain type surfaces as URLNotFoundException from getInputStream.
        try {
            get("/missing");
            fail();
        } catch (URLNotFoundException e) {
        }
        AuthenticationManager am = new AuthenticationManager();
        // With give-up set, the client reports the 401 as its response code instead of retrying.
        am.addAuthenticationListener(e -> e.getAuthentication().setGiveUp(true));
        HttpURLConnection.setAuthenticationManager(am);
        assertEquals(401, new HttpURLConnection(new URL(base + "/basic")).getResponseCode());
    }

    @Test
    public void cookieRules() throws IOException {
        CookieManager cm = new CookieManager();
        URL u = new URL("http://www.site.test/a/page");
        cm.addCookie(Cookie.parseFromString(u, "x=1"));
        cm.addCookie(Cookie.parseFromString(u, "y=2; Domain=.site.test; Path=/"));
        // A Domain that does not cover the URL's host makes parsing return null.
        assertNull(Cookie.parseFromString(u, "z=3; Domain=other.test"));
        assertEquals("x=1; y=2", cm.getCookieStr(new URL("http://www.site.test/a/b")));
        assertEquals("y=2", cm.getCookieStr(new URL("http://img.site.test/")));
        // Max-Age=0 on the same name, domain and path removes y.
        cm.addCookie(Cookie.parseFromString(u, "y=0; Domain=.site.test; Path=/; Max-Age=0"));
        assertEquals("x=1", cm.getCookieStr(new URL("http://www.site.test/a/")));
    }

    @Test
    public void chunkDecoderTakesBufferThenStreamAndStopsAfterTrailers() throws IOException {
        // Two junk bytes, a size line with an extension, two chunks, a zero chunk, one trailer, a
        // blank line, then bytes that belong to the next response.
        byte[] all = "xx5;ext=1\r\nhello\r\n6\r\n world\r\n0\r\nTrailer: t\r\n\r\nNEXT".getBytes();
        // The stream resumes at byte 12, so the buffer must supply bytes 2 to 11: the size line
        // plus the first data byte, splitting the chunk between buffer and stream.
        InputStream rest = new ByteArrayInputStream(all, 12, all.length - 12);
        ChunkDecoderInputStream d = new ChunkDecoderInputStream(new Vector(List.of(all)), 2, 10, rest);
        assertEquals("hello world", new String(d.readAllBytes()));
        // The decoder must stop at the blank line after the trailers and leave NEXT unread.
        assertEquals("NEXT", new String(rest.readAllBytes()));
    }

    @Test(timeout = 30000)
    public void freshPageFromCacheStalePageRevalidated() throws IOException {
        CacheManager cm = new CacheManager();
        cm.addCache(new MemoryCache());
        cm.useCache(true);
        HttpURLConnection.setCacheManager(cm);
        assertEquals(BODY, get("/fresh"));
        assertEquals(BODY, get("/fresh"));
        // The second /fresh came from the cache, so the server saw only one request.
        assertEquals(1, (int) hits.get("/fresh"));
        assertEquals(BODY, get("/stale"));
        assertEquals(BODY, get("/stale"));
        // /stale reaches the server both times; the second gets 304 and the body comes from the
        // cache.
        assertEquals(2, (int) hits.get("/stale"));
        assertEquals(LM, lastHeaders.get("/stale").getFirst("If-Modified-Since"));
    }

    @Test(timeout = 30000)
    public void proxyReceivesTheAbsoluteUrl() throws IOException {
        // The proxy is the test server itself; the .invalid host name cannot resolve, so the body
        // can only arrive through the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        ProxyManager pm = new ProxyManager();
        pm.setProxyUse(true);
        HttpURLConnection.setProxyManager(pm);
        HttpURLConnection c = new HttpURLConnection(new URL("http://origin.invalid/proxied"));
        assertEquals(BODY, read(c));
        assertTrue(c.usingProxy());
        // The handler keys by path, but the stored URI is the full absolute URL a proxy receives.
        assertEquals("http://origin.invalid/proxied", lastUri.get("/proxied"));
    }

    @Test(timeout = 30000)
    public void setupInstallsTheHandlerAndManagers() throws IOException {
        // The test expects init to install cache, cookie and authentication managers, using
        // storage under the temp directory.
        SetupHTTP.init(new DirectoryStorage(System.getProperty("java.io.tmpdir"), "http-test"));
        URLStreamHandler h = new URLStreamHandlerFactory().createURLStreamHandler("http");
        // The explicit handler bypasses the platform's own http handler.
        URLConnection c = new URL(null, base + "/len", h).openConnection();
        assertTrue(c instanceof HttpURLConnection);
        assertEquals(BODY, read(c));
        assertNotNull(HttpURLConnection.getCacheManager());
        assertNotNull(HttpURLConnection.getCookieManager());
        assertNotNull(HttpURLConnection.getAuthenticationManager());
        // a refused connection through the installed proxy manager fails instead of retrying
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        try {
            new URL(null, "http://127.0.0.1:" + closed.getLocalPort() + "/", h).openConnection().getInputStream();
            fail("refused connection gave a stream");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 30000)
    public void twoRequestsOverOnePersistentConnection() throws Exception {
        // A hand-written keep-alive server that accepts once and answers each request line on that
        // socket.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        int[] accepted = {0};
        Thread t = new Thread(() -> {
            try (Socket s = ss.accept()) {
                // An array because the lambda can only capture effectively final locals.
                accepted[0]++;
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                for (String line; (line = r.readLine()) != null;) {
                    // The second token of the request line is the path.
                    String body = "body of " + line.split(" ")[1];
                    while (!r.readLine().isEmpty());
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                        + "\r\nConnection: keep-alive\r\n\r\n" + body).getBytes());
                }
            } catch (IOException e) {
            }
        });
        t.start();
        String url = "http://127.0.0.1:" + ss.getLocalPort();
        // Both streams are opened before either is read, so the second request must share the one
        // socket, which accepted[0] == 1 confirms.
        InputStream in1 = new HttpURLConnection(new URL(url + "/one")).getInputStream();
        InputStream in2 = new HttpURLConnection(new URL(url + "/two")).getInputStream();
        assertEquals("body of /one", new String(in1.readAllBytes()));
        assertEquals("body of /two", new String(in2.readAllBytes()));
        assertEquals(1, accepted[0]);
        // Closing the listening socket lets the server thread finish if it is still running.
        ss.close();
    }

    /**
     * Replaces the global manager with a new one whose listener always answers u/p, and returns it
     * for direct calls.
     */
    static AuthenticationManager answering() {
        AuthenticationManager am = new AuthenticationManager();
        am.addAuthenticationListener(e -> {
            e.getAuthentication().setUserName("u");
            e.getAuthentication().setPassword("p");
        });
        HttpURLConnection.setAuthenticationManager(am);
        return am;
    }

    @Test(timeout = 30000)
    public void credentialsStayOnTheirHostAndOddChallengesAreAnswered() throws IOException {
        answering();
        assertEquals("GET  null null", get("/away"));
        // The 401 on /away was answered, but the redirected request to localhost must carry no
        // Authorization.
        assertNull(lastHeaders.get("/echo").getFirst("Authorization"));
        answering();
        assertEquals(BODY, get("/bare"));
        answering();
        // A 401 without a challenge is reported as the response code, not answered.
        assertEquals(401, new HttpURLConnection(new URL(base + "/nochallenge")).getResponseCode());
        AuthenticationManager am = answering();
        assertNull(am.extractAuthentication(new URL(base + "/"), null, null));
        // a connection whose status line has no key, as the JDK's, with the NTLM challenge last
        String[][] h = {{null, "HTTP/1.1 407 Proxy Authentication Required"},
                        {"Proxy-Authenticate", "Basic realm=\"P\""}, {"Proxy-Authenticate", "NTLM"}};
        // Imitates the JDK header layout: index 0 is the status line with a null key, and the
        // named lookup returns only the last Proxy-Authenticate, NTLM; the test expects the Basic
        // realm P found by index and marked as proxy authentication.
        URLConnection c = new URLConnection(new URL("http://proxied.test/")) {
            public void connect() {}
            public String getHeaderFieldKey(int n) { return n < h.length ? h[n][0] : null; }
            public String getHeaderField(int n) { return n < h.length ? h[n][1] : null; }
            public String getHeaderField(String k) { return "Proxy-Authenticate".equals(k) ? "NTLM" : null; }
        };
        Authentication a = am.extractAuthentication(c.getURL(), c);
        assertEquals("P", a.getRealm());
        assertTrue(a.isProxyAuth());
    }

    @Test
    public void digestAuthenticationSurvivesSerialization() throws Exception {
        // After a serialization round trip, the header the object builds must still pass digestOk,
        // so type, realm, nonce, method and credentials all survive.
        Authentication a = new Authentication(new URL(base + "/digest"));
        a.setType(1);
        a.setRealm("D");
        a.setNonce("n0");
        a.setMethod("GET");
        a.setUserName("u");
        a.setPassword("p");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ObjectOutputStream(bos).writeObject(a);
        Object b = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
        assertTrue(digestOk(((Authentication) b).getAuthString()));
    }

    @Test(timeout = 30000)
    public void badRequestRetriedFallbackUrlTakenHtmlErrorPageServed() throws IOException {
        HttpURLConnection c = new HttpURLConnection(new URL(base + "/bad"));
        // With retry on, the first 400 is retried and the second request gets the body.
        c.setRetry(true);
        assertEquals(BODY, read(c));
        assertEquals(2, (int) hits.get("/bad"));
        // The path is /gone followed by base + "/len"; the 500 on /gone is expected to lead to the
        // embedded URL's body with /gone hit only once.
        assertEquals(BODY, get("/gone" + base + "/len"));
        assertEquals(1, (int) hits.get("/gone"));
        c = new HttpURLConnection(new URL(base + "/htmlmissing"));
        // A 404 with an HTML type reads as an empty body instead of throwing, unlike the
        // text/plain /missing.
        assertEquals("", read(c));
        assertEquals(404, c.getResponseCode());
    }

    @Test(timeout = 30000)
    public void headersAskedBeforeTheResponseAndErrorsWhileConnecting() throws IOException {
        HttpURLConnection c = new HttpURLConnection(new URL(base + "/len"));
        // Before any response is read, index 1 gives null for both value and key.
        assertNull(c.getHeaderField(1));
        assertNull(c.getHeaderFieldKey(1));
        c = new HttpURLConnection(new URL(base + "/echo"));
        c.setDoOutput(true);
        c.getOutputStream().write("x".getBytes());
        assertEquals("text/plain", c.getContentType());
        // getByName is overridden to throw; the test expects that SecurityException to reach the
        // caller unchanged.
        HttpURLConnection.setConnectionManager(new ConnectionManager() {
            public InetAddress getByName(String host) {
                throw new SecurityException("refused");
            }
        });
        try {
            get("/len");
            fail();
        } catch (SecurityException expected) {
        }
    }

    /** Serves head and then tail on one socket, pausing between them, and ends with a reset or a close. */
    static int serveOnce(ServerSocket ss, byte[] head, byte[] tail, boolean reset) {
        // Accepts one connection, reads up to 8192 bytes of request, then sends head and tail 400
        // ms apart; SO_LINGER 0 makes the close send a reset instead of a normal close.
        new Thread(() -> {
            try (Socket so = ss.accept()) {
                so.getInputStream().read(new byte[8192]);
                so.getOutputStream().write(head);
                Thread.sleep(400);
                so.getOutputStream().write(tail);
                Thread.sleep(400);
                if (reset) so.setSoLinger(true, 0);
            } catch (Exception e) {
            }
        }).start();
        // Returns at once; the accept happens on the thread.
        return ss.getLocalPort();
    }

    @Test(timeout = 30000)
    public void gzipBodyCutByAResetKeepsTheBytesReceived() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Level 0 writes stored blocks, so the first half of the stream still holds readable data;
        // the initializer reaches the protected def field.
        try (GZIPOutputStream z = new GZIPOutputStream(bos) {{ def.setLevel(0); }}) {
            z.write(BODY.getBytes());
        }
        byte[] gz = bos.toByteArray(), head = ("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: "
            + gz.length + "\r\n\r\n").getBytes();
        for (boolean persistent : new boolean[] {true, false}) {
            ConnectionManagerSettings s = new ConnectionManagerSettings();
            s.setPersistentConnectionsEnabled(persistent);
            HttpURLConnection.setConnectionManager(new ConnectionManager(s));
            try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                int port = serveOnce(ss, head, Arrays.copyOf(gz, gz.length / 2), true);
                String body = read(new HttpURLConnection(new URL("http://127.0.0.1:" + port + "/")));
                // The body must be non-empty and a prefix of BODY.
                assertTrue("persistent=" + persistent, body.length() > 0 && BODY.startsWith(body));
            }
        }
    }

    @Test(timeout = 30000)
    public void responseWithoutStatusLineKeepsItsLaterBytes() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The response has no status line and arrives in two parts; the later part must not be
            // lost.
            int port = serveOnce(ss, "<html>\r\n<p>first</p>\r\n<p>".getBytes(), "second</p>".getBytes(), false);
            String body = read(new HttpURLConnection(new URL("http://127.0.0.1:" + port + "/")));
            assertTrue(body, body.endsWith("<p>second</p>"));
        }
    }

    @Test(timeout = 30000)
    public void socketConnectedAfterTheTimeoutIsClosed() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress at = (InetSocketAddress) ss.getLocalSocketAddress();
            List<Socket> queued = new ArrayList<>();
            // With a backlog of 1 nobody accepts, so connects succeed until the queue is full and
            // one times out after 300 ms.
            while (true) { // fill the accept queue so that the next connect waits for a SYN resend
                Socket s = new Socket();
                try {
                    s.connect(at, 300);
                    queued.add(s);
                } catch (SocketTimeoutException full) {
                    s.close();
                    break;
                }
            }
            try {
                // With a 200 ms timeout the connect must fail while the queue is still full.
                new NonBlockingConnectionManager(200, new ConnectionManagerSettings()).createSocket(at.getAddress(), at.getPort());
                fail("connected at once");
            } catch (IOException timedOut) {
            }
            // Accepting the queued connections makes room, so the late connect from createSocket
            // can complete.
            for (Socket s : queued) {
                ss.accept().close();
                s.close();
            }
            ss.setSoTimeout(10000);
            try (Socket late = ss.accept()) {
                late.setSoTimeout(5000);
                // Reading -1 shows the manager closed the socket that connected after its timeout.
                assertEquals(-1, late.getInputStream().read());
            }
        }
    }
}
