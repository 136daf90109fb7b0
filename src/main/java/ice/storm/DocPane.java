package ice.storm;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.ScrollPane;

/**
 * The scrolling pane in which a pilot paints its document. The document is one component whose
 * preferred size is the document size; positions are in document pixels.
 */
public class DocPane extends ScrollPane {
    public boolean enableTextSelection = true;
    private Component doc;

    /**
     * doc is the pane's only child, and its preferred size sets the scroll extent.
     */
    public DocPane(Component doc) {
        this.doc = doc;
        add(doc);
    }

    public int getScrollX() {
        return getScrollPosition().x;
    }

    public int getScrollY() {
        return getScrollPosition().y;
    }

    public int getPaneWidth() {
        return getViewportSize().width;
    }

    public int getPaneHeight() {
        return getViewportSize().height;
    }

    public int getDocWidth() {
        return doc.getPreferredSize().width;
    }

    public int getDocHeight() {
        return doc.getPreferredSize().height;
    }

    /** The document changed its size. */
    public void docSizeChanged() {
        // Invalidate, then validate, so the ScrollPane takes the new preferred size before the
        // repaint.
        doc.invalidate();
        validate();
        doc.repaint();
    }

    public void reqRepaint() {
        doc.repaint();
    }

    public void reqRepaint(int x, int y, int w, int h) {
        doc.repaint(x, y, w, h);
    }

    public boolean isVisibleOnScreen(int x, int y) {
        Point p = getScrollPosition();
        Dimension d = getViewportSize();
        // The right and bottom edges are exclusive: at scroll x 0 with width 100, x 99 is visible
        // and x 100 is not.
        return x >= p.x && y >= p.y && x < p.x + d.width && y < p.y + d.height;
    }

    /**
     * cursorType is one of the Cursor predefined constants, such as Cursor.HAND_CURSOR.
     */
    public void setCursor(int cursorType) {
        setCursor(Cursor.getPredefinedCursor(cursorType));
    }
}
