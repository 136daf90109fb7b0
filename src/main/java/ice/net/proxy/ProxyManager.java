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

    private boolean proxyUse;

    /** One Proxy per host:port, so that its credentials are kept. */
    private final Hashtable proxies = new Hashtable();

    public void setProxyUse(boolean proxyUse) {
        this.proxyUse = proxyUse;
    }

    public ConnectionRoute findProxyForUrl(URL url) throws ConnectionRouteNotFoundException {
        if (proxyUse && ProxySelector.getDefault() != null) {
            try {
                List list = ProxySelector.getDefault().select(url.toURI());
                java.net.Proxy p = list.isEmpty() ? java.net.Proxy.NO_PROXY : (java.net.Proxy) list.get(0);
                if (p.type() == java.net.Proxy.Type.HTTP) {
                    InetSocketAddress a = (InetSocketAddress) p.address();
                    String key = a.getHostString() + ":" + a.getPort();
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
                throw new ConnectionRouteNotFoundException(url.toString());
            }
        }
        return new Direct(url);
    }
}
