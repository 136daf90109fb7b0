package ice.storm.print;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A header line (the document's location) in the top margin and "Page n of m" in the bottom
 * margin, each drawn only when its margin has room for it.
 */
public class HeaderFooterDecoration extends PageDecoration {
    private String header = "";

    public void setHeader(String header) {
        this.header = header == null ? "" : header;
    }

    public String getHeader() {
        return header;
    }

    public void paint(Graphics g, int pageIndex, int pageCount, StormPageFormat f) {
        g.setColor(Color.black);
        // An 8-point font, sized in page points.
        g.setFont(new Font("SansSerif", Font.PLAIN, 8));
        FontMetrics fm = g.getFontMetrics();
        int left = (int)f.getMargin(StormPageFormat.LEFT);
        int right = (int)(f.getPageWidth() - f.getMargin(StormPageFormat.RIGHT));
        int top = (int)f.getMargin(StormPageFormat.TOP);
        int bottom = (int)(f.getPageHeight() - f.getMargin(StormPageFormat.BOTTOM));
        // The header is drawn only if the top margin is taller than a text line plus 2 points. The
        // default 72-point margin always has room.
        if (top > fm.getHeight() + 2) {
            // The baseline sits 4 points plus the descent above the top margin edge, so descenders
            // stay clear of the content.
            g.drawString(header, left, top - fm.getDescent() - 4);
        }
        if (f.getPageHeight() - bottom > fm.getHeight() + 2) {
            String s = "Page " + (pageIndex + 1) + " of " + pageCount;
            // Right-aligned to the right margin, with its baseline 4 points plus the ascent below
            // the bottom margin edge.
            g.drawString(s, right - fm.stringWidth(s), bottom + fm.getAscent() + 4);
        }
    }
}
