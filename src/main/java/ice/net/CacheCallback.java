package ice.net;

import java.net.URL;

/** What the cache asks of the connection whose body it stores. */
public interface CacheCallback {
    URL getURL();

    HttpResponse getResponse();

    /**
     * When true, CacheManager never stores the response.
     */
    boolean wasPosted();
}
