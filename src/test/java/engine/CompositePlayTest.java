/*
 * Builds a composite animation file by hand and checks how an element made from it is drawn and
 * what it reports. The helpers append key records and track tables to a Data builder in file
 * order. The script creates the element, reads its length, its frame data and a picked value, and
 * then loops once per frame, drawing the element at 200,100 and reading its position. Each of two
 * frames is checked for child placement, parts, opacity and the position counter.
 */
package engine;

import static org.junit.Assert.assertEquals;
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
public class CompositePlayTest {

	/** A key record: start, kind, file, part, translation, scale, rotation, opacity, shift, tangents, curve. */
	private static float[] key(int kind, int part, float tx, float ty, float opacity, int tangents) {
		// Holds 17 floats: translation x,y,z at 4–6, scale 1,1,1 at 7–9, rotation 0 at 10–12,
		// opacity at 13, shift at 14, tangents at 15 and curve -1 at 16.
		return new float[] { 0, kind, 0, part, tx, ty, 0, 1, 1, 1, 0, 0, 0, opacity, 0, tangents, -1 };
	}

	private static void action(Data d, int[] trackA, int[] trackC) throws Exception {
		// Writes an action's header tables in the order the file format expects: track A, an empty
		// table, track C, then empty float and short tables.
		d.shorts(trackA).shorts().shorts(trackC).floats().shorts();
	}

	private static void end(Data d, int loopLength) throws Exception {
		// Closes an action with its loop length followed by fixed empty trailing fields.
		d.s(loopLength).z(false, false).s(0).z(false).f(0, 0, 0, 0, 0).s(0);
	}

	/**
	 * A composite element's action draws its children (a sprite part moving by its channel's rate of
	 * 5 per frame, and a nested action at half opacity); length, position and the two frame-data
	 * read-outs come from the action.
	 */
	@Test
	public void compositeActionDrawsChildrenAndReadsOut() throws Exception {
		// Six equal parts for the "hud" sprite, so that part indices 3 and 5 exist.
		int[][] sizes = new int[6][];
		for (int i = 0; i < 6; i++) sizes[i] = new int[] { 10, 12 };
		Drawables.sprite("hud", 64, 16, sizes);
		Data d = new Data().i(100).names().names().names().names("hud").s(2);
		// The top action has two children, listed next.
		action(d, new int[] { 2, 7, 8, 1 << 5 | 2, 9, 10 }, new int[] { 1, 1, 2, 3, 4, 5, 6, 7 });
		// The first child draws sprite part 3 at offset 10,20 with full opacity, and the leading 5
		// in its channel floats is the per-frame rate checked below.
		d.s(2).z(false).s(4).s(1).f(key(4, 3, 10, 20, 1, 0)).floats(new float[] { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }).floats().shorts().b(0);
		// The second child plays the nested action (part 1) at opacity 0.5.
		d.z(false).s(1).s(1).f(key(0, 1, 0, 0, 0.5f, -1)).floats().floats().shorts().b(0);
		end(d, 4);
		action(d, new int[0], new int[0]);
		// The nested action has a single child that draws sprite part 5.
		d.s(1).z(false).s(1).s(1).f(key(4, 5, 0, 0, 1, -1)).floats().floats().shorts().b(0);
		end(d, 1);
		// Saved under "box", the name the script loads into E.
		d.put("box");
		Script s = new Script().function("Main_0");
		set(s, "E", -2055969700, "box", 0);
		set(s, "L", -816500179, "@E");
		set(s, "A", -61787978, "@E", 0, 1);
		s.global("A1").str("A").num(1).num(2).get(-2).put(-2);
		set(s, "C", 305246605, "@E");
		s.label("L");
		run(s, Drawables.OVERLAY, 0, "default");
		run(s, 81078050, "@E", 200, 100);
		set(s, "P", 271926859, "@E");
		run(s, Drawables.SLEEP);
		// Jumping back to L redraws the element and refreshes P every frame, since SLEEP ends each
		// pass.
		s.jump(16, "L");
		Game.start(s.ret());

		for (int frame = 0; frame < 2; frame++) {
			List<Draw> draws = Drawables.frame().of("sprite");
			assertEquals(2, draws.size());
			// Each part takes 8 indices in the shared index buffer, so part 3 starts at 24 and
			// part 5 at 40.
			assertEquals(3 * 8, draws.get(0).cmd.indexOffset);
			// The key offset 10,20 plus the element position 200,100 gives 210,120, and the
			// channel adds 5 per frame: 210 in frame 0 and 215 in frame 1.
			assertEquals(210 + 5 * frame, draws.get(0).matrix.m03, 0.01f);
			assertEquals(120, draws.get(0).matrix.m13, 0.01f);
			assertEquals(1, draws.get(0).color[3], 0.001f);
			assertEquals(5 * 8, draws.get(1).cmd.indexOffset);
			// The nested child's key has no translation, so it sits at the element's x of 200.
			assertEquals(200, draws.get(1).matrix.m03, 0.01f);
			assertEquals(0.5f, draws.get(1).color[3], 0.001f);
			assertEquals(frame + 1, EngineSettings.getInt("P"));
		}
		assertEquals(400, EngineSettings.getInt("L"));
		assertEquals(10, EngineSettings.getInt("A1"));
		common.ObjectList c = ScriptRunner.getGlobal("C").getArrayList();
		// C holds the values 1 to 7, which follow the leading 1 in track C.
		assertEquals(7, c.size());
		for (int i = 0; i < 7; i++) assertEquals(i + 1, ((engine.detail.Variant) c.get(i)).getNumber());
	}
}
