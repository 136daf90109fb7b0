package ice.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** The handler of https: URLs; SetupHTTP registers it by name beside http. */
public class HttpsURLStreamHandler extends URLStreamHandler {

    /**
     * Makes a new connection object on each call.
     */
    protected URLConnection openConnection(URL u) {
        return new HttpsURLConnection(u);
    }

    /**
     * Used when an https URL gives no port.
     */
    protected int getDefaultPort() {
        return 443;
    }
}
