/*
 * Starts the browser from the command line in three passes over the arguments. The first pass
 * reads toolkit, size, emulation, security and tree-printing options, after which networking and
 * storage are set up and a StormBase is created. The second pass loads modules named by -m:
 * options into that base. After the toolkit's callback class is found and installed, the third
 * pass opens each argument that does not start with a dash in its own viewport, or the home page
 * when there are none.
 */
package ice.browser;

import ice.debug.Debug;
import ice.setup.storage.DirectoryStorage;
import ice.storm.StormBase;
import ice.util.Defs;
import ice.util.io.DataStorage;
import ice.util.net.URLStreamHandlerFactory;
import ice.util.security.SecurityKit;

import java.io.File;
import java.net.URL;
import java.util.Vector;

public class Main
{
  final static String HOME_URL = "http://www.browser-home.example/";

  final static String helpMsg =
"\n" +
"    ICEbrowser supports several options which might be useful.\n" +
"\n" +
"    This list summarises a few of those options:\n" +
"\n" +
"--help    prints this help\n" +
"-p        prints the DOM tree to ice_output.txt in current directory\n" +
"-t:XXX    names toolkit to use.  Default is awt, another option is swing\n" +
"-nosm     specifies that there should be no security manager\n" +
"-hNUM     specifies height of window\n" +
"-wNUM     specifies width of window\n" +
"-c:XXX    names compatibility mode.  Default is icebrowser. Other options are\n" +
"          'ie' for Internet Explorer 5, and 'ns6' for Netscape 6."
;

  static Vector modules = new Vector();

  public final static void main( String[] args)
  {
    String cmode = "ib";
    String tname = "awt";
    boolean securityManager = true;
    boolean parseTree = false;

    int i;
    for (i=0; i<args.length; i++) {
      // Option values are joined to the flag, as in -w800 or -t:swing; a separate value argument
      // would be taken as a location in the third pass.
      if ( args[i].startsWith("-t:")) {
        tname = args[i].substring(3);
      } else if (args[i].startsWith("-w")) {
        try {
          // An unparsable width or height is ignored, and the 600 default stays.
          reqWidth = Integer.parseInt(args[i].substring(2));
        } catch( Exception e) {
        }
      } else if (args[i].startsWith("-h")) {
        try {
          reqHeight = Integer.parseInt(args[i].substring(2));
        } catch( Exception e) {
        }
      } else if (args[i].startsWith("-c:")) {
        cmode = args[i].substring(3);
      } else if (args[i].equals("-nosm")) {
        securityManager = false;
      } else if (args[i].startsWith("-p")) {
        parseTree = true;
      } else if (args[i].equals("--help")) {
        // Reached only when no earlier prefix matched; "--help" does not start with "-h" because
        // its second character is a dash.
        System.out.println(helpMsg);
        return;
      }
    }

    // No manager is installed with -nosm or when Java 2 security is already in use.
    if (securityManager && !SecurityKit.usesJava2Security()) {
      SecurityKit.installDefaultSecurityManager();
    }

    URLStreamHandlerFactory urlFactory = new ice.util.net.URLStreamHandlerFactory();
    // The http and https handlers are dropped from the factory before it is installed for all
    // URLs; the JVM accepts this factory only once, so it must be set before any other code sets
    // one.
    URLStreamHandlerFactory.removeStreamHandler("http");
    URLStreamHandlerFactory.removeStreamHandler("https");
    URL.setURLStreamHandlerFactory( urlFactory);
    URLStreamHandlerFactory.addStreamHandler("dom", "ice.browser.DOMHandler");
    DataStorage storage = DirectoryStorage.inHomeDir("ICEsoft/GenericRI");
    ice.setup.net.SetupHTTP.init( storage);

    if (cmode!=null)
      Defs.setProperty( "ice.browser.emulation", cmode);

    StormBase base = new StormBase();
    // The static base is set before modules load and pages render, so dom: URLs are handled
    // against this base.
    DOMHandler.base = base;

    for (i=0; i<args.length; i++) {
      // -m: options are skipped by the first pass and handled here, once the base exists to pass
      // to initModule.
      if ( args[i].startsWith("-m:")) {
        String mname = args[i].substring(3);
        try {
          // -m:Foo must name the class ice.browser.Foo, implementing IBModule with a no-argument
          // constructor; a module that fails to load is traced and skipped.
          Class moduleClass = Class.forName( "ice.browser."+mname);
          IBModule module = (IBModule) moduleClass.newInstance();
          module.initModule( base, storage);
          modules.addElement( module);
        } catch( Exception e) {
          if (Debug.trace)
            Debug.trace("Could not load module \""+mname+"\"");
          if (Debug.ex)
            Debug.ex(e);
        }
      }
    }

    if( Defs.sysPropertyBoolean("ice.browser.http.detour", false) )
      Detour.getInstance(base);

    String parseFile = Defs.sysProperty( "ice.browser.parseTreeOutput");
    base.addPropertyChangeListener( new VisitedLinks(), null);
    base.setComponentToolkitName( tname);

    try {
      // The toolkit name picks the class, so -t:swing loads MyCallback_swing; if it cannot be
      // created, main returns before any page is opened.
      Class callbackClass = Class.forName("ice.browser.MyCallback_"+tname);
      CallbackImplBase callback = (CallbackImplBase) callbackClass.newInstance();
      base.setViewportCallback( callback);
      base.setScripterCallback( callback);
    } catch( Exception e) {
      if (Debug.ex)
        Debug.ex(e);
      if (Debug.trace)
        Debug.trace("Could not run browser for toolkit \""+tname+"\"");
      return;
    }

    // One printer writes the tree, whether -p or the property asked for it.
    if (parseTree || parseFile!=null) {
      try {
        // parseFile is null when only -p asked for output.
        base.addPropertyChangeListener( new ParseTreePrinter(parseFile), null);
      } catch( Exception e) {}
    }

    int viewportCount = 0;
    for (i=0; i<args.length; i++) {
      if (!args[i].startsWith("-")) {
        String loc = args[i];
        File file = new File( loc);
        if( file.exists() ) {
          try {
            String path = file.getAbsolutePath();
            if( File.separatorChar=='\\' )
              loc = "file://localhost/" + path.replace('\\', '/');
            else
              loc = "file://localhost" + path;
          } catch( RuntimeException s) {
          }
        } else if( loc.indexOf(":")<0 ) {
          loc = "http://" + loc;
        }
        // Each location gets its own viewport, named icemain0, icemain1 and so on in argument
        // order.
        base.renderContent( loc, null, "icemain"+viewportCount);
        viewportCount++;
      }
    }

    if( viewportCount==0 ) {
      base.renderContent( HOME_URL, null, "icemain0");
    }
  }

  static void exit( StormBase base)
  {
    // The base is disposed before the JVM exits.
    base.dispose();
    System.exit(0);
  }

  /**
   * Defaults used unless -w or -h replace them in main.
   */
  static int reqWidth = 600;
  static int reqHeight = 600;

}
