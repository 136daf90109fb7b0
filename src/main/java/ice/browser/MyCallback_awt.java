package ice.browser;

import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * Callback implementation for the AWT browser: creates browser frames and
 * dialogs for new viewports and shows modal message, confirmation and
 * prompt dialogs.
 */

public class MyCallback_awt extends CallbackImplBase {

  // OK and CANCEL button text. Change for internationalization.
  public String okText = "Ok";
  public String cancelText = "Cancel";

  /**
   * Maps viewport id to its BrowserFrame or BrowserDialog. Entries are added on creation and
   * removed on dispose, and the program exits once the map becomes empty.
   */
  protected Hashtable windows=new Hashtable();

  // action ids for the buttons of the modal dialogs
  
  static final int ACTION_CLOSE=1;
  static final int ACTION_SET_TRUE=2;

  /**
   * create a top level container as part of a new viewport
   * @param viewport the viewport the new container belongs to
   */

  public Container createTopLevelContainer(Viewport viewport) {
    boolean dialogType=false;
    ViewportGuiParams params=viewport.getGuiParams();
    if(params!=null)
      dialogType=params.dialog;
    base.addPropertyChangeListener(new InlineErrorHandler(base, viewport), viewport.getId());
    
    if(dialogType) { 
      // The dialog shows itself.
      BrowserDialog f = new BrowserDialog(base, viewport);
      windows.put(viewport.getId(),f);
      return f.getPanel();
    } 
    else {
      BrowserFrame f = new BrowserFrame(base, viewport);
      windows.put(viewport.getId(),f);
      f.setVisible(true);
      return f.getPanel();
    }
  }
  
  /**
   * close a top level container
   * @param viewport the viewport who's top level container will be closed
   */

  public void disposeTopLevelContainer(Viewport viewport) {
    Window w = (Window)windows.get(viewport.getId());
    if(w!=null) {
      windows.remove(viewport.getId());
      w.setVisible(false);
      w.dispose();
      
      // Main.exit runs only when a registered window was actually removed, so an unknown id never
      // ends the program.
      if(windows.isEmpty()) { // was this the last window?
	Main.exit(base);
      }
    }
  }

  /**
   * A simple action for modal dialogs
   * There are only two actions: close (ACTION_CLOSE) and
   * set the result flag and close (ACTION_SET_TRUE)
   */

  private static final class Action implements ActionListener {

    private Dialog dialog;
    private int actionId;
    private Object result;
    
    Action(Dialog dialog,int actionId,Object result) {
      this.dialog = dialog;
      this.actionId=actionId;
      this.result=result;
    }
    
    public void actionPerformed(ActionEvent e) {
      switch(actionId) {
      case ACTION_CLOSE:
	dialog.setVisible(false);
	break;
      case ACTION_SET_TRUE:
	((boolean[])result)[0]=true;
	dialog.setVisible(false);
	break;
      }
    }
  }

  /**
   * search for the top-level Frame object of an applet's viewport 
   */

  private Frame findFrame(Viewport vp) {
    Container x=vp.getTopLevelContainer();
    if(x instanceof java.awt.Frame)
      return (Frame) x;
    // walk up to the top-most parent viewport
    Viewport vp_top = null;
    // Leaves vp_top at the root viewport. It stays null when vp has no parent, and vp's own
    // container has already failed the Frame test.
    for (Viewport vp_parent = vp.getParent (); 
	 vp_parent != null; 
	 vp_parent = vp_top.getParent ()) {
      vp_top = vp_parent;
    }
    if(vp_top == null)
      return null;
    x = vp_top.getTopLevelContainer ();
    if(x instanceof java.awt.Frame)
      return (Frame) x;
    return null;
  }

  /**
   * create a modal dialog box with a title, parent
   * a main panel with a multi-line label and a horizontal button panel
   * the panel will be displayed in the middle of the background window
   * and the size of the dialog will be adjusted to the given strings
   */

