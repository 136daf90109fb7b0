package ice.pilots.html4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The painter of an embedded document (IFRAME): the component of the child viewport that shows
 * it, placed in the document's canvas; its size comes from the width and height attributes.
 */
class EmbeddedObject implements ObjectPainter {
    private ObjectBox box;
    private Component component;
    private int width, height;

    EmbeddedObject(Component component) {
        this.component = component;
    }

    Component getPilotComponent() {
        return component;
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setBox(ObjectBox box) {
        this.box = box;
    }

    /** 300 by 150 pixels where the attributes name no size, as browsers give an IFRAME. */
    public int getPrefWidth() {
        return 300;
    }

    public int getPrefHeight() {
        return 150;
    }

    public void setPainterSize(int width, int height) {
        // Kept for paint, which gives the component exactly this size.
        this.width = width;
        this.height = height;
    }

    public void setFontHints(CSSAttribs css) {
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public void setBorderVisible(boolean visible) {
    }

    /** Puts the component in the document's canvas where the box paints it; a printout draws it. */
    public void paint(Graphics g) {
        Component c = component;
        // Without a box the component has no place yet and is not painted; place is false only
        // when it can't be shown live, as in a printout.
        if (c != null && box != null && !FormControl.place(c, box.cssLayout, g, width, height))
            c.printAll(g);
    }

    /** The document leaves: the component goes from the page. */
    void dispose() {
        Component c = component;
        // Cleared first, so a later paint finds no component and draws nothing.
        component = null;
        if (c != null && c.getParent() != null)
            c.getParent().remove(c);
    }
}
