/*
 * Loads a navigation mesh written by Frames.navMesh through a script of numbered built-ins, then
 * reads back the globals that script sets. One frame runs with a touch at the screen centre. The
 * route to the touched ground point therefore uses the camera matrices flushed by that paint.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Builtins.run;
import static testing.Builtins.set;
import static testing.Frames.frame;
import static testing.Frames.number;

import engine.ScriptRunner;

import game.GameStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Frames;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-mdpi")
public class NavMeshTest {

    /**
     * Job 8: the mesh loads through its module, a point inside is found and one outside is
     * not, a route is traced between the two triangles and toward a point off the mesh, and a
     * route is picked to the ground point under the touch as the scene camera saw it when the
     * matrices were flushed.
     */
    @Test
    public void loadTestPickRoute() throws Exception {
        Frames.navMesh("ground.md", "ground.nm");
        Script s = new Script().function("Main_0");
        run(s, -1554351113, "ground.md");
        set(s, "IN", -463879139, 50, 25);
        set(s, "OUT", -463879139, 150, 50);
        set(s, "L", 930210730);
        set(s, "N", 1437109, 90, 10, 10, 90, 0, "@L");
        set(s, "M", 930210730);
        set(s, "O", 930210730);
        set(s, "P", 1437109, 90, 10, 150, 50, 0, "@O");
        frame(s);
        run(s, 2036838439, 30, 100, 170, 30, 0, 70);
        run(s, -277064392);
        run(s, 1252859529);
        set(s, "K", 1437107, 90, 10, 0, "@M");
        // The script loops back to its frame label, so each update resumes it from there.
        GameStage engine = Frames.start(s.jump(16, "frame").ret());
        // (400, 240) is the centre of the 800x480 screen.
        engine.pointerPressed(400, 240);
        // Update, paint and update: the paint flushes the camera matrices that the second update's
        // pick reads.
        engine.updateFrame();
        engine.paintFrame(new Frames.Gl(), false);
        engine.updateFrame();

        assertTrue(ScriptRunner.getGlobal("IN").isTrue());
        assertFalse(ScriptRunner.getGlobal("OUT").isTrue());
        // Six numbers, three x,y pairs, as the string of L shows.
        assertEquals(6, number("N"));
        assertEquals("[10,90,90,10,10,90]", ScriptRunner.getGlobal("L").toString());
        // toward (150, 50) off the mesh the route ends where it leaves the first triangle
        assertEquals("[150,50,90,10,100,39]", ScriptRunner.getGlobal("O").toString());
        assertEquals(6, number("K"));
        // the ground point under the screen centre is the camera's centre, (30, 70), within rounding
        assertTrue(ScriptRunner.getGlobal("M").toString().matches("\\[(29|30),(69|70),90,10,(29|30),(69|70)\\]"));
    }
}
