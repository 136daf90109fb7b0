/*
 * Starts the Swing browser. main parses the command-line options into a locale, a home setting and
 * a start page. run then configures the system properties, creates the WindowManager kept in the
 * static wm field, and opens the first window. Proxy and emulation settings are copied into the
 * system properties before the window manager is created; after that come the look and feel, the
 * popup weight and XSLT support, in that order. The static startPage, set by main, is read by run
 * to override the configured home page.
 */
package ice.ri.swing;

import java.util.Locale;
import java.util.Properties;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * The Swing based Ice java.
 */
public final class Main {
    /**
     * Configuration built once in run and also read by the look-and-feel setup.
     */
    private static PropertiesManager    pm;
    /**
     * Set by the -startpage option; when present it replaces home.location for the first window.
     */
    private static String               startPage;
    /**
     * Shared window manager, assigned in run and returned by getWindowManager; it is null before
     * run.
     */
    public static WindowManager         wm;


    static void run(Resources res, String homeString, String language, String region, String browserClass)  {
        // System.getProperties returns the live property set, so puts on sysProps change the
        // system properties directly, including the heavyweight default set later.
        Properties sysProps = System.getProperties();

        // verbose by default..
        sysProps.put("ice.browser.verbose", "true");
        // configure PropertiesManager
        pm = new PropertiesManager(sysProps, res, homeString, language, region);
        // copy configured proxy settings into the system properties
        String[] proxyKeys = new String[] {
              "http.proxyHost",			      "http.proxyPort",
              "ftpProxySet",              "ftpProxyHost",
              "ftpProxyPort",             "gopherProxySet",
              "gopherProxyHost",          "gopherProxyPort",
              "http.nonProxyHosts"
        };
        // Only keys with a configured value are copied; unset keys keep whatever value the JVM
        // already had.
        for(int i=0 ; i < proxyKeys.length; i++) {
          String p = pm.getString(proxyKeys[i], null);
          if(p != null)
            sysProps.put(proxyKeys[i], p);
        }

        // An emulation mode already set as a system property is kept; only a missing one is filled
        // from the configuration.
        if(sysProps.getProperty("ice.browser.emulation", null) == null) { 
          String mode = pm.getString("application.emulation");
          sysProps.setProperty("ice.browser.emulation", mode);
        }

        System.setProperties(sysProps);

        // If the property "security.on" is set, install a security manager
        if (pm.getBoolean("security.on", false)) {
            // security.on defaults to false, so no security manager is installed unless it is
            // configured.
            ice.util.security.SecurityKit.installDefaultSecurityManager();
        }
        // Create the window manager
        wm = new WindowManager(pm);

        // LAF
        setupLookAndFeel(res);

        // heavyweight components are the default unless configured otherwise
        if(System.getProperty("ice.pilots.html4.swing.heavy") == null)
            sysProps.put("ice.pilots.html4.swing.heavy", "true");
        // Heavyweight mode is on unless the property was set to something else beforehand; in that
        // mode tooltips and popup menus are made heavyweight.
        if (ice.util.Defs.booleanProperty("ice.pilots.html4.swing.heavy", false)) {
          ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
          // Applets and Popups may not be LightWeight at all
          JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        }
        // setup xslt
        setup_xslt(wm.storm);
        

        // Visit first page
        String firstPage = pm.getString("home.location");

        // The -startpage value wins over home.location.
        if(startPage != null) {
            firstPage = startPage;
        }
        wm.newWindow(firstPage);
        if (!pm.getBoolean("application.alwaysShowImageSplashWindow", false) 
            && !"EXPIRY_DATE_TEXT".equals("EXPIRY_DATE_TEXT") ) {
            Runnable  doSwingWork = new Runnable() {
                    public void run() {
                        (new AboutDialog(wm, "startmessage.body", true
                                        , 0, 4)).setVisible(true);
                    }
                };
                SwingUtilities.invokeLater(doSwingWork);
        } else {
            Runnable  doSwingWork = new Runnable() {
                public void run() {
                   SplashWindow splashWnd = new SplashWindow(wm);
                   splashWnd.setVisible(true);
                }
            };
            
            SwingUtilities.invokeLater(doSwingWork);
        }
    }

