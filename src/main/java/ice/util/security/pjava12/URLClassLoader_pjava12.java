/*
 * Defines classes for a codebase URL (urls[0]) plus JARs (urls[1] onward); the constructor
 * downloads all of these JARs into the shared JarCache. Class and resource lookups first ask the
 * system loader, then the cache entry of the first JAR (urls[1]), then the codebase URL. Classes
 * are defined with a CodeSource for urls[1] when there is one, else for the codebase, and
 * getPermissions adds file read or socket rights for that location. Class definition and stream
 * opening run in privileged blocks so they use this loader's own permissions.
 */
package ice.util.security.pjava12;

import ice.debug.Debug;
import ice.util.io.IOKit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;

final class URLClassLoader_pjava12 extends SecureClassLoader
{
    /**
     * Base for relative lookups, always set from urls[0] in the constructor.
     */
    private URL codebase = null;
    private URL[] urls = null;

    /*--------------------------------------------------------------------------------*/
    URLClassLoader_pjava12(URL[] urls, ClassLoader parent)
    {
        super(parent);
        this.urls = urls;
        // urls must have at least one element, or this index throws
        // ArrayIndexOutOfBoundsException.
        codebase = urls[0];
        for(int i = 1; i < urls.length; i++)
        {
            // Every JAR after the codebase is downloaded here, before any class is loaded.
            JarCache_pjava12.getInstance().addJarFile(urls[i]);
        }
    }

    /*--------------------------------------------------------------------------------*/
    protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    {
        Class c = findLoadedClass(name);
        if(c == null)
        {
            try
            {
                // The system loader is asked first, so its classes always win; this return skips
                // the resolve step below.
                return findSystemClass(name);
            }
            catch(ClassNotFoundException e)
            {
                c = do_loadClass(name);
            }
        }

        // A null from do_loadClass means neither the JAR cache nor the codebase held the bytes.
        if(c == null)
            throw new ClassNotFoundException(name);

        if(resolve)
            resolveClass(c);

        return c;
    }

    /*--------------------------------------------------------------------------------*/
    private Class do_loadClass(String className)
    {
        // For example, "a.b.C" becomes "a/b/C.class"; without a leading slash it serves both as a
        // JAR entry name and as a path relative to the codebase.
        final String resourceName =
                new StringBuffer().append(className.replace('.', '/'))
                        .append(".class").toString();

        URL originUrl;
        if(urls.length > 1)
            originUrl = urls[1];   // -- find in first jar file
        else
            originUrl = codebase;

        // No certificates are attached, so the rights granted depend only on this location through
        // getPermissions.
        final CodeSource origin = new CodeSource(originUrl, (Certificate[]) null);

        // Privileged so that reading the bytes and defining the class are checked against this
        // loader's permissions rather than the caller's.
        return (Class) AccessController.doPrivileged
                (new PrivilegedAction()
                {
                    public Object run()
                    {
                        byte[] data = getResourceAsByteArray(resourceName);
                        if(data != null)
                        {
                            // The qualified super reaches SecureClassLoader's defineClass from
                            // inside the anonymous class.
                            return URLClassLoader_pjava12.super.defineClass(className, data, 0, data.length, origin);
                        }

                        return null;
                    }
                }
                );
    }

    /*--------------------------------------------------------------------------------*/
    protected PermissionCollection getPermissions(CodeSource codesource)
    {
        PermissionCollection pc = super.getPermissions(codesource);

        // Location-based rights are added on top of those the parent grants.
        addSourceAllowances(pc, codesource.getLocation());

        return pc;
    }

    /*--------------------------------------------------------------------------------*/
    private void addSourceAllowances(PermissionCollection pc, URL url)
    {

        String protocol = url.getProtocol();
        if(protocol.equals("file"))
        {
            // For example, file:/home/app/ has path "/home/app/"; on a '/' system the trailing
            // slash gives "/home/app/-", read access to everything below that directory.
            String urlPath = url.getFile();
            String systemPath;
            if('/' == File.separatorChar)
            {
                systemPath = urlPath;
            }
            else
            {
                systemPath = urlPath.replace('/', File.separatorChar);
            }
            boolean directory = urlPath.endsWith("/");
            String allowedPath = directory ? (systemPath + '-') : systemPath;
            pc.add(new FilePermission(allowedPath, "read"));

        }
        else
        {
            String host = url.getHost();
            if((null == host) || host.length() == 0)
            {
                host = "localhost";
            }
            // Any other protocol gets connect and accept rights to its host; a URL with no host
            // gets them for "localhost".
            pc.add(new SocketPermission(host, "connect, accept"));
        }
    }

