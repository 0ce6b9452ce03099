/*
 * Checks the bundled font from creation through drawing. The script creates the font, measures a
 * string and a number, then draws centred text and left-aligned digits in one overlay. The test
 * checks what the atlas costs in video memory, the rounded measurements, the vertex counts and x
 * positions of both draws, and the atlas cells each new glyph is uploaded to.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

import engine.detail.VideoMemory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testing.Drawables;
import testing.Drawables.Draw;
import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FontTextTest {

	/**
	 * The shipped font (font.bin, font.def): creating it reserves its 128x128 atlas from video
	 * memory; text and numbers measure by the font's own advances ("Hello" is 2.535 em, a digit
	 * 0.636 em); aligned text and numbers draw 6 vertices a glyph, each new glyph rendered into its
	 * 24x24 cell of the atlas.
	 */
	@Test
	public void fontMeasuresAndDrawsThroughItsAtlas() throws Exception {
		Script s = new Script().function("Main_0");
		// Creates the font and charges its 128x128 atlas to video memory.
		run(s, 1158881376, 20, 128, 128, 64);
		set(s, "W", 1433735848, 40, "Hello");
		set(s, "N", 1583548528, 20, 2024);
		run(s, Drawables.OVERLAY, 0, "default");
		run(s, 968341738, "Hi A", 400, 100, 1);
		run(s, 1581860386, 2024, 10, 20, 0);
		Game.start(s.ret());
		int video = VideoMemory.available();
		List<Draw> d = Drawables.frame().of("text");

		// 128 * 128 * 2 = 32,768 bytes are charged for the atlas.
		assertEquals(video - 128 * 128 * 2, VideoMemory.available());
		// 2.535 em at size 40 is 101.4, read back as 101.
		assertEquals(101, EngineSettings.getInt("W"));
		// Four digits at 0.636 em and size 20 come to 50.88, which rounds to 51.
		assertEquals(51, EngineSettings.getInt("N"));
		assertEquals(2, d.size());
		// "Hi A" draws 3 glyphs of 6 vertices each, as the space adds none.
		assertEquals(18, d.get(0).cmd.vertexCount);
		// Alignment 1 centres the text, so x is 400 minus half the measured width.
		assertEquals(400 - FontRenderer.getInstance().measureText("Hi A") / 2, d.get(0).matrix.m03, 0.001f);
		assertEquals(100, d.get(0).matrix.m13, 0.001f);
		// Four digits need 24 vertices, and alignment 0 keeps x at 10.
		assertEquals(24, d.get(1).cmd.vertexCount);
		assertEquals(10, d.get(1).matrix.m03, 0.001f);
		for (Draw draw : d) {
			assertNotEquals(0, draw.cmd.texture);
			// Both draws sample the same atlas texture.
			assertEquals(d.get(0).cmd.texture, draw.cmd.texture);
			assertNotEquals(0, draw.cmd.positionBuffer);
			assertNotEquals(draw.cmd.positionBuffer, draw.cmd.texCoordBuffer);
		}
		// The six distinct glyphs are H, i, A, 2, 0 and 4. Five 24-pixel cells fit across the
		// 128-pixel atlas (120), so the sixth wraps to the next row at y 24.
		int[][] cells = { { 0, 0 }, { 24, 0 }, { 48, 0 }, { 72, 0 }, { 96, 0 }, { 0, 24 } };
		assertEquals(cells.length, Drawables.gl.subImages.size());
		for (int i = 0; i < cells.length; i++)
			assertArrayEquals(new int[] { cells[i][0], cells[i][1], 24, 24 }, Drawables.gl.subImages.get(i));
	}
}
