package ice.ri.enhancedawt.browser.event;

/**
 * Told whether a top-level viewport can go back and forward in its history.
 */
public interface NavigationListener {
    /**
     * Each call says whether history has a step in that direction.
     */
    void setBackEnabled(boolean enabled);
    void setFwdEnabled(boolean enabled);
}
