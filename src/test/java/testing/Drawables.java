/*
 * Tests get a big-endian writer for engine data files, a sprite file built on that writer, and two
 * recorders: a Recorder shader that keeps a copy of every draw handed to it, and a Gl that issues
 * buffer ids and logs texture uploads and deletions. One Gl is shared across all tests. install
 * releases every shader, sets the mode from the Quality setting and registers a fresh Recorder, so
 * each frame's draws land in a new list. frame runs updateFrame, then install, then paintFrame
 * into the shared gl.
 */
package testing;

import adapter.AdaEGL20;

import common.ObjectList;

import engine.EngineSettings;
import engine.ShaderManager;
import engine.detail.DrawCommand;
import engine.detail.ShaderRenderer;

import ext.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Test helper for drawables: a writer of the big-endian data files the engine reads (gaps/drawables.md
 * E6), an AdaEGL20 that hands out buffer ids and records texture
 * uploads, and a ShaderRenderer registered as "default" that records every draw reaching it.
 */
public final class Drawables {

    public static final int SLEEP = 1252859529;
    /** Selects a space of an overlay (2D) layer: (layer, name). */
    public static final int OVERLAY = -1927375778;

    /** A data file written field by field. */
    public static final class Data {
        /**
         * Every write goes through out into bytes, so put writes exactly what was written, in call
         * order; DataOutputStream makes every multi-byte value big-endian.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        public Data i(int... v) throws IOException {
            for (int x : v) out.writeInt(x);
            return this;
        }

        /**
         * writeShort keeps only the low 16 bits and writeByte keeps only the low 8, so
         * out-of-range values wrap instead of failing.
         */
        public Data s(int... v) throws IOException {
            for (int x : v) out.writeShort(x);
            return this;
        }

        public Data f(float... v) throws IOException {
            for (float x : v) out.writeFloat(x);
            return this;
        }

        public Data z(boolean... v) throws IOException {
            for (boolean x : v) out.writeBoolean(x);
            return this;
        }

        public Data b(int... v) throws IOException {
            for (int x : v) out.writeByte(x);
            return this;
        }

        /**
         * writeUTF writes its own two-byte length before the modified UTF-8 bytes.
         */
        public Data u(String... v) throws IOException {
            for (String x : v) out.writeUTF(x);
            return this;
        }

        /** A short count, then the shorts. */
        public Data shorts(int... v) throws IOException {
            // The count is the number of values, not bytes: shorts(2, 0, 1) writes the four shorts
            // 3, 2, 0, 1.
            return s(v.length).s(v);
        }

        /** A short count, then the floats. */
        public Data floats(float... v) throws IOException {
            return s(v.length).f(v);
        }

        /** A short count, then the names. */
        public Data names(String... v) throws IOException {
            return s(v.length).u(v);
        }

        /**
         * Game.init() mounts storage and resolves the patch folder on each call; Files.write does
         * not create that folder, so it must already exist.
         */
        public void put(String name) throws IOException {
            Files.write(new File(Game.init(), name).toPath(), bytes.toByteArray());
        }
    }

    /**
     * A sprite file: RGBA pixels (all zero) of width x height; quad i at (i*10, 0), part i of the
     * given size draws quad i at its origin.
     */
    public static void sprite(String name, int width, int height, int[][] partSizes) throws IOException {
        int n = partSizes.length;
        // The header is the int 110, seventeen zero bytes, a zero short, two false flags, and then
        // n three times.
        Data d = new Data().i(110).b(new int[17]).s(0).z(false, false).s(n, n, n);
        // Quad i is x = i*10, y = 0 followed by its size, so partSizes {{4,5},{6,7}} give the
        // quads (0,0,4,5) and (10,0,6,7).
        for (int i = 0; i < n; i++) d.s(i * 10, 0, partSizes[i][0], partSizes[i][1]);
        // Each part record is six shorts that begin with i*7 and carry the part's size; the n
        // float records written next are seven floats each, starting with i.
        for (int i = 0; i < n; i++) d.s(i * 7, 0, 0, partSizes[i][0], partSizes[i][1], 1);
        for (int i = 0; i < n; i++) d.f(i, 0, 0, 1, 1, 0, 1);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The pixels are compressed on their own; the try closes the gzip stream, so its trailer
        // is already in zip before toByteArray reads it.
        try (GZIPOutputStream gz = new GZIPOutputStream(zip)) {
            gz.write(new byte[width * height * 4]);
        }
        // Width, height and a zero int come after all the records, and the compressed pixels
        // follow them; a 0x0 sprite still gets a complete, empty gzip stream.
        d.i(width, height, 0);
        d.out.write(zip.toByteArray());
        d.put(name);
    }

    /** One draw that reached the renderer, with the view-model matrix and colour at that moment. */
    public static final class Draw {
        public final String kind;
        public final DrawCommand cmd = new DrawCommand();
        public final Matrix matrix = new Matrix();
        public final float[] color;
        public int first, count;
        public float[] points;

