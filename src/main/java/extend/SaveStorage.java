/*
 * Keeps key/value stores in memory, one per file name, and reads or writes them in a small binary
 * format. selectFile picks the current file, and load, save, put, get, remove and delete all act
 * on that selection. They throw when none is set, except delete, which swallows the error. load
 * replaces the cached map with the file's contents, and save writes the cached map out. A file
 * holds an int entry count, then each entry as a UTF key followed by a tagged value.
 */
package extend;

import adapter.AdaResource;

import common.ObjectHashMap;
import common.ObjectList;

import engine.EngineException;
import engine.detail.Variant;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveStorage
{
	private static ObjectHashMap cache = new ObjectHashMap();
	private static String dataName;

	/**
	 * The name is recorded even when the file is missing; the return value only reports whether
	 * the file exists.
	 */
	public static boolean selectFile(String file)
	{
		if(file==null)
			throw new EngineException(2,"Data name isn't null");
		dataName = file;
		return AdaResource.fileIsExist(file);
	}

	public static String getSelected()
	{
		return dataName;
	}

	private static void checkSelected()
	{
		if(dataName==null)
			throw new EngineException(2,"Haven't select data");
	}

	public static void delete()
	{
		try
		{
			checkSelected();
			cache.remove(dataName);
			AdaResource.deleteFile(dataName);
		}
		catch (Exception e)
		{ }
	}

	public static boolean load()
	{
		checkSelected();
		return readFile(dataName);
	}

	public static boolean save()
	{
		checkSelected();
		return writeFile(dataName);
	}

	private static boolean readFile(String name)
	{
		ObjectHashMap target = new ObjectHashMap();
		// The map is replaced before the existence check, so loading a missing file empties the
		// cached data and returns false. A read failure keeps whatever entries were read before
		// it.
		cache.put(name,target);

		if(!AdaResource.fileIsExist(name))
			return false;

		try (DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaResource.getFileContent(name))))
		{
			int size = stream.readInt();
			for(int i=0; i<size; i++)
			{
				String itemName = stream.readUTF();
				Variant value = new Variant();
				readValue(value,stream);
				target.put(itemName,value);
			}
			return true;
		}
		catch (Exception e)
		{ }

		return false;
	}

	private static void readValue(Variant dest,DataInputStream stream) throws IOException
	{
		// Tags: 1 boolean, 2 int, 3 UTF string, 5 array (a short count, then elements read
		// recursively); any other tag yields null.
		switch (stream.readByte())
		{
			case 2:
				dest.setNumber(stream.readInt());
				break;
			case 3:
				dest.setString(stream.readUTF());
				break;
			case 1:
				dest.setBoolean(stream.readBoolean());
				break;
			case 5:
				short len = stream.readShort();
				ObjectList target = new ObjectList();
				for(int i=0; i<len; i++)
				{
					Variant elem = new Variant();
					readValue(elem,stream);
					target.add(elem);
				}
				dest.setArrayList(target);
				break;
			default:
				dest.setNull();
		}
	}

	private static boolean writeFile(String name)
	{
		// When no map is cached for this name (neither load nor put ran for it), iterating fails
		// and the catch returns false.
		ObjectHashMap source = (ObjectHashMap)cache.get(name);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024*7);
			DataOutputStream stream = new DataOutputStream(out);
			ObjectHashMap.EntryIterator iterator = source.keys();
			stream.writeInt(source.size());
			while(iterator.hasNext())
			{
				String key = (String)iterator.nextEntry();
				stream.writeUTF(key);
				Variant value = (Variant)source.get(key);
				writeValue(value,stream);
			}

			AdaResource.setFileContent(name,out.toByteArray(),false);
			return true;
		}
		catch (Exception e)
		{ }
		return false;
	}

	private static void writeValue(Variant source,DataOutputStream stream) throws IOException
	{
		switch (source.getType())
		{
			case 2:
				stream.writeByte(2);
				stream.writeInt(source.getNumber());
				break;
			case 3:
				stream.writeByte(3);
				stream.writeUTF(source.getString());
				break;
			case 1:
				stream.writeByte(1);
				stream.writeBoolean(source.isTrue());
				break;
			case 5:
				stream.writeByte(5);
				ObjectList elems = source.getArrayList();
				// The element count is written as a 16-bit short, matching readShort in readValue.
				stream.writeShort(elems.size());
				for(int i=0; i<elems.size(); i++)
				{
					Variant e = (Variant)elems.get(i);
					writeValue(e,stream);
				}
				break;
			default:
				stream.writeByte(0);
		}
	}

	public static void put(String key,Variant value)
	{
		// The map for the selection is created on first use, so put works without a prior load.
		checkSelected();
		ObjectHashMap data = (ObjectHashMap)cache.get(dataName);
		if(data==null)
		{
			data = new ObjectHashMap();
			cache.put(dataName,data);
		}
		data.put(key,new Variant(value));
	}

	public static Variant get(String key)
	{
		// get and remove expect load or put to have already created the map for the selected file.
		checkSelected();
		ObjectHashMap data = (ObjectHashMap)cache.get(dataName);
		return (Variant)data.get(key);
	}

	public static void remove(String key)
	{
		checkSelected();
		ObjectHashMap data = (ObjectHashMap)cache.get(dataName);
		data.remove(key);
	}
}
