/*
 * Holds nodes in a plain ArrayList that serves as a DOM NodeList, an HTMLCollection and a
 * read-only NamedNodeMap. Lookups scan the list in order, and every map mutator throws a
 * DOMException.
 */
package ice.pilots.html4;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * A snapshot list of nodes: a NodeList, an HTMLCollection and, for attributes, a NamedNodeMap.
 */
class DNodeList extends ArrayList<DNode> implements NodeList, HTMLCollection, NamedNodeMap {

    public Node item(int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        return index >= 0 && index < size() ? get(index) : null;
    }

    public int getLength() {
        return size();
    }

    /** The element whose id is name, else the first whose name is name. */
    public Node namedItem(String name) {
        // Two full passes: a match on attribute 50 anywhere in the list wins over an earlier match
        // on attribute 63.
        for (DNode n : this)
            if (n instanceof DElement && name.equals(((DElement)n).getAttribute(50)))
                return n;
        for (DNode n : this)
            if (n instanceof DElement && name.equals(((DElement)n).getAttribute(63)))
                return n;
        return null;
    }

    public Node getNamedItem(String name) {
        // Compares node names ignoring case and returns the first match.
        for (DNode n : this)
            if (n.getNodeName().equalsIgnoreCase(name))
                return n;
        return null;
    }

    public Node setNamedItem(Node n) {
        throw DNode.notSupported();
    }

    public Node removeNamedItem(String name) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "read only");
    }

    public Node getNamedItemNS(String uri, String name) {
        // The namespace is ignored.
        return getNamedItem(name);
    }

    public Node setNamedItemNS(Node n) {
        throw DNode.notSupported();
    }

    public Node removeNamedItemNS(String uri, String name) {
        // Delegates, so it throws just as removeNamedItem does.
        return removeNamedItem(name);
    }
}
