/*
 * Renders engine draw commands through a set of named GLSL programs, and remembers the GL state it
 * last set so that repeated binds are skipped. A subclass supplies getName and registers program
 * sources with addProgram. Each draw method picks a program through selectShader and useProgram,
 * which builds the program on first use and copies its uniform and attribute locations into this
 * renderer's fields. The bound* fields record which buffers and textures are current; useProgram
 * clears them, and every draw goes through the bind helpers before checkStateApply and the GL draw
 * call. The static helpers write camera, particle, light and shadow values into numbered argument
 * slots of the AdaEGL20 object, and drawMeshes reads slot 3 back.
 */
package engine.detail;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.ObjectHashMap;
import common.ObjectList;

import engine.EngineException;

import ext.Program;
import ext.Ray;

import java.nio.ByteBuffer;

public abstract class ShaderRenderer {

    /**
     * Draw types passed to selectShader; each one maps to a pair of program names, except QUAD and
     * SHAPE, which map to a single program.
     */
    protected static final int SKELETON = 1;
    protected static final int MESH = 2;
    protected static final int QUADRANGLE = 3;
    private static final int PARTICLE0 = 4;
    private static final int PARTICLE1 = 5;
    private static final int QUAD = 6;
    private static final int SHAPE = 7;

    /**
     * Static, so it is shared by every renderer; only the two accessors below touch it here.
     */
    private static boolean drawingSkipped;

    /**
     * Maps a ProgramKey holding a GL program handle to the ProgramLocations read from that
     * program, so the locations are queried once per handle.
     */
    private ObjectHashMap locationCache = new ObjectHashMap();
    /**
     * Reused for every lookup; a fresh ProgramKey is stored as the map key, because this one's
     * value changes on the next call.
     */
    private ProgramKey lookupKey = new ProgramKey(0);
    private ObjectHashMap programs = new ObjectHashMap();
    /**
     * Name of the program last made current; useProgram compares only hash codes against it.
     */
    private String currentName = "";
    /**
     * Locations of the current program, copied in by ProgramLocations.copyTo; -1 means the program
     * has no such uniform or attribute.
     */
    protected int skeletonMapLocation;
    protected int skeletonLocation;
    protected int particleLocation;
    protected int cameraEyeLocation;
    protected int positionLocation;
    protected int textureLocation;
    protected int boneLocation;
    protected int normalLocation;
    /**
     * Handles last bound by the bind helpers; -1 stands for unknown and forces the next helper
     * call to bind again.
     */
    protected int boundTexture = -1;
    protected int boundSecondTexture = -1;
    protected int boundNormalBuffer = -1;
    protected int boundBoneBuffer = -1;
    protected int boundPositionBuffer = -1;
    protected int boundTexCoordBuffer = -1;
    protected int boundIndexBuffer = -1;

    public static void setDrawingSkipped(boolean value) {
        drawingSkipped = value;
    }

    public static boolean isDrawingSkipped() {
        return drawingSkipped;
    }

    /**
     * Writes the eye position into argument slot 0 on every call, even when it has not changed.
     */
    public static void setCameraEye(AdaEGL20 gl, float eyeX, float eyeY, float eyeZ) {
        float[] arg = gl.getArg(0);
        arg[0] = eyeX;
        arg[1] = eyeY;
        arg[2] = eyeZ;
        gl.setArg(0, arg);
    }

    /**
     * Writes slot 1 only when a component differs, so setting the same scale twice makes a single
     * setArg call.
     */
    public static void setParticleScale(AdaEGL20 gl, float scaleX, float scaleY) {
        float[] arg = gl.getArg(1);
        if (arg[0] != scaleX || arg[1] != scaleY) {
            arg[0] = scaleX;
            arg[1] = scaleY;
            gl.setArg(1, arg);
        }
    }

    public static float[] getParticleScale(AdaEGL20 gl) {
        return gl.getArg(1);
    }

    public static void setLightParams(AdaEGL20 gl, float outlineWidth, float lightR, float lightG, float lightB) {
        float[] arg = gl.getArg(2);
        // outlineWidth goes last, so slot 2 is ordered as [lightR, lightG, lightB, outlineWidth].
        arg[0] = lightR;
        arg[1] = lightG;
        arg[2] = lightB;
        arg[3] = outlineWidth;
        gl.setArg(2, arg);
    }

