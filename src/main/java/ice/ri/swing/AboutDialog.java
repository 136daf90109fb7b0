/*
 * Builds the about dialog from resource strings and an icon. Its owner is the last window in the
 * window manager's list, or none when that list is empty. Two one-shot Swing timers drive it: one
 * enables the button and the close box, and the other disposes the dialog. The constructor does
 * not show it.
 */
package ice.ri.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The about box: the program's image and the text of a resource key. It closes itself after
 * closeAfter seconds (0: only by its button), and its button works after closableAfter seconds.
 */
final class AboutDialog extends JDialog implements ActionListener {
    JButton ok;

    AboutDialog(WindowManager wm, String textKey, boolean modal, int closeAfter, int closableAfter) {
        super(wm.windows.isEmpty() ? null : (BrowserWindow) wm.windows.lastElement(), wm.res.str("about.title"), modal);
        Resources res = wm.res;
        JLabel text = new JLabel(res.str(textKey), res.icon("about.image"), SwingConstants.CENTER);
        text.setHorizontalTextPosition(SwingConstants.CENTER);
        text.setVerticalTextPosition(SwingConstants.BOTTOM);
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        ok = new JButton(res.str("button.ok"));
        ok.addActionListener(this);
        JPanel buttons = new JPanel();
        buttons.add(ok);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // While the closableAfter timer is pending, the close box does nothing.
        setDefaultCloseOperation(closableAfter > 0 ? DO_NOTHING_ON_CLOSE : DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(getOwner());
        if (closableAfter > 0) {
            ok.setEnabled(false);
            // After closableAfter seconds, the button and the close box both start working.
            start(closableAfter, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ok.setEnabled(true);
                    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                }
            });
        }
        // With closeAfter 5 and closableAfter 2, the button works from 2 s on and the dialog
        // disposes itself at 5 s.
        if (closeAfter > 0) start(closeAfter, this);
    }

    private static void start(int seconds, ActionListener l) {
        // One-shot: the listener runs once on the event thread after seconds x 1000 ms.
        Timer t = new Timer(seconds * 1000, l);
        t.setRepeats(false);
        t.start();
    }

    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
