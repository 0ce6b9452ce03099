/*
 * Circular doubly linked deque of objects built around one sentinel node: an empty deque is the
 * sentinel linked to itself, so neither end needs null checks. Besides adding and removing at both
 * ends, it supports index access, removal by value, and touch, which moves a matching element to
 * the front.
 */
package common;

public final class ObjectDeque
{
    private Node sentinel = new Node(null, null, null); private int size = 0;

    public ObjectDeque() { sentinel.next = sentinel.prev = sentinel; }

    public int size() { return size; }
    /**
     * Moves the first element equal to value to the front and returns it, or returns null if none
     * matches. Stored elements must not be null, because equals is called on them.
     */
    public Object touch(Object value)
    {
        Node e = null; for (Node n = sentinel.next; n != sentinel; n = n.next)
        if (n.value.equals(value)) { e = n; break; }
        if (e == null) return null;

        if (e.prev != sentinel) { e.prev.next = e.next; e.next.prev = e.prev; e.next = sentinel.next; e.next.prev = e; e.prev = sentinel; sentinel.next = e; }
        return e.value;
    }

    public Object removeAt(int index) { return unlink(nodeAt(index)); }
    public Object get(int index) { return nodeAt(index).value; }
    public Object remove(Object value)
    {
        for (Node n = sentinel.next; n != sentinel; n = n.next) if (n.value.equals(value)) return unlink(n); return null;
    }
    public void clear()
    {
        Node next, node = sentinel.next; while (node != sentinel) { next = node.next; node.next = node.prev = null; node.value = null; node = next; }
        sentinel.next = sentinel; sentinel.prev = sentinel; size = 0;
    }

    public Object removeFirst() { return unlink(sentinel.next); }
    public void addFirst(Object value) { insertBefore(value, sentinel.next); }
    public Object removeLast() { return unlink(sentinel.prev); }
    public void addLast(Object value) { insertBefore(value, sentinel); }

    private void insertBefore(Object value, Node n) { Node e = new Node(value, n, n.prev); e.prev.next = e; e.next.prev = e; size++; }
    /**
     * Walks from whichever end is nearer: in a deque of size 10, index 7 takes three prev steps
     * from the sentinel.
     */
    private Node nodeAt(int index)
    {
        Node n = sentinel;
        if (index >= (size >> 1)) { for (int j = size; j > index; j--) n = n.prev; }
        else { for (int j = 0; j <= index; j++) n = n.next; }
        return n;
    }
    private Object unlink(Node e)
    {
        // Removing from an empty deque reaches the sentinel, so it throws NullPointerException.
        if (e == sentinel) throw new NullPointerException();
        e.prev.next = e.next; e.next.prev = e.prev; size--; return e.value;
    }

    private final class Node
    {
        Object value; Node next; Node prev;
        public Node(Object value, Node next, Node prev) { this.value = value; this.next = next; this.prev = prev; }
    }
}
