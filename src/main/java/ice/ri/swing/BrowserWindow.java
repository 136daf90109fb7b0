/*
 * Builds one browser frame around a single engine viewport. The constructor builds the menus and
 * toolbar from the id tables, registers every item through add so it can be found by name, and
 * starts a daemon thread that animates the logo. The window listens to the StormBase for its
 * viewport's property changes and mirrors them in the status line, title, location field and
 * fonts. The action methods pass the viewport's id to the StormBase. Closing asks the engine to
 * close the viewport, and disposeWindow does the teardown after that.
 */
package ice.ri.swing;

import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * A browser window of one top-level viewport: menus and toolbar (each item an ActionHelper), the
 * location field, the logo button with its throbber, the content and the status line.
 */
final class BrowserWindow extends JFrame implements PropertyChangeListener, ActionListener {
    /** The resource names of the actions, by ActionHelper id. */
    static final String[] NAMES = {null,
        "back", "forward", "reload", "stop", "print", "openurl", "openfile", "cache", "sethome",
        "home", "encoding", "quit", "save", "newwindow", "fonts", "source", "console", "close",
        "helpindex", "helpstart", "helpusing", "about", "addbookmark", "bookmarks", "lookandfeel",
        "logo", "cookies", "find", "search", "help", "dom", "printpreview", "pagesetup", "copy",
        "paste", "emulation"};
    /** The menus: the name of each, then its action ids; 0 is a separator. */
    private static final int[][] MENUS = {
        {ActionHelper.NEW_WINDOW, ActionHelper.OPEN_URL, ActionHelper.OPEN_FILE, ActionHelper.SAVE_CURRENT, 0,
         ActionHelper.PRINT_PREVIEW, ActionHelper.PRINT_SETUP, ActionHelper.PRINT_VIEWPORT, 0,
         ActionHelper.CLOSE, ActionHelper.QUIT},
        {ActionHelper.COPY, ActionHelper.PASTE, 0, ActionHelper.SEARCH},
        {ActionHelper.RELOAD, ActionHelper.STOP, 0, ActionHelper.SOURCE, ActionHelper.DOM, 0,
         ActionHelper.ENCODING, ActionHelper.FONTS, ActionHelper.L_AND_F, ActionHelper.EMULATION},
        {ActionHelper.BACK, ActionHelper.FORWARD, ActionHelper.GOTO_HOME, ActionHelper.SET_HOME,
         ActionHelper.GOTO_SEARCH},
        {ActionHelper.BOOKMARK_ADD, ActionHelper.BOOKMARK_MANAGE, 0},
        {ActionHelper.CACHE, ActionHelper.MANAGE_COOKIES, ActionHelper.CONSOLE},
        {ActionHelper.HELP_INDEX, ActionHelper.HELP_START, ActionHelper.HELP_USING, 0, ActionHelper.ABOUT}};
    /**
     * Parallel to MENUS: entry m gives the "menu." resource key of row m. The constructor takes
     * the bookmarks menu as index 4, so that entry must stay fifth.
     */
    private static final String[] MENU_NAMES = {"file", "edit", "view", "go", "bookmarks", "tools", "help"};
    /**
     * These ids also appear in MENUS. Because the menus are built first, item(name) finds the menu
     * item before the toolbar button.
     */
    private static final int[] TOOLBAR = {ActionHelper.BACK, ActionHelper.FORWARD, ActionHelper.RELOAD,
        ActionHelper.STOP, ActionHelper.GOTO_HOME, ActionHelper.GOTO_SEARCH, ActionHelper.PRINT_VIEWPORT};

    /**
     * Its id goes with every StormBase call. propertyChange compares event sources against it to
     * pick this window's own title, location and loading events.
     */
    Viewport mainview;
    WindowManager windowManager;
    Resources res;
    PropertiesManager properties;
    /**
     * Written by both "title" and "location" events, so it holds whichever arrived last.
     */
    String urlTitle;
    /** The container the engine shows the content in. */
    JPanel content = new JPanel(new BorderLayout());
    JTextField location = new JTextField(40);
    JLabel status = new JLabel(" ");
    JButton logo = new JButton();
    MouseManager mouseManager;
    /** The content type of the last page loaded. */
    String contentType;
    private StormBase storm;
    private JMenu bookmarkMenu;
    /**
     * Count of the bookmarks menu's own entries: the two actions and the separator, so 3.
     * updateBookmarks keeps these and rebuilds everything after them.
     */
    private int bookmarkMenuFixed;
    /**
     * Every button and menu item passed to add, in creation order. item(name) searches it by
     * action command.
     */
    private Vector items = new Vector();
    private ActivityThrobber throbber;
    private Thread throbberThread;

