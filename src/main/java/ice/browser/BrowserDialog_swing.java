/*
 * Swing twin of BrowserDialog, with the same sizing, placement, title updates and closing, but the
 * panel lives in the JDialog's content pane and no owner frame is passed.
 */
package ice.browser;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Swing window of a viewport opened as a dialog: the viewport's panel only, titled by its
 * document. It shows itself; closing it closes the viewport.
 */
class BrowserDialog_swing extends JDialog implements PropertyChangeListener
{
  private StormBase base;
  private String viewportId;
  private JPanel panel;

  BrowserDialog_swing( StormBase b, Viewport viewport)
  {
    setTitle( viewport.getName());
    base = b;
    viewportId = viewport.getId();
    panel = new JPanel( new BorderLayout(0,0));
    getContentPane().add( panel, BorderLayout.CENTER);
    base.addPropertyChangeListener( this, viewportId);
    // Without DO_NOTHING_ON_CLOSE the dialog would hide itself on close; here only the window
    // listener acts, asking the base to close the viewport.
    setDefaultCloseOperation( DO_NOTHING_ON_CLOSE);
    addWindowListener( new WindowAdapter() {
      public void windowClosing( WindowEvent e) {
        base.closeViewport( viewportId);
      }
    });
    ViewportGuiParams params = viewport.getGuiParams();
    // Same rule as the AWT dialog: a negative size falls back to Main.reqWidth or Main.reqHeight,
    // otherwise 4 and 28 pixels are added for the frame.
    setSize( params.width>=0 ? params.width+4 : Main.reqWidth,
             params.height>=0 ? params.height+28 : Main.reqHeight);
    if (params.left>=0 && params.top>=0)
      setLocation( params.left, params.top);
    setResizable( params.resizable);
    setVisible( true);
  }

  JPanel getPanel()
  {
    return panel;
  }

  public void propertyChange( PropertyChangeEvent e)
  {
    if (e.getPropertyName()=="title" && ((Viewport)e.getSource()).getId().equals(viewportId))
      setTitle( (String)e.getNewValue());
  }
}
