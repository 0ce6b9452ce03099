/*
 * Checks that AdaResource.initialize sets the base directory under external storage, named by the
 * app name string, and creates the update and resource folders inside it.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaResourceTest {

	@Test
	public void initializeNamesTheWorkingDirectoryByTheAppNameString() {
		AdaResource.initialize(RuntimeEnvironment.getApplication());
		String base = AdaResource.getBaseDirectory();
		// The base path ends in a slash, so the folder names are appended to it directly.
		assertEquals(Environment.getExternalStorageDirectory() + "/weapongirl/", base);
		assertTrue(new File(base + AdaResource.UpdateDirectory).isDirectory());
		assertTrue(new File(base + AdaResource.ResourceDirectory).isDirectory());
	}
}
