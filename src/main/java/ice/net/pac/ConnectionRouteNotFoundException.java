package ice.net.pac;

import java.io.IOException;

/** Thrown when no route to a URL can be found. */
public class ConnectionRouteNotFoundException extends IOException {
    /**
     * ProxyManager passes the URL as the message.
     */
    public ConnectionRouteNotFoundException(String message) {
        super(message);
    }
}
