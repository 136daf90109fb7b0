package ice.ri.enhancedawt.browser.event;

/**
 * Told when the pilot of a viewport's content begins, ends or fails to load.
 */
public interface PilotLoadingListener {
    /**
     * None of the three carries any detail about the pilot.
     */
    void pilotLoadingBegin();
    void pilotLoadingEnd();
    void pilotLoadingError();
}
