/*
 * Shows a plain-text document. setContent decodes the loaded bytes into a string and puts it in
 * the read-only area that getComponent builds lazily, either AWT or Swing. zoomChanged sets a
 * monospaced font on that area, and createPrinter hands its current text to a TextPrinter.
 */
package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.util.encoding.CharIO;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.TextArea;
import java.io.Reader;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Shows text/plain, read with the charset of the content type (else the default encoding), in
 * a read-only text area: an AWT one, or a Swing one when the toolkit name is "swing".
 */
public class ThePilot extends Pilot {
    private Component component, textArea;

    public Component getComponent() {
        if (component == null) {
            if ("swing".equals(getStormBase().getComponentToolkitName())) {
                JTextArea a = new JTextArea();
                a.setEditable(false);
                textArea = a;
                component = new JScrollPane(a);
            } else {
                TextArea a = new TextArea();
                a.setEditable(false);
                component = textArea = a;
            }
            // Applies the current zoom, so a new area starts at the viewport's zoom.
            zoomChanged(getViewport().getZoom());
        }
        return component;
    }

    public void setContent(ContentLoader loader) throws Exception {
        String type = loader.getContentType();
        int i = type.toLowerCase().indexOf("charset=");
        Reader r = CharIO.createInputStreamReader(loader.getInputStream(),
                                                  i < 0 ? null : type.substring(i + 8).replace('"', ' '));
        if (r == null) {
            // A null reader from the first attempt falls back to the default encoding, asking the
            // loader for its input stream a second time.
            r = CharIO.createInputStreamReader(loader.getInputStream(), CharIO.getDefaultEncoding());
        }
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[8192];
        // Reads 8192-character chunks until end of stream or a stop, reporting the number of
        // characters read so far as progress.
        for (int n; !loader.isStopped() && (n = r.read(buf)) > 0; ) {
            sb.append(buf, 0, n);
            fireProgress(loader, sb.length(), null);
        }
        // A stopped load leaves the area's previous text as it was.
        if (loader.isStopped()) return;
        final String text = sb.toString();
        getViewport().firePropertyChange("title", null, fileName(loader));
        // invokeAndWait sets the text on the event thread and returns only when that is done. The
        // caret goes back to 0 so the view starts at the top.
        EventQueue.invokeAndWait(() -> {
            if (textArea instanceof TextArea) {
                ((TextArea) textArea).setText(text);
                ((TextArea) textArea).setCaretPosition(0);
            } else {
                ((JTextComponent) textArea).setText(text);
                ((JTextComponent) textArea).setCaretPosition(0);
            }
        });
    }

    /** A printer of the text shown, or null before there is a text area. */
    public StormPrinter createPrinter() {
        if (textArea == null) return null;
        return new TextPrinter(textArea instanceof TextArea ? ((TextArea) textArea).getText()
                               : ((JTextComponent) textArea).getText());
    }

    public void zoomChanged(int zoom) {
        // 256 is 100 %: zoom 512 gives 24 pt and 128 gives 6 pt, and any zoom up to 106 is held at
        // 4 pt.
        if (textArea != null) textArea.setFont(new Font("Monospaced", Font.PLAIN, Math.max(4, 12 * zoom / 256)));
    }
}
