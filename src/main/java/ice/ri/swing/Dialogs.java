/*
 * Shows the browser's dialogs for any window, sharing the WindowManager's resources, properties,
 * bookmarks and window list. Most dialogs are modal JOptionPanes built with choose or ask; the
 * bookmark manager and find dialogs are non-modal JDialogs. A confirmed choice is applied to the
 * engine or to all windows at once and, where it should persist, stored through the
 * PropertiesManager. lastDir carries the last file chooser directory between the open and save
 * dialogs. Saving a URL runs on its own thread and posts the result to the status line on the
 * Swing thread.
 */
package ice.ri.swing;

import ice.debug.Debug;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.pilots.html4.Search;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The dialogs of the browser windows; each changes what it names at once, and settings that
 * last are saved through the PropertiesManager.
 */
final class Dialogs {
    /**
     * Emulation ids. Each is shown under the "emulation." resource with that id and saved as the
     * id itself.
     */
    static final String[] EMULATIONS = {"ib", "ie", "ns6"};

    private WindowManager wm;
    private Resources res;
    private PropertiesManager pm;
    /**
     * Null until a file dialog is confirmed. JFileChooser then starts in the user's default
     * directory.
     */
    private File lastDir;

    Dialogs(WindowManager wm) {
        this.wm = wm;
        res = wm.res;
        pm = wm.properties;
    }

    /** The chosen one of the values, or null on cancel. */
    private Object choose(BrowserWindow w, String key, Object[] values, Object current) {
        // With a values array, JOptionPane shows a selection preselected to current. It returns
        // the chosen element, or null on cancel or close.
        return JOptionPane.showInputDialog(w, res.str(key + ".message"), res.str(key + ".title"),
                                           JOptionPane.QUESTION_MESSAGE, null, values, current);
    }

