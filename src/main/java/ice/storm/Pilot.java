package ice.storm;

import java.awt.Component;

/**
 * Shows one kind of content in a viewport. The PilotFactory creates a pilot by class name with
 * its public no-arg constructor; a viewport keeps its pilot while the content type stays with
 * the same pilot, and each load calls setContent again.
 */
public abstract class Pilot {
    private StormBase base;
    private Viewport viewport;

    /**
     * final and package-private: only StormBase sets these, right after the pilot is created and
     * before it gets content.
     */
    final void attach(StormBase base, Viewport viewport) {
        this.base = base;
        this.viewport = viewport;
    }

    public StormBase getStormBase() {
        return base;
    }

    public Viewport getViewport() {
        return viewport;
    }

    /** The component shown in the viewport's container. Called on the event thread. */
    public abstract Component getComponent();

    /**
     * Reads and shows the content. Called on the loading thread; a thrown exception ends the
     * load with contentLoading "error" (or "stop" when the load was stopped).
     */
    public abstract void setContent(ContentLoader loader) throws Exception;

    /** The viewport's zoom changed (256 = 100 %). */
    public void zoomChanged(int zoom) {
    }

    /** The viewport is closed or has taken another pilot. */
    public void dispose() {
    }

    /** A printer of the current content, or null when this pilot cannot print. */
    public StormPrinter createPrinter() {
        return null;
    }

    /** Fires the viewport's "contentLoadingProgress" event: "name loaded total"; not for a stopped load. */
    protected void fireProgress(ContentLoader loader, int loaded, Object detail) {
        // A stopped load fires no progress.
        if (loader.isStopped()) return;
        // Spaces become underscores, so the value splits into three fields on spaces: "my
        // page.html" with 512 of 2048 bytes gives "my_page.html 512 2048". The total is -1 when
        // unknown.
        viewport.firePropertyChange("contentLoadingProgress", detail,
                                    fileName(loader).replace(' ', '_') + " " + loaded + " "
                                    + loader.getContentLength());
    }

    /** The last part of the loader's location's path, or its location. */
    protected static String fileName(ContentLoader loader) {
        String s = loader.getLocation();
        // With no slash, lastIndexOf is -1 and the whole location is kept. A trailing slash gives
        // "", and so does a null location.
        return s == null ? "" : s.substring(s.lastIndexOf('/') + 1);
    }
}
