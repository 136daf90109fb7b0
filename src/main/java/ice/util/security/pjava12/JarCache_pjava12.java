/*
 * Keeps one shared in-memory cache of JAR contents: addJarFile downloads a JAR from its URL, reads
 * every entry in full and stores its bytes under the key "jar:<jar url>!/<entry name>". The
 * getResource methods look bytes up by that key, as a string or as a URL's string form. All access
 * goes through the one instance from getInstance, and every method is synchronized on it, so reads
 * never see a JAR half added. Entries stay until clear is called.
 */
package ice.util.security.pjava12;

import ice.debug.Debug;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// -- Implementation of a JarCache

/*--------------------------------------------------------------------------------*/
class JarCache_pjava12
{
    /**
     * Created once when the class loads and handed to every caller of getInstance.
     */
    private static JarCache_pjava12 jarCache = new JarCache_pjava12();

    /*--------------------------------------------------------------------------------*/
    static JarCache_pjava12 getInstance()
    {
        return jarCache;
    }

    /**
     * Marks JARs that were read to the end; the URL is stored as its own value and serves only as
     * a flag.
     */
    private Hashtable loadedJarFiles = new Hashtable();
    /**
     * Maps the full "jar:" key string to the entry's bytes.
     */
    private Hashtable resources = new Hashtable();

    /*--------------------------------------------------------------------------------*/
    synchronized void clear()
    {
        loadedJarFiles.clear();
        resources.clear();
    }

    /*--------------------------------------------------------------------------------*/
    synchronized void addJarFile(URL jarURL)
    {
        // A JAR already read in full is not downloaded again; one whose read failed was never
        // marked, so a later call tries again.
        if(loadedJarFiles.get(jarURL) != null)
            return;

        InputStream jarStream;
        try
        {
            URLConnection uc = jarURL.openConnection();
            InputStream is = uc.getInputStream();
            jarStream = new BufferedInputStream(is);
        }
        catch(Exception e)
        {
            // A connection failure is dropped silently and nothing is recorded.
            return;
        }

        ZipInputStream zis = null;
        // A single 1024-byte chunk buffer is reused for every entry.
        byte[] buffer = new byte[1024];
        try
        {
            zis = new ZipInputStream(jarStream);
            ZipEntry ent = null;
            while((ent = zis.getNextEntry()) != null)
            {
                String name = ent.getName();
                String fullName =
                        "jar:" + jarURL.toString() + "!/" + name;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while(true)
                {
                    // Returns -1 at the end of the current entry, not at the end of the whole JAR.
                    int len = zis.read(buffer);
                    if(len < 0)
                    {
                        byte[] buf = baos.toByteArray();
                        // A later entry with the same name replaces the earlier bytes; an entry
                        // with no data is stored as an empty array.
                        resources.put(fullName, buf);
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
            }

            // Set only after every entry has been read, so a failure midway keeps the entries
            // already stored but leaves the JAR unmarked.
            loadedJarFiles.put(jarURL, jarURL);
        }
        catch(IOException e)
        {
            if(Debug.ex)
                Debug.ex(e);
        }
        catch(Throwable ex)
        {
            if(Debug.ex)
                Debug.ex(ex);
        }
        finally
        {
            if(zis != null)
            {
                try
                {
                    // Closing the zip stream also closes the buffered connection stream beneath
                    // it.
                    zis.close();
                }
                catch(Exception ex)
                {
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------*/
    synchronized byte[] getResource(URL url)
    {
        // Matches only when url.toString() equals the stored key exactly.
        return (byte[]) resources.get(url.toString());
    }

    /*--------------------------------------------------------------------------------*/
    synchronized byte[] getResource(String fullName)
    {
        return (byte[]) resources.get(fullName);
    }
}
/*----------------------------------------------------------------------------------*/
