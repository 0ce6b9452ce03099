package engine.detail;

import common.BufferUtil;
import common.ObjectDeque;
import engine.EngineSettings;
import engine.MemoryBudget;
import engine.EngineException;

import java.nio.ByteBuffer;

/**
 * Static accounting of video memory use, with the same eviction rule as ResourceCache; its
 * threshold is half the capacity.
 */
public final class VideoMemory
{
    private static int capacity;
    private static int threshold;
    private static int used;
    private static ObjectDeque entries = new ObjectDeque();

    public static ByteBuffer buffer = BufferUtil.allocateBuffer(4195328);

    public static void init()
    {
        // The setting is multiplied by 1024. For example, 4096 gives 4194304. Zero or a negative
        // value stops init.
        capacity = EngineSettings.getInt("VideoMemory") * 1024;
        if (capacity < 1) {
            throw new EngineException(2, "Video Memory must be define");
        }
        // Eviction may stop early once usage is under half of capacity. For example, a capacity of
        // 4194304 gives 2097152.
        threshold = capacity / 2;
        // The buffer is allocated when the class loads. init only reports its size to
        // MemoryBudget.
        MemoryBudget.allocate(buffer.limit());
    }

    public static int available()
    {
        return capacity - used;
    }

    /**
     * Releases every entry, including ones that have not expired.
     */
    public static void clear()
    {
        Cacheable curr;
        for (int i=0; i<entries.size(); i++)
        {
            curr = (Cacheable) entries.get(i);
            remove(curr);
        }
        entries.clear();
    }

    /**
     * Evicts only the shortfall. If space is still short, it throws and leaves used unchanged.
     */
    public static void reserve(int size)
    {
        if (size > available()) {
            evict((size - available()));
        }
        if (size > available())
        {
            throw new EngineException(4, "Video buffer overflow " + size + ":" + available());
        }
        used += size;
    }

    public static void release(int size)
    {
        used -= size;
    }

    public static void add(Cacheable entry)
    {
        // The size is reserved before the entry is listed, so a reserve that throws leaves it
        // unlisted and eviction started by this reserve does not visit it.
        reserve(entry.getSize());
        entries.addFirst(entry);
    }

    public static Cacheable find(Object target)
    {
        return (Cacheable) entries.touch(target);
    }

    // Releases expired entries from the tail until goal bytes are freed or usage drops below threshold
    private static int evict(int goal)
    {
        Cacheable curr;
        int size;
        int freed = 0;
        for (int i = entries.size() - 1; i >= 0; i--)
        {
            curr = (Cacheable) entries.get(i);
            if (!curr.isExpired()) continue;

            size = curr.getSize();
            if (size == 0) continue;

            entries.removeAt(i);
            remove(curr);
            if (((freed += size) >= goal) || (used < threshold)) break;
        }
        return freed;
    }

    private static void remove(Cacheable entry)
    {
        used -= entry.getSize();
        entry.release();
    }
}
