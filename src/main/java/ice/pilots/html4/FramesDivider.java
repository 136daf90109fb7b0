package ice.pilots.html4;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The bar after a frame or nested frameset of a frameset; dragging it moves the border between
 * its neighbours, through the frameset's dividerMoved. A FRAME with noresize gives a fixed one.
 */
class FramesDivider extends Canvas {
    /** how far the user moved the divider from where the frameset's sizes put it */
    int moved_X, moved_Y;
    /** the width the divider takes in a frameset of columns, and its height in one of rows */
    int x_width = 5, y_width = 5;
    /**
     * Set by setFramesetInfo; until then drags move nothing and pos uses the x axis.
     */
    private FramesetInfo fi;
    private int last;

    FramesDivider(DElement frame) {
        setBackground(Color.lightGray);
        // A noresize frame gets no listeners, so its divider is drawn but never moves.
        if (frame != null && frame.getAttribute(Names.attrId("noresize")) != null)
            return;
        MouseAdapter m = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                last = pos(e);
            }

            public void mouseDragged(MouseEvent e) {
                int p = pos(e);
                if (fi != null && p != last)
                    fi.dividerMoved(p - last, FramesDivider.this);
                // Updated even when nothing was sent, so the next drag reports only the movement
                // since this event.
                last = p;
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    /** The mouse position along the frameset's direction, in the parent's coordinates. */
    private int pos(MouseEvent e) {
        // Parent coordinates keep the delta right even if the divider is moved under the mouse;
        // orientation 1 measures along y.
        return fi != null && fi.getOrientation() == 1 ? getY() + e.getY() : getX() + e.getX();
    }

    void setFramesetInfo(FramesetInfo fi) {
        this.fi = fi;
        setCursor(Cursor.getPredefinedCursor(fi.getOrientation() == 1 ? Cursor.N_RESIZE_CURSOR
                                             : Cursor.E_RESIZE_CURSOR));
    }

    Component getComponent() {
        return this;
    }

    void dispose() {
        if (getParent() != null)
            getParent().remove(this);
        // Dropping fi stops any later drag from reaching the frameset.
        fi = null;
    }
}
