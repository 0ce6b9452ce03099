/*
 * Writes a one-frame binary animation into the game folder, loads it through the scene script, and
 * attaches a decoration whose callback Deco_1 reads the piece's scale, move and turn back into
 * globals. The test registers the "default" shader and sets the point list before the first frame,
 * because the script only runs on updateFrame. The asserts check the read-back values in logical
 * units.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static testing.Builtins.run;
import static testing.Builtins.set;

import adapter.AdaEGL20;

import engine.detail.ShaderRenderer;

import game.GameStage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.Game;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class SceneMatrixTest {

    /** An animation of one frame whose key draws piece "hair" moved by (30, 40), turned 90 degrees and scaled 2. */
    static void animation(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x96);
        out.writeShort(1);
        out.writeUTF("hair");
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeBoolean(false);
        out.writeShort(1);
        out.writeShort(1);
        // Among these floats are the move (30, 40), the scale (2, 2) and the turn of 90 named in
        // the javadoc; the asserts expect them back as [30,40,0], [200,200,100] and [0,0,90].
        for (float f : new float[] {0, 1, 1, 0, 30, 40, 2, 2, 90, 1, 0, -1, -1}) out.writeFloat(f);
        out.writeLong(0);
        out.writeByte(0);
        out.writeBoolean(false);
        out.writeShort(1);
        out.writeBoolean(false);
        // Game.init() gives the game folder that the script's load of "deco.an" reads, so the file
        // must be written before Game.start.
        Files.write(new File(Game.init(), name).toPath(), bytes.toByteArray());
    }

    @Test
    public void matricesReadBackIntoTheScript() throws Exception {
        animation("deco.an");
        Script s = new Script().function("Main_0");
        set(s, "E", -1478424481, "deco.an", 0);
        set(s, "R", 414138742, null, "hair", null, 0, "Deco_1", null);
        run(s, -1700757820, "@E", "@R");
        run(s, -1927375778, 0, "ui");
        run(s, 1052606391, "@E");
        run(s, -1840651902, 30, 0, 40);
        run(s, -830941865, true, "@Pt");
        // the scene runner stays alive, so render callbacks reach it
        run(s.label("wait"), 1252859529).jump(16, "wait");
        // Deco_1 keeps its one argument in local 0 and passes it to the three read-back calls,
        // whose "&" names are the globals the asserts read.
        s.function("Deco_1").store(0);
        set(s, "M", 1655149287);
        run(s, -1347213752, "@M", "&Scale", 0);
        run(s, -453520785, "@M", "&Move", 0);
        run(s, -371987544, "@M", "&Turn", 0);
        s.nul().ret();
        GameStage engine = Game.start(s);
        // The shader mode and the "default" renderer must be set up before paintFrame, which draws
        // the decoration through that shader.
        ShaderManager.setMode(EngineSettings.getInt("Quality"));
        ShaderManager.register("default", new ShaderRenderer() {
            public String getName() {
                return "default";
            }
        });
        common.ObjectList point = new common.ObjectList();
        for (int i = 0; i < 3; i++) point.add(new engine.detail.Variant());
        // Pt must hold a three-item list before the first frame, since the earlier "@Pt" call
        // passes this list to be filled in place during render.
        ScriptRunner.setGlobal("Pt", new engine.detail.Variant(point));
        engine.updateFrame();
        engine.paintFrame(new AdaEGL20(320, 470), false);
        // logical units in the overlay pass (the screen scale, 0.6, divided out)
        assertEquals("[200,200,100]", ScriptRunner.getGlobal("Scale").toString());
        assertEquals("[30,40,0]", ScriptRunner.getGlobal("Move").toString());
        assertEquals("[0,0,90]", ScriptRunner.getGlobal("Turn").toString());
        // SceneScript's point data: the model's x and z in pixels and its y scale in percent
        assertEquals("[18,40,60]", ScriptRunner.getGlobal("Pt").toString());
    }
}
