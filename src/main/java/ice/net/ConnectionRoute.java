package ice.net;

import java.net.URL;

/** The way a request goes to its origin server: direct or through another host. */
public class ConnectionRoute {

    private URL requestedUrl;
    /**
     * Stays 0 until setStatus is called; see there for 2 and 3.
     */
    private int status;

    public ConnectionRoute(URL requestedUrl) {
        this.requestedUrl = requestedUrl;
    }

    public URL getRequestedUrl() {
        return requestedUrl;
    }

    /** 2 after a connect through this route worked, 3 after one failed. */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
