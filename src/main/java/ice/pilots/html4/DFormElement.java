package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Viewport;

import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * A form: its attributes and its controls.
 */
public class DFormElement extends DElement implements HTMLFormElement {

    /** controls outside the form that belong to it */
    private final Vector hackElements = new Vector();

    DFormElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** The form enclosing the control, or null. */
    static DFormElement parentForm(FormTypeElement e) {
        for (DNode n = e.parent; n != null; n = n.parent)
            if (n instanceof DFormElement)
                return (DFormElement)n;
        return null;
    }

    /** Records a control outside the form as one of its own; once. */
    void addHackElement(FormTypeElement e) {
        // A control that is already recorded is not added again.
        if (!hackElements.contains(e))
            hackElements.addElement(e);
    }

    /** The form controls inside this form, then those recorded from outside it. */
    public HTMLCollection getElements() {
        // Inner controls come first, in document order, then any recorded outer ones not already
        // listed. Every element whose isFormControl is true must be a FormTypeElement, since send
        // and reset rely on that.
        DNodeList all = new DNodeList(), l = new DNodeList();
        collect(this, 0, all);
        for (DNode n : all)
            if (((DElement)n).isFormControl())
                l.add(n);
        for (Object e : hackElements)
            if (!l.contains(e))
                l.add((DNode)e);
        return l;
    }

    public int getLength() {
        // The collection is rebuilt on every call.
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
        // This sends without a submit event, so no handler can cancel it.
        send(null);
    }

    /** The user submits through a control (null: none); a submit handler may cancel. */
    void submit(FormTypeElement source) {
        if (dispatchEvent(new DEvent("submit", this)))
            send(source);
    }

    /**
     * Loads the action with the controls' data into the form's target (its own viewport when it
     * has none): a GET puts the data in the query, a POST sends it as the body, urlencoded or
     * as multipart/form-data.
     */
    private void send(FormTypeElement source) {
        ThePilot pilot = doc.pilot;
        String method = getMethod(), enctype = getEnctype(), action = getAction(), target = getTarget();
        boolean post = method != null && method.trim().equalsIgnoreCase("post");
        FormSubmitData data = new FormSubmitData(enctype != null
            && enctype.trim().equalsIgnoreCase("multipart/form-data"), post);
        HTMLCollection l = getElements();
        for (int i = 0; i < l.getLength(); i++)
            ((FormTypeElement)l.item(i)).recordData(data, source);
        // An absent or blank action submits to the document's own URL.
        String url = doc.resolveUrl(action == null || action.trim().length() == 0 ? doc.url : action);
        if (!post) {
            int q = url.indexOf('#');
            url = q < 0 ? url : url.substring(0, q);
            q = url.indexOf('?');
            url = (q < 0 ? url : url.substring(0, q)) + "?" + data.toLocationSearchPart();
        }
        ContentLoader loader = new ContentLoader(url, null, null);
        if (post)
            data.prepareContentLoader(loader);
        Viewport vp = pilot.getViewport();
        // An absent, empty or _self target loads into this form's own viewport.
        pilot.getStormBase().renderContent(loader, target == null || target.length() == 0
                                           || target.equals("_self") ? vp.getId() : target);
    }

    /** Gives each control its initial value; a reset handler may cancel. */
    public void reset() {
        // A false result from dispatchEvent leaves every control as it is.
        if (!dispatchEvent(new DEvent("reset", this)))
            return;
        HTMLCollection l = getElements();
        for (int i = 0; i < l.getLength(); i++)
            ((DElement)l.item(i)).reset();
    }
}
