/*
 * Gives each engine viewport one script-visible window object, kept in a static weak map keyed by
 * the viewport. Script property reads and writes arrive through getDynamicValue, setDynamicValue
 * and getSlot, and method calls arrive through execDynamicMethod. Dialog calls are boxed for the
 * engine's ScripterCallback and run through SecurityKit.doPrivileged, and so are loads and closes.
 * setDocument must run when a viewport starts a new page, because it drops the old globals and
 * silences pending timers; dispose removes the object and marks it closed. Timers are ids in a set
 * guarded by its own lock, and a queued callback runs only while its id is still there.
 */
package ice.scripters;

import ice.storm.CallbackAdapter;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The window object of a viewport, the global object of its page scripts: page globals live in
 * its slots, and go with the page's timers when a new document starts (see setDocument).
 * Dialogs go to the engine's ScripterCallback with the browser's rights.
 */
public class WindowObj extends DynamicObject {

    /**
     * Weakly keyed by viewport; also the lock for lastBlank.
     */
    private static final Map windows = new WeakHashMap();
    /**
     * Counter behind the names "_w1", "_w2", ... given to windows opened without a target.
     */
    private static int lastBlank;

    private final Viewport view;
    private DynamicObject document;
    private WindowObj opener;
    private ScreenObj screen;
    private LocationObj location;
    private String status = "";
    private boolean closed;
    /**
     * Last timer id handed out; ids start at 1 and are never reused within a window, even across
     * documents, since setDocument leaves this counter alone.
     */
    private int lastTimer;
    /**
     * Ids of timers still pending and not cleared; synchronizing on the set itself also guards
     * closed in dispose and in the timer check.
     */
    private final HashSet timers = new HashSet();

    private WindowObj(Viewport view) {
        this.view = view;
    }

    /** The window of the viewport (one per viewport and document). */
    public static WindowObj getWindow(Viewport view) {
        // Lookup and creation share one lock, so two threads asking for the same viewport get the
        // same object.
        synchronized (windows) {
            WindowObj w = (WindowObj) windows.get(view);
            if (w == null) {
                windows.put(view, w = new WindowObj(view));
            }
            return w;
        }
    }

    /**
     * The window starts to show document (the page's script object): the old page's globals
     * and timers go. Called by a pilot when it starts a document.
     */
    public static WindowObj setDocument(Viewport view, DynamicObject document) {
        WindowObj w = getWindow(view);
        // Clearing the ids makes callbacks the old page already queued do nothing when they fire,
        // since run no longer finds their id.
        synchronized (w.timers) {
            w.timers.clear();
        }
        // Drops the globals the old page stored in this object's slots.
        w.clearSlots();
        w.document = document;
        return w;
    }

    /** The viewport closes or leaves its pilot: its window stops and goes. */
    public static void dispose(Viewport view) {
        WindowObj w;
        synchronized (windows) {
            // The entry is removed under the map lock, then closed is set under the timers lock,
            // so a queued timer checking closed sees it.
            w = (WindowObj) windows.remove(view);
        }
        if (w != null) {
            synchronized (w.timers) {
                w.closed = true;
                w.timers.clear();
            }
        }
    }

    public Viewport getViewport() {
        return view;
    }

    public Object getDynamicScopeParent() {
        return null;
    }

    public String script_toString(DynEnv env) {
        return "[object Window]";
    }

