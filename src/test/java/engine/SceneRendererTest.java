/*
 * Drives the scene script's drawing built-ins through a recording GL stub and checks what reaches
 * each draw: its matrix, projection, colour and shader, plus clip and mask order. start() ends the
 * script, starts the engine and runs a number of update and paint frames. frames() runs further
 * frames after input has been injected. Draws and the GL log are collected by Frames, and at()
 * maps a point through a recorded draw's matrix. sprite() writes the one-pixel sprite that the
 * deferred-draw tests load.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Builtins.run;
import static testing.Builtins.set;
import static testing.Frames.draws;
import static testing.Frames.end;
import static testing.Frames.frame;
import static testing.Frames.number;

import adapter.AdaContext;

import engine.detail.VideoMemory;

import ext.Vector3;

import game.GameStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import testing.Drawables;
import testing.Frames;
import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-mdpi")
public class SceneRendererTest {

    /**
     * Records GL calls: its log holds the clear and mask entries, and each paint adds to
     * Frames.draws.
     */
    private final Frames.Gl gl = new Frames.Gl();

    private GameStage start(Script script, int frames) throws Exception {
        // end() closes the script before it is loaded, so the caller only writes the frame body.
        GameStage engine = Frames.start(end(script));
        frames(engine, frames);
        return engine;
    }

    private void frames(GameStage engine, int frames) {
        for (int i = 0; i < frames; i++) {
            engine.updateFrame();
            engine.paintFrame(gl, false);
        }
    }

    private static Vector3 at(Frames.Draw draw, float x, float y) {
        // Maps a local point through the draw's model matrix, with z fixed at 0.
        return draw.matrix.transform(new Vector3(x, y, 0));
    }

    private static void sprite() throws Exception {
        Game.init().mkdirs();
        // Writes a 1 by 1 sprite named "dot.sp" into the game folder that Game.init() creates, for
        // the later "@Q" sprite loads.
        Drawables.sprite("dot.sp", 1, 1, new int[][] { { 1, 1 } });
    }

    private static List<String> quads() {
        List<String> shaders = new ArrayList<>();
        // Keeps only quad draws, in draw order, so a test can compare which shader each sprite
        // pass used.
        for (Frames.Draw d : draws) if (d.kind.equals("quad")) shaders.add(d.shader);
        return shaders;
    }

    /** Job 1: push, translate, rotate, scale and pop reach the shape draws as their matrix. */
    @Test
    public void transformStackAndShapes() throws Exception {
        Script s = frame(new Script().function("Main_0"));
        run(s, -2055444833);
        run(s, -1840651903, 10, 20);
        run(s, -40305075, 90);
        run(s, 1910893181, 200, 50);
        run(s, -1759097887, 0, 0, 10, 10);
        run(s, 1761278761, 0, 0, 5, 0, 90);
        run(s, -705675979, 0, 0, 1, 1);
        run(s, -1980250942);
        run(s, -2055444833);
        // These arguments are the first block's values times 256 (2560 = 10·256, 5120 = 20·256,
        // 23040 = 90·256, 51200 = 200·256, 12800 = 50·256), and the outline must map (1, 0) to the
        // same point as the first rect.
        run(s, -1225625973, 2560, 5120);
        run(s, -1249449123, 23040);
        run(s, -891845361, 51200, 12800);
        run(s, -381918848, 0, 0, 10, 10);
        run(s, -1980250942);
        run(s, 1969938922, 0, 0, 5, 0, 360);
        start(s, 1);

        assertEquals(5, draws.size());
        Frames.Draw rect = draws.get(0);
        assertEquals(6, rect.mode);
        // Reading the scale as percent, (1, 0) becomes (2, 0), a 90-degree turn gives (0, 2), and
        // the offset (10, 20) gives (10, 22).
        Vector3 p = at(rect, 1, 0);
        assertEquals(10, p.x, 1e-3);
        assertEquals(22, p.y, 1e-3);
        assertEquals(6, draws.get(1).mode);
        assertEquals(92, draws.get(1).count);
        assertEquals(1, draws.get(2).mode);
        Frames.Draw outline = draws.get(3);
        assertEquals(2, outline.mode);
        p = at(outline, 1, 0);
        assertEquals(10, p.x, 1e-3);
        assertEquals(22, p.y, 1e-3);
        assertEquals(3, draws.get(4).mode);
        // The last draw comes after the stack has been popped back, so the origin stays at x 0.
        assertEquals(0, at(draws.get(4), 0, 0).x, 1e-3);
    }

    /**
     * Job 2: the clip rect is mapped through the matrix and refuses a press outside it; clip
     * and the stencil cases define, start and stop the mask in that order.
     */
    @Test
    public void clipRectAndStencilMask() throws Exception {
        Script s = new Script().function("Main_0");
        set(s, "R", -185436286, 400, 400, 0);
        frame(s);
        run(s, -2055444833);
        run(s, -1840651903, 100, 50);
        run(s, 1910893181, 200, 200);
        // Reading the scale as percent, the rect (10, 10, 50, 20) lands at x 120 to 220 and y 70
        // to 110 under the offset (100, 50). That is why the press at (40, 20) misses and the
        // press at (150, 80) hits.
        run(s, 123695623, 10, 10, 50, 20);
        run(s, -1980250942);
        set(s, "S", -1934672952, "@R");
        run(s, -1042738811);
        run(s, -1538362817);
        run(s, -1759097887, 0, 0, 5, 5);
        run(s, -943415345);
        run(s, 2036994156);
        GameStage engine = start(s, 1);
        // Clear entries are dropped so that only the mask calls are compared, in order, for the
        // two masked passes.
        gl.log.removeIf(e -> e.startsWith("clear"));
        assertEquals(Arrays.asList("define", "start", "stop", "define", "start", "stop"), gl.log);

        engine.pointerPressed(40, 20);
        frames(engine, 2);
        // The press falls outside the mapped clip, so S stays 0. After release, a second press
        // inside needs more frames before S turns 1.
        assertEquals(0, number("S"));
        engine.pointerReleased(40, 20);
        engine.pointerPressed(150, 80);
        frames(engine, 3);
        assertEquals(1, number("S"));
    }

    /** Job 3: palette, RGB and alpha colour the draws that follow; the clear colour the frame. */
    @Test
    public void colourAlphaAndClearColour() throws Exception {
        Script s = new Script().function("Main_0");
        run(s, 867433675, 5, 0x00FF00);
        frame(s);
        // The clear colour is given in 0 to 255, so 51 becomes 0.2 in the log. The palette entry 5
        // set to 0x00FF00 gives the first draw its green.
        run(s, -831972148, 255, 0, 51);
        run(s, -371755117, 5);
        run(s, 2065786574, 50);
        run(s, -1759097887, 0, 0, 5, 5);
        run(s, -371755115, 255, 0, 0);
        run(s, -1759097887, 0, 0, 5, 5);
        run(s, -371755118);
        run(s, 2065786573);
        run(s, -1759097887, 0, 0, 5, 5);
        start(s, 1);

        assertTrue(gl.log.contains("clear 1.0 0.0 0.2"));
        // Alpha 50 becomes 0.5 and stays in force for the RGB draw that follows. After the two
        // resets, the last draw is opaque white.
        assertEquals(Arrays.toString(new float[] { 0, 1, 0, 0.5f }), Arrays.toString(draws.get(0).color));
        assertEquals(Arrays.toString(new float[] { 1, 0, 0, 0.5f }), Arrays.toString(draws.get(1).color));
        assertEquals(Arrays.toString(new float[] { 1, 1, 1, 1 }), Arrays.toString(draws.get(2).color));
    }

    /**
     * Job 6: a touch is mapped into a named space through the scene camera and the matrix the
     * space was opened under, which its draws also take; a space with no snapshot gives the
     * logical touch. The camera also projects and unprojects points.
     */
    @Test
    public void touchMappedIntoNamedSpace() throws Exception {
        Script s = frame(new Script().function("Main_0"));
        run(s, 2036838439, 30, 0, 10, 30, 0, 0);
        run(s, -2055444833);
        run(s, -1840651903, 100, 50);
        run(s, 1910893181, 200, 200);
        run(s, 1443576061, "child");
        run(s, -1980250942);
        run(s, -1560965522, 0, "child");
        run(s, -1759097887, 0, 0, 1, 1);
        set(s, "X", -169624391);
        set(s, "Y", -169623430);
        run(s, -1560965522, 0, "default");
        run(s, -381918848, 0, 0, 1, 1);
        set(s, "RX", -169624391);
        set(s, "PR", -1378018409, 40, 20, -90);
        set(s, "UN", 992586869, 400, 240, 40);
        // The engine starts with no frame run, so the press at (300, 150) is queued before the
        // first update handles it.
        GameStage engine = Frames.start(end(s));
        engine.pointerPressed(300, 150);
        frames(engine, 2);

        assertEquals(115, number("X"));
        assertEquals(50, number("Y"));
        // The "default" space has no snapshot matrix, so RX is the logical touch x unchanged.
        assertEquals(300, number("RX"));
        // the camera projects a world point to the logical screen and back, 100 and 40 units ahead
        assertEquals("[476,88,100]", ScriptRunner.getGlobal("PR").toString());
        assertEquals("[30,0,-40]", ScriptRunner.getGlobal("UN").toString());
        // the root's own draw comes first; the child's is drawn under the matrix it was opened with
        assertEquals(2, draws.get(2).mode);
        Vector3 p = at(draws.get(3), 1, 0);
        assertEquals(72, p.x, 1e-3);
        assertEquals(50, p.y, 1e-3);
    }

    /**
     * Job 7: the model-data callbacks fill their lists during render, and an engine custom
     * draw reaches its case (the module's mesh is loaded by the render, not by the recording).
     */
    @Test
    public void customDrawCallbacks() throws Exception {
        Frames.navMesh("ground.md", "ground.nm");
        Script s = new Script().function("Main_0");
        set(s, "P", -2001811379, "0,0,0", ",");
        set(s, "E", -2001811379, "0,0,0,0", ",");
        frame(s);
        run(s, 2036838439, 0, 0, 10, 0, 0, 0);
        run(s, -1840651902, 50, 0, 30);
        run(s, 1910893181, 100, 150);
        run(s, -830941865, true, "@P");
        run(s, -931445273, 10, "@E");
        run(s, 653557831, "ground.md");
        // No frame is run here, so the update alone can be checked to leave the navigation mesh
        // unloaded.
        GameStage engine = start(s, 0);
        engine.updateFrame();
        assertNull(VideoMemory.find("ground.nm"));
        engine.paintFrame(gl, false);

        assertNotNull(VideoMemory.find("ground.nm"));
        // The list holds the model's x 50 and z 30 from the offset (50, 0, 30), and 150 from the y
        // scale of the second argument pair.
        assertEquals("[50,30,150]", ScriptRunner.getGlobal("P").toString());
        assertEquals("[40,30,60,30]", ScriptRunner.getGlobal("E").toString());
    }

    /** A space's commands go on past the 64 one list holds, in order. */
    @Test
    public void commandsBeyondOneList() throws Exception {
        Script s = frame(new Script().function("Main_0"));
        for (int i = 0; i < 70; i++) {
            run(s, -1840651903, 1, 0);
            run(s, -1759097887, 0, 0, 1, 1);
        }
        start(s, 1);

        assertEquals(70, draws.size());
        // Each of the 70 steps shifts by 1 before its rect, so the last rect's origin is at x 70.
        // This holds only if commands past the first 64 keep their order.
        assertEquals(70, at(draws.get(69), 0, 0).x, 1e-3);
    }

    /** Deferred draws of a camera space are drawn back to front, top-render ones last. */
    @Test
    public void deferredDrawsBackToFrontTopRenderLast() throws Exception {
        sprite();
        Script s = new Script().function("Main_0");
        set(s, "Q", -136516174, "dot.sp", 0);
        frame(s);
        run(s, 2036838439, 0, 0, 10, 0, 0, 0);
        for (int z : new int[] { -100, 0, -50 }) {
            // Only the sprite at z -100 gets the true flag, so it must be drawn last even though
            // it is farthest.
            run(s, -1469125751, 0, z == -100);
            run(s, -2055444833);
            run(s, -1840651902, 0, 0, z);
            run(s, 1053982826, "@Q", 0);
            run(s, -1980250942);
        }
        start(s, 1);

        List<Float> depths = new ArrayList<>();
        for (Frames.Draw d : draws) depths.add(d.matrix.m23);
        // Each depth is the sprite's z less 10: -50 and 0 are drawn back to front, then the
        // top-render sprite at -100.
        assertEquals(Arrays.asList(-60f, -10f, -110f), depths);
    }

    /** Slip: a scene layer with no camera defers into the root batch, which must be drawn and emptied. */
    @Test
    public void sceneLayerWithoutCameraDrawsItsDeferredSprite() throws Exception {
        sprite();
        Script s = new Script().function("Main_0");
        set(s, "Q", -136516174, "dot.sp", 0);
        frame(s);
        run(s, 1053982826, "@Q", 0);
        start(s, 2);

        // Over two frames the one deferred sprite must give exactly one quad per frame. A root
        // batch left full would add a second quad in the next frame.
        assertEquals(2, quads().size());
    }

    /** Slip: a deferred draw recorded before a center command is drawn at its own (zero) center, in each frame. */
    @Test
    public void deferredDrawKeepsItsZeroCenter() throws Exception {
        sprite();
        Script s = new Script().function("Main_0");
        set(s, "Q", -136516174, "dot.sp", 0);
        frame(s);
        run(s, 2036838439, 0, 0, 10, 0, 0, 0);
        run(s, 1053982826, "@Q", 0);
        run(s, 1136899402, 600, 120);
        start(s, 2);

        assertEquals(2, draws.size());
        for (Frames.Draw draw : draws) {
            // A zero m02 and m12 mean the later center (600, 120) did not shift this projection,
            // in either frame.
            assertEquals(0, draw.projection.m02, 1e-6);
            assertEquals(0, draw.projection.m12, 1e-6);
        }
    }

    /** Slip: a deferred draw in the second layer pair takes that pass's shader, not the first pair's. */
    @Test
    public void deferredDrawTakesShaderOfItsPass() throws Exception {
        sprite();
        Script s = new Script().function("Main_0");
        set(s, "Q", -136516174, "dot.sp", 0);
        frame(s);
        run(s, 2036838439, 0, 0, 10, 0, 0, 0);
        run(s, 1232649433, "other");
        run(s, 1053982826, "@Q", 0);
        run(s, -1560965522, 1, "default");
        run(s, 2036838439, 0, 0, 10, 0, 0, 0);
        run(s, 1053982826, "@Q", 0);
        start(s, 1);

        // The first sprite is drawn with "other" and the second, in the pair opened after
        // switching to "default", with "default".
        assertEquals(Arrays.asList("other", "default"), quads());
    }

    /** Slip: the frame loop must not paint again what a forced paint already consumed. */
    @Test
    public void forcedPaintIsNotReplayed() throws Exception {
        Script s = frame(new Script().function("Main_0"));
        // The main loop skips to "idle" until the GO flag is set, so the only paint with Draw_0
        // comes from the forced paint.
        s.global("GO").get(-2).jump(15, "idle");
        run(s, -295214299, "Draw_0");
        end(s.label("idle")).function("Draw_0");
        run(s, 1232649433, "other");
        run(s, -1759097887, 0, 0, 5, 5);
        Frames.start(s.ret()).clearScenes(true);
        // The game view as the activity makes it, less the device's buffer swap after a forced paint.
        AdaContext context = new AdaContext(Game.activity) {
            public void forcePaint() {
                Game.engine.paintFrame(gl, false);
            }
        };
        // its engine, which the next Game.start clears
        Game.engine = ReflectionHelpers.getField(Game.activity, "gameManager");
        // surfaceChanged runs on its own thread while frameProcess is pumped here, until that
        // thread ends.
        Thread surface = new Thread(() -> context.surfaceChanged(context.getHolder(), 0, 800, 480));
        surface.start();
        while (surface.isAlive()) context.frameProcess();
        context.showNotify();
        // Swaps are skipped so that a forced paint's frame is not followed by the device swap.
        context.skipSwap(9);
        EngineSettings.setFlag("GO", true);
        context.frameProcess();

        // One draw means the frame loop did not paint the forcedly painted frame a second time.
        assertEquals(1, draws.size());
        assertEquals("other", draws.get(0).shader);
    }
}
