package ice.pilots.html4;

/**
 * The floats of one block formatting context. Coordinates are those of the box that started
 * the context (<code>root</code>); <code>x</code> and <code>width</code> give the content edges
 * of the block being laid out and <code>y</code> the vertical cursor.
 */
class FloatManager {
    int x, width, y;
    CSSBox root;
    private FloatBox first, last;

    FloatManager(int x, int width) {
        this.x = x;
        this.width = width;
    }

    void advance(int dy) {
        y += dy;
    }

    private boolean covers(FloatBox f, int yy) {
        // Half-open: a float ending at yy no longer narrows the line at yy.
        return f.fy <= yy && yy < f.fy + f.fh;
    }

    private int left(int yy) {
        int l = x;
        for (FloatBox f = first; f != null; f = f.nextFloat)
            if (!f.right && covers(f, yy) && f.fx + f.fw > l)
                l = f.fx + f.fw;
        return l;
    }

    private int right(int yy) {
        int r = x + width;
        for (FloatBox f = first; f != null; f = f.nextFloat)
            if (f.right && covers(f, yy) && f.fx < r)
                r = f.fx;
        return r;
    }

    /** The lowest bottom of the floats at yy, or yy when there are none. */
    private int nextBottom(int yy) {
        // The nearest bottom below is the first place where the free width can change.
        int b = Integer.MAX_VALUE;
        for (FloatBox f = first; f != null; f = f.nextFloat)
            if (covers(f, yy) && f.fy + f.fh < b)
                b = f.fy + f.fh;
        // Returning yy itself tells callers nothing ends lower, which ends their loops.
        return b == Integer.MAX_VALUE ? yy : b;
    }

    /** The lowest bottom of the floats at the cursor. */
    int below() {
        return nextBottom(y);
    }

    /** Free space left of the content at the cursor, from the content edge. */
    int getAvailableX() {
        return left(y) - x;
    }

    int getAvailableWidth() {
        return right(y) - left(y);
    }

    boolean hasActiveFloaters() {
        return left(y) != x || right(y) != x + width;
    }

    /** Moves the cursor down until w pixels are free; returns the distance moved. */
    int skipTill(int w) {
        int y0 = y;
        while (right(y) - left(y) < w) {
            int b = nextBottom(y);
            // No float ends lower, so the width can't grow; the cursor stays there even though w
            // doesn't fit.
            if (b == y)
                break;
            y = b;
        }
        return y - y0;
    }

    /** The cursor moved below the floats on the side (1 left, 2 right, 3 both). */
    int clear(int side) {
        int yy = y;
        // A left float at 0 of height 40 and a right one at 0 of height 60, cursor above both:
        // clear(1) gives 40 and clear(3) gives 60.
        for (FloatBox f = first; f != null; f = f.nextFloat)
            if ((side & (f.right ? 2 : 1)) != 0 && f.fy + f.fh > yy)
                yy = f.fy + f.fh;
        // The cursor itself is left unchanged.
        return yy;
    }

    /** Puts a float of the given margin box size at the cursor, or below it where it fits. */
    void place(FloatBox f, int w, int h) {
        int yy = y;
        while (right(yy) - left(yy) < w) {
            int b = nextBottom(yy);
            if (b == yy)
                break;
            yy = b;
        }
        // With x 0 and width 500, after a 100 wide left float at yy a 50 wide right float goes at
        // 450 and a second left float at 100.
        f.fx = f.right ? right(yy) - w : left(yy);
        f.fy = yy;
        f.fw = w;
        f.fh = h;
        f.root = root;
        // Appended last, so the list stays in placement order, which the painter keeps.
        f.nextFloat = null;
        if (first == null)
            first = f;
        else
            last.nextFloat = f;
        last = f;
    }

    CSSBox getFirstFloater() {
        return first;
    }
}
