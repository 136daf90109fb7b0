package ice.storm.print;

import ice.storm.StormPrinter;

import java.awt.Graphics;
import java.util.Vector;

/**
 * Base of the pilots' printers: the page format (a default one until another is set), the page
 * count and the current page. Setting a format paginates again.
 */
public abstract class AbstractStormPrinter implements StormPrinter {
    protected StormPageFormat pageFormat = new StormPageFormat();
    protected int numberOfPages;
    /** The current page, or -1 after a new pagination (then it is the first page). */
    protected int currentPageIndex;

    public StormPageFormat getStormPageFormat() {
        return pageFormat;
    }

    public void setStormPageFormat(StormPageFormat pageFormat) {
        this.pageFormat = pageFormat;
        // The flag is raised even when the same format is set again, so the next page count always
        // paginates anew.
        pageFormat.setImageableAreaChangedFlag(true);
        // Paginates at once with the new format.
        getPageCount();
    }

    public int getPageIndex() {
        int n = getPageCount();
        // With no pages, n - 1 is -1 and the index still becomes 0.
        currentPageIndex = Math.max(0, Math.min(currentPageIndex, n - 1));
        return currentPageIndex;
    }

    public void setPageIndex(int pageIndex) {
        // Clamped the same way, for example 9 on a 3-page layout gives 2.
        currentPageIndex = Math.max(0, Math.min(pageIndex, getPageCount() - 1));
    }

    public void printPage(Graphics g) {
        printPage(g, getPageIndex());
    }

    /** Paints the format's decorations, last to first, in page coordinates. */
    protected void paintDecoration(Graphics g, int pageIndex) {
        Vector v = pageFormat.getDecoration();
        // Painting from last to first leaves the first decoration in the list on top.
        for (int i = v.size() - 1; i >= 0; i--) {
            ((PageDecoration)v.elementAt(i)).paint(g, pageIndex, numberOfPages, pageFormat);
        }
    }
}
