/*
 * Builds a small skinned module (skeleton, mesh and module files) before each test and drives it
 * through scripts that create model elements and draw them. The tests check the bone matrices and
 * GPU handles reaching each frame's skeleton draw, and that the mesh file is closed once loaded.
 * They also check that a clip's length does not depend on how it was chosen, that deferred
 * translucent models keep their own texture remaps, and that a translucent model in an overlay is
 * still drawn. A last test checks that a navigation mesh charges the system budget only once and
 * returns the charge when video memory is destroyed.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

import engine.detail.DrawCommand;

import extend.NavMesh;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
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
public class ModelDrawTest {

	/**
	 * Module "hero.mod": skeleton "hero.sk" (clip 0 of 10 looping frames; joint 0 moves x from 0 to
	 * 10, joint 1 hangs 5 above it and holds z 3 with a single key), mesh "hero.msh" (one triangle
	 * on bones 0 and 1, texture slot 0 = the module's name "skin"). Scripts are cached by name, so
	 * each test's start.cs is read afresh.
	 */
	@Before
	public void files() throws Exception {
		// "skin" is the module's texture name, and "red" and "blue" are the remap targets.
		for (String name : new String[] { "skin", "red", "blue" })
			Drawables.sprite(name, 16, 16, new int[][] { { 10, 12 } });
		new Data().i(120).z(false).s(1).shorts().shorts().shorts().shorts().s(0, 10).z(true).s(2)
				.s(-1).f(0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1).s(2, 0, 0, 0, 0, 10, 10, 0, 0).s(0)
				.s(0).f(0, 5, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1).s(1, 0, 0, 0, 3).s(0).f(1).put("hero.sk");
		new Data().i(120).z(false).z(false, false, false).f(0, 0, 0, 100).f(0, 1, 0, 1, 0, 1)
				.i(3).s(0, 0, 0, 10, 0, 0, 0, 10, 0).i(0).f(0, 1, 0, 1).i(3).s(0, 0, 1, 0, 0, 1)
				.i(3).b(0, 100, 1, 0, 0, 100, 1, 0, 1, 100, 0, 0).i(1).s(0, 1, 2)
				.i(1).i(0, 0, 1).s(2).b(0, 1).i(0).put("hero.msh");
		// The module refers to both files by name and lists "skin" as texture name 0.
		new Data().i(120).z(true).u("hero.sk").z(true).u("hero.msh").names("skin").put("hero.mod");
	}

	/** A skinned model element: each frame the pose's bone matrices reach the skinned draw. */
	@Test
	public void skinnedModelPoseReachesTheDraw() throws Exception {
		Script s = new Script().function("Main_0");
		set(s, "E", 1532187900, "hero.mod", 0);
		s.label("L");
		run(s, Drawables.OVERLAY, 0, "default");
		run(s, 81078050, "@E", 0, 0);
		run(s, Drawables.SLEEP);
		// Jumping back to L redraws the element every frame, so the pose advances between checks.
		s.jump(16, "L");
		Game.start(s.ret());

		for (int frame = 0; frame < 3; frame++) {
			List<Draw> d = Drawables.frame().of("skeleton");
			assertEquals(1, d.size());
			DrawCommand c = d.get(0).cmd;
			// Texture slot 0 resolves to the "skin" sprite's texture.
			assertEquals(Sprite.load("skin").getTexture(Drawables.gl), c.texture);
			assertNotEquals(0, c.positionBuffer);
			assertNotEquals(0, c.texCoordBuffer);
			assertNotEquals(0, c.boneBuffer);
			assertNotEquals(0, c.indexBuffer);
			// A single triangle gives 3 indices, and the two bones give 2 map entries and 2
			// matrices.
			assertEquals(3, c.indexCount);
			assertEquals(2, c.skeletonMapCount);
			assertEquals(2, c.skeletonMatrixCount);
			float[] m = c.skeletonMatrices;
			// Joint 0 moves x from 0 to 10 over 10 frames, so x equals the frame number. Joint 1
			// follows it and also keeps z at 3.
			float[] moved = { frame, 0, 0, frame, 0, 3 };
			for (int i = 0; i < 3; i++) {
				// Matrices are 4x4 column-major and stored one after another, so bone 0's
				// translation is at 12–14 and bone 1's at 28–30.
				assertEquals(moved[i], m[12 + i], 0.001f);
				assertEquals(moved[3 + i], m[16 + 12 + i], 0.001f);
			}
		}
		// the mesh file is closed once its buffers are uploaded
		assertEquals(0, openHandles("hero.msh"));
	}

	/** This process's open file handles on a file of that name. */
	private static int openHandles(String name) throws IOException {
		int n = 0;
		// Entries in /proc/self/fd are links to open files, and the canonical path resolves each
		// one. This lookup only works on Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().endsWith("/" + name)) n++;
		return n;
	}

	/** A model element's clip has one length, whether set at the start or switched to with a blend. */
	@Test
	public void clipLengthIsTheSameSetOrBlendedTo() throws Exception {
		Script s = new Script().function("Main_0");
		set(s, "E", 1532187900, "hero.mod", 0);
		set(s, "Set", -816500179, "@E");
		// Switches the clip with a blend, and the length is read again afterwards.
		run(s, 1647024291, "@E", 0, 5);
		set(s, "Blended", -816500179, "@E");
		Game.start(s.ret()).updateFrame();
		// Compares the string forms, so the two read-outs must match exactly.
		assertEquals(ScriptRunner.getGlobal("Set").toString(), ScriptRunner.getGlobal("Blended").toString());
	}

	/**
	 * Two translucent models in a scene layer are deferred to the end of the camera's batch, each
	 * with its own remapped texture names ("skin" to "red" and to "blue").
	 */
	@Test
	public void deferredModelsKeepTheirOwnTextureRemaps() throws Exception {
		Script s = new Script().function("Main_0");
		for (String c : new String[] { "red", "blue" }) {
			set(s, c, 1532187900, "hero.mod", 0);
			set(s, "M", 414138742, null, "skin", c, null, null, null);
			run(s, -1700757820, "@" + c, "@M");
		}
		s.label("L");
		run(s, 1037696393, 10, 10000);
		// Alpha 50 makes both models translucent, which defers them.
		run(s, 2065786574, 50);
		run(s, 1052606391, "@red");
		run(s, 1052606391, "@blue");
		run(s, Drawables.SLEEP);
		s.jump(16, "L");
		Game.start(s.ret());

		List<Draw> d = Drawables.frame().of("skeleton");
		assertEquals(2, d.size());
		int red = Sprite.load("red").getTexture(Drawables.gl);
		int blue = Sprite.load("blue").getTexture(Drawables.gl);
		// The order of deferred draws is not checked, so the textures are compared as a sum and as
		// being distinct.
		assertEquals(red + blue, d.get(0).cmd.texture + d.get(1).cmd.texture);
		assertNotEquals(d.get(0).cmd.texture, d.get(1).cmd.texture);
	}

	/** A translucent model in the last overlay layer is drawn in its own frame. */
	@Test
	public void translucentModelInAnOverlayIsDrawn() throws Exception {
		Script s = new Script().function("Main_0");
		set(s, "E", 1532187900, "hero.mod", 0);
		s.label("L");
		// Overlay layer 2 is the last overlay layer.
		run(s, Drawables.OVERLAY, 2, "default");
		run(s, 2065786574, 50);
		run(s, 81078050, "@E", 0, 0);
		run(s, Drawables.SLEEP);
		s.jump(16, "L");
		Game.start(s.ret());

		assertEquals(1, Drawables.frame().of("skeleton").size());
	}

	/**
	 * A navigation mesh (an optimized mesh) is charged to the system budget once, whether it is
	 * preloaded with its module (and returned when the video memory is cleared) or put in use.
	 */
	@Test
	public void navMeshIsChargedOnceAndReturnedOnRelease() throws Exception {
		// The 400 and 100 shorts make 1,000 bytes, the amount charged below.
		new Data().i(120).z(true).shorts().shorts(new int[400]).shorts(new int[100]).f(0, 0, 0, 0).put("nav.msh");
		new Data().i(120).z(false).z(true).u("nav.msh").names().put("nav.mod");
		Game.start(Game.empty());
		ResourceModule module = ResourceModule.obtain("nav.mod");
		// Destroying the GL state first drops anything the module already charged, so "before" is
		// measured without it.
		Game.engine.destroyEGL(Drawables.gl);
		int before = MemoryBudget.getAvailable();
		module.prepare(Drawables.gl);
		assertEquals(before - 1000, MemoryBudget.getAvailable());
		Game.engine.destroyEGL(Drawables.gl);
		// Destroying video memory returns the mesh's charge.
		assertEquals(before, MemoryBudget.getAvailable());
		NavMesh.loadMesh("nav.mod");
		// Loading the mesh for use charges it again, once.
		assertEquals(before - 1000, MemoryBudget.getAvailable());
	}
}
