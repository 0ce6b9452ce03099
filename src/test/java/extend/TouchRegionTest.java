/*
 * Registers a 100x100 touch region at (50,50) from the script every frame, feeds pointer events to
 * the stage and records the region's polled state S after each updateFrame. Each test compares the
 * whole recorded list, one reading per frame. The region's enabled state comes from the engine
 * flag OFF, which the script reads each frame, so flipping the flag mid-test disables the region
 * from the next frame.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;
import static testing.Frames.end;
import static testing.Frames.frame;
import static testing.Frames.number;

import engine.EngineSettings;

import game.GameStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Frames;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-mdpi")
public class TouchRegionTest {

    /**
     * This is the GL object paintFrame draws into after each update.
     */
    private final Frames.Gl gl = new Frames.Gl();
    /**
     * Holds S readings in frame order, including the one from start().
     */
    private final List<Integer> states = new ArrayList<>();
    private GameStage engine;

    /** A 100x100 region registered at (50,50) each frame; S its poll, T the script touch state. */
    private void start() throws Exception {
        Script s = new Script().function("Main_0");
        set(s, "R", -185436286, 100, 100, 0);
        frame(s);
        run(s, -764115704, "@R", "@OFF");
        set(s, "S", -1934672950, "@R", 50, 50);
        set(s, "T", 715737934);
        // The flag is cleared before start, so the region is enabled from the first frame.
        EngineSettings.setFlag("OFF", false);
        engine = Frames.start(end(s));
        // One frame runs before any pointer event, so the region exists and every list begins with
        // its reading of 0.
        frames(1);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Events queued before this call are handled in the update, so S read right after
            // reflects them. Painting follows so each frame completes before the next event.
            engine.updateFrame();
            states.add(number("S"));
            engine.paintFrame(gl, false);
        }
    }

    /**
     * Job 4: a press outside gives nothing; inside it is pressed, held once dragged, released
     * once; a disabled region ignores a press. The script touch state is 0 while a region holds it.
     */
    @Test
    public void buttonPressHeldReleasedOnce() throws Exception {
        start();
        engine.pointerPressed(20, 20);
        frames(2);
        assertEquals(1, number("T"));
        engine.pointerReleased(20, 20);
        engine.pointerPressed(100, 100);
        frames(3);
        assertEquals(0, number("T"));
        engine.pointerDragged(100, 130);
        frames(2);
        engine.pointerReleased(100, 130);
        frames(3);
        EngineSettings.setFlag("OFF", true);
        engine.pointerPressed(100, 100);
        frames(2);

        // The release is reported as state 3 for exactly one frame, and the reading then returns
        // to 0.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 0, 4, 4), states);
        // After the press on the disabled region, no region holds the touch.
        assertEquals(null, TouchRegion.getCurrent());
    }

    /**
     * A move under 15 pixels keeps the press; leaving the region and its 24-unit margin drops
     * it with no release reported.
     */
    @Test
    public void dragOutOfRegionCancelsPress() throws Exception {
        start();
        engine.pointerPressed(100, 100);
        frames(2);
        // A move of (5,10) stays under 15 pixels, so the state stays at 1.
        engine.pointerDragged(105, 110);
        frames(2);
        // y 200 lies beyond the region's bottom edge at 150 plus the 24-unit margin, which is 174,
        // so the press is dropped. The release that follows reports no 3.
        engine.pointerDragged(100, 200);
        frames(2);
        engine.pointerReleased(100, 200);
        frames(2);

        assertEquals(Arrays.asList(0, 0, 1, 1, 1, 1, 0, 0, 0), states);
    }

    /** A press, a release and a press that come before one frame are dispatched in order. */
    @Test
    public void pressReleasePressInOneFrame() throws Exception {
        // The outside press and release and the inside press are all queued before any frame, and
        // only the last leaves the region pressed in the fifth reading.
        start();
        engine.pointerPressed(20, 20);
        engine.pointerReleased(20, 20);
        engine.pointerPressed(100, 100);
        frames(4);

        assertEquals(Arrays.asList(0, 0, 0, 0, 1), states);
    }
}
