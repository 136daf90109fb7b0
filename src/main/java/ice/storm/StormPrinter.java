package ice.storm;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Pages of a pilot's content for printing, made by Pilot.createPrinter().
 */
public interface StormPrinter {

    void printPage(Graphics g, int pageIndex);

    /** Prints the current page. */
    void printPage(Graphics g);

    int getPageCount();

    int getPageIndex();

    void setPageIndex(int pageIndex);

    /** The size of the content in layout pixels. */
    Dimension getDimension();

    void dispose();
}
