/*
 * Runs a script that lays out marked-up text, passes its link run to a script decoration function
 * and draws the result. It then checks the line counts, the arguments the decoration received and
 * where each text run was drawn. The script leaves its results in globals, and the assertions read
 * them after Game.start has run the frame.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

import engine.FontRenderer;
import engine.ScriptRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testing.Drawables;
import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RichTextScriptTest {

    @Test
    public void markedUpTextLaysOutInLinesAndRendersWithItsLink() throws Exception {
        Script s = new Script().function("Main_0");
        run(s, 1158881376, 20, 128, 128, 64);
        set(s, "T", -1135134035, "Hello $E00link$E00$Nnext", 400, 24, 20, 20, 1);
        set(s, "Lines", 1343431209, "@T");
        set(s, "P", -1135134035, "5$", 400, 24, 20, 20, 1);
        set(s, "PriceLines", 1343431209, "@P");
        run(s, 699183305, "@T", "v", "Deco_1", null);
        run(s, Drawables.OVERLAY, 0, "ui");
        run(s, -73412601, "@T", 0, -1, 100, 100);
        // The script sleeps and jumps back to its label, so Main_0 never returns and the scene
        // stays live while the drawn frame is captured.
        run(s.label("wait"), Drawables.SLEEP).jump(16, "wait");
        // Deco_1 keeps the list it is handed in the global Link and returns null, so the test can
        // inspect exactly what the layout passed for the link run.
        s.function("Deco_1").store(0).global("Link").load(0).put(-2).nul().ret();
        Game.start(s);
        List<Drawables.Draw> d = Drawables.frame().of("text");
        FontRenderer font = FontRenderer.getInstance();

        assertEquals(2, ScriptRunner.getGlobal("Lines").getNumber());
        // a '$' that ends the text is no command
        assertEquals(1, ScriptRunner.getGlobal("PriceLines").getNumber());
        // the link decoration gets [line * 100 + entry, link value, link number, run width]
        assertEquals("[4,v,0," + (int) font.measureText("link") + "]", ScriptRunner.getGlobal("Link").toString());
        // Three text draws are expected: "Hello ", the link and "next". Index 1 is the link, which
        // starts after the width of "Hello " on the first line at y 100. Index 2 is "next", back
        // at x 100 and one 24-unit line height lower, at y 124.
        assertEquals(3, d.size());
        assertEquals(100 + (int) font.measureText("Hello "), d.get(1).matrix.m03, 0.001f);
        assertEquals(100, d.get(1).matrix.m13, 0.001f);
        assertEquals(100, d.get(2).matrix.m03, 0.001f);
        assertEquals(100 + 24, d.get(2).matrix.m13, 0.001f);
    }
}
