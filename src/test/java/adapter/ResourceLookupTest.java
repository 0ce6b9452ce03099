/*
 * Checks the order in which AdaResource.getResourceContent finds a file: the update folder, then
 * the resource folder, each only while patching is on, then the language folder, then the pak
 * mapping, then the plain assets. The first half uses the app's own assets and writes override
 * files; the second half builds a zipped asset set by hand, with resource.map, a pak file and a
 * language folder, and points initialize at a context whose getAssets returns it. read turns each
 * lookup into text, or null when nothing matches.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Resource lookup order (issue 10 job 7): update folder, resource folder, language folder, the pak
 * mapping (resource.map and NNNN.pak), then plain assets.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceLookupTest {

    private static String read(String name) throws Exception {
        InputStream in = AdaResource.getResourceContent(name);
        // A null stream means no source had the name.
        return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void patchFoldersComeBeforeTheAssets() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        // No language folder and patching on, so only the patch folders can come before the
        // shipped assets.
        AdaResource.useLanguage(null);
        AdaResource.usePatch(true);
        String shipped = read("shape.fs");
        assertEquals("// Flat shapes: the colour.", shipped.split("\n")[0]);

        AdaResource.setFileContent("resource/shape.fs", "resource".getBytes(), false);
        // A copy in the resource folder overrides the shipped asset.
        assertEquals("resource", read("shape.fs"));
        AdaResource.setFileContent("update/shape.fs", "update".getBytes(), false);
        // A copy in the update folder overrides the resource folder.
        assertEquals("update", read("shape.fs"));
        AdaResource.usePatch(false);
        // With patching off, both folders are skipped and the shipped text comes back.
        assertEquals(shipped, read("shape.fs"));
        assertNull(read("missing.fs"));

        // An asset set with a language folder and a pak: resource.map holds (name hash, pak number,
        // offset) sorted by hash; a shader source is stored in the pak behind its length.
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pak);
        // The shader's 10-byte length comes before its text, so its map offset 0 points at this
        // length.
        p.writeInt(10);
        p.writeBytes("pak shader");
        // 4 bytes of length plus 10 of text puts the plain entry at offset 14.
        int plainAt = p.size();
        p.writeBytes("pak plain");
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        // The map starts with its entry count.
        m.writeInt(2);
        // Entries have to be sorted by String.hashCode, compared as signed ints, so the order is
        // worked out at run time.
        boolean shaderFirst = "a.fs".hashCode() < "b.txt".hashCode();
        for (String name : shaderFirst ? new String[] {"a.fs", "b.txt"} : new String[] {"b.txt", "a.fs"}) {
            m.writeInt(name.hashCode());
            // Pak number 7 is found as 0007.pak: four digits, padded with zeros.
            m.writeInt(7);
            m.writeInt(name.equals("a.fs") ? 0 : plainAt);
        }
        File zip = File.createTempFile("assets", ".apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Everything goes under "assets/" in the zip, because that is where AssetManager looks
            // for assets in an added path.
            for (Object[] entry : new Object[][] {{"resource.map", map.toByteArray()}, {"0007.pak", pak.toByteArray()},
                    {"en/a.fs", "lang shader".getBytes()}}) {
                z.putNextEntry(new ZipEntry("assets/" + entry[0]));
                z.write((byte[]) entry[1]);
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        // initialize reads assets through the context's getAssets, so overriding it swaps in the
        // hand-built set.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        AdaResource.initialize(context);
        AdaResource.useLanguage("en");
        // The language folder wins over the pak for the same name.
        assertEquals("lang shader", read("a.fs"));
        AdaResource.useLanguage(null);
        // Without a language, a.fs comes from the pak; the length prefix ends it right after "pak
        // shader".
        assertEquals("pak shader", read("a.fs"));
        assertEquals("pak plain", read("b.txt"));
        // A name neither in the map nor among the assets gives null.
        assertNull(read("c.txt"));
    }
}
