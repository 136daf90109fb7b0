/*
 * Receives property change events from Viewport objects and forwards each one to GUI listeners,
 * sorted by property name and value. Listeners are registered under the id of the top-level
 * viewport the event belongs to. There is one Hashtable per event kind, mapping a viewport id to a
 * Vector of listeners; memory warning listeners instead sit in a single Vector shared by all
 * viewports. Hint events bypass the tables and go to HintDisplayer. History events ask the history
 * manager, set once through setHistoryManager, whether back and forward moves are possible.
 */
package ice.ri.enhancedawt.browser;

import ice.ri.enhancedawt.browser.event.ContentLoadingListener;
import ice.ri.enhancedawt.browser.event.ImageLoadingListener;
import ice.ri.enhancedawt.browser.event.LocationListener;
import ice.ri.enhancedawt.browser.event.MemoryWarningListener;
import ice.ri.enhancedawt.browser.event.NavigationListener;
import ice.ri.enhancedawt.browser.event.PilotLoadingListener;
import ice.ri.enhancedawt.browser.event.StatusbarListener;
import ice.ri.enhancedawt.browser.event.TitleListener;
import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.HistoryManager;
import ice.storm.Viewport;
import ice.util.ICEException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  This class acts as the proxy for ha Viewport
 *  and the GUI components that register a listener
 *  of that components event. It sorts the information
 *  and forwards it to them.
 * XXX - Find a better way to handle the different
 * properties events and a better way to comunicate with
 * the components. Adding another new component ask a lot of
 * new code
 */

public class BrowserPropertyListener implements PropertyChangeListener {
    // Hashtables containing different
    // listeners waiting for event
    private Hashtable navListeners = new Hashtable();
    private Hashtable titleListeners = new Hashtable();
    private Hashtable locationListeners = new Hashtable();
    private Hashtable statusbarListeners = new Hashtable();
    private Hashtable contentLoadingListeners = new Hashtable();
    private Hashtable imageLoadingListeners = new Hashtable();
    private Hashtable pilotLoadingListeners = new Hashtable();
    /**
     * Unlike the tables above this is not keyed by viewport id: every memory warning goes to every
     * listener here, whatever viewport raised it.
     */
    private Vector memoryWarningListeners = new Vector();
    /**
     * Stays null until setHistoryManager is called with a non-null value; while null, history
     * updates disable both navigation buttons.
     */
    private HistoryManager m_historyManager;

    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static BrowserPropertyListener m_instance = null;

