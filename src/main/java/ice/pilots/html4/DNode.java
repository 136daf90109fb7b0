/*
 * Keeps a DOM tree node as a doubly linked list of children under a parent, with listeners and
 * user data stored per node. Each public DOM mutator checks its arguments (check, child) and then
 * calls the matching D-method (insertDChildBefore, removeDChild, replaceDChild), and each of those
 * ends in changed. changed counts mutations on the shared DDocument and tells its pilot once a
 * view exists. Events go from the target up through each parent: first the listeners registered
 * for the type, then the on-type script handler found by runHandler. getTextContent and
 * setTextContent work on the whole subtree and the whole child list.
 */
package ice.pilots.html4;

import ice.storm.DynamicObject;
import ice.storm.Scripter;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A node of the HTML document tree. The children form a linked list
 * (<code>first</code> .. <code>last</code> through <code>next</code>/<code>prev</code>).
 */
public abstract class DNode extends DynamicObject implements Node, EventTarget {

    /**
     * The owning document; it may be null, and changed and getBaseURI allow for that.
     */
    DDocument doc;
    /**
     * Tree links: parent is null for a detached node, and first and last are null when there are
     * no children; first.prev and last.next stay null.
     */
    DNode parent, first, last, next, prev;
    /**
     * Created on the first setUserData call.
     */
    private HashMap<String, Object> userData;
    /**
     * For each event type, the listeners in the order they were added, without duplicates. Created
     * on first use and guarded by this node's monitor.
     */
    private HashMap<String, ArrayList<EventListener>> listeners;

    DNode(DDocument doc) {
        this.doc = doc;
    }

