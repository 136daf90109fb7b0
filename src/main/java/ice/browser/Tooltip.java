package ice.browser;

import ice.storm.StormBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Shows the title attribute of the element under the mouse in a small bordered window. It
 * listens to "mouseover" and "mouseout" of the documents.
 */
public class Tooltip implements EventListener
{
  private Window window;
  private MultiLabel label;
  private StormBase base;

  public Tooltip( Frame owner, StormBase base)
  {
    this.base = base;
    window = new Window( owner);
    label = new MultiLabel();
    label.setMaxChars( 60);
    window.setBackground( new Color( 255, 255, 225));
    window.add( label, BorderLayout.CENTER);
  }

  public void handleEvent( Event evt)
  {
    String title = null;
    // Any other type, "mouseout" included, leaves the title null, which hides the window.
    if ("mouseover".equals( evt.getType())) {
      // the nearest element with a title, from the target up
      for (Node n = (Node)evt.getTarget(); n!=null && title==null; n = n.getParentNode()) {
        if (n instanceof Element) {
          title = ((Element)n).getAttribute( "title");
          // DOM getAttribute returns an empty string for a missing attribute; empty counts as no
          // title, so the walk goes on to the parent.
          if (title!=null && title.length()==0)
            title = null;
        }
      }
    }
    final String text = title;
    // Showing and hiding go through the base's event-thread runner with no delay; the text is
    // captured as a final for the runnable.
    base.runOnEventThreadLater( new Runnable() {
      public void run() {
        show( text);
      }
    }, 0);
  }

  private void show( String text)
  {
    if (text==null) {
      window.setVisible( false);
      return;
    }
    label.setText( text, true);
    window.pack();
    // The pointer is read when the runnable runs; the window goes 8 pixels right of and 18 below
    // it.
    Point p = MouseInfo.getPointerInfo().getLocation();
    window.setLocation( p.x+8, p.y+18);
    window.setVisible( true);
  }
}