    /*--------------------------------------------------------------------------------*/
    private byte[] getResourceAsByteArray(String name)
    {
        byte[] data = null;

        if(urls.length > 1)
        {
            // The same key format JarCache_pjava12 uses, so an entry of urls[1] is found directly.
            String fullName = "jar:" + urls[1] + "!/" + name;
            data = JarCache_pjava12.getInstance().getResource(fullName);
        }

        if(data == null && codebase != null)
        {
            try
            {
                URL u = new URL(codebase, name);
                InputStream is = getInputStream(u);
                if(is != null)
                {
                    try
                    {
                        data = IOKit.readAll(is);
                    }
                    finally
                    {
                        is.close();
                    }
                }
            }
            catch(IOException ex)
            {
                if(Debug.ex)
                    Debug.ex(ex);
            }
        }
        return data;
    }

    /*--------------------------------------------------------------------------------*/
    public URL getResource(String name)
    {
        // A system resource always takes precedence.
        URL u = ClassLoader.getSystemResource(name);
        if(u != null) return u;

        if(urls.length > 1)
        {
            try
            {
                // The jar's URL is returned when the jar holds the entry, else the codebase is
                // tried, as getResourceAsByteArray does.
                u = new URL("jar:" + urls[1].toString() + "!/" + name);
                // The jar: URL is only returned when the cache holds bytes under its string form.
                if(JarCache_pjava12.getInstance().getResource(u) != null)
                    return u;
            }
            catch(MalformedURLException ex)
            {
            }
        }

        if(codebase != null)
        {
            // -- at least try using codebase (it might be a directory)
            try
            {
                // This URL is returned without checking that anything exists there; if building it
                // throws, u keeps the jar: URL built above.
                u = new URL(codebase, name);
            }
            catch(Exception ex)
            {
            }
        }

        return u;
    }

    /*--------------------------------------------------------------------------------*/
    public InputStream getResourceAsStream(String name)
    {
        InputStream s = ClassLoader.getSystemResourceAsStream(name);
        if(s != null) return s;

        // With JARs present, getResourceAsByteArray tries the cached JAR entry and then the
        // codebase itself.
        if(urls.length > 1)
        {
            byte[] data = getResourceAsByteArray(name);
            if(data != null)
                s = new ByteArrayInputStream(data);
        }

        // Without JARs, getResource yields the codebase URL (or a system URL), and its stream is
        // opened here.
        if(s == null && codebase != null)
        {
            URL u = getResource(name);
            if(u != null)
                s = getInputStream(u);
        }

        return s;
    }

    /*--------------------------------------------------------------------------------*/
    private InputStream getInputStream(URL url)
    {
        URLConnection uc;
        try
        {
            // Only opening the connection happens outside the privileged block; fetching the
            // stream runs inside it.
            uc = url.openConnection();
        }
        catch(IOException ex)
        {
            if(Debug.ex)
                Debug.ex(ex);

            return null;
        }

        return (InputStream) AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                return do_getInputStream(uc);
            }
        });

    }

    /*--------------------------------------------------------------------------------*/
    private InputStream do_getInputStream(URLConnection uc)
    {
        InputStream is;
        try
        {
            is = uc.getInputStream();
            // For HTTP, a status of 400 or above is treated as not found and gives null.
            if(uc instanceof HttpURLConnection)
            {
                HttpURLConnection hc = (HttpURLConnection) uc;
                int code = hc.getResponseCode();
                if(code >= 400)
                    is = null;
            }
        }
        catch(IOException ex)
        {
            if(Debug.ex)
                Debug.ex(ex);

            is = null;
        }

        return is;
    }

}
/*----------------------------------------------------------------------------------*/
