package ice.storm.print;

import ice.util.unit.PointUnit;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.util.Vector;

/**
 * The page a StormPrinter lays out on, in points (1/72 inch): paper size, orientation
 * (PageFormat.PORTRAIT or LANDSCAPE), margins, scale or scale-to-fit, which frames to print and
 * the page decorations. Sizes and margins are those of the page as it is seen, after orientation.
 * Every change that moves the imageable area or the scale sets the changed flag, which tells a
 * printer to paginate again.
 */
public class StormPageFormat implements Cloneable {
    /** Margin sides for getMargin and setMargin. */
    public static final int TOP = 1, LEFT = 2, BOTTOM = 3, RIGHT = 4;
    /** Frame print formats: every leaf frame on its own pages, or only the selected one. */
    public static final int ALL_FRAMES = 1, SELECTED_FRAME = 2;

    /**
     * The paper is stored portrait (width no larger than height). Orientation swaps the sides only
     * in getPageWidth and getPageHeight.
     */
    private double paperWidth = 612, paperHeight = 792; // US Letter, portrait
    private int orientation = PageFormat.PORTRAIT;
    /**
     * Slot 0 is unused so that TOP..RIGHT (1..4) index the array directly. 72 points is one inch.
     */
    private double[] margins = {0, 72, 72, 72, 72};
    private double scale = 1.0;
    private boolean scaleToFit;
    private int framePrintFormat = ALL_FRAMES;
    private int selectedViewportIndex;
    private boolean backgroundVisible;
    private boolean smartPaging = true;
    /**
     * Starts raised so the first layout always paginates.
     */
    private boolean changed = true;
    private Vector decoration = new Vector();

    public StormPageFormat() {
        decoration.addElement(new HeaderFooterDecoration());
    }

    /** A copy with its own margins that shares the decoration list. */
    public Object clone() {
        try {
            StormPageFormat f = (StormPageFormat)super.clone();
            // Margins are copied, so setMargin on a clone leaves the original alone. The
            // decoration Vector is shared, so adding a decoration to either copy adds it to both.
            f.margins = margins.clone();
            return f;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public double getPageWidth() {
        return orientation == PageFormat.PORTRAIT ? paperWidth : paperHeight;
    }

    public double getPageHeight() {
        return orientation == PageFormat.PORTRAIT ? paperHeight : paperWidth;
    }

    /** Sets the paper size; either order of the sides gives the same paper. */
    public void setPageSize(PointUnit width, PointUnit height) {
        double w = width.getPoints(), h = height.getPoints();
        // For example 792 x 612 is stored as 612 x 792. Landscape comes only from setOrientation.
        paperWidth = Math.min(w, h);
        paperHeight = Math.max(w, h);
        changed = true;
    }

    public double getImageableWidth() {
        // At least 1 even when the margins cover the page. Letter portrait with 72-point margins
        // gives 612 - 72 - 72 = 468.
        return Math.max(1, getPageWidth() - margins[LEFT] - margins[RIGHT]);
    }

    public double getImageableHeight() {
        return Math.max(1, getPageHeight() - margins[TOP] - margins[BOTTOM]);
    }

    public double getMargin(int side) {
        // side must be TOP, LEFT, BOTTOM or RIGHT. 0 reads the unused slot, and larger values
        // throw ArrayIndexOutOfBoundsException.
        return margins[side];
    }

    public void setMargin(int side, double points) {
        // Negative margins become 0.
        margins[side] = Math.max(0, points);
        changed = true;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        // Any value other than PORTRAIT is taken as LANDSCAPE.
        this.orientation = orientation == PageFormat.PORTRAIT ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE;
        changed = true;
    }

    /** Takes the orientation of a page of the given size (e.g. an AWT PrintJob's). */
    public void setOrientation(Dimension pageSize) {
        // A square page counts as portrait.
        setOrientation(pageSize.width > pageSize.height ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // Zero, negative or unchanged scales are ignored and leave the flag as it is.
        if (scale > 0 && scale != this.scale) {
            this.scale = scale;
            changed = true;
        }
    }

    public boolean isScaleToFitEnabled() {
        return scaleToFit;
    }

    public void setScaleToFitEnabled(boolean on) {
        if (on != scaleToFit) {
            scaleToFit = on;
            changed = true;
        }
    }

    public int getFramePrintFormat() {
        return framePrintFormat;
    }

    public void setFramePrintFormat(int format) {
        // Unknown values become ALL_FRAMES. The frame choice does not raise the changed flag.
        framePrintFormat = format == SELECTED_FRAME ? SELECTED_FRAME : ALL_FRAMES;
    }

    public int getSelectedViewportIndex() {
        return selectedViewportIndex;
    }

    public void setSelectedViewportIndex(int index) {
        selectedViewportIndex = Math.max(0, index);
    }

    public boolean isBackgroundVisible() {
        return backgroundVisible;
    }

    public boolean isHtmlSmartPagingEnabled() {
        return smartPaging;
    }

    public boolean hasImageableAreaChanged() {
        return changed;
    }

    public void setImageableAreaChangedFlag(boolean changed) {
        this.changed = changed;
    }

    /** The PageDecorations painted on every page. */
    public Vector getDecoration() {
        return decoration;
    }
}
