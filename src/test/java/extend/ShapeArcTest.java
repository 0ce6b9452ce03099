/*
 * Draws a 90-degree arc outline through a script and checks the single captured shape draw. The
 * checks cover its point count, its first and last unit-circle points, and the matrix that places
 * and scales it.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.run;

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
public class ShapeArcTest {

	/** An arc outline of 90 degrees runs from its start angle (0 degrees) to 90 degrees. */
	@Test
	public void arcOutlineStartsAtItsStartAngle() throws Exception {
		Script s = new Script().function("Main_0");
		run(s, Drawables.OVERLAY, 0, "default");
		run(s, 1969938922, 100, 60, 50, 0, 90);
		Game.start(s.ret());
		List<Draw> d = Drawables.frame().of("shape");

		assertEquals(1, d.size());
		float[] p = d.get(0).points;
		// 91 points give one point per degree from 0 through 90 inclusive.
		assertEquals(91, d.get(0).count);
		// Points are on the unit circle: the first is (cos 0, sin 0) = (1, 0) and the last is (cos
		// 90, sin 90) = (0, 1). The matrix then moves the arc to x 100 and scales it by 50.
		assertEquals(1, p[0], 1e-6f);
		assertEquals(0, p[1], 1e-6f);
		assertEquals(0, p[p.length - 2], 1e-6f);
		assertEquals(1, p[p.length - 1], 1e-6f);
		assertEquals(100, d.get(0).matrix.m03, 0.001f);
		assertEquals(50, d.get(0).matrix.m00, 0.001f);
	}
}
