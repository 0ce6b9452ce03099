/*
 * Writes a minimal animation file and runs scripts that create scene elements from it, step them
 * frame by frame, switch their part, set their position and build substitution lists. Each result
 * lands in a global, and the test compares its text. The second test creates one element on the
 * looping part and one on the once-through part, to show how each treats a position beyond its
 * length.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

import common.ObjectList;

import engine.ScriptRunner;
import engine.detail.Effect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
public class SceneElementTest {

    /** An animation file (engine.Animation) whose parts have no keys: only loop flag and length. */
    static void animation(String name, boolean[] loops, int[] lengths) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A fixed header int and a zero int come first, then the part count as a short. loops and
        // lengths must have the same length, because both are indexed by part.
        out.writeInt(0x96);
        out.writeInt(0);
        out.writeShort(lengths.length);
        for (int i = 0; i < lengths.length; i++) {
            out.writeLong(0);
            out.writeBoolean(loops[i]);
            out.writeShort(lengths[i]);
            out.writeBoolean(false);
        }
        // Game.init() supplies the directory the file is written into, so the engine finds it by
        // its bare name.
        Files.write(new File(Game.init(), name).toPath(), bytes.toByteArray());
    }


    /**
     * Gives the global's text, such as "300", "true" or "[...]", for direct string comparison.
     */
    static String g(String name) {
        return ScriptRunner.getGlobal(name).toString();
    }

    @Test
    public void elementAdvancesSwitchesAndFinishesAndSubstitutionsOverwrite() throws Exception {
        // Part 0 plays once over length 3, and part 1 loops over length 5.
        animation("walk.an", new boolean[] {false, true}, new int[] {3, 5});
        Script s = new Script().function("Main_0");
        set(s, "E", -1478424481, "walk.an", 0);
        set(s, "Len", -816500179, "@E");
        set(s, "F1", -1545521604, "@E");
        set(s, "Pos", 271926859, "@E");
        run(s, -1545521604, "@E");
        set(s, "F3", 81078048, "@E");
        set(s, "Switched", 1647024290, "@E", 1);
        set(s, "Action", 1845660682, "@E");
        set(s, "Len2", -816500179, "@E");
        // Four more steps fill F4 to F7 after the switch to part 1. F7 is still false, which
        // matches part 1 being the looping part.
        for (int i = 0; i < 4; i++) set(s, "F" + (4 + i), -1545521604, "@E");
        set(s, "Pos2", 271926859, "@E");
        set(s, "R", 47615854, null, "hair", "red");
        set(s, "R", 47615854, "@R", "hair", "blue");
        set(s, "R", 47615856, "@R", "hat", 2, "cap", 5).ret();
        Game.start(s).updateFrame();

        assertEquals("300", g("Len"));
        assertEquals("false", g("F1"));
        assertEquals("1", g("Pos"));
        assertEquals("true", g("F3"));
        assertEquals("0", g("Switched"));
        assertEquals("1", g("Action"));
        assertEquals("400", g("Len2"));
        assertEquals("false", g("F7"));
        assertEquals("0", g("Pos2"));
        ObjectList list = (ObjectList) ScriptRunner.getGlobal("R").getObject();
        assertEquals(2, list.size());
        Effect found = new Effect();
        Effect.resolveInto("hair", 0, list, found);
        assertEquals("blue", found.key);
        Effect.resolveInto("hat", 2, list, found);
        assertEquals("cap:5", found.key + ":" + found.id);
    }

    @Test
    public void onlyALoopWrapsASetPosition() throws Exception {
        animation("walk.an", new boolean[] {false, true}, new int[] {3, 5});
        Script s = new Script().function("Main_0");
        set(s, "Loop", -1478424481, "walk.an", 1);
        set(s, "Once", -1478424481, "walk.an", 0);
        // Both elements are set to position 7. The looping one reads back 3, while the
        // once-through one keeps 7 as given.
        run(s, -903520643, "@Loop", 7);
        run(s, -903520643, "@Once", 7);
        set(s, "P1", 271926859, "@Loop");
        set(s, "P2", 271926859, "@Once").ret();
        Game.start(s).updateFrame();
        assertEquals("3", g("P1"));
        assertEquals("7", g("P2"));
    }
}
