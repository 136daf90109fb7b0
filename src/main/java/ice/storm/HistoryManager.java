/*
 * Keeps a list of visited locations with a current index for each viewport id. Back, forward and
 * reload move the index and start a new load of the location found there through StormBase. add
 * drops the forward entries before it appends. Both paths fire "history" "modified" after leaving
 * the lock.
 */
package ice.storm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The locations each viewport has shown, by viewport id. Each change fires "history" =
 * "modified" on that viewport.
 */
public class HistoryManager {
    private StormBase base;
    private Hashtable lists = new Hashtable();

    /**
     * index is the current entry and is -1 while the list is empty, so canGoBack needs index > 0.
     */
    private static class Entries {
        Vector locations = new Vector();
        int index = -1;
    }

    HistoryManager(StormBase base) {
        this.base = base;
    }

    public synchronized boolean canGoBack(String viewportId) {
        Entries e = (Entries) lists.get(viewportId);
        return e != null && e.index > 0;
    }

    public synchronized boolean canGoForward(String viewportId) {
        Entries e = (Entries) lists.get(viewportId);
        return e != null && e.index < e.locations.size() - 1;
    }

    public void goBack(String viewportId) {
        go(viewportId, -1);
    }

    public void goForward(String viewportId) {
        go(viewportId, 1);
    }

    public void reload(String viewportId) {
        go(viewportId, 0);
    }

    /**
     * A step outside the list does nothing: index 0 with step -1 gives -1, and the call returns.
     * Step 0 only reloads, bypassing caches through reload, and fires no history event.
     */
    private void go(String viewportId, int step) {
        Viewport vp = base.findViewportByName(viewportId);
        String location;
        synchronized (this) {
            // The viewport is looked up by its id because viewportId may be a name.
            Entries e = vp == null ? null : (Entries) lists.get(vp.getId());
            if (e == null || e.index + step < 0 || e.index + step >= e.locations.size()) {
                return;
            }
            e.index += step;
            location = (String) e.locations.elementAt(e.index);
        }
        if (step != 0) {
            vp.firePropertyChange("history", null, "modified");
        }
        ContentLoader l = new ContentLoader(location, null, null);
        l.reload = step == 0;
        // record is false so that moving through the history does not add an entry again.
        base.load(vp, l, false);
    }

    /** A new location shown in vp: it drops the forward entries. */
    void add(Viewport vp, String location) {
        synchronized (this) {
            Entries e = (Entries) lists.get(vp.getId());
            if (e == null) {
                lists.put(vp.getId(), e = new Entries());
            }
            // With locations [a, b, c] at index 0, setSize(1) leaves [a], and adding d gives [a,
            // d] at index 1.
            e.locations.setSize(e.index + 1);
            e.locations.addElement(location);
            e.index++;
        }
        vp.firePropertyChange("history", null, "modified");
    }

    synchronized void remove(String viewportId) {
        lists.remove(viewportId);
    }
}
