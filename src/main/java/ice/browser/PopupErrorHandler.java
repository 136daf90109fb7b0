/*
 * Reports content-loading failures as an alert on its viewport. When a "contentLoading" event's
 * new value is "error", it reads the ContentLoader passed as the old value and hands the
 * exception's text to the scripter callback's scriptAlert.
 */
package ice.browser;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.ICEException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This class handles errors encountered while loading content
 * by showing them in an alert.
 */

class PopupErrorHandler implements PropertyChangeListener
{
StormBase base = null;
Viewport theViewport = null;

public PopupErrorHandler(StormBase base, Viewport v)
{
this.base = base;
theViewport = v;
}

public void propertyChange(PropertyChangeEvent e)
{
if(e.getPropertyName().equals("contentLoading") &&
e.getNewValue().equals("error"))
{
ContentLoader loader = (ContentLoader)e.getOldValue();
Exception cause = loader.getException();
// Causes that are not ICEException, including null, show no alert.
if(cause instanceof ICEException)
{
ICEException ice = (ICEException)cause;
base.getScripterCallback().scriptAlert(theViewport, ice.toString());
}
}
}

}