    public Object getDynamicValue(String name, DynEnv env) {
        switch (name) {
            case "window": case "self": case "frames":
                return this;
            case "parent":
                // A top-level window is its own parent.
                return view.getParent() == null ? this : getWindow(view.getParent());
            case "top":
                return getWindow(top());
            // Set only when another window's open targets this viewport; null otherwise.
            case "opener":
                return opener;
            case "document":
                return document;
            case "location":
                // Made on first use and kept for later reads.
                if (location == null) location = new LocationObj(this);
                return location;
            case "screen":
                if (screen == null) screen = new ScreenObj();
                return screen;
            case "status":
                return status;
            case "closed":
                return env.wrapBoolean(closed);
            case "length":
                // Counts child viewports by walking the sibling links.
                int n = 0;
                for (Viewport c = view.getFirstChild(); c != null; c = c.getNextSibling()) n++;
                return env.wrapInt(n);
            // Method names return a bound wrapper; the call itself comes back through
            // execDynamicMethod.
            case "alert": case "confirm": case "prompt": case "print": case "close": case "open":
            case "setTimeout": case "clearTimeout":
                return env.wrapMethod(this, name);
        }
        // Any other name is tried as a child frame's name before the ordinary slots, so a frame
        // named x hides a global x.
        Viewport frame = child(name);
        return frame != null ? getWindow(frame) : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        switch (name) {
            case "location":
                // Assigning window.location loads the URL the same way as location.href.
                load(env.toStr(value));
                return 1;
            case "status":
                status = env.toStr(value);
                // The new status goes to the viewport as a "statusLine" property change, fired
                // with the browser's rights.
                privileged(() -> view.firePropertyChange("statusLine", null, status));
                return 1;
        }
        return super.setDynamicValue(name, value, env);
    }

