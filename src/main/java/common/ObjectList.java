/*
 * Growable array list of objects offering index access, insertion, removal and a stable descending
 * merge sort over a range. When full, the backing array grows by half plus one. clear nulls the
 * used slots, while truncate only resets size and leaves the old references in the array.
 */
package common;

public final class ObjectList
{
    /**
     * Static scratch space shared by all lists, so sorts must not run concurrently; it holds the
     * merged items of one run, and grows to the longest range sorted.
     */
    private static Object[] sortBuffer = new Object[1024 * 4];
    private Object[] items;
    private int size;

    public ObjectList(int initialCapacity)
    {
        if (initialCapacity < 0) throw new IllegalArgumentException();
        items = new Object[initialCapacity];
    }
    public ObjectList()
    {
        this(8);
    }

    // Stable bottom-up merge sort, descending: cmp.lessThan(left, right) true takes the right item
    // first, so greater items come first.
    public void sort(int begin, int end, LessThan cmp)
    {
        int length = end - begin;
        if (sortBuffer.length < length) sortBuffer = new Object[length];
        // Run width i doubles on each pass: runs of one merge into runs of two, then four; the
        // inner loop stops when no right-hand run remains.
        for (int i = 1; i < length; i *= 2)
        {
            int l;
            for (int j = begin; j < end - i; j = l)
            {
                int mid = j + i;
                int k = mid;
                l = mid + i;
                int count = 0;
                if (l > end) l = end;

                while (j < mid && k < l) sortBuffer[count++] = cmp.lessThan(items[j], items[k]) ? items[k++] : items[j++];
                while (j < mid) items[--k] = items[--mid];
                while (count > 0) items[--k] = sortBuffer[--count];
            }
        }
    }
    public void ensureCapacity(int minCapacity)
    {
        int capacity = items.length;
        if (minCapacity <= capacity) return;

        Object[] oldItems = items;
        // Grows to 1.5 times plus one, or straight to minCapacity if that is larger: capacity 8
        // becomes 13.
        items = new Object[(capacity * 3) / 2 + 1 < minCapacity ? minCapacity : (capacity * 3) / 2 + 1];
        System.arraycopy(oldItems, 0, items, 0, size);
    }

    public int size()
    {
        return size;
    }

    public int indexOf(Object obj)
    {
        for (int i = 0; i < size; i++) if (items[i].equals(obj)) return i;
        return -1;
    }

    public Object get(int index)
    {
        return items[index];
    }

    public void set(int index, Object object)
    {
        items[index] = object;
    }

    public void add(Object element)
    {
        ensureCapacity(size + 1);
        items[size++] = element;
    }

    public void insert(int index, Object element)
    {
        // An index at or past the end appends, so insert never leaves a gap.
        if (index >= size) { add(element); return; }

        ensureCapacity(size + 1);
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = element;
        size++;
    }

    public Object removeAt(int index)
    {
        if (index >= size) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        int move = size - index - 1;
        Object result;
        if (move > 0)
        {
            result = items[index];
            System.arraycopy(items, index + 1, items, index, move);
        }
        else
        {
            result = items[size - 1];
        }
        // The freed slot is nulled so the list no longer refers to the removed object.
        items[--size] = null;
        return result;
    }

    public Object remove(Object obj)
    {
        int index = indexOf(obj);
        return index >= 0 ? removeAt(index) : null;
    }

    public void clear()
    {
        for (int i = 0; i < size; i++) items[i] = null;
        size = 0;
    }

    public void truncate()
    {
        size = 0;
    }

    public void append(Object obj)
    {
        add(obj);
    }

    public Object peekLast()
    {
        // On an empty list this reads index -1 and throws.
        return get(size - 1);
    }

    public Object pollLast()
    {
        return removeAt(size - 1);
    }
}
