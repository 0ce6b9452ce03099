/*
 * Tests build an engine whose start.cs loops a frame body once per updateFrame, and swap in two
 * named recording shaders that append to one shared draws list. Each Draw captures the matrices
 * and colour that gl held when it was made. start resets touch state, builds the engine through
 * Game, then installs the shaders and empties the list. Gl logs the calls that define and apply
 * masks and set the clear colour.
 */
package testing;

import adapter.AdaEGL20;

import engine.EngineSettings;
import engine.ScriptRunner;
import engine.ShaderManager;
import engine.TouchEventQueue;
import engine.detail.DrawCommand;
import engine.detail.ShaderRenderer;

import ext.Matrix;

import extend.TouchRegion;

import game.GameStage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for scene recording and rendering: a script whose Main_0 runs its set-up once and
 * then its frame body once per updateFrame, recording shaders registered as "default" and "other" (they keep every draw with the
 * matrix and colour it had), and a GL wrapper that logs the stencil-mask and clear-colour calls.
 */
public final class Frames {

    /** Main_0's set-up goes before frame(), the per-frame body between frame() and end(). */
    public static Script frame(Script s) {
        // The label marks the next instruction, so the set-up written before it runs once.
        return s.label("frame");
    }

    /** Ends the frame body: a 0-argument wait built-in of ScriptRunner ends each tick. */
    public static Script end(Script s) {
        // The unconditional jump back to "frame" makes the body a loop; ret only closes the
        // function's code.
        return Builtins.run(s, 1252859529).jump(16, "frame").ret();
    }

    /** A global's number as the scripts left it. */
    public static int number(String name) {
        return ScriptRunner.getGlobal(name).getNumber();
    }

    /** One draw that reached a shader, with its view-model and projection matrices. */
    public static final class Draw {
        public final String shader, kind;
        public final int mode, first, count;
        public final Matrix matrix = new Matrix(), projection = new Matrix();
        public final float[] color = new float[4];

        Draw(String shader, String kind, AdaEGL20 gl, int mode, int first, int count) {
            this.shader = shader;
            this.kind = kind;
            this.mode = mode;
            this.first = first;
            this.count = count;
            matrix.fromMatrix(gl.getViewModelMatrix());
            projection.fromMatrix(gl.getProjectionMatrix());
            // The colour is copied into a fixed array of four, so later changes to gl's colour do
            // not show here.
            System.arraycopy(gl.getColor(), 0, color, 0, 4);
        }
    }

    /**
     * Every Shader and every test share this list; shaders() empties it.
     */
    public static final List<Draw> draws = new ArrayList<>();

    public static final class Shader extends ShaderRenderer {
        private final String name;

        Shader(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Left empty, so no program is selected and the draw methods only record.
         */
        protected void selectShader(AdaEGL20 gl, int type, boolean hasAlphaTexture) {
        }

        public void drawShape(AdaEGL20 gl, ByteBuffer vertices, int mode, int first, int count) {
            draws.add(new Draw(name, "shape", gl, mode, first, count));
        }

        public void drawQuadrangle(AdaEGL20 gl, DrawCommand command, boolean hasAlphaTexture) {
            // Each quad is logged with mode 6, first set to the command's indexOffset and count 4,
            // whatever counts the command itself holds.
            draws.add(new Draw(name, "quad", gl, 6, command.indexOffset, 4));
        }
    }

    /**
     * Builds the engine with this start.cs (cached scripts of an earlier test dropped) and the
     * recording shaders, no touch held.
     */
    public static GameStage start(Script script) throws Exception {
        // Touch state is cleared before the engine is built, so no touch from an earlier test
        // reaches it.
        TouchEventQueue.reset();
        TouchRegion.releaseCurrent();
        GameStage engine = Game.start(script);
        // Runs after Game.start, so the shaders and the empty draws list are in place for the new
        // engine.
        shaders();
        return engine;
    }

    /** Registers the recording shaders so that GameStage.onBeforePaint keeps them. */
    public static void shaders() {
        // releaseAll is given a throwaway 1x1 AdaEGL20 rather than a logging Gl, so the release
        // leaves no entries in any test's log.
        ShaderManager.releaseAll(new AdaEGL20(1, 1));
        ShaderManager.register("default", new Shader("default"));
        ShaderManager.register("other", new Shader("other"));
        ShaderManager.setMode(EngineSettings.getInt("Quality"));
        // The list is cleared last, after registration.
        draws.clear();
    }

    /** 800x480 GL state that logs mask and clear-colour calls. */
    public static final class Gl extends AdaEGL20 {
        /**
         * Entries are "define", "start", "stop" and "clear r g b", with alpha left out; each call
         * is logged before the base class acts on it.
         */
        public final List<String> log = new ArrayList<>();

        public Gl() {
            super(800, 480);
        }

        public void defineMask() {
            log.add("define");
            super.defineMask();
        }

        public void startMask() {
            log.add("start");
            super.startMask();
        }

        public void stopMask() {
            log.add("stop");
            super.stopMask();
        }

        public void glClearColor(float r, float g, float b, float a) {
            log.add("clear " + r + " " + g + " " + b);
            super.glClearColor(r, g, b, a);
        }
    }

    /**
     * Writes a module (ResourceModule: version 120, no sprite, the mesh's name, no children) and
     * an optimized mesh (Mesh: version 120, flag set, then NavMesh's data): the square (0,0) to
     * (100,100) on the ground as two triangles that share the diagonal, wound so that the shared
     * edge starts each triangle, both in one quadtree leaf.
     */
    public static void navMesh(String module, String mesh) throws IOException {
        // Data.put does not create the patch folder, so it is created here first.
        Game.init().mkdirs();
        // Module: the int 120, the flags false and true, the mesh's name, and a zero short.
        new Drawables.Data().i(120).z(false, true).u(mesh).s(0).put(module);
        Drawables.Data d = new Drawables.Data().i(120).z(true).s(2);
        // the shared diagonal and the first triangle's outer edge x = 100 are the edges that a
        // route toward a point off the mesh may end on
        float[][] triangles = { { 0, 0, 100, 100, 100, 0, 67, 33 }, { 100, 100, 0, 0, 0, 100, 33, 67 } };
        for (int t = 0; t < 2; t++) {
            for (int v = 0; v < 3; v++) {
                // Each vertex is x, y and a float 1, then a short that is the other triangle's
                // index on the first edge and -1 elsewhere, then a byte: triangle 0 gets the bytes
                // 0, 0, -1 and triangle 1 gets 0, -1, -1.
                d.f(triangles[t][v * 2], triangles[t][v * 2 + 1], 1).s(v == 0 ? 1 - t : -1).b(v <= 1 - t ? 0 : -1);
            }
            // These two floats are the triangle's rounded centroid: (0+100+100)/3 ≈ 67 and
            // (0+100+0)/3 ≈ 33 for triangle 0.
            d.f(triangles[t][6], triangles[t][7]);
        }
        // The data ends with a counted list of four -1s, the counted list 2, 0, 1, and four floats
        // of 50.
        d.shorts(-1, -1, -1, -1).shorts(2, 0, 1).f(50, 50, 50, 50).put(mesh);
    }
}
