/*
 * Base of form controls. It finds the owning form in this order: a form set explicitly, then the
 * enclosing form, then the last form under the nearest ancestor that has one. Submission uses the
 * control's name, or its id if there is none.
 */
package ice.pilots.html4;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;

abstract class FormTypeElement extends DElement {

	protected DFormElement hackForm = null;

	protected FormTypeElement(DDocument doc, int id) {
		super(doc, id);
	}

	boolean isFormControl() {
		return true;
	}

	void setHackForm(DFormElement e) {
		hackForm = e;
	}

	public final HTMLFormElement getForm() {
		return getDForm();
	}

	public DFormElement getDForm() {
		DFormElement rtrn = hackForm;
		if (rtrn == null)
			rtrn = DFormElement.parentForm(this);
		if (rtrn == null) {
			// no enclosing form: use the last form found under an ancestor
			for (DNode n = parent; n != null; n = n.parent) {
				if (n instanceof DElement) {
					DElement e = (DElement) n;
					NodeList nl = e.getElementsByTagName("form");
					if (nl.getLength() > 0) {
						// The result may still be null when no ancestor contains a form.
						rtrn = (DFormElement) nl.item(nl.getLength() - 1);
						rtrn.addHackElement(this);
						return rtrn;
					}
				}
			}
		}
		return rtrn;
	}

	protected String fixValue(String value) {
		return (value != null ? value : "");
	}

	final String getNameForServer() {
		String result = getName();
		if (result == null)
			result = getId();
		return result;
	}

	abstract void recordData(FormSubmitData data, Object submitSource);

}
