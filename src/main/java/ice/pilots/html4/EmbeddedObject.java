package ice.pilots.html4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The painter of an embedded document (IFRAME): the component of the pilot that shows it, when
 * there is one; its size comes from the width and height attributes.
 */
class EmbeddedObject implements ObjectPainter {
    private ObjectBox box;
    private Component component;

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

    public int getPrefWidth() {
        return component == null ? 0 : component.getPreferredSize().width;
    }

    public int getPrefHeight() {
        return component == null ? 0 : component.getPreferredSize().height;
    }

    public void setPainterSize(int width, int height) {
        if (component != null)
            component.setSize(width, height);
    }

    public void setFontHints(CSSAttribs css) {
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public void setBorderVisible(boolean visible) {
    }

    public void paint(Graphics g) {
        if (component != null)
            component.paint(g);
    }
}
