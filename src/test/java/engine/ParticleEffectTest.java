/*
 * Writes a particle effect file, creates a timed element from it and draws it every frame at
 * 200,100. After a one-particle first frame, the frame rate is lowered to 5 so that the next frame
 * ages particles by 0.2 s. The test then checks the batch split, the oldest particle's data, and
 * the texture, buffer and position of each batch.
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
import testing.Drawables.Data;
import testing.Drawables.Draw;
import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class ParticleEffectTest {

	/**
	 * A timed element emits 288 particles a second rising at 30 a second; each frame they age by
	 * the frame time of the current FramesPerSecond (changed to 5 after the first frame, so 0.2 s
	 * later 58 are alive) and are drawn in batches of at most 56.
	 */
	@Test
	public void particlesAreEmittedAgeAndDrawInBatches() throws Exception {
		Drawables.sprite("hud", 16, 16, new int[][] { { 10, 12 } });
		// The effect uses the "hud" sprite, emits 288 a second and rises at 30 a second.
		new Data().i(100).u("hud").i(0, 0).f(16, 16).i(2).f(0, 0, 288, 0, 0, 1, 2, 1, 0, 0, 0).i(0, 0, 0)
				.f(30, 0, 0, 0, 0, 0, 2, 0, 2, 0, 1, 0, 1, 0).put("0007.pe");
		Script s = new Script().function("Main_0");
		set(s, "E", -950088683, "0007.pe");
		s.label("L");
		run(s, Drawables.OVERLAY, 0, "default");
		run(s, 81078050, "@E", 200, 100);
		run(s, Drawables.SLEEP);
		s.jump(16, "L");
		Game.start(s.ret());

		List<Draw> first = Drawables.frame().of("particles");
		assertEquals(1, first.size());
		// The first frame has emitted a single particle.
		assertEquals(1, first.get(0).cmd.particleCount);
		// At 5 frames a second the frame time is 0.2 s, and 288 * 0.2 = 57.6 new particles with
		// the first one give 58 alive.
		EngineSettings.setInt("FramesPerSecond", 5);
		List<Draw> d = Drawables.frame().of("particles");
		assertEquals(2, d.size());
		// The 58 particles split into a full batch of 56 and a batch of 2.
		assertEquals(56, d.get(0).cmd.particleCount);
		assertEquals(2, d.get(1).cmd.particleCount);
		float[] p = d.get(0).cmd.particleData;
		// The first particle has risen 30 * 0.2 = 6 in y.
		float[] oldest = { 0, 6, 0, 1, 0, 2, 1, 0 };
		for (int i = 0; i < 8; i++) assertEquals(oldest[i], p[i], 0.001f);
		for (Draw draw : d) {
			assertNotEquals(0, draw.cmd.texture);
			assertNotEquals(0, draw.cmd.positionBuffer);
			// Every batch is placed at the element's position of 200,100.
			assertEquals(200, draw.matrix.m03, 0.01f);
			assertEquals(100, draw.matrix.m13, 0.01f);
		}
	}
}
