/*
 * Builds printers over HTML documents loaded through PrintKit and checks pagination by painting
 * each page into an image and reading back the paragraph colours found on it. p gives every
 * paragraph its own blue value and colours is the probe the tests share; the cases are a long page
 * split over pages in order, a forced page break, scale to fit on a wide block, a wide table on a
 * later page split into column pages, and a printer built from an existing layout.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.print.PrintKit;
import ice.storm.print.StormPageFormat;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

/** Pages of HTML documents; each paragraph has its own text colour (#0000nn) to find it by. */
public class ThePrinterTest {
    private final StormBase base = new StormBase();

    @After
    public void tearDown() {
        base.dispose();
    }

    private ThePrinter printer(String body) throws Exception {
        return (ThePrinter) PrintKit.load(base, "text/html", "<html><body>" + body + "</body></html>")
            .getPilot().createPrinter();
    }

    private static String p(int blue, String style, String text) {
        // Pads the blue value to two hex digits: 4 gives "104" and then "04", so the colour is
        // #000004; values from 0 to 255 fit.
        return "<p style=\"color:#0000" + Integer.toHexString(0x100 + blue).substring(1) + ";" + style + "\">"
            + text + "</p>";
    }

    /** The blue values of the text painted on the page, and the largest x of that text. */
    private static TreeSet<Integer> colours(ThePrinter printer, int page, int[] maxX) {
        StormPageFormat f = printer.getStormPageFormat();
        BufferedImage img = new BufferedImage((int) f.getPageWidth(), (int) f.getPageHeight(),
                                              BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.white);
        // A white background keeps every unpainted pixel out of the colour test below.
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        printer.printPage(g, page);
        g.dispose();
        TreeSet<Integer> set = new TreeSet<>();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y) & 0xffffff;
                // A value that is non-zero and below 0x100 has zero red and green, so only blue
                // paragraph text counts; white and pure black are both excluded.
                if (rgb != 0 && rgb < 0x100) {
                    set.add(rgb);
                    // maxX keeps the rightmost x of any matching pixel, which the scale to fit
                    // test compares with the page's right edge.
                    if (maxX != null) maxX[0] = Math.max(maxX[0], x);
                }
            }
        }
        return set;
    }

    @Test
    public void longPageGivesPagesEachHoldingItsPartInOrder() throws Exception {
        StringBuilder b = new StringBuilder();
        TreeSet<Integer> all = new TreeSet<>();
        // Blues 4, 8, ... 240: sixty distinct values that all stay below 256.
        for (int i = 1; i <= 60; i++) {
            b.append(p(4 * i, "", "Paragraph " + i + " of the long page"));
            all.add(4 * i);
        }
        ThePrinter printer = printer(b.toString());
        int n = printer.getPageCount();
        assertTrue(n > 1);
        TreeSet<Integer> seen = new TreeSet<>();
        int last = 0;
        for (int i = 0; i < n; i++) {
            TreeSet<Integer> page = colours(printer, i, null);
            assertFalse("page " + i + " is empty", page.isEmpty());
            // Blues rise down the page, so each page must start no lower than the previous page
            // ended; the test allows equality for a paragraph that appears on two pages.
            assertTrue("page " + i + " goes back", page.first() >= last);
            last = page.last();
            seen.addAll(page);
        }
        assertEquals(all, seen);
    }

    @Test
    public void forcedPageBreakStartsANewPage() throws Exception {
        ThePrinter printer = printer(p(16, "", "one") + p(32, "page-break-before: always", "two"));
        // page-break-before: always moves the second paragraph onto a second page.
        assertEquals(2, printer.getPageCount());
        assertEquals("[16]", colours(printer, 0, null).toString());
        assertEquals("[32]", colours(printer, 1, null).toString());
    }

    @Test
    public void scaleToFitShrinksAWidePageToTheImageableWidth() throws Exception {
        ThePrinter printer = printer("<div style=\"width:1000px\">" + p(16, "text-align:right", "end") + "</div>");
        StormPageFormat f = printer.getStormPageFormat();
        // The right edge of the imageable area, in page coordinates.
        double right = f.getMargin(StormPageFormat.LEFT) + f.getImageableWidth();
        int[] maxX = {0};
        // Unscaled, the right-aligned text sits near x = 1000 px, beyond the page image, so no
        // matching pixel is found.
        assertTrue(colours(printer, 0, maxX).isEmpty());
        f.setScaleToFitEnabled(true);
        printer.setStormPageFormat(f);
        // The scale is expected to be about the imageable width divided by the 1000 px width of
        // the div, within 0.02.
        assertEquals(f.getImageableWidth() / 1000, f.getScale(), 0.02);
        assertEquals("[16]", colours(printer, 0, maxX).toString());
        // Right-aligned text must end at or inside the right edge, and within 40 pixels of it.
        assertTrue(maxX[0] <= right && maxX[0] > right - 40);
    }

    @Test
    public void wideTableOnALaterPageGivesItsColumnPagesInOrder() throws Exception {
        ThePrinter printer = printer(p(16, "", "one") + p(32, "page-break-before: always", "two")
            + "<table><tr><td width=600>" + p(48, "", "left") + "<td width=600>" + p(64, "", "right") + "</table>");
        // The second page holds "two" together with the left column, and the third the right
        // column; four pages are expected in all.
        assertEquals(4, printer.getPageCount());
        assertEquals("[16]", colours(printer, 0, null).toString());
        assertEquals("[32, 48]", colours(printer, 1, null).toString());
        assertEquals("[64]", colours(printer, 2, null).toString());
    }

    @Test
    public void printerOfALaidOutDocumentScalesToFitItsWidth() throws Exception {
        ThePrinter first = printer("<div style=\"width:1000px\">x</div>");
        // A second printer is built straight from the first printer's layout instead of through
        // PrintKit.
        ThePrinter printer = new ThePrinter(first.getCSSLayout());
        StormPageFormat f = printer.getStormPageFormat();
        f.setScaleToFitEnabled(true);
        printer.setStormPageFormat(f);
        assertEquals(1, printer.getPageCount());
        assertEquals(f.getImageableWidth() / 1000, f.getScale(), 0.02);
    }
}
