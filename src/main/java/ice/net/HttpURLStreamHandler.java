package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** The handler of http: URLs; SetupHTTP registers it by name. */
public class HttpURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL u) {
        return new HttpURLConnection(u);
    }

    /**
     * The port used when an http URL names none.
     */
    protected int getDefaultPort() {
        return 80;
    }
}
