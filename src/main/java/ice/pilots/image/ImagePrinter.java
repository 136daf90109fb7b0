/*
 * Recomputes the scale and page count only when the page format flags a changed imageable area.
 * Each page then draws the whole scaled image, shifted up by whole page heights, into a clip of
 * the imageable area.
 */
package ice.pilots.image;

import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.StormPageFormat;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Prints an image at the page format's scale, cut into pages of the imageable height.
 */
class ImagePrinter extends AbstractStormPrinter {
    private Image image;

    ImagePrinter(Image image) {
        this.image = image;
        // Fixes the scale and page count up front.
        getPageCount();
    }

    public int getPageCount() {
        if (pageFormat.hasImageableAreaChanged()) {
            if (pageFormat.isScaleToFitEnabled()) {
                // Only ever shrinks: an image 1000 wide on 500 gets 0.5. The max of 1 keeps a zero
                // width from dividing.
                pageFormat.setScale(Math.min(1.0, pageFormat.getImageableWidth() / Math.max(1, getDimension().width)));
            }
            double h = getDimension().height * pageFormat.getScale();
            // Height 2000 at scale 0.5 on pages 700 high gives 2 pages, and there is always at
            // least 1.
            numberOfPages = Math.max(1, (int)Math.ceil(h / pageFormat.getImageableHeight()));
            currentPageIndex = -1;
            pageFormat.setImageableAreaChangedFlag(false);
        }
        return numberOfPages;
    }

    public Dimension getDimension() {
        // An unknown size of -1 is read as 0.
        return new Dimension(Math.max(0, image.getWidth(null)), Math.max(0, image.getHeight(null)));
    }

    public void printPage(Graphics g, int pageIndex) {
        pageIndex = Math.max(0, Math.min(pageIndex, getPageCount() - 1));
        Graphics gg = g.create((int)pageFormat.getMargin(StormPageFormat.LEFT), (int)pageFormat.getMargin(StormPageFormat.TOP),
                               (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
        Dimension d = getDimension();
        double s = pageFormat.getScale();
        // Page 1 with a height of 700 draws the image at y -700, so only its second slice shows.
        gg.drawImage(image, 0, -(int)(pageIndex * pageFormat.getImageableHeight()),
                     (int)(d.width * s), (int)(d.height * s), null);
        gg.dispose();
        paintDecoration(g, pageIndex);
    }

    public void dispose() {
    }
}
