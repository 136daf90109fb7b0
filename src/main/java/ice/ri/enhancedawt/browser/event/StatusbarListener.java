package ice.ri.enhancedawt.browser.event;

/**
 * Told the status line text of a viewport.
 */
public interface StatusbarListener {
    /**
     * text replaces the status line shown before.
     */
    void setStatusbarText(String text);
}
