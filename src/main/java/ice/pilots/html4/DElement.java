/*
 * Stores an element's attributes as parallel id and value arrays, of which only the first
 * attrCount entries count, with each id present at most once. The int-keyed getAttribute and
 * setAttribute are the core; the DOM string methods map names to ids through Names.attrId and
 * delegate to them, and every successful set or removal ends in changed(). Absent attributes read
 * as null through the id form and as "" through the DOM string form. collect is the shared
 * depth-first walk that DDocument uses for its collections.
 */
package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.html.HTMLElement;

/**
 * An HTML element: its tag id and its attributes by attribute id.
 */
public class DElement extends DNode implements HTMLElement {

    final int tagId;
    /** the box laid out for this element, set by CSSLayout */
    CSSBox hack_box;
    /**
     * Grown in steps of four by setAttribute; slots at or beyond attrCount may hold stale entries.
     */
    private int[] attrIds;
    private String[] attrValues;
    private int attrCount;

    DElement(DDocument doc, int tagId) {
        super(doc);
        this.tagId = tagId;
    }

    public int getNameId() {
        return tagId;
    }

    /** Takes the attributes the parser found; the arrays are reused by the parser. */
    void setAttributes(int[] names, String[] values, int count) {
        // Copies into fresh arrays so the parser can reuse its own; attrCount is reset first so
        // getAttribute checks only what is already copied. Example: ids [50, 21, 50] with values
        // [a, b, c] keep [50, 21] and [a, b], count 2, so the first duplicate wins. changed() is
        // not called here.
        attrIds = new int[count];
        attrValues = new String[count];
        attrCount = 0;
        for (int i = 0; i < count; i++)
            if (getAttribute(names[i]) == null) {
                attrIds[attrCount] = names[i];
                attrValues[attrCount++] = values[i];
            }
    }

    boolean isFormControl() {
        return false;
    }

    /** Restores the initial state of a form control. */
    void reset() {
    }

    /**
     * Linear search over the live entries; -1 when absent.
     */
    private int index(int id) {
        for (int i = 0; i < attrCount; i++)
            if (attrIds[i] == id)
                return i;
        return -1;
    }

    /** The value of attribute id, or null when absent. */
    public String getAttribute(int id) {
        int i = index(id);
        return i < 0 ? null : attrValues[i];
    }

    /** Sets attribute id; a null value removes it. */
    public void setAttribute(int id, String value) {
        int i = index(id);
        // Removal shifts later entries down one place. Example: count 3, i = 0 leaves count 2 and
        // copies two entries from index 1 to 0; removing an absent id returns without calling
        // changed().
        if (value == null) {
            if (i < 0)
                return;
            attrCount--;
            System.arraycopy(attrIds, i + 1, attrIds, i, attrCount - i);
            System.arraycopy(attrValues, i + 1, attrValues, i, attrCount - i);
        } else if (i >= 0) {
            attrValues[i] = value;
        } else {
            // The first set on an element with no arrays allocates length 4; a full array grows by
            // 4 and keeps the existing entries.
            if (attrIds == null || attrCount == attrIds.length) {
                int[] ids = new int[attrCount + 4];
                String[] vals = new String[attrCount + 4];
                if (attrCount > 0) {
                    System.arraycopy(attrIds, 0, ids, 0, attrCount);
                    System.arraycopy(attrValues, 0, vals, 0, attrCount);
                }
                attrIds = ids;
                attrValues = vals;
            }
            attrIds[attrCount] = id;
            attrValues[attrCount++] = value;
        }
        // Runs for every set, even when the value is unchanged.
        changed();
    }

    /** The leading integer of the attribute, 0 when absent or not a number. */
    int getAttributeAsInt(String name) {
        // Example: "12px" gives 12 and "-3" gives 0, since the loop stops at the first non-digit.
        String v = getAttribute(Names.attrId(name));
        int n = 0;
        for (int i = 0; v != null && i < v.length(); i++) {
            int d = Character.digit(v.charAt(i), 10);
            if (d < 0)
                break;
            n = n * 10 + d;
        }
        return n;
    }

    public String getName() {
        return getAttribute(63);
    }

    public void setName(String name) {
        setAttribute(63, name);
    }