    /**
     * Fills two slots: slot 3 with the depth values and slot 4 with the shadow colour, whose alpha
     * is fixed at 1.
     */
    public static void setShadowParams(AdaEGL20 gl, float near, float far, float shadowR, float shadowG, float shadowB) {
        float[] arg = gl.getArg(3);
        arg[0] = far;
        // Slot 3 holds far and the range (far - near); for example, near = 2 and far = 10 give
        // [10, 8].
        arg[1] = far - near;
        gl.setArg(3, arg);
        arg = gl.getArg(4);
        arg[0] = shadowR;
        arg[1] = shadowG;
        arg[2] = shadowB;
        arg[3] = 1.0F;
        gl.setArg(4, arg);
    }

    /**
     * Only stores the sources together with getName; compilation waits until useProgram first
     * selects this name.
     */
    public void addProgram(String name, String vertexSource, String fragmentSource) {
        Program program = new Program(getName(), name, vertexSource, fragmentSource);
        programs.put(name, program);
    }

    /**
     * Deletes the GL program of each entry that was created, skipping handles that are still 0;
     * the Program objects stay in the map.
     */
    public void deletePrograms(AdaEGL20 gl) {
        ObjectHashMap.EntryIterator iterator = this.programs.values();
        while (iterator.hasNext()) {
            Program program = (Program)iterator.nextEntry();
            if (program.program != 0) {
                gl.deleteProgram(program);
            }
        }
    }

    public void useProgram(AdaEGL20 gl, String name) {
        // Returns early when the hash codes match, so the binding caches below stay valid across
        // repeated draws with one program.
        if (currentName != null && currentName.hashCode() == name.hashCode()) {
            return;
        }
        currentName = name;
        Program program = (Program) programs.get(name);
        if (program == null) {
            throw new EngineException(2, "Invalid program name " + getName() + ":" + name);
        }
        // A handle of 0 means the program has not been built; programNumber is read after
        // createProgram, so it is whatever handle createProgram left in program.program.
        if (program.program == 0) {
            gl.createProgram(program);
        }
        int programNumber = program.program;
        gl.setProgram(programNumber);
        // Locations are cached by handle, not by name, so two names with the same handle share one
        // entry.
        ProgramLocations locations = (ProgramLocations) locationCache.get(lookupKey.setKey(programNumber));
        if (locations == null) {
            locations = new ProgramLocations(gl, programNumber);
            locationCache.put(new ProgramKey(programNumber), locations);
        }
        // Copies all eight locations into this renderer's fields, so the draw and bind helpers use
        // the new program's slots.
        locations.copyTo(this);
        // The caches are cleared because the attribute pointers were set against the previous
        // program's locations; without this step, a buffer that is already bound would never be
        // re-pointed at the new locations.
        boundTexture = -1;
        boundNormalBuffer = -1;
        boundBoneBuffer = -1;
        boundPositionBuffer = -1;
        boundTexCoordBuffer = -1;
        boundIndexBuffer = -1;
    }

    /**
     * After this call, useProgram compares the next name against the hash code of the empty
     * string, which is 0.
     */
    public void resetCurrentName() {
        currentName = "";
    }

