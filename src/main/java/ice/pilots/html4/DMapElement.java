/*
 * Gives an image map a fresh list of its descendants with tag id 6, as collect gathers them; a new
 * list is built on each getAreas call.
 */
package ice.pilots.html4;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

/**
 * A client-side image map.
 */
public class DMapElement extends DElement implements HTMLMapElement {

    DMapElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public HTMLCollection getAreas() {
        DNodeList l = new DNodeList();
        collect(this, 6, l);
        return l;
    }
}
