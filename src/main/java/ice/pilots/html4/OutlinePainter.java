package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Keeps the translation of the graphics while boxes are painted, and draws the focus
 * rectangles that boxes report once the page is painted.
 */
class OutlinePainter {
    private int tx, ty;
    private Vector rects = new Vector();

    void translate(Graphics g, int x, int y) {
        g.translate(x, y);
        // tx and ty sum every translation, so addRectangle can record rectangles in untranslated
        // coordinates.
        tx += x;
        ty += y;
    }

    /** Paints the box with its border corner at (x,y), and its outline around it. */
    void drawBox(Graphics g, CSSBox b, int x, int y) {
        translate(g, x, y);
        try {
            b.paint(g);
            CSSAttribs c = b.css;
            if (c != null && c.outline_style != 8 && (c.misc & 1) != 0
                    && c.outline_color != CSSAttribs.COLOR_TRANSPARENT) {
                g.setColor(c.outline_color != null ? c.outline_color : c.color);
                // Ring i lies i pixels outside the box: for a 100x20 box and width 2, rectangles
                // at -1,-1 sized 101x21 and at -2,-2 sized 103x23.
                for (int i = 1; i <= c.outline_width; i++)
                    g.drawRect(-i, -i, b.width + 2 * i - 1, b.height + 2 * i - 1);
            }
        } finally {
            // In finally so tx and ty match the graphics even if painting throws.
            translate(g, -x, -y);
        }
    }

    /** Records a focus rectangle given in the current coordinates. */
    void addRectangle(CSSBox b, int x, int y, int w, int h) {
        rects.addElement(new Rectangle(tx + x, ty + y, w, h));
    }

    void reset() {
        tx = ty = 0;
        rects.removeAllElements();
    }

    /** Draws the recorded focus rectangles, dotted, on the untranslated graphics. */
    void paintOutlines(Graphics g) {
        g.setColor(Color.black);
        for (int i = 0; i < rects.size(); i++) {
            Rectangle r = (Rectangle)rects.elementAt(i);
            CSSUtil.drawStyledLine(g, r.x, r.y, r.x + r.width - 1, r.y, 148, 1);
            CSSUtil.drawStyledLine(g, r.x, r.y + r.height - 1, r.x + r.width - 1,
                                   r.y + r.height - 1, 148, 1);
            CSSUtil.drawStyledLine(g, r.x, r.y, r.x, r.y + r.height - 1, 148, 1);
            CSSUtil.drawStyledLine(g, r.x + r.width - 1, r.y, r.x + r.width - 1,
                                   r.y + r.height - 1, 148, 1);
        }
        // Cleared so each paint draws only the rectangles reported during it.
        rects.removeAllElements();
    }
}
