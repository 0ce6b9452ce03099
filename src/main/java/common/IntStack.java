package common;

import engine.EngineException;

/**
 * A simple stack of int, expand automatically when needed
 */
public final class IntStack {

    private int[] data;
    private int size;

    public IntStack(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        data = new int[capacity];
    }

    public IntStack() {
        this(16);
    }

    public void ensureCapacity(int minCapacity) {
        int capacity = data.length;
        if (minCapacity <= capacity) {
            return;
        }
        int[] oldData = data;
        // Grows by half plus one, or straight to minCapacity if that is larger. For example, 16
        // becomes 25. Only the first size entries are copied.
        capacity = capacity * 3 / 2 + 1;
        if (capacity < minCapacity) {
            capacity = minCapacity;
        }
        data = new int[capacity];
        System.arraycopy(oldData, 0, data, 0, size);
    }

    public int size() {
        return size;
    }

    /**
     * get and set check only the array bounds, not size.
     */
    public int get(int i) {
        return data[i];
    }

    public void set(int i, int value) {
        data[i] = value;
    }

    public void push(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public void clear() {
        size = 0;
    }

    public void append(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public int pop() {
        if (size == 0) {
            throw new EngineException(4, "Nothing to pop");
        }
        int value = data[--size];
        // The vacated slot is reset to 0.
        data[size] = 0;
        return value;
    }

    public int peek() {
        // On an empty stack this reads index -1 and throws ArrayIndexOutOfBoundsException, unlike
        // pop.
        return data[size - 1];
    }

}
