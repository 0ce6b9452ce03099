/*
 * Runs the scene script's utility built-ins in one frame and checks their results through globals:
 * substrings, splitting, search, replacement, URL and Base64 coding, keyed encryption, integer
 * math on angles, bit fields, maps and a comparator sort. g() reads a global, and list() builds
 * the list that a test puts in L after Game.start but before the first updateFrame, when the
 * script runs.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

import common.ObjectList;

import engine.detail.Variant;

import game.GameStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
public class SceneUtilityTest {


    static Variant g(String name) {
        return ScriptRunner.getGlobal(name);
    }

    static Variant list(Object... values) {
        ObjectList list = new ObjectList();
        // Only Integer and String values are expected; any other type fails the String cast.
        for (Object v : values) list.add(v instanceof Integer ? new Variant((Integer) v) : new Variant((String) v));
        return new Variant(list);
    }

    @Test
    public void stringsNumbersMapsAndSortedLists() throws Exception {
        Script s = new Script().function("Main_0");
        set(s, "Sub", -2090648763, "abcdef", 1, 3);
        set(s, "Split", -2001811379, "a,b,,", ",");
        set(s, "Index", -807672899, "abcabc", "c", 3);
        set(s, "Repl", -455417496, "a.b.c", ".", "$");
        set(s, "Url", -937950537, "a b&\u00e9");
        set(s, "Text", -2078359409, "@Url");
        set(s, "B64", 351795863, "hi!");
        set(s, "Plain", -788613009, "@B64");
        set(s, "Enc", 1613773016, "secret \u00e9", "key");
        set(s, "Dec", 620836352, "@Enc", "key");
        set(s, "Sqrt", -894746414, 10);
        set(s, "Atan", -692565051, 1, 1);
        set(s, "Cos", 94848889, 23040);
        set(s, "Sin", 109441674, 23040);
        set(s, "SetB", 1388460608, 0x1234, 4, 0xF, 5);
        set(s, "GetB", 1949573067, "@SetB", 4, 0xF);
        set(s, "M", -1172673532, 8);
        run(s, 645343958, "@M", "k", 1);
        run(s, 645343958, "@M", "j", "two");
        set(s, "Get", 1268465838, "@M", "k");
        // After the two puts, removing "k" leaves a size of 1 and keys [j]. Get read "k" before
        // the removal, and the map is empty after the last call.
        run(s, 800425561, "@M", "k");
        set(s, "Size", 893353273, "@M");
        set(s, "Keys", 2046125781, "@M", true);
        run(s, -749990975, "@M");
        set(s, "Empty", 893353273, "@M");
        run(s, 188061737, "@L", "Less_2").ret();
        // The comparator takes its two arguments into locals 1 and 0 and answers whether the first
        // is below the second, so [3,1,2] sorts to [1,2,3].
        s.function("Less_2").store(1).store(0).load(0).load(1).binary(3).ret();
        GameStage engine = Game.start(s);
        ScriptRunner.setGlobal("L", list(3, 1, 2));
        engine.updateFrame();

        assertEquals("bcd", g("Sub").getString());
        assertEquals("[a,b]", g("Split").toString());
        assertEquals(5, g("Index").getNumber());
        assertEquals("a$b$c", g("Repl").getString());
        assertEquals("a+b%26%C3%A9", g("Url").getString());
        assertEquals("a b&\u00e9", g("Text").getString());
        assertEquals("aGkh", g("B64").getString());
        assertEquals("hi!", g("Plain").getString());
        assertEquals("secret \u00e9", g("Dec").getString());
        assertEquals(3, g("Sqrt").getNumber());
        assertEquals(11520, g("Atan").getNumber());
        assertEquals(0, g("Cos").getNumber());
        assertEquals(256, g("Sin").getNumber());
        assertEquals(0x1254, g("SetB").getNumber());
        assertEquals(5, g("GetB").getNumber());
        assertEquals(1, g("Get").getNumber());
        assertEquals(1, g("Size").getNumber());
        assertEquals("[j]", g("Keys").toString());
        assertEquals(0, g("Empty").getNumber());
        assertEquals("[1,2,3]", g("L").toString());
    }

    @Test
    public void sortKeepsTiesInOrderAndMissesGiveNull() throws Exception {
        Script s = new Script().function("Main_0");
        run(s, 188061737, "@L", "Tens_2");
        set(s, "M", -1172673532, 4);
        set(s, "Miss", 1268465838, "@M", "k");
        set(s, "Bad", -2078359409, "%zz").ret();
        // The comparator compares the two values divided by 10, giving the keys 2, 1, 2, 1. A sort
        // that keeps ties in order then yields [13,10,25,21].
        s.function("Tens_2").store(1).store(0).load(0).num(10).binary(14).load(1).num(10).binary(14).binary(3).ret();
        GameStage engine = Game.start(s);
        ScriptRunner.setGlobal("L", list(25, 13, 21, 10));
        engine.updateFrame();
        assertEquals("[13,10,25,21]", g("L").toString());
        // Type 0 is what a lookup of a missing map key and a decode of the malformed "%zz" both
        // give.
        assertEquals(0, g("Miss").getType());
        assertEquals(0, g("Bad").getType());
    }
}
