/*
 * Writes the shader source files and the table that names them, and starts a Main_0 script that
 * points the engine at that table.
 */
package testing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: the shader data the first paint reads, in the patch folder. One ItemTable file
 * (gaps/script-vm.md F7) serves as 0039.te and as the effect table: two templates, the second a
 * string list that holds, per row, triples of program name, .vs and .fs base name, the way
 * DefaultShader.loadShaderNames reads them. Row 1 is the default set, row 2 the bright one, row 9
 * (the last, so GameStage registers ExtShader 9) its own shape program; the others are empty.
 * Each source file holds "// " and its own name. script() is a Main_0 that names the table.
 */
public final class EffectTable {

    public static final String NAME = "0039.te";

    /**
     * Each row's length is a multiple of three; within a row, the index modulo 3 gives each string
     * its role.
     */
    private static final String[][] ROWS = {
        { "mesh1", "m", "m", "mesh2", "m", "m", "quadrangle1", "q", "q", "quadrangle2", "q", "q", "shape", "s", "s" },
        { "shape", "b", "b" }, {}, {}, {}, {}, {}, {},
        { "shape", "e", "e" } };

    public static void write() throws IOException {
        File dir = Game.init();
        String[][][] rows = new String[ROWS.length][][];
        for (int r = 0; r < ROWS.length; r++) {
            // Template 0 has no fields, so each row's first section is empty and its strings go in
            // the second section.
            rows[r] = new String[][] {{}, ROWS[r]};
            for (int i = 0; i < ROWS[r].length; i++) {
                // i % 3 is 0 for a program name, 1 for a .vs base and 2 for a .fs base, so row 1
                // writes m.vs, m.fs, q.vs, q.fs, s.vs and s.fs; names that repeat rewrite the same
                // file.
                if (i % 3 > 0) {
                    String file = ROWS[r][i] + (i % 3 == 1 ? ".vs" : ".fs");
                    Files.write(new File(dir, file).toPath(), ("// " + file).getBytes());
                }
            }
        }
        // Template 1 has a single string field, which ItemTableFile repeats for every name in a
        // row.
        ItemTableFile.write(NAME, ItemTableFile.strings(new int[][] {{}, {0}}, rows));
    }

    /** A Main_0 whose first call names the effect table; callers add to it and end it. */
    public static Script script() {
        // The table's name is the only argument, and run drops the call's result.
        return Builtins.run(new Script().function("Main_0"), 881070873, NAME);
    }
}
