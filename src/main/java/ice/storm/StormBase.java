package ice.storm;

import ice.debug.Debug;
import ice.util.ICEException;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The engine: the viewports by name and id, the loads into them, and the property-change
 * events of each load. A load fires on its viewport, in order: "contentLoading" "request",
 * "connect", "begin"; "pilotLoading" "begin", "end" (or "error", with a "hint" when no pilot
 * takes the content type); "location"; the pilot's events ("title", "contentLoadingProgress");
 * then "history" "modified" and "contentLoading" "end". A failed load ends with
 * "contentLoading" "error", a stopped one with "stop"; their old value is the ContentLoader.
 */
public class StormBase {
    /**
     * This key holds listeners of every viewport; no id is empty, because every id starts with
     * "_vp".
     */
    private static final String ALL = "";

    static {
        URLStreamHandlerFactory.addStreamHandler("about", "ice.storm.AboutHandler");
        try {
            // The JVM accepts only one URL stream handler factory and throws an Error on a second
            // set. It is caught so that loading this class does not fail when a factory is already
            // set.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
        } catch (Error alreadySet) {
        }
    }

    private ViewportCallback viewportCallback;
    private ScripterCallback scripterCallback;
    private String toolkitName = "awt";
    private Vector viewports = new Vector();
    private Hashtable listeners = new Hashtable();
    /**
     * Ids are _vp1, _vp2, and so on, and none is reused within this base.
     */
    private int lastId;
    private boolean disposed;
    private HistoryManager history = new HistoryManager(this);
    private PilotFactory pilotFactory = new PilotFactory();
    private ScripterFactory scripterFactory = new ScripterFactory(this);
    private UrlMaster urlMaster = new UrlMaster();

    /** Calls the callback's init with this base. */
    public void setViewportCallback(ViewportCallback c) {
        viewportCallback = c;
        if (c != null) c.init(this);
    }

    public ViewportCallback getViewportCallback() {
        return viewportCallback;
    }

    public void setScripterCallback(ScripterCallback c) {
        scripterCallback = c;
    }

    public ScripterCallback getScripterCallback() {
        return scripterCallback;
    }

    /** "awt" or "swing": the widgets the pilots make. */
    public void setComponentToolkitName(String name) {
        toolkitName = name;
    }

    public String getComponentToolkitName() {
        return toolkitName;
    }

    public HistoryManager getHistoryManager() {
        return history;
    }

    public PilotFactory getPilotFactory() {
        return pilotFactory;
    }

    public ScripterFactory getScripterFactory() {
        return scripterFactory;
    }

    public UrlMaster getUrlMaster() {
        return urlMaster;
    }

