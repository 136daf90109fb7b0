/*
 * Checks that DirectoryStorage.inHomeDir stores under the folder named by user.home when called,
 * which the test points at a temporary folder and restores afterwards.
 */
package ice.setup.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DirectoryStorageTest {

    @Test
    public void storesUnderTheHomeFolderAndReadsBack() throws Exception {
        String home = System.getProperty("user.home");
        File tmp = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", tmp.getPath());
        try {
            DirectoryStorage storage = DirectoryStorage.inHomeDir("app/data");
            assertNull(storage.get("bookmarks"));
            byte[] data = "xhello".getBytes("UTF-8");
            // Offset 1 and length 5 store "hello" out of "xhello"; the slash in the key makes a
            // subfolder, and a second instance reads the data back.
            storage.set("sub/bookmarks", data, 1, 5);
            assertTrue(new File(tmp, "app/data/sub/bookmarks").isFile());
            assertEquals("hello", new String(DirectoryStorage.inHomeDir("app/data").get("sub/bookmarks"), "UTF-8"));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
