/*
 * Loads binary item tables and decodes their rows into Variant lists. A file holds version 100, a
 * string pool, templates whose entries are field types, an offset table and one data block. load
 * returns a cached instance from a ResourceCache registered with MemoryBudget. A row starts with
 * one short byte size per template section, and each section is decoded by repeating its template
 * until that size is used up. Results are either newly allocated or taken from two static ring
 * pools (64 list Variants, 256 field Variants), so a pooled result is overwritten once its pool
 * wraps around.
 */
package engine;

import adapter.AdaResource;

import common.BufferUtil;
import common.ObjectList;

import engine.detail.Cacheable;
import engine.detail.ResourceCache;
import engine.detail.Variant;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ItemTable implements Cacheable
{
  private static ResourceCache cache;
  private static Variant[] itemPool;
  private static int poolIndex;
  private static Variant[] listPool;
  private static int listIndex;
  /**
   * Shared scratch space for the current row's section sizes, so a table can use at most 64
   * templates.
   */
  private static short[] sectionSizes;
  
  static
  {
    cache=new ResourceCache(1048576,2097152);
    MemoryBudget.register(cache);
    itemPool=new Variant[256];
    poolIndex=0;
    for(int i=0;i<itemPool.length;i++)
      itemPool[i]=new Variant();
    listPool=new Variant[64];
    listIndex=0;
    for(int i=0;i<listPool.length;i++)
      listPool[i]=new Variant();
    sectionSizes=new short[64];
  }
  
  /**
   * Hands out the pool entries in turn, wrapping after 256 calls; the same Variant comes back
   * every 256th call, and all tables share this pool.
   */
  private static Variant nextItem()
  {
    int index=poolIndex++;
    if(poolIndex==itemPool.length)
    {
      poolIndex=0;
    }
    return itemPool[index];
  }
  
  private static Variant nextListItem()
  {
    int index=listIndex++;
    if(listIndex==listPool.length)
    {
      listIndex=0;
    }
    return listPool[index];
  }
  
  public static ItemTable load(String filePath)
  {
    ItemTable table=(ItemTable)cache.find(filePath);
    if(table==null)
    {
      table=new ItemTable(filePath);
      cache.add(table);
    }
    return table;
  }
  
  public static void clearCache()
  {
    cache.clear();
  }
  
  /**
   * Loads the table, or takes it from the cache, only to read its row count.
   */
  public static int getItemCount(String fileName)
  {
    return load(fileName).getRowCount();
  }
  
  /**
   * patternArray lists template indices in ascending order. Only those sections are decoded, one
   * Variant list per section, and the lists are collected in the returned row. Failures are
   * printed and rethrown as EngineException code 2 naming the file and row.
   */
  public static Variant loadItem(String fileName,int rowIndex,ObjectList patternArray,boolean useNewItem)
  {
    Variant itemRow=useNewItem ? new Variant():nextListItem();
    ItemTable table=load(fileName);
    try
    {
      table.fillRows(rowIndex,itemRow.getArrayList(),patternArray,useNewItem);
      return itemRow;
    }
    catch(Exception exception)
    {
      exception.printStackTrace(System.out);
      throw new EngineException(2,"Don't load item "+fileName+":"+rowIndex);
    }
  }
  
  public static Variant loadItemAt(String fileName,int rowIndex,boolean useNewItem)
  {
    // Works like loadItem but decodes every section of the row.
    Variant itemRow=useNewItem ? new Variant():nextListItem();
    ItemTable table=load(fileName);
    try
    {
      table.fillRowsSingle(rowIndex,itemRow.getArrayList(),useNewItem);
      return itemRow;
    }
    catch(Exception exception)
    {
      exception.printStackTrace(System.out);
      throw new EngineException(2,"Don't load item "+fileName+":"+rowIndex);
    }
  }
  
  public static String tableFileName(int tableId)
  {
    return BufferUtil.buildFileName(tableId,".te");
  }
  
  private ByteArrayInputStream byteStream;
  private DataInputStream dataStream;
  private String[] strings;
  private short[][] templates;
  private int[] offsets;
  private byte[] data;
  private String path;
  private int memorySize;
  
  private ItemTable(String fileName)
  {
    try(DataInputStream tempStream=new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(fileName))))
    {
      // The remaining file size plus 4096 is checked against MemoryBudget before parsing. The
      // in-memory size estimated below is charged only once parsing succeeds.
      int availableSize=tempStream.available();
      MemoryBudget.tryAllocate(availableSize+4096);
      int version=tempStream.readInt();
      if(version!=100)
	throw new EngineException(1,"Table version error "+fileName);
      int stringCount=tempStream.readInt();
      strings=new String[stringCount];
      for(int i=0;i<strings.length;i++)
      {
	strings[i]=readString(tempStream);
	// Each string is estimated at two bytes per char plus 64, so a 10-char string counts as 84
	// bytes.
	memorySize+=strings[i].length()*2+64;
      }
      int templateCount=tempStream.readInt();
      templates=new short[templateCount][];
      for(int i=0;i<templates.length;i++)
      {
	int templateItemLength=tempStream.readShort();
	short[] templateItems=new short[templateItemLength];
	memorySize+=templateItems.length*2+16;
	for(int j=0;j<templateItems.length;j++)
	  templateItems[j]=tempStream.readShort();
	templates[i]=templateItems;
      }
      // The table holds two ints per row, which gives the row count; the fill methods read only
      // the odd entries, as row offsets.
      int recordCount=tempStream.readInt();
      offsets=new int[recordCount];
      memorySize+=offsets.length*4;
      for(int i=0;i<offsets.length;i++)
	offsets[i]=tempStream.readInt();
      int streamBytes=tempStream.readInt();
      data=new byte[streamBytes];
      memorySize+=data.length;
      tempStream.readFully(data);
      // The stream over data keeps its default mark at 0, so reset() returns to the start of the
      // block.
      byteStream=new ByteArrayInputStream(data);
      dataStream=new DataInputStream(byteStream);
      path=fileName;
      MemoryBudget.allocate(memorySize);
    }
    catch(Exception exception)
    {
      exception.printStackTrace(System.out);
      throw new EngineException(1,"Don't load table "+fileName);
    }
  }
  
  private String readString(DataInputStream stream) throws IOException
  {
    // A string is a short length followed by that many two-byte chars.
    int strlen=stream.readShort();
    char[] ca=new char[strlen];
    for(int i=0;i<ca.length;i++)
      ca[i]=stream.readChar();
    return (String.valueOf(ca));
  }
  
  public int getRowCount()
  {
    // Two offset entries make one row, so 10 entries give 5 rows, addressed as 1 to 5 by the fill
    // methods.
    return offsets.length/2;
  }
  
  public void fillRows(int rowIndex,ObjectList result,ObjectList patternArray,boolean useNewItem) throws Exception
  {
    // The row's data offset is entry 2*row-1, e.g. row 3 reads offsets[5]. The skip is relative to
    // the stream start, which reset() restores first, also after an earlier read that failed partway.
    dataStream.reset();
    // Valid row indices run from 1 to getRowCount(); row 0 would index offsets[-1].
    dataStream.skipBytes(offsets[rowIndex*2-1]);
    result.clear();
    // byte size of every template section in this row
    for(int i=0;i<templates.length;i++)
      sectionSizes[i]=dataStream.readShort();
    // The last pattern entry bounds the loop, so sections after it are never read. Example:
    // pattern [0,2] decodes section 0, skips section 1 by its byte size and decodes section 2.
    int lastTemplate=((Variant)patternArray.get(patternArray.size()-1)).getNumber();
    for(int i=0,n=0;i<=lastTemplate;i++)
    {
      if(((Variant)patternArray.get(n)).getNumber()==i)
      {
	n++;
	Variant eachRow=useNewItem ? new Variant():nextListItem();
	ObjectList tableRow=eachRow.getArrayList();
	tableRow.clear();
	short[] template=templates[i];
	int offset=0;
	// A section repeats its template as a whole. Template types [0,1] use 6 bytes, so an 18-byte
	// section yields three repetitions, or six fields in one list.
	while(offset<sectionSizes[i])
	  for(int j=0;j<template.length;j++)
	    offset+=readField(template[j],tableRow,useNewItem);
	result.add(eachRow);
      }
      else
	dataStream.skipBytes(sectionSizes[i]);
    }
    // Rewinding leaves the stream ready for the next row read.
    dataStream.reset();
  }
  
  public void fillRowsSingle(int rowIndex,ObjectList result,boolean useNewItem) throws Exception
  {
    dataStream.reset();
    dataStream.skipBytes(offsets[rowIndex*2-1]);
    result.clear();
    for(int i=0;i<templates.length;i++)
      sectionSizes[i]=dataStream.readShort();
    for(int i=0;i<templates.length;i++)
    {
      Variant eachRow=useNewItem ? new Variant():nextListItem();
      ObjectList tableRow=eachRow.getArrayList();
      tableRow.clear();
      short[] template=templates[i];
      int offset=0;
      while(offset<sectionSizes[i])
	for(int j=0;j<template.length;j++)
	  offset+=readField(template[j],tableRow,useNewItem);
      result.add(eachRow);
    }
    dataStream.reset();
  }
  
  /**
   * Returns the number of bytes consumed. Type 0 reads a short index into the string pool, 1 an
   * int, 2 a short and 3 a signed byte; any other type adds null and consumes nothing.
   */
  private int readField(int fieldType,ObjectList rowData,boolean useNewItem) throws Exception
  {
    Variant value=useNewItem ? new Variant():nextItem();
    switch(fieldType)
    {
    case 0:
      value.setString(strings[dataStream.readShort()]);
      rowData.add(value);
      return 2;
    case 1:
      value.setNumber(dataStream.readInt());
      rowData.add(value);
      return 4;
    case 2:
      value.setNumber(dataStream.readShort());
      rowData.add(value);
      return 2;
    case 3:
      value.setNumber(dataStream.readByte());
      rowData.add(value);
      return 1;
    default:
      value.setNull();
      rowData.add(value);
      return 0;
    }
  }
  
  @Override
  public boolean isExpired()
  {
    return true;
  }
  
  @Override
  public int getSize()
  {
    return memorySize;
  }
  
  /**
   * Drops all parsed data and returns its estimated size to MemoryBudget; any fill call after this
   * fails on the null fields.
   */
  @Override
  public void release()
  {
    strings=null;
    templates=null;
    offsets=null;
    data=null;
    byteStream=null;
    dataStream=null;
    MemoryBudget.free(memorySize);
    memorySize=0;
  }
  
  /**
   * Compares the stored path with the argument itself, so it is true for a String equal to the
   * path.
   */
  @Override
  public boolean equals(Object object)
  {
    return path.equals(object);
  }
}