  private Dialog createDialog(Frame top, String title) {
    // Because the dialog is modal, show() in packAndShow blocks until the dialog is hidden. That
    // is what lets callers read the result flag right after packAndShow.
    final Dialog dlg = new Dialog(top, title, true); // is always modal
	
    // Closing from the title bar only hides the dialog and leaves the result flag false, so it
    // counts as cancel.
    dlg.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
	dlg.setVisible(false);
      }
    });
    return dlg;
  }

  /** 
   * will center dialog on the top of the frame and adjust size
   */

  private void packAndShow(Dialog d, Frame f) {
    d.pack();
    
    Point p=f.getLocation();
    Dimension fd=f.getSize();
    Dimension dd=d.getSize();
    // Centres over the frame. For example, a frame at x=100 with width 800 and a dialog 300 wide
    // gives x=100+250=350. A dialog wider than a frame near the screen edge would go negative,
    // hence the clamp to 0.
    int x=p.x+(fd.width-dd.width)/2;
    if(x<0)
      x=0;
    int y=p.y+(fd.height-dd.height)/2;
    if(y<0)
      y=0;
    d.setLocation(x,y);
    d.show();
    // Only reached after the modal dialog has been hidden by a button or by closing.
    d.dispose(); // release the dialog's native resources
  }

  /**
   * show a simple informative message - need to position
   * buttons and labels
   */

  void showMessage(Viewport vp, String title, String message) {
    Frame f = findFrame(vp);
    // Without a frame the message is dropped silently.
    if(f==null)
      return;

    Dialog dlg   = createDialog(f, title);

    Panel body = new Panel();
    body.add(new MultiLabel(message, 100));

    Button btn_ok = new Button(okText);
    btn_ok.addActionListener(new Action(dlg,ACTION_CLOSE,null));

    dlg.add(body,    "North");
    dlg.add(btn_ok,  "South");

    packAndShow(dlg, f);
  }
  
  /**
   * ask the user to confirm something
   * 
   * @see ice.storm.Callback#showConfirmation
   */
  
  boolean showConfirmation(Viewport vp, String title, String message) {

    boolean[] result={false}; // used to return value
    Frame f = findFrame(vp);
    if(f==null)
      return false;
    
    Dialog dlg = createDialog(f, title);

    Panel body = new Panel();
    body.add(new MultiLabel(message, 100));

    Button btn_ok     = new Button(okText);
    btn_ok.addActionListener(new Action(dlg,ACTION_SET_TRUE,result));
    Button btn_cancel = new Button(cancelText);
    btn_cancel.addActionListener(new Action(dlg,ACTION_CLOSE,null));

    Panel buttons = new Panel();
    buttons.add(btn_ok);
    buttons.add(btn_cancel);

    dlg.add(body, "North");
    dlg.add(buttons, "South");
    packAndShow(dlg, f);
    return result[0];
  }
  
  /**
   * get a string input from a user
   * 
   * @see ice.storm.Callback#showPrompt
   */
  
  String showPrompt(Viewport vp, String title, String message, String defaultValue) {

    boolean result[]={false}; // used to return value

    Frame f = findFrame(vp);
    // Without a frame the result is "", not defaultValue.
    if(f==null)
      return "";

    final Dialog dlg = createDialog(f, title);

    Panel body = new Panel();
    body.setLayout(new GridLayout(2,1));
    body.add(new MultiLabel(message, 100));
    TextField text = new TextField(defaultValue, 30);
    // Pressing Enter in the field accepts, the same as OK.
    text.addActionListener(new Action(dlg,ACTION_SET_TRUE,result));

    body.add(text);
    Button btn_ok     = new Button(okText);
    btn_ok.addActionListener(new Action(dlg,ACTION_SET_TRUE,result));
    Button btn_cancel = new Button(cancelText);
    btn_cancel.addActionListener(new Action(dlg,ACTION_CLOSE,null));

    Panel buttons = new Panel();
    buttons.add(btn_ok);
    buttons.add(btn_cancel);

    dlg.add(body, "North");
    dlg.add(buttons, "South");
    packAndShow(dlg, f);
    // Cancel or closing the window returns defaultValue and discards any typed text.
    return result[0] ? text.getText() : defaultValue;
  }
}