    /**
     * To Limit an just one access to an history manager
     * it must be set by history manager by it self
     */
    public boolean setHistoryManager(HistoryManager p_historyManager)
    {
        // Only the first manager stored is kept; later calls return false and leave it in place.
        // Passing null while the slot is empty stores nothing yet still returns true, so the slot
        // stays open.
        if (m_historyManager == null)
        {
            m_historyManager = p_historyManager;
            return true;
        }
        else
            return false;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private BrowserPropertyListener()
    {
    }

    public static BrowserPropertyListener getInstance()
    {
        // The first call creates the instance; every later call returns that same object.
        if (m_instance != null)
            return m_instance;
        else
            m_instance = new BrowserPropertyListener();
        return m_instance;
    }

    /**
     * Empties every listener table, then drops the references to all of them except the pilot
     * loading table, which is only emptied; the memory warning Vector is emptied and dropped as
     * well.
     */
    public void clearListeners() {
        navListeners.clear();
        titleListeners.clear();
        locationListeners.clear();
        statusbarListeners.clear();
        contentLoadingListeners.clear();
        imageLoadingListeners.clear();
        pilotLoadingListeners.clear();

        navListeners = null;
        titleListeners = null;
        locationListeners = null;
        statusbarListeners = null;
        contentLoadingListeners = null;
        imageLoadingListeners = null;
        memoryWarningListeners.removeAllElements();
        memoryWarningListeners = null;
    }

    /** Checks if the 'error' event was
      * a memory problem.
      */
    public final boolean isMemoryProblem(PropertyChangeEvent pce) {
        // True only when all of these hold: the new value, which must be a String, starts with
        // "err"; the old value is a non-null ContentLoader; and its exception is an ICEException
        // carrying the memory problem code. Any other event yields false.
        if ( ((String)pce.getNewValue()).startsWith("err")) {
            ContentLoader cl = (ContentLoader)pce.getOldValue();
            if (cl != null) {
                Exception ex = cl.getException();
                if (ex instanceof ICEException) {
                    // problem code 2 marks a memory problem
                    if (((ICEException)ex).problem==2 )
                        return true;
                }
            }
        }
        return false;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // The source must be a Viewport; a null parent marks a top-level one, which gates the
        // title and location branches below.
        Viewport viewport = (Viewport)e.getSource();
        boolean viewIsTopLevel = viewport.getParent()==null;
        String name = e.getPropertyName();

        // Identity comparison, so it only matches when the property name is the same interned
        // "hint" literal. A hint carries no String, so nothing below is meant for it.
        if (name == "hint") {
            Hint hint = (Hint)e.getNewValue();
            HintDisplayer.display(hint,viewport);
            return;
        }

        // Every branch below assumes a String new value.
        String val = (String)e.getNewValue();
        //Find the toplevel Viewport for this viewport
        //since all different listener can only listen to
        //toplevel Viewport
        Viewport vp = viewport;
        // Walks parent links up to the root so that events from nested viewports reach listeners
        // registered under the top-level id.
        while (vp.getParent() != null)
            vp = vp.getParent();
        String viewportId = vp.getId();
        Enumeration enumeration;

        // Only "contentLoading" itself: "contentLoadingProgress" has its own branch below.
        if (name.equals("contentLoading")) {

            // Checked before the listener lookup, so memory warnings reach their listeners even
            // when no content loading listener exists for this viewport, and the event then goes
            // no further.
            if (isMemoryProblem(e)) {
                // Memory event, notify the memory warning listeners
                enumeration = memoryWarningListeners.elements();
                while (enumeration.hasMoreElements()) {
                    MemoryWarningListener listener = (MemoryWarningListener) enumeration.nextElement();
                    listener.memoryLow();
                }
                return;
            }

            //contentLoading
            enumeration = getListeners(contentLoadingListeners,viewportId);
            // No table entry, or an entry whose listeners were all removed, means there is nothing
            // to notify.
            if ((enumeration == null) || (!enumeration.hasMoreElements()))
	            return;
            // Values are matched by prefix except "end", which must match exactly; the first
            // matching test wins, and a value matching none is ignored.
            if (val.startsWith("b")) {
                while (enumeration.hasMoreElements()) {
                    ContentLoadingListener listener = (ContentLoadingListener) enumeration.nextElement();
                    listener.contentLoadingBegin();
                }
            }
            else if (val.equals("end")) {
                while (enumeration.hasMoreElements()) {
                    ContentLoadingListener listener = (ContentLoadingListener) enumeration.nextElement();
                    listener.contentLoadingEnd();
                }
            }
            else if (val.startsWith("con")) {
                while (enumeration.hasMoreElements()) {
                    ContentLoadingListener listener = (ContentLoadingListener) enumeration.nextElement();
                    listener.contentLoadingConnect();
                }
            }
            else if (val.startsWith("req")) {
                ContentLoader cl = (ContentLoader)e.getOldValue();
                // The old value carries the ContentLoader; without one, listeners get the text
                // "Unknown" instead of a location.
                String url = cl==null? "Unknown": cl.getLocation();
                while (enumeration.hasMoreElements()) {
                    ContentLoadingListener listener = (ContentLoadingListener) enumeration.nextElement();
                    listener.contentLoadingRequest(url);
                }
            }
            else if (val.startsWith("err")) {
                ContentLoader cl = (ContentLoader)e.getOldValue();
                // Without a loader the fixed text "Loading error" is sent; with one, the text of
                // its exception.
                String message = cl==null? "Loading error":cl.getException().toString();
                while (enumeration.hasMoreElements()) {
                    ContentLoadingListener listener = (ContentLoadingListener) enumeration.nextElement();
                    listener.contentLoadingError(message);
                }
            }
            else if (val.startsWith("sto")) {
                while (enumeration.hasMoreElements()) {
                    ContentLoadingListener listener = (ContentLoadingListener) enumeration.nextElement();
                    listener.contentLoadingStop();
                }
            }
        }
        else if (name.startsWith("history")) {
            if (val.equals("modified")) {
                Viewport tmpView = viewport;

                //Find the toplevel Viewport for this viewport
                //since navigation guibuttons can only listen to
                //toplevel Viewport

                while (!tmpView.isTopLevel()) {
                    tmpView = tmpView.getParent();
                }

                //Update navigation buttons
                enumeration = getListeners(navListeners, tmpView.getId());
                if (enumeration != null && enumeration.hasMoreElements()) {
                    // Both flags stay false when no history manager has been set, so the buttons
                    // are shown disabled.
                    boolean canGoBack = false;
                    boolean canGoFwd = false;
                    // test history manager
                    if (m_historyManager != null)
                    {
                        // Asked once per event, and the same answers go to every navigation
                        // listener of this viewport.
                        canGoBack = m_historyManager.canGoBack(viewportId);
                        canGoFwd = m_historyManager.canGoForward(viewportId);
                    }
                    while (enumeration.hasMoreElements()) {
                        NavigationListener listener = (NavigationListener) enumeration.nextElement();
                        listener.setBackEnabled(canGoBack);
                        listener.setFwdEnabled(canGoFwd);
                    }
                }
            }
        } else if (viewIsTopLevel && name.startsWith("tit")) {

            //Title
            enumeration = getListeners(titleListeners, viewportId);
            // Title changes from nested viewports never reach this branch because of the
            // viewIsTopLevel test, so only the top-level document sets the title.
            if (enumeration != null && enumeration.hasMoreElements()) {
                while (enumeration.hasMoreElements()) {
                    TitleListener listener = (TitleListener) enumeration.nextElement();
                    listener.setDocumentTitle(val);
                }
            }
        } else if (viewIsTopLevel && name.startsWith("loc")) {

            //location
            enumeration = getListeners(locationListeners, viewportId);
            // As with the title, only a top-level viewport can change the shown location.
            if (enumeration != null && enumeration.hasMoreElements()) {
                while (enumeration.hasMoreElements()) {
                    LocationListener listener = (LocationListener) enumeration.nextElement();
                    listener.setDocumentLocation(val);
                }
            }
        } else if (name.startsWith("sta")) {

            //Statusbar
            enumeration = getListeners(statusbarListeners, viewportId);
            // Status text, unlike title and location, is forwarded from viewports at any depth,
            // under the top-level id.
            if (enumeration != null && enumeration.hasMoreElements()) {
                while (enumeration.hasMoreElements()) {
                    StatusbarListener listener = (StatusbarListener) enumeration.nextElement();
                    listener.setStatusbarText(val);
                }
            }
        } else if (name.startsWith("contentLoadingP")) {
            // Reached only for names such as "contentLoadingProgress", since the exact name
            // "contentLoading" was taken by the first branch.
            enumeration = getListeners(contentLoadingListeners,viewportId);
            if ((enumeration == null) || (!enumeration.hasMoreElements()))
                return;
            // The value holds three space-separated fields, and the second and third are the done
            // and total counts: for "p 40 100", idx1 is 1 and idx2 is 4, so done is 40 and total
            // is 100.
            int idx1 = val.indexOf(' ');
            int idx2 = val.indexOf(' ',idx1 + 1);
            // A value missing either space, or with a non-numeric count, throws inside the try and
            // the event is dropped without notifying anyone.
            try {
                int done = Integer.parseInt(val.substring(idx1 + 1, idx2));
                int total = Integer.parseInt(val.substring(idx2 + 1));
                while (enumeration.hasMoreElements()) {
                    ContentLoadingListener listener = (ContentLoadingListener) enumeration.nextElement();
                    listener.setContentLoadingProgress(done, total);
                }
            }
            catch (Exception ex) {}
        } else if (name.startsWith("out")) {

            //contentLoadingImages
            enumeration = getListeners(imageLoadingListeners,viewportId);
            if ((enumeration == null) || (!enumeration.hasMoreElements())) return;
            try {
                // The whole value must be a decimal integer giving the number of images still
                // outstanding; anything else is ignored by the catch below.
                int nbr = Integer.parseInt(val);
                while (enumeration.hasMoreElements()) {
                    ImageLoadingListener listener = (ImageLoadingListener) enumeration.nextElement();
                    listener.setRemainingImages(nbr);
                }
            }
            catch (Exception ex) {}
        }
        else if (name.startsWith("pil")) {
            // Pilot values follow the content loading scheme: exact "end", then the "b" and "err"
            // prefixes, with other values ignored.
            enumeration = getListeners(pilotLoadingListeners,viewportId);
            if ((enumeration == null) || (!enumeration.hasMoreElements())) return;
            if (val.equals("end")) {
                while (enumeration.hasMoreElements()) {
                    PilotLoadingListener listener = (PilotLoadingListener) enumeration.nextElement();
                    listener.pilotLoadingEnd();
                }
            }
            else if (val.startsWith("b")) {
                while (enumeration.hasMoreElements()) {
                    PilotLoadingListener listener = (PilotLoadingListener) enumeration.nextElement();
                    listener.pilotLoadingBegin();
                }
            }
            else if (val.startsWith("err")) {
                while (enumeration.hasMoreElements()) {
                    PilotLoadingListener listener = (PilotLoadingListener) enumeration.nextElement();
                    listener.pilotLoadingError();
                }
            }
        }
    }

	/**
	 * The viewportId passed here, as in every add method below, must be a top-level viewport's id,
	 * because propertyChange looks listeners up by the root's id.
	 */
	public void addNavigationListener(NavigationListener listener, String viewportId)
	{
		addListener(navListeners, listener, viewportId);
	}

    public void removeNavigationListener(NavigationListener listener, String viewportId) {
        removeListener(navListeners, listener, viewportId);
    }

    public void addTitleListener(TitleListener listener, String viewportId) {
        addListener(titleListeners, listener, viewportId);
    }

    public void removeTitleListener(TitleListener listener, String viewportId) {
        removeListener(titleListeners, listener, viewportId);
    }

    public void addLocationListener(LocationListener listener, String viewportId) {
        addListener(locationListeners, listener, viewportId);
    }

    public void removeLocationListener(LocationListener listener, String viewportId) {
        removeListener(locationListeners, listener, viewportId);
    }

    public void addStatusbarListener(StatusbarListener listener, String viewportId) {
	addListener(statusbarListeners, listener, viewportId);
    }

    public void removeStatusbarListener(StatusbarListener listener, String viewportId) {
        removeListener(statusbarListeners, listener, viewportId);
    }

    public void addImageLoadingListener(ImageLoadingListener listener, String viewportId) {
	addListener(imageLoadingListeners, listener, viewportId);
}

    public void removeImageLoadingListener(ImageLoadingListener listener, String viewportId) {
        removeListener(imageLoadingListeners, listener, viewportId);
    }

    public void addPilotLoadingListener(PilotLoadingListener listener, String viewportId) {
        addListener(pilotLoadingListeners, listener, viewportId);
    }

    public void removePilotLoadingListener(PilotLoadingListener listener, String viewportId) {
        removeListener(pilotLoadingListeners, listener, viewportId);
    }

    public void addContentLoadingListener(ContentLoadingListener listener, String viewportId) {
        addListener(contentLoadingListeners, listener, viewportId);
    }

    public void removeContentLoadingListener(ContentLoadingListener listener, String viewportId) {
        removeListener(contentLoadingListeners, listener, viewportId);
    }

    /**
     * Memory listeners are global, so no viewport id is taken.
     */
    public void addMemoryWarningListener(MemoryWarningListener listener) {
        memoryWarningListeners.addElement(listener);
    }

    public void removeMemoryWarningListener(MemoryWarningListener listener) {
        memoryWarningListeners.removeElement(listener);
    }

    /**
     * Returns null rather than an empty enumeration when nothing was ever registered for the id,
     * which is why each caller tests for null.
     */
    private Enumeration getListeners(Hashtable hash, String viewportId) {
        Vector v = (Vector)hash.get(viewportId);
        return v != null? v.elements(): null;
    }

    /**
     * Creates the Vector for an id on first use. The same listener can be added twice and will
     * then be notified twice per event.
     */
    private void addListener(Hashtable hash, Object listener, String viewportId) {
        Vector v = (Vector)hash.get(viewportId);
        if (v == null) {
            v = new Vector();
            hash.put(viewportId, v);
        }
        v.addElement(listener);
    }

    /**
     * Removes only the first entry equal to the listener and leaves the Vector in the table even
     * when it becomes empty.
     */
    private void removeListener(Hashtable hash, Object listener, String viewportId) {
        Vector v = (Vector)hash.get(viewportId);
        if (v != null) {
            v.removeElement(listener);
        }
    }
}
