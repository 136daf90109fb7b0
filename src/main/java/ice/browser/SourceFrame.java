package ice.browser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows the source text of a page (null shows nothing) in a read-only window of its own.
 */
class SourceFrame extends Frame
{
  SourceFrame( char[] source, String encoding)
  {
    // The encoding, when known, appears only in the title; the text is already characters.
    super( encoding==null ? "Page Source" : "Page Source (" + encoding + ")");
    TextArea text = new TextArea( source==null ? "" : new String(source), 30, 80);
    text.setEditable( false);
    text.setFont( new Font( "Monospaced", Font.PLAIN, 12));
    add( text, BorderLayout.CENTER);
    addWindowListener( new WindowAdapter() {
      public void windowClosing( WindowEvent e) {
        // Frees only this window; each constructor call opens a window of its own.
        dispose();
      }
    });
    pack();
    setVisible( true);
  }
}
