package ice.ri.enhancedawt.browser.event;

/**
 * Told the title of the document a top-level viewport shows.
 */
public interface TitleListener {
    /**
     * title is that of the document now shown.
     */
    void setDocumentTitle(String title);
}
