package ice.util.security.pjava12;

import java.net.URL;

/** Creates the class loader of this package for code outside it. */
public class ClassLoaderFactory_pjava12 {

    /** urls[0] is the codebase, urls[1] the jar that is searched, any others are cached. */
    public static ClassLoader createClassLoader(URL[] urls, ClassLoader parent) {
        // The parent is passed on unchanged; urls follow the layout given above.
        return new URLClassLoader_pjava12(urls, parent);
    }
}
