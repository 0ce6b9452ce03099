/*
 * Tests use this to write item table files. bytes first builds the data block row by row: each row
 * gets its section sizes and then the field values, and the row's start offset is noted. It then
 * writes the header, the string pool, the templates, the offsets table and the block. strings
 * turns text fields into indexes into a deduplicated pool and writes the result as version 100.
 */
package testing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: an item table file (gaps/script-vm.md F7, read by ItemTable): the version (100 is
 * read), the strings, the templates (field types: 0 string index, 1 int, 2 short, 3 byte, other
 * none) and per row one section per template, given as the values of its fields in order (a
 * section may hold several records). strings() takes the fields as text and makes the pool.
 */
public final class ItemTableFile {

    /**
     * Bytes per field type 0..3; types 4 and above take no bytes and write nothing.
     */
    private static final int[] WIDTH = {2, 4, 2, 1};

    public static byte[] bytes(int version, String[] strings, int[][] templates, int[][][] rows) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        // Two ints per row with only the odd one set, so even entries stay 0; offsets count bytes
        // from the start of the data block, which puts row 1 at offsets[1] and row 2 at
        // offsets[3].
        int[] offsets = new int[rows.length * 2];
        for (int r = 0; r < rows.length; r++) {
            // row r+1 starts at offsets[2*(r+1)-1]
            offsets[2 * r + 1] = d.size();
            for (int t = 0; t < templates.length; t++) {
                // Fields cycle through the template, so a one-field string template with three
                // values gives a section size of 3 × 2 = 6 bytes.
                int bytes = 0;
                for (int i = 0; i < rows[r][t].length; i++) {
                    int type = templates[t][i % templates[t].length];
                    bytes += type < 4 ? WIDTH[type] : 0;
                }
                // A row writes all of its section sizes before any of its values.
                d.writeShort(bytes);
            }
            for (int t = 0; t < templates.length; t++) {
                for (int i = 0; i < rows[r][t].length; i++) {
                    // Types 0 and 2 both use writeShort, so every value written matches its WIDTH
                    // entry.
                    int type = templates[t][i % templates[t].length], value = rows[r][t][i];
                    if (type == 1) d.writeInt(value);
                    else if (type == 3) d.writeByte(value);
                    else if (type < 4) d.writeShort(value);
                }
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(version);
        out.writeInt(strings.length);
        for (String s : strings) {
            out.writeShort(s.length());
            // A string is its char count followed by UTF-16 chars from writeChars, not writeUTF's
            // encoding.
            out.writeChars(s);
        }
        out.writeInt(templates.length);
        for (int[] template : templates) {
            out.writeShort(template.length);
            for (int type : template) out.writeShort(type);
        }
        out.writeInt(offsets.length);
        for (int offset : offsets) out.writeInt(offset);
        // The data block's length in bytes, followed by the block itself.
        out.writeInt(data.size());
        data.writeTo(out);
        return file.toByteArray();
    }

    /** A table whose fields are all strings (every template field type 0). */
    public static byte[] strings(int[][] templates, String[][][] rows) throws IOException {
        List<String> pool = new ArrayList<>();
        int[][][] indexes = new int[rows.length][][];
        for (int r = 0; r < rows.length; r++) {
            indexes[r] = new int[rows[r].length][];
            for (int t = 0; t < rows[r].length; t++) {
                indexes[r][t] = new int[rows[r][t].length];
                for (int i = 0; i < rows[r][t].length; i++) {
                    // The pool is deduplicated in first-seen order, so a string that appears in
                    // many rows still has a single index.
                    if (!pool.contains(rows[r][t][i])) pool.add(rows[r][t][i]);
                    indexes[r][t][i] = pool.indexOf(rows[r][t][i]);
                }
            }
        }
        return bytes(100, pool.toArray(new String[0]), templates, indexes);
    }

    /** Writes the table into the patch folder. */
    public static void write(String name, byte[] table) throws IOException {
        Files.write(new File(Game.init(), name).toPath(), table);
    }
}
