package ice.net.proxy;

import ice.net.ConnectionRoute;
import ice.net.pac.ConnectionRouteNotFoundException;

import java.net.URL;

/** Finds the route for a URL. */
public interface ProxyResolver {
    /**
     * Throws when no route is left for the URL.
     */
    ConnectionRoute findProxyForUrl(URL url) throws ConnectionRouteNotFoundException;
}