    // Node

    public String getNodeName() {
        return getTagName();
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public NamedNodeMap getAttributes() {
        // Builds fresh DAttr nodes each call, each owned by this element, so setValue on one
        // writes back here.
        DNodeList l = new DNodeList();
        for (int i = 0; i < attrCount; i++)
            l.add(new DAttr(doc, attrIds[i], attrValues[i], this));
        return l;
    }

    public boolean hasAttributes() {
        return attrCount > 0;
    }

    public String getLocalName() {
        return getTagName();
    }

    // Element

    public String getTagName() {
        return Names.tagName(tagId).toUpperCase();
    }

    public String getAttribute(String name) {
        String v = getAttribute(Names.attrId(name));
        return v == null ? "" : v;
    }

    public void setAttribute(String name, String value) {
        // A null value is stored as "", so this setter never removes an attribute.
        setAttribute(Names.attrId(name), value == null ? "" : value);
    }

    public void removeAttribute(String name) {
        setAttribute(Names.attrId(name), null);
    }

    public Attr getAttributeNode(String name) {
        int id = Names.attrId(name);
        String v = getAttribute(id);
        return v == null ? null : new DAttr(doc, id, v, this);
    }

    public Attr setAttributeNode(Attr a) {
        // The returned old node is a new DAttr holding the previous value, or null when there was
        // none.
        Attr old = getAttributeNode(a.getName());
        setAttribute(a.getName(), a.getValue());
        // Attaching the node makes its later setValue calls write to this element.
        if (a instanceof DAttr)
            ((DAttr)a).owner = this;
        return old;
    }

    public Attr removeAttributeNode(Attr a) {
        // Throws NOT_FOUND_ERR when the attribute is absent; the node passed in is returned
        // without being detached from its owner.
        if (!hasAttribute(a.getName()))
            throw new DOMException(DOMException.NOT_FOUND_ERR, "no such attribute");
        removeAttribute(a.getName());
        return a;
    }

    public NodeList getElementsByTagName(String name) {
        DNodeList l = new DNodeList();
        collect(this, name.equals("*") ? 0 : Names.tagId(name), l);
        return l;
    }

    /**
     * Preorder walk of the descendants of n, not n itself; it also descends into non-element
     * children, and tagId 0 matches every element.
     */
    static void collect(DNode n, int tagId, DNodeList l) {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DElement && (tagId == 0 || c.getNameId() == tagId))
                l.add(c);
            collect(c, tagId, l);
        }
    }

    public String getAttributeNS(String uri, String name) {
        return getAttribute(name);
    }

    public void setAttributeNS(String uri, String name, String value) {
        setAttribute(name, value);
    }

    public void removeAttributeNS(String uri, String name) {
        removeAttribute(name);
    }

    public Attr getAttributeNodeNS(String uri, String name) {
        return getAttributeNode(name);
    }

    public Attr setAttributeNodeNS(Attr a) {
        return setAttributeNode(a);
    }

    public NodeList getElementsByTagNameNS(String uri, String name) {
        return getElementsByTagName(name);
    }

    public boolean hasAttribute(String name) {
        return getAttribute(Names.attrId(name)) != null;
    }

    public boolean hasAttributeNS(String uri, String name) {
        return hasAttribute(name);
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) {
        throw notSupported();
    }

    public void setIdAttributeNS(String uri, String name, boolean isId) {
        throw notSupported();
    }

    public void setIdAttributeNode(Attr a, boolean isId) {
        throw notSupported();
    }

    // HTMLElement

    public String getId() {
        return getAttribute(50);
    }

    public void setId(String id) {
        setAttribute(50, id);
    }

    public String getTitle() {
        return getAttribute(110);
    }

    public void setTitle(String title) {
        setAttribute(110, title);
    }

    public String getLang() {
        return getAttribute(53);
    }

    public void setLang(String lang) {
        setAttribute(53, lang);
    }

    public String getDir() {
        return getAttribute(37);
    }

    public void setDir(String dir) {
        setAttribute(37, dir);
    }

    public String getClassName() {
        return getAttribute(21);
    }

    public void setClassName(String className) {
        setAttribute(21, className);
    }
}
