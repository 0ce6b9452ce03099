package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;
import common.ObjectList;

import engine.detail.Cacheable;
import engine.detail.Effect;
import engine.detail.Mesh;
import engine.detail.PoseCache;
import engine.detail.ResourceCache;
import engine.detail.Skeleton;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * A module with an optional skeleton, an optional mesh and a list of texture names.
 * Texture names can be remapped through the effect list passed to the drawing methods.
 */
public class ResourceModule implements Cacheable {

    private static ResourceCache cache = new ResourceCache(64 * 1024, 128 * 1024);

    private String moduleName;
    private String[] textureNames;
    private String skeletonName;
    private String meshName;
    private int lastUsed;
    private int memorySize;

    private static String[][] pool;
    private static int poolIndex;
    private static Effect scratch;

    public static void releaseBuffers(AdaEGL20 gl) {
        Mesh.releaseBuffers(gl);
    }

    public static void releaseGl(AdaEGL20 gl) {
        Mesh.deleteBuffers(gl);
    }

    static {
        // Registered so MemoryBudget can shrink the module cache.
        MemoryBudget.register(cache);

        // pooled arrays for remapped texture names
        pool = new String[64][];
        // resolveNames writes one slot per texture, so a module may have at most 16 textures.
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new String[16];
        }
        // Charges 64 * 128 = 8192 to the budget.
        MemoryBudget.allocate(pool.length * 128);
        scratch = new Effect();
    }

    /**
     * Stamps lastUsed with the current frame, so isExpired() stays false for the rest of that
     * frame.
     */
    public static ResourceModule obtain(String name) {
        ResourceModule module = (ResourceModule) cache.find(name);
        if (module == null) {
            module = new ResourceModule(name);
            module.lastUsed = EngineBase.getFrameCount();
            cache.add(module);
        } else {
            module.lastUsed = EngineBase.getFrameCount();
        }
        return module;
    }

    public static void clearAll() {
        cache.clear();
        PoseCache.clearAll();
        Skeleton.clearCache();
    }

    /**
     * Layout: int version 120, then a boolean and a UTF skeleton name, a boolean and a UTF mesh
     * name, a short count and that many UTF texture names. memorySize counts 2 per character plus
     * 64. For example, skeleton "ab" and one texture "xyz" give 4 + 6 + 64 = 74. Any failure,
     * including a version mismatch, is rethrown as EngineException code 1.
     */
    private ResourceModule(String name) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name)))) {
            int len;
            // Evicts room for twice the file size before parsing.
            MemoryBudget.tryAllocate(in.available() * 2);
            if (in.readInt() != 120) {
                throw new RuntimeException("Module version error " + name);
            }
            if (in.readBoolean()) {
                skeletonName = in.readUTF();
                memorySize += skeletonName.length() * 2;
            }
            if (in.readBoolean()) {
                meshName = in.readUTF();
                memorySize += meshName.length() * 2;
            }
            // The count is signed. A negative value throws NegativeArraySizeException, which
            // surfaces as the EngineException below.
            len = in.readShort();
            textureNames = new String[len];
            for(int i=0; i<len; i++){
                textureNames[i] = in.readUTF();
                memorySize += textureNames[i].length() * 2;
            }
            memorySize += 64;
            moduleName = name;
            // Charged only after a successful parse, so a failed load leaves the budget as it was.
            MemoryBudget.allocate(memorySize);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException(1, "Don't load module " + name);
        }
    }

    public void prepare(AdaEGL20 gl) {
        for(int i = 0; i< textureNames.length; i++){
            Sprite.load(textureNames[i]).prepare(gl);
        }
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            skeleton.prepareEffects(gl);
        }
        getMesh();
        releaseGl(gl);
    }

    public void collectDrawData(IntStack buffer, int clip, int time){
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            skeleton.applyTrack(buffer, clip, time);
        } else {
            // With no skeleton, the mesh must exist.
            getMesh().writeTrack(buffer);
        }
    }

    public void collectDrawDataFlagged(IntStack buffer, int clip, int time, boolean isFresh){
        Skeleton skeleton = getSkeleton();
        if (skeleton != null) {
            skeleton.applyEvents(buffer, clip, time, isFresh);
        }
    }

    public String getSkeletonName(){
        return skeletonName;
    }

    public Skeleton getSkeleton() {
        return skeletonName != null ? Skeleton.load(skeletonName) : null;
    }

    public String getMeshName() {
        return meshName;
    }

    public Mesh getMesh() {
        return meshName != null ? Mesh.getOrLoad(meshName) : null;
    }

    public void drawBlendedOffset(AdaEGL20 gl, int clip1, int time1, int clip2, int time2,
                                    float blend, int offsetX, int offsetY, int offsetZ, ObjectList effectList){
        // A nonzero offsetZ alone still pushes and pops, translating by zero.
        boolean shifted = (offsetX != 0 || offsetY !=0 || offsetZ != 0);
        if(shifted) {
            gl.pushMatrix();
            gl.translate(offsetX, offsetY, 0);
        }
        drawBlended(gl, clip1, time1, clip2, time2, blend, effectList);
        if(shifted) {
            gl.popMatrix();
        }
    }

    public void drawBlended(AdaEGL20 gl, int clip1, int time1, int clip2, int time2,
                         float blend, ObjectList effectList){
        Skeleton skeleton = getSkeleton();
        // drawBlended and drawPosed require both a skeleton and a mesh; a null name throws
        // NullPointerException.
        skeleton.blend(clip1, time1, clip2, time2, blend);
        skeleton.drawSlots(gl, clip2, time2);
        getMesh().draw(gl, skeleton.getPose(), resolveNames(effectList));
    }

    public void drawPosedOffset(AdaEGL20 gl, int clip, int time, float px, float py, float pz,
                                   ObjectList effectList){
        boolean shifted = (px != 0 || py !=0 || pz != 0);
        if(shifted) {
            gl.pushMatrix();
            gl.translate(px, py, pz);
        }
        drawPosed(gl, clip, time, effectList);
        if(shifted) {
            gl.popMatrix();
        }
    }

    public void drawOffset(AdaEGL20 gl, float px, float py, float pz, ObjectList effectList){
        boolean shifted = (px != 0 || py !=0 || pz != 0);
        if(shifted) {
            gl.pushMatrix();
            gl.translate(px, py, pz);
        }
        drawMesh(gl, effectList);
        if(shifted) {
            gl.popMatrix();
        }
    }

    public void drawPosed(AdaEGL20 gl, int clip, int time, ObjectList effectList){
        Skeleton skeleton = getSkeleton();
        skeleton.applyPose(clip, time);
        skeleton.drawSlots(gl, clip, time);
        getMesh().draw(gl, skeleton.getPose(), resolveNames(effectList));
    }

    public void drawMesh(AdaEGL20 gl, ObjectList effectList){
        getMesh().draw(gl, null, resolveNames(effectList));
    }

    // returns the texture names remapped through effectList, or the original array if none changed
    private String[] resolveNames(ObjectList effectList){
        String[] pack = pool[poolIndex];
        boolean varied = false;
        for(int i = 0; i< textureNames.length; i++){
            // scratch and pool are static and shared by every module.
            Effect.resolveInto(textureNames[i], -1, effectList, scratch);
            // Compared by reference, so a name counts as changed only when resolveInto yields a
            // different String object. The returned pack is reused from the pool.
            varied |= ((pack[i] = scratch.key) != textureNames[i]);
        }
        if(varied) {
            poolIndex = (poolIndex + 1) % pool.length;
            return pack;
        }  else {
            return textureNames;
        }
    }

    @Override
    public boolean isExpired() {
        // Expires once a frame passes without obtain().
        return lastUsed < EngineBase.getFrameCount();
    }

    @Override
    public int getSize() {
        return memorySize;
    }

    @Override
    public void release() {
        // memorySize is zeroed after freeing, so a second release returns nothing more to the
        // budget.
        textureNames = null;
        skeletonName = null;
        meshName = null;
        MemoryBudget.free(memorySize);
        memorySize = 0;
    }

    @Override
    public boolean equals(Object o) {
        // The argument is a name String rather than a module, matched by its text.
        return moduleName.equals(o);
    }

}
