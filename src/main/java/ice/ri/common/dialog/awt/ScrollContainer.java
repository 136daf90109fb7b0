/*
 * Displays a component inside a panel without adding it. An inner canvas calls the component's
 * paint with a translated Graphics, and two scrollbars supply the offset. init sets the component
 * and rewinds both bars. updateScrollbars has to run after the component or the canvas changes
 * size, to bring the bar ranges in line.
 */
package ice.ri.common.dialog.awt;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Shows a component that is never laid out itself: a canvas paints it, centred when smaller and
 * else scrolled by two scrollbars whose ranges follow the component's size (updateScrollbars).
 */
public class ScrollContainer extends Panel implements AdjustmentListener {
    private Component component;
    private Scrollbar hbar = new Scrollbar(Scrollbar.HORIZONTAL);
    private Scrollbar vbar = new Scrollbar(Scrollbar.VERTICAL);
    private Canvas view = new Canvas() {
        public void paint(Graphics g) {
            if (component == null) return;
            Dimension d = component.getSize(), sz = getSize();
            // A component narrower than the canvas is centred, so 300 wide in 500 gives x = 100;
            // otherwise it is shifted left by the scroll value.
            int x = d.width < sz.width ? (sz.width - d.width) / 2 : -hbar.getValue();
            int y = d.height < sz.height ? (sz.height - d.height) / 2 : -vbar.getValue();
            // The translation is undone so later painting on g is not offset.
            g.translate(x, y);
            component.paint(g);
            g.translate(-x, -y);
        }
    };

    public ScrollContainer() {
        super(new BorderLayout());
        hbar.addAdjustmentListener(this);
        vbar.addAdjustmentListener(this);
        hbar.setUnitIncrement(16);
        vbar.setUnitIncrement(16);
        add(view, BorderLayout.CENTER);
        add(hbar, BorderLayout.SOUTH);
        add(vbar, BorderLayout.EAST);
    }

    public void init(Component c) {
        component = c;
        // The ranges stay as they were until updateScrollbars runs.
        hbar.setValue(0);
        vbar.setValue(0);
    }

    /** Sets the ranges from the component's size; changes nothing when they are the same. */
    public void updateScrollbars() {
        if (component == null) return;
        Dimension d = component.getSize(), sz = view.getSize();
        set(hbar, sz.width, d.width);
        set(vbar, sz.height, d.height);
    }

    private static void set(Scrollbar bar, int view, int size) {
        int extent = Math.max(1, Math.min(view, size));
        int max = Math.max(size, extent);
        // Keeps the value within 0..max-extent: view 400, size 1000 and value 700 give extent 400,
        // max 1000 and value 600. A component no larger than the view gets value 0.
        int value = Math.max(0, Math.min(bar.getValue(), max - extent));
        // Values are set only when something differs, so repeated calls with the same sizes leave
        // the bar alone.
        if (bar.getValue() != value || bar.getVisibleAmount() != extent || bar.getMaximum() != max) {
            bar.setValues(value, extent, 0, max);
            // A block step is one view less one 16-pixel unit.
            bar.setBlockIncrement(Math.max(1, view - 16));
        }
    }

    public void repaint() {
        super.repaint();
        // The canvas is repainted as well, so repainting the container redraws the component.
        view.repaint();
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        view.repaint();
    }
}
