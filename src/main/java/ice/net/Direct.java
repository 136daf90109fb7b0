package ice.net;

import java.net.URL;

/** The route straight to the host of the URL. */
public class Direct extends ConnectionRoute {
    public Direct(URL requestedUrl) {
        // Only the requested URL is kept; there is no other host or port.
        super(requestedUrl);
    }
}
