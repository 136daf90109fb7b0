package ice.net.proxy;

import ice.net.ConnectionRoute;
import ice.net.Direct;
import ice.net.pac.ConnectionRouteNotFoundException;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

/**
 * Resolves routes from the Java proxy settings (http.proxyHost, http.proxyPort,
 * https.proxyHost, http.nonProxyHosts ...) through the default ProxySelector.
 * With proxy use off, or no HTTP proxy for the URL, the route is direct.
 */
public class ProxyManager implements ProxyResolver {

    /**
     * Off by default; while it is off, every route is Direct.
     */
    private boolean proxyUse;

    /** One Proxy per host:port, so that its credentials are kept. */
    private final Hashtable proxies = new Hashtable();

    public void setProxyUse(boolean proxyUse) {
        this.proxyUse = proxyUse;
    }

    /**
     * The last route given for each URL. A connection asks again after a route failed (status
     * 3); the route is not given twice, so the connection then reports that no route is left.
     */
    private final Hashtable lastRoutes = new Hashtable();

    public ConnectionRoute findProxyForUrl(URL url) throws ConnectionRouteNotFoundException {
        String key = url.toString();
        // Removed on every query, so an entry answers only the next query for that URL. After a
        // failure is reported, a further query starts over.
        ConnectionRoute last = (ConnectionRoute) lastRoutes.remove(key);
        if (last != null && last.getStatus() == 3) {
            throw new ConnectionRouteNotFoundException(key);
        }
        // Bounds the table. Past 256 URLs all entries are forgotten, and with them any pending
        // failure check.
        if (lastRoutes.size() > 256) {
            lastRoutes.clear();
        }
        ConnectionRoute route = route(url);
        lastRoutes.put(key, route);
        return route;
    }

    private ConnectionRoute route(URL url) throws ConnectionRouteNotFoundException {
        if (proxyUse && ProxySelector.getDefault() != null) {
            try {
                List list = ProxySelector.getDefault().select(url.toURI());
                // Only the first proxy the selector gives is used; an empty list counts as no
                // proxy.
                java.net.Proxy p = list.isEmpty() ? java.net.Proxy.NO_PROXY : (java.net.Proxy) list.get(0);
                // SOCKS and DIRECT answers give a Direct route.
                if (p.type() == java.net.Proxy.Type.HTTP) {
                    InetSocketAddress a = (InetSocketAddress) p.address();
                    // getHostString avoids a reverse lookup. A host "gw" on port 8080 gives the
                    // key "gw:8080".
                    String key = a.getHostString() + ":" + a.getPort();
                    // Locked so that two threads cannot make two Proxy objects for one key, which
                    // would split the credentials kept in each.
                    synchronized (proxies) {
                        Proxy proxy = (Proxy) proxies.get(key);
                        if (proxy == null) {
                            proxy = new Proxy(a.getHostString(), a.getPort());
                            proxies.put(key, proxy);
                        }
                        return proxy;
                    }
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                // A URL that cannot become a URI, or that the selector refuses, has no route.
                throw new ConnectionRouteNotFoundException(url.toString());
            }
        }
        return new Direct(url);
    }
}
