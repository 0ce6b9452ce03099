package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Resource lookup order (issue 10 job 7): update folder, resource folder, then the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class ResourceLookupTest {

    private static String read(String name) throws Exception {
        InputStream in = AdaResource.getResourceContent(name);
        return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void patchFoldersComeBeforeTheAssets() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        AdaResource.useLanguage(null);
        AdaResource.usePatch(true);
        String shipped = read("shape.fs");
        assertEquals("// Flat shapes: the colour.", shipped.split("\n")[0]);

        AdaResource.setFileContent("resource/shape.fs", "resource".getBytes(), false);
        assertEquals("resource", read("shape.fs"));
        AdaResource.setFileContent("update/shape.fs", "update".getBytes(), false);
        assertEquals("update", read("shape.fs"));
        AdaResource.usePatch(false);
        assertEquals(shipped, read("shape.fs"));
        assertNull(read("missing.fs"));
    }
}
