/*
 * Drives the save-data built-ins from one script, then compares each result global as "type:value"
 * text. The script checks for the file, stores a boolean, a number, a string and a list, saves,
 * changes a value and loads. It then reads each value back, makes a call after which n reads null,
 * and checks the file again at the end. The first test covers a full round trip, and the second
 * covers loading with no saved file and storing an object.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

import common.ObjectList;

import engine.ScriptRunner;
import engine.detail.Variant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
public class SaveDataScriptTest {


    /**
     * The type name is prefixed so that, for example, the number 42 and the string "42" give
     * different text.
     */
    static String g(String name) {
        Variant v = ScriptRunner.getGlobal(name);
        return v.typeName() + ":" + v;
    }

    @Test
    public void valuesOfEachTypeComeBackFromTheSavedFile() throws Exception {
        Script s = new Script().function("Main_0");
        set(s, "New", 357096402, "save.dat");
        run(s, 142479327, "b", true);
        run(s, 142479327, "n", 42);
        run(s, 142479327, "s", "text");
        run(s, 142479327, "l", "@L");
        set(s, "Saved", 484543176);
        // n is changed after saving, so N reading 42 later shows that loading replaced the unsaved
        // 7 with the saved value.
        run(s, 142479327, "n", 7);
        set(s, "Found", 357096402, "save.dat");
        set(s, "Loaded", -863633313);
        set(s, "B", 153060575, "b");
        set(s, "N", 153060575, "n");
        set(s, "S", 153060575, "s");
        set(s, "Lst", 153060575, "l");
        run(s, -1320569657, "n");
        set(s, "Gone", 153060575, "n");
        run(s, 1442756237);
        set(s, "After", 357096402, "save.dat").ret();
        // Only the script is built here; Game.start returns the engine whose frame has not run
        // yet.
        engine.EngineBase engine = Game.start(s);
        ObjectList list = new ObjectList();
        list.add(new Variant(1));
        list.add(new Variant("x"));
        // L is set between start and the first updateFrame, so the script's "@L" argument reads
        // this list when that frame runs.
        ScriptRunner.setGlobal("L", new Variant(list));
        engine.updateFrame();

        assertEquals("boolean:false", g("New"));
        assertEquals("boolean:true", g("Saved"));
        assertEquals("boolean:true", g("Found"));
        assertEquals("boolean:true", g("Loaded"));
        assertEquals("boolean:true", g("B"));
        assertEquals("number:42", g("N"));
        assertEquals("string:text", g("S"));
        // A list global reports its type as "arrays", and its elements print as [1,x].
        assertEquals("arrays:[1,x]", g("Lst"));
        assertEquals("null:jsnull", g("Gone"));
        assertEquals("boolean:false", g("After"));
    }

    @Test
    public void missingFileLoadsNothingAndObjectsSaveAsNull() throws Exception {
        Script s = new Script().function("Main_0");
        // The file name is never saved to, so the load that follows has nothing to read.
        run(s, 357096402, "none.dat");
        run(s, 142479327, "x", 1);
        set(s, "Loaded", -863633313);
        set(s, "X", 153060575, "x");
        set(s, "M", -1172673532, 4);
        run(s, 142479327, "m", "@M");
        set(s, "Saved", 484543176);
        run(s, -863633313);
        set(s, "Map", 153060575, "m");
        run(s, 1442756237).ret();
        Game.start(s).updateFrame();

        // The load reports false, and x, which was set just before that failed load, also reads
        // back as null.
        assertEquals("boolean:false", g("Loaded"));
        assertEquals("null:jsnull", g("X"));
        assertEquals("boolean:true", g("Saved"));
        assertEquals("null:jsnull", g("Map"));
    }
}
