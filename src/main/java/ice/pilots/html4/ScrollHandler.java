/*
 * Moves the document pane's scroll position, either by a key code or to given coordinates; both
 * methods return false when there is no pane and true otherwise.
 */
package ice.pilots.html4;

import ice.storm.DocPane;
import java.awt.event.KeyEvent;

public class ScrollHandler 

{
  ThePilot pilot = null;

  ScrollHandler(ThePilot thePilot)
  {
    pilot = thePilot;
  }

  /**
   * End keeps x and aligns the view's bottom with the document's; page keys move by the pane
   * height, arrows by 20 pixels. Values are passed unbounded, e.g. scrollY 100 and Page Up on a
   * 500-pixel pane give -400, and any other key gives (0, 0).
   */
  public boolean scrollRequest(int howToScroll)
  {
    DocPane docPane = pilot.getDocPane();
    if ( docPane == null )
      return false;

    int scrollX = docPane.getScrollX();
    int scrollY = docPane.getScrollY();
    int viewHeight = docPane.getPaneHeight();
    int docHeight = pilot.getView().getHeight();
    int newx = 0, newy = 0;

    switch ( howToScroll ) {

    case KeyEvent.VK_END :
      newx = scrollX;
      newy = docHeight - viewHeight;
      break;

    case KeyEvent.VK_HOME :
      newx = 0;
      newy = 0;
      break;
      
    case KeyEvent.VK_PAGE_UP :
      newx = scrollX;
      newy = scrollY - viewHeight;
      break;

    case KeyEvent.VK_PAGE_DOWN :
      newx = scrollX;
      newy = scrollY + viewHeight;
      break;

    case KeyEvent.VK_UP :
      newx = scrollX;
      newy = scrollY - 20;
      break;
      
    case KeyEvent.VK_DOWN :
      newx = scrollX;
      newy = scrollY + 20;
      break;
      
    case KeyEvent.VK_LEFT :
      newx = scrollX - 20;
      newy = scrollY;
      break;
      
    case KeyEvent.VK_RIGHT :
      newx = scrollX + 20;
      newy = scrollY;
      break;
    }
    docPane.setScrollPosition(newx, newy);
    return true;
  }

  /**
   * Takes the pane from the CSS layout, not from pilot.getDocPane.
   */
  boolean scrollRequest(int x, int y)
  {
    DocPane docPane = pilot.getCSSLayout().docPane;
    if ( docPane == null )
      return false;
    docPane.setScrollPosition(x, y);
    return true;
  }

}
