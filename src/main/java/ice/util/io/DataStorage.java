package ice.util.io;

import java.io.IOException;

/** A store of named pieces of data, such as settings and bookmarks. */
public abstract class DataStorage {

    /** The data stored under the name, or null where there is none. */
    public abstract byte[] get(String dataName) throws IOException;

    /**
     * Only length bytes from offset are stored, so a larger buffer can be passed.
     */
    public abstract void set(String dataName, byte[] array, int offset, int length)
        throws IOException;
}
