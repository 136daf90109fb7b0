/*
 * Holds the defaults a connection reads: the version string, default request headers, preferred
 * languages, managers and two switches. The header map and language Vector are returned
 * themselves, so callers change the defaults in place; managers other than the connection manager
 * start null until set.
 */
package ice.net;

import ice.net.proxy.ProxyResolver;
import ice.util.memory.MemoryManager;

import java.util.Vector;

/** The defaults a new HttpURLConnection takes: version, headers and managers. */
public class HttpURLConnectionSettings {

    private String httpVersion = "HTTP/1.1";
    private HeaderMap requestHeaders = new HeaderMap();
    private Vector acceptLanguageList = new Vector();
    private AuthenticationManager authenticationManager;
    private CacheManager cacheManager;
    /**
     * The only manager created here, with the no-argument constructor; setConnectionManager can
     * replace it.
     */
    private ConnectionManager connectionManager = new ConnectionManager();
    private CookieManager cookieManager;
    private MemoryManager memoryManager;
    private ProxyResolver proxyResolver;
    /**
     * Both switches start true.
     */
    private boolean redirectsEnabled = true;
    private boolean retryBrokenConnections = true;

    public String getHttpVersion() {
        return httpVersion;
    }

    public HeaderMap getRequestHeaders() {
        // The map itself, not a copy: fields put here are seen by every later reader of these
        // settings.
        return requestHeaders;
    }

    /** The preferred languages, a Vector of Locales. */
    public Vector getAcceptLanguageList() {
        // The live Vector, starting empty.
        return acceptLanguageList;
    }

    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /**
     * Each setter stores the reference as given; passing null clears that manager.
     */
    public void setAuthenticationManager(AuthenticationManager am) {
        authenticationManager = am;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cm) {
        cacheManager = cm;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public void setConnectionManager(ConnectionManager cm) {
        connectionManager = cm;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public void setCookieManager(CookieManager cm) {
        cookieManager = cm;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public void setMemoryManager(MemoryManager mm) {
        memoryManager = mm;
    }

    public ProxyResolver getProxyResolver() {
        return proxyResolver;
    }

    public void setProxyResolver(ProxyResolver pr) {
        proxyResolver = pr;
    }

    public boolean areRedirectsEnabled() {
        return redirectsEnabled;
    }

    public void setRedirectsEnabled(boolean enabled) {
        redirectsEnabled = enabled;
    }

    public boolean shouldRetryBrokenConnections() {
        return retryBrokenConnections;
    }
}
