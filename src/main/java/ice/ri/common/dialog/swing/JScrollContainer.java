/*
 * Swing counterpart of the AWT scroll container. init wraps the component in a new TheImpl placed
 * in the centre. Each scrollbar move copies the negated scroll values into its sx and sy and
 * repaints it. updateScrollbars sizes the ranges from the TheImpl's size and the component's.
 */
package ice.ri.common.dialog.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Shows a component that is never laid out itself through a TheImpl, scrolled by two scrollbars
 * whose ranges follow the component's size (updateScrollbars).
 */
public class JScrollContainer extends JPanel implements AdjustmentListener {
    private TheImpl impl;
    private Component component;
    private JScrollBar hbar = new JScrollBar(JScrollBar.HORIZONTAL);
    private JScrollBar vbar = new JScrollBar(JScrollBar.VERTICAL);

    public JScrollContainer() {
        super(new BorderLayout());
        hbar.addAdjustmentListener(this);
        vbar.addAdjustmentListener(this);
        hbar.setUnitIncrement(16);
        vbar.setUnitIncrement(16);
        add(hbar, BorderLayout.SOUTH);
        add(vbar, BorderLayout.EAST);
    }

    public void init(Component c) {
        // Removes the previous wrapper so the centre holds only one.
        if (impl != null) remove(impl);
        component = c;
        impl = new TheImpl(c);
        add(impl, BorderLayout.CENTER);
        hbar.setValue(0);
        vbar.setValue(0);
        // Lays out the new wrapper, so its size is known to updateScrollbars.
        revalidate();
    }

    /** Sets the ranges from the component's size; changes nothing when they are the same. */
    public void updateScrollbars() {
        if (impl == null) return;
        set(hbar, impl.getWidth(), component.getWidth());
        set(vbar, impl.getHeight(), component.getHeight());
    }

    private static void set(JScrollBar bar, int view, int size) {
        int extent = Math.max(1, Math.min(view, size));
        // Clamped to 0..size-extent; a component no larger than the view gets extent equal to its
        // size and value 0.
        int value = Math.max(0, Math.min(bar.getValue(), size - extent));
        bar.setBlockIncrement(Math.max(1, view - 16));
        // Sets value, extent and range in one call. The maximum is at least the extent, which is 1
        // for an empty component.
        bar.getModel().setRangeProperties(value, extent, 0, Math.max(size, extent), false);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (impl == null) return;
        impl.sx = -hbar.getValue();
        impl.sy = -vbar.getValue();
        impl.repaint();
    }
}
