/*
 * Tests scene switching on GameStage. A script can stack a new scene over the current one, go back
 * to it, restart itself with another script, and exit. The stacked scene's runner is suspended,
 * not ended, while the new scene runs. A restart builds a fresh runner with the same sizes and
 * reruns the config script. Each step here is one updateFrame, so the asserts between frames show
 * the state after each switch.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testing.Builtins.run;

import game.GameStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
public class SceneSwitchTest {


    static Script increment(Script s, String name) {
        // Adds one to the named global: pushes the global twice, reads it, adds 1 and stores the
        // sum. In this file it counts how often a script has run.
        return s.global(name).global(name).get(-2).num(1).binary(11).put(-2);
    }

    static int touchAfterPress(GameStage e) {
        e.pointerPressed(5, 5);
        // Dispatching right after the press makes the queue's state show whether touch input is
        // currently taken in.
        TouchEventQueue.dispatch();
        return TouchEventQueue.getState();
    }

    @Test
    public void stackBackRestartTouchResetAndExit() throws Exception {
        // start.cs: on its first run stacks the Game scene, then restarts itself with other.cs;
        // after the reset (second run) it exits.
        Script start = increment(new Script().function("Main_0"), "Runs");
        // On the first run Runs is 1 and the script goes on to stack and restart. On the second
        // run, after the reset, it jumps to "end" and exits.
        start.global("Runs").get(-2).num(1).binary(4).jump(15, "end");
        start.global("tmp").num(1).put(-2);
        run(start, 849995957, "game.cs");
        // Back is set only after the stacked scene returns, so it is still null after the first
        // frame.
        start.global("Back").num(1).put(-2);
        run(start, -693133939, "other.cs");
        run(start.label("end"), -210896415).ret();
        Game.put("game.cs", run(run(new Script().function("Main_0"), 1252859529), 553317626).ret());
        Script other = new Script().function("Main_0");
        run(run(other, -1220648455, false), 1252859529);
        // The two calls with false and then true change touch handling, which touchAfterPress
        // reads as 0 and then 1.
        run(run(other, -1220648455, true), 1252859529);
        run(other, -1163155950).ret();
        Game.put("other.cs", other);
        // The middle script raises Loads each time the config runs; it reaching 2 shows that the
        // restart reran the config.
        GameStage e = Game.start(Game.edition(), increment(new Script().function("Main_0"), "Loads").ret(), start);
        Scene first = e.getCurrentScene();
        ScriptRunner runner = first.sceneRunner;

        e.updateFrame();
        Scene game = e.getCurrentScene();
        assertNotSame(first, game);
        assertEquals(1, e.scenes.size());
        assertTrue(runner.isSuspended());
        assertNull(ScriptRunner.getGlobal("Back"));

        e.updateFrame();
        assertSame(first, e.getCurrentScene());
        assertEquals(0, e.scenes.size());
        assertFalse(game.sceneRunner.isAlive());
        e.updateFrame();
        assertEquals(1, ScriptRunner.getGlobal("Back").getNumber());
        assertFalse(runner.isAlive());
        assertNotSame(runner, first.sceneRunner);
        // The restarted scene runs on a new runner built with the same sizes as the one it
        // replaced.
        assertArrayEquals(runner.getSizes(), first.sceneRunner.getSizes());
        assertEquals(0, touchAfterPress(e));

        e.updateFrame();
        assertEquals(1, touchAfterPress(e));

        e.updateFrame();
        assertEquals(2, ScriptRunner.getGlobal("Loads").getNumber());
        // The lower-case tmp set on the first run is gone after the restart.
        assertNull(ScriptRunner.getGlobal("tmp"));
        assertNotSame(first, e.getCurrentScene());
        assertTrue(Game.activity.isFinishing());
    }

    @Test
    public void backWithNothingStackedStaysAndDroppingReleasesTheStack() throws Exception {
        // The first call here is made with nothing stacked; the scene must stay, and the script
        // goes on to register Mark_0 and stack drop.cs.
        Script start = run(new Script().function("Main_0"), 553317626);
        run(start, -295214299, "Mark_0");
        run(start, 849995957, "drop.cs").ret();
        start.function("Mark_0").global("Marked").num(1).put(-2).nul().ret();
        Game.put("drop.cs", run(new Script().function("Main_0"), -1921341406).ret());
        GameStage e = Game.start(start);
        Scene first = e.getCurrentScene();
        e.updateFrame();
        assertEquals(1, ScriptRunner.getGlobal("Marked").getNumber());
        assertNotSame(first, e.getCurrentScene());
        assertEquals(0, e.scenes.size());
        // Mark_0 ran, and the scene left behind has no stack entry and a dead runner.
        assertFalse(first.sceneRunner.isAlive());
    }
}
