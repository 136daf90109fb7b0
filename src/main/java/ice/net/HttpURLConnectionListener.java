package ice.net;

import java.util.EventListener;

/**
 * Told when a request is prepared, when it is sent and when its response arrives;
 * consuming the first event cancels the request, consuming the last drops the response.
 */
public interface HttpURLConnectionListener extends EventListener {
    /**
     * Called once for each stage of every request.
     */
    void onHttpURLConnectionEvent(HttpURLConnectionEvent e);
}