    /** frames[i]: the window of the i-th child viewport. */
    public Object getSlot(int index, DynEnv env) {
        // Steps index siblings from the first child, so frames[2] is the third child; a negative
        // index, or one at or past the child count, falls back to the ordinary slots.
        Viewport c = view.getFirstChild();
        for (int i = 0; c != null && i < index; i++) c = c.getNextSibling();
        return index >= 0 && c != null ? getWindow(c) : super.getSlot(index, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        StormBase base = view.getStormBase();
        switch (name) {
            case "alert":
                SecurityKit.doPrivileged(CallbackAdapter.box_scriptAlert(base.getScripterCallback(), view,
                                                                         env.toStr(args, 0)));
                return env.wrapVoid();
            case "confirm":
                return SecurityKit.doPrivileged(CallbackAdapter.box_scriptConfirm(base.getScripterCallback(), view,
                                                                                  env.toStr(args, 0)));
            case "prompt":
                return SecurityKit.doPrivileged(CallbackAdapter.box_scriptPrompt(base.getScripterCallback(), view,
                                                                                 env.toStr(args, 0), env.toStr(args, 1)));
            case "print":
                SecurityKit.doPrivileged(CallbackAdapter.box_scriptPrint(base.getScripterCallback(), view));
                return env.wrapVoid();
            case "close":
                // Only a top-level window closes, and only with the callback's consent; having an
                // opener is passed as opened-by-script.
                if (view.isTopLevel() && SecurityKit.doPrivileged(CallbackAdapter.box_allowScriptClose(
                        base.getScripterCallback(), view, opener != null)) == Boolean.TRUE) {
                    // closed is set before the viewport goes, so the window reads as closed and
                    // its pending timers stay silent.
                    closed = true;
                    privileged(() -> base.closeViewport(view.getId()));
                }
                return env.wrapVoid();
            case "open":
                return open(env.toStr(args, 0), env.toStr(args, 1));
            case "setTimeout":
                // Arguments after the delay are passed on to the callback, and the delay is cut to
                // an int.
                return env.wrapInt(setTimeout(env.getScripter(), env.getRawObject(args, 0), (int) env.toDouble(args, 1),
                                              args.length > 2 ? copy(args, 2) : new Object[0]));
            case "clearTimeout":
                synchronized (timers) {
                    // Removing an id that is unknown or has already fired does nothing.
                    timers.remove(Integer.valueOf((int) env.toDouble(args, 0)));
                }
                return env.wrapVoid();
        }
        return super.execDynamicMethod(name, args, env);
    }

    /** Loads url (read against this window's document) into this viewport. */
    void load(String url) {
        // A relative URL resolves against the viewport's current location.
        final String abs = view.getStormBase().getUrlMaster().makeAbsolute(view.getLocation(), url);
        privileged(() -> view.getStormBase().renderContent(abs, null, view.getId()));
    }

    private Object open(String url, String target) {
        // No target, or "_blank", gets a fresh name such as "_w3", so each such call renders into
        // a new target.
        if (target == null || target.length() == 0 || target.equals("_blank")) {
            synchronized (windows) {
                target = "_w" + (++lastBlank);
            }
        }
        StormBase base = view.getStormBase();
        // "_self" and "_top" map to this viewport or its top; any other name is looked up, and
        // when none matches, the name itself is passed to renderContent.
        Viewport v = target.equals("_self") ? view : target.equals("_top") ? top() : base.findViewportByName(target);
        final String name = v != null ? v.getId() : target;
        // An empty or null URL opens about:blank.
        final String abs = url == null || url.length() == 0 ? "about:blank"
                           : base.getUrlMaster().makeAbsolute(view.getLocation(), url);
        privileged(() -> base.renderContent(abs, null, name));
        // The target is looked up again after rendering; if no viewport has that name, open
        // returns null.
        v = base.findViewportByName(name);
        if (v == null) return null;
        WindowObj w = getWindow(v);
        // opener is set only on a different viewport, so opening into this window leaves its own
        // opener as it was.
        if (v != view) w.opener = this;
        return w;
    }

    private Viewport top() {
        Viewport t = view;
        while (t.getParent() != null) t = t.getParent();
        return t;
    }

    private int setTimeout(final Scripter scripter, final Object code, int ms, final Object[] args) {
        final Integer id;
        synchronized (timers) {
            id = Integer.valueOf(++lastTimer);
            timers.add(id);
        }
        view.getStormBase().runOnEventThreadLater(new Runnable() {
            public void run() {
                boolean live;
                synchronized (timers) {
                    // The id is taken out here, so a timer fires at most once; a later
                    // clearTimeout does nothing, and a cleared id or closed window skips the
                    // callback.
                    live = timers.remove(id) && !closed;
                }
                if (live) scripter.evalCallback(view, code, args);
            }
        }, ms);
        return id.intValue();
    }

    private Viewport child(String name) {
        for (Viewport c = view.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getName())) return c;
        }
        return null;
    }

    private static Object[] copy(Object[] args, int from) {
        // Copies args from index from onward: three args with from 2 give a one-element array.
        Object[] a = new Object[args.length - from];
        System.arraycopy(args, from, a, 0, a.length);
        return a;
    }

    /**
     * Wraps a Runnable as BoxedCode so it runs under SecurityKit.doPrivileged.
     */
    private static void privileged(final Runnable r) {
        SecurityKit.doPrivileged(new BoxedCode() {
            public Object run() {
                r.run();
                return null;
            }
        });
    }

    /** window.location: the viewport's location; setting href loads the page. */
    static final class LocationObj extends DynamicObject {
        private final WindowObj window;

        LocationObj(WindowObj window) {
            this.window = window;
        }

        public Object getDynamicValue(String name, DynEnv env) {
            switch (name) {
                case "href":
                    // href and the string form are both the viewport's location, or "" when there
                    // is none.
                    return script_toString(env);
                case "reload": case "replace": case "assign":
                    return env.wrapMethod(this, name);
            }
            return super.getDynamicValue(name, env);
        }

        public int setDynamicValue(String name, Object value, DynEnv env) {
            if (!name.equals("href")) return super.setDynamicValue(name, value, env);
            window.load(env.toStr(value));
            return 1;
        }

        public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
            switch (name) {
                case "reload":
                    // reload renders the current location again through the window's load.
                    window.load(script_toString(env));
                    return env.wrapVoid();
                case "replace": case "assign":
                    // replace and assign take the same path as setting href.
                    window.load(env.toStr(args, 0));
                    return env.wrapVoid();
            }
            return super.execDynamicMethod(name, args, env);
        }

        public String script_toString(DynEnv env) {
            String s = window.view.getLocation();
            return s == null ? "" : s;
        }
    }
}
