package ice.util.security;

import ice.util.Defs;
import ice.util.security.jdk12.URLClassLoader_jdk12;
import ice.util.security.pjava12.ClassLoaderFactory_pjava12;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Runs code with the browser's permissions or with none. Under the default security
 * manager the browser's own code and its libraries, all loaded from local files, keep
 * every permission; code loaded from elsewhere gets what the platform's policy gives it.
 */
public class SecurityKit {

    /** A context with one domain that holds no permission. */
    private static final AccessControlContext UNTRUSTED = new AccessControlContext(
        new ProtectionDomain[] {new ProtectionDomain(null, new Permissions())});

    /**
     * Adapts BoxedCode to the platform's action; the result of run is passed back unchanged.
     */
    private static PrivilegedAction action(final BoxedCode code) {
        return new PrivilegedAction() {
            public Object run() { return code.run(); }
        };
    }

    /** Runs the code with the permissions of its caller's own code. */
    public static Object doPrivileged(BoxedCode code) {
        // Stack inspection stops here, so callers further up are not checked; the domains of this
        // class and of the code's own class still are.
        return AccessController.doPrivileged(action(code));
    }

    /** Runs the code with no permissions at all, whoever calls it. */
    public static Object doUntrusted(BoxedCode code) {
        // Intersecting with a domain that has no permissions makes every check fail, even for the
        // browser's own code.
        return AccessController.doPrivileged(action(code), UNTRUSTED);
    }

    /** Whether a security manager is in force. */
    public static boolean usesJava2Security() {
        return System.getSecurityManager() != null;
    }

    public static void installDefaultSecurityManager() {
        // The policy in force before is kept to decide for code that is not local.
        final Policy platform = Policy.getPolicy();
        Policy.setPolicy(new Policy() {
            public PermissionCollection getPermissions(CodeSource cs) {
                // Local code gets AllPermission; everything else is left to the earlier policy.
                if (isLocal(cs)) {
                    Permissions all = new Permissions();
                    all.add(new AllPermission());
                    return all;
                }
                return platform.getPermissions(cs);
            }

            public boolean implies(ProtectionDomain domain, Permission p) {
                // The same rule holds when a domain is checked directly, so a local domain passes
                // without asking the earlier policy.
                return isLocal(domain.getCodeSource()) || platform.implies(domain, p);
            }
        });
        // The policy is set before the manager, so the very first checks already see it.
        System.setSecurityManager(new SecurityManager());
    }

    /**
     * A loader for the classes of a codebase and its jars, each class with the permissions of
     * its origin. With <code>ice.browser.pjava</code> set (a Java without URLClassLoader), urls[0]
     * is the codebase and urls[1] the jar; otherwise every URL is searched.
     */
    public static ClassLoader createClassLoader(URL[] urls, ClassLoader parent) {
        // The pjava property picks the loader for a Java without URLClassLoader.
        if (Defs.sysPropertyBoolean("ice.browser.pjava")) {
            return ClassLoaderFactory_pjava12.createClassLoader(urls, parent);
        }
        return new URLClassLoader_jdk12(urls, parent);
    }

    private static boolean isLocal(CodeSource cs) {
        URL u = cs == null ? null : cs.getLocation();
        // Local means file: URLs, classes of the runtime image (jrt:), and jars opened from files;
        // a null source or location is never local.
        return u != null && (u.getProtocol().equals("file")
                             || u.getProtocol().equals("jrt")
                             || u.toString().startsWith("jar:file:"));
    }
}
