package ice.pilots.html4;

import java.awt.Graphics;

/**
 * Drawing helpers for CSS borders.
 */
class CSSUtil {

    /**
     * Draws a horizontal or vertical border line of the given width, dotted (148) or dashed
     * (149); the line grows down or to the right of (x1,y1).
     */
    static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2,
                               int style, int width) {
        if (width < 1)
            width = 1;
        int on = style == 148 ? width : 3 * width;
        int off = style == 148 ? width : 2 * width;
        boolean horizontal = y1 == y2;
        int len = horizontal ? x2 - x1 + 1 : y2 - y1 + 1;
        for (int p = 0; p < len; p += on + off) {
            int l = Math.min(on, len - p);
            if (horizontal)
                g.fillRect(x1 + p, y1, l, width);
            else
                g.fillRect(x1, y1 + p, width, l);
        }
    }
}
