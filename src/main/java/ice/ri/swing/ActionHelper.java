/*
 * Maps browser buttons, menu items, bookmark entries and link-popup entries to browser actions.
 * Each control gets its own listener instance, fixed to an integer action id. Clicks arrive in
 * actionPerformed, which switches on the id and calls the owning BrowserWindow, its window manager
 * or its dialogs; bookmark and popup ids fall through to two helper methods. For back, forward,
 * stop and the logo, the instance also listens to property changes from the main viewport, which
 * it uses to enable the button or drive the activity throbber. The three-argument constructor
 * serves toolbar and menu ids, while forBookmark and forPopup build and attach the other two
 * kinds.
 */
package ice.ri.swing;

import ice.pilots.html4.ThePilot;
import ice.ri.common.print.swing.PageSetupDialog;
import ice.ri.common.print.swing.PrintPreviewDialog;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;
import ice.storm.print.jdk12.PageableDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

final class ActionHelper implements ActionListener, PropertyChangeListener {
    static final int BACK             = 1;
    static final int FORWARD          = 2;
    static final int RELOAD           = 3;
    static final int STOP             = 4;
	static final int PRINT_VIEWPORT   = 5;
    static final int OPEN_URL         = 6;
    static final int OPEN_FILE        = 7;
    static final int CACHE            = 8;
    static final int SET_HOME         = 9;
    static final int GOTO_HOME        = 10;
    static final int ENCODING         = 11;
    static final int QUIT             = 12;
	static final int SAVE_CURRENT     = 13;
    static final int NEW_WINDOW       = 14;
    static final int FONTS            = 15;
    static final int SOURCE           = 16;
    static final int CONSOLE          = 17;
    static final int CLOSE            = 18;
    static final int HELP_INDEX       = 19;
    static final int HELP_START       = 20;
    static final int HELP_USING       = 21;
    static final int ABOUT            = 22;
    static final int BOOKMARK_ADD     = 23;
    static final int BOOKMARK_MANAGE  = 24;
    static final int L_AND_F          = 25;
    static final int GOTO_LOGO        = 26;
    static final int MANAGE_COOKIES   = 27;
    static final int SEARCH           = 28;
    static final int GOTO_SEARCH      = 29;
    static final int GOTO_HELP        = 30;
    static final int DOM              = 31;
    static final int PRINT_PREVIEW    = 32;
    static final int PRINT_SETUP      = 33;
    static final int COPY             = 34;
    static final int PASTE            = 35;
    static final int EMULATION        = 36;
    
    /**
     * Bookmark and popup ids sit outside the toolbar range. The three-argument constructor rejects
     * them, so they must be created through forBookmark or forPopup.
     */
    static final int BOOKMARK_ITEM     = 100;
    
    static final int POPUP_OPEN_LINK       = 200;
    static final int POPUP_SAVE_LINK       = 201;
    static final int POPUP_BOOKMARK_LINK   = 202;
    static final int POPUP_CLIPBOARD_LINK  = 203;
    static final int POPUP_NEW_WND_LINK    = 204;
    
    /**
     * Action id chosen at creation and never changed; both listener callbacks switch on it.
     */
    int              id;
    BrowserWindow    parent;
    private AbstractButton  target;            // for PropertyListener
    /**
     * Set only by forBookmark, and read when a BOOKMARK_ITEM entry is clicked.
     */
    private Bookmark        bookmark_elem;
    /**
     * Set only by forPopup. Its popup link fields are read at click time, not when the helper is
     * built.
     */
    private MouseManager    popup_mouseManager;

    /**
     * Always throws, with the id followed by the reason as the message, such as "id 99 is not a
     * valid button id".
     */
    private static void throwBadId(int id, String reason) {
        throw new IllegalArgumentException("id " + id + reason);
    }

    /**
     * Leaves target null, which makes bookmark and popup helpers skip the focus transfer in
     * actionPerformed.
     */
    private ActionHelper(int id, BrowserWindow parent) {
        this.id = id;
        this.parent = parent;
    }

    /**
     * Collects the leaf viewports under the given one in depth-first order. A viewport with
     * children contributes only its descendants' leaves, and one without children contributes
     * itself, so the result is never empty. For a frameset of two frames whose second frame holds
     * two more, the result has three entries.
     */
    private Vector getViewports(Viewport viewport) {
        Vector viewports = new Vector();
        for(Viewport cViewport = viewport.getFirstChild() ; cViewport != null; cViewport = cViewport.getNextSibling()) {
            viewports.addAll(getViewports(cViewport));    
        }
        if(viewports.isEmpty())
            viewports.add(viewport);
        return viewports;
    }

