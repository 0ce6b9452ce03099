/*
 * Checks how shader sets get registered, compiled and switched, against a shadowed GL that logs
 * every call as a string. A quality setting read on the first frame decides which effect-table
 * sets exist. A set compiles its program only when something is first drawn with it, and switching
 * sets rebinds that program. Each phase clears GlLog and then filters it by call name. The second
 * test drives a bare ShaderRenderer subclass to check which textures each draw binds.
 */
package engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import adapter.AdaEGL20;

import engine.detail.DrawCommand;
import engine.detail.ShaderRenderer;

import extend.ShapeDrawer;

import game.GameStage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.EffectTable;
import testing.Game;
import testing.GlLog;

/**
 * The shader sets the first paint registers from the effect table (testing.EffectTable: default
 * programs from s/m/q sources, ext9's shape from e), compiled on first use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlLog.class)
public class ShaderSetTest {

	/**
	 * Every call is one draw through the current set; the four calls below give the four
	 * glDrawArrays asserted later.
	 */
	private static void rect(AdaEGL20 gl) {
		ShapeDrawer.drawRect(gl, 0, 0, 10, 10, 6);
	}

	@Test
	public void qualityRegistersItsSetThatCompilesOnceAndIsReplacedOnChange() throws Exception {
		EffectTable.write();
		GameStage engine = Game.start(EffectTable.script().ret());
		// the activity sets it from the CPU
		EngineSettings.setInt("Quality", 0);
		engine.updateFrame();
		AdaEGL20 gl = new AdaEGL20(800, 480);
		engine.paintFrame(gl, false);
		// Quality 0 was set before the first update and paint, so mode 0 is what the first frame
		// registered.
		assertEquals(0, ShaderManager.getMode());

		// Cleared here so only the compiles and draws of the selections below are counted.
		GlLog.calls.clear();
		// "gray" is selected but never drawn with, so its sources never appear in the asserted
		// shader-source list.
		ShaderManager.select("gray");
		ShaderManager.select("ext9");
		rect(gl);
		// A second draw with the same set adds no shader source, so a program compiles once per
		// set.
		rect(gl);
		ShaderManager.select("default");
		rect(gl);
		ShaderManager.select("ext9");
		rect(gl);
		// The order follows first use: e at the first ext9 draw, then s at the default draw, and
		// nothing more when ext9 returns.
		assertEquals(asList("glShaderSource // e.vs", "glShaderSource // e.fs", "glShaderSource // s.vs",
				"glShaderSource // s.fs"), GlLog.only("glShaderSource"));
		assertEquals(4, GlLog.only("glDrawArrays").size());
		// each new program reads the colour texture on unit 0 and the alpha texture on unit 1
		assertEquals(asList("glUniform1i uni_Texture 0", "glUniform1i uni_AlphaTexture 1", "glUniform1i uni_Texture 0",
				"glUniform1i uni_AlphaTexture 1"), GlLog.only("glUniform1i"));
		// back on ext9 after the default set drew: its own program again
		List<String> used = GlLog.only("glUseProgram");
		// Four draws but three program switches: the repeated ext9 draw keeps the program already
		// in use.
		assertEquals(3, used.size());
		assertEquals(used.get(0), used.get(2));
		assertNotEquals(used.get(0), used.get(1));

		GlLog.calls.clear();
		// Changing quality replaces the registered sets, so both compiled programs are deleted and
		// the next draw compiles s again.
		EngineSettings.setInt("Quality", 1);
		engine.updateFrame();
		engine.paintFrame(gl, false);
		assertEquals(2, GlLog.only("glDeleteProgram").size());
		assertEquals("outline", ShaderManager.getCurrent().getName());
		rect(gl);
		assertEquals(asList("glShaderSource // s.vs", "glShaderSource // s.fs"), GlLog.only("glShaderSource"));
	}

	/** Draws of one colour texture with different alpha textures each bind their own alpha texture. */
	@Test
	public void drawsBindTheirOwnAlphaTexture() {
		// An empty selectShader keeps program calls out of the log, leaving only texture work.
		ShaderRenderer shader = new ShaderRenderer() {
			public String getName() {
				return "two";
			}

			protected void selectShader(AdaEGL20 gl, int type, boolean hasAlphaTexture) {
			}
		};
		AdaEGL20 gl = new AdaEGL20(800, 480);
		DrawCommand c = new DrawCommand();
		c.texture = 5;
		GlLog.calls.clear();
		// Both draws use colour texture 5, but the second still binds alpha 7 on GL_TEXTURE_2D
		// (3553) rather than keeping 6.
		for (int alpha : new int[] { 6, 7 }) {
			c.secondTexture = alpha;
			shader.drawQuadrangle(gl, c, true);
		}
		List<String> binds = GlLog.only("glBindTexture");
		assertEquals("glBindTexture 3553 7", binds.get(binds.size() - 1));
	}
}
