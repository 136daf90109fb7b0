package ice.browser;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.ICEException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;

/**
 * A callback that provides inline error message to the user upon load failure
 *
 * Upon receiving the propertyChangeEvent for "contentLoading" with newValue equal
 * to 'error', this propertyChangeListener will attempt to extract the source of
 * the exception and the exception message and deliver an html page containing the
 * message to the viewport whose load failed, the user's or one of its frames.
 *
 */
class InlineErrorHandler implements PropertyChangeListener
{
  StormBase theBase = null;
  Viewport  theViewport = null;

  /**
   * A constructor taking the base used for rendering
   * and the viewport whose failed loads, and its frames', get an error page
   */
  public InlineErrorHandler( StormBase base, Viewport v)
  {
    theBase = base;
    theViewport = v;
  }

  /**
   * A single method that will extract error message from loader and create
   * and load a suitable html error message page to the target viewport.
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    if (e.getPropertyName().equals("contentLoading") &&
        e.getNewValue().equals("error"))
      {
        // For this event the loader that failed arrives as the old value.
        ContentLoader loader = (ContentLoader)e.getOldValue();

        Exception cause = loader.getException();
        // Only ICEException failures produce an error page; any other failure leaves the viewport
        // as it is.
        if (cause instanceof ICEException)
          {
            ICEException iceException = (ICEException)cause;

            // extract error message and construct html error page
            String theErrorMessage = iceException.toString().replace("&", "&amp;").replace("<", "&lt;");
            // The page is the exception text, its markup escaped, wrapped in HTML tags. It is
            // encoded with the platform default charset and rendered into the viewport that failed.
            String htmlMessage = "<HTML>"+theErrorMessage+"</HTML>";
            ByteArrayInputStream errorStream = new ByteArrayInputStream(htmlMessage.getBytes());
            ContentLoader errorLoader = new ContentLoader(null, errorStream, null);

            theBase.renderContent( errorLoader, ((Viewport)e.getSource()).getId());
          }
      }
  }
}