    /**
     * Tries the configured look and feel first. If none is configured, or it fails to load, an
     * error is shown for the failure and a platform default is used: the system look on Windows
     * and the cross-platform look elsewhere.
     */
    private static void setupLookAndFeel(Resources res) {
        String laf;
        System.setProperty("swing.noxp", "true");
        if ((laf = pm.getLookAndFeel("application.lookandfeel", null)) != null) {
            try {
                javax.swing.UIManager.setLookAndFeel(laf);
                return;
            }
            catch (Exception e) {
                res.displayError("laf.unsupported_error"
                             ,pm.getString("application.lookandfeel"));
            }
        }
        // Set default laf here
        try {
             String osName = System.getProperty("os.name");
             if(osName.startsWith("Win"))
                laf = javax.swing.UIManager.getSystemLookAndFeelClassName();
             else
              laf = javax.swing.UIManager.getCrossPlatformLookAndFeelClassName();
                   javax.swing.UIManager.setLookAndFeel(laf);
        } catch(Exception e) {
            ice.debug.Debug.ex(e);
        }
    }

    /**
     * XSLT is wired up only if the transformer factory class can be found. An access or
     * instantiation failure is logged when exception debugging is on, and the factory is then not
     * set.
     */
    private static void setup_xslt(ice.storm.StormBase storm) {
      // see if all required classes are available
      Class factoryClass = ice.util.Defs.getClass("ice.xslt.XalanTransformerFactory");
      if(factoryClass != null) {
        try {
          ice.pilots.html4.TransformerFactory factory = (ice.pilots.html4.TransformerFactory) factoryClass.newInstance();
          ice.pilots.html4.DOM.setTransformFactory(storm, factory);
          if(ice.debug.Debug.trace)
            ice.debug.Debug.trace("XSLT is ready");
        } catch (IllegalAccessException ex) {
          if(ice.debug.Debug.ex)
              ice.debug.Debug.ex(ex);
        } catch (InstantiationException ex) {
          if(ice.debug.Debug.ex)
              ice.debug.Debug.ex(ex);
        }
      }
    }

    /**
     * Options come as flag-value pairs. An unknown flag, or a flag in last position with no value,
     * prints the usage text and exits with status 1. For example, "-language de -region AT" sets
     * the default locale to de_AT before run.
     */
    public static void main(String[]  argv) {
        boolean broken_usage = false;
        String  language = null;
        String  region   = null;
        String which_home = null;
        String which_browser = null;
        for(int i=0; i<argv.length; i++) {
            if (i == (argv.length - 1)) {
                broken_usage = true;
                break;
            }
            String  cmd = argv[i];
            if (cmd.equals("-home")) {
                i++;
                which_home = argv[i].trim();
            }
            else if(cmd.equals("-startpage")) {
                i++;
                startPage = argv[i].trim();
            }
            else if (cmd.equals("-language")) {
                i++;
                language = argv[i].trim();
            }
            else if (cmd.equals("-region")) {
                i++;
                region = argv[i].trim();
            }
            else {
                broken_usage = true;
                break;
            }
        }
        Resources res = new Resources();

        // The region affects the locale only together with a language; without -language it is
        // still passed to run.
        if(language != null) {
            Locale     l = new Locale(language, (region!=null)?region:"");
            Locale.setDefault(l);
            res.setLocale(l);
        }

        // Usage is printed after the locale is set, so the text comes in the chosen language.
        if (broken_usage)    {
            System.out.println(res.str("application.usage"));
            System.exit(1);
        }

        run(res, which_home, language, region, which_browser);
    }

    public static WindowManager getWindowManager() {
	    return wm;
    }
}
