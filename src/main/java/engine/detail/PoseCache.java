/*
 * Holds one record per resource and clip in a static ResourceCache registered with MemoryBudget.
 * Readers call loadMatrix or loadFrame and compute the pose themselves when false comes back,
 * whether the record or the frame slot is missing; saveFrame creates the record on first use. A
 * record is sized from the Skeleton up front, while its frame arrays are allocated only when
 * stored.
 */
package engine.detail;

import engine.EngineBase;
import engine.MemoryBudget;

import ext.Matrix;

/**
 * Caches baked bone matrices per resource and clip, one slot per frame, filled lazily by
 * saveFrame.
 */
public class PoseCache implements Cacheable {
	static private ResourceCache lruCache;
	/**
	 * Shared lookup key rewritten by compute on every static call, so lookups allocate nothing.
	 */
	static private CacheKey lookupKey;

	static{
		lruCache=new ResourceCache(2048*1024,4096*1024);
		MemoryBudget.register(lruCache);

		lookupKey=new CacheKey();
	}

	static public boolean loadMatrix(String rname, int clip, int frameIndex, int jointId, Matrix m)
	{
		PoseCache record=(PoseCache)lruCache.find(lookupKey.compute(rname,clip));
		if(record==null){
			return false;
		}
		// Only hits refresh the frame stamp that isExpired checks.
		record.lastUsedFrame=EngineBase.getFrameCount();
		return record.getMatrix(frameIndex,jointId,m);
	}

	static public boolean loadFrame(String rname, int clip, int frameIndex, float[]matrices)
	{
		PoseCache record=(PoseCache)lruCache.find(lookupKey.compute(rname,clip));
		if(record==null){
			return false;
		}

		record.lastUsedFrame=EngineBase.getFrameCount();
		return record.copyFrame(frameIndex,matrices);
	}

	static public void saveFrame(String rname, int clip, int frameIndex, float[]matrices)
	{
		PoseCache record=(PoseCache)lruCache.find(lookupKey.compute(rname,clip));
		if(record==null){
			record=new PoseCache(rname,clip);
			lruCache.add(record);
			// A record is stamped only when created; later saves to an existing record do not
			// refresh it.
			record.lastUsedFrame=EngineBase.getFrameCount();
		}

		record.storeFrame(frameIndex,matrices);
	}

	static public void clearAll()
	{
		lruCache.clear();
	}


	private CacheKey key;
	private int boneCount;
	private int memorySize;
	private float[][]frames;
	private int lastUsedFrame;


	private PoseCache(String rname, int clip)
	{
		Skeleton ske=Skeleton.load(rname);
		// One slot more than the clip's frame count. The charge is 64 bytes per joint per slot
		// plus 8 per slot, so 30 frames and 20 joints give 31 slots and 39,928 bytes, charged
		// before any frame is stored.
		int count=ske.getFrameCount(clip)+1;
		boneCount=ske.getJointCount();
		memorySize=count*boneCount*16*4;
		memorySize+=count*8;
		MemoryBudget.allocate(memorySize);

		key=new CacheKey(rname,clip);
		frames=new float[count][];
	}

	public boolean getMatrix(int frameIndex, int jointId, Matrix m)
	{
		// frameIndex must be below the slot count, and an unfilled slot returns false. Joint 3
		// starts at float 48.
		float[] matrices=frames[frameIndex];
		if(matrices==null){
			return false;
		}

		m.fromArray(matrices,jointId*16,true);
		return true;
	}

	public boolean copyFrame(int frameIndex, float[]matrices)
	{
		float[] src=frames[frameIndex];
		if(src==null){
			return false;
		}

		// Copies boneCount*16 floats, so the destination must hold at least that many.
		System.arraycopy(src,0,matrices,0,src.length);
		return true;
	}

	public void storeFrame(int frameIndex, float[]matrices)
	{
		// Slots are write-once: a frame already stored is kept and the new matrices are ignored.
		if(frames[frameIndex]!=null){
			return;
		}

		float[] cache=new float[boneCount*16];
		System.arraycopy(matrices,0,cache,0,cache.length);
		frames[frameIndex]=cache;
	}

	@Override
	public boolean isExpired()
	{
		return lastUsedFrame<EngineBase.getFrameCount();
	}

	@Override
	public int getSize()
	{
		return memorySize;
	}

	@Override
	public void release()
	{
		frames=null;
		key=null;
		MemoryBudget.free(memorySize);
		memorySize=0;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Delegates to CacheKey, which casts its argument, so lookups must pass a CacheKey.
		return key.equals(obj);
	}

	private static class CacheKey {
		public int hash;

		public CacheKey(String rname, int clip){
			compute(rname,clip);
		}
		public CacheKey(){
		}

		public CacheKey compute(String rname, int clip)
		{
			// The name hash is shifted left 8 bits and the clip added. Clip ids of 256 or more
			// overlap the name bits.
			hash=(rname.hashCode()<<8)+clip;
			return this;
		}
		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			CacheKey k=(CacheKey)obj;
			return hash==k.hash;
		}
	}
}
