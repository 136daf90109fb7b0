package ice.net;

import java.net.URL;

/** A route through another host, such as a proxy. */
public class Indirect extends ConnectionRoute {

    private String host;
    private int port;

    /**
     * host and port are those of the intermediate host; the requested URL goes to the base route.
     */
    public Indirect(URL requestedUrl, String host, int port) {
        super(requestedUrl);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
