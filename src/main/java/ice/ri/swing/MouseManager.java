/*
 * Tracks which link is under the mouse in one window and opens that window's link popup. It
 * listens to the viewport, and when a pilot finishes loading it registers for the document's
 * mouseover and mouseout events and adds itself as mouse listener on every component under the
 * content panel. handleEvent finds the link and passes it to the Swing thread through setLink. A
 * popup trigger copies the current link into the popup_ fields, which the popup items read.
 */
package ice.ri.swing;

import ice.pilots.html4.ThePilot;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLDocument;

/**
 * The link under the mouse in a window's HTML content (from the documents' "mouseover" and
 * "mouseout" events), and the popup menu of that link; the popup's items act on the link that
 * was under the mouse when the popup opened.
 */
final class MouseManager extends MouseAdapter implements EventListener, PropertyChangeListener {
    /**
     * Item i gets action id POPUP_OPEN_LINK + i, so this order must match the ActionHelper popup
     * ids.
     */
    static final String[] ITEMS = {"popup.open", "popup.save", "popup.bookmark", "popup.copy", "popup.newwindow"};

    BrowserWindow browserWindow;
    /**
     * Copy of the link taken when the popup opened, so moving the mouse afterwards does not change
     * what the items act on.
     */
    String popup_link;
    String popup_targetFrame;
    String popup_outputString;
    private String overLink, overTarget;
    JPopupMenu popup = new JPopupMenu();

    MouseManager(BrowserWindow w) {
        browserWindow = w;
        for (int i = 0; i < ITEMS.length; i++) {
            JMenuItem mi = new JMenuItem(w.res.str(ITEMS[i]));
            ActionHelper.forPopup(ActionHelper.POPUP_OPEN_LINK + i, this, mi);
            popup.add(mi);
        }
        w.mainview.addPropertyChangeListener(this);
    }

    /** A new pilot in the window: it reports its links, and its components open the popup. */
    public void propertyChange(PropertyChangeEvent e) {
        // Reacts only when a pilot finishes loading.
        if (!"pilotLoading".equals(e.getPropertyName()) || !"end".equals(e.getNewValue())) return;
        Pilot p = browserWindow.mainview.getPilot();
        if (p instanceof ThePilot) ((ThePilot) p).addPersistentDOMEventListener("mouseover", this, true);
        if (p instanceof ThePilot) ((ThePilot) p).addPersistentDOMEventListener("mouseout", this, true);
        // The new pilot's components only exist after loading, so the content tree is walked
        // again.
        listen(browserWindow.content);
    }

    private void listen(Component c) {
        // Removing first keeps components already seen from getting this listener twice.
        c.removeMouseListener(this);
        c.addMouseListener(this);
        if (c instanceof Container) {
            Component[] all = ((Container) c).getComponents();
            for (int i = 0; i < all.length; i++) listen(all[i]);
        }
    }

    public void handleEvent(Event evt) {
        String link = null, target = null;
        if ("mouseover".equals(evt.getType())) {
            // Walks up from the target to the nearest "a" element with a non-empty href, so text
            // inside a link counts as the link. A mouseout leaves link null, which clears it.
            for (Node n = (Node) evt.getTarget(); n != null && link == null; n = n.getParentNode()) {
                if (n instanceof Element && "a".equalsIgnoreCase(n.getNodeName())) {
                    Element a = (Element) n;
                    if (a.getAttribute("href") != null && a.getAttribute("href").length() > 0) {
                        link = resolve(a.getOwnerDocument(), a.getAttribute("href"));
                        target = a.getAttribute("target");
                    }
                }
            }
        }
        final String l = link, t = target;
        // Sent to the Swing thread, where showPopup reads the link.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setLink(l, t);
            }
        });
    }

    private String resolve(org.w3c.dom.Document doc, String href) {
        // Relative hrefs resolve against the document's URL, or the window's location when there
        // is none: "img/b.html" on ".../dir/a.html" gives ".../dir/img/b.html". A malformed URL
        // leaves the href as it is.
        String base = doc instanceof HTMLDocument ? ((HTMLDocument) doc).getURL() : null;
        try {
            return new URL(new URL(base != null ? base : browserWindow.getCurrentLocation()), href).toString();
        } catch (Exception e) {
            return href;
        }
    }

    /** The link under the mouse; null when the mouse is over no link. */
    void setLink(String link, String target) {
        overLink = link;
        // An empty target becomes null, which gotoLocation reads as this window.
        overTarget = target == null || target.length() == 0 ? null : target;
    }

    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    /**
     * Both press and release are checked because platforms differ in which of them is the popup
     * trigger.
     */
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        // Opens only while the mouse is over a link. Posted data is always null for a link opened
        // from the popup.
        if (e.isPopupTrigger() && overLink != null) {
            popup_link = overLink;
            popup_targetFrame = overTarget;
            popup_outputString = null;
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
