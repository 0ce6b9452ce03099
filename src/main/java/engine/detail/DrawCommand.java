/*
 * Carries the state of one draw from a producer to the renderer as public fields and preallocated
 * arrays. It has no methods and nothing resets it, so a reused command keeps every value a
 * producer does not overwrite. The counts say how much of each fixed-size array is live.
 */
package engine.detail;

/**
 * What one draw call needs: the producers (Sprite, Mesh, ParticleEmitter, FontRenderer) fill it
 * and ShaderRenderer reads it at once. GL names are buffer and texture ids; 0 means none.
 */
public class DrawCommand
{
    public int texture;
    public int secondTexture;
    public int positionBuffer;
    public int texCoordBuffer;
    public int normalBuffer;
    public int boneBuffer;
    public int indexBuffer;
    /**
     * Byte offset of the first index in indexBuffer, and the number of indices drawn.
     */
    public int indexOffset;
    public int indexCount;
    /**
     * Vertex count of a glDrawArrays draw.
     */
    public int vertexCount;
    /**
     * 64 joint matrices of 16 floats each, as FloatBufferPool holds a pose; skeletonMap maps
     * the mesh's bones to those slots.
     */
    public float[] skeletonMatrices = new float[64 * 16];
    public int skeletonMatrixCount;
    public int[] skeletonMap = new int[64];
    public int skeletonMapCount;
    /**
     * 8 floats for each of up to 56 particles.
     */
    public float[] particleData = new float[56 * 8];
    /**
     * At most 56, the capacity of particleData.
     */
    public int particleCount;
}
