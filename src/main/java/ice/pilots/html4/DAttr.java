/*
 * Represents one attribute as a DOM Attr node with a numeric attribute id and a string value, tied
 * to an owning DElement when it has one; setting the value writes it through to that element's
 * attribute table.
 */
package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * An attribute of an element: its attribute id and value.
 */
public class DAttr extends DNode implements Attr {

    final int nameId;
    String value;
    DElement owner;

    DAttr(DDocument doc, int nameId, String value, DElement owner) {
        super(doc);
        this.nameId = nameId;
        this.value = value;
        this.owner = owner;
    }

    public String getName() {
        return Names.attrName(nameId);
    }

    public String getNodeName() {
        return getName();
    }

    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    public String getNodeValue() {
        return value;
    }

    public void setNodeValue(String v) {
        setValue(v);
    }

    public boolean getSpecified() {
        return true;
    }

    public String getValue() {
        return value;
    }

    /**
     * Updates the local copy and, when owned, the element too; passing null there removes the
     * attribute from the element.
     */
    public void setValue(String v) {
        value = v;
        if (owner != null)
            owner.setAttribute(nameId, v);
    }

    public Element getOwnerElement() {
        return owner;
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    /**
     * Id 50 is the attribute DElement.getId reads.
     */
    public boolean isId() {
        return nameId == 50;
    }
}
