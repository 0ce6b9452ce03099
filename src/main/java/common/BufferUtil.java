/*
 * Mostly stateless helpers, but the draw-command ring, the Random and the scratch matrix, vectors
 * and ray used by project and unproject are shared static objects reused on every call. The GL
 * helpers change the current top of the AdaEGL20 matrix stack and its depth state directly. The
 * number-text, parse and digest helpers return new arrays, lists or strings; mix alone changes its
 * input.
 */
package common;

import adapter.AdaEGL20;
import adapter.AdaResource;
import engine.EngineSettings;
import engine.MemoryBudget;
import engine.detail.DrawCommand;
import engine.detail.Variant;
import engine.detail.VideoMemory;
import ext.Matrix;
import ext.Ray;
import ext.Vector3;
import ext.Vector4;
import extend.Camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers of the engine: GL buffers and draw commands, number text, file names, the keyed
 * transform of script tables and text, digests, and the matrix and depth switches of drawing.
 */
public final class BufferUtil
{
    /**
     * Filled once by the static block, so obtainDrawCommand never returns null.
     */
    private static DrawCommand[] drawCommands = new DrawCommand[64];
    /**
     * Counts every call; its value mod 64 picks the slot.
     */
    private static int drawIndex;
    private static Random random = new Random();
    /**
     * Filled by Camera.setFrustum on each project or unproject.
     */
    private static Matrix projection = new Matrix();
    /**
     * Passed as the second matrix to Ray.fromScreen and never changed here.
     */
    private static Matrix identity = new Matrix();
    private static Vector4 point = new Vector4();
    private static Vector3 scale = new Vector3();
    private static Ray ray = new Ray();

    static
    {
        for (int i = 0; i < drawCommands.length; i++) drawCommands[i] = new DrawCommand();
    }

