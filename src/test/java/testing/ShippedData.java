/*
 * Writes the shipped asset files in one pass. edition.cs and start.cs come from Game, config.cs
 * from config, and 0039.te from effectTable. effectTable builds each row as a flat string list,
 * using effect for the three rows that share the program set. It then splits every row into its
 * name template and its triple-list template before handing the table to ItemTableFile.strings.
 */
package testing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tool, run once by hand: writes the binary data files the app ships into src/main/assets (see
 * the README): the script tables edition.cs, config.cs and start.cs, and the effect table
 * 0039.te (ItemTable format, version 100) whose rows name the shader programs and their .vs/.fs
 * sources. Run: mvn -o -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=testing.ShippedData
 */
public final class ShippedData {

    /** The programs every effect row 1 set has, each with its vertex source. */
    private static final String[][] PROGRAMS = {{"skeleton1", "skeleton"}, {"skeleton2", "skeleton"},
            {"mesh1", "model"}, {"mesh2", "model"}, {"quadrangle1", "model"}, {"quadrangle2", "model"}};

    public static void main(String[] args) throws IOException {
        // An optional first argument replaces the target folder. Without it the path is relative,
        // so the run must start in the project root.
        File assets = new File(args.length > 0 ? args[0] : "src/main/assets");
        // edition.cs: screen sizes, memory budgets and frame rate (Game's defaults); Quality stays
        // the host's (CPU level, or 2 under the emulator entrance).
        Game.edition().write(new File(assets, "edition.cs"));
        config().write(new File(assets, "config.cs"));
        Game.empty().write(new File(assets, "start.cs"));
        // Files.write creates the table file or truncates an existing one.
        Files.write(new File(assets, "0039.te").toPath(), effectTable());
    }

    /** config.cs: names the effect table (built-in 881070873). */
    public static Script config() {
        return new Script().function("Main_0").str("0039.te").call(HashName.of(881070873, '1')).pop().ret();
    }

    /**
     * Rows 1..6 as the shader classes load them, each adding to or replacing the programs of the
     * rows before: 1 default, 2 bright, 3 gray (Quality 0 uses 1, with 2 and 3 beside it), 4
     * outline (Quality 1), 5 unused, 6 fog (Quality 2). Template 0 is the row's name, template 1
     * the program list as triples name, vertex source, fragment source.
     */
    static byte[] effectTable() throws IOException {
        // List position r becomes table row r, so the javadoc's row 1 is index 0 and fog, added
        // sixth, is row 6.
        List<List<String>> rows = new ArrayList<>();
        rows.add(effect("default", "texture", "alpha"));
        rows.add(effect("bright", "bright", "bright_alpha"));
        rows.add(effect("gray", "gray", "gray_alpha"));
        // The outline row replaces only two programs: skeleton_outline and mesh_outline.
        rows.add(List.of("outline", "skeleton_outline", "skeleton_outline", "outline",
                "mesh_outline", "model_outline", "outline"));
        // This row holds only its name, so its template 1 becomes an empty array.
        rows.add(List.of("unused"));
        List<String> fog = new ArrayList<>(List.of("fog"));
        // Each program is renamed with _fog. Programs ending in 1 take texture_fog and the rest
        // take alpha_fog; for example mesh2 gives {"mesh2_fog", "model", "alpha_fog"}.
        for (String[] p : PROGRAMS) {
            fog.addAll(List.of(p[0] + "_fog", p[1], p[0].endsWith("1") ? "texture_fog" : "alpha_fog"));
        }
        fog.addAll(List.of("skeleton_outline_fog", "skeleton_outline", "outline_fog",
                "mesh_outline_fog", "model_outline", "outline_fog"));
        rows.add(fog);

        String[][][] table = new String[rows.size()][][];
        for (int r = 0; r < table.length; r++) {
            List<String> row = rows.get(r);
            // Every row needs at least its name, because subList(1, 0) on an empty row would
            // throw. An effect row has 36 strings after the name (12 triples), outline has 6 and
            // fog has 24.
            table[r] = new String[][] {{row.get(0)}, row.subList(1, row.size()).toArray(new String[0])};
        }
        return ItemTableFile.strings(new int[][] {{0}, {0}}, table);
    }

    private static List<String> effect(String name, String texture, String alpha) {
        List<String> row = new ArrayList<>(List.of(name));
        for (String[] p : PROGRAMS) {
            // The ending picks the fragment source: skeleton1, mesh1 and quadrangle1 get texture,
            // and the 2 programs get alpha. For example effect("bright", ...) adds {"mesh1",
            // "model", "bright"}.
            row.addAll(List.of(p[0], p[1], p[0].endsWith("1") ? texture : alpha));
        }
        // These six triples are the same in every effect row, whatever name and fragment sources
        // are passed.
        row.addAll(List.of("lightmap", "model", "lightmap", "particle01", "particle0", "particle",
                "particle02", "particle0", "particle_alpha", "particle11", "particle1", "particle",
                "particle12", "particle1", "particle_alpha", "shape", "shape", "shape"));
        return row;
    }
}
