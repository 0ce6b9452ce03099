/*
 * Writes animation data with Drawables.Data and a sprite sheet with Drawables.sprite, then runs a
 * looping script that draws an element on every frame. Each Drawables.frame call is compared with
 * the next expected row: which piece was drawn and where. The touch region global is read back as
 * four numbers and compared with the piece rectangle in the data.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

import common.ObjectList;

import engine.detail.Variant;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Drawables;
import testing.Drawables.Data;
import testing.Drawables.Draw;
import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class AnimationPlayTest {

	private static float[] key(int frame, int part, int motion) {
		// start frame, type 2 (sprite piece), effect name 0, part, left, top, sx, sy, angle, alpha,
		// motion loop, motion index, curve index
		return new float[] { frame, 2, 0, part, 0, 0, 1, 1, 0, 1, 0, motion, -1 };
	}

	/**
	 * An element plays a key-frame animation: each frame the drawn piece moves by the key's motion
	 * (10, 5 per frame) until the next key swaps the piece; a touch region takes its bounds from
	 * the animation's piece keys.
	 */
	@Test
	public void elementPlaysKeysAndTouchRegionTakesItsBounds() throws Exception {
		// Six pieces of 10 by 12, so that parts 3 and 5 named by the keys exist on the sheet.
		int[][] sizes = new int[6][];
		for (int i = 0; i < 6; i++) sizes[i] = new int[] { 10, 12 };
		Drawables.sprite("hud", 64, 16, sizes);
		new Data().i(0x96).names().names("hud").s(1)
				.shorts().shorts().shorts(1, 0, -20, -10, 40, 30)
				.s(1).z(false).s(4).s(2).f(key(0, 3, 0)).f(key(2, 5, -1))
				.floats(10, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0).floats().shorts().b(0)
				.z(false).s(5).z(false).put("walk");
		Script s = new Script().function("Main_0");
		set(s, "E", -1478424481, "walk", 0);
		set(s, "T", -185436287, "walk", 4);
		set(s, "R", 2058609991, "@T");
		s.label("L");
		run(s, Drawables.OVERLAY, 0, "default");
		run(s, 81078050, "@E", 200, 100);
		run(s, Drawables.SLEEP);
		s.jump(16, "L");
		Game.start(s.ret());

		// Per frame: piece 3 at the element's position 200, 100; then moved by 10, 5 after one
		// frame; then the frame-2 key shows piece 5 back at 200, 100.
		float[][] expected = { { 3, 200, 100 }, { 3, 210, 105 }, { 5, 200, 100 } };
		for (float[] e : expected) {
			List<Draw> d = Drawables.frame().of("sprite");
			assertEquals(1, d.size());
			// The draw's index offset is eight times the piece number: 24 for piece 3 and 40 for
			// piece 5.
			assertEquals((int) e[0] * 8, d.get(0).cmd.indexOffset);
			assertEquals(e[1], d.get(0).matrix.m03, 0.01f);
			assertEquals(e[2], d.get(0).matrix.m13, 0.01f);
		}
		ObjectList rect = ScriptRunner.getGlobal("R").getArrayList();
		// The region's bounds equal the -20, -10, 40, 30 rectangle written into the animation
		// data.
		int[] bounds = { -20, -10, 40, 30 };
		for (int i = 0; i < 4; i++) assertEquals(bounds[i], ((Variant) rect.get(i)).getNumber());
	}

	/** A track whose first key comes at frame 1 shows that key from frame 0, as a long track does. */
	@Test
	public void firstKeyShowsBeforeItsFrame() throws Exception {
		Drawables.sprite("hud", 64, 16, new int[][] { { 10, 12 }, { 10, 12 } });
		// The only key is at frame 1, yet the first frame must still draw one sprite rather than
		// nothing.
		new Data().i(0x96).names().names("hud").s(1).shorts().shorts().shorts()
				.s(1).z(false).s(4).s(1).f(key(1, 1, -1)).floats().floats().shorts().b(0)
				.z(false).s(5).z(false).put("late");
		Script s = new Script().function("Main_0");
		set(s, "E", -1478424481, "late", 0);
		run(s, Drawables.OVERLAY, 0, "default");
		run(s, 81078050, "@E", 200, 100);
		run(s, Drawables.SLEEP);
		Game.start(s.ret());
		assertEquals(1, Drawables.frame().of("sprite").size());
	}
}