    public void drawSkeletons(AdaEGL20 gl, ObjectList commands, boolean opaque, boolean cullFaceEnabled, boolean lightEnabled, boolean hasAlphaTexture) {
        int i;
        selectShader(gl, SKELETON, hasAlphaTexture);
        if (cullFaceEnabled) {
            gl.glEnable(GLES20.GL_CULL_FACE);
            gl.glCullFace(GLES20.GL_BACK);
        }
        // Translucent color: write alpha only in a first pass
        if (!opaque && !cullFaceEnabled && gl.getColor()[3] < 1.0f) {
            gl.glColorMask(false, false, false, true);
            for (i = 0; i < commands.size(); ++i) {
                drawIndexed(gl, (DrawCommand)commands.get(i));
            }
            // The mask is restored so that the loop below draws the same commands again with all
            // channels writable.
            gl.glColorMask(true, true, true, true);
        }
        for (i = 0; i < commands.size(); ++i) {
            drawIndexed(gl, (DrawCommand)commands.get(i));
        }
        // Culling is switched off again only when this method switched it on.
        if (cullFaceEnabled) {
            gl.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    public void drawMeshes(AdaEGL20 gl, ObjectList commands, boolean opaque, boolean cullFaceEnabled, boolean lightEnabled, boolean hasAlphaTexture) {
        selectShader(gl, MESH, hasAlphaTexture);
        // The lightmap path needs all three conditions: opaque, culled and lit geometry.
        boolean shouldEnableLightmap = opaque && cullFaceEnabled && lightEnabled;
        if (shouldEnableLightmap) {
            gl.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
            // The offset is the factor times the depth slope plus the units times the smallest
            // depth step, here -0.25 and -5, so filled triangles are drawn slightly nearer the
            // viewer.
            gl.glPolygonOffset(-0.25f, -5.0f);
            float[] shadowParams = gl.getArg(3);
            // shadowParams[1] is far - near from setShadowParams; the lightmap program
            // replaces the mesh program only when that range is above float epsilon (2^-23).
            if (shadowParams[1] >= Ray.FLT_EPSILON) {
                // Replaces the mesh program chosen above; when the range is smaller, the mesh
                // program stays and only the polygon offset applies.
                useProgram(gl, "lightmap");
            }
        }
        if (cullFaceEnabled) {
            gl.glEnable(GLES20.GL_CULL_FACE);
            gl.glCullFace(GLES20.GL_BACK);
        }
        // Translucent color: write alpha only in a first pass
        if (!opaque && !cullFaceEnabled && gl.getColor()[3] < 1.0f) {
            gl.glColorMask(false, false, false, true);
            for (int i = 0; i < commands.size(); ++i) {
                drawIndexedSimple(gl, (DrawCommand)commands.get(i));
            }
            gl.glColorMask(true, true, true, true);
        }
        for (int i = 0; i < commands.size(); ++i) {
            drawIndexedSimple(gl, (DrawCommand)commands.get(i));
        }
        if (cullFaceEnabled) {
            gl.glDisable(GLES20.GL_CULL_FACE);
        }
        // Tests the same flag as the start of the method, so the offset is disabled only if it was
        // enabled.
        if (shouldEnableLightmap) {
            gl.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        }
    }

    public void drawQuadrangle(AdaEGL20 gl, DrawCommand cmd, boolean hasAlphaTexture) {
        selectShader(gl, QUADRANGLE, hasAlphaTexture);
        // Draws one quad per call, from four indices.
        drawIndexedQuad(gl, cmd);
    }

    public void drawParticles(AdaEGL20 gl, ObjectList commands, int blendMode, boolean hasAlphaTexture) {
        // Any nonzero blendMode selects the PARTICLE1 pair, and 0 selects the PARTICLE0 pair.
        selectShader(gl, blendMode != 0 ? PARTICLE1 : PARTICLE0, hasAlphaTexture);
        for (int i = 0; i < commands.size(); ++i) {
            drawParticle(gl, (DrawCommand)commands.get(i));
        }
    }

    public void drawQuad(AdaEGL20 gl, DrawCommand cmd) {
        selectShader(gl, QUAD, true);
        bindPositionBuffer(gl, cmd.positionBuffer, 2);
        bindTexCoordBuffer(gl, cmd.texCoordBuffer);
        // The element buffer is unbound because glDrawArrays needs none; setting the cache to -1
        // makes the next bindIndexBuffer call bind whatever it is given, including 0.
        gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        boundIndexBuffer = -1;
        // Passing 0 as the second texture means bindTextures binds only unit 0.
        bindTextures(gl, cmd.texture, 0);
        gl.checkStateApply();
        gl.glDrawArrays(GLES20.GL_TRIANGLES, 0, cmd.vertexCount);
    }

    public void drawShape(AdaEGL20 gl, ByteBuffer vertexBuffer, int primitiveType, int firstVertex, int vertexCount) {
        selectShader(gl, SHAPE, true);
        // With no array buffer bound, the pointer below reads vertex data straight from
        // vertexBuffer, two floats per vertex.
        gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        gl.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        // The position attribute now points at client memory, so the cache is cleared and the next
        // bindPositionBuffer call re-points it.
        boundPositionBuffer = -1;
        gl.checkStateApply();
        gl.glDrawArrays(primitiveType, firstVertex, vertexCount);
    }

    /**
     * hasAlphaTexture selects the "2" variant of each program pair, while QUAD and SHAPE ignore it;
     * an unknown type throws.
     */
    protected void selectShader(AdaEGL20 gl, int type, boolean hasAlphaTexture) {
        switch (type) {
            case SKELETON:
                useProgram(gl, hasAlphaTexture ? "skeleton2" : "skeleton1");
                break;
            case MESH:
                useProgram(gl, hasAlphaTexture ? "mesh2" : "mesh1");
                break;
            case QUADRANGLE:
                useProgram(gl, hasAlphaTexture ? "quadrangle2" : "quadrangle1");
                break;
            case PARTICLE0:
                useProgram(gl, hasAlphaTexture ? "particle02" : "particle01");
                break;
            case PARTICLE1:
                useProgram(gl, hasAlphaTexture ? "particle12" : "particle11");
                break;
            case QUAD:
                // QUAD always uses quadrangle1, whatever the alpha texture setting.
                useProgram(gl, "quadrangle1");
                break;
            case SHAPE:
                useProgram(gl, "shape");
                break;
            // A type outside the seven constants throws an unchecked exception with no message.
            default:
                throw new RuntimeException();
        }
    }

    public abstract String getName();

    protected void drawIndexed(AdaEGL20 gl, DrawCommand cmd) {
        // Uploads skeletonMatrixCount mat4 values and skeletonMapCount ints on every call, because
        // uniforms are not cached the way buffers are.
        gl.glUniformMatrix4fv(skeletonLocation, cmd.skeletonMatrixCount, false, cmd.skeletonMatrices, 0);
        gl.glUniform1iv(skeletonMapLocation, cmd.skeletonMapCount, cmd.skeletonMap, 0);
        bindPositionBuffer(gl, cmd.positionBuffer, 3);
        bindTexCoordBuffer(gl, cmd.texCoordBuffer);
        // Bone data is bound only here, at four floats per vertex, so only skinned draws touch the
        // bone attribute.
        if (boundBoneBuffer != cmd.boneBuffer) {
            gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cmd.boneBuffer);
            gl.glVertexAttribPointer(boneLocation, 4, GLES20.GL_FLOAT, false, 0, 0);
            boundBoneBuffer = cmd.boneBuffer;
        }
        bindIndexBuffer(gl, cmd.indexBuffer);
        bindTextures(gl, cmd.texture, cmd.secondTexture);
        gl.checkStateApply();
        // The indices are unsigned shorts, so they reach at most 65535.
        gl.glDrawElements(GLES20.GL_TRIANGLES, cmd.indexCount, GLES20.GL_UNSIGNED_SHORT, cmd.indexOffset);
    }

    protected void drawIndexedSimple(AdaEGL20 gl, DrawCommand cmd) {
        bindPositionBuffer(gl, cmd.positionBuffer, 3);
        bindTexCoordBuffer(gl, cmd.texCoordBuffer);
        bindIndexBuffer(gl, cmd.indexBuffer);
        bindTextures(gl, cmd.texture, cmd.secondTexture);
        gl.checkStateApply();
        gl.glDrawElements(GLES20.GL_TRIANGLES, cmd.indexCount, GLES20.GL_UNSIGNED_SHORT, cmd.indexOffset);
    }

    protected void drawIndexedQuad(AdaEGL20 gl, DrawCommand cmd) {
        bindPositionBuffer(gl, cmd.positionBuffer, 2);
        bindTexCoordBuffer(gl, cmd.texCoordBuffer);
        bindIndexBuffer(gl, cmd.indexBuffer);
        bindTextures(gl, cmd.texture, cmd.secondTexture);
        gl.checkStateApply();
        // Always draws 4 indices from indexOffset as a triangle fan, which gives two triangles.
        gl.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, cmd.indexOffset);
    }

