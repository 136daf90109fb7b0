package ice.ri.enhancedawt.browser.event;

/**
 * Told when loading failed for want of memory.
 */
public interface MemoryWarningListener {
    /**
     * Carries no detail, only that memory ran low.
     */
    void memoryLow();
}
