/*
 * Maps member names from a comma-separated list to their positions in that list by binary search
 * over the names' string hashes. The constructor splits the list, hashes each trimmed part and
 * sorts the hashes ascending, moving the positions in step. indexOf then searches the sorted
 * hashes and returns the stored position. equals compares name with a string argument.
 */
package engine.detail;

import engine.EngineException;

public final class MemberIndex
{
    public final String name;
    private int[] hashes;
    private int[] indices;

    public MemberIndex(String name, String members)
    {
        // The separator is ", " when the list contains any space and "," otherwise, e.g. "a, b"
        // gives the parts a and b.
        String[] parts = members.split(members.indexOf(" ") >= 0 ? ", " : ",");
        hashes = new int[parts.length];
        indices = new int[parts.length];
        for (int i=0; i<parts.length; i++)
        {
            hashes[i] = parts[i].trim().hashCode();
            indices[i] = i;
        }
        // Sort hashes ascending, keeping the original member indices aligned
        int len = parts.length;
        for (int i=0; i<len - 1; i++)
        {
            for (int j=i+1; j<len; j++)
            {
                // swap exchanges only when the earlier hash is larger, so each outer pass leaves
                // the smallest remaining hash at position i.
                swap(i, j);
            }
        }
        this.name = name;
    }

    private void swap(int idx0, int idx1)
    {
        if (hashes[idx0] > hashes[idx1]) {
            int temp = hashes[idx0];
            hashes[idx0] = hashes[idx1];
            hashes[idx1] = temp;

            temp = indices[idx0];
            indices[idx0] = indices[idx1];
            indices[idx1] = temp;
        }
    }

    /**
     * The argument is hashed untrimmed, so it must match the trimmed member exactly. A hash that
     * is not present throws EngineException.
     */
    public int indexOf(String value)
    {
        int index;
        int min = 0;
        int max = hashes.length - 1;
        int current;
        int hash = value.hashCode();
        while (true)
        {
            if (max < min)
            {
                throw new EngineException(4, "Don't find member: " + value);
            }
            current = hashes[index = (min + ((max - min) >> 1))];
            if (hash == current) {
                break;
            }
            if (hash <= current)
            {
                max = index - 1;
            }
            else
            {
                min = index + 1;
            }
        }
        // indices holds each hash's place in the original list, e.g. members "b,a" sort to hashes
        // 97 and 98 with indices 1 and 0, so indexOf("a") returns 1.
        return indices[index];
    }

    @Override
    public boolean equals(Object target)
    {
        return name.equals((String) target);
    }
}
