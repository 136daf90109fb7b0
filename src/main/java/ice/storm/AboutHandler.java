package ice.storm;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of <code>about:</code> URLs, registered by StormBase with
 * ice.util.net.URLStreamHandlerFactory.
 */
public class AboutHandler extends URLStreamHandler {

    /**
     * A new AboutConnection is made for every open of an about: URL.
     */
    protected URLConnection openConnection(URL u) {
        return new AboutConnection(u);
    }
}
