package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The mouse on a page: mouseover and mouseout (with the :hover style) follow the element under
 * it and the status line shows the link there; pressing and dragging selects text; a click on a
 * link loads its href into its target. The DOM events run the elements' on-handlers.
 */
class MouseHandler implements MouseListener, MouseMotionListener {
    private ThePilot pilot;
    private Component canvas;
    DElement over;
    private Point pressed;

    MouseHandler(ThePilot pilot, Component canvas) {
        this.pilot = pilot;
        this.canvas = canvas;
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
    }

    /** The element at the document point, or null. */
    private DElement elementAt(int x, int y) {
        CSSLayout l = pilot.getCSSLayout();
        CSSBox b = l == null ? null : l.getBoxAt(x, y, new Point());
        DNode n = b == null ? null : b.getDomNode();
        // Text under the point belongs to its nearest enclosing element.
        while (n != null && !(n instanceof DElement))
            n = n.getParentDNode();
        return (DElement)n;
    }

    /** The A element with an href at or above e, or null. */
    private static DElement link(DNode e) {
        // A null start gives null; an A with an empty href is not a link.
        for (; e instanceof DElement; e = e.getParentDNode())
            if (e.getNodeName().equals("A") && ((DElement)e).getAttribute("href").length() > 0)
                return (DElement)e;
        return null;
    }

    /** Event ids as CSSBox.applyDynamicStyle knows them: 3 mousedown, 4 mouseup, 5 mouseover, 7 mouseout. */
    private void fire(DElement e, int id, String type) {
        if (e.hack_box != null)
            e.hack_box.applyDynamicStyle(id);
        e.dispatchEvent(new DEvent(type, e));
    }

    private void moveTo(DElement e) {
        if (e == over)
            return;
        // Mouseout goes to the old element before over changes, then mouseover to the new one.
        if (over != null)
            fire(over, 7, "mouseout");
        over = e;
        if (e != null)
            fire(e, 5, "mouseover");
        DElement a = link(e);
        canvas.setCursor(Cursor.getPredefinedCursor(a == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        // Leaving a link clears the status line with an empty string.
        pilot.getViewport().firePropertyChange("statusLine", null,
                                               a == null ? "" : a.doc.resolveUrl(a.getAttribute("href")));
    }

    public void mouseMoved(MouseEvent e) {
        moveTo(elementAt(e.getX(), e.getY()));
    }

    public void mouseExited(MouseEvent e) {
        moveTo(null);
    }

    public void mousePressed(MouseEvent e) {
        // The press point anchors the selection for later drags.
        pressed = e.getPoint();
        CSSLayout l = pilot.getCSSLayout();
        if (l != null)
            l.clearSelection();
        if (over != null)
            fire(over, 3, "mousedown");
        canvas.repaint();
    }

    public void mouseDragged(MouseEvent e) {
        CSSLayout l = pilot.getCSSLayout();
        // A drag without a press on this canvas selects nothing.
        if (l != null && pressed != null) {
            l.setSelection(pressed.x, pressed.y, e.getX(), e.getY(), 0, 0);
            canvas.repaint();
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (over != null)
            fire(over, 4, "mouseup");
    }

    /**
     * A click goes to the element first; unless a handler cancels it, a first-button click on a
     * link loads it (_self, _parent and _top name this viewport, its parent and the top one).
     */
    public void mouseClicked(MouseEvent e) {
        DElement el = elementAt(e.getX(), e.getY());
        // A cancelled click, or one on no element, loads nothing.
        if (el == null || !el.dispatchEvent(new DEvent("click", el)))
            return;
        DElement a = link(el);
        if (a != null && e.getButton() == MouseEvent.BUTTON1) {
            String target = a.getAttribute("target");
            Viewport vp = pilot.getViewport();
            // _parent climbs one viewport; _top climbs to the root; at the root both stay on this
            // viewport.
            if (target.equals("_parent") && vp.getParent() != null)
                vp = vp.getParent();
            while (target.equals("_top") && vp.getParent() != null)
                vp = vp.getParent();
            // Any other target name is passed on unchanged for the storm base to find.
            if (target.length() == 0 || target.equals("_self") || target.equals("_parent") || target.equals("_top"))
                target = vp.getId();
            pilot.getStormBase().renderContent(a.doc.resolveUrl(a.getAttribute("href")), null, target);
        }
    }

    public void mouseEntered(MouseEvent e) {
    }
}