    protected void drawParticle(AdaEGL20 gl, DrawCommand cmd) {
        // Two vec4 uniforms per particle; for example, 10 particles upload 20 vec4 values, or 80
        // floats, from particleData.
        gl.glUniform4fv(particleLocation, cmd.particleCount * 2, cmd.particleData, 0);
        bindPositionBuffer(gl, cmd.positionBuffer, 3);
        bindTexCoordBuffer(gl, cmd.texCoordBuffer);
        bindTextures(gl, cmd.texture, cmd.secondTexture);
        gl.checkStateApply();
        // Six vertices per particle, with no index buffer; for example, 10 particles draw 60
        // vertices, which is 20 triangles.
        gl.glDrawArrays(GLES20.GL_TRIANGLES, 0, cmd.particleCount * 6);
    }

    /**
     * Binds the buffer and sets the pointer only when the handle differs; the pointer reads from
     * the buffer bound just before it, so these two calls must stay in this order.
     */
    protected void bindPositionBuffer(AdaEGL20 gl, int buffer, int size) {
        if (boundPositionBuffer != buffer) {
            gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
            gl.glVertexAttribPointer(positionLocation, size, GLES20.GL_FLOAT, false, 0, 0);
            boundPositionBuffer = buffer;
        }
    }

    /**
     * Same caching pattern as above, for normals with 3 floats per vertex.
     */
    protected void bindNormalBuffer(AdaEGL20 gl, int buffer) {
        if (boundNormalBuffer != buffer) {
            gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
            gl.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
            boundNormalBuffer = buffer;
        }
    }

