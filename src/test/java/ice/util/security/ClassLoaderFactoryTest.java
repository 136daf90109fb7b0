/*
 * Compiles a small class at runtime, packs it with a text resource into a jar and deletes the
 * loose class file. It then checks that the loader from SecurityKit.createClassLoader defines that
 * class itself, from the jar. The same checks run with the ice.browser.pjava property set to false
 * and then to true, and the property is cleared after each pass.
 */
package ice.util.security;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ClassLoaderFactoryTest {

    @Test
    public void eachLoaderLoadsAJarClassWithThePermissionsOfItsOrigin() throws Exception {
        File dir = Files.createTempDirectory("codebase").toFile();
        File src = new File(dir, "Hello.java");
        FileWriter w = new FileWriter(src);
        w.write("package p; public class Hello { public String toString() { return \"hello\"; } }");
        w.close();
        // The compiler's run method returns zero on success; getSystemJavaCompiler returns null
        // when the runtime has no compiler.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
        File jar = new File(dir, "hello.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("p/Hello.class"));
        out.write(Files.readAllBytes(new File(dir, "p/Hello.class").toPath()));
        out.putNextEntry(new JarEntry("p/r.txt"));
        out.write("in the jar".getBytes("ISO-8859-1"));
        out.close();
        // With the loose class file gone, the jar is the only source of p.Hello, even though the
        // directory URL comes first in the search path.
        new File(dir, "p/Hello.class").delete();
        URL[] urls = {dir.toURI().toURL(), jar.toURI().toURL()};
        for (int i = 0; i < 2; i++) {
            System.setProperty("ice.browser.pjava", i == 0 ? "false" : "true");
            try {
                ClassLoader loader = SecurityKit.createClassLoader(urls, getClass().getClassLoader());
                Class c = loader.loadClass("p.Hello");
                assertSame(loader, c.getClassLoader());
                assertEquals("hello", c.getDeclaredConstructor().newInstance().toString());
                ProtectionDomain pd = c.getProtectionDomain();
                // The code source must be the jar, and its domain must allow reading the jar but
                // not a path beside the temp directory.
                assertEquals(jar.toURI().toURL(), pd.getCodeSource().getLocation());
                assertTrue(pd.implies(new FilePermission(jar.getPath(), "read")));
                assertFalse(pd.implies(new FilePermission(new File(dir.getParentFile(), "other").getPath(), "read")));
                // The resource exists only in the jar, so this also checks resource lookup through
                // the same loader.
                try (java.io.InputStream in = loader.getResource("p/r.txt").openStream()) {
                    assertEquals("in the jar", new String(in.readAllBytes(), "ISO-8859-1"));
                }
            } finally {
                System.clearProperty("ice.browser.pjava");
            }
        }
    }
}
