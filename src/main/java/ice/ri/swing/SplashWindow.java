/*
 * Shows an undecorated window with the "splash.text" label over the "splash.image" icon, centred
 * on the first browser window if one exists. It disposes itself on a mouse click or when a
 * one-shot Swing timer fires, whichever comes first.
 */
package ice.ri.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The start-up image over the first window, with the program's name; it goes after a few seconds
 * or on a click.
 */
final class SplashWindow extends JWindow implements ActionListener {

    SplashWindow(WindowManager wm) {
        // With no windows yet the splash has no owner, and setLocationRelativeTo(null) centres it
        // on the screen.
        super(wm.windows.isEmpty() ? null : (BrowserWindow) wm.windows.firstElement());
        JLabel l = new JLabel(wm.res.str("splash.text"), wm.res.icon("splash.image"), SwingConstants.CENTER);
        l.setHorizontalTextPosition(SwingConstants.CENTER);
        l.setVerticalTextPosition(SwingConstants.BOTTOM);
        l.setBorder(BorderFactory.createLineBorder(java.awt.Color.gray));
        getContentPane().add(l);
        pack();
        setLocationRelativeTo(getOwner());
        l.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                dispose();
            }
        });
        // splash.seconds must hold a whole number, and the timer takes milliseconds, so 3 gives
        // 3000.
        Timer t = new Timer(Integer.parseInt(wm.res.str("splash.seconds")) * 1000, this);
        t.setRepeats(false);
        t.start();
    }

    public void actionPerformed(ActionEvent e) {
        dispose();
    }
}