        Draw(String kind, AdaEGL20 gl, DrawCommand c) {
            this.kind = kind;
            // The matrix and colour are copied when the draw happens, so later changes to gl's
            // state do not alter this record.
            matrix.fromMatrix(gl.getViewModelMatrix());
            color = gl.getColor().clone();
            // Shapes pass null and keep the default cmd; for commands, the arrays are cloned so
            // that reuse of the engine's command cannot rewrite a recorded draw.
            if (c == null) return;
            cmd.texture = c.texture;
            cmd.secondTexture = c.secondTexture;
            cmd.positionBuffer = c.positionBuffer;
            cmd.texCoordBuffer = c.texCoordBuffer;
            cmd.boneBuffer = c.boneBuffer;
            cmd.indexBuffer = c.indexBuffer;
            cmd.indexOffset = c.indexOffset;
            cmd.indexCount = c.indexCount;
            cmd.vertexCount = c.vertexCount;
            cmd.skeletonMatrices = c.skeletonMatrices.clone();
            cmd.skeletonMatrixCount = c.skeletonMatrixCount;
            cmd.skeletonMap = c.skeletonMap.clone();
            cmd.skeletonMapCount = c.skeletonMapCount;
            cmd.particleData = c.particleData.clone();
            cmd.particleCount = c.particleCount;
        }
    }

    /**
     * None of these overrides calls super, so draws sent to this shader are only recorded.
     */
    public static final class Recorder extends ShaderRenderer {
        public final List<Draw> draws = new ArrayList<>();

        @Override
        public String getName() {
            return "default";
        }

        /**
         * Keeps recording order; kind is one of "sprite", "text", "particles", "skeleton", "mesh"
         * or "shape".
         */
        public List<Draw> of(String kind) {
            List<Draw> list = new ArrayList<>();
            for (Draw d : draws) if (d.kind.equals(kind)) list.add(d);
            return list;
        }

        @Override
        public void drawQuadrangle(AdaEGL20 gl, DrawCommand c, boolean hasAlphaTexture) {
            draws.add(new Draw("sprite", gl, c));
        }

        @Override
        public void drawQuad(AdaEGL20 gl, DrawCommand c) {
            draws.add(new Draw("text", gl, c));
        }

        private void addAll(String kind, AdaEGL20 gl, ObjectList commands) {
            // Adds one Draw per command, in list order; every element must be a DrawCommand, or
            // the cast fails.
            for (int i = 0; i < commands.size(); i++) draws.add(new Draw(kind, gl, (DrawCommand) commands.get(i)));
        }

        @Override
        public void drawParticles(AdaEGL20 gl, ObjectList commands, int blendMode, boolean hasAlphaTexture) {
            addAll("particles", gl, commands);
        }

        @Override
        public void drawSkeletons(AdaEGL20 gl, ObjectList commands, boolean opaque, boolean cull, boolean light, boolean color) {
            addAll("skeleton", gl, commands);
        }

        @Override
        public void drawMeshes(AdaEGL20 gl, ObjectList commands, boolean opaque, boolean cull, boolean light, boolean color) {
            addAll("mesh", gl, commands);
        }

        @Override
        public void drawShape(AdaEGL20 gl, ByteBuffer vertices, int primitive, int first, int count) {
            Draw d = new Draw("shape", gl, null);
            d.first = first;
            d.count = count;
            d.points = new float[count * 2];
            // Reads count points of two floats each, starting at vertex first, using absolute
            // indexes so the buffer's position is untouched: first 2 and count 3 read bytes 16 to
            // 39 as six floats.
            for (int i = 0; i < d.points.length; i++) d.points[i] = vertices.getFloat(first * 8 + i * 4);
            draws.add(d);
        }
    }

    /** An AdaEGL20 whose buffers get ids (Robolectric leaves them 0) and that records texture uploads and deletions. */
    public static final class Gl extends AdaEGL20 {
        /**
         * Ids start at 1000 and only grow, so every buffer this instance hands out is non-zero and
         * distinct.
         */
        private int next = 1000;
        /** {x, y, width, height} of each glTexSubImage2D. */
        public final List<int[]> subImages = new ArrayList<>();
        public final List<Integer> deletedTextures = new ArrayList<>();

        public Gl() {
            super(800, 480);
        }

        @Override
        public void glGenBuffers(int n, int[] buffers, int offset) {
            for (int i = 0; i < n; i++) buffers[offset + i] = next++;
        }

        @Override
        public void glDeleteTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) deletedTextures.add(textures[offset + i]);
            // The ids are logged first, and then the base class handles the deletion.
            super.glDeleteTextures(n, textures, offset);
        }

        @Override
        public void glTexSubImage2D(int target, int level, int x, int y, int w, int h, int format, int type, java.nio.Buffer pixels) {
            // The upload is only logged; super is not called, so no pixels reach the base class.
            subImages.add(new int[] { x, y, w, h });
        }
    }

    /**
     * Shared by every test, so subImages, deletedTextures and the id counter carry over from one
     * test to the next unless a test clears them.
     */
    public static final Gl gl = new Gl();

    /** Registers a fresh recorder as the "default" shader, kept while "Quality" stays as it is. */
    public static Recorder install() {
        ShaderManager.releaseAll(gl);
        ShaderManager.setMode(EngineSettings.getInt("Quality"));
        Recorder r = new Recorder();
        ShaderManager.register("default", r);
        return r;
    }

    /** One frame: scripts tick, then the recorded commands are painted. Returns what was drawn. */
    public static Recorder frame() {
        // install runs after updateFrame and just before paintFrame, so the returned recorder
        // holds only the draws of this paint.
        Game.engine.updateFrame();
        Recorder r = install();
        Game.engine.paintFrame(gl, false);
        return r;
    }
}
