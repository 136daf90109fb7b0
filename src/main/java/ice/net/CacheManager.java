package ice.net;

import java.net.URL;
import java.util.Vector;

/** Looks up and stores responses in its caches, while caching is in use. */
public class CacheManager {

    private final Vector caches = new Vector();
    private boolean useCache;

    public void addCache(Cache cache) {
        caches.addElement(cache);
    }

    public void useCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** The stored object for the URL, or null. */
    public CachedObject getCachedObject(URL url, HttpURLConnection con) {
        // Caches are searched in the order they were added, and the first hit wins. Always null
        // while caching is off.
        for (int i = 0; useCache && i < caches.size(); i++) {
            CachedObject o = ((Cache) caches.elementAt(i)).get(url.toString());
            if (o != null) return o;
        }
        return null;
    }

    /** True if the body of this response may be stored: a 200 to a GET, not no-store. */
    boolean isCacheable(CacheCallback cb) {
        HttpResponse r = cb.getResponse();
        // A missing response, a POST, or any status other than 200 is never stored.
        if (!useCache || caches.isEmpty() || cb.wasPosted() || r == null || r.getStatusCode() != 200)
            return false;
        String[] cc = r.getFieldValues("Cache-Control");
        // Only the first Cache-Control value is checked, without case.
        return cc.length == 0 || cc[0].toLowerCase().indexOf("no-store") < 0;
    }

    /** Stores the whole body that was read for the connection's response. */
    void store(CacheCallback cb, byte[] data) {
        // Checked again, as caching may have been turned off while the body was read.
        if (!isCacheable(cb)) return;
        HttpResponse r = cb.getResponse();
        int n = r.getHeaderCount();
        String[] keys = new String[n];
        String[] values = new String[n];
        for (int i = 0; i < n; i++) {
            keys[i] = r.getFieldName(i);
            values[i] = r.getFieldValue(i);
        }
        ((Cache) caches.elementAt(0)).put(cb.getURL().toString(),
            new CachedObject(keys, values, data, System.currentTimeMillis()));
    }
}
