package ice.storm;

import java.awt.Container;

/**
 * The program's side of the viewports: StormBase asks it for the window of each new top-level
 * viewport and tells it when that viewport goes away.
 */
public interface ViewportCallback {

    /** Called once by StormBase.setViewportCallback. */
    void init(StormBase base);

    /** Creates the window of a new top-level viewport and returns the container it shows in. */
    Container createTopLevelContainer(Viewport vp);

    /**
     * Counterpart of createTopLevelContainer, called when that top-level viewport goes away.
     */
    void disposeTopLevelContainer(Viewport vp);

    void processViewportMessage(Viewport vp, String messageName, Object addArg, Object value);
}
