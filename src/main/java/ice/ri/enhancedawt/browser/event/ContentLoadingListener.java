package ice.ri.enhancedawt.browser.event;

/**
 * Told of the loading steps of the content of a top-level viewport.
 */
public interface ContentLoadingListener {
    void contentLoadingRequest(String url);
    void contentLoadingConnect();
    void contentLoadingBegin();
    /**
     * done counts toward total for the content being loaded.
     */
    void setContentLoadingProgress(int done, int total);
    void contentLoadingEnd();
    void contentLoadingError(String message);
    void contentLoadingStop();
}
