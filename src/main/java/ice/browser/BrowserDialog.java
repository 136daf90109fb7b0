/*
 * Gives a viewport opened as a dialog an AWT window owned by the main browser frame. The
 * viewport's content is not added here: the caller places it in the panel that getPanel returns.
 * The dialog registers for that viewport's property changes so its title follows the document, and
 * closing the window asks the base to close the viewport.
 */
package ice.browser;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Window of a viewport opened as a dialog (ViewportGuiParams.dialog): the viewport's panel only,
 * titled by its document. It shows itself; closing it closes the viewport.
 */
class BrowserDialog extends Dialog implements PropertyChangeListener
{
  private StormBase base;
  private String viewportId;
  private Panel panel;

  BrowserDialog( StormBase b, Viewport viewport)
  {
    super( BrowserFrame.theFrame, viewport.getName(), false);
    base = b;
    viewportId = viewport.getId();
    panel = new Panel( new BorderLayout(0,0));
    add( panel, BorderLayout.CENTER);
    base.addPropertyChangeListener( this, viewportId);
    addWindowListener( new WindowAdapter() {
      public void windowClosing( WindowEvent e) {
        base.closeViewport( viewportId);
      }
    });
    ViewportGuiParams params = viewport.getGuiParams();
    // A negative width or height means unset and falls back to the browser's requested size;
    // otherwise a margin is added for the window frame, so a width of 400 gives 404 and a height
    // of 300 gives 328.
    setSize( params.width>=0 ? params.width+4 : Main.reqWidth,
             params.height>=0 ? params.height+28 : Main.reqHeight);
    if (params.left>=0 && params.top>=0)
      setLocation( params.left, params.top);
    setResizable( params.resizable);
    setVisible( true);
  }

  Panel getPanel()
  {
    return panel;
  }

  public void propertyChange( PropertyChangeEvent e)
  {
    if (e.getPropertyName()=="title" && ((Viewport)e.getSource()).getId().equals(viewportId))
      setTitle( (String)e.getNewValue());
  }
}
