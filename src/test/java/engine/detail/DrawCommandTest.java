/*
 * Writes two binary assets with Drawables.Data, starts the engine with the effect table so the
 * default set is compiled, and inspects the GL log. Each producer draws once, then again after
 * another set was in use. Any bind it relies on from earlier state would then be missing from the
 * logged calls. A second test checks that a multiplicative mesh sets its own blend and restores
 * additive blending after drawing.
 */
package engine.detail;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.AdaEGL20;

import engine.ShaderManager;
import engine.Sprite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Drawables;
import testing.EffectTable;
import testing.Game;
import testing.GlLog;

/**
 * What the producers put in a DrawCommand is what ShaderRenderer binds and draws: a sprite
 * "pic" (4x4 ETC1 with an alpha texture, two 2x2 quads) and a mesh "tri" (one triangle textured
 * with "pic"), drawn with the engine's default shader set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlLog.class)
public class DrawCommandTest {

	private AdaEGL20 gl;

	@Before
	public void start() throws Exception {
		EffectTable.write();
		// sprite: ETC1 colour and alpha blocks, quads at x 0 and 2
		new Drawables.Data().i(110).b(new int[17]).s(0).z(true, false).s(2, 0, 0).s(0, 0, 2, 2, 2, 0, 2, 2).i(4, 4, 0)
				.put("pic");
		// Appends 16 zero bytes, gzip-compressed, after the sprite header: one 8-byte ETC1 block
		// for colour and one for alpha.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (GZIPOutputStream pixels = new GZIPOutputStream(zip)) {
			pixels.write(new byte[16]);
		}
		Files.write(new File(Game.init(), "pic").toPath(), zip.toByteArray(), StandardOpenOption.APPEND);
		// mesh: not packed; alpha tested, double sided, unlit; centre, radius, position offset/scale;
		// 3 positions, no normals, uv offset/scale, 3 uvs, no weights, 1 triangle; one submesh
		// (texture 0, triangles 0..1, no bones); no packed shorts
		new Drawables.Data().i(120).z(false, true, true, true).f(0, 0, 0, 10, 0, 1, 0, 1, 0, 1)
				.i(3).s(0, 0, 0, 1, 0, 0, 0, 1, 0).i(0).f(0, 1, 0, 1).i(3).s(0, 0, 1, 0, 0, 1).i(0)
				.i(1).s(0, 1, 2).i(1, 0, 0, 1).s(0).i(0).put("tri");
		gl = new AdaEGL20(800, 480);
		Game.start(EffectTable.script().ret()).updateFrame();
		// Painting one frame first compiles the shader sets before any producer draws.
		Game.engine.paintFrame(gl, false);
	}

	/** Draws, then draws again after another shader set was in use, and gives the GL calls of that draw. */
	private List<String> secondDraw(Runnable draw) {
		// The first draw does all one-time work, so only the second draw is measured.
		draw.run();
		// "bright" is never drawn with; selecting it and then "default" again forces the default
		// program to be set up anew.
		ShaderManager.select("bright");
		ShaderManager.select("default");
		GlLog.calls.clear();
		draw.run();
		return GlLog.only("glBind", "glDraw");
	}

	@Test
	public void producersBindTheirOwnBuffersAndTextures() {
		List<String> sprite = secondDraw(() -> Sprite.load("pic").drawQuad(gl, 1));
		// Mode 4 (GL_TRIANGLES), 6 unsigned-short indices at offset 8: the second quad, part 1.
		assertEquals("glDrawElements 6 4 5123 8", sprite.get(5));
		Mesh tri = new Mesh("tri");
		List<String> mesh = secondDraw(() -> tri.drawWithBlend(gl, null, new String[] { "pic" }, false));
		assertEquals("glDrawElements 4 3 5123 0", mesh.get(5));
		for (List<String> calls : asList(sprite, mesh)) {
			// Five binds and one draw each, and no bind to 0, so every buffer and texture comes
			// from the producer itself.
			assertEquals(6, calls.size());
			for (String bind : calls.subList(0, 5))
				assertTrue(bind, !bind.endsWith(" 0"));
		}
	}

	@Test
	public void multiplicativeMeshKeepsItsBlendWhileAdditiveModeIsOn() {
		// Additive blending is switched on before the multiplicative mesh draws.
		gl.setAddBlend(true);
		GlLog.calls.clear();
		new Mesh("tri").drawWithBlend(gl, null, new String[] { "pic" }, true);
		List<String> calls = GlLog.only("glBlendFunc", "glDraw");
		int draw = calls.indexOf("glDrawElements 4 3 5123 0");
		// The mesh draws with GL_DST_COLOR, GL_ZERO; afterwards GL_SRC_ALPHA, GL_ONE comes back
		// and the additive flag still reads true.
		assertEquals("glBlendFunc 774 768", calls.get(draw - 1));
		assertEquals("glBlendFunc 770 1", calls.get(calls.size() - 1));
		assertTrue(gl.isAddBlend());
	}
}