    /**
     * True only for OK. Cancel and closing the dialog both give false.
     */
    private boolean ask(BrowserWindow w, String key, Object panel) {
        return JOptionPane.showConfirmDialog(w, panel, res.str(key + ".title"), JOptionPane.OK_CANCEL_OPTION,
                                             JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
    }

    void showOpenURL(BrowserWindow w) {
        String s = JOptionPane.showInputDialog(w, res.str("openurl.message"), res.str("openurl.title"),
                                               JOptionPane.QUESTION_MESSAGE);
        // Cancel returns null and is ignored. The input is trimmed, and an empty string is then
        // ignored by gotoLocation.
        if (s != null) w.gotoLocation(s.trim());
    }

    void showOpenFile(BrowserWindow w) {
        JFileChooser fc = new JFileChooser(lastDir);
        if (fc.showOpenDialog(w) == JFileChooser.APPROVE_OPTION) {
            lastDir = fc.getCurrentDirectory();
            // The file's URI, such as "file:/home/u/a.html", passes gotoLocation unchanged because
            // it has a colon.
            w.gotoLocation(fc.getSelectedFile().toURI().toString());
        }
    }

    /** Saves what the URL holds to the file the user picks, on a thread of its own. */
    void showSaveURL(final BrowserWindow w, final String url) {
        JFileChooser fc = new JFileChooser(lastDir);
        // The suggested name is the part after the last '/' with any query cut off:
        // ".../dir/page.php?x=1" gives "page.php". A URL ending in '/' gives "index.html".
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.indexOf('?') >= 0) name = name.substring(0, name.indexOf('?'));
        fc.setSelectedFile(new File(lastDir, name.length() == 0 ? "index.html" : name));
        if (fc.showSaveDialog(w) != JFileChooser.APPROVE_OPTION) return;
        lastDir = fc.getCurrentDirectory();
        final File file = fc.getSelectedFile();
        // The download runs off the Swing thread so the window stays responsive. Both streams are
        // closed in finally blocks, the file before the URL stream.
        new Thread("Save") {
            public void run() {
                String msg;
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            in.transferTo(out);
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    msg = res.format("status.saved", file);
                } catch (Exception e) {
                    if (Debug.ex) Debug.ex(e);
                    // Any failure, including a malformed URL or an I/O error, ends up in the
                    // status line as an error message.
                    msg = res.format("status.error", e.toString());
                }
                final String m = msg;
                // The status label is a Swing component, so it is changed on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        w.setStatus(m);
                    }
                });
            }
        }.start();
    }

    /** The bookmarks: open or delete the selected one. */
    void showBookmarkManager(final BrowserWindow w) {
        // Non-modal, so the browser can be used while the list stays open.
        final JDialog d = new JDialog(w, res.str("bookmarks.title"), false);
        final JList list = new JList(wm.bookmarks);
        JButton open = new JButton(res.str("button.open")), delete = new JButton(res.str("button.delete"));
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Bookmark b = (Bookmark) list.getSelectedValue();
                // Does nothing while no bookmark is selected.
                if (b == null) return;
                if (e.getSource() == delete) {
                    wm.removeBookmark(b);
                    // Reloads the list from wm.bookmarks so the deleted entry disappears.
                    list.setListData(wm.bookmarks);
                } else {
                    w.gotoLocation(b.url);
                }
            }
        };
        open.addActionListener(l);
        delete.addActionListener(l);
        JPanel buttons = new JPanel();
        buttons.add(open);
        buttons.add(delete);
        d.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        d.setSize(400, 300);
        d.setLocationRelativeTo(w);
        d.setVisible(true);
    }

    void showLookAndFeel(BrowserWindow w) {
        UIManager.LookAndFeelInfo[] all = UIManager.getInstalledLookAndFeels();
        String[] names = new String[all.length];
        String current = UIManager.getLookAndFeel().getName();
        for (int i = 0; i < all.length; i++) {
            names[i] = all[i].getName();
            // The current look and feel's display name is the starting value, replaced by the name
            // of the installed entry with the same class so that the preselection matches a list
            // item.
            if (all[i].getClassName().equals(UIManager.getLookAndFeel().getClass().getName())) current = names[i];
        }
        String name = (String) choose(w, "laf", names, current);
        if (name == null) return;
        // Applies each installed entry with the chosen name.
        for (int i = 0; i < all.length; i++) {
            if (!all[i].getName().equals(name)) continue;
            try {
                UIManager.setLookAndFeel(all[i].getClassName());
            } catch (Exception e) {
                // If the look and feel can't be set, an error is shown and the choice is not
                // saved.
                res.displayError("laf.unsupported_error", name);
                return;
            }
            pm.set("application.lookandfeel", name);
            for (int j = 0; j < wm.windows.size(); j++) {
                BrowserWindow bw = (BrowserWindow) wm.windows.elementAt(j);
                SwingUtilities.updateComponentTreeUI(bw);
                // Each window's tree and its link popup are updated. The popup is updated
                // separately because it is not part of the window's component tree while hidden.
                SwingUtilities.updateComponentTreeUI(bw.mouseManager.popup);
            }
        }
    }

    /** Shows the page again, read with the chosen encoding. */
    void showEncoding(BrowserWindow w) {
        // A page with no known type is treated as "text/html".
        String type = w.contentType == null ? "text/html" : w.contentType;
        int i = type.toLowerCase().indexOf("charset=");
        // For 'text/html; charset="UTF-8"' this takes what follows "charset=", turns the quotes
        // into spaces and trims to "UTF-8". Without a charset the current one is ISO-8859-1.
        String current = i < 0 ? Charset.forName("ISO-8859-1").name() : type.substring(i + 8).replace('"', ' ').trim();
        // Offers every charset the JVM supports, preselecting the current one.
        Object enc = choose(w, "encoding", Charset.availableCharsets().keySet().toArray(), current);
        if (enc == null) return;
        if (type.indexOf(';') >= 0) type = type.substring(0, type.indexOf(';'));
        // Keeps only the media type and adds the chosen charset: "text/html; charset=UTF-8" and
        // "windows-1252" give "text/html; charset=windows-1252".
        w.reloadAs(type.trim() + "; charset=" + enc);
    }

    /** The font family and size of text content in every window. */
    void showFonts(BrowserWindow w) {
        JComboBox family = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        family.setSelectedItem(pm.getString("fonts.family", "Monospaced"));
        // SpinnerNumberModel throws IllegalArgumentException if the saved size is outside 4 to 72.
        JSpinner size = new JSpinner(new SpinnerNumberModel(pm.getInt("fonts.size", 12), 4, 72, 1));
        JPanel p = new JPanel(new GridLayout(2, 2, 4, 4));
        p.add(new JLabel(res.str("fonts.family")));
        p.add(family);
        p.add(new JLabel(res.str("fonts.size")));
        p.add(size);
        if (!ask(w, "fonts", p)) return;
        // The settings are stored before applyFonts runs, because applyFonts reads them back from
        // the properties.
        pm.set("fonts.family", (String) family.getSelectedItem());
        pm.set("fonts.size", size.getValue().toString());
        for (int j = 0; j < wm.windows.size(); j++) ((BrowserWindow) wm.windows.elementAt(j)).applyFonts();
    }

    /** The browser that pages see (User-Agent and script quirks). */
    void showEmulation(BrowserWindow w) {
        String[] names = new String[EMULATIONS.length];
        String current = null;
        for (int i = 0; i < names.length; i++) {
            names[i] = res.str("emulation." + EMULATIONS[i]);
            // current stays null when the active mode is none of the ids, and then nothing is
            // preselected.
            if (EMULATIONS[i].equals(ice.util.Emulation.getEmulationMode())) current = names[i];
        }
        Object name = choose(w, "emulation", names, current);
        // On cancel, name is null and no entry equals it, so nothing changes. Otherwise the chosen
        // id is set as a system property and saved.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                System.setProperty("ice.browser.emulation", EMULATIONS[i]);
                pm.set("application.emulation", EMULATIONS[i]);
            }
        }
    }

    /** Whether pages are cached, the size of the cache, and clearing it. */
    void showCache(BrowserWindow w) {
        JCheckBox use = new JCheckBox(res.str("cache.use"), pm.getBoolean("cache.use", true));
        // A saved size outside 0 to 1000000 makes SpinnerNumberModel throw
        // IllegalArgumentException.
        JSpinner size = new JSpinner(new SpinnerNumberModel(pm.getInt("cache.size", 500), 0, 1000000, 100));
        JCheckBox clear = new JCheckBox(res.str("cache.clear"));
        JPanel p = new JPanel(new GridLayout(3, 2, 4, 4));
        p.add(use);
        p.add(new JLabel());
        p.add(new JLabel(res.str("cache.size")));
        p.add(size);
        p.add(clear);
        if (!ask(w, "cache", p)) return;
        // Clearing sets the maximum size to 0 before the chosen size is set.
        if (clear.isSelected()) wm.memoryCache.setMaxSize(0);
        // The spinner value is multiplied by 1000, so the default 500 becomes a maximum size of
        // 500000.
        wm.memoryCache.setMaxSize(((Number) size.getValue()).longValue() * 1000L);
        wm.cacheManager.useCache(use.isSelected());
        pm.set("cache.use", String.valueOf(use.isSelected()));
        pm.set("cache.size", size.getValue().toString());
    }

    /** Whether cookies are taken, the cookies of this page, and deleting all of them. */
    void showCookies(BrowserWindow w) {
        CookieManager cm = HttpURLConnection.getGlobalCookieManager();
        // A null global cookie manager is read as cookies being refused.
        JCheckBox accept = new JCheckBox(res.str("cookies.accept"), cm != null);
        JCheckBox delete = new JCheckBox(res.str("cookies.delete"));
        String these = null;
        try {
            if (cm != null) these = cm.getCookieStr(new URL(w.getCurrentLocation()));
        } catch (Exception e) {
        }
        // Puts each cookie of the "; "-separated string on its own line.
        JTextArea list = new JTextArea(these == null ? "" : these.replace("; ", "\n"), 6, 30);
        list.setEditable(false);
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.add(accept, BorderLayout.NORTH);
        p.add(new JScrollPane(list), BorderLayout.CENTER);
        p.add(delete, BorderLayout.SOUTH);
        if (!ask(w, "cookies", p)) return;
        // Unticking accept removes the manager. Ticking it with no manager before, or with delete
        // ticked, installs a new CookieManager. Otherwise the existing manager and its cookies
        // stay.
        if (!accept.isSelected()) {
            cm = null;
        } else if (cm == null || delete.isSelected()) {
            cm = new CookieManager();
        }
        HttpURLConnection.setGlobalCookieManager(cm);
        pm.set("cookies.accept", String.valueOf(accept.isSelected()));
    }

    /** Find in the page: the text, match case, next and previous; a match is selected. */
    void showDocumentSearch(BrowserWindow w) {
        // A pilot that is not ThePilot makes this cast throw ClassCastException.
        final Search search = ((ThePilot) w.mainview.getPilot()).getSearch();
        final JDialog d = new JDialog(w, res.str("find.title"), false);
        final JTextField text = new JTextField(24);
        final JCheckBox matchCase = new JCheckBox(res.str("find.matchcase"));
        final JButton next = new JButton(res.str("find.next")), previous = new JButton(res.str("find.previous"));
        final JLabel status = new JLabel(" ");
        ActionListener l = new ActionListener() {
            // The last text sent to the search. Changing it restarts the search from the start of
            // the page; keeping it continues from the last match.
            String last = "";

            public void actionPerformed(ActionEvent e) {
                if (!text.getText().equals(last)) {
                    last = text.getText();
                    search.setSearchText(last);
                    search.setSearchPosToStart();
                }
                search.setMatchCase(matchCase.isSelected());
                // The previous button searches backwards. Enter in the field and the next button
                // search forwards.
                boolean found = e.getSource() == previous ? search.findPrevious() : search.findNext();
                status.setText(found ? " " : res.format("find.notfound", last));
            }
        };
        text.addActionListener(l);
        next.addActionListener(l);
        previous.addActionListener(l);
        JPanel top = new JPanel(), buttons = new JPanel();
        top.add(new JLabel(res.str("find.message")));
        top.add(text);
        top.add(matchCase);
        buttons.add(next);
        buttons.add(previous);
        d.getContentPane().add(top, BorderLayout.NORTH);
        d.getContentPane().add(status, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        d.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Releases the search when the user closes the dialog. DISPOSE_ON_CLOSE then
                // disposes the dialog itself.
                search.dispose();
            }
        });
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.pack();
        d.setLocationRelativeTo(w);
        d.setVisible(true);
    }
}
