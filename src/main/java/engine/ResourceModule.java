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
 * A module with an optional sprite, an optional label layout and a list of child modules.
 * Child module names can be remapped through the object list passed to the drawing methods.
 */
public class ResourceModule implements Cacheable {

    private static ResourceCache cache = new ResourceCache(64 * 1024, 128 * 1024);

    private String moduleName;
    private String[] subModules;
    private String spriteName;
    private String labelName;
    private int lastUsed;
    private int memorySize;

    private static String[][] pool;
    private static int poolIndex;
    private static Effect scratch;

    public static void initGl(AdaEGL20 gl) {
        Mesh.releaseBuffers(gl);
    }

    public static void releaseGl(AdaEGL20 gl) {
        Mesh.deleteBuffers(gl);
    }

    static {
        // Registered so MemoryBudget can shrink the module cache.
        MemoryBudget.register(cache);

        // pooled arrays for remapped child module names
        pool = new String[64][];
        // resolveNames writes one slot per child, so a module may have at most 16 children.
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
        ResourceModule t = (ResourceModule) cache.find(name);
        if (t == null) {
            t = new ResourceModule(name);
            t.lastUsed = EngineBase.getFrameCount();
            cache.add(t);
        } else {
            t.lastUsed = EngineBase.getFrameCount();
        }
        return t;
    }

    public static void clearAll() {
        cache.clear();
        PoseCache.clearAll();
        Skeleton.clearCache();
    }

    /**
     * Layout: int version 120, then a boolean and a UTF sprite name, a boolean and a UTF label
     * name, a short count and that many UTF child names. memorySize counts 2 per character plus
     * 64. For example, sprite "ab" and one child "xyz" give 4 + 6 + 64 = 74. Any failure,
     * including a version mismatch, is rethrown as ParticleException code 1.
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
                spriteName = in.readUTF();
                memorySize += spriteName.length() * 2;
            }
            if (in.readBoolean()) {
                labelName = in.readUTF();
                memorySize += labelName.length() * 2;
            }
            // The count is signed. A negative value throws NegativeArraySizeException, which
            // surfaces as the ParticleException below.
            len = in.readShort();
            subModules = new String[len];
            for(int i=0; i<len; i++){
                subModules[i] = in.readUTF();
                memorySize += subModules[i].length() * 2;
            }
            memorySize += 64;
            moduleName = name;
            // Charged only after a successful parse, so a failed load leaves the budget as it was.
            MemoryBudget.allocate(memorySize);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new ParticleException(1, "Don't load module " + name);
        }
    }

    public void render(AdaEGL20 gl) {
        for(int i = 0; i< subModules.length; i++){
            Sprite.load(subModules[i]).prepare(gl);
        }
        Skeleton sprite = getSprite();
        if (sprite != null) {
            sprite.drawEffects(gl);
        }
        getLabelLayout();
        releaseGl(gl);
    }

    public void collectDrawData(IntStack indexBuffer, int playerSync, int drawFlags){
        Skeleton sprite = getSprite();
        if (sprite != null) {
            sprite.applyTrack(indexBuffer, playerSync, drawFlags);
        } else {
            // With no sprite, the label layout must exist.
            getLabelLayout().writeTrack(indexBuffer);
        }
    }

    public void collectDrawDataFlagged(IntStack indexBuffer, int playerSync, int drawFlags, boolean loop){
        Skeleton sprite = getSprite();
        if (sprite != null) {
            sprite.applyTrackLooped(indexBuffer, playerSync, drawFlags, loop);
        }
    }

    public String getSpriteName(){
        return spriteName;
    }

    public Skeleton getSprite() {
        return spriteName != null ? Skeleton.load(spriteName) : null;
    }

    public String getLabelName() {
        return labelName;
    }

    public Mesh getLabelLayout() {
        return labelName != null ? Mesh.getOrLoad(labelName) : null;
    }

    public void drawWithTransform(AdaEGL20 gl, int playerSync, int drawFlags, int startX, int startY,
                                    float fMode, int offsetX, int offsetY, int viewportHeight, ObjectList objList){
        // A nonzero viewportHeight alone still pushes and pops, translating by zero.
        boolean shifted = (offsetX != 0 || offsetY !=0 || viewportHeight != 0);
        if(shifted) {
            gl.pushMatrix();
            gl.translate(offsetX, offsetY, 0);
        }
        drawAt(gl, playerSync, drawFlags, startX, startY, fMode, objList);
        if(shifted) {
            gl.popMatrix();
        }
    }

    public void drawAt(AdaEGL20 gl, int playerSync, int drawFlags, int startX, int startY,
                         float fMode, ObjectList objList){
        Skeleton bsp = getSprite();
        // drawAt and drawSprite require both a sprite and a label layout; a null name throws
        // NullPointerException.
        bsp.blend(playerSync, drawFlags, startX, startY, fMode);
        bsp.drawSlots(gl, startX, startY);
        getLabelLayout().draw(gl, bsp.getPose(), resolveNames(objList));
    }

    public void drawSpriteOffset(AdaEGL20 gl, int playerSync, int framePos, float px, float py, float pz,
                                   ObjectList objList){
        boolean shifted = (px != 0 || py !=0 || pz != 0);
        if(shifted) {
            gl.pushMatrix();
            gl.translate(px, py, pz);
        }
        drawSprite(gl, playerSync, framePos, objList);
        if(shifted) {
            gl.popMatrix();
        }
    }

    public void drawOffset(AdaEGL20 gl, float px, float py, float pz, ObjectList objList){
        boolean shifted = (px != 0 || py !=0 || pz != 0);
        if(shifted) {
            gl.pushMatrix();
            gl.translate(px, py, pz);
        }
        drawLabel(gl, objList);
        if(shifted) {
            gl.popMatrix();
        }
    }

    public void drawSprite(AdaEGL20 gl, int playerSync, int framePos, ObjectList objList){
        Skeleton bsp = getSprite();
        bsp.applyPose(playerSync, framePos);
        bsp.drawSlots(gl, playerSync, framePos);
        getLabelLayout().draw(gl, bsp.getPose(), resolveNames(objList));
    }

    public void drawLabel(AdaEGL20 gl, ObjectList objList){
        getLabelLayout().draw(gl, null, resolveNames(objList));
    }

    // returns the child names remapped through objList, or the original array if none changed
    private String[] resolveNames(ObjectList objList){
        String[] pack = pool[poolIndex];
        boolean varied = false;
        for(int i = 0; i< subModules.length; i++){
            // scratch and pool are static and shared by every module.
            Effect.resolveInto(subModules[i], -1, objList, scratch);
            // Compared by reference, so a name counts as changed only when resolveInto yields a
            // different String object. The returned pack is reused from the pool.
            varied |= ((pack[i] = scratch.key) != subModules[i]);
        }
        if(varied) {
            poolIndex = (poolIndex + 1) % pool.length;
            return pack;
        }  else {
            return subModules;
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
        subModules = null;
        spriteName = null;
        labelName = null;
        MemoryBudget.free(memorySize);
        memorySize = 0;
    }

    @Override
    public boolean equals(Object o) {
        // The argument is a name String rather than a module, matched by its text.
        return moduleName.equals(o);
    }

}