    static DOMException notSupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
    }

    /** Tag id for elements, 0 for other nodes. */
    public int getNameId() {
        return 0;
    }

    public DNode getFirstDChild() {
        return first;
    }

    public DNode getParentDNode() {
        return parent;
    }

    /**
     * Each insert, remove and text change calls this, so doc.mutation grows by one for each such
     * step.
     */
    void changed() {
        if (doc != null) {
            doc.mutation++;
            // a change after the document is laid out shows
            if (doc.view != null && doc.pilot != null)
                doc.pilot.domChanged();
        }
    }

    public void appendDChild(DNode n) {
        insertDChildBefore(n, null);
    }

    /**
     * Inserts n before ref, or appends it when ref is null. ref may sit in a child element
     * (an option in a group): n then goes into ref's parent.
     */
    public void insertDChildBefore(DNode n, DNode ref) {
        // The parent comes from ref, so ref need not be a child of this node; with no ref, n goes
        // to the end of this node.
        DNode p = ref == null ? this : ref.parent;
        // n is unlinked first so it never sits in two child lists. Its old neighbours are relinked
        // before the new prev is read below.
        if (n.parent != null)
            n.parent.removeDChild(n);
        n.parent = p;
        n.next = ref;
        // Example: appending to children A,B gives n.prev = B, then B.next = n and last = n.
        n.prev = ref == null ? p.last : ref.prev;
        if (n.prev == null)
            p.first = n;
        else
            n.prev.next = n;
        if (ref == null)
            p.last = n;
        else
            ref.prev = n;
        changed();
    }

    /** Removes n from its parent, which may be this node or a descendant. */
    public void removeDChild(DNode n) {
        // The parent is read from n itself, so this works on any node of the tree; a detached n is
        // left as it is.
        DNode p = n.parent;
        if (p == null)
            return;
        if (n.prev == null)
            p.first = n.next;
        else
            n.prev.next = n.next;
        if (n.next == null)
            p.last = n.prev;
        else
            n.next.prev = n.prev;
        // Clearing the links lets the node be inserted again elsewhere with no stale neighbours.
        n.parent = n.next = n.prev = null;
        changed();
    }

    public void replaceDChild(DNode n, DNode old) {
        if (n != old) {
            // n goes in first with old as its anchor; removing old first would lose the place
            // where n belongs. Both steps call changed, so the counter grows by two.
            insertDChildBefore(n, old);
            removeDChild(old);
        }
    }

    /**
     * Rejects a node of another document, a document node, and n being this node or one of its
     * ancestors. The loop starts at this, so appending a node to itself also fails.
     */
    private DNode check(Node n) {
        if (!(n instanceof DNode) || ((DNode)n).doc != doc || n instanceof DDocument)
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "wrong document");
        for (DNode p = this; p != null; p = p.parent)
            if (p == n)
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "ancestor");
        return (DNode)n;
    }

    /**
     * The node must be a direct child of this node, not of a descendant.
     */
    private DNode child(Node n) {
        if (n == null || ((DNode)n).parent != this)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
        return (DNode)n;
    }

    // Node

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String v) {
    }

    public Node getParentNode() {
        return parent;
    }

    public NodeList getChildNodes() {
        // A snapshot: later changes to the children are not reflected in the returned list.
        DNodeList l = new DNodeList();
        for (DNode n = first; n != null; n = n.next)
            l.add(n);
        return l;
    }

    public Node getFirstChild() {
        return first;
    }

    public Node getLastChild() {
        return last;
    }

    public Node getPreviousSibling() {
        return prev;
    }

    public Node getNextSibling() {
        return next;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        return doc;
    }

    public Node insertBefore(Node n, Node ref) {
        // A null ref means append; a non-null ref must be a direct child.
        insertDChildBefore(check(n), ref == null ? null : child(ref));
        return n;
    }

    public Node replaceChild(Node n, Node old) {
        replaceDChild(check(n), child(old));
        // As in DOM, the removed node is returned, not the new one.
        return old;
    }

    public Node removeChild(Node old) {
        removeDChild(child(old));
        return old;
    }

    public Node appendChild(Node n) {
        appendDChild(check(n));
        return n;
    }

    public boolean hasChildNodes() {
        return first != null;
    }

    public Node cloneNode(boolean deep) {
        throw notSupported();
    }

    public void normalize() {
    }

    public boolean isSupported(String feature, String version) {
        // The version is not looked at.
        return "HTML".equalsIgnoreCase(feature) || "Core".equalsIgnoreCase(feature);
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) {
        throw notSupported();
    }

    public String getLocalName() {
        return null;
    }

    public boolean hasAttributes() {
        return false;
    }

    public String getBaseURI() {
        return doc == null ? null : doc.getURL();
    }

    public short compareDocumentPosition(Node other) {
        throw notSupported();
    }

    public String getTextContent() {
        // Collects the text of every text node below, depth first in document order; for example a
        // paragraph holding "a" and a bold "b" gives "ab".
        StringBuilder b = new StringBuilder();
        text(this, b);
        return b.toString();
    }

    private static void text(DNode n, StringBuilder b) {
        // A text node adds its own characters, and then the loop adds any children below it.
        if (n instanceof DTextNode)
            b.append(((DTextNode)n).text);
        for (DNode c = n.first; c != null; c = c.next)
            text(c, b);
    }

    public void setTextContent(String s) {
        // The children are removed one at a time, and each removal calls changed.
        while (first != null)
            removeDChild(first);
        // A null or empty string leaves the node with no children at all, rather than an empty
        // text node.
        if (s != null && s.length() > 0)
            appendDChild(new DTextNode(doc, s.toCharArray(), false));
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public String lookupPrefix(String uri) {
        return null;
    }

    public boolean isDefaultNamespace(String uri) {
        return uri == null;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    public boolean isEqualNode(Node other) {
        throw notSupported();
    }

    public Object getFeature(String feature, String version) {
        return isSupported(feature, version) ? this : null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        if (userData == null)
            userData = new HashMap<>();
        // Null data removes the key. In both cases the previous value or null is returned, and the
        // handler is never stored or called.
        return data == null ? userData.remove(key) : userData.put(key, data);
    }

    public Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }

    // EventTarget

    public synchronized void addEventListener(String type, EventListener l, boolean useCapture) {
        if (listeners == null)
            listeners = new HashMap<>();
        // Adding the same listener again for the same type has no effect. useCapture is ignored,
        // so every listener runs in the bubbling walk.
        ArrayList<EventListener> list = listeners.computeIfAbsent(type, k -> new ArrayList<>());
        if (!list.contains(l))
            list.add(l);
    }

    public synchronized void removeEventListener(String type, EventListener l, boolean useCapture) {
        // Removing an unknown listener or type does nothing.
        if (listeners != null && listeners.get(type) != null)
            listeners.get(type).remove(l);
    }

    /** Sends the event to the listeners of this node, then of each ancestor. */
    public boolean dispatchEvent(Event e) {
        // A foreign Event is wrapped in a new DEvent with this node as the target.
        DEvent de = e instanceof DEvent ? (DEvent)e : new DEvent(e.getType(), this);
        // stopped is tested before each node, so stopping the event lets the current node finish
        // and then ends the walk before its parent.
        for (DNode n = this; n != null && !de.stopped; n = n.parent) {
            Object[] ls;
            // The listeners are copied under the node's lock, so a listener may add or remove
            // listeners while the event runs without disturbing the loop.
            synchronized (n) {
                ArrayList<EventListener> list = n.listeners == null ? null : n.listeners.get(e.getType());
                ls = list == null ? null : list.toArray();
            }
            de.current = n;
            for (int i = 0; ls != null && i < ls.length; i++)
                ((EventListener)ls[i]).handleEvent(de);
            // Each node's script handler runs after its listeners. A false result marks the event
            // prevented, but the walk still goes on.
            if (!n.runHandler(de, n))
                de.prevented = true;
        }
        // True unless some listener or handler prevented the default.
        return !de.prevented;
    }

    // scripting

    /**
     * Runs the on-type handler of holder (set by a script, else this element's attribute) with
     * this node as its <code>this</code>; false when it returns false (cancels the default).
     */
    boolean runHandler(DEvent e, DynamicObject holder) {
        // A handler set by a script on holder comes first. The attribute is used only when the
        // slot is absent (NOT_FOUND), not when it is null.
        Object h = holder.getSlot("on" + e.getType(), null);
        if (h == NOT_FOUND && this instanceof DElement)
            h = ((DElement)this).getAttribute(Names.attrId("on" + e.getType()));
        // With no handler, no pilot or no scripter, the handler counts as passing, so the default
        // is kept.
        Scripter s = h == null || h == NOT_FOUND || doc.pilot == null ? null : doc.pilot.getScripter();
        return s == null || s.evalEventHandler(doc.pilot.getViewport(), holder, h, e);
    }

    /** Scripts see the node's public DOM members. */
    public Object javaReflectionTarget() {
        return this;
    }

    /** Names in a handler are looked up in its node, then in the document, then in the window. */
    public Object getDynamicScopeParent() {
        return doc;
    }
}
