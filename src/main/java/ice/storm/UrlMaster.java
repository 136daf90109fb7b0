package ice.storm;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers of the engine: parts of a location, and locations relative to a document.
 */
public class UrlMaster {

    UrlMaster() {
    }

    /** The host of a location, "" when it has none or is not a URL. */
    public String getHost(String location) {
        URL u = toURL(location);
        // A URL with no host part, such as a file URL, also gives "".
        return u == null ? "" : u.getHost();
    }

    /** The path of a location, "" when it is not a URL. */
    public String getPath(String location) {
        URL u = toURL(location);
        return u == null ? "" : u.getPath();
    }

    /** spec read against the context location (which may be null); spec itself if that fails. */
    public String makeAbsolute(String context, String spec) {
        try {
            // With a null context the spec must be absolute by itself. A relative spec then throws
            // and comes back unchanged.
            return new URL(toURL(context), spec).toString();
        } catch (MalformedURLException e) {
            return spec;
        }
    }

    private static URL toURL(String location) {
        try {
            // A null location gives null without trying to parse it.
            return location == null ? null : new URL(location);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
