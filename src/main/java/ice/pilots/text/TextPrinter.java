/*
 * Lays plain text out for printing. The constructor splits it into lines. getPageCount fits a
 * monospaced font and a line count per page to the page format, and printPage draws one page's
 * share of lines inside the imageable area. fm and linesPerPage are recomputed only when the
 * format reports its imageable area as changed, and printPage goes through getPageCount before it
 * draws.
 */
package ice.pilots.text;

import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.StormPageFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Prints plain text in the pilot's monospaced font, sized by the page format's scale, as many
 * whole lines on a page as its imageable height holds. Lines wider than the page are cut.
 */
class TextPrinter extends AbstractStormPrinter {
    private Vector lines = new Vector();
    private FontMetrics fm;
    private int linesPerPage = 1;

    TextPrinter(String text) {
        int i = 0;
        // Each newline ends a line, and CR and tab each become one space: "a\r\n\tb" gives "a "
        // and " b". A final newline adds no empty line.
        for (int j; (j = text.indexOf('\n', i)) >= 0; i = j + 1) {
            lines.addElement(text.substring(i, j).replace('\r', ' ').replace('\t', ' '));
        }
        if (i < text.length()) lines.addElement(text.substring(i));
        // Computes fm, linesPerPage and numberOfPages up front when the format reports a changed
        // imageable area.
        getPageCount();
    }

    private static FontMetrics metrics(double scale) {
        // A 1x1 image supplies a Graphics for font metrics without any on-screen component.
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        FontMetrics m = g.getFontMetrics(new Font("Monospaced", Font.PLAIN, 12).deriveFont((float)(12 * scale)));
        g.dispose();
        return m;
    }

    public int getPageCount() {
        if (pageFormat.hasImageableAreaChanged()) {
            if (pageFormat.isScaleToFitEnabled()) {
                int w = getDimension().width;
                // Scale-to-fit only shrinks: a widest line of 936 pt at 100 % on a 468 pt wide
                // area gives scale 0.5, and a narrower text keeps 1.0.
                if (w > 0) pageFormat.setScale(Math.min(1.0, pageFormat.getImageableWidth() / w));
            }
            fm = metrics(pageFormat.getScale());
            // Only whole lines count, and there is at least one per page. 648 pt of height with 15
            // pt lines gives 43 per page, so 100 lines need 3 pages; empty text still has 1.
            linesPerPage = Math.max(1, (int)(pageFormat.getImageableHeight() / fm.getHeight()));
            numberOfPages = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
            currentPageIndex = -1;
            // Clearing the flag makes later calls reuse this layout until the format changes
            // again.
            pageFormat.setImageableAreaChangedFlag(false);
        }
        return numberOfPages;
    }

    /** The text's size at 100 %. */
    public Dimension getDimension() {
        FontMetrics m = metrics(1.0);
        int w = 0;
        for (int i = 0; i < lines.size(); i++) {
            w = Math.max(w, m.stringWidth((String)lines.elementAt(i)));
        }
        return new Dimension(w, lines.size() * m.getHeight());
    }

    public void printPage(Graphics g, int pageIndex) {
        // An out-of-range index is clamped to the first or last page, and getPageCount also
        // refreshes the layout if the format changed.
        pageIndex = Math.max(0, Math.min(pageIndex, getPageCount() - 1));
        // Clipped to the imageable area at the margins, so lines wider than it are cut off;
        // drawing starts at its top-left corner.
        Graphics gg = g.create((int)pageFormat.getMargin(StormPageFormat.LEFT), (int)pageFormat.getMargin(StormPageFormat.TOP),
                               (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
        gg.setColor(Color.black);
        gg.setFont(fm.getFont());
        int y = fm.getAscent();
        for (int i = pageIndex * linesPerPage; i < Math.min(lines.size(), (pageIndex + 1) * linesPerPage); i++) {
            gg.drawString((String)lines.elementAt(i), 0, y);
            y += fm.getHeight();
        }
        gg.dispose();
        // Drawn on g rather than gg, so the decoration is not held to the imageable area's clip.
        paintDecoration(g, pageIndex);
    }

    public void dispose() {
        lines.removeAllElements();
    }
}
