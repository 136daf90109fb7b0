/*
 * Holds a non-negative whole number as text, filtered by a document that refuses bad insertions
 * whole.
 */
package ice.ri.common.dialog.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes only digits, at most maxDigits of them. An empty field has the value 0.
 */
public class WholeNumberJTextField extends JTextField {

    /**
     * The initial value passes the same filter, so a negative value or one longer than maxDigits
     * leaves the field empty.
     */
    public WholeNumberJTextField(int value, int columns, final int maxDigits) {
        super(new PlainDocument() {
            public void insertString(int offs, String s, AttributeSet a) throws BadLocationException {
                for (int i = 0; s != null && i < s.length(); i++) {
                    // One non-digit drops the whole insertion, so pasting "12a" inserts nothing.
                    if (!Character.isDigit(s.charAt(i))) return;
                }
                // An insertion past maxDigits is dropped, not cut.
                if (s != null && getLength() + s.length() <= maxDigits) super.insertString(offs, s, a);
            }
        }, String.valueOf(value), columns);
    }

    public int getValue() {
        String s = getText();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }
}
