/*
 * Runs one script that calls many helper built-ins, stores each answer in a global and compares
 * their text after a single frame. The first test writes an item table of waypoint rows and fixes
 * the time zone to UTC so that date output does not depend on the machine. List globals that the
 * helpers read or change are set after start and before the frame runs.
 */
package game;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.call;
import static testing.Builtins.set;

import common.ObjectList;

import engine.ScriptRunner;
import engine.detail.Variant;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.ItemTableFile;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
public class SceneScriptHelperTest {

    /** Item table 0007.te (script-vm.md F7): one template (int, string, string) and one row per node. */
    static void waypoints(String... cells) throws Exception {
        // Cells are taken two per row. Row r is written as {r + 1, 2r, 2r + 1}, so six cells give
        // rows numbered 1 to 3.
        int[][][] rows = new int[cells.length / 2][][];
        for (int r = 0; r < rows.length; r++) rows[r] = new int[][] {{r + 1, 2 * r, 2 * r + 1}};
        ItemTableFile.write("0007.te", ItemTableFile.bytes(100, cells, new int[][] {{1, 0, 0}}, rows));
    }

    static Variant list(Object... values) {
        ObjectList list = new ObjectList();
        // Each value must be a Variant or an Integer; any other object fails the Integer cast.
        for (Object v : values) list.add(v instanceof Variant ? (Variant) v : new Variant((Integer) v));
        return new Variant(list);
    }

    /** global = text of the built-in's result (helpers share one result list). */
    static void text(Script s, String global, int hash, Object... args) {
        call(s.global(global), hash, args).str("").binary(11).put(-2);
    }


    static String g(String name) {
        return ScriptRunner.getGlobal(name).toString();
    }

    @Test
    public void helpersAnswerScripts() throws Exception {
        waypoints("0,0,0,11", "2", "10,0,0,12", "1,3", "10,0,10,13", "2");
        // 365 * 86400 + 3661 seconds is one year plus 1 h 1 min 1 s after the epoch. With no leap
        // day in 1970, that is 1971-01-01 01:01:01 in UTC, matching [1971,1,1,1,1,1].
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Script s = new Script().function("Main_0");
        set(s, "P", 909877675, 7);
        text(s, "Node", -1926811200, "@P", 2);
        set(s, "Count", 1536943313, "@P", 1, 3, "&Path");
        text(s, "Date", 1774395399, 365 * 86400 + 3661);
        set(s, "Money", -953638331, 12345);
        set(s, "Share", -812246052, 1, 100, 10);
        call(s, 370198109, "@Move", 30, 40, 5).pop();
        set(s, "Crossed", 557939154, 10 * 256, 0, 10 * 256, 20 * 256, "@Lines");
        set(s, "Hit", -461261028, 52, 48, "@Circles");
        call(s, 1318691376, 100, 0, 0, 0, 200, 0).pop();
        text(s, "Half", 870212972, 50);
        text(s, "Turned", 114682624, "@Edge", 10, 0, false);
        text(s, "Marker", 783830930, 0, 0, 100, 0, 10);
        text(s, "Bits", -658062426, 10, 0, 23040);
        GameStage engine = Game.start(s.ret());
        // Move is a seven-entry list that the helper called on it rewrites in place, as its later
        // text shows.
        ScriptRunner.setGlobal("Move", list(0, 0, 0, 0, 0, 0, 0));
        ScriptRunner.setGlobal("Lines", list(list(0, 10, 20, 10)));
        ScriptRunner.setGlobal("Circles", list(list(100, 100, 10), list(50, 50, 20)));
        ScriptRunner.setGlobal("Edge", list(0, 0, 0, 0, 0, 0, 0, 0, 10));
        engine.updateFrame();

        // Node 2 is the row numbered 2, whose first cell is "10,0,0,12".
        assertEquals("[10,0,0,12]", g("Node"));
        assertEquals("9", g("Count"));
        assertEquals("[0,0,0,10,0,0,10,0,10]", g("Path"));
        assertEquals("[1971,1,1,1,1,1]", g("Date"));
        // 12345 is shown as 123.45, that is, divided by 100 with two decimals.
        assertEquals("123.45", g("Money"));
        assertEquals("1", g("Share"));
        // Step 5 toward (30,40), which has length 50, moves by (30/50*5, 40/50*5) = (3,4).
        assertEquals("[0,0,3,4,36,0,10]", g("Move"));
        // The segment is given in units of 1/256, so (2560,0)-(2560,5120) is (10,0)-(10,20). It
        // crosses the line from (0,10) to (20,10).
        assertEquals("true", g("Crossed"));
        // (52,48) lies about 2.8 from the centre of circle (50,50,20), so the answer is index 1.
        // It is far from circle (100,100,10) at index 0.
        assertEquals("1", g("Hit"));
        assertEquals("[106,106,0]", g("Half"));
        assertEquals("[0,-10]", g("Turned"));
        assertEquals("[90,270,90,0]", g("Marker"));
        assertEquals("[0,10]", g("Bits"));
    }

    @Test
    public void givenStepsEmptyEntriesEdgesAndParallelLines() throws Exception {
        Script s = new Script().function("Main_0");
        call(s, 370198109, "@Move", 30, 40, -5).pop();
        set(s, "Hit", -461261028, 55, 50, "@Circles");
        set(s, "Crossed", 557939154, 0, 0, 20 * 256, 0, "@Lines").ret();
        GameStage engine = Game.start(s);
        ScriptRunner.setGlobal("Move", list(0, 0, 0, 0, 0, 0, 0));
        ScriptRunner.setGlobal("Circles", list(list(new Variant(), 0, 0), list(50, 50, 10), list(50, 50, 12)));
        ScriptRunner.setGlobal("Lines", list(list(0, 10, 20, 10)));
        engine.updateFrame();
        assertEquals("[0,0,6,8,36,0,5]", g("Move"));
        assertEquals("2", g("Hit"));
        // (0,0)-(20,0) runs parallel to the line at y 10, so nothing crosses.
        assertEquals("false", g("Crossed"));
    }
}
