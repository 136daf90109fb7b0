/*
 * Loads classes from URLs through normal parent delegation, but when the "browser" system property
 * contains "plugin" it defines two fixed class names from bytes bundled next to this class as
 * ".bin" resources, before the parent is asked. The constructor sets that mode once; loadClass
 * checks classes it has already loaded, then tries substitution, then delegates. A LinkageError
 * from delegation is turned into a ClassNotFoundException.
 */
package ice.util.security.jdk12;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.io.IOKit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/*--------------------------------------------------------------------------------*/
public final class URLClassLoader_jdk12
        extends URLClassLoader
{
    /**
     * Only these exact names are served by loadSubstClass; any other name goes straight to
     * super.loadClass.
     */
    private static final String[] substClasses = {
            "netscape.javascript.JSObject",
            "netscape.javascript.JSException"};

    private boolean javaPluginMode = false;

    /*--------------------------------------------------------------------------------*/
    public URLClassLoader_jdk12(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
        // For example, a value of "sun.plugin" holds "plugin" and turns substitution on, while a
        // missing property leaves it off.
        String browser = Defs.sysProperty("browser");
        if(browser != null && browser.indexOf("plugin") != -1)
            javaPluginMode = true;
    }

    /*--------------------------------------------------------------------------------*/
    protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    {
        // Checked first so a substituted class already defined here is returned rather than
        // defined a second time.
        Class c = findLoadedClass(name);
        // Substitution runs before delegation, so the bundled bytes take the place of any copy the
        // parent could supply.
        if(c == null && javaPluginMode)
            c = loadSubstClass(name, resolve);
        if(c == null)
        {
            try
            {
                c = super.loadClass(name, resolve);
            }
            catch(LinkageError ex)
            {
                if(Debug.trace) Debug.trace("Assuming ClassNotFoundException for " + ex);
                // Callers see the same exception type as a missing class, with the error text as
                // its message.
                throw new ClassNotFoundException(ex.toString());
            }
        }

        return c;
    }

    /*--------------------------------------------------------------------------------*/
    private Class loadSubstClass(String name, boolean resolve)
    {
        Class c = null;
        for(int i = 0; i < substClasses.length; i++)
        {
            if(name.equals(substClasses[i]))
            {
                byte[] data = getClassBytes(name);
                // If no bytes are found, c stays null and loadClass falls back to super.loadClass.
                if(data != null)
                {
                    c = defineClass(name, data, 0, data.length);
                }
                if(c != null && resolve)
                {
                    resolveClass(c);
                }
                // Names in substClasses are distinct, so the scan stops at the first match.
                break;
            }
        }
        return c;
    }

    /*--------------------------------------------------------------------------------*/
    private byte[] getClassBytes(String name)
    {
        // For example, "netscape.javascript.JSObject" becomes "/netscape/javascript/JSObject.bin";
        // the leading slash makes the name absolute for Class.getResourceAsStream.
        String resource =
                new StringBuffer().append("/")
                        .append(name.replace('.', '/')).append(".bin").toString();
        // Resolved through the loader of this class, not through this loader's URLs.
        InputStream is = getClass().getResourceAsStream(resource);
        if(is == null)
        {
            if(Debug.trace) Debug.trace("WARNING: failed to load resource: " + resource);
        }
        else
        {
            try
            {
                try
                {
                    return IOKit.readAll(is);
                }
                finally
                {
                    is.close();
                }
            }
            catch(java.io.IOException ex)
            {
                if(Debug.ex)
                    Debug.ex(ex);
            }
        }

        // A missing resource and a failed read both end here with null.
        return null;
    }

}
/*----------------------------------------------------------------------------------*/
