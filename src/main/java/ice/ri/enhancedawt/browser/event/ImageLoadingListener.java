package ice.ri.enhancedawt.browser.event;

/**
 * Told how many images of a page are still loading.
 */
public interface ImageLoadingListener {
    /**
     * count is the number of images still loading, 0 when none remain.
     */
    void setRemainingImages(int count);
}
