/*
 * Shows the raw text of a browser window's current page in a window of its own. The constructor
 * takes the location and a charset from the parent's content type. It shows an empty, read-only,
 * monospaced window at once and starts a daemon thread. That thread's run fetches the page again
 * and hands the text to the event thread. The area stays empty until the fetch ends, and a failed
 * fetch leaves the exception's text in it.
 */
package ice.ri.swing;

import ice.debug.Debug;
import ice.util.encoding.CharIO;

import java.awt.Font;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The source text of the page of a window, read again from its location with the page's
 * charset, in a read-only window of its own.
 */
final class SourceWindow extends JFrame implements Runnable {
    private String location, charset;
    JTextArea text = new JTextArea(30, 80);

    SourceWindow(BrowserWindow parent) {
        location = parent.getCurrentLocation();
        String type = parent.contentType;
        int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        // The charset is everything after "charset=", with quotes blanked and trimmed: for
        // text/html; charset="UTF-8" the index plus 8 starts at the quote and gives UTF-8. With no
        // content type or no charset parameter, CharIO's default encoding is used.
        charset = i < 0 ? CharIO.getDefaultEncoding() : type.substring(i + 8).replace('"', ' ').trim();
        setTitle(parent.res.format("source.title", location));
        text.setEditable(false);
        text.setFont(new Font("Monospaced", Font.PLAIN, 12));
        getContentPane().add(new JScrollPane(text));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
        // The thread is a daemon, so a fetch still running never keeps the program alive, and the
        // frame is already visible while it loads.
        Thread t = new Thread(this, "SourceWindow");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        final StringBuffer sb = new StringBuffer();
        try {
            InputStream in = new URL(location).openStream();
            try {
                Reader r = CharIO.createInputStreamReader(in, charset);
                // Where CharIO gives no reader for the page's charset, the default encoding is
                // tried instead.
                if (r == null) r = CharIO.createInputStreamReader(in, CharIO.getDefaultEncoding());
                char[] buf = new char[8192];
                // Reads in 8192-char chunks until read returns 0 or less.
                for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            if (Debug.ex) Debug.ex(e);
            // The error's text becomes the content, so the window shows why there is no source.
            sb.append(e);
        }
        // The Swing area is only touched on the event thread, and caret 0 shows the top of the
        // text rather than its end.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                text.setText(sb.toString());
                text.setCaretPosition(0);
            }
        });
    }
}
