/*
 * Groups a session's protocol choices and managers as public fields that connection code reads and
 * sets directly. Only the date format, language list, default properties and connection manager
 * are created here; the other managers start null.
 */
package ice.net;

import ice.net.proxy.ProxyResolver;
import ice.util.alg.HashArray;
import ice.util.memory.MemoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/** The settings and managers shared by the connections of one session. */
public class HttpSession {

    /** 10 for HTTP/1.0, else HTTP/1.1. */
    public int HTTPVersion = 11;
    public DateFormat RFC1123Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    public Vector acceptLanguageList = new Vector();
    public AuthenticationManager authManager;
    public CacheManager cacheMgr;
    public ConnectionManager connectionMgr = new ConnectionManager(this);
    public CookieManager cookieMgr;
    public HashArray defaultRequestProperties = new HashArray();
    public boolean followRedirects = true;
    public MemoryManager memoryManager;
    public ProxyResolver proxyResolver;
    public boolean retryBrokenConnections = true;

    {
        // The GMT zone together with Locale.US gives the fixed English day and month names of HTTP
        // dates, whatever the default zone is.
        RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
