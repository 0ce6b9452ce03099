/*
 * Chained hash map from objects to objects, with a power-of-two bucket array and a load factor
 * given in percent. hash() spreads a key's hashCode, and indexFor masks the result to choose a
 * bucket. put replaces the value of an equal key or pushes a new node onto the head of the chain,
 * doubling the array once count reaches threshold. EntryIterator walks either keys or values, and
 * null keys are not accepted because hashCode is called on them.
 */
package common;

public final class ObjectHashMap
{
    private Node[] buckets; private int count, threshold, loadFactor;

    public ObjectHashMap(int capacity, int loadFactor)
    {
        // Capacity is rounded up to a power of two, as indexFor's mask requires: 20 becomes 32,
        // and at 75 percent the threshold is 24.
        this.loadFactor = loadFactor; int presize = 1; while (presize < capacity) presize <<= 1;
        threshold = presize * loadFactor / 100; buckets = new Node[presize];
    }
    public ObjectHashMap(int capacity) { this(capacity, 75); }
    public ObjectHashMap() { this(16, 75); }

    private static int indexFor(int h, int length) { return h & (length - 1); }
    /**
     * Folds high bits into the low ones, because indexFor keeps only the low bits of the hash.
     */
    private static int hash(int h) { h ^= (h >>> 20) ^ (h >>> 12); return h ^ (h >>> 7) ^ (h >>> 4); }

    public int size() { return count; }
    public Object put(Object key, Object value)
    {
        int hash = hash(key.hashCode()), index = indexFor(hash, buckets.length); Object k;
        // Returns the previous value when the key already exists, so a null result can mean either
        // a new key or an old null value.
        for (Node e = buckets[index]; e != null; e = e.next) if (e.hash == hash && ((k = e.key) == key || key.equals(k))) { Object v = e.value; e.value = value; return v; }
        addEntry(hash, key, value, index); return null;
    }
    public Object get(Object k) { Node e = findEntry(k); return e == null ? null : e.value; }
    public boolean containsKey(Object k) { return findEntry(k) != null; }

    public void resize(int bucketCount)
    {
        // bucketCount is used as given, so it must be a power of two.
        Node[] newBuckets = new Node[bucketCount]; transfer(newBuckets); buckets = newBuckets; threshold = bucketCount * loadFactor / 100;
    }
    public Object remove(Object k) { Node e = removeEntry(k); return e == null ? null : e.value; }
    public void clear() { for (int i = 0; i < buckets.length; i++) buckets[i] = null; count = 0; }
    public EntryIterator values() { return new EntryIterator(false); }
    public EntryIterator keys() { return new EntryIterator(true); }

    private void transfer(Node[] newBuckets)
    {
        Node[] old = buckets; int l = newBuckets.length; for (int j = 0; j < old.length; j++)
        {
            Node e = old[j]; if (e != null)
            {
                // Each node is pushed onto the head of its new chain, so the order of nodes within
                // a chain can be reversed.
                old[j] = null; do { Node n = e.next; int i = indexFor(e.hash, l); e.next = newBuckets[i]; newBuckets[i] = e; e = n; } while (e != null);
            }
        }
    }
    private void addEntry(int hash, Object key, Object value, int index)
    {
        // count is tested before it is incremented: with threshold 12, the 13th entry doubles 16
        // buckets to 32.
        Node e = buckets[index]; buckets[index] = new Node(hash, key, value, e); if (count++ >= threshold) resize(2 * buckets.length);
    }
    private Node findEntry(Object k)
    {
        int hash = hash(k.hashCode()); Object k1; for (Node e = buckets[indexFor(hash, buckets.length)]; e != null; e = e.next)
        if (e.hash == hash && ((k1 = e.key) == k || k.equals(k1))) return e; return null;
    }
    private Node removeEntry(Object k)
    {
        Node prev, e, next; int hash = hash(k.hashCode()), index = indexFor(hash, buckets.length); Object k1;
        for (e = prev = buckets[index]; e != null; prev = e, e = next)
        {
            next = e.next;
            if (e.hash == hash && ((k1 = e.key) == k || k.equals(k1)))
            {
                if (prev != e) prev.next = next; else buckets[index] = next;
                count--; return e;
            }
        }
        // e is null once the loop finishes, so a missing key returns null.
        return e;
    }

    private final class Node
    {
        public final int hash; public final Object key; public Object value; public Node next;
        Node(int hash, Object key, Object value, Node next) { this.hash = hash; this.key = key; this.value = value; this.next = next; }
        @Override
        public boolean equals(Object o)
        {
            // Compares both key and value; o must be a Node, or the cast throws.
            Node n = (Node)o; Object k1 = n.key, k2 = key;
            if (k2 == k1 || k2.equals(k1)) { Object v1 = n.value, v2 = value; if (v2 == v1 || v2.equals(v1)) return true; }
            return false;
        }
    }
    /**
     * Scans buckets in order and follows each chain in turn; index always points just past the
     * bucket that next came from.
     */
    public final class EntryIterator
    {
        private int index; private Node next, last; private boolean keysOnly;
        public EntryIterator(boolean keysOnly)
        {
            this.keysOnly = keysOnly;
            if (count > 0) { while (index < buckets.length) if ((next = buckets[index++]) != null) break; }
        }
        public boolean hasNext() { return next != null; }
        public Object nextEntry()
        {
            Object v = keysOnly ? next.key : next.value; last = next;
            if ((next = next.next) == null) { while (index < buckets.length) if ((next = buckets[index++]) != null) break; }
            return v;
        }
    }
}
