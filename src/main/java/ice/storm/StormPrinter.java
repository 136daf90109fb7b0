package ice.storm;

import ice.storm.print.StormPageFormat;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Pages of a pilot's content for printing, made by Pilot.createPrinter(). Pages are laid out on
 * the printer's StormPageFormat and painted in page coordinates (points).
 */
public interface StormPrinter {

    /**
     * Paints page pageIndex, counted from 0, in page coordinates.
     */
    void printPage(Graphics g, int pageIndex);

    /** Prints the current page. */
    void printPage(Graphics g);

    int getPageCount();

    /**
     * The current page, counted from 0.
     */
    int getPageIndex();

    void setPageIndex(int pageIndex);

    /** The size of the content in layout pixels. */
    Dimension getDimension();

    StormPageFormat getStormPageFormat();

    /** Lays the pages out again on the given format. */
    void setStormPageFormat(StormPageFormat pageFormat);

    void dispose();
}
