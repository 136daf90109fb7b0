/*
 * Gives toolkit-specific callbacks shared handling of viewport and script events. Script alerts,
 * confirms, prompts, close requests, long-running-script checks and error reports all end in three
 * abstract dialog methods that each subclass supplies. init must be called with the StormBase
 * before the base field is used, since code in this package reaches the base through that field.
 */
package ice.browser;

import ice.debug.Debug;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;
import ice.util.Defs;

import java.awt.Container;

public abstract class CallbackImplBase implements ViewportCallback, ScripterCallback
{
  /**
   * False unless set elsewhere; while it is false, script errors are only traced and never shown
   * in a dialog.
   */
  boolean reportScriptExceptions;
  StormBase base;

  public void init( StormBase base)
  {
    this.base = base;
  }

  public void processViewportMessage( Viewport view, String messageName,
                                      Object addArg, Object value)
  {}

  public boolean allowScriptClose( Viewport vp, boolean openedByScript)
  {
    // Only a window the script did not open needs the user's consent; a script-opened window
    // closes without asking.
    if (!openedByScript)
      return showConfirmation( vp, "Script Request Conformation",
                               "Close the window as requested by script code?");
    return true;
  }

  public long getMaxScriptRunningTime()
  {
    // Read from the ice.scripters.timelimit system property, with 5*1000 as the fallback.
    return Defs.sysPropertyInt("ice.scripters.timelimit", 5*1000);
  }

  public boolean interruptLongRunningScript( Viewport vp, long scriptRunningTime)
  {
    return showConfirmation( vp, "Script Problem",
              "Long running script is detected (run time = "+scriptRunningTime+" ms). Terminate it?");
  }


  public void reportScriptError( Viewport vp, boolean justWarning,
                                 String errorMessage,
                                 String url, int lineNumber,
                                 String lineSource, int lineOffset)
  {
    String title = justWarning ? "SCRIPT WARNING" : "SCRIPT ERROR";
    StringBuffer sb = new StringBuffer();
    sb.append( url);
    sb.append( ':');
    sb.append( lineNumber+1);
    sb.append( ':');
    sb.append( lineOffset);
    sb.append( ": ");
    sb.append( errorMessage);
    // With source text, the source line follows the header and then a marker line: lineOffset 3
    // gives two dots and a caret under the third character, and an offset of 1 or less gives a
    // caret alone.
    if (lineSource!=null) {
      sb.append( '\n');
      sb.append( lineSource);
      sb.append( '\n');

      // marker line pointing at the error column
      for (int i=0; i<lineOffset-1; i++)
        sb.append( '.');
      sb.append( '^');
    }

    String message = sb.toString();

    if (Debug.trace)
      Debug.trace( title+": "+message);
    if (reportScriptExceptions) {
      showMessage( vp, title, message);
    }
  }



  public void scriptAlert( Viewport vp, String msg)
  {
    showMessage( vp, "Script Alert", msg);
  }


  public boolean scriptConfirm( Viewport vp, String msg)
  {
    return showConfirmation( vp, "Script Confirm", msg);
  }

  public String scriptPrompt( Viewport vp, String msg, String defVal)
  {
    return showPrompt( vp, "Script Prompt", msg, defVal);
  }


  /**
   * Printing is not carried out; the call is only traced.
   */
  public void scriptPrint( Viewport view)
  {
  if (Debug.trace)
      Debug.trace("window.print is called from script");
  }

  abstract void showMessage( Viewport vp, String title, String message);
  abstract boolean showConfirmation( Viewport vp, String title, String message);
  abstract String showPrompt( Viewport vp, String title, String message, String defaultValue);
  public abstract void disposeTopLevelContainer( Viewport viewport);
  public abstract Container createTopLevelContainer( Viewport vp);
}
