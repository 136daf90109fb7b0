/*
 * Keeps the floats of a formatting context in placement order and uses that order both for hit
 * testing and for painting. Blocks are tested and painted by their ox/oy offsets in the
 * coordinates of the root.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

/**
 * Paints and hit-tests the floats of a formatting context, in the coordinates of its root.
 */
class FloatPainter {
    /**
     * FloatBox entries, kept in the order they were added.
     */
    private Vector floats = new Vector();

    void add(CSSBox first) {
        // Follows the nextFloat chain from the first float given and appends every float in it.
        for (FloatBox f = (FloatBox)first; f != null; f = f.nextFloat)
            floats.addElement(f);
    }

    void clear() {
        floats.removeAllElements();
    }

    CSSBox getBoxAt(int x, int y, Point rv) {
        // Runs backwards so the float added last, which is painted last, is hit first.
        for (int i = floats.size() - 1; i >= 0; i--) {
            CSSBox b = ((FloatBox)floats.elementAt(i)).getBlock();
            if (x >= b.ox && y >= b.oy && x < b.ox + b.width && y < b.oy + b.height)
                return b.getBoxAt(x - b.ox, y - b.oy, rv);
        }
        return null;
    }

    void paintNegativeZ_Indices(Graphics g) {
        paint(g, true);
    }

    void paintPositiveZ_Indices(Graphics g) {
        paint(g, false);
    }

    private void paint(Graphics g, boolean negative) {
        for (int i = 0; i < floats.size(); i++) {
            CSSBox b = ((FloatBox)floats.elementAt(i)).getBlock();
            // One pass takes negative z_index and the other takes the rest, so z_index 0 is
            // painted with the positive pass.
            if ((b.css.z_index < 0) == negative && b.cssLayout != null)
                b.cssLayout.outlinePainter.drawBox(g, b, b.ox, b.oy);
        }
    }
}
