/*
 * Checks touch picking two ways. A script loop places a sphere target each frame and picks after a
 * paint. A direct test builds targets with Camera, PickTarget and TouchEventQueue and checks that
 * the nearest hit wins.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import adapter.AdaEGL20;

import engine.EngineSettings;

import game.GameStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Builtins;
import testing.EffectTable;
import testing.Game;
import testing.Script;

/**
 * Picking a 3D target by touch, as a script asks for it: the scene camera at (0,0,100) looking at
 * the origin (fov 35, near 10, far 10000), a sphere target of radius 5 placed at (20,10,0), which
 * an 800x480 screen (logical size too, so the fov is not widened) draws at pixel (552.24, 163.88).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class PickTargetTest {

	/** Places target 7 each frame until it is picked; P is the id picked in the frame after a paint. */
	private static GameStage scene() throws Exception {
		EffectTable.write();
		Script s = Builtins.set(EffectTable.script(), "T", 537897587, 7, 5).label("frame"); // sphere target
		Builtins.run(s, 2036838439, 0, 0, 100, 0, 0, 0); // camera eye, centre
		Builtins.run(s, -1840651902, 20, 10, 0); // translate
		Builtins.run(s, -1146323782, "@T"); // place
		Builtins.run(s, 1252859529); // next frame
		Builtins.set(s, "P", 69312342).jump(16, "frame"); // pick
		GameStage engine = Game.start(s.ret());
		engine.updateFrame();
		return engine;
	}

	/**
	 * The press comes first, the paint records where the target projects, and the update lets the
	 * script pick.
	 */
	private static int pickAt(GameStage engine, AdaEGL20 gl, int x, int y) {
		engine.pointerPressed(x, y);
		engine.paintFrame(gl, false);
		engine.updateFrame();
		return EngineSettings.getInt("P");
	}

	@Test
	public void touchAtTheProjectedPixelPicksTheTarget() throws Exception {
		GameStage engine = scene();
		AdaEGL20 gl = new AdaEGL20(800, 480);
		// (552, 164) rounds the projected (552.24, 163.88); (300, 300) hits nothing and yields 0.
		assertEquals(7, pickAt(engine, gl, 552, 164));
		assertEquals(0, pickAt(engine, gl, 300, 300));
	}

	@Test
	public void theNearestTargetUnderTheTouchWinsWhateverItsShapeOrOrder() {
		AdaEGL20 gl = new AdaEGL20(800, 480);
		Camera camera = new Camera();
		camera.setLookAt(0, 0, 100, 0, 0, 0);
		camera.apply(gl);
		// Targets are held statically, so any left by earlier tests must be cleared first.
		PickTarget.clearAll();
		// a sphere twice as far along the same ray, placed first; then a box of half-size 5
		PickTarget far = new PickTarget(1, 0, 0, 0, 5);
		PickTarget near = new PickTarget(2, 0, 0, 0, 5, 5, 5);
		// From the eye at (0,0,100), the far centre is (40,20,-200) away, twice the near's
		// (20,10,-100), on the same ray.
		far.place(gl, 40, 20, -100);
		near.place(gl, 20, 10, 0);
		engine.TouchEventQueue.enqueue(552, 164, 1);
		// The touch reaches picking only when the queue is dispatched, not when it is enqueued.
		engine.TouchEventQueue.dispatch();
		assertSame(near, PickTarget.pickNearest());
	}
}