    protected void bindTexCoordBuffer(AdaEGL20 gl, int buffer) {
        if (boundTexCoordBuffer != buffer) {
            gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
            gl.glVertexAttribPointer(textureLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
            boundTexCoordBuffer = buffer;
        }
    }

    protected void bindIndexBuffer(AdaEGL20 gl, int buffer) {
        if (boundIndexBuffer != buffer) {
            gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer);
            boundIndexBuffer = buffer;
        }
    }

    /**
     * The cache is keyed on both textures.
     */
    protected void bindTextures(AdaEGL20 gl, int texture0, int texture1) {
        // A change in either texture rebinds both; for example, going from (5, 0) to (5, 7) binds
        // 5 on unit 0 and 7 on unit 1.
        if (boundTexture != texture0 || boundSecondTexture != texture1) {
            gl.glActiveTexture(GLES20.GL_TEXTURE0);
            gl.bindTexture(GLES20.GL_TEXTURE_2D, texture0);
            // A second texture of 0 leaves unit 1 as it was, yet 0 is still recorded as bound;
            // after a second bind, the active unit stays at unit 1.
            if (texture1 != 0) {
                gl.glActiveTexture(GLES20.GL_TEXTURE1);
                gl.bindTexture(GLES20.GL_TEXTURE_2D, texture1);
            }
            boundTexture = texture0;
            boundSecondTexture = texture1;
        }
    }

    // Mutable key so cached locations can be looked up without allocating
    private static class ProgramKey {
        /**
         * The program handle, which also serves as the hash code.
         */
        public int key;

        @Override
        public boolean equals(Object o) {
            // Casts without a type check, so a key must only be compared with other ProgramKey
            // objects, as locationCache does.
            return ((ProgramKey)o).key == key;
        }

        @Override
        public int hashCode() {
            return key;
        }

        public ProgramKey(int keyValue) {
            key = keyValue;
        }

        public ProgramKey setKey(int keyValue) {
            key = keyValue;
            return this;
        }
    }

    /**
     * Holds one program's uniform and attribute locations, read when its handle first reaches
     * useProgram.
     */
    private class ProgramLocations {
        public int skeletonMapLocation;
        public int skeletonLocation;
        public int particleLocation;
        public int cameraEyeLocation;
        public int positionLocation;
        public int normalLocation;
        public int textureLocation;
        public int boneLocation;

        /**
         * Queries four uniforms and four attributes by their shader names; a name the program
         * lacks gives -1.
         */
        public ProgramLocations(AdaEGL20 gl, int programHandle) {
            skeletonMapLocation = gl.glGetUniformLocation(programHandle, "uni_SkeletonMap");
            skeletonLocation = gl.glGetUniformLocation(programHandle, "uni_Skeleton");
            particleLocation = gl.glGetUniformLocation(programHandle, "uni_Particle");
            cameraEyeLocation = gl.glGetUniformLocation(programHandle, "uni_CameraEye");
            positionLocation = gl.glGetAttribLocation(programHandle, "att_Position");
            // Each attribute that is found is enabled here, once per handle, and useProgram does
            // not enable it again on later switches.
            if (positionLocation != -1) {
                gl.glEnableVertexAttribArray(positionLocation);
            }
            normalLocation = gl.glGetAttribLocation(programHandle, "att_Normal");
            if (normalLocation != -1) {
                gl.glEnableVertexAttribArray(normalLocation);
            }
            textureLocation = gl.glGetAttribLocation(programHandle, "att_Texture");
            if (textureLocation != -1) {
                gl.glEnableVertexAttribArray(textureLocation);
            }
            boneLocation = gl.glGetAttribLocation(programHandle, "att_Bone");
            if (boneLocation != -1) {
                gl.glEnableVertexAttribArray(boneLocation);
            }
        }

        public void copyTo(ShaderRenderer renderer) {
            renderer.skeletonMapLocation = skeletonMapLocation;
            renderer.skeletonLocation = skeletonLocation;
            renderer.particleLocation = particleLocation;
            renderer.cameraEyeLocation = cameraEyeLocation;
            renderer.positionLocation = positionLocation;
            renderer.normalLocation = normalLocation;
            renderer.textureLocation = textureLocation;
            renderer.boneLocation = boneLocation;
        }
    }
}
