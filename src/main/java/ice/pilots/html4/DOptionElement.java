/*
 * Models an option whose selected state is either its own override or taken from attribute 98,
 * with value and text read from attribute 114 or from its text content. The select is found by
 * walking up to the nearest ancestor with tag id 71, and both the form and the index are worked
 * out from that select.
 */
package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

/**
 * An option of a select.
 */
public class DOptionElement extends DElement implements HTMLOptionElement {

    /** 0: follow the selected attribute, 1: selected, 2: not selected */
    int selection_state;

    DOptionElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** Sets the selection without telling the select. */
    void do_setSelected(boolean selected) {
        selection_state = selected ? 1 : 2;
    }

    public boolean getSelected() {
        // In state 0 the attribute decides; for example, with attribute 98 present getSelected is
        // true until do_setSelected(false) moves the state to 2.
        return selection_state == 0 ? getDefaultSelected() : selection_state == 1;
    }

    public void setSelected(boolean selected) {
        do_setSelected(selected);
    }

    void setSelectionAsDefault() {
        // Drops the override, so getSelected follows attribute 98 again.
        selection_state = 0;
    }

    /** The value, else the text. */
    String getValueOrText() {
        String v = getAttribute(114);
        // Only a missing attribute falls back to the text; an empty value stays empty.
        return v != null ? v : getText();
    }

    public String getText() {
        return getTextContent().trim();
    }

    public void setText(String text) {
        setTextContent(text);
    }

    /** The select holding this option, directly or in a group. */
    DElement getSelect() {
        // Walks every ancestor, so an option inside a group still finds its select. With no such
        // ancestor the result is null.
        for (DNode n = parent; n != null; n = n.parent)
            if (n.getNameId() == 71)
                return (DElement)n;
        return null;
    }

    public HTMLFormElement getForm() {
        // The search starts at the select, not at the option. With no select the loop never runs,
        // and the result is null.
        for (DNode n = getSelect(); n != null; n = n.parent)
            if (n instanceof DFormElement)
                return (DFormElement)n;
        return null;
    }

    public boolean getDefaultSelected() {
        return getAttribute(98) != null;
    }

    public void setDefaultSelected(boolean v) {
        setAttribute(98, v ? "selected" : null);
    }

    public int getIndex() {
        DElement select = getSelect();
        // An option outside any select reports index 0.
        if (select == null)
            return 0;
        DNodeList l = new DNodeList();
        // The index is the position among the tag-63 elements collected under the select, or -1
        // when this option is not among them.
        collect(select, 63, l);
        return l.indexOf(this);
    }

    public boolean getDisabled() {
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean v) {
        setAttribute(38, v ? "disabled" : null);
    }

    public String getLabel() {
        return getAttribute(52);
    }

    public void setLabel(String v) {
        setAttribute(52, v);
    }

    public String getValue() {
        return getValueOrText();
    }

    public void setValue(String v) {
        setAttribute(114, v);
    }
}
