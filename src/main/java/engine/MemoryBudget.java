package engine;

import common.ObjectList;

import engine.detail.ResourceCache;

/**
 * System Memory Management
 */
public class MemoryBudget {

    private static ObjectList entries = new ObjectList();

    // negative until initialize() is called; no eviction happens while negative
    private static int available = -1;

    public static void initialize() {
        // The difference is scaled by 1024. For example, 64 and 16 give 49152.
        available = (EngineSettings.getInt("TotalMemory") - EngineSettings.getInt("KeepMemory")) * 1024;
    }

    public static void register(ResourceCache cache) {
        if (entries.indexOf(cache) >= 0) {
            return;
        }
        entries.add(cache);
    }

    /**
     * Evicts first when the request reaches the remaining budget. Throws EngineException when
     * eviction cannot make room. Before initialize() it only counts down.
     */
    public static void allocate(int cb) {
        // make room for the huge request
        if (available <= cb && available >= 0) {
            evict(cb, true);
            available -= cb;
            return;
        }
        available -= cb;
    }

    /**
     * Never deducts and never throws; it only evicts ahead of a later allocate().
     */
    public static void tryAllocate(int cb) {
        // if there is huge memory request, evict entries first without failing
        if (available <= cb && available >= 0) {
            evict(cb, false);
            return;
        }
    }

    public static void free(int cb) {
        available += cb;
    }

    public static int getAvailable() {
        return available;
    }

    /**
     * available rises only through free(), so a cache's evict must release through it for the loop
     * to stop early.
     */
    private static void evict(int cb, boolean force) {
        while (true) {
            // Find the cache with the most reclaimable memory (above 64K) and shrink it
            ResourceCache largest = null;
            int size = 64 * 1024;
            for (int i = 0; i < entries.size(); i++) {
                ResourceCache cache = (ResourceCache) entries.get(i);
                int reclaimable = cache.reclaimable();
                if (reclaimable > size) {
                    largest = cache;
                    size = reclaimable;
                }
            }
            if (largest == null) {
                break;
            }
            largest.evict(Math.min(cb, size));
            // Strictly greater, so a request equal to what remains keeps evicting.
            if (available > cb) {
                return;
            }
        }

        if (force) {
            // out of memory even after eviction
            throw new EngineException(4, "System memory overflow "+ cb +":"+ available);
        }
    }

}
