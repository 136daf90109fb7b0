package ice.ri.enhancedawt.browser.event;

/**
 * Told the location of the document a top-level viewport shows.
 */
public interface LocationListener {
    /**
     * location is that of the document now shown.
     */
    void setDocumentLocation(String location);
}
