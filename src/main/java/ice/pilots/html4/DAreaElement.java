package ice.pilots.html4;

import java.awt.Polygon;

import org.w3c.dom.html.HTMLAreaElement;

/**
 * An area of an image map. <code>coords</code> holds the parsed coordinates; a negative value
 * -p means p percent of the box size.
 */
public class DAreaElement extends DElement implements HTMLAreaElement {

    int[] coords;

    DAreaElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public void setAttribute(int id, String value) {
        super.setAttribute(id, value);
        if (id == 32)
            coords = null;
    }

    /** Parses the coordinates once; false when there are too few for the shape. */
    boolean checkCoords() {
        if (coords == null) {
            String s = getAttribute(32);
            String[] parts = s == null ? new String[0] : s.trim().split("[\\s,]+");
            int[] c = new int[parts.length];
            int n = 0;
            for (String p : parts) {
                p = p.trim();
                boolean pct = p.endsWith("%");
                try {
                    int v = (int)Double.parseDouble(pct ? p.substring(0, p.length() - 1) : p);
                    c[n++] = pct ? -v : v;
                } catch (NumberFormatException ex) {
                }
            }
            coords = new int[n];
            System.arraycopy(c, 0, coords, 0, n);
        }
        String shape = getShape();
        if (shape != null && shape.toLowerCase().startsWith("circ"))
            return coords.length >= 3;
        if (shape != null && shape.toLowerCase().startsWith("poly"))
            return coords.length >= 6;
        return coords.length >= 4;
    }

    private static int abs(int v, int size) {
        return v < 0 ? -v * size / 100 : v;
    }

    /** Whether (x,y) lies in the area of a box of size w x h. */
    boolean isInside(int x, int y, int w, int h) {
        if (!checkCoords())
            return false;
        String shape = getShape();
        if (shape != null && shape.toLowerCase().startsWith("circ")) {
            int dx = x - abs(coords[0], w), dy = y - abs(coords[1], h), r = abs(coords[2], Math.min(w, h));
            return dx * dx + dy * dy <= r * r;
        }
        if (shape != null && shape.toLowerCase().startsWith("poly")) {
            Polygon p = new Polygon();
            for (int i = 0; i + 1 < coords.length; i += 2)
                p.addPoint(abs(coords[i], w), abs(coords[i + 1], h));
            return p.contains(x, y);
        }
        return x >= abs(coords[0], w) && x < abs(coords[2], w)
            && y >= abs(coords[1], h) && y < abs(coords[3], h);
    }

    public String getAccessKey() {
        return getAttribute(4);
    }

    public void setAccessKey(String v) {
        setAttribute(4, v);
    }

    public String getAlt() {
        return getAttribute(8);
    }

    public void setAlt(String v) {
        setAttribute(8, v);
    }

    public String getCoords() {
        return getAttribute(32);
    }

    public void setCoords(String v) {
        setAttribute(32, v);
    }

    public String getHref() {
        return getAttribute(46);
    }

    public void setHref(String v) {
        setAttribute(46, v);
    }

    public boolean getNoHref() {
        return getAttribute(64) != null;
    }

    public void setNoHref(boolean v) {
        setAttribute(64, v ? "nohref" : null);
    }

    public String getShape() {
        return getAttribute(99);
    }

    public void setShape(String v) {
        setAttribute(99, v);
    }

    public int getTabIndex() {
        return getAttributeAsInt("tabindex");
    }

    public void setTabIndex(int v) {
        setAttribute(107, String.valueOf(v));
    }

    public String getTarget() {
        return getAttribute(108);
    }

    public void setTarget(String v) {
        setAttribute(108, v);
    }
}
