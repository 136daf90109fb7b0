/*
 * Installs the default security manager and checks that an action testing a temp file's existence
 * succeeds when run directly and through doPrivileged, but throws SecurityException under
 * doUntrusted.
 */
package ice.util.security;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class SecurityKitTest {

    @Test
    public void untrustedCodeMayNotReadFilesTheCallerMay() throws Exception {
        final File f = File.createTempFile("secret", ".txt");
        SecurityKit.installDefaultSecurityManager();
        try {
            assertTrue(SecurityKit.usesJava2Security());
            BoxedCode read = new BoxedCode() {
                public Object run() { return Boolean.valueOf(f.exists()); }
            };
            assertEquals(Boolean.TRUE, read.run());
            assertEquals(Boolean.TRUE, SecurityKit.doPrivileged(read));
            try {
                SecurityKit.doUntrusted(read);
                fail("untrusted code read a file");
            } catch (SecurityException expected) {
            }
        } finally {
            // Clears the JVM-wide security manager so that later tests run unrestricted.
            System.setSecurityManager(null);
            f.delete();
        }
    }
}
