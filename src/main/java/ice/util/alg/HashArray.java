package ice.util.alg;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order they were added. It is synchronized, and its
 * entries are objects of their own, so that an entry can serve as the lock of its key.
 */
public class HashArray {

    /**
     * Entries are never removed except by clear(), so a key keeps one entry object to lock on.
     */
    public static class Entry {
        private final Object key;
        public Object value;

        Entry(Object key) {
            this.key = key;
        }

        public Object key() {
            return key;
        }
    }

    private final LinkedHashMap map = new LinkedHashMap();

    public synchronized Object get(Object key) {
        // Null means either no entry or an entry that holds null.
        Entry e = (Entry) map.get(key);
        return e == null ? null : e.value;
    }

    public synchronized void put(Object key, Object value) {
        // The existing entry is reused, so it keeps its place in the order and holders of it see
        // the new value.
        ensureEntry(key).value = value;
    }

    /** The entry of the key, made on first use. */
    public synchronized Entry ensureEntry(Object key) {
        Entry e = (Entry) map.get(key);
        if (e == null) {
            e = new Entry(key);
            map.put(key, e);
        }
        return e;
    }

    /**
     * Entries handed out earlier leave the map; ensureEntry then makes a new one for the same key.
     */
    public synchronized void clear() {
        map.clear();
    }

    /**
     * A snapshot in insertion order; the array does not follow later changes, but the entries in
     * it are shared.
     */
    public synchronized Entry[] getEntries() {
        Entry[] result = new Entry[map.size()];
        Iterator it = map.values().iterator();
        for (int i = 0; it.hasNext(); i++) {
            result[i] = (Entry) it.next();
        }
        return result;
    }
}
