/*
 * Tests build the game's engine by constructing AdaContext on an activity that was only
 * instantiated, then read the GameStage back from the activity by reflection. Each start writes
 * edition.cs, config.cs and start.cs into the patch folder before construction, after clearing the
 * previous engine's scenes and the script cache. The activity is created once and reused, while
 * context and engine are replaced on every start.
 */
package testing;

import adapter.AdaContext;
import adapter.AdaResource;

import android.os.Environment;

import engine.ScriptRunner;

import game.GameStage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: the game's engine built the way the activity builds it (the game activity's
 * getAdaManager makes the GameStage inside AdaContext's constructor), but without the activity's
 * onCreate, so no game thread runs and a test drives updateFrame/paintFrame itself. Scripts go to
 * the patch folder (update/), which AdaResource reads first. edition.cs and config.cs default to the
 * plainest settings; start.cs is the test's.
 */
public final class Game {

    /**
     * Static, so these persist across tests; the activity is created once, and start replaces
     * context and engine.
     */
    public static com.zenravio.weapongirl.Application activity;
    public static AdaContext context;
    public static GameStage engine;

    /** edition.cs: logical screen 800x480 (up to 1280x720), 48 MB system and 16 MB video budget, 30 fps. */
    public static Script edition() {
        Script s = new Script().function("Main_0");
        setGlobal(s, "MaxScreenW", 1280);
        setGlobal(s, "MaxScreenH", 720);
        setGlobal(s, "MinScreenW", 800);
        setGlobal(s, "MinScreenH", 480);
        // The remaining values are written exactly as given; no units are applied here.
        setGlobal(s, "TotalMemory", 65536);
        setGlobal(s, "KeepMemory", 16384);
        setGlobal(s, "VideoMemory", 16384);
        setGlobal(s, "MusicMemory", 1024);
        setGlobal(s, "FramesPerSecond", 30);
        return s.ret();
    }

    public static Script setGlobal(Script s, String name, int value) {
        return s.global(name).num(value).put(-2);
    }

    /** A script whose Main_0 only returns. */
    public static Script empty() {
        return new Script().function("Main_0").ret();
    }

    /** Mounts external storage and points AdaResource at the app; returns the patch folder. */
    public static File init() {
        // Storage is mounted on every call, before AdaResource is initialised.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (activity == null) {
            // Only get() is called on the controller, so onCreate never runs.
            activity = Robolectric.buildActivity(com.zenravio.weapongirl.Application.class).get();
        }
        AdaResource.initialize(activity);
        // The patch folder is the base directory plus UpdateDirectory; it is not created here.
        return new File(AdaResource.getBaseDirectory() + AdaResource.UpdateDirectory);
    }

    /** Writes a file into the patch folder. */
    public static void put(String name, Script script) throws IOException {
        script.write(new File(init(), name));
    }

    /** Builds the engine with the default edition.cs and config.cs and the given start.cs. */
    public static GameStage start(Script start) throws Exception {
        // Defaults to the edition() globals and a config.cs whose Main_0 only returns.
        return start(edition(), empty(), start);
    }

    public static GameStage start(Script edition, Script config, Script start) throws Exception {
        if (engine != null) {
            // The previous engine's scenes are cleared before a new engine is built.
            engine.clearScenes(true);
        }
        // script tables are cached by name: a new start.cs must be read again
        ScriptRunner.clearCache();
        put("edition.cs", edition);
        put("config.cs", config);
        put("start.cs", start);
        // The scripts are already written at this point, because this constructor builds the
        // engine that reads them.
        context = new AdaContext(activity);
        // The field is declared on the base application class, so getDeclaredField has to be
        // called on that class rather than on the activity's own class.
        Field field = com.zenravio.s80.Application.class.getDeclaredField("gameManager");
        field.setAccessible(true);
        engine = (GameStage) field.get(activity);
        return engine;
    }
}