    /**
     * A direct buffer in native order, as GL reads vertex and texture data.
     */
    public static ByteBuffer allocateBuffer(int size)
    {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /**
     * Hands out 64 commands in turn; a command is filled and drawn at once, so it needs no reset.
     */
    public static DrawCommand obtainDrawCommand()
    {
        // The 65th call returns the first command again, so a command must not be kept past 63
        // later calls.
        return drawCommands[drawIndex++ % drawCommands.length];
    }

    /**
     * The id zero-padded to four digits plus the extension, as the packs name files: 39 and ".te"
     * give "0039.te".
     */
    public static String buildFileName(int id, String extension)
    {
        String name = String.valueOf(id);
        while (name.length() < 4) name = "0" + name;
        return name + extension;
    }

    public static Variant createVariant()
    {
        return new Variant();
    }

    /**
     * XOR with the key bytes repeated, in place; applying it twice gives the data back, so it both
     * encodes and decodes (script tables, and the text built-ins). Returns data.
     */
    public static byte[] mix(byte[] data, byte[] key)
    {
        // The key index wraps: with a 3-byte key, data[4] uses key[1].
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        return data;
    }

    /**
     * The MD5 of the string's bytes as 32 lowercase hex digits.
     */
    public static String digest(String text)
    {
        try
        {
            // getBytes uses the platform's default charset, so text beyond ASCII hashes in that
            // encoding.
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            // Masking with 15 drops the sign of negative bytes, so -1 becomes "ff"; each nibble
            // gives one digit, so 10 becomes "0a".
            for (byte b : hash) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return hex.toString();
        }
        catch (Exception e)
        {
            // The checked exception of the algorithm lookup is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static void flatten(IntStack values, ObjectList list)
    {
        // Appends in order, without clearing the list.
        for (int i = 0; i < values.size(); i++) list.add(new Variant(values.get(i)));
    }

    public static void flatten(int[] values, ObjectList list)
    {
        for (int i = 0; i < values.length; i++) list.add(new Variant(values[i]));
    }

    /**
     * The decimal text of the number: [0] is its length, the characters follow from [1].
     */
    public static char[] getChars(int number)
    {
        String text = String.valueOf(number);
        char[] chars = new char[text.length() + 1];
        // Example: -42 gives {3, '-', '4', '2'}; the length counts the sign.
        chars[0] = (char) text.length();
        text.getChars(0, text.length(), chars, 1);
        return chars;
    }

    /**
     * The decimal digits of the absolute value: [0] is their count, [1] is unused (the sign is
     * drawn apart), the digits follow from [2].
     */
    public static char[] toDigits(int number)
    {
        // Widened to long before abs, so Integer.MIN_VALUE gives 2147483648 instead of staying
        // negative.
        String text = String.valueOf(Math.abs((long) number));
        char[] chars = new char[text.length() + 2];
        chars[0] = (char) text.length();
        // Example: -42 gives {2, '\0', '4', '2'}.
        text.getChars(0, text.length(), chars, 2);
        return chars;
    }

    public static int numberLength(int number)
    {
        // The sign counts: -42 gives 3.
        return String.valueOf(number).length();
    }

    public static int parseValue(String text, int begin, int end)
    {
        // end is exclusive; anything but an integer throws NumberFormatException.
        return Integer.parseInt(text.substring(begin, end));
    }

    /**
     * The comma-separated numbers of the text (as item tables store lists) as an array.
     */
    public static ObjectList parse(String text)
    {
        String[] fields = text.split(",");
        ObjectList list = new ObjectList(fields.length);
        // Spaces around a field are trimmed, so "1, 2,3" gives [1, 2, 3]; an empty field or empty
        // text throws NumberFormatException.
        for (int i = 0; i < fields.length; i++) list.add(new Variant(Integer.parseInt(fields[i].trim())));
        return list;
    }

    /**
     * A random number from 0 to bound - 1.
     */
    public static int randomInt(int bound)
    {
        // bound must be positive, or nextInt throws.
        return random.nextInt(bound);
    }

    /**
     * A random number from low to high, both included.
     */
    public static int randomRange(int low, int high)
    {
        // Example: low 3 and high 5 give 3 + nextInt(3), so 3, 4 or 5; high below low throws.
        return low + random.nextInt(high - low + 1);
    }

    /**
     * Takes video bytes and system bytes from the two budgets; VideoMemory.release and
     * MemoryBudget.free give them back.
     */
    public static void reserve(int videoBytes, int systemBytes)
    {
        VideoMemory.reserve(videoBytes);
        MemoryBudget.allocate(systemBytes);
    }

    /**
     * Extracts the zip file of the working directory into the folder dir of it.
     */
    public static void unzip(String zip, String dir) throws IOException
    {
        String base = AdaResource.getBaseDirectory();
        // Both paths are joined to the base directory by plain concatenation.
        ZipInputStream in = new ZipInputStream(new FileInputStream(base + zip));
        byte[] buffer = new byte[8192];
        try
        {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
            {
                File file = new File(base + dir, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                // Parents are made for each file too, since a zip need not list its directories.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                // ZipInputStream's read returns -1 at the end of the current entry, which ends
                // this copy.
                for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
                out.close();
            }
        }
        finally
        {
            // Closed even when an entry fails.
            in.close();
        }
    }

    /**
     * Lifts the drawing by depth units along z and scales it evenly; false when the scale cannot
     * be drawn (a zero-width sprite gives an infinite one).
     */
    public static boolean applyScale(AdaEGL20 gl, float factor, int depth)
    {
        // Translating before scaling keeps the depth in unscaled units.
        gl.translate(0, 0, depth);
        gl.scale(factor, factor, factor);
        // Zero, negative, infinite and NaN factors all give false; NaN does because every
        // comparison with it is false.
        return factor > 0 && factor < Float.POSITIVE_INFINITY;
    }

    /**
     * Turns the drawing to face the viewer: the rotation of the view-model matrix is dropped from
     * the x and z columns, and from the y column too when spherical (else the y axis is kept
     * upright). The column lengths stay when keepScale, else they become 1. Callers push and pop
     * the matrix around it.
     */
    public static void applyBillboard(AdaEGL20 gl, boolean spherical, boolean keepScale)
    {
        Matrix m = gl.getViewModelMatrix();
        // s is the static scale vector, filled by Matrix.getScale or set to ones.
        Vector3 s = keepScale ? m.getScale(scale) : scale.set(1, 1, 1);
        // m is the live top, so these writes change it directly.
        m.m00 = s.x; m.m10 = 0; m.m20 = 0;
        m.m02 = 0; m.m12 = 0; m.m22 = s.z;
        if (spherical)
        {
            m.m01 = 0; m.m11 = s.y; m.m21 = 0;
        }
        gl.setViewModelMatrix(m);
    }

    /**
     * The depth test (off is top render) and depth writes.
     */
    public static void applyDepthFlags(AdaEGL20 gl, boolean test, boolean write)
    {
        // test false makes top render true, which turns the depth test off.
        gl.setTopRender(!test);
        gl.glDepthMask(write);
    }

    /**
     * The world point seen through the camera on the logical screen (ScreenW x ScreenH, y down):
     * [x, y, distance ahead of the camera].
     */
    public static ObjectList project(Camera camera, int x, int y, int z)
    {
        int width = EngineSettings.getInt("ScreenW");
        int height = EngineSettings.getInt("ScreenH");
        // The projection is built for the logical size, not AdaEGL20's size.
        camera.setFrustum(projection, width, height);
        projection.mult(point.set(x, y, z, 1));
        // Read before perspectiveDivide changes the point.
        float distance = point.w;
        point.perspectiveDivide();
        // Maps NDC (-1..1, y up) to screen pixels with y down: with width 800, x 0.5 gives 1.5 ·
        // 400 = 600, and y 1 gives 0, the top edge.
        return toList((point.x + 1) * width / 2, (1 - point.y) * height / 2, distance);
    }

    /**
     * The world point under the logical screen point (x, y), distance units beyond the near plane:
     * [x, y, z].
     */
    public static ObjectList unproject(Camera camera, int x, int y, int distance)
    {
        int width = EngineSettings.getInt("ScreenW");
        int height = EngineSettings.getInt("ScreenH");
        camera.setFrustum(projection, width, height);
        // The viewport spans the whole logical screen from origin 0, 0.
        ray.fromScreen(projection, identity, new int[] {0, 0, width, height}, x, y);
        // distance scales the ray direction out from the ray's origin.
        Vector3 p = ray.origin.add(ray.direction.mult(distance));
        return toList(p.x, p.y, p.z);
    }

    private static ObjectList toList(float x, float y, float z)
    {
        ObjectList list = new ObjectList(3);
        // Each coordinate rounds to the nearest int.
        list.add(new Variant(Math.round(x)));
        list.add(new Variant(Math.round(y)));
        list.add(new Variant(Math.round(z)));
        return list;
    }
}
