package ice.ri.common.dialog.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

/**
 * Lightweight wrapper that paints another component, scrolled by sx/sy and centered when smaller
 * than this component. It takes focus so keyboard traversal can reach the hosted content.
 */
class TheImpl extends JComponent implements FocusListener {
    private Component component;
    int sx; // scroll offset applied when painting
    int sy;

    TheImpl(Component component) {
        this.component = component;
        addFocusListener(this);
    }

    public void focusGained(FocusEvent e) {
        // Both repaint so any focus-dependent look of the hosted component and of this wrapper is
        // refreshed together.
        component.repaint();
        repaint();
    }

    public void focusLost(FocusEvent e) {
    }

    //
    // It must be possible to request the focus and tab through
    // this component.
    //
    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * Left empty on purpose: all drawing happens in paint, which delegates to the hosted
     * component.
     */
    public void paintComponent(Graphics g) {
    }

    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        int x_adj = 0;
        int y_adj = 0;

        int componentWidth = component.getWidth();
        int componentHeight = component.getHeight();

        //
        // The bounds of this component we are using to scroll.
        //
        final Dimension sz = getSize();

        //
        // Center the component if it is small
        // compared to the hosting frame.
        //
        if (componentWidth < sz.width)
            x_adj = (sz.width - componentWidth) / 2;
        // Centering only applies on an axis where the image is smaller; e.g. width 300 in a 500
        // wide view gives x_adj 100, while a larger image keeps x_adj 0 and relies on sx alone.
        if (componentHeight < sz.height)
            y_adj = (sz.height - componentHeight) / 2;

        //
        // We need to translate the graphics so the correct "rectangle"
        // of the image is drawn into our exposed rectangle.
        //
        g2d.translate(sx + x_adj, sy + y_adj);
        component.paint(g2d);
        // Undo the translation so the caller's Graphics is left at its original origin for later
        // painting such as borders and children.
        g2d.translate(-sx - x_adj, -sy - y_adj);
    }
}
