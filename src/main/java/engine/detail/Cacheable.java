/*
 * Lets a cache weigh, age out and free an entry without knowing its type.
 */
package engine.detail;

/**
 * An entry of ResourceCache or VideoMemory: evicted once expired, counted by its size in bytes.
 */
public interface Cacheable
{
    boolean isExpired();
    int getSize();
    void release();
}
