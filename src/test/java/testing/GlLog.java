/*
 * A Robolectric GLES20 shadow that records selected GL calls as strings in one static list, in
 * call order, while issuing buffer ids and uniform locations from its own static counters. only
 * filters that list by name prefix. Uniform locations are indexes into a list of names, which lets
 * glUniform1i log the name instead of a number. All three pieces of state are static and are never
 * reset here.
 */
package testing;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Test helper: Robolectric's GLES20 shadow (use with @Config(shadows = GlLog.class)) that also
 * records, in order, the GL calls of the blend, stencil, buffer, texture, shader and draw paths as
 * "name arg arg ...", and hands out buffer ids 1, 2, ... as a driver does (Robolectric leaves 0).
 * Each uniform name gets its own location, and glUniform1i is logged with the name.
 */
@Implements(GLES20.class)
public class GlLog extends ShadowGLES20 {

    /**
     * Never cleared in this class, so a test clears it itself; buffers and uniforms also persist
     * for the life of the JVM.
     */
    public static final List<String> calls = new ArrayList<>();
    private static int buffers;
    /**
     * A name's index is its location, so locations are 0, 1, … in first-seen order, and the same
     * name gets the same location in every program.
     */
    private static final List<String> uniforms = new ArrayList<>();

    private static void log(String name, Object... args) {
        StringBuilder s = new StringBuilder(name);
        // Arguments are appended with String.valueOf and single spaces, so booleans print as true
        // or false and a null source prints as null.
        for (Object a : args) s.append(' ').append(a);
        calls.add(s.toString());
    }

    /** The recorded calls whose name starts with one of the prefixes, in order. */
    public static List<String> only(String... prefixes) {
        List<String> out = new ArrayList<>();
        // Calls keep their recorded order, and break keeps a call from being added twice when
        // several prefixes match; "glBind" matches both glBindBuffer and glBindTexture.
        for (String c : calls)
            for (String p : prefixes)
                if (c.startsWith(p)) {
                    out.add(c);
                    break;
                }
        return out;
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        // Pre-increment, so the first id is 1 and ids never repeat within the JVM.
        for (int i = 0; i < n; i++) ids[offset + i] = ++buffers;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        if (!uniforms.contains(name)) uniforms.add(name);
        return uniforms.indexOf(name);
    }

    @Implementation
    protected static void glUniform1i(int location, int value) {
        // The location must be one that glGetUniformLocation returned; any other value makes
        // uniforms.get throw IndexOutOfBoundsException.
        log("glUniform1i", uniforms.get(location), value);
    }

    @Implementation
    protected static void glBindBuffer(int target, int id) {
        log("glBindBuffer", target, id);
    }

    @Implementation
    protected static void glBindTexture(int target, int id) {
        log("glBindTexture", target, id);
    }

    @Implementation
    protected static void glBlendFunc(int s, int d) {
        log("glBlendFunc", s, d);
    }

    @Implementation
    protected static void glEnable(int cap) {
        log("glEnable", cap);
    }

    @Implementation
    protected static void glDisable(int cap) {
        log("glDisable", cap);
    }

    @Implementation
    protected static void glColorMask(boolean r, boolean g, boolean b, boolean a) {
        log("glColorMask", r, g, b, a);
    }

    @Implementation
    protected static void glStencilFunc(int func, int ref, int mask) {
        log("glStencilFunc", func, ref, mask);
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        // Only the source is logged, not the shader id, so EffectTable's sources appear as
        // "glShaderSource // m.vs".
        log("glShaderSource", source);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        log("glUseProgram", program);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        log("glDeleteProgram", program);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        log("glDrawArrays", mode, first, count);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        // Here offset is the byte offset into the bound element array buffer.
        log("glDrawElements", mode, count, type, offset);
    }
}
