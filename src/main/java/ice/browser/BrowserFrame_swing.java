/*
 * Wraps one browser viewport in a closable, resizable Swing internal frame, with a location field
 * along the bottom and an empty panel in the center. The frame listens to the shared StormBase for
 * property changes of its viewport. Title and location events update the frame, hint events pop up
 * a notice, and the end of a pilot load hooks the tooltip onto the page. Pressing Enter in the
 * field sends a load request back through the base, and closing the frame asks the base to close
 * the viewport. setTooltip must run before a page finishes loading for that page to get tooltip
 * listeners.
 */
package ice.browser;

import ice.pilots.html4.ThePilot;
import ice.storm.Hint;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

class BrowserFrame_swing extends JInternalFrame
                    implements ActionListener, PropertyChangeListener, InternalFrameListener
{
  private MyCallback_swing master;
  private String viewportId;
  private JTextField loc;
  private JPanel panel;
  /**
   * Last location reported for this frame's own viewport; it is put back into the field after a
   * load aimed at another viewport, and it is null until the first location event.
   */
  private String prevLoc;
  private Tooltip tooltip;


  BrowserFrame_swing( MyCallback_swing master, Viewport viewport)
  {
    // The four flags make the frame resizable, closable, maximizable and iconifiable, with the
    // viewport's name as its first title.
    super( viewport.getName(), true, true, true, true);
    this.master = master;
    viewportId = viewport.getId();
    addInternalFrameListener(this);
    getContentPane().setLayout( new BorderLayout());
    // Registering under this viewport's id is what routes title, location, hint and loading events
    // to propertyChange.
    master.base.addPropertyChangeListener( this, viewportId);
    loc = new JTextField("", 30);
    loc.setBackground(Color.white);
    loc.setForeground(Color.black);
    loc.addActionListener( this);

    panel = new JPanel();

    getContentPane().add( loc, BorderLayout.SOUTH);
    getContentPane().add( panel, BorderLayout.CENTER);
  }

  void setTooltip( Tooltip t)
  {
    tooltip = t;
  }

  JPanel getPanel()
  {
    return panel;
  }

  public void actionPerformed( ActionEvent e)
  {
    Object src = e.getSource();
    if (src==loc) {
      String vname = viewportId;
      String text = loc.getText();
      // "viewport|url" targets another viewport
      int pipeIndex = text.indexOf('|');
      // An entry like "side|/tmp/a.html" loads into the viewport named side instead of this one.
      if (pipeIndex>=0) {
        vname = text.substring(0, pipeIndex);
        text = text.substring(pipeIndex+1);
      }
      int colon = text.indexOf(':');
      if (colon<0) {
        int slash = text.indexOf('/');
        if (slash==0) {
          text = "file://localhost"+text;
        } else {
          text = "http://"+text;
        }
      }

      master.base.renderContent( text, null, vname);
      // The field shows only this frame's viewport, so after a load is sent elsewhere it goes back
      // to the last location reported here.
      if (!vname.equals(viewportId))
        loc.setText(prevLoc);
    }
  }

  public void propertyChange( PropertyChangeEvent e)
  {
    Viewport v = (Viewport)e.getSource();
    boolean isMyView = v.getId().equals(viewportId);

    String name = e.getPropertyName();
    // Hints are shown for any source viewport, while title and location changes are applied only
    // when the event comes from this frame's viewport.
    if (name=="hint") {
      Hint hint = (Hint) e.getNewValue();
      HintDisplayer.display( hint, master.base, v);
    } else if (name=="title") {
      if (isMyView) {
        String val = (String) e.getNewValue();
        setTitle( "ICEbrowser - "+val);
      }
    } else if (name=="location") {
      if (isMyView) {
        String val = (String) e.getNewValue();
        loc.setText( val);
        // Read back from the field so that prevLoc holds exactly what the field shows.
        prevLoc = loc.getText();
      }
    } else if (name=="pilotLoading") {
      String val = (String) e.getNewValue();
      // Tooltip listeners are attached each time a load ends, but only when a tooltip was set and
      // the viewport's pilot is a ThePilot.
      if (val=="end" && tooltip!=null) {
        Pilot pilot = v.getPilot();
        if (pilot instanceof ThePilot) {
          ThePilot thePilot = (ThePilot) pilot;
          thePilot.addPersistentDOMEventListener("mouseover", tooltip, true);
          thePilot.addPersistentDOMEventListener("mouseout", tooltip, true);
        }
      }
    }
  }

  public void internalFrameActivated(InternalFrameEvent e)
    {}
  public void internalFrameClosed(InternalFrameEvent e)
    {}
  /**
   * Closing the frame also closes the viewport in the base, so both go away together.
   */
  public void internalFrameClosing(InternalFrameEvent e)
  {
    master.base.closeViewport(viewportId);
  }
  public void internalFrameDeactivated(InternalFrameEvent e)
    {}
  public void internalFrameDeiconified(InternalFrameEvent e)
    {}
  public void internalFrameIconified(InternalFrameEvent e)
    {}
  public void internalFrameOpened(InternalFrameEvent e)
    {}

}