    /** l hears the events of the viewport with this id and of its descendants; null: of all. */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l, String viewportId) {
        // A null id files l under ALL.
        String key = viewportId == null ? ALL : viewportId;
        Vector v = (Vector) listeners.get(key);
        if (v == null) listeners.put(key, v = new Vector());
        v.addElement(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l, String viewportId) {
        Vector v = (Vector) listeners.get(viewportId == null ? ALL : viewportId);
        if (v != null) v.removeElement(l);
    }

    synchronized Object[] listenersOf(Viewport vp, Vector own) {
        // The order is the given own listeners, then those of vp and each ancestor by id, then the
        // ALL listeners. A listener registered at several of these is called that many times. The
        // list is copied under the lock, so events fire without it.
        Vector all = new Vector(own);
        for (Viewport v = vp; v != null; v = v.getParent()) {
            Vector l = (Vector) listeners.get(v.getId());
            if (l != null) all.addAll(l);
        }
        Vector l = (Vector) listeners.get(ALL);
        if (l != null) all.addAll(l);
        return all.toArray();
    }

    /** The viewport with this id, else the first with this name, or null. */
    public synchronized Viewport findViewportByName(String nameOrId) {
        // Ids are tried first, so an id wins over a viewport whose name equals it.
        for (int i = 0; i < viewports.size(); i++) {
            Viewport v = (Viewport) viewports.elementAt(i);
            if (v.getId().equals(nameOrId)) return v;
        }
        for (int i = 0; i < viewports.size(); i++) {
            Viewport v = (Viewport) viewports.elementAt(i);
            if (v.getName().equals(nameOrId)) return v;
        }
        return null;
    }

    /**
     * Loads url (read against the target's current document) into the viewport with the target
     * name or id. "_blank", or a name no viewport has, opens a new top-level viewport. post, if
     * not null, is sent as form data. A javascript: URL runs its script in the target instead.
     */
    public void renderContent(String url, String post, String target) {
        Viewport vp = targetViewport(target);
        if (url.regionMatches(true, 0, "javascript:", 0, 11)) {
            // Without a JavaScript scripter the URL is dropped, and a target viewport made for it
            // stays empty.
            Scripter s = scripterFactory.getScripter("javascript");
            if (s != null) s.eval(vp, url.substring(11), url, 0);
            return;
        }
        // A relative url is read against the document the target shows now.
        ContentLoader l = new ContentLoader(urlMaster.makeAbsolute(vp.location, url), null, null);
        // getBytes uses the platform's default charset.
        if (post != null) l.setPostData("application/x-www-form-urlencoded", post.getBytes());
        load(vp, l, true);
    }

    public void renderContent(ContentLoader loader, String target) {
        load(targetViewport(target), loader, true);
    }

    /** Shows empty content of the given type in the target viewport. */
    public void clearContent(String contentType, String target) {
        // The content has no location, so no "location" event fires and no history entry is made.
        renderContent(new ContentLoader(null, new ByteArrayInputStream(new byte[0]), contentType), target);
    }

    public void stopLoading(String viewportId) {
        Viewport vp = findViewportByName(viewportId);
        // "stop" fires only when the load had not already ended.
        if (vp != null && vp.loader != null) stop(vp, vp.loader, true);
    }

    /** Closes the viewport and its children; a top-level one also loses its window. */
    public void closeViewport(String viewportId) {
        Viewport vp = findViewportByName(viewportId);
        if (vp != null) close(vp);
    }

    /** Closes every viewport. Safe to call again, also from the callback while closing. */
    public void dispose() {
        Object[] all;
        synchronized (this) {
            // disposed is checked and set under the lock, so any later call, including a nested
            // one, returns at once.
            if (disposed) return;
            disposed = true;
            // This works on a copy, because close removes viewports from the list.
            all = viewports.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            // Only top-level viewports are closed here, because close takes their children with
            // them.
            if (((Viewport) all[i]).isTopLevel()) close((Viewport) all[i]);
        }
        scripterFactory.dispose();
    }

    public boolean isEventThread() {
        return EventQueue.isDispatchThread();
    }

    /** Runs r on the event thread after delayMs (at once when 0). */
    public void runOnEventThreadLater(final Runnable r, int delayMs) {
        // "At once" still means after the events already queued.
        if (delayMs <= 0) {
            EventQueue.invokeLater(r);
        } else {
            // javax.swing.Timer fires on the event thread, and setRepeats(false) makes it run
            // once.
            javax.swing.Timer t = new javax.swing.Timer(delayMs, e -> r.run());
            t.setRepeats(false);
            t.start();
        }
    }

    /** Runs r on the event thread and waits for it. */
    void runOnEventThread(Runnable r) {
        try {
            // On the event thread itself invokeAndWait throws, so r runs directly.
            if (EventQueue.isDispatchThread()) {
                r.run();
            } else {
                EventQueue.invokeAndWait(r);
            }
        } catch (InvocationTargetException | RuntimeException e) {
            // Exceptions from r are only logged, and the caller goes on.
            if (Debug.ex) Debug.ex(e);
        } catch (InterruptedException e) {
            // The interrupt is kept for the caller, and r may still run later.
            Thread.currentThread().interrupt();
        }
    }

    synchronized Viewport registerViewport(String name, Viewport parent, ViewportGuiParams params) {
        String id = "_vp" + (++lastId);
        // The id also serves as the name when none is given.
        Viewport vp = new Viewport(this, id, name == null ? id : name, parent, params);
        viewports.addElement(vp);
        return vp;
    }

    private Viewport targetViewport(String target) {
        // A null target counts as "_blank".
        boolean blank = target == null || target.equals("_blank");
        Viewport vp = blank ? null : findViewportByName(target);
        if (vp == null) {
            final Viewport nv = registerViewport(blank ? null : target, null, null);
            if (viewportCallback != null) {
                // The container is made on the event thread, and the caller waits for it, so the
                // viewport has it before the load starts.
                runOnEventThread(() -> nv.setContainer(viewportCallback.createTopLevelContainer(nv)));
            }
            vp = nv;
        }
        return vp;
    }

    private void close(final Viewport vp) {
        synchronized (this) {
            // This is checked and set under the lock, so each viewport closes once, even when
            // dispose and closeViewport race.
            if (vp.closed) return;
            vp.closed = true;
        }
        // Each close removes the child from vp on the event thread before it returns, which lets
        // this loop end.
        while (vp.getFirstChild() != null) {
            close(vp.getFirstChild());
        }
        // No stop event fires here, because vp's listeners are removed just after.
        if (vp.loader != null) stop(vp, vp.loader, false);
        if (vp.pilot != null) vp.pilot.dispose();
        synchronized (this) {
            viewports.removeElement(vp);
            // Listeners registered by this id go with the viewport, while the ALL listeners stay.
            listeners.remove(vp.getId());
        }
        history.remove(vp.getId());
        runOnEventThread(() -> {
            if (vp.getParent() != null) {
                vp.getParent().removeChild(vp);
            } else if (viewportCallback != null) {
                viewportCallback.disposeTopLevelContainer(vp);
            }
        });
    }

    /** Starts a load into vp on a thread of its own; record adds it to the history. */
    void load(final Viewport vp, final ContentLoader l, final boolean record) {
        // A running load is stopped, with its "stop" event, before the new one takes its place.
        if (vp.loader != null) stop(vp, vp.loader, true);
        vp.loader = l;
        // The loader is the old value of every contentLoading event, so listeners can tell loads
        // apart.
        vp.firePropertyChange("contentLoading", l, "request");
        Thread t = new Thread(() -> runLoad(vp, l, record), "ContentLoader");
        // As a daemon thread, a load in progress does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private void stop(Viewport vp, ContentLoader l, boolean fire) {
        // This acts only if neither end nor error came first.
        if (finish(l)) {
            l.stop();
            if (fire) vp.firePropertyChange("contentLoading", l, "stop");
        }
    }

    /** True for the first of end, error and stop of a load. */
    private static boolean finish(ContentLoader l) {
        // It locks the loader itself, so when stop and runLoad race on one load, just one of end,
        // error or stop fires.
        synchronized (l) {
            if (l.finished) return false;
            l.finished = true;
            return true;
        }
    }

    private void runLoad(final Viewport vp, final ContentLoader l, boolean record) {
        try {
            vp.firePropertyChange("contentLoading", l, "connect");
            vp.firePropertyChange("statusLine", null, "Loading " + (l.getLocation() == null ? "" : l.getLocation()));
            try {
                l.connect();
            } catch (IOException e) {
                // a failed connection is a network error of the browser (area 2), as the error pages show it
                throw e instanceof ICEException ? e : (IOException) new ICEException(2, 0, 0, e.toString()).initCause(e);
            }
            // A stop during connect has already fired "stop", so the thread leaves without more
            // events.
            if (l.stopped) return;
            vp.firePropertyChange("contentLoading", l, "begin");
            vp.firePropertyChange("pilotLoading", null, "begin");
            final PilotInfo info = pilotFactory.findPilotInfo(l.getContentType());
            if (info == null) {
                vp.firePropertyChange("hint", null, new Hint(l.getLocation(), l.getContentType(),
                                                             "No pilot shows this content type"));
                vp.firePropertyChange("pilotLoading", null, "error");
                throw new Exception("No pilot for " + l.getContentType());
            }
            Pilot p = vp.pilot;
            // A new pilot is made only when the type moves to another PilotInfo; otherwise the
            // current pilot is reused and just gets setContent.
            if (p == null || vp.pilotInfo != info) {
                try {
                    p = info.createPilot();
                } catch (Exception e) {
                    vp.firePropertyChange("pilotLoading", null, "error");
                    throw e;
                }
                // The pilot is attached here on the loading thread, but it only becomes vp.pilot
                // on the event thread below.
                p.attach(this, vp);
            }
            final Pilot np = p;
            // This stop check comes before the viewport's children or pilot are touched.
            if (l.stopped) return;
            runOnEventThread(() -> {
                while (vp.getFirstChild() != null) close(vp.getFirstChild());
                // The old pilot is disposed and the component swapped on the event thread, where
                // components are changed.
                if (vp.pilot != np) {
                    if (vp.pilot != null) vp.pilot.dispose();
                    vp.pilot = np;
                    vp.pilotInfo = info;
                    vp.setPilotComponent(np.getComponent());
                }
            });
            vp.firePropertyChange("pilotLoading", null, "end");
            // This is set before setContent, so a load the pilot starts from within it reads urls
            // against the new location.
            vp.location = l.getLocation();
            if (vp.location != null) vp.firePropertyChange("location", null, vp.location);
            np.setContent(l);
            // The stream is closed whether or not the pilot read to the end.
            l.close();
            // A stop during setContent has already fired "stop", so neither a history entry nor
            // "end" follows.
            if (!finish(l)) return;
            // Content from a stream has no location and is never recorded.
            if (record && vp.location != null) history.add(vp, vp.location);
            vp.firePropertyChange("contentLoading", l, "end");
        } catch (Exception e) {
            // The stream is closed on failure too.
            l.close();
            // An exception after a stop, such as a read on the closed stream, is not reported as
            // an error.
            if (!finish(l)) return;
            l.setException(e);
            if (Debug.ex) Debug.ex(e);
            vp.firePropertyChange("contentLoading", l, "error");
        }
    }

    static boolean classExists(String className) {
        try {
            // initialize is false, so the lookup does not run the class's static code.
            Class.forName(className, false, StormBase.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
