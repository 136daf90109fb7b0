package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The view of a document: where its nodes were laid out, and focus changes asked for by
 * scripts.
 */
class TheView implements AbstractView {
    private CSSLayout layout;

    TheView(CSSLayout layout) {
        this.layout = layout;
    }

    public DocumentView getDocument() {
        return layout.doc;
    }

    /** Height of the laid out document. */
    int getHeight() {
        return layout.getHeight();
    }

    /** Adds the document position of the node's box to p. */
    void findPosition(DNode n, Point p) {
        // p is left unchanged when the node has no box.
        CSSBox b = layout.findBox(n);
        if (b != null)
            b.findAbsolutePosition(p);
    }

    /** The document rectangle of the node's box; width 0 when it has none. */
    void findBoundingBox(DNode n, Rectangle r) {
        r.setBounds(0, 0, 0, 0);
        CSSBox b = layout.findBox(n);
        if (b != null)
            b.findBoundingBox(r);
    }

    void processFocusCall(DElement e) {
        focus(e, 21);
    }

    void processBlurCall(DElement e) {
        focus(e, 22);
    }

    private void focus(DElement e, int eventId) {
        // The dynamic style is applied before the event is dispatched.
        if (e.hack_box != null)
            e.hack_box.applyDynamicStyle(eventId);
        e.doc.processEvent(eventId, e);
    }
}
