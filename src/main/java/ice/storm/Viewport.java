package ice.storm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * One browsing context (a window or a frame): its pilot, its container and its place in the
 * viewport tree. Every property-change event of a load has the viewport as its source.
 */
public class Viewport {
    private StormBase base;
    private String id, name;
    private Viewport parent, firstChild, nextSibling;
    private ViewportGuiParams params;
    private Container container;
    private Vector listeners = new Vector();
    /**
     * 256 is 100 %, so 128 is 50 % and 512 is 200 %.
     */
    private int zoom = 256;
    Pilot pilot;
    PilotInfo pilotInfo;
    ContentLoader loader;
    String location;
    boolean closed;

    Viewport(StormBase base, String id, String name, Viewport parent, ViewportGuiParams params) {
        this.base = base;
        this.id = id;
        this.name = name;
        this.parent = parent;
        this.params = params;
        // The new viewport is added as the last child, so children keep the order in which they
        // were created.
        if (parent != null) {
            Viewport last = parent.firstChild;
            if (last == null) {
                parent.firstChild = this;
            } else {
                while (last.nextSibling != null) last = last.nextSibling;
                last.nextSibling = this;
            }
        }
    }

    public StormBase getStormBase() {
        return base;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Viewport getParent() {
        return parent;
    }

    public boolean isTopLevel() {
        return parent == null;
    }

    public Viewport getFirstChild() {
        return firstChild;
    }

    public Viewport getNextSibling() {
        return nextSibling;
    }

    /** This viewport or a descendant with the given name or id, or null. */
    public Viewport findViewportByName(String nameOrId) {
        // Searches depth-first: this viewport first, then each child's subtree in order. The first
        // match wins.
        if (id.equals(nameOrId) || nameOrId.equals(name)) {
            return this;
        }
        for (Viewport c = firstChild; c != null; c = c.nextSibling) {
            Viewport v = c.findViewportByName(nameOrId);
            if (v != null) return v;
        }
        return null;
    }

    public Pilot getPilot() {
        return pilot;
    }

    /** The location of the shown document, or null. */
    public String getLocation() {
        return location;
    }

    public ViewportGuiParams getGuiParams() {
        return params;
    }

    /** The container the viewport shows in. */
    public Container getContainer() {
        return container;
    }

    void setContainer(Container c) {
        container = c;
    }

    /** The window that holds the viewport's container (or the container if it has none). */
    public Container getTopLevelContainer() {
        Container c = container;
        // Climbs the container parents until it reaches a Window.
        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }
        // When no Window holds the container, the container itself is returned.
        return c != null ? c : container;
    }

    /** Places a frame's container in its parent's, in pixels. */
    public void viewportLayout(int x, int y, int w, int h) {
        if (container != null) {
            container.setBounds(x, y, w, h);
            container.validate();
        }
    }

    /**
     * Creates a child viewport (a frame). Its container is added to the container of the
     * top-level viewport and placed there by viewportLayout.
     */
    public Viewport createChild(String childName) {
        // A child gets no window features of its own.
        Viewport v = base.registerViewport(childName, this, null);
        Viewport top = this;
        while (top.parent != null) top = top.parent;
        v.container = new Panel(new BorderLayout());
        if (top.container != null) {
            // Index 0 puts the frame in front of the components already in the top-level
            // container.
            top.container.add(v.container, 0);
        }
        return v;
    }

    void removeChild(Viewport v) {
        if (firstChild == v) {
            firstChild = v.nextSibling;
        } else {
            for (Viewport c = firstChild; c != null; c = c.nextSibling) {
                // Unlinks v wherever it occurs in the sibling chain. Its own children are left as
                // they are.
                if (c.nextSibling == v) c.nextSibling = v.nextSibling;
            }
        }
        // The frame's container is taken out of whatever container holds it.
        if (v.container != null && v.container.getParent() != null) {
            v.container.getParent().remove(v.container);
        }
    }

    /** 256 is 100 %. */
    public int getZoom() {
        return zoom;
    }

    /** Sets the zoom, kept between 32 (12.5 %) and 2048 (800 %). */
    public void setZoom(int z) {
        // Out-of-range values are clamped, for example 4096 becomes 2048 and 0 becomes 32.
        zoom = Math.max(32, Math.min(2048, z));
        // The pilot is told the clamped value, not the one asked for.
        if (pilot != null) pilot.zoomChanged(zoom);
    }

    /** A listener of this viewport's events only. */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        listeners.addElement(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        listeners.removeElement(l);
    }

    /**
     * Fires an event with this viewport as source to its own listeners and to the base's
     * listeners of this viewport, of its ancestors and of all viewports. Listeners run on the
     * event thread, and the call waits for them.
     */
    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        // The event is built on the caller's thread and delivered on the event thread.
        final PropertyChangeEvent e = new PropertyChangeEvent(this, property, oldValue, newValue);
        base.runOnEventThread(new Runnable() {
            public void run() {
                // Listeners are read when the event is delivered, not when it is fired.
                Object[] ls = base.listenersOf(Viewport.this, listeners);
                for (int i = 0; i < ls.length; i++) {
                    ((PropertyChangeListener) ls[i]).propertyChange(e);
                }
            }
        });
    }

    void setPilotComponent(Component comp) {
        if (container != null) {
            // Whatever the container showed before is replaced. The layout is set again so the
            // component fills the centre. Without a container the component is not shown.
            container.removeAll();
            container.setLayout(new BorderLayout());
            container.add(comp, BorderLayout.CENTER);
            container.validate();
        }
    }
}
