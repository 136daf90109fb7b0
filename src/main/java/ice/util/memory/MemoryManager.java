package ice.util.memory;

/**
 * Guards allocations: a large buffer is asked for first, and loading stops when the
 * memory of the Java heap runs low.
 */
public class MemoryManager {

    private static MemoryManager instance = new MemoryManager();

    /** Memory that must stay free for the browser to go on working. */
    private long reserve = 1L << 20;

    public static MemoryManager getInstance() {
        return instance;
    }

    private long available() {
        Runtime rt = Runtime.getRuntime();
        // Heap still obtainable: the maximum less what is in use, counting memory the JVM has not
        // yet claimed.
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    public boolean canAllocate(int size) {
        if (available() - size > reserve) {
            return true;
        }
        // A collection is tried only when the first check fails, and the check is repeated once
        // after it.
        System.gc();
        return available() - size > reserve;
    }

    public boolean isLowMemory() {
        // Low means not even the reserve is left free.
        return !canAllocate(0);
    }
}
