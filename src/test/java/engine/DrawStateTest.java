/*
 * Runs a script that sets colour, alpha, additive blend and a clip rect, draws a filled rect and
 * turns clipping off. After one update, the frame is painted with a RecordingEgl that logs
 * AdaEGL20's colour and blend flag into the same GlLog as the shadowed GL calls. This lets the
 * test check that the state and the GL calls appear in the right order.
 */
package engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import adapter.AdaEGL20;

import game.GameStage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Builtins;
import testing.EffectTable;
import testing.Game;
import testing.GlLog;
import testing.Script;

/**
 * Colour, alpha, blend and clip state as a script sets them, seen by the GL and by AdaEGL20 at
 * each draw ("state" is AdaEGL20's colour and add-blend flag when a draw uploads its uniforms).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlLog.class)
public class DrawStateTest {

	/**
	 * Adds an entry to GlLog each time a draw applies its state, so that entry can be ordered
	 * against the GL calls.
	 */
	private static class RecordingEgl extends AdaEGL20 {
		RecordingEgl() {
			super(800, 480);
		}

		@Override
		public void checkStateApply() {
			GlLog.calls.add("state " + Arrays.toString(getColor()) + " " + isAddBlend());
			super.checkStateApply();
		}
	}

	@Test
	public void colourAlphaBlendAndClipReachTheDrawInOrder() throws Exception {
		// Writes the effect table that the script from EffectTable.script relies on.
		EffectTable.write();
		Script s = EffectTable.script();
		Builtins.run(s, -371755115, 255, 128, 0); // colour
		Builtins.run(s, 2065786574, 50); // alpha %
		Builtins.run(s, 667238461, true); // additive
		Builtins.run(s, 123695623, 10, 20, 30, 40); // clip rect
		Builtins.run(s, -1759097887, 0, 0, 5, 5); // filled rect
		GameStage engine = Game.start(Builtins.run(s, -1042738811).ret()); // clip off
		// One update runs the script through to its end before anything is painted.
		engine.updateFrame();
		AdaEGL20 gl = new RecordingEgl();
		// Clears the log so that only calls made by paintFrame are checked.
		GlLog.calls.clear();
		engine.paintFrame(gl, false);
		// The colour 255,128,0 divided by 255 gives 1.0, 0.5019608, 0.0; alpha 50% gives 0.5; true
		// is the additive flag.
		String state = "state [1.0, 0.5019608, 0.0, 0.5] true";
		// In GL terms, 770 1 is SRC_ALPHA, ONE (additive) and 770 771 is SRC_ALPHA,
		// ONE_MINUS_SRC_ALPHA. 519 is ALWAYS and 514 is EQUAL, 6 is TRIANGLE_FAN, and 2960 is
		// STENCIL_TEST.
		assertEquals(asList("glBlendFunc 770 1",
				// the clip rect marks the stencil, with colour writes off
				"glStencilFunc 519 1 255", "glColorMask false false false false", state, "glDrawArrays 6 0 4",
				"glColorMask true true true true", "glStencilFunc 514 1 255",
				// the filled rect inside it
				state, "glDrawArrays 6 0 4",
				"glDisable 2960",
				// the overlay pass starts from alpha blending
				"glBlendFunc 770 771"),
				GlLog.only("glBlendFunc", "glStencilFunc", "glColorMask", "state", "glDrawArrays", "glDisable 2960"));
		// an overrun frame (paintFrame's flag) draws nothing
		GlLog.calls.clear();
		engine.paintFrame(gl, true);
		assertEquals(asList(), GlLog.only("glDraw"));
	}
}
