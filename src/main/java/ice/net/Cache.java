package ice.net;

/** Storage of cached objects by URL. */
public interface Cache {
    void setMaxSize(long maxSize);

    /**
     * Null means nothing is stored for the URL.
     */
    CachedObject get(String url);

    /**
     * Keyed by the URL's full string form.
     */
    void put(String url, CachedObject object);

    void remove(String url);
}
