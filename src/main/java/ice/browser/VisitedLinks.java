package ice.browser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

/**
 * Records each location a viewport shows ("location" events of all viewports).
 */
public class VisitedLinks implements PropertyChangeListener
{
  /**
   * Shared by all instances; each key is a location value mapped to TRUE.
   */
  public static Hashtable visited = new Hashtable();

  public void propertyChange( PropertyChangeEvent e)
  {
    // Null locations are skipped, since a Hashtable takes no null key.
    if ("location".equals(e.getPropertyName()) && e.getNewValue()!=null)
      visited.put( e.getNewValue(), Boolean.TRUE);
  }
}