    BrowserWindow(WindowManager wm, Viewport vp) {
        windowManager = wm;
        mainview = vp;
        res = wm.res;
        properties = wm.properties;
        storm = vp.getStormBase();
        setTitle(res.str("application.title"));
        // Falls back to no icon when the resource has none.
        setIconImage(res.icon("application.icon") == null ? null : res.icon("application.icon").getImage());
        // Registered for this viewport's id. disposeWindow removes it with the same id.
        storm.addPropertyChangeListener(this, vp.getId());

        JMenuBar bar = new JMenuBar();
        for (int m = 0; m < MENUS.length; m++) {
            JMenu menu = new JMenu(res.str("menu." + MENU_NAMES[m]));
            for (int i = 0; i < MENUS[m].length; i++) {
                int id = MENUS[m][i];
                if (id == 0) {
                    menu.addSeparator();
                    continue;
                }
                JMenuItem item = new JMenuItem(res.str("action." + NAMES[id]));
                String key = res.str("action." + NAMES[id] + ".key");
                // A result still ending in ".key" is treated as no key stroke being defined, so
                // the item gets no accelerator.
                if (!key.endsWith(".key")) item.setAccelerator(KeyStroke.getKeyStroke(key));
                add(id, item);
                menu.add(item);
            }
            bar.add(menu);
        }
        // Depends on "bookmarks" being entry 4 of MENU_NAMES and MENUS.
        bookmarkMenu = bar.getMenu(4);
        bookmarkMenuFixed = bookmarkMenu.getMenuComponentCount();
        setJMenuBar(bar);

        JToolBar tools = new JToolBar();
        tools.setFloatable(false);
        for (int i = 0; i < TOOLBAR.length; i++) {
            JButton b = new JButton();
            // Actions without an icon resource get their text label as the button face. The label
            // is always used as the tooltip.
            Icon icon = res.icon("action." + NAMES[TOOLBAR[i]] + ".icon");
            if (icon != null) {
                b.setIcon(icon);
            } else {
                b.setText(res.str("action." + NAMES[TOOLBAR[i]]));
            }
            b.setToolTipText(res.str("action." + NAMES[TOOLBAR[i]]));
            // Non-focusable buttons leave keyboard focus in the location field or the content when
            // they are clicked.
            b.setFocusable(false);
            add(TOOLBAR[i], b);
            tools.add(b);
        }
        tools.addSeparator();
        tools.add(new JLabel(res.str("location.label") + " "));
        tools.add(location);
        // Pressing Enter in the field calls actionPerformed, which loads the typed text.
        location.addActionListener(this);
        logo.setIcon(res.icon("toolbar.logo.icon"));
        logo.setToolTipText(res.str("action.logo"));
        logo.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        logo.setFocusable(false);
        add(ActionHelper.GOTO_LOGO, logo);
        tools.add(logo);
        // Long.parseLong throws NumberFormatException if the interval resource is not a whole
        // number, which ends construction.
        throbber = new ActivityThrobber(logo, frames(), Long.parseLong(res.str("toolbar.logo.interval")));
        throbberThread = new Thread(throbber, "ActivityThrobber");
        // A daemon thread does not keep the JVM running. disposeWindow interrupts it.
        throbberThread.setDaemon(true);
        throbberThread.start();

        status.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        getContentPane().add(tools, BorderLayout.NORTH);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        mouseManager = new MouseManager(this);
        // Runs after bookmarkMenuFixed is known, so it appends the stored bookmarks after the
        // fixed entries.
        updateBookmarks();

        // Swing leaves the frame open when the user closes it. Closing goes to the engine through
        // closeWindow, and the frame is disposed later in disposeWindow.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
        ViewportGuiParams p = vp.getGuiParams();
        // Positive sizes from the viewport's GUI params win. Otherwise the saved window size is
        // used, with 800 by 600 as the defaults.
        setSize(p != null && p.width > 0 ? p.width : properties.getInt("window.width", 800),
                p != null && p.height > 0 ? p.height : properties.getInt("window.height", 600));
        // Without a position in the params, windows cascade by 20 pixels for each window already
        // in the list. With n = 2 the window opens at (40, 40).
        int n = windowManager.windows.size();
        setLocation(p != null && p.left >= 0 ? p.left : 20 * n, p != null && p.top >= 0 ? p.top : 20 * n);
    }

