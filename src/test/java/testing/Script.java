/*
 * Tests assemble a script table in memory, one function at a time, and hand the result to
 * ScriptTable. Each function has its own string-reference list, int constant list and instruction
 * list, while the string pool is shared by all functions. A jump emits a placeholder and records a
 * fixup; resolve patches the fixups when the next function starts and in bytes. A jump can
 * therefore only reach a label in the function being written, and a jump left unresolved is fixed
 * when bytes is called.
 */
package testing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: assembles a script table (gaps/script-vm.md F) function by function and writes it
 * with ScriptTable. Values are pushed in order; a call takes its arguments from the stack and
 * pushes one result (call(name) uses register offset 0, enough for built-ins and functions that
 * keep their arguments in registers 0..n-1 of a fresh window). Paths: global(name) pushes the key
 * and count of a global's path; put(-2) stores the value above it, get(-2) loads it.
 * Example: new Script().function("Main_0").global("G").str("hi").call(HashName.of(h, '1')).put(-2).ret()
 */
public final class Script {

    private final List<String> functions = new ArrayList<>();
    private final List<String> pool = new ArrayList<>();
    /**
     * Per function, the pool indexes it uses; an instruction's operand is a position in this list,
     * not a pool index.
     */
    private final List<List<Short>> strings = new ArrayList<>();
    private final List<List<Integer>> ints = new ArrayList<>();
    private final List<List<Short>> codes = new ArrayList<>();
    /**
     * Labels are keyed "functionCount:name", so the same label name in two functions stays
     * distinct.
     */
    private final Map<String, Integer> labels = new HashMap<>();
    /**
     * Keyed by code position in the current function; resolve runs before each function() and in
     * bytes(), so the positions never belong to another function.
     */
    private final Map<Integer, String> fixups = new HashMap<>();

    private List<Short> code() {
        return codes.get(codes.size() - 1);
    }

    /**
     * With pool ["a", "b"] and this function's list [1], string("a") appends pool index 0 to the
     * list and returns 1.
     */
    private int string(String text) {
        if (!pool.contains(text)) pool.add(text);
        List<Short> list = strings.get(strings.size() - 1);
        short index = (short) pool.indexOf(text);
        if (!list.contains(index)) list.add(index);
        return list.indexOf(index);
    }

    /** Starts a function; its name ends in its arity digit, e.g. "Sum_2". */
    public Script function(String name) {
        resolve();
        functions.add(name);
        strings.add(new ArrayList<>());
        ints.add(new ArrayList<>());
        codes.add(new ArrayList<>());
        return this;
    }

    public Script op(int op, int a) {
        code().add(ScriptTable.op(op, a));
        return this;
    }

    public Script num(int value) {
        // Values in -1024..1023 are encoded inside the instruction; others go in the function's
        // int list, so num(5000) adds 5000 there and emits op 3 with its index.
        if (value >= -1024 && value <= 1023) return op(2, value);
        List<Integer> list = ints.get(ints.size() - 1);
        if (!list.contains(value)) list.add(value);
        return op(3, list.indexOf(value));
    }

    public Script str(String text) {
        return op(4, string(text));
    }

    public Script bool(boolean value) {
        return op(1, value ? 1 : 0);
    }

    public Script nul() {
        return op(10, 0);
    }

    /** Calls a function or built-in whose arguments are already pushed; pushes its result. */
    public Script call(String name) {
        return call(name, 0);
    }

    public Script call(String name, int registerOffset) {
        // The register offset is pushed as a number just before the call instruction.
        num(registerOffset);
        return op(13, string(name));
    }

    /** Pushes the path of a global variable (key, then the key count 1). */
    public Script global(String name) {
        return str(name).num(1);
    }

    /** Stores the top value into the pushed path: root -2 globals, -1 script locals, n register n. */
    public Script put(int root) {
        return op(8, root);
    }

    /** Loads the pushed path. */
    public Script get(int root) {
        return op(6, root);
    }

    public Script load(int register) {
        return op(5, register);
    }

    public Script store(int register) {
        return op(22, register);
    }

    /** Binary operator (script-vm.md F4 codes, e.g. 11 '+', 3 '<'). */
    public Script binary(int operator) {
        return op(19, operator);
    }

    public Script pop() {
        return op(9, 0);
    }

    public Script ret() {
        return op(14, 0);
    }

    public Script label(String name) {
        // Records the current code size, so a label names the next instruction written.
        labels.put(functions.size() + ":" + name, code().size());
        return this;
    }

    /** Jump (16), jump if false (15), etc. to a label of the same function. */
    public Script jump(int op, String label) {
        // The target is 0 until resolve replaces it with the label's position.
        fixups.put(code().size(), functions.size() + ":" + label);
        code().add(ScriptTable.jump(op, 0));
        return this;
    }

    private void resolve() {
        for (Map.Entry<Integer, String> fix : fixups.entrySet()) {
            // & 31 takes the opcode back out of the placeholder, so it can be re-encoded with the
            // real target.
            int op = code().get(fix.getKey()) & 31;
            code().set(fix.getKey(), ScriptTable.jump(op, labels.get(fix.getValue())));
        }
        fixups.clear();
    }

    public byte[] bytes() throws IOException {
        resolve();
        // Copies each function's lists into arrays, index for index, in the order the functions
        // were started.
        short[][] s = new short[functions.size()][];
        int[][] n = new int[functions.size()][];
        short[][] c = new short[functions.size()][];
        for (int i = 0; i < functions.size(); i++) {
            s[i] = new short[strings.get(i).size()];
            for (int j = 0; j < s[i].length; j++) s[i][j] = strings.get(i).get(j);
            n[i] = ints.get(i).stream().mapToInt(Integer::intValue).toArray();
            c[i] = new short[codes.get(i).size()];
            for (int j = 0; j < c[i].length; j++) c[i][j] = codes.get(i).get(j);
        }
        return ScriptTable.bytes(functions.toArray(new String[0]), pool.toArray(new String[0]), s, n, c);
    }

    public void write(File file) throws IOException {
        // The parent folders are created first, so a new patch folder can be written to.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), bytes());
    }
}
