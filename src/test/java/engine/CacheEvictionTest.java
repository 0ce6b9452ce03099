/*
 * Checks that the sprite cache frees GPU memory when the video budget runs short. A script draws
 * four large sprites and sleeps once, so that three sprites land in the first frame and the fourth
 * alone in the second. The test then compares the video memory left after each frame and the
 * textures the GL stub reports as deleted.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Builtins.run;
import static testing.Builtins.set;

import engine.detail.VideoMemory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Drawables;
import testing.Drawables.Draw;
import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class CacheEvictionTest {

	/**
	 * Three 1024x1024 sprites (4 MB each) drawn in one frame fill most of the 16 MB video budget;
	 * when the next frame draws only a fourth, the least recently added sprite not used in that
	 * frame is released (its texture deleted on the GL side) to make room, and the others stay.
	 */
	@Test
	public void spriteUnusedInAFrameIsReleasedWhenVideoMemoryIsShort() throws Exception {
		// Each name is used for the sprite file, for the script global holding its handle and for
		// the draw call that refers to that global.
		String[] names = { "A", "B", "C", "D" };
		Script s = new Script().function("Main_0");
		run(s, Drawables.OVERLAY, 0, "default");
		for (String n : names) {
			Drawables.sprite(n, 1024, 1024, new int[][] { { 10, 12 } });
			set(s, n, -136516174, n, 0);
			// Only D is preceded by a sleep and a fresh overlay, which splits the draws into
			// frames of three and one.
			if (n.equals("D")) {
				run(s, Drawables.SLEEP);
				run(s, Drawables.OVERLAY, 0, "default");
			}
			// The "@" prefix refers to the global set just above, so each draw uses its own
			// sprite.
			run(s, 1053982825, "@" + n);
		}
		Game.start(s.ret());
		int capacity = VideoMemory.available();
		List<Draw> first = Drawables.frame().of("sprite");
		assertEquals(3, first.size());
		// Each sprite costs 1024*1024*4 bytes plus 48, so three charge 3 * 4,194,352 = 12,583,056
		// bytes from the capacity.
		assertEquals(capacity - 3 * (1024 * 1024 * 4 + 48), VideoMemory.available());
		List<Draw> second = Drawables.frame().of("sprite");

		assertEquals(1, second.size());
		// The total is unchanged because D's charge takes the place of the released sprite's equal
		// charge.
		assertEquals(capacity - 3 * (1024 * 1024 * 4 + 48), VideoMemory.available());
		List<Integer> deleted = Drawables.gl.deletedTextures;
		// Draws come back in script order, so index 0 is A, the earliest added, and only its
		// texture is deleted.
		assertTrue(deleted.contains(first.get(0).cmd.texture));
		assertFalse(deleted.contains(first.get(1).cmd.texture));
		assertFalse(deleted.contains(first.get(2).cmd.texture));
	}
}
