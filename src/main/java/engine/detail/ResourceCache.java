/*
 * Accounts for Cacheable entries kept in an ObjectDeque and frees expired ones when the byte total
 * passes a limit. add charges an entry's size and may call evict. evict walks from the tail, takes
 * each expired entry out of the deque and calls remove, which subtracts the size and calls
 * release. reclaimable predicts what such a walk would free without changing anything.
 */
package engine.detail;

import common.ObjectDeque;
import engine.EngineException;

/**
 * Keeps a running total of entry sizes, with the newest entry at the head. When usage goes over
 * the limit, expired entries are evicted starting from the tail.
 */
public final class ResourceCache
{
    private ObjectDeque entries = new ObjectDeque();
    private int used;
    private int threshold;
    private int limit;

    public ResourceCache(int threshold, int limit)
    {
        this.threshold = threshold;
        this.limit = limit;
    }

    public ResourceCache()
    {
        // No cap: an int total can never exceed Integer.MAX_VALUE, so add never evicts or throws.
        this.limit = Integer.MAX_VALUE;
        this.threshold = 0;
    }

    public ObjectDeque getEntries()
    {
        return entries;
    }

    /**
     * Sums the expired entries from the tail. The entry that pushes the remaining usage below
     * threshold is still counted before the scan stops.
     */
    public int reclaimable()
    {
        Cacheable curr;
        int total = 0;
        for (int i = entries.size() - 1; i >= 0; i--)
        {
            curr = (Cacheable) entries.get(i);
            if (!curr.isExpired()) continue;

            total += curr.getSize();
            if ((used - total) < threshold) break;
        }
        return total;
    }

    // Releases expired entries from the tail until goal bytes are freed or usage drops below threshold
    public int evict(int goal)
    {
        Cacheable curr;
        int size;
        int freed = 0;
        for (int i = entries.size() - 1; i >= 0; i--)
        {
            curr = (Cacheable) entries.get(i);
            if (!curr.isExpired()) continue;

            size = curr.getSize();
            // Zero-size expired entries stay in the deque, because evicting them frees nothing.
            if (size == 0) continue;

            entries.removeAt(i);
            remove(curr);
            // The last entry evicted can push the total past goal by up to its own size.
            if (((freed += size) >= goal) || (used < threshold)) break;
        }
        return freed;
    }

    public void clear()
    {
        Cacheable entry;
        // Every entry is released, expired or not, and used drops by each size before the deque is
        // emptied.
        for (int i = 0; i < entries.size(); i++)
        {
            entry = (Cacheable) entries.get(i);
            remove(entry);
        }
        entries.clear();
    }

    public void add(Cacheable entry)
    {
        // The new entry sits at the head, so eviction reaches it last.
        entries.addFirst(entry);

        used += entry.getSize();
        if (used > limit) {
            // Asks for exactly the excess. Example: limit 100 and used 130 after the add give a
            // goal of 30.
            evict((used - limit));
        }
        // Checked again because evict skips live and zero-size entries and may free less than
        // asked. The new entry stays in the deque when this throws.
        if (used > limit)
        {
            throw new EngineException(4, "Memory buffer overflow " + used + ":" + limit);
        }
    }

    public Cacheable find(Object target)
    {
        return (Cacheable) entries.touch(target);
    }

    public void remove(Cacheable entry)
    {
        // Does not touch the deque: evict removes the entry before calling this, and clear empties
        // the deque afterwards.
        used -= entry.getSize();
        entry.release();
    }
}
