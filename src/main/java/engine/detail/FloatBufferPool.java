/*
 * Creates 64 buffers of 1024 floats when the class loads, charges MemoryBudget for them, and hands
 * them out round-robin through obtain, so a 65th call returns the first buffer again.
 */
package engine.detail;

import engine.MemoryBudget;

public class FloatBufferPool
{
    private static FloatBufferPool[] pool = new FloatBufferPool[64];
    private static int nextIndex;

    static
    {
        for (int i=0; i<pool.length; i++)
        {
            pool[i] = new FloatBufferPool();
        }
        MemoryBudget.allocate(pool.length * 9 * 1024);
        nextIndex = 0;
    }

    public static FloatBufferPool obtain()
    {
        return pool[nextIndex++ % pool.length];
    }

    private float[] buffer;

    public FloatBufferPool()
    {
        buffer = new float[1024];
    }

    public float[] getBuffer()
    {
        return buffer;
    }
}
