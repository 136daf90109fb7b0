package ice.browser;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.ThePilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of "dom:NAME" URLs: the DOM tree of the HTML document shown in the viewport with
 * that name or id, as plain text.
 */
public class DOMHandler extends URLStreamHandler
{
  /**
   * Must be set before any dom: URL is read, since getInputStream looks up viewports through it.
   */
  public static StormBase base;

  protected URLConnection openConnection( URL u)
  {
    return new URLConnection( u) {
      // Nothing to open; content is built anew on each getInputStream call.
      public void connect() {}

      public String getContentType() {
        return "text/plain";
      }

      public InputStream getInputStream() throws IOException {
        Viewport v = base.findViewportByName( url.getPath());
        // An unknown name, or a viewport whose pilot is not ThePilot, reads as a missing file.
        if (v==null || !(v.getPilot() instanceof ThePilot))
          throw new FileNotFoundException( url.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole tree is printed into memory first, then served as bytes.
        new ParseTreePrinter( out, (DDocument)((ThePilot)v.getPilot()).getDocument()).run();
        return new ByteArrayInputStream( out.toByteArray());
      }
    };
  }
}
