package common;

import engine.ParticleException;

/**
 * A simple stack of int, expand automatically when needed
 */
public final class IntStack {

    private int[] data;
    private int size;

    public IntStack(int n) {
        if (n < 0) {
            throw new IllegalArgumentException();
        }
        data = new int[n];
    }

    public IntStack() {
        this(16);
    }

    public void ensureCapacity(int n) {
        int c = data.length;
        if (n <= c) {
            return;
        }
        int[] d = data;
        // Grows by half plus one, or straight to n if that is larger. For example, 16 becomes 25.
        // Only the first size entries are copied.
        c = c * 3 / 2 + 1;
        if (c < n) {
            c = n;
        }
        data = new int[c];
        System.arraycopy(d, 0, data, 0, size);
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

    public void set(int i, int d) {
        data[i] = d;
    }

    public void push(int d) {
        ensureCapacity(size + 1);
        data[size++] = d;
    }

    public void clear() {
        size = 0;
    }

    public void append(int d) {
        ensureCapacity(size + 1);
        data[size++] = d;
    }

    public int pop() {
        if (size == 0) {
            throw new ParticleException(4, "Nothing to pop");
        }
        int r = data[--size];
        // The vacated slot is reset to 0.
        data[size] = 0;
        return r;
    }

    public int peek() {
        // On an empty stack this reads index -1 and throws ArrayIndexOutOfBoundsException, unlike
        // pop.
        return data[size - 1];
    }

}
