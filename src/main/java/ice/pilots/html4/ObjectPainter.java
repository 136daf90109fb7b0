package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws a replaced object (an image, a form control, an embedded object) in the ObjectBox
 * that holds it; the box asks it for its preferred size and gives it its size and colours.
 */
public interface ObjectPainter {
    ObjectBox getBox();

    void setBox(ObjectBox box);

    /** Preferred size in pixels at 100 % zoom; 0 or less when unknown. */
    int getPrefWidth();

    int getPrefHeight();

    /**
     * The size actually given, which may differ from the preferred one; ImageObjectPainter scales
     * its image to it.
     */
    void setPainterSize(int width, int height);

    void setFontHints(CSSAttribs css);

    void setForeground(Color c);

    void setBackground(Color c);

    void setBorderVisible(boolean visible);

    /** Paints the object with its top left corner at 0,0. */
    void paint(Graphics g);
}
