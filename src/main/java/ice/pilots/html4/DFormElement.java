package ice.pilots.html4;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * A form: its attributes and its controls.
 */
public class DFormElement extends DElement implements HTMLFormElement {

    DFormElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** The form controls inside this form. */
    public HTMLCollection getElements() {
        DNodeList all = new DNodeList(), l = new DNodeList();
        collect(this, 0, all);
        for (DNode n : all)
            if (((DElement)n).isFormControl())
                l.add(n);
        return l;
    }

    public int getLength() {
        return getElements().getLength();
    }

    public String getAcceptCharset() {
        return getAttribute(2);
    }

    public void setAcceptCharset(String v) {
        setAttribute(2, v);
    }

    public String getAction() {
        return getAttribute(5);
    }

    public void setAction(String v) {
        setAttribute(5, v);
    }

    public String getEnctype() {
        return getAttribute(39);
    }

    public void setEnctype(String v) {
        setAttribute(39, v);
    }

    public String getMethod() {
        return getAttribute(61);
    }

    public void setMethod(String v) {
        setAttribute(61, v);
    }

    public String getTarget() {
        return getAttribute(108);
    }

    public void setTarget(String v) {
        setAttribute(108, v);
    }

    public void submit() {
        throw notSupported();
    }

    public void reset() {
        throw notSupported();
    }
}
