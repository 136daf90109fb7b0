/*
 * Maps URL strings to cached objects and keeps in size the sum of their data lengths. The
 * LinkedHashMap in access order moves each entry read or put to the end, so iteration starts at
 * the least recently used.
 */
package ice.net;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** A cache in memory that drops the least recently used objects beyond its size. */
public class MemoryCache implements Cache {

    private final LinkedHashMap map = new LinkedHashMap(16, 0.75f, true);
    private long maxSize = Long.MAX_VALUE;
    private long size;

    public synchronized void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        trim();
    }

    public synchronized CachedObject get(String url) {
        return (CachedObject) map.get(url);
    }

    public synchronized void put(String url, CachedObject object) {
        remove(url);
        map.put(url, object);
        size += object.data.length;
        trim();
    }

    public synchronized void remove(String url) {
        CachedObject old = (CachedObject) map.remove(url);
        if (old != null) size -= old.data.length;
    }

    private void trim() {
        // Evicts from the oldest until size fits: with maxSize 100 and entries of 60 then 50, the
        // 60 goes; an object larger than maxSize evicts everything, itself included.
        for (Iterator it = map.values().iterator(); size > maxSize && it.hasNext();) {
            size -= ((CachedObject) it.next()).data.length;
            it.remove();
        }
    }
}
