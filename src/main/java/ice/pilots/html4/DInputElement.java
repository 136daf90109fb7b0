package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The form controls other than SELECT: INPUT (by its type), TEXTAREA and BUTTON. The element
 * keeps the current value and checked state; its FormControl shows them and hands the user's
 * changes back.
 */
public class DInputElement extends FormTypeElement {
    /**
     * The list is padded with spaces so the lookup in getType matches whole words only; "ext" is
     * not a type.
     */
    private static final String TYPES = " text password hidden checkbox radio submit reset image file button ";

    /** the current value, null while it is the default */
    private String value;
    /** 0: follow the checked attribute, 1: checked, 2: not checked */
    private int checked;
    /** where an image button was clicked */
    int clickX, clickY;

    DInputElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    private String attr(String name) {
        return getAttribute(Names.attrId(name));
    }

    /** The INPUT type in lower case (text when unknown), "textarea", or a BUTTON's type. */
    public String getType() {
        // Tag 82 is always a textarea, and tag 15 is a submit unless its type says reset or
        // button. Any other element with an unknown or empty type acts as text.
        if (tagId == 82)
            return "textarea";
        String t = attr("type");
        t = t == null ? "" : t.trim().toLowerCase();
        if (tagId == 15)
            return t.equals("reset") || t.equals("button") ? t : "submit";
        return t.length() > 0 && TYPES.contains(" " + t + " ") ? t : "text";
    }

    public String getDefaultValue() {
        return tagId == 82 ? getTextContent() : attr("value");
    }

    public void setDefaultValue(String v) {
        if (tagId == 82)
            setTextContent(v);
        else
            setAttribute(114, v);
    }

    public String getValue() {
        // While value is null, the value follows the default, so changes to the default show
        // through until a value is set.
        return value != null ? value : getDefaultValue();
    }

    public void setValue(String v) {
        value = v;
        updateGui();
    }

    /** The user typed: no echo to the GUI. */
    void setValueByUser(String v) {
        value = v;
    }

    public boolean getDefaultChecked() {
        return getAttribute(19) != null;
    }

    public void setDefaultChecked(boolean c) {
        setAttribute(19, c ? "checked" : null);
    }

    public boolean getChecked() {
        return checked == 0 ? getDefaultChecked() : checked == 1;
    }

    public void setChecked(boolean c) {
        setChecked(c, false);
    }

    /** Checking a radio button unchecks the others of its name in its form. */
    void setChecked(boolean c, boolean fromGui) {
        checked = c ? 1 : 2;
        // Only radios with the same name in the same form are unchecked, and controls outside any
        // form all share the null form. The unchecking calls do not cascade further.
        if (c && getType().equals("radio") && getName() != null) {
            NodeList l = doc.getElementsByName(getName());
            for (int i = 0; i < l.getLength(); i++) {
                Node n = l.item(i);
                if (n != this && n instanceof DInputElement && ((DInputElement)n).getType().equals("radio")
                    && ((DInputElement)n).getDForm() == getDForm())
                    ((DInputElement)n).setChecked(false, false);
            }
        }
        // A change from the GUI fires change (event 18) instead of redrawing; a change from script
        // redraws and fires nothing.
        if (!fromGui)
            updateGui();
        else
            doc.processEvent(18, this);
    }

    public boolean getDisabled() {
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean d) {
        setAttribute(38, d ? "disabled" : null);
    }

    public boolean getReadOnly() {
        return attr("readonly") != null;
    }

    /** The attribute as a number, or def when it is absent or not positive. */
    int getIntAttribute(String name, int def) {
        int n = getAttributeAsInt(name);
        // Zero counts as absent, so "0" or "abc" give def.
        return n > 0 ? n : def;
    }

    /**
     * Clicks the control, as the user does: a checkbox toggles, a radio button is checked, a
     * submit button or image submits its form and a reset button resets it, unless a click
     * handler cancels.
     */
    public void click() {
        String t = getType();
        // A disabled control gets no click event and changes nothing.
        if (getDisabled())
            return;
        // The state changes before the click event, so a cancelling handler still leaves it
        // changed; a radio is only ever checked here.
        if (t.equals("checkbox") || t.equals("radio"))
            setChecked(t.equals("radio") || !getChecked());
        if (!dispatchEvent(new DEvent("click", this)))
            return;
        DFormElement f = getDForm();
        // Without a form, only the checked state changes.
        if (f == null)
            return;
        if (t.equals("submit") || t.equals("image"))
            f.submit(this);
        else if (t.equals("reset"))
            f.reset();
    }

    public void focus() {
        doc.getDomView().processFocusCall(this);
    }

    public void blur() {
        doc.getDomView().processBlurCall(this);
    }

    void reset() {
        // The control goes back to following its attributes, and then the GUI is updated.
        value = null;
        checked = 0;
        updateGui();
    }

    private void updateGui() {
        ObjectPainter p = doc.pilot == null ? null : doc.pilot.objectPool.getNodePainter(this);
        if (p instanceof FormControl)
            ((FormControl)p).onOptionSelectionChange();
    }

    /** A button only when it was the one that submitted; a file field sends its file. */
    void recordData(FormSubmitData data, Object submitSource) {
        if (getDisabled())
            return;
        String t = getType(), name = getNameForServer();
        if (t.equals("checkbox") || t.equals("radio")) {
            // A checked control without a value attribute sends "on"; an unchecked one sends
            // nothing.
            if (getChecked())
                data.appendData(name, attr("value") != null ? attr("value") : "on");
        } else if (t.equals("image")) {
            if (submitSource == this) {
                // Without a name the coordinates go as x and y; with the name "go" and a click at
                // 3,4 they go as go.x=3 and go.y=4.
                String p = name == null || name.length() == 0 ? "" : name + ".";
                data.appendData(p + "x", String.valueOf(clickX));
                data.appendData(p + "y", String.valueOf(clickY));
            }
        } else if (t.equals("submit")) {
            if (submitSource == this)
                data.appendData(name, fixValue(getValue()));
        } else if (t.equals("file"))
            data.appendFileData(name, fixValue(getValue()));
        else if (!t.equals("reset") && !t.equals("button"))
            data.appendData(name, fixValue(getValue()));
    }
}
