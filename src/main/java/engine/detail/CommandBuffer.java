/*
 * Holds a flat list of ints on an IntStack, written either as three-int records (label hash,
 * entity id, command id) or as single ints, and removed from the end in the same units. copy
 * builds a buffer with the same values, equals compares size and then each value in order, and
 * toString prints the values in brackets.
 */
package engine.detail;

import common.IntStack;

public class CommandBuffer
{
    public IntStack data;

    public CommandBuffer(int size)
    {
        data = new IntStack(size);
    }

    public CommandBuffer()
    {
        data = new IntStack();
    }

    public void writeRecord(String label, int entityId, int commandId)
    {
        // Only the label's hashCode is stored, so two labels with equal hashes produce identical
        // records.
        data.append(label.hashCode());
        data.append(entityId);
        data.append(commandId);
    }

    public void removeRecord()
    {
        // Pops the last three ints, whichever calls wrote them, so the popped values form one
        // record only if a writeRecord was the last write.
        data.pop();
        data.pop();
        data.pop();
    }

    public void writeInt(int value)
    {
        data.append(value);
    }

    public void removeInt()
    {
        data.pop();
    }

    public CommandBuffer copy()
    {
        CommandBuffer destination;
        destination = new CommandBuffer(data.size());
        for (int i=0; i<data.size(); i++)
        {
            destination.data.append(data.get(i));
        }
        return destination;
    }

    @Override
    public boolean equals(Object item)
    {
        IntStack src, dst;
        src = data;
        dst = ((CommandBuffer) item).data;
        if (src.size() != dst.size()) return false;

        for (int i=0; i<src.size(); i++)
        {
            if (src.get(i) != dst.get(i)) return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer;
        buffer = new StringBuffer("[");
        for (int i=0; i<data.size(); i++)
        {
            buffer.append(data.get(i));
            // Values are separated by commas with none after the last, e.g. 1 and 2 print as
            // [1,2], and an empty buffer prints as [].
            if (i < (data.size() - 1))
            {
                buffer.append(',');
            }
        }
        buffer.append(']');
        return buffer.toString();
    }
}
