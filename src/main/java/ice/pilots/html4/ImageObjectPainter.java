/*
 * Paints an image scaled to the size its box assigns, and observes the image's background loading.
 * The constructor starts the load, and the preferred size reads the image's current dimensions,
 * which stay unknown until loading reports them. The first update that brings a width or height
 * lays the page out again, and later pixel updates only repaint. An error or abort drops the
 * image, so it paints nothing and reports a size of 0.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * The painter of an IMG. The image loads in the background; when its size becomes known the
 * page is laid out again, and new pixels are repainted.
 */
class ImageObjectPainter implements ObjectPainter, ImageObserver {
    private Image image;
    private ObjectBox box;
    private int width, height;
    private boolean sized;

    ImageObjectPainter(Image image) {
        this.image = image;
        if (image != null)
            ThePilot.prepareImage(image, this);
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setBox(ObjectBox box) {
        this.box = box;
    }

    public int getPrefWidth() {
        return image == null ? 0 : image.getWidth(this);
    }

    public int getPrefHeight() {
        return image == null ? 0 : image.getHeight(this);
    }

    public void setPainterSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFontHints(CSSAttribs css) {
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public void setBorderVisible(boolean visible) {
    }

    public void paint(Graphics g) {
        if (image != null)
            g.drawImage(image, 0, 0, width, height, this);
    }

    public boolean imageUpdate(Image img, int info, int x, int y, int w, int h) {
        // A failed load forgets the image, and returning false asks for no more updates.
        if ((info & (ERROR | ABORT)) != 0) {
            image = null;
            return false;
        }
        ObjectBox b = box;
        // Without a box in a layout there is nothing to reflow or repaint, so the update changes
        // nothing on the page.
        if (b != null && b.cssLayout != null) {
            // The sized flag makes the size arrival trigger only one invalidate-and-reflow;
            // updates after that fall through to repaints.
            if (!sized && (info & (WIDTH | HEIGHT)) != 0) {
                sized = true;
                b.invalidate();
                b.reqReflow();
            } else if ((info & (ALLBITS | FRAMEBITS)) != 0)
                b.reqRepaint();
        }
        // True keeps updates coming while the image is incomplete. Animations send FRAMEBITS
        // without ALLBITS and so keep receiving updates.
        return (info & ALLBITS) == 0;
    }
}
