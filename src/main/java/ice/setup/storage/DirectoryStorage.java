/*
 * Stores named byte blobs as files under a directory below a base path, and a '/' in a name
 * becomes a subdirectory. get and set lock on a per-name object from lockMap, map the name to a
 * file through fileForName, and then read the whole file or overwrite it. The root directory is
 * created on first use and remembered in rootDir.
 */
package ice.setup.storage;

import ice.util.Defs;
import ice.util.alg.CharKit;
import ice.util.alg.HashArray;
import ice.util.io.DataStorage;
import ice.util.io.IOKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DirectoryStorage extends DataStorage {

  // factory
  
  public static DirectoryStorage inHomeDir(String subdir) {
    // Falls back to the working directory when user.home is unset or names a directory that does
    // not exist.
    String home = Defs.sysProperty("user.home");
    if (home == null || ! (new File(home).exists())) {
      home = Defs.sysProperty("user.dir");
    }
    return new DirectoryStorage(home, subdir);
  }

  // fields

  private String userHomePath;

  private String dataSubdirPath;
  
  private final HashArray lockMap = new HashArray();

  private File rootDir;

  // constructor

  public DirectoryStorage(String userHomePath, String dataSubdirPath) {
    this.userHomePath = userHomePath;
    this.dataSubdirPath = dataSubdirPath;
  }

  // data access

  private Object getDataLock(String dataName) {
    // The returned object is the monitor that get and set synchronize on for this name.
    return lockMap.ensureEntry(dataName);
  }
  
  public byte[] get(String dataName) throws IOException {
    byte[] data;
    synchronized (getDataLock(dataName)) {
      File file = fileForName(dataName);
      // A missing file yields null rather than an exception.
      if (! file.exists()) {
        data = null;
      } else {
        final FileInputStream is = new FileInputStream(file);
        try {
          long length = file.length();
          int bufferSize;
          // A zero length gets a 4096-byte starting buffer. Any other length sizes the buffer
          // directly, with the int cast masked to a non-negative value, so a 5000-byte file gives
          // a 5000-byte buffer.
          if (length == 0) {
            bufferSize = 4096;
          } else {
            bufferSize = 0x7FFFFFFF & (int) length;
          }
          data = IOKit.readAll(is, bufferSize);
        } finally {
          is.close();
        }
      }
    }
    return data;
  }

  public void set(String dataName, byte[] array, int offset, int length) 
    throws IOException
  {
    synchronized (getDataLock(dataName)) {
      File file = fileForName(dataName);
      // FileOutputStream truncates an existing file, so set replaces any earlier contents. The
      // parent directories already exist because fileForName created them.
      final FileOutputStream os = new FileOutputStream(file);
      try {
        os.write(array, offset, length);
      } finally {
        os.close();
      }
    }
  }

  // private methods

  private File fileForName(String name) {
    File root = rootDir;
    if (root == null) {
      root = new File(userHomePath, dataSubdirPath);
      if (!root.exists()) {
        root.mkdirs();
      }
      rootDir = root;
    }
    File dir = root;
    // For "a/b/c" the loop creates root/a and root/a/b if they are absent and returns root/a/b/c.
    // A name without '/' maps directly under root.
    String[] path = CharKit.split('/', name);
    int N = path.length;
    if (N > 1) {
      for (int i = 0; i != (N-1); ++i) {
        dir = new File(dir, path[i]);
        if (!dir.exists()) {
          dir.mkdir();
        }
      }
    }
    return new File(dir, path[N - 1]);
  }

}
