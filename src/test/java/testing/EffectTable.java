package testing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

    private static final String[][] ROWS = {
        { "mesh1", "m", "m", "mesh2", "m", "m", "quadrangle1", "q", "q", "quadrangle2", "q", "q", "shape", "s", "s" },
        { "shape", "b", "b" }, {}, {}, {}, {}, {}, {},
        { "shape", "e", "e" } };

    public static void write() throws IOException {
        File dir = Game.init();
        dir.mkdirs();
        List<String> pool = new ArrayList<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream rows = new DataOutputStream(data);
        int[] offsets = new int[ROWS.length * 2];
        for (int r = 0; r < ROWS.length; r++) {
            offsets[2 * r + 1] = data.size();
            rows.writeShort(0);
            rows.writeShort(ROWS[r].length * 2);
            for (int i = 0; i < ROWS[r].length; i++) {
                String s = ROWS[r][i];
                if (!pool.contains(s)) pool.add(s);
                rows.writeShort(pool.indexOf(s));
                if (i % 3 > 0) {
                    String file = s + (i % 3 == 1 ? ".vs" : ".fs");
                    Files.write(new File(dir, file).toPath(), ("// " + file).getBytes());
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(100);
        out.writeInt(pool.size());
        for (String s : pool) {
            out.writeShort(s.length());
            out.writeChars(s);
        }
        out.writeInt(2);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeInt(offsets.length);
        for (int o : offsets) out.writeInt(o);
        out.writeInt(data.size());
        data.writeTo(out);
        Files.write(new File(dir, NAME).toPath(), bytes.toByteArray());
    }

    /** A Main_0 whose first call names the effect table; callers add to it and end it. */
    public static Script script() {
        return Builtins.run(new Script().function("Main_0"), 881070873, NAME);
    }
}