    /**
     * Hands the button to a new ActionHelper with the id, and sets the action command to the
     * resource name that item(name) looks for. Back, forward and stop start disabled.
     */
    private void add(int id, AbstractButton b) {
        new ActionHelper(id, b, this);
        b.setActionCommand(NAMES[id]);
        if (id == ActionHelper.BACK || id == ActionHelper.FORWARD || id == ActionHelper.STOP) b.setEnabled(false);
        items.addElement(b);
    }

    /**
     * Reads whitespace-separated resource paths relative to this class. Paths that do not resolve
     * are skipped, so the array can be shorter than the list, or empty.
     */
    private Icon[] frames() {
        StringTokenizer st = new StringTokenizer(res.str("toolbar.logo.frames"));
        Vector v = new Vector();
        while (st.hasMoreTokens()) {
            java.net.URL u = BrowserWindow.class.getResource(st.nextToken());
            if (u != null) v.addElement(new ImageIcon(u));
        }
        Icon[] a = new Icon[v.size()];
        v.copyInto(a);
        return a;
    }

    /** The first menu item or button of the action (by its resource name). */
    AbstractButton item(String name) {
        // Linear scan. Returns null when no registered item has that name.
        for (int i = 0; i < items.size(); i++) {
            AbstractButton b = (AbstractButton) items.elementAt(i);
            if (name.equals(b.getActionCommand())) return b;
        }
        return null;
    }

    void print() {
        // Goes through the registered print item, so it runs the same ActionHelper path as the
        // menu.
        item("print").doClick();
    }

