package ice.browser;

import ice.ri.common.print.awt.PrintPreviewDialog;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;
import ice.storm.print.StormPageFormat;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyVetoException;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Callback implementation for the Swing browser: hosts browser frames as
 * internal frames on a desktop pane, creates dialogs for new viewports and
 * shows modal message, confirmation and prompt dialogs.
 */

public class MyCallback_swing extends CallbackImplBase
  implements ActionListener, WindowListener
{

  // OK and CANCEL button text. Change for internationalization.
  public String okText = "Ok";
  public String cancelText = "Cancel";

  /**
   * Maps viewport id to a BrowserFrame_swing or BrowserDialog_swing. Unlike the AWT callback,
   * emptying it does not exit; only closing the main frame does.
   */
  private Hashtable windows=new Hashtable();

  private JFrame frame;
  private JDesktopPane desktop;
  private JButton gc;
  private JButton info;
  private JButton viewDOM;
  private JButton printBut;
  private JLabel stats;

  private StormPageFormat stormPageFormat;

  boolean reportScriptExceptions;

  // action ids for the buttons of the modal dialogs

  static final int ACTION_CLOSE=1;
  static final int ACTION_SET_TRUE=2;

  /**
   * Builds and shows the main window at once. Browser frames later become internal frames on the
   * desktop pane.
   */
  public MyCallback_swing() {
    frame = new JFrame("ICEbrowser (Swing)");
    frame.addWindowListener(this);
	
    desktop = new JDesktopPane();

    info = new JButton("Info");
    info.addActionListener(this);
    viewDOM = new JButton("View DOM");
    viewDOM.addActionListener(this);
    gc = new JButton("GC");
    gc.addActionListener(this);

    printBut = new JButton("print");
    printBut.addActionListener(this);

    stats = new JLabel("press gc to update", SwingConstants.RIGHT);

    stormPageFormat = new StormPageFormat();

    JPanel p = new JPanel();
    p.add(info);
    p.add(viewDOM);
    p.add(printBut);
    p.add(gc);
    p.add(stats);

    Container c = frame.getContentPane();
    c.setLayout(new BorderLayout());
    c.add(desktop, "Center");
    c.add(p, "South");

    frame.setSize(Main.reqWidth, Main.reqHeight);
    frame.setVisible(true);

  }

  // These methods identify which button was pressed
	
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if(src == gc) {
      // run the garbage collector twice before reporting memory usage
      System.gc(); System.gc();
      updateStats();
    }
    else if(src == info) {
      Dialog d = new ListDialog(frame, base);
      d.setVisible(true);
    }
    else if(src == viewDOM) {
      base.renderContent("dom:icemain0", null, "dom");
    }
    else if(src == printBut) {
      // View DOM and print both act on the viewport named "icemain0".
      Viewport view=base.findViewportByName("icemain0");
      PrintPreviewDialog d = new PrintPreviewDialog(frame, view, stormPageFormat);
      // Keeps the format returned by the dialog so the next preview starts from the last choice.
      stormPageFormat = d.showDialog();
    }
  }

  private void updateStats() {
    // Shifting by 10 turns bytes into kilobytes, and used memory is total minus free. For example,
    // total 65536k with free 16384k shows " mem: 49152k/65536k".
    int freeKb  = (int)(Runtime.getRuntime().freeMemory() >> 10);
    int totalKb  = (int)(Runtime.getRuntime().totalMemory() >> 10);
    int threads  = Thread.activeCount();
    String s = " mem: "+(totalKb - freeKb) + "k/"+totalKb+"k, threads: "+threads+"  ";
    stats.setText(s);
  }

  // these methods implement the WindowListener interface

  public void windowClosing(WindowEvent e) {
    // Exits even if internal browser frames or dialogs are still open.
    frame.setVisible(false);
    frame.dispose();
    Main.exit(base);
  }
  public void windowClosed     (WindowEvent ev) {}
  public void windowOpened     (WindowEvent ev) {}
  public void windowIconified  (WindowEvent ev) {}
  public void windowDeiconified(WindowEvent ev) {}
  public void windowActivated  (WindowEvent ev) {}
  public void windowDeactivated(WindowEvent ev) {}

  /**
   * create a top level container as part of a new viewport
   * @param viewport the viewport the new container belongs to
   */

  public Container createTopLevelContainer(Viewport viewport) {
    boolean dialogType=false;
    ViewportGuiParams params=viewport.getGuiParams();
    if(params!=null)
      dialogType=params.dialog;
    base.addPropertyChangeListener(new PopupErrorHandler(base, viewport), viewport.getId());
	
    if(dialogType) { 
      BrowserDialog_swing f = new BrowserDialog_swing(base, viewport);
      windows.put(viewport.getId(),f);
      return f.getPanel();
    } 
    else {
      // Frames get this callback, while dialogs get base.
      BrowserFrame_swing f = new BrowserFrame_swing(this, viewport);
      f.setTooltip(new Tooltip(frame, base));
      desktop.add(f);
      desktop.moveToFront(f);
      // The location and size are set before maximizing so the frame has a 640x480 bounds to
      // restore to. If the maximize is vetoed, it stays at that size at the origin.
      f.setLocation(0,0);
      f.setSize(640,480);
      try {
	f.setMaximum(true);
      }
      catch(PropertyVetoException ex) {
      }
      f.setVisible(true);

      windows.put(viewport.getId(),f);
      return f.getPanel();
    }
  }

  /**
   * close a top level container
   * @param viewport the viewport who's top level container will be closed
   */

  public void disposeTopLevelContainer(Viewport viewport) {
    Object o = windows.get(viewport.getId());

    // A missing id or an entry of another type is ignored.
    if(o instanceof BrowserFrame_swing) {
      BrowserFrame_swing w=(BrowserFrame_swing)o;

      windows.remove(viewport.getId());
      w.setVisible(false);
      w.dispose();
    }
    else if(o instanceof BrowserDialog_swing) {
      BrowserDialog_swing w=(BrowserDialog_swing)o;

      windows.remove(viewport.getId());
      w.setVisible(false);
      w.dispose();
    }
  }

  /**
   * A simple action for modal dialogs
   * There are only two actions: close (ACTION_CLOSE) and
   * set the result flag and close (ACTION_SET_TRUE)
   */

  private static final class Action implements ActionListener {

    private JDialog dialog;
    private int actionId;
    private Object result;
    
    Action(JDialog dialog,int actionId,Object result) {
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
    Container x = vp.getTopLevelContainer();
    if(x instanceof java.awt.Frame)
      return (Frame) x;
    // walk up to the top-most parent viewport
    Viewport vp_top = null;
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

  private JDialog createDialog(Frame top, String title) {
    // top may be null here because findFrame can fail; Swing then uses a shared hidden owner.
    // JDialog hides on close by default, so closing leaves the result flag false.
    return new JDialog(top, title, true); // is always modal
  }

  /** 
   * will center dialog on the top of the frame and adjust size
   */

  private void packAndShow(JDialog d, Frame f) {
    d.pack();

    // With no frame, the dialog keeps its default position.
    if(f!=null) {
      Point p=f.getLocation();
      Dimension fd=f.getSize();
      Dimension dd=d.getSize();
      int x=p.x+(fd.width-dd.width)/2;
      if(x<0)
	x=0;
      int y=p.y+(fd.height-dd.height)/2;
      if(y<0)
	y=0;
      d.setLocation(x,y);
    }
    d.show();
    d.dispose(); // release the dialog's native resources
  }

  /**
   * show a simple informative message - need to position
   * buttons and labels
   */

  void showMessage(Viewport vp, String title, String message) {
    // Unlike the AWT callback, a missing frame does not suppress the dialog.
    Frame f = findFrame(vp);

    JDialog dlg   = createDialog(f, title);

    JPanel body = new JPanel();
    body.add(new MultiLabel(message, 100));

    JButton btn_ok = new JButton(okText);
    btn_ok.addActionListener(new Action(dlg,ACTION_CLOSE,null));

    Container content = dlg.getContentPane();

    content.add(body,    "North");
    content.add(btn_ok,  "South");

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
    
    JDialog dlg = createDialog(f, title);

    JPanel body = new JPanel();
    body.add(new MultiLabel(message, 100));

    JButton btn_ok     = new JButton(okText);
    btn_ok.addActionListener(new Action(dlg,ACTION_SET_TRUE,result));
    JButton btn_cancel = new JButton(cancelText);
    btn_cancel.addActionListener(new Action(dlg,ACTION_CLOSE,null));

    JPanel buttons = new JPanel();
    buttons.add(btn_ok);
    buttons.add(btn_cancel);

    Container content = dlg.getContentPane();

    content.add(body, "North");
    content.add(buttons, "South");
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

    JDialog dlg = createDialog(f, title);

    JPanel body = new JPanel();
    body.setLayout(new GridLayout(2,1));
    body.add(new MultiLabel(message, 100));
    JTextField text = new JTextField(defaultValue, 30);
    // Pressing Enter in the field accepts, the same as OK.
    text.addActionListener(new Action(dlg,ACTION_SET_TRUE,result));

    body.add(text);
    JButton btn_ok     = new JButton(okText);
    btn_ok.addActionListener(new Action(dlg,ACTION_SET_TRUE,result));
    JButton btn_cancel = new JButton(cancelText);
    btn_cancel.addActionListener(new Action(dlg,ACTION_CLOSE,null));

    JPanel buttons = new JPanel();
    buttons.add(btn_ok);
    buttons.add(btn_cancel);

    Container content = dlg.getContentPane();

    content.add(body, "North");
    content.add(buttons, "South");
    packAndShow(dlg, f);
    // Cancel or closing returns defaultValue and discards any typed text.
    return result[0] ? text.getText() : defaultValue;
  }
}
