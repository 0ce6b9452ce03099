/*
 * Writes item table files with ItemTableFile and reads them in two ways: through script built-ins
 * run in one frame, and through ItemTable's static methods. The table helper turns a version, a
 * string list, templates and per-row section values into a file. Results are compared through
 * their string forms, and failures through EngineException codes.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import adapter.AdaResource;

import common.ObjectList;

import engine.detail.Variant;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.ItemTableFile;
import testing.HashName;
import testing.Script;

/** Item tables (NNNN.te): rows of template sections, read by scripts and by the engine's own users. */
@RunWith(RobolectricTestRunner.class)
public class ItemTableTest {

    private static void table(String name, int version, String[] strings, int[][] templates, int[][][] rows) throws IOException {
        // Builds the file image from the version, strings, templates and row values, then stores
        // it under that name.
        ItemTableFile.write(name, ItemTableFile.bytes(version, strings, templates, rows));
    }

    /** Job 5: a script counts a table's rows and reads a whole row and chosen sections of another. */
    @Test
    public void scriptReadsRows() throws Exception {
        // In the template {1, 0}, type 1 reads as a number and type 0 as an index into the
        // strings. Row 1's {1, 2} therefore reads as [1, a], and {0, 100, 1, 101} reads as
        // [default, 100, pos.vs, 101].
        table("0007.te", 100, new String[] {"default", "pos.vs", "a", "b"}, new int[][] {{1, 0}, {0, 1, 0, 1}},
                new int[][][] {{{1, 2}, {0, 100, 1, 101}}, {{2, 2, 3, 3}, {}}});
        // Local 0 holds a value built by the two calls before it. It is passed as the section list
        // when row 2 is read into S, and only row 2's first section comes back.
        Script start = new Script().function("Main_0")
                .global("C").num(7).call(HashName.of(-247726135, '1')).put(-2)
                .global("R").num(7).num(1).bool(true).call(HashName.of(-663360961, '3')).put(-2)
                .call(HashName.of(930210730, '0')).store(0).load(0).num(0).call(HashName.of(1237835885, '2')).pop()
                .global("S").num(7).num(2).load(0).bool(true).call(HashName.of(-663360960, '4')).put(-2).ret();
        // A single update runs Main_0 to its return.
        Game.start(start).updateFrame();
        assertEquals(2, EngineSettings.getInt("C"));
        assertEquals("[[1,a],[default,100,pos.vs,101]]", ScriptRunner.getGlobal("R").toString());
        assertEquals("[[2,a,3,b]]", ScriptRunner.getGlobal("S").toString());
    }

    /**
     * Row layout: listed templates are read in order and the others skipped; every field type;
     * a type without data gives null; rows are numbered from 1 (row 0 and a row past the end fail
     * with 2); a missing table or another version fails with 1.
     */
    @Test
    public void rowLayoutAndErrors() throws Exception {
        // Only initialises the engine, because ItemTable is called directly and not from a script.
        Game.init();
        AdaResource.usePatch(true);
        table("0008.te", 100, new String[] {"s"}, new int[][] {{3, 2}, {1, 9}, {0, 1, 2, 3}},
                new int[][][] {{{-1, -2, 7, 8}, {70000, 0, -5, 0}, {0, 1, 2, 3}}, {{}, {}, {0, -1, -1, -1}}});
        // Section indices 0 and 2, so the middle section of the row is skipped.
        ObjectList pattern = new ObjectList();
        pattern.add(new Variant(0));
        pattern.add(new Variant(2));
        assertEquals(2, ItemTable.getItemCount("0008.te"));
        assertEquals("[[-1,-2,7,8],[s,1,2,3]]", ItemTable.loadItem("0008.te", 1, pattern, true).toString());
        // Row 2's first two sections hold no values and read as empty lists.
        assertEquals("[[],[],[s,-1,-1,-1]]", ItemTable.loadItemAt("0008.te", 2, true).toString());
        // The nulls are the fields of type 9, which have no data.
        assertEquals("[[-1,-2,7,8],[70000,jsnull,-5,jsnull],[s,1,2,3]]", ItemTable.loadItemAt("0008.te", 1, false).toString());
        // The table has two rows, numbered from 1, so 0 and 3 are both out of range.
        for (int row : new int[] {0, 3}) {
            try {
                ItemTable.loadItemAt("0008.te", row, true);
                fail();
            } catch (EngineException e) {
                assertEquals(2, e.code);
            }
        }
        // Version 101 differs from the 100 used by the readable tables, and 0009.te is never
        // written.
        table("0010.te", 101, new String[0], new int[0][], new int[0][][]);
        for (String name : new String[] {"0009.te", "0010.te"}) {
            try {
                ItemTable.getItemCount(name);
                fail();
            } catch (EngineException e) {
                assertEquals(1, e.code);
            }
        }
    }
}
