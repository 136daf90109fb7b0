package ice.storm.print;

import java.awt.Graphics;

/**
 * Something painted on every printed page, outside or over the content, in page coordinates.
 */
public abstract class PageDecoration {

    /**
     * Called once for each printed page, with pageIndex counted from 0 and pageCount the total.
     */
    public abstract void paint(Graphics g, int pageIndex, int pageCount, StormPageFormat format);
}
