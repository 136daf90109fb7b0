package ice.pilots.html4;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;

/**
 * The images and object painters of the document a pilot shows, kept so that a new layout (or
 * a printout) finds them again.
 */
class ObjectPool {
    private Hashtable images = new Hashtable();
    private Hashtable painters = new Hashtable();
    private Hashtable scrollPainters = new Hashtable();

    /** The image at the absolute URL, loading in the background; null for a bad URL. */
    Image loadImage(String url) {
        if (url == null)
            return null;
        // Images are shared by URL string, so one URL loads once per pool.
        Image img = (Image)images.get(url);
        if (img == null) {
            try {
                img = Toolkit.getDefaultToolkit().createImage(new URL(url));
            } catch (Exception ex) {
                // A bad URL is not cached, so it is tried again on the next call.
                return null;
            }
            images.put(url, img);
        }
        return img;
    }

    /**
     * The painter of a replaced element, or null when the element is not one (an OBJECT or
     * APPLET shows its content instead).
     */
    ObjectPainter getNodePainter(DElement e) {
        // Painters are kept per element, so a relayout reuses them and an IFRAME's viewport is
        // created only once.
        ObjectPainter p = (ObjectPainter)painters.get(e);
        if (p != null)
            return p;
        switch (e.tagId) {
        case 46: // IMG
            p = new ImageObjectPainter(loadImage(e.doc.resolveUrl(e.getAttribute("src"))));
            break;
        case 45: { // IFRAME: a child viewport named by its name, loading its src
            ice.storm.Viewport v = e.doc.getPilot().getViewport().createChild(e.getAttribute(63));
            p = new EmbeddedObject(v.getContainer());
            String src = e.getAttribute(102);
            // Without a src the child viewport stays empty.
            if (src != null)
                v.getStormBase().renderContent(e.doc.resolveUrl(src), null, v.getId());
            break;
        }
        case 15: case 47: case 71: case 82: // BUTTON, INPUT, SELECT, TEXTAREA; not a hidden field
            // A control that FormControl.create refuses is not cached, so it is asked again next
            // time.
            if (!(e instanceof FormTypeElement) || (p = FormControl.create((FormTypeElement)e)) == null)
                return null;
            break;
        default:
            return null;
        }
        painters.put(e, p);
        return p;
    }

    /** The painter of the ScrollBox of e; always: with scroll bars also when the content fits. */
    ObjectPainter getScrollPainter(DElement e, boolean always) {
        ScrollBox.Painter p = (ScrollBox.Painter)scrollPainters.get(e);
        // The first call's always setting stays for that element.
        if (p == null)
            scrollPainters.put(e, p = new ScrollBox.Painter(always));
        return p;
    }

    /** Forgets the images and painters; the form controls, frames and scroll panes leave the page. */
    void clear() {
        // Controls and frames are disposed before the tables are emptied; images are only
        // forgotten.
        for (Object p : painters.values())
            if (p instanceof FormControl)
                ((FormControl)p).dispose();
            else if (p instanceof EmbeddedObject)
                ((EmbeddedObject)p).dispose();
        for (Object p : scrollPainters.values())
            ((ScrollBox.Painter)p).dispose();
        images.clear();
        painters.clear();
        scrollPainters.clear();
    }
}
