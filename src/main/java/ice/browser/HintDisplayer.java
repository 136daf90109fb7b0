package ice.browser;

import ice.storm.Hint;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.util.Enumeration;
import java.util.Vector;

// shows a hint once per host/content type pair through the scripter callback's alert

public class HintDisplayer
{
  // simple class for holding information about hosts
  static class HostHistory
  {
    String host;
    String content;
    /**
     * This overloads equals and does not override it, so isNew walks the list and compares each
     * entry itself. A null host or content matches only another null.
     */
    boolean equals(HostHistory hh)
      {
        if (java.util.Objects.equals(host, hh.host)&&java.util.Objects.equals(content, hh.content))
          return true;
        return false;
      }
    HostHistory(String h, String c)
      {
        host = h;
        content = c;
      }
  }

  // list of host/content pairs
  private static Vector history = null;
  
  /**
   * Returns true and records the pair the first time it is seen, and false for repeats. The list
   * is static, shared by all viewports, and only grows.
   */
  private static boolean isNew(HostHistory hist)
    {
      if (null!=history)
        {
          for (Enumeration elements=history.elements(); elements.hasMoreElements();)
            {
              if (((HostHistory)elements.nextElement()).equals(hist))
                return false;
            }
          history.addElement(hist);
          return true;
        }
      else
        {
          history = new Vector();
          history.addElement(hist);
          return true;
        }
    }

  public static void display(Hint hint, StormBase b, Viewport view)
  {
    String loc = hint.getLocation();
    String host = b.getUrlMaster().getHost(loc);
    HostHistory hist = new HostHistory(host, hint.getContentType());
    // Each host/content-type pair is reported once per run.
    if (!isNew(hist))
      return;
    String s = "A problem has occured with the following content:\n\n";
    s += formatLine("Description", hint.getCustomDescription());
    s += formatLine("Location", loc);
    s += formatLine("Content type", hint.getContentType());
    s += formatLine("File", b.getUrlMaster().getPath(loc));
    s += "\nThis information will not be displayed again for this host.";
    s += "\nPlease click 'OK' to continue.";
    b.getScripterCallback().scriptAlert( view, s);
  }
  
  /**
   * A null or empty value drops the whole line from the message.
   */
  private static String formatLine(String field, String value)
  {
    if (value==null||value.equals(""))
      return "";
    return field+": "+value+"\n";
  }
}