    void updateBookmarks() {
        // Removing at the fixed index until only the fixed entries remain drops the old bookmark
        // items. The whole list is then added again in windowManager.bookmarks order, so calling
        // this after any change is enough.
        while (bookmarkMenu.getMenuComponentCount() > bookmarkMenuFixed) {
            bookmarkMenu.remove(bookmarkMenuFixed);
        }
        Vector bookmarks = windowManager.bookmarks;
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark b = (Bookmark) bookmarks.elementAt(i);
            JMenuItem mi = new JMenuItem(b.title);
            ActionHelper.forBookmark(ActionHelper.BOOKMARK_ITEM, this, mi, b);
            bookmarkMenu.add(mi);
        }
    }

    // the location field
    public void actionPerformed(ActionEvent e) {
        gotoLocation(location.getText().trim());
    }

    public void propertyChange(PropertyChangeEvent e) {
        String name = e.getPropertyName();
        boolean mine = e.getSource() == mainview;
        Object val = e.getNewValue();
        // Status and hint events update this window whatever their source. The events after the
        // !mine test are used only when they come from mainview.
        if (name.equals("statusLine")) {
            setStatus((String) val);
        } else if (name.equals("hint")) {
            Hint h = (Hint) val;
            // Shows the hint as "description: content type (location)".
            setStatus(h.getCustomDescription() + ": " + h.getContentType() + " (" + h.getLocation() + ")");
        } else if (!mine) {
            return;
        } else if (name.equals("title")) {
            urlTitle = (String) val;
            // An empty or missing page title leaves just the application title. A title T gives "T
            // - " followed by the application title.
            setTitle((urlTitle == null || urlTitle.length() == 0 ? "" : urlTitle + " - ") + res.str("application.title"));
        } else if (name.equals("location")) {
            location.setText((String) val);
            // The URL stands in as the title until a "title" event replaces it.
            urlTitle = (String) val;
        } else if (name.equals("contentLoading")) {
            // The engine sends its ContentLoader as the old value and the phase ("end", "error" or
            // "stop") as the new one.
            ContentLoader l = (ContentLoader) e.getOldValue();
            if ("end".equals(val)) {
                contentType = l.getContentType();
                // A finished load may have created new text components, so the chosen font is
                // applied again.
                applyFonts();
                setStatus(res.str("status.done"));
            } else if ("error".equals(val)) {
                // Shows the exception's text, or the location when the loader has no exception.
                setStatus(res.format("status.error", l.getException() == null ? l.getLocation() : l.getException().toString()));
            } else if ("stop".equals(val)) {
                setStatus(res.str("status.stopped"));
            }
        }
    }

    void setStatus(String s) {
        // An empty label would collapse in height, so a single space keeps the status line
        // visible.
        status.setText(s == null || s.length() == 0 ? " " : s);
    }

    /** Shows text content in the font chosen in the fonts dialog. */
    void applyFonts() {
        String family = properties.getString("fonts.family");
        // Does nothing until a family has been saved by the fonts dialog. The size defaults to 12.
        if (family != null) applyFont(content, new Font(family, Font.PLAIN, properties.getInt("fonts.size", 12)));
    }

    /**
     * Walks the whole component tree. Only text components get the font, and containers are
     * searched recursively.
     */
    private static void applyFont(Component c, Font f) {
        if (c instanceof JTextComponent) c.setFont(f);
        if (c instanceof Container) {
            Component[] all = ((Container) c).getComponents();
            for (int i = 0; i < all.length; i++) applyFont(all[i], f);
        }
    }

    // the actions

    void goBack() {
        storm.getHistoryManager().goBack(mainview.getId());
    }

    void goForward() {
        storm.getHistoryManager().goForward(mainview.getId());
    }

    void reload() {
        storm.getHistoryManager().reload(mainview.getId());
    }

    void htmlInterrupt() {
        storm.stopLoading(mainview.getId());
    }

    boolean hasBackHistory() {
        return storm.getHistoryManager().canGoBack(mainview.getId());
    }

    boolean hasForwardHistory() {
        return storm.getHistoryManager().canGoForward(mainview.getId());
    }

    void closeWindow() {
        storm.closeViewport(mainview.getId());
    }

    /** Called by the window manager once the viewport is closed. */
    void disposeWindow() {
        // Stops the throbber and unregisters the listener before disposing, so no more engine
        // events reach this frame.
        throbberThread.interrupt();
        storm.removePropertyChangeListener(this, mainview.getId());
        dispose();
    }

    String getCurrentLocation() {
        String s = mainview.getLocation();
        // Uses the field's text while the viewport has no location yet.
        return s != null ? s : location.getText();
    }

    /** Loads the typed or given location: "/path" is a file, a name without a scheme is http. */
    void gotoLocation(String url) {
        // A blank entry is ignored.
        if (url == null || url.length() == 0) return;
        if (url.indexOf(':') < 0) {
            url = url.startsWith("/") ? "file://localhost" + url : "http://" + url;
        }
        storm.renderContent(url, null, mainview.getId());
    }

    /** Loads a link into the named frame or window (this window when null); output is post data. */
    void gotoLocation(String link, String targetFrame, String output) {
        // A null or empty target means this window's own viewport.
        String target = targetFrame == null || targetFrame.length() == 0 ? mainview.getId() : targetFrame;
        storm.renderContent(link, output, target);
    }

    /** Loads the location again with the given type, as "text/html; charset=UTF-8". */
    void reloadAs(String type) {
        // The ContentLoader carries the forced content type. Dialogs.showEncoding uses this to
        // re-read a page in another charset.
        storm.renderContent(new ContentLoader(getCurrentLocation(), null, type), mainview.getId());
    }

    void setActivityThrobberStatus(boolean on) {
        throbber.setAnimationStatus(on);
    }

    /** Copies the selected text of the content (a text component's, else the page's), else of the location field. */
    void copy() {
        // The page's own selection is read only when no Swing text component under content has
        // one, and only for an HTML pilot.
        JTextComponent t = selection(content);
        String s = t == null && mainview.getPilot() instanceof ThePilot
            ? new Html4DocumentAccess((ThePilot) mainview.getPilot()).getSelectedText() : null;
        if (s != null) {
            // The page's selected text goes straight to the system clipboard.
            getToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
        } else {
            (t != null ? t : location).copy();
        }
    }

    /**
     * Depth-first search: returns the first text component with a non-null selection, or null.
     */
    private static JTextComponent selection(Component c) {
        if (c instanceof JTextComponent && ((JTextComponent) c).getSelectedText() != null) return (JTextComponent) c;
        if (c instanceof Container) {
            Component[] all = ((Container) c).getComponents();
            for (int i = 0; i < all.length; i++) {
                JTextComponent t = selection(all[i]);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Puts the clipboard's text in the location field in place of what it held. */
    void paste() {
        // Selecting everything first makes the paste replace the field's whole content.
        location.selectAll();
        location.paste();
        location.requestFocus();
    }
}
