/*
 * Builds a sprite "hud" of 13 parts and runs one script of drawing and metrics built-ins on it.
 * The sprite draws of the first frame are captured and checked one by one. at() asserts each
 * draw's part, through its index offset, and its translation and scale, read from the draw's model
 * matrix.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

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
public class SpriteDrawTest {

	private static void at(Draw d, int part, float x, float y, float sx, float sy) {
		// Part n starts at index offset n * 8 in the shared index buffer.
		assertEquals(part * 8, d.cmd.indexOffset);
		assertEquals(x, d.matrix.m03, 0.001f);
		assertEquals(y, d.matrix.m13, 0.001f);
		assertEquals(sx, d.matrix.m00, 0.001f);
		assertEquals(sy, d.matrix.m11, 0.001f);
	}

	/**
	 * Part, number strip (a type-1 number counts its sign slot, so right-aligned it ends at x),
	 * text strip, stretched frame (align 1 centres horizontally only) and nine-slice reach the
	 * renderer with the sprite's texture and buffers; the metrics built-ins read its part sizes.
	 */
	@Test
	public void spritePartsStripsFramesAndMetrics() throws Exception {
		// Parts 0 to 11 are 10x12 and part 12 is 8x14, so widths and heights below can be traced.
		int[][] sizes = new int[13][];
		for (int i = 0; i < 12; i++) sizes[i] = new int[] { 10, 12 };
		sizes[12] = new int[] { 8, 14 };
		Drawables.sprite("hud", 256, 16, sizes);
		Script s = new Script().function("Main_0");
		run(s, Drawables.OVERLAY, 0, "default");
		set(s, "S", -136516174, "hud", 3);
		run(s, 1053982827, "@S", 100, 50);
		run(s, 271150167, "@S", 25, true, 200, 60, 2);
		run(s, -342368482, "@S", "1;a", 10, 300, 0);
		run(s, -2103450959, "@S", 300, 100, 40, 24, 1);
		run(s, 376774597, "@S", 400, 200, 100, 60, 0);
		set(s, "W", 1218290821, "@S", 12);
		set(s, "H", 1218276405, "@S");
		Game.start(s.ret());
		List<Draw> d = Drawables.frame().of("sprite");

		// 17 draws: one part, three number slots, three text glyphs, one stretched frame and nine
		// nine-slice pieces.
		assertEquals(17, d.size());
		for (Draw draw : d) {
			assertNotEquals(0, draw.cmd.texture);
			assertEquals(d.get(0).cmd.texture, draw.cmd.texture);
			assertNotEquals(0, draw.cmd.positionBuffer);
			assertNotEquals(draw.cmd.positionBuffer, draw.cmd.texCoordBuffer);
			assertEquals(Sprite.indexBufferId, draw.cmd.indexBuffer);
		}
		assertNotEquals(0, Sprite.indexBufferId);
		at(d.get(0), 3, 100, 50, 1, 1);
		// Three slots of width 10 end at x 200: they start at 170, 180 and 190.
		at(d.get(1), 11, 170, 60, 1, 1);
		at(d.get(2), 2, 180, 60, 1, 1);
		at(d.get(3), 5, 190, 60, 1, 1);
		// The text "1;a" lays out parts 1, 11 and 12 at x 10, 20 and 30, one step of 10 each.
		at(d.get(4), 1, 10, 300, 1, 1);
		at(d.get(5), 11, 20, 300, 1, 1);
		at(d.get(6), 12, 30, 300, 1, 1);
		// A 40x24 frame from the 10x12 part 3 scales by 4 and 2; align 1 moves x to 300 - 40/2 =
		// 280 and leaves y at 100.
		at(d.get(7), 3, 280, 100, 4, 2);
		// Pieces come corners first, then the top and bottom edges, then the left and right edges,
		// then the centre.
		int[] nine = { 0, 2, 6, 8, 1, 7, 3, 5, 4 };
		for (int i = 0; i < 9; i++) assertEquals(nine[i] * 8, d.get(8 + i).cmd.indexOffset);
		// The bottom-right corner sits at 400+100-10 = 490 and 200+60-12 = 248.
		at(d.get(8 + 3), 8, 490, 248, 1, 1);
		// The bottom edge spans (100 - 2*10)/10 = 8 part widths.
		at(d.get(8 + 5), 7, 410, 248, 8, 1);
		// The centre is 8 wide and (60 - 2*12)/12 = 3 high, starting at y 200+12 = 212.
		at(d.get(8 + 8), 4, 410, 212, 8, 3);
		assertEquals(8, EngineSettings.getInt("W"));
		assertEquals(12, EngineSettings.getInt("H"));
	}
}
