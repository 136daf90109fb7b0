/*
 * A top-level AWT browser window tied to one viewport of a StormBase: it builds a toolbar,
 * location field, status bar and optional menus, then routes button and menu actions to the base,
 * its history manager, viewport zoom, bookmarks, search, source and print dialogs. It registers
 * for property changes under its viewport id, and propertyChange keeps the title, location text,
 * back/forward buttons and status line current. The same handler collects the loading page's
 * characters into a source buffer that the source view shows later. A task that reschedules itself
 * refreshes memory and thread counts every two seconds on the event thread, while printing walks
 * the leaf frames found by getViewports and feeds an AWT PrintJob page by page.
 */
package ice.browser;

import ice.debug.Debug;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.ProgressDetail;
import ice.pilots.html4.ThePilot;
import ice.ri.common.print.awt.PageSetupDialog;
import ice.ri.common.print.awt.PrintPreviewDialog;
import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.HistoryManager;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;
import ice.storm.print.StormPageFormat;
import ice.util.Defs;
import ice.util.unit.PointUnit;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

class BrowserFrame extends Frame
                   implements ActionListener, WindowListener, PropertyChangeListener
{
    /**
     * Created only outside pjava mode and null otherwise, so the pilotLoading branch checks it
     * before adding the mouseover and mouseout listeners.
     */
    private Tooltip tooltip = null;
    /**
     * Also null in pjava mode; both bookmark actions test for null before use.
     */
    private Bookmarks bookmarksDialog;
    /**
     * Holds the first BrowserFrame constructed; later frames leave it unchanged.
     */
    static Frame theFrame = null;
    private StormBase base;
    /**
     * Key for the property listener registration and the target name for history, rendering,
     * stopping and closing calls.
     */
    private String viewportId;

    private Panel panel;
    private TextField loc;
    private Label status;
    private Label stats;
    private Button back;
    private Button forward;
    private Button info;
    private Button gc;
    private Button printButton;
    private Button stopButton;
    private Button home;
    private Button reload;
    private Button bookmarks;
    private Button addBookmark;
    private Button viewSource;
    private Button zoomIn;
    private Button zoomOut;
    private Button zoomNormal;
    /**
     * Last location reported for this frame's own viewport; it restores the location field after a
     * load into another viewport and is the address stored by Add Bookmark.
     */
    private String prevLoc = "";
    private MenuItem mnew;
    private MenuItem mprint;
    private MenuItem mprintSetup;
    private MenuItem mprintPreview;
    private MenuItem mclose;
    private MenuItem mexit;
    private MenuItem mfind;
    private MenuItem maddbookmark;
    private MenuItem mbookmarks;
    private MenuItem mzoomin;
    private MenuItem mzoomout;
    private MenuItem mzoom100;
    private MenuItem msource;
    private MenuItem mabout;
    private MenuItem mlist;
    private MenuItem mgc;
    /**
     * Page settings shared by printing, preview and page setup; the preview and setup dialogs
     * return a format that replaces this one.
     */
    private StormPageFormat stormPageFormat;
    /**
     * Leaf viewports from getViewports, rebuilt at every print so they match the page shown at
     * that moment.
     */
    private Vector viewports;
    /**
     * Viewport whose printer is used; for selected-frame printing it is the chosen frame.
     */
    private Viewport currentViewPort;
    /**
     * Layout width of the current printer, the divisor for scale-to-fit: a layout 800 wide with an
     * imageable width of 600 gives a scale of 0.75.
     */
    private double originalLayoutWidth = 0;

    public BrowserFrame(StormBase b, Viewport viewport)
    {
          // propertyChange reuses the same "ICEbrowser - " prefix when the page title changes.
          super("ICEbrowser - " + viewport.getName());

        base = b;
        viewportId = viewport.getId();

        setLayout(new BorderLayout());
        addWindowListener(this);

        stormPageFormat = new StormPageFormat();

        // property listener

        base.addPropertyChangeListener(this, viewportId);
        // The viewport is looked up again by its own id; element 0 is the first leaf in
        // depth-first order, or the viewport itself when it has no children.
        viewports = getViewports(viewport.findViewportByName(viewport.getId()));
        currentViewPort = (Viewport)viewports.elementAt(0); //set the main Viewport

        // tools
        Font bf = new Font("SansSerif", Font.PLAIN, 11);
        back = createButton("<<", bf);
        back.setEnabled(false);

        forward = createButton(">>", bf);
        forward.setEnabled(false);

        reload = createButton("reload", bf);
        stopButton = createButton("stop", bf);

        home = createButton("home", bf);
        addBookmark = createButton("add", bf);
        bookmarks = createButton("bookmarks", bf); 
        viewSource = createButton("source", bf);
        info = createButton("info", bf);
        printButton = createButton("print", bf);
        gc = createButton("gc", bf);
        zoomIn = createButton("zoom in", bf);
        zoomOut = createButton("zoom out", bf);
        zoomNormal = createButton("100%", bf);
        loc = new TextField("", 30);
        loc.setFont(bf);
        loc.setBackground(Color.white);
        loc.setForeground(Color.blue);
        loc.addActionListener(this);

        status = new Label("",Label.LEFT);
        status.setFont(bf);
        status.setForeground(Color.white);
        status.setBackground(Color.black);

        stats = new Label("", Label.RIGHT);
        stats.setFont(bf);
        stats.setForeground(Color.white);
        stats.setBackground(Color.black);

        // layout 
        boolean pjavaMode = Defs.sysPropertyBoolean("ice.browser.pjava");
        // Defaults from Main, replaced below only by non-negative sizes from the viewport's GUI
        // params.
        int w = Main.reqWidth;
        int h = Main.reqHeight;
        int left = -1;
        int top = -1;
        boolean canResize = true;
        boolean showLocation = true;
        boolean showMenu = true;
        boolean showStatus = true;
        boolean showToolbar = true;

        ViewportGuiParams params = viewport.getGuiParams();
        if (params != null) {
            if (params.width >= 0) {
                // add some space for window decorations
                w = params.width+4;
            }
            if (params.height >= 0) {
                h = params.height+28;
            }
            // Position is applied later only when both left and top are non-negative.
            left = params.left;
            top = params.top;
            canResize = params.resizable;
            showLocation = params.location;
            showMenu = params.menubar;
            showStatus = params.status;
            showToolbar = params.toolbar;
        }

        // preparing toolbar panels
        Panel p = new Panel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        p.setLayout(gridbag);
        // Navigation buttons share fill NONE; the gc button joins the row only in pjava mode.
        if (showToolbar) {
            c.fill = GridBagConstraints.NONE;
            gridbag.setConstraints(back, c); p.add(back);
            gridbag.setConstraints(forward, c); p.add(forward);
            gridbag.setConstraints(stopButton, c);  p.add(stopButton);
            gridbag.setConstraints(reload, c); p.add(reload);
            if (pjavaMode) {
                gridbag.setConstraints(gc, c); p.add(gc);
            }
        }
        if (showLocation) {
            // REMAINDER ends the row and weightx 1.0 gives the location field all spare width.
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;
            gridbag.setConstraints(loc, c); p.add(loc);
        }

        // status bar panel
        Panel p2 = new Panel();
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        p2.setLayout(gridbag);
        if (showStatus) {
            // The status label stretches, while stats keeps its preferred width at the right end
            // of the row.
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            gridbag.setConstraints(status, c); p2.add(status);
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            gridbag.setConstraints(stats, c); p2.add(stats);
        }

        Panel p3 = new Panel();
        p3.setLayout(new BorderLayout());
        // Inside p3 the status row sits above the toolbar row, and p3 is added at the bottom of
        // the frame only if some row is visible.
        if (showLocation || showToolbar) p3.add(p, BorderLayout.SOUTH);
        if (showStatus) p3.add(p2, BorderLayout.NORTH);

        if (showLocation || showToolbar || showStatus) add(p3, BorderLayout.SOUTH);


        // Empty center area, handed out through getPanel.
        panel = new Panel();
        panel.setLayout(new BorderLayout(0,0));
        add(panel, BorderLayout.CENTER);

        // stats loop
        runUpdateStatsLoop();

        if (theFrame == null) {
            theFrame = this;
        }

        // pjava mode skips the tooltip, bookmarks and menus, leaving those fields null.
        if (!pjavaMode) {
            tooltip = new Tooltip(this, base);
            bookmarksDialog = new Bookmarks(this, base, viewportId);
            if (showMenu) {
                buildMenu();
            }
        }

        setSize(w, h);
        if (left >= 0 && top >= 0) {
            setLocation(left, top);
        }
        // With the ice.browser.winontop property set the window is raised; otherwise it is sent
        // behind other windows.
        if (Defs.sysPropertyBoolean("ice.browser.winontop")) {
            toFront();
        } else {
            toBack();
        }
        if (!canResize) {
            setResizable(false);
        }
    }

    /**
     * Separators are plain items labelled "-"; every real item is stored in a field because
     * actionPerformed identifies menu items by reference.
     */
    private void buildMenu() {
        MenuBar mb = new MenuBar();
        setMenuBar(mb);
        Menu mfile = new Menu("File");
        Menu medit = new Menu("Edit");
        Menu mview = new Menu("View");
        Menu mdebug = new Menu("Debug");
        mb.add(mfile);
        mb.add(medit);
        mb.add(mview);
        mb.add(mdebug);

        mnew = createMenuItem("New Window");
        mprintSetup = createMenuItem("Page Setup");
        mprintPreview = createMenuItem("Print Preview");
        mprint = createMenuItem("Print...");
        mclose = createMenuItem("Close");
        mexit = createMenuItem("Exit");
        mfile.add(mnew);
        mfile.add(new MenuItem("-"));
        mfile.add(mprintSetup);
        mfile.add(mprintPreview);
        mfile.add(mprint);
        mfile.add(new MenuItem("-"));
        mfile.add(mclose);
        mfile.add(mexit);

        mfind = createMenuItem("Find...");
        medit.add(mfind);

        maddbookmark = createMenuItem("Add Bookmark");
        mbookmarks = createMenuItem("Bookmarks...");
        mzoomin = createMenuItem("Zoom In");
        mzoomout = createMenuItem("Zoom Out");
        mzoom100 = createMenuItem("Zoom 100%");
        msource = createMenuItem("Page Source");
        mview.add(maddbookmark);
        mview.add(mbookmarks);
        mview.add(new MenuItem("-"));
        mview.add(mzoomin);
        mview.add(mzoomout);
        mview.add(mzoom100);
        mview.add(new MenuItem("-"));
        mview.add(msource);

        // debug test
        mabout = createMenuItem("About");
        mlist = createMenuItem("Pilot List");
        mgc = createMenuItem("Force GC");
        mdebug.add(mabout);
        mdebug.add(mlist);
        mdebug.add(mgc);

    }

    /**
     * The frame listens to each button; actionPerformed matches the event source against the
     * stored button fields.
     */
    private Button createButton(String label, Font f) {
        Button b = new Button(label);
        b.setFont(f);
        b.setBackground(Color.lightGray);
        b.addActionListener(this);
        return b;
    }


    private MenuItem createMenuItem(String label) {
        MenuItem m = new MenuItem(label);
        m.addActionListener(this);
        return m;
    }

    /**
     * Gives access to the center panel created in the constructor.
     */
    Panel getPanel() {
        return panel;
    }

    /**
     * Updates once, then asks the base to run this method again on the event thread after 2000 ms,
     * so the single call from the constructor keeps the stats refreshing.
     */
    final void runUpdateStatsLoop() {
        updateStats();

        // check again in 2 seconds
        base.runOnEventThreadLater(
            new Runnable() {
                public void run() {
                    runUpdateStatsLoop();
                }
            },
            2000);
    }

    private void updateStats() {
        // Shifting by 10 turns bytes into kilobytes; with total 65536k and free 16384k the label
        // reads "mem: 49152k/65536k".
        int freeKb = (int)(Runtime.getRuntime().freeMemory() >> 10);
        int totalKb = (int)(Runtime.getRuntime().totalMemory() >> 10);
        int threads = Thread.activeCount();
        String text = " mem: " + (totalKb-freeKb) + "k/" + totalKb +
                      "k, threads: " + threads + "  ";
        stats.setText(text);
    }

    /**
     * With a known total the percentage multiplies before dividing so integer math keeps
     * precision: 300 of 1200 shows 25%. A total of 0 or less shows the raw byte count.
     */
    private void updateProgress(String name, int value, int total) {
        if (total > 0) {
            status.setText("loading " + name + " (" + (value*100 / total) + "%)");
        } else {
            status.setText("loading " + name + " (" + value + " bytes)");
        }
    }


    /**
     * Each branch is chosen by comparing the event source with a stored component, so one click
     * runs exactly one branch.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == loc) {
            String vname = viewportId;
            String str = loc.getText();
            // handle new window requests |viewport|URL
            int i = str.indexOf('|');
            if (i == 0) {
                i = str.indexOf('|', 1);
                if (i >= 1) {
                    vname = str.substring(1, i);
                    str =  str.substring(i+1);
                }
            }
            // assume http if there is no protocol
            int colon = str.indexOf(':');
            if (colon < 0) {
                int slash = str.indexOf('/');
                if (slash == 0) {
                    str = "file://localhost" + str;
                } else {
                    str = "http://" + str;
                }
            }
            base.renderContent(str, null, vname);

            // restore the location text
            if (!vname.equals(viewportId)) {
                loc.setText(prevLoc);
            }
        }

        // reload and GC
        else if (src == reload) {
            // Reloads only this frame's viewport through the history manager.
            base.getHistoryManager().reload(viewportId);
        } else if (src == gc || src == mgc) {
            // Stats are refreshed at once instead of waiting up to two seconds for the loop.
            System.gc();
            updateStats();
        }

        // goto next/prev page
        else if (src == back) {
            base.getHistoryManager().goBack(viewportId);
        }
        else if (src == forward) {
            base.getHistoryManager().goForward(viewportId);
        }

        // pilot list
        else if (src == info || src == mlist) {
            // Shown for both the info button and the Pilot List menu item.
            Dialog d = new ListDialog(this, base);
            d.setVisible(true);
        }

        // print
        else if (src == printButton || src == mprint) {
                // The frames are those of the page shown now; the selected one (the last where the
                // page has fewer, as in Page Setup) prints alone.
                viewports = getViewports(base.findViewportByName(viewportId));
                // Index 0 is used unless the format selects one frame; then the stored index is
                // clamped, so index 3 with two leaves picks index 1.
                currentViewPort = (Viewport)viewports.elementAt(stormPageFormat.getFramePrintFormat() != StormPageFormat.SELECTED_FRAME ? 0
                    : Math.min(stormPageFormat.getSelectedViewportIndex(), viewports.size() - 1));
                StormPrinter printer = null;
                try {
                // A NullPointerException here, as when the viewport has no pilot, leaves printer
                // null; the finally block configures the printer only when it exists, and the
                // method returns just below.
                printer = currentViewPort.getPilot().createPrinter();
                } catch(NullPointerException exp) {
                    Debug.trace("Pilot does not support property " + e);
                } finally {
                    if (printer != null) {
                        //get the main viewport width for later zooming
                        originalLayoutWidth = printer.getDimension().width;

                        if (stormPageFormat.isScaleToFitEnabled()) {
                            // Scale is imageable width over layout width, e.g. 600 / 800 = 0.75.
                            double scale = ((double) 1 / originalLayoutWidth)*
                                                  stormPageFormat.getImageableWidth();
                            stormPageFormat.setScaleToFitEnabled(true);
                            stormPageFormat.setScale(scale);
                        }
                        printer.setStormPageFormat(stormPageFormat);
                    }
                }
            if (printer == null) {
                return;
            }
            PrintJob printJob = Toolkit.getDefaultToolkit().getPrintJob(this,
                                                                "ICEBrowser", null);
            // getPrintJob returns null when the print dialog is cancelled, and then nothing is
            // printed.
            if (printJob != null) {
                // selected frame only
                if (stormPageFormat.getFramePrintFormat() == StormPageFormat.SELECTED_FRAME) {
                    // Decoration, orientation and page size are taken from the real job's page, so
                    // the scale is computed again against the new imageable width.
                    PageSetupDialog.refreshPageDecoration(currentViewPort, stormPageFormat);
                    Dimension printSize = printJob.getPageDimension();
                    stormPageFormat.setOrientation(printSize);

                    stormPageFormat.setPageSize(new PointUnit(printSize.getSize().width),
                                                new PointUnit(printSize.getSize().height));
                    if (stormPageFormat.isScaleToFitEnabled()) {
                        double scale = ((double) 1 / originalLayoutWidth)*
                                              stormPageFormat.getImageableWidth();
                        stormPageFormat.setScale(scale);
                    }
                    printer.setStormPageFormat(stormPageFormat);

                    // Each page gets a fresh Graphics from the job; disposing it completes that
                    // page before the next one starts.
                    for (int i = 0; i < printer.getPageCount(); i++) {
                        Graphics g = printJob.getGraphics();
                        printer.printPage(g, i);
                        g.dispose();
                    }
                    printJob.end();
                // every frame separately
                } else if (stormPageFormat.getFramePrintFormat() == StormPageFormat.ALL_FRAMES) {
                    // Each leaf frame gets its own printer, page size and scale, and all its pages
                    // go into the same job; the printer is disposed once its pages are done.
                    for (int j = 0; j < viewports.size(); j++) {
                        Viewport tmpViewport = (Viewport)viewports.elementAt(j);
                        PageSetupDialog.refreshPageDecoration(tmpViewport, stormPageFormat);

                        printer = tmpViewport.getPilot().createPrinter();
                        Dimension printSize = printJob.getPageDimension();
                        stormPageFormat.setOrientation(printSize);
                        stormPageFormat.setPageSize(new PointUnit(printSize.getSize().width),
                                                    new PointUnit(printSize.getSize().height));
                        //reset the originalLayoutWidth for the current viewport
                        originalLayoutWidth = printer.getDimension().width;
                        if (stormPageFormat.isScaleToFitEnabled()) {
                            double scale = ((double) 1 / originalLayoutWidth)*
                                                  stormPageFormat.getImageableWidth();
                            stormPageFormat.setScale(scale);
                        }
                        printer.setStormPageFormat(stormPageFormat);
                        for (int i = 0; i < printer.getPageCount(); i++) {
                            Graphics g = printJob.getGraphics();
                            printer.printPage(g, i);
                            g.dispose();
                        }
                        printer.dispose();
                    }
                    printJob.end();
            }
        }
        } else if (src == mprintPreview) {
            Viewport view = base.findViewportByName(viewportId);
            // The dialog returns the format to keep, which replaces the shared one.
            PrintPreviewDialog d = new PrintPreviewDialog(this, view, stormPageFormat);
            stormPageFormat = d.showDialog();
            d.dispose();
        }
        else if (src == mprintSetup) {
            Viewport view = base.findViewportByName(viewportId);
            PageSetupDialog pageSetup = new PageSetupDialog(this, view, stormPageFormat);
            // Setup edits the shared format; the result is used by the next print or preview.
            stormPageFormat = pageSetup.showDialog();
        }

        // stop
        else if (src == stopButton) {
            // Stops loading only in this frame's viewport.
            base.stopLoading(viewportId);
        }

        // home page
        else if (src == home) {
            base.renderContent("http://www.home.example/", null, viewportId);
        }

        // zoom
        else if (src == zoomNormal || src == mzoom100) {
            Viewport v = base.findViewportByName(viewportId);
            // 256 is the 100% level; each zoom step adds or subtracts 16 (6.25%), so one zoom in
            // gives 272.
            v.setZoom(256);
        }
        else if (src == zoomIn || src == mzoomin) {
            Viewport v = base.findViewportByName(viewportId);
            v.setZoom(v.getZoom()+16);
        }
        else if (src == zoomOut || src == mzoomout) {
            Viewport v = base.findViewportByName(viewportId);
            v.setZoom(v.getZoom()-16);
        }


        // bookmarks
        else if (src == addBookmark || src == maddbookmark) {
            // The address is prevLoc; the title comes from the DOM document when the pilot is
            // ThePilot and falls back to the address when it is null or empty.
            if (bookmarksDialog != null) {
                Viewport v = base.findViewportByName(viewportId);
                Pilot p = v.getPilot();
                if (p != null) {
                    String loc = prevLoc;
                    String title = prevLoc;
                    if (p instanceof ThePilot) {
                        ThePilot p2 = (ThePilot)p;
                        title = ((DDocument)p2.getDocument()).getTitle();
                    }
                    if (title == null || title.length() == 0) {
                        title = loc;
                    }
                    bookmarksDialog.addBookmark(title, loc);
                }
            }
        }
        else if (src == bookmarks || src == mbookmarks) {
            if (bookmarksDialog != null) {
                // The same button toggles the bookmarks dialog between shown and hidden.
                bookmarksDialog.setVisible(!bookmarksDialog.isVisible());
            }
        }

        // view page source
        else if (src == viewSource || src == msource) {
            // Shows the characters gathered from progress events since the last "begin" for this
            // viewport; both values are null after a reset.
            new SourceFrame(sourceBuffer, sourceEnc);
        }

        else if (src == mnew) {
            // Clears content into the "_blank" target to open a new window.
            base.clearContent("text/html", "_blank");
        }

        else if (src == mabout) {
            // Renders the about page into the "_about" target.
            base.renderContent("about:", null, "_about");
        }

        else if (src == mclose) {
            // Same path as closing the window with its close box.
            base.closeViewport(viewportId);
        }

        else if (src == mexit) {
            Main.exit(base);
        }

        else if (src == mfind) {
            // Search works only for ThePilot pilots; for other pilots the menu item does nothing.
            Viewport v = base.findViewportByName(viewportId);
            Pilot p = v.getPilot();
            if (p instanceof ThePilot) {
                ThePilot pp = (ThePilot)p;
                new SearchDialog(this, pp.getSearch());
            }
        }

    }


    /**
     * Loaded count from the last progress event for this viewport; an event with the same count
     * appends nothing, and resetSource sets it back to 0.
     */
    private int lastProgress = 0;
    private char[] sourceBuffer;
    private String sourceEnc;
    /**
     * True only when the system property ice.debug.printstacktrace equals "true"; it controls
     * stack traces for loading errors.
     */
    static boolean verbose = false;

    static {
        String tmp = Defs.sysProperty("ice.debug.printstacktrace");
        if ( tmp != null && tmp.equals("true") )
            verbose = true;
    }

    /**
     * Called on "begin" for this viewport so the source view starts empty for each new page.
     */
    private void resetSource() {
        sourceBuffer = null;
        sourceEnc = null;
        lastProgress = 0;
    }

    /**
     * Depth-first collection of leaf viewports: a viewport with children adds only its leaves, one
     * without adds itself. Children A and B, where B holds B1 and B2, give [A, B1, B2]; the result
     * is never empty.
     */
    private Vector getViewports(Viewport viewport) {
        Vector viewports = new Vector();
        Viewport childViewport = viewport.getFirstChild();

        while (childViewport != null) {
            Enumeration childViews = getViewports(childViewport).elements();
            while (childViews.hasMoreElements()) {
                viewports.addElement(childViews.nextElement());
            }
            childViewport = childViewport.getNextSibling();
        }

        if (viewports.isEmpty()) {
            viewports.addElement(viewport);
        }
        return viewports;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        // Property names and several values are compared with ==, so a branch matches only when
        // the sender passes the identical String instance; any other name falls into the final
        // else.
        Viewport v = (Viewport)e.getSource();
        // Events from other viewports still update the status line and buttons, but only this
        // frame's viewport changes the title, location and collected source.
        boolean isMyView = v.getId().equals(viewportId);

        String name = e.getPropertyName();
        if (name == "hint") {
            // show tooltip
            Hint hint = (Hint)e.getNewValue();
            // Hint display is handed to HintDisplayer with the base and source viewport.
            HintDisplayer.display(hint, base, v);
        }

        else if (name == "history") {
            // enable/disable back/forward
            String val = (String)e.getNewValue();
            // On a "modified" history event the buttons follow what the history manager allows for
            // this frame's viewport.
            if (val == "modified") {
                HistoryManager m = base.getHistoryManager();
                back.setEnabled(m.canGoBack(viewportId));
                forward.setEnabled(m.canGoForward(viewportId));
            }
        }

        else if (name == "title") {
            if (isMyView) {
                String val = (String)e.getNewValue();
                setTitle("ICEbrowser - " + val);
            }
        }

        else if (name == "location") {
            if (isMyView) {
                String val = (String)e.getNewValue();
                loc.setText(val);
                // prevLoc is read back from the field so it matches what the field shows.
                prevLoc = loc.getText();
            }
        }

        else if (name == "statusLine") {
            String val = (String)e.getNewValue();
            status.setText(val);
        }

        else if (name == "contentLoadingProgress") {

            // The value is parsed as "name loaded total": "page.html 300 1200" calls
            // updateProgress("page.html", 300, 1200). Parse errors are swallowed and loaded stays
            // 0 if its own parse failed.
            String val = (String)e.getNewValue();
            int loaded = 0;
            try {
                int idx1 = val.indexOf(' ');
                int idx2 = val.indexOf(' ', idx1+1);
                loaded = Integer.parseInt(val.substring(idx1+1, idx2));
                int total = Integer.parseInt(val.substring(idx2+1));
                updateProgress(
                   val.substring(0, idx1),
                   loaded,
                   total);
            } catch (Exception ex) {
            }

            if (isMyView && loaded != lastProgress) {
                lastProgress = loaded;
                // The event's old value carries the ProgressDetail whose characters are appended;
                // without one nothing is collected.
                ProgressDetail det = (ProgressDetail)e.getOldValue();
                if (det == null) return;
                char[] buf = new char[det.getNumCharacters()];
                det.copyCharacters(buf);
                sourceEnc = det.getEncoding();
                // append to the collected source
                if (sourceBuffer == null) {
                    sourceBuffer = buf;
                } else {
                    // The buffer grows by copying the old and new characters into a new array: 100
                    // plus 50 chars gives 150.
                    int psz = sourceBuffer.length;
                    int nsz = buf.length;
                    char[] tmp = new char[psz + nsz];
                    System.arraycopy(sourceBuffer, 0, tmp, 0, psz);
                    System.arraycopy(buf, 0, tmp, psz, nsz);
                    sourceBuffer = tmp;
                }
            }
        }
        else if (name == "outstandingImages") {
            String val = (String)e.getNewValue();
            // A count of "0" means all images have finished loading.
            if (val.equals("0")) {
                status.setText("loading images: done");
            } else {
                status.setText("loading images: " + val + " left");
            }
        }

        else if (name == "contentLoading") {
            String val = (String)e.getNewValue();
            // The exception text and stack trace appear only in verbose mode when the loader has
            // an exception; otherwise the message is "loading error".
            if (val == "error") {
                String message = "loading error";
                ContentLoader cl = (ContentLoader)e.getOldValue();
                if(cl != null && verbose){
                    Throwable ex = cl.getException();
                    if (ex != null) {
                        ex.printStackTrace();
                        message = ex.toString();
                    }
                }
                status.setText(v.getName() + ": " + message);
            }
            else {
                // A "begin" for this viewport clears the collected source so it holds only the new
                // page.
                if (val == "begin") {
                    if (isMyView) {
                        resetSource();
                    }
                }
                status.setText(name + ": " + val);
            }

        }
        else if (name == "pilotLoading") {
            String val = (String)e.getNewValue();
            // After the pilot loads, the tooltip listens for mouseover and mouseout on ThePilot
            // pilots.
            if (val == "end" && tooltip != null) {
                Pilot p = v.getPilot();
                if (p instanceof ThePilot) {
                    ThePilot pp = (ThePilot)p;
                    pp.addPersistentDOMEventListener("mouseover", tooltip, true);
                    pp.addPersistentDOMEventListener("mouseout", tooltip, true);
                }
            }
            status.setText(name + ": " + val);
        }
        else if (name == "contentRendering") {
            // not shown in the status line
        }
        else {
            // Any other property is shown with its viewport name, property name and value.
            String val = (String)e.getNewValue();
            status.setText(v.getName() + ": " + name + " " + val);
        }

    }


    // WindowListener implementation
    public void windowClosing(WindowEvent e)
    {
        // Closing goes through the base, which closes the viewport instead of the frame disposing
        // itself.
        base.closeViewport(viewportId);
    }

    /**
     * The remaining WindowListener events need no handling.
     */
    public void windowClosed(WindowEvent ev) {}
    public void windowOpened(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}
}
