/*
 * Builds script table files for tests. op and jump pack one instruction each into a short for the
 * codes arrays. bytes serialises every array in a fixed order with a DataOutputStream, then frames
 * the result with its length and the mixed payload. write sends those bytes to a file after
 * creating its folder.
 */
package testing;

import common.BufferUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: a script table file (gaps/script-vm.md F1/F2) from arrays. The payload is
 * function names, string pool, per function its string indexes into the pool, its ints and its
 * code; the file is the payload length (int) and the payload run through BufferUtil.mix keyed by
 * that length in decimal, the call ResourceTable.load decodes with. op/jump assemble instructions.
 * Example: bytes(new String[] {"Main_0"}, new String[] {"G"}, new short[][] {{0}}, new int[][] {{}},
 * new short[][] {{op(4, 0), op(2, 1), op(2, 7), op(8, -2), op(14, 0)}}) sets global G to 7.
 */
public final class ScriptTable {

    /** Instruction op with operand a (-1024..1023). */
    public static short op(int op, int a) {
        // Adding 1024 moves the operand range -1024..1023 onto 0..2047, which is the 11 bits above
        // the 5 opcode bits. op must stay within 0..31 or it spills into the operand bits. For
        // example op(2, 7) gives (1031 << 5) | 2 = 32994, and the cast to short keeps the same 16
        // bits, so the value reads as -32542. An operand outside the range loses its high bits in
        // the cast.
        return (short) (((a + 1024) << 5) | op);
    }

    /** Jump instruction op (15, 16, 17, 24, 25) to the code index target. */
    public static short jump(int op, int target) {
        // The target is not biased, so only 0..2047 fits; for example jump(15, 3) gives (3 << 5) |
        // 15 = 111.
        return (short) ((target << 5) | op);
    }

    public static byte[] bytes(String[] functions, String[] pool, short[][] strings, int[][] ints, short[][] codes) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        // Every count goes through writeShort, which keeps only the low 16 bits. writeUTF throws
        // once a name's encoded form passes 65535 bytes.
        out.writeShort(functions.length);
        for (String name : functions) out.writeUTF(name);
        out.writeShort(pool.length);
        for (String text : pool) out.writeUTF(text);
        // strings, ints and codes each write their own count, and nothing checks that these match
        // functions.length.
        out.writeShort(strings.length);
        for (short[] list : strings) {
            out.writeShort(list.length);
            for (short index : list) out.writeShort(index);
        }
        out.writeShort(ints.length);
        for (int[] list : ints) {
            out.writeShort(list.length);
            for (int value : list) out.writeInt(value);
        }
        out.writeShort(codes.length);
        for (short[] list : codes) {
            out.writeShort(list.length);
            for (short code : list) out.writeShort(code);
        }
        byte[] data = payload.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(file);
        // The plain length comes first and is not mixed. A 37-byte payload, for instance, is mixed
        // with the key bytes of "37".
        head.writeInt(data.length);
        head.write(BufferUtil.mix(data, String.valueOf(data.length).getBytes()));
        return file.toByteArray();
    }

    public static void write(File file, String[] functions, String[] pool, short[][] strings, int[][] ints, short[][] codes) throws IOException {
        // file must have a parent path, since getParentFile gives null for a bare name. If mkdirs
        // fails, the FileOutputStream constructor throws instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes(functions, pool, strings, ints, codes));
        }
    }
}
