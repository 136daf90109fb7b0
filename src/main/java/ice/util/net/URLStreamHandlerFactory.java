package ice.util.net;

import java.net.URLStreamHandler;
import java.util.Hashtable;

/**
 * The browser's URL stream handlers, registered by protocol with the name of their class.
 * A protocol with no handler registered here is left to the JDK's own handler.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

    private static final Hashtable handlerClasses = new Hashtable();

    public static void addStreamHandler(String protocol, String className) {
        // Protocols are stored and looked up lower case, so "HTTP" and "http" share a handler.
        handlerClasses.put(protocol.toLowerCase(), className);
    }

    public static void removeStreamHandler(String protocol) {
        handlerClasses.remove(protocol.toLowerCase());
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        String className = (String) handlerClasses.get(protocol.toLowerCase());
        if (className == null) {
            // Null tells java.net.URL to use the JDK's own handler for the protocol.
            return null;
        }
        try {
            // A new handler on each call; the class needs a no-argument constructor.
            return (URLStreamHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // A class that cannot be loaded or made is logged and leaves the protocol to the JDK.
            ice.debug.Debug.ex(e);
            return null;
        }
    }
}
