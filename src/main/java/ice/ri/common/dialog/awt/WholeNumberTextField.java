package ice.ri.common.dialog.awt;

import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * A text field that takes only digits typed, at most maxDigits of them. An empty or otherwise
 * unreadable field has the value 0.
 */
public class WholeNumberTextField extends TextField {

    public WholeNumberTextField(int value, int columns, final int maxDigits) {
        super(String.valueOf(value), columns);
        addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // Control characters, undefined keys and DEL pass through, so editing keys still
                // work.
                if (c < ' ' || c == KeyEvent.CHAR_UNDEFINED || c == 127) return;
                if (!Character.isDigit(c)
                    || getText().length() - getSelectedText().length() >= maxDigits) {
                    e.consume();
                }
            }
        });
    }

    public int getValue() {
        try {
            // Surrounding blanks are ignored. Any text that is not a valid int gives 0.
            return Integer.parseInt(getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }
}
