/*
 * Reads a length-prefixed resource, mixes its payload with BufferUtil and parses it into tables,
 * charging MemoryBudget with an estimate of their size. load parses five sections in order, each
 * starting with a short count: a string list, a name list, string tables whose entries are indices
 * into the name list, int tables and short tables. The estimate is kept in byteSize and charged at
 * the end of load, and release frees it and drops every table. Any failure in load surfaces as
 * EngineException code 1 with the file name.
 */
package engine.detail;

import adapter.AdaResource;
import common.BufferUtil;
import engine.MemoryBudget;
import engine.EngineException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A table of strings and int and short arrays read from a resource. It counts as expired once no
 * active ScriptRunner holds a function loaded from its path (ScriptRunner.isScriptInUse).
 */
public final class ResourceTable implements Cacheable
{
    public String[] strings;
    public String[][] stringTables;
    public int[][] intTables;
    public short[][] shortTables;
    private String path;
    private int byteSize;

    public static ResourceTable load(String fileName)
    {
        ResourceTable table;
        table = new ResourceTable();
        try
        {
            DataInputStream input;
            byte[] key, data;
            DataInputStream subInput;
            int size = 0;
            int dataLength;
            String[] strings, tableNames;
            String[][] stringTables;
            int[][] intTables;
            short[][] shortTables;
            short itemCount;
            input = new DataInputStream(AdaResource.getResourceContent(fileName));
            try
            {
                dataLength = input.readInt();
                key = String.valueOf(dataLength).getBytes();
                MemoryBudget.tryAllocate(dataLength << 1);
                data = new byte[dataLength];
                input.readFully(data);
            }
            finally
            {
                // The stream is closed even when reading fails, and the exception still reaches
                // the outer catch.
                input.close();
            }
            // The payload is decoded with its decimal length as key
            BufferUtil.mix(data, key);
            subInput = new DataInputStream(new ByteArrayInputStream(data));
            strings = new String[subInput.readShort()];
            for (int i=0; i<strings.length; i++)
            {
                strings[i] = subInput.readUTF();
                // Each string is estimated at two bytes per char plus 0x28 (40) bytes, e.g. a
                // 5-char string adds 50.
                size += (strings[i].length() << 1) + 0x28;
            }

            tableNames = new String[subInput.readShort()];
            for (int i=0; i<tableNames.length; i++)
            {
                tableNames[i] = subInput.readUTF();
                size += (tableNames[i].length() << 1) + 0x28;
            }

            stringTables = new String[subInput.readShort()][];
            for (int i=0; i<stringTables.length; i++)
            {
                itemCount = subInput.readShort();
                // Entries reuse strings already held in tableNames, so each entry adds only 2
                // bytes to the estimate.
                size += itemCount << 1;
                String[] stringTable = new String[itemCount];
                for (int j=0; j<stringTable.length; j++)
                {
                    // An index outside tableNames throws, which fails the whole load.
                    stringTable[j] = tableNames[subInput.readShort()];
                }
                stringTables[i] = stringTable;
            }

            intTables = new int[subInput.readShort()][];
            for (int i=0; i<intTables.length; i++)
            {
                itemCount = subInput.readShort();
                // Each int adds four bytes, e.g. a 10-entry table adds 40.
                size += itemCount << 2;
                int[] intTable = new int[itemCount];
                for (int j=0; j<intTable.length; j++)
                {
                    intTable[j] = subInput.readInt();
                }
                intTables[i] = intTable;
            }

            shortTables = new short[subInput.readShort()][];
            for (int i=0; i<shortTables.length; i++)
            {
                itemCount = subInput.readShort();
                size += itemCount << 1;
                short[] shortTable = new short[itemCount];
                for (int j=0; j<itemCount; j++)
                {
                    shortTable[j] = subInput.readShort();
                }
                shortTables[i] = shortTable;
            }

            // The fields are set and the estimate charged only after every section has parsed, so
            // a failed load charges nothing through allocate.
            table.strings = strings;
            table.stringTables = stringTables;
            table.intTables = intTables;
            table.shortTables = shortTables;
            table.byteSize = size;
            subInput.close();
            table.path = fileName;
            MemoryBudget.allocate(size);
            return table;
        }
        catch (Exception ex)
        {
            // The original exception is dropped and only the file name is reported.
            throw new EngineException(1, "Don't load " + fileName);
        }
    }

    @Override
    public boolean isExpired()
    {
        return !engine.ScriptRunner.isScriptInUse(path);
    }

    @Override
    public int getSize()
    {
        return byteSize;
    }

    @Override
    public void release()
    {
        strings = null;
        stringTables = null;
        intTables = null;
        shortTables = null;
        // This frees exactly what load charged, and resetting byteSize to zero means a second
        // release frees nothing more.
        MemoryBudget.free(byteSize);
        byteSize = 0;
    }

    @Override
    public boolean equals(Object item)
    {
        // Compares path with the argument, so a lookup must pass the path string; another
        // ResourceTable never matches.
        return path.equals(item);
    }
}
