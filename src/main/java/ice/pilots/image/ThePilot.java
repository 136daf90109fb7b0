/*
 * Reads the whole content, decodes it with the AWT toolkit and waits on a MediaTracker until it is
 * done, then stores the image and fires a title with its file name and size. The view component
 * paints the image at its zoom-scaled preferred size inside a DocPane, and setContent and
 * zoomChanged both ask the pane to size again.
 */
package ice.pilots.image;

import ice.storm.ContentLoader;
import ice.storm.DocPane;
import ice.storm.Pilot;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;

/**
 * Shows an image (whatever the AWT toolkit decodes: GIF, JPEG, PNG, XBM) in a DocPane,
 * scaled by the viewport's zoom.
 */
public class ThePilot extends Pilot {
    private Image image;
    private DocPane pane;
    private Component view = new Component() {
        public void paint(Graphics g) {
            Dimension d = getPreferredSize();
            if (image != null) g.drawImage(image, 0, 0, d.width, d.height, this);
        }

        public Dimension getPreferredSize() {
            int z = getViewport().getZoom();
            // A zoom of 256 keeps the image size, and 512 turns 100x50 into 200x100.
            return image == null ? new Dimension(0, 0)
                : new Dimension(image.getWidth(null) * z / 256, image.getHeight(null) * z / 256);
        }
    };

    public Component getComponent() {
        if (pane == null) pane = new DocPane(view);
        return pane;
    }

    public void setContent(ContentLoader loader) throws Exception {
        // Everything is read before decoding, so progress is reported once with the total byte
        // count.
        byte[] data = loader.getInputStream().readAllBytes();
        fireProgress(loader, data.length, null);
        Image img = Toolkit.getDefaultToolkit().createImage(data);
        MediaTracker mt = new MediaTracker(view);
        mt.addImage(img, 0);
        mt.waitForAll();
        // On a decode error the exception is thrown before image is set, so any earlier image
        // stays.
        if (mt.isErrorAny()) {
            throw new IOException("Cannot decode the image " + loader.getLocation());
        }
        image = img;
        getViewport().firePropertyChange("title", null, fileName(loader) + " (" + img.getWidth(null)
                                         + "x" + img.getHeight(null) + ")");
        // The size change is announced later on the event thread.
        EventQueue.invokeLater(() -> pane.docSizeChanged());
    }

    /** A printer of the image, or null before an image is loaded. */
    public StormPrinter createPrinter() {
        return image == null ? null : new ImagePrinter(image);
    }

    public void zoomChanged(int zoom) {
        if (pane != null) pane.docSizeChanged();
    }
}