    /**
     * Prints through a new PageableDocument with the print dialog shown; the caller still owns the
     * printer and disposes it afterwards.
     */
    private void print(StormPrinter printer) {
        PageableDocument printable = new PageableDocument(printer);
        printable.setPrintDialogVisible(true);            
        printable.print();
    }

    /**
     * Used for toolbar buttons and menu items. A valid id attaches this helper as the button's
     * action listener. Unknown ids, including bookmark and popup ids, throw before any listener is
     * added.
     */
    ActionHelper(int id, AbstractButton target, BrowserWindow parent)
            throws IllegalArgumentException   {
        this(id, parent);
        
        this.target = target;
        
        switch (id) {
        // Back, forward, stop and the logo also subscribe to viewport property events, so their
        // enabled state or the throbber can follow history and loading.
        case BACK:
            parent.mainview.addPropertyChangeListener(this);
            break;
        case FORWARD:
            parent.mainview.addPropertyChangeListener(this);
            break;
        case STOP:
            parent.mainview.addPropertyChangeListener(this);
            break;
        case GOTO_LOGO:
        	parent.mainview.addPropertyChangeListener(this);
        	break;
        // These ids only react to clicks and need no property listener.
        case RELOAD:
        case PRINT_VIEWPORT:
        case CLOSE:
        case NEW_WINDOW:
        case SET_HOME:
        case GOTO_HOME:
        case GOTO_HELP:
        case COPY:
        case PASTE:
        case GOTO_SEARCH:
        case PRINT_PREVIEW:
        case PRINT_SETUP:
        case L_AND_F:
        case CACHE:
        case CONSOLE:
        case QUIT:
        case OPEN_FILE:
        case OPEN_URL:
        case SAVE_CURRENT:
        case SOURCE:
        case SEARCH:
        case DOM:
        case FONTS:
        case HELP_USING:
        case HELP_INDEX:
        case HELP_START:
        case BOOKMARK_ADD:
        case BOOKMARK_MANAGE:
        case MANAGE_COOKIES:
        case ABOUT:
        case ENCODING:
        case EMULATION:
            break;
        default:
            throwBadId(id," is not a valid button id");
            break;
        }
        target.addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        boolean rv = false;
    
        // Events arriving off the event dispatch thread are dropped, because the branches below
        // open dialogs and change Swing state.
        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }
        // Moves keyboard focus off the clicked button; bookmark and popup helpers have no target
        // and skip this.
        if (this.target != null) {
            this.target.transferFocus();
        }
        // Used by the three print cases, which each start from the window manager's shared page
        // format.
        StormPageFormat stormPageFormat;
        switch (id) {
        case BACK:
            parent.goBack();
            break;
        case FORWARD:
            parent.goForward();
            break;
        
        case HELP_INDEX:
            gotoURL(parent.res.helpURL("index.html"));
            break;

        case HELP_START:
            gotoURL(parent.res.helpURL("start.html"));
            break;

        case HELP_USING:
            gotoURL(parent.res.helpURL("usinghelp.html"));
            break;
        case RELOAD:
            parent.reload();
            break;
        case STOP:
            parent.htmlInterrupt();
            break;
		// The preview dialog's returned format replaces the shared one, so settings changed while
		// previewing apply to later printing. Page setup below stores its result the same way.
		case PRINT_PREVIEW :
			stormPageFormat = parent.windowManager.getStormPageFormat();
			PrintPreviewDialog previewDialog =
				new PrintPreviewDialog(
					parent,
					parent.mainview,
					stormPageFormat);
			stormPageFormat = previewDialog.showDialog();
			parent.windowManager.setStormPageFormat(stormPageFormat);
			previewDialog.dispose();
			break;
		case PRINT_SETUP :
			stormPageFormat = parent.windowManager.getStormPageFormat();
			PageSetupDialog pageSetup =
				new PageSetupDialog(
					parent,
					parent.mainview,
					stormPageFormat);
			stormPageFormat = pageSetup.showDialog();
			parent.windowManager.setStormPageFormat(stormPageFormat);
			break;
		case PRINT_VIEWPORT             :
			stormPageFormat = parent.windowManager.getStormPageFormat();
			Viewport mainViewport = parent.mainview;
			// More than one leaf means a frameset. In that case the page format's frame setting
			// chooses between printing all frames and printing only the selected one.
			Vector viewports = getViewports(mainViewport);
			if(viewports.size() > 1) { // multi frame doc
				if(stormPageFormat.getFramePrintFormat() == StormPageFormat.ALL_FRAMES) { // every frame on its own pages
					// Each frame gets its own printer and its own print job, in document order.
					Enumeration penum = viewports.elements();
					int      index=1;
					while(penum.hasMoreElements()) {
						Viewport viewport = (Viewport) penum.nextElement();
						PageSetupDialog.refreshPageDecoration(viewport, stormPageFormat);
						StormPrinter printer = viewport.getPilot().createPrinter();
						// Scale to fit divides the imageable width by the printer's layout width:
						// an 800-wide layout on a 468-wide imageable area gives 0.585. The scale
						// is written into the shared page format, so each frame overwrites the
						// previous frame's value.
						if(stormPageFormat.isScaleToFitEnabled() ){
							double inverseLayoutWidth  = (1.0/printer.getDimension().width)*1.0;
							double scale = inverseLayoutWidth * stormPageFormat.getImageableWidth();
							stormPageFormat.setScale(scale);
						}	
						printer.setStormPageFormat(stormPageFormat);	
						PageableDocument printable = new PageableDocument(printer);
						// Only the first job turns the print dialog on. The second job turns it
						// off explicitly, and later jobs do not set it.
						if(index ==1) {
							printable.setPrintDialogVisible(true);
							index++;
						} else if(index ==2) {
							printable.setPrintDialogVisible(false);
							index++;
						}	
						printable.print();
						// A new printer is made for each viewport, so each one is disposed right
						// after its job.
						printer.dispose();
					}	// while
				} else if(stormPageFormat.getFramePrintFormat() == StormPageFormat.SELECTED_FRAME) { // only the selected frame
					// The last frame where the page has fewer than the selected index, as in Page Setup.
					Viewport viewport = (Viewport) viewports.elementAt(
						Math.min(stormPageFormat.getSelectedViewportIndex(), viewports.size() - 1));
					PageSetupDialog.refreshPageDecoration(viewport, stormPageFormat);
					StormPrinter printer = viewport.getPilot().createPrinter();
					if(stormPageFormat.isScaleToFitEnabled()) {
						double inverseLayoutWidth  = (1.0/printer.getDimension().width)*1.0;
						double scale = inverseLayoutWidth * stormPageFormat.getImageableWidth();
						stormPageFormat.setScale(scale);
					} 	
					printer.setStormPageFormat(stormPageFormat);
					print(printer);
					printer.dispose();
				}
			} else if(viewports.size() == 1) {
				// With one viewport it is the one to print, whichever frame was selected before.
				Viewport viewport = (Viewport) viewports.elementAt(0);
				// Same sequence as the selected-frame case: refresh the decoration, apply scale to
				// fit, print with the dialog shown, then dispose.
				PageSetupDialog.refreshPageDecoration(viewport, stormPageFormat);
				StormPrinter printer = viewport.getPilot().createPrinter();
				if(stormPageFormat.isScaleToFitEnabled() ) {
					double inverseLayoutWidth = (1.0 / printer.getDimension().width) * 1.0;
					double scale   = inverseLayoutWidth * stormPageFormat.getImageableWidth();
					stormPageFormat.setScale(scale);
				}	
				printer.setStormPageFormat(stormPageFormat);
				print(printer);
				printer.dispose();
			}		
			break;	
        case BOOKMARK_ADD:
            // Stores the current page's title and location through the window manager's bookmark
            // list.
            parent.windowManager.addBookmark(parent.urlTitle, parent.getCurrentLocation());
            break;
        case BOOKMARK_MANAGE:
            parent.windowManager.getDialogs().showBookmarkManager(parent);
            break;
        case L_AND_F:
            parent.windowManager.getDialogs().showLookAndFeel(parent);              
            break;
	    case ENCODING:
    	    parent.windowManager.getDialogs().showEncoding(parent);              
            break;
        case FONTS:
            parent.windowManager.getDialogs().showFonts(parent);                    
            break;
        case EMULATION:
            parent.windowManager.getDialogs().showEmulation(parent);                    
            break;
        case CACHE:
            parent.windowManager.getDialogs().showCache(parent);                    
            break;
        case MANAGE_COOKIES:
            parent.windowManager.getDialogs().showCookies(parent);                      
            break;
        case SEARCH:
            // Search, source view, DOM view and saving act only when the main viewport's pilot is
            // a ThePilot; otherwise the click does nothing.
            if(parent.mainview.getPilot() instanceof ThePilot)
                    parent.windowManager.getDialogs().showDocumentSearch(parent);   
            break;
        case SOURCE:
            if(parent.mainview.getPilot() instanceof ThePilot)
                new SourceWindow(parent);                                           
            break;
        case DOM :
		    if(parent.mainview.getPilot() instanceof ThePilot) {
    			// Opens a new window on a "dom:" location that names the main viewport's id; when
    			// the id is null, nothing happens.
    			String targetViewport = parent.mainview.getId();
    			if(targetViewport !=null) {
    				String domLink = "dom:" + targetViewport;
    				parent.windowManager.newWindow(domLink);
    			}
    		}
    		break;	
        case CONSOLE:
            parent.windowManager.showJavaConsole();
            break;
        case OPEN_URL:
            parent.windowManager.getDialogs().showOpenURL(parent);                  
            break;
        case SAVE_CURRENT:
            if(parent.mainview.getPilot() instanceof ThePilot) {
                parent.windowManager.getDialogs().showSaveURL(parent, parent.getCurrentLocation()); 
            }
            break;
        case OPEN_FILE:
            parent.windowManager.getDialogs().showOpenFile(parent);                 
            break;
        case CLOSE:
            parent.closeWindow();
            break;
        case QUIT:
            parent.windowManager.quit();
            break;
        case NEW_WINDOW:
            parent.windowManager.newWindow();
            break;
        case COPY:
            parent.copy();
            break;
        case PASTE:
            parent.paste();
            break;
        case SET_HOME:
            // Writes the current location under "home.location", the same key that GOTO_HOME reads
            // and Main uses for the first page.
            parent.properties.set("home.location", parent.getCurrentLocation());
            break;
        case GOTO_HOME:
            // A missing property gives null, and gotoURL then does nothing.
            gotoURL(parent.properties.getString("home.location"));                  
            break;
        case GOTO_HELP:
            gotoURL(parent.res.helpURL("index.html"));                    
            break;
        case GOTO_SEARCH:
            gotoURL(parent.properties.getString("search.location"));                
            break;
        case GOTO_LOGO:
        	gotoURL(parent.properties.getString("toolbar.logo.link"));
        	break;	
        case ABOUT:
            (new AboutDialog(parent.windowManager
                ,"startmessage.body",true , 2
                , 0)).setVisible(true);       
            break;
       /// on menu events
        default:
            // Ids not handled above are tried first as a bookmark entry and then as a popup entry.
            // The boolean results are not used after that.
            rv = false;
            if (!rv) {
                rv = bookmark_actionPerformed();
            }
            if (!rv) {
                rv = popup_actionPerformed();
            }
            break;
        }
        return;
    }

    /**
     * The constructor registers only back, forward, logo and stop helpers for these events; any
     * other id ignores them.
     */
    public void propertyChange(PropertyChangeEvent  ev) {
        String  name = ev.getPropertyName();

        switch (id) {
        case BACK:
        case FORWARD:
            // track enabling/disabling of back/forward
            if (name.equals("history")) {
                String s = (String)(ev.getNewValue());
                if (s.equals("modified")) {
                    boolean status = (id==BACK)?(parent.hasBackHistory()):(parent.hasForwardHistory());
                    this.setButtonStatus(target,  status);
                }
            }
            break;
        case GOTO_LOGO:	
        	// The throbber starts on a load request and stops on error or stop. On "end" it stops
        	// only for pilots other than ThePilot; for a ThePilot the stop waits for the
        	// "finished" rendering event.
        	if(name.equals("contentLoading")) {
        		String s = (String) ev.getNewValue();
        		if(s.equals("request"))
                    this.parent.setActivityThrobberStatus(true);
        		else if (s.equals("error") || s.equals("stop")) {
                    this.parent.setActivityThrobberStatus(false);
                }
        		else if(s.equals("end")) {
        			Viewport view = (Viewport) ev.getSource();
            		Pilot pilot = view.getPilot();
            		if(!(pilot instanceof ThePilot))
                    this.parent.setActivityThrobberStatus(false);
        		}
        	} else if(name.equals("contentRendering")) {
        		String s = (String)(ev.getNewValue());
                if (s.equals("finished")) {
                    this.parent.setActivityThrobberStatus(false);
                }
        	}
        	break;
        	
        case STOP:
            // The stop button follows the same rules. It is enabled on a load request and disabled
            // on error, on stop, on a load end for a pilot other than ThePilot, or on finished
            // rendering.
            if (name.equals("contentLoading")) {
                String s = (String) ev.getNewValue();
                if (s.equals("request")) {
                    this.setButtonStatus(target, true);
                }
                else if (s.equals("error") || s.equals("stop")) {
                    this.setButtonStatus(target, false);
                }
                else if(s.equals("end")){
                	Viewport view = (Viewport) ev.getSource();
            		Pilot pilot = view.getPilot();
            		if(!(pilot instanceof ThePilot)) {
            			this.setButtonStatus(target,false);
            		}	
            	}
            }
            else if (name.equals("contentRendering")) {
                String  s = (String)(ev.getNewValue());
                if (s.equals("finished")) {
                    this.setButtonStatus(target,  false);
                }
            }
            break;

        default:
            break;
        }
        return;
    }

    /**
     * Does nothing when the button is already in the wanted state. Off the event dispatch thread
     * the change is posted with invokeLater, so it takes effect after this method returns.
     */
    private  void setButtonStatus(AbstractButton target, boolean status) {
        if (target.isEnabled() != status) {

            if (SwingUtilities.isEventDispatchThread()) {
                target.setEnabled(status);
            }
            else {
                // invoke via AWT thread
                Runnable  doWorkRunnable = new Runnable() {
                    public void run() {
                        target.setEnabled(status);                      
                    }
                };
                SwingUtilities.invokeLater(doWorkRunnable);
            }
        }
    }

    /**
     * Null URLs, such as an unresolved help page, are ignored.
     */
    private void gotoURL(URL url) {
        if (url != null) {
            parent.gotoLocation(url.toString());
        }
    }

    private void gotoURL(String url) {
        if(url != null)
            parent.gotoLocation(url);   

    }

    // BOOKMARK ENTRY - METHODS IN "IT" //
    static ActionHelper forBookmark(int id, BrowserWindow parent, JMenuItem mi, 
                                     Bookmark bookmark_elem) {

        // Only BOOKMARK_ITEM is accepted; any other id throws before the menu item gets a
        // listener.
        if(id!=BOOKMARK_ITEM)
            throwBadId(id," is not a valid bookamark-type id");
        ActionHelper it = new ActionHelper(id, parent);
        
        it.bookmark_elem = bookmark_elem;
        mi.addActionListener(it);
        return it;
    }

    /**
     * Returns true after visiting the bookmark's URL for a bookmark click, and false for any other
     * id so that popup handling can try.
     */
    private boolean bookmark_actionPerformed() {
        boolean rv = true;

        if (id == BOOKMARK_ITEM) {
            gotoURL(bookmark_elem.url);
        }
        else {
            rv=false;
        }
        return rv;
    }

    // POPUP ENTRY - METHODS IN "IT" //
    static ActionHelper forPopup(int id, MouseManager mouseManager, AbstractButton target) {
        // Accepts only the five popup ids; any other id throws.
        if ((id!=POPUP_OPEN_LINK) && (id!=POPUP_SAVE_LINK) && (id!=POPUP_BOOKMARK_LINK)
                && (id!=POPUP_CLIPBOARD_LINK)&& (id!=POPUP_NEW_WND_LINK)) {
            throwBadId(id, " is not a valid popup-type id");
        }

        // The owning window is taken from the mouse manager's browserWindow field.
        ActionHelper it = new ActionHelper(id, mouseManager.browserWindow);
        
        target.addActionListener(it);

        it.popup_mouseManager = mouseManager;
        return it;
    }

    /**
     * Reads the link the mouse manager holds at click time, and each case does nothing when that
     * link is null. Returns false only for ids that are not popup ids.
     */
    private boolean popup_actionPerformed() {
        boolean rv = true;
        String  target_link = popup_mouseManager.popup_link;

        switch(id) {
        case POPUP_OPEN_LINK:
            if (target_link != null) {
                // Opening passes the popup's target frame and output string along with the link.
                parent.gotoLocation(target_link,
                                    popup_mouseManager.popup_targetFrame,
                                    popup_mouseManager.popup_outputString);
            }
            break;

        case POPUP_SAVE_LINK:
            if (target_link != null) {
                parent.windowManager.getDialogs()
                    .showSaveURL(parent, target_link);
            }
            break;

        case POPUP_BOOKMARK_LINK:
            if (target_link != null) {
                // The link serves as both the bookmark title and its location.
                parent.windowManager.addBookmark(target_link, target_link);
            }
            break;
        
        case POPUP_CLIPBOARD_LINK:
            if (target_link != null) {
                java.awt.datatransfer.Clipboard
                    target_clip = parent.res.getToolkit().getSystemClipboard();
                java.awt.datatransfer.StringSelection
                    target_content = 
                        new java.awt.datatransfer.StringSelection(target_link);
                // The selection object is also passed as the clipboard owner.
                target_clip.setContents(target_content, target_content);
            }
            break;
        case POPUP_NEW_WND_LINK:
            if(target_link != null) {
               parent.windowManager.newWindow(target_link);
            }
            break;

        default:
            rv = false;
            break;
        }
        return rv;
    }
}
