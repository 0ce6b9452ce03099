/*
 * Builds small scripts with testing.Script, runs them for a frame through the game activity or the
 * emulator entrance, and checks the globals they filled. In these scripts, set stores a built-in's
 * answer in a named global and run calls a built-in for its effect. ScriptRunner's cache is
 * cleared before each test so that scripts are not reused across tests. Every test calls Game.init
 * before its script starts.
 */
package com.zenravio.s80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Builtins.run;
import static testing.Builtins.set;

import adapter.AdaContext;
import adapter.AdaResource;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.downjoy.Downjoy;
import com.downjoy.LoginInfo;

import common.ObjectList;

import emulator.Emulator;

import engine.EngineSettings;
import engine.ScriptRunner;
import engine.detail.Variant;

import game.GameStage;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import testing.Game;
import testing.Script;

/** Scripts asking the game activity (and the emulator entrance) for host answers and platform actions. */
@RunWith(RobolectricTestRunner.class)
public class HostAnswersTest {

    @Before
    public void freshScripts() {
        ScriptRunner.clearCache();
    }

    private static String text(String global) {
        return ScriptRunner.getGlobal(global).getString();
    }

    private static int number(String global) {
        return ScriptRunner.getGlobal(global).getNumber();
    }

    @Test
    public void theGameActivityAnswersScripts() throws Exception {
        // A connected Wi-Fi network gives the script's network query something to report; it reads
        // back as 2 below.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // Robolectric leaves the name out
        Game.init();
        // Set after Game.init, because the connectivity service is looked up from the activity
        // that init creates.
        shadowOf((ConnectivityManager) Game.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Script s = new Script().function("Main_0");
        set(s, "Net", -2031559549);
        set(s, "Device", 472058909);
        run(s, 357096402, "mine.dat");
        set(s, "Id1", 491580797);
        set(s, "Id2", 491580797);
        run(s, 142479327, "n", 42);
        run(s, 484543176);
        set(s, "Mac", 1958493066);
        set(s, "Cpu", -1257113030);
        set(s, "Lang", 2142093539);
        set(s, "Five", 44414001);
        set(s, "Empty", -849777381);
        run(s, 2054217684, 3, "release", true, "main");
        set(s, "Mode", 1482933689);
        // One frame runs the whole Main_0 body, so every global asserted below is filled before
        // the assertions run.
        Game.start(s.ret()).updateFrame();

        assertEquals(2, number("Net"));
        assertEquals("000000000000000", text("Device"));
        // 36 characters is the length of a hyphenated UUID, and both id queries must return the
        // same value.
        assertEquals(36, text("Id1").length());
        assertEquals(text("Id1"), text("Id2"));
        // the script's own save file stayed selected around the id
        assertTrue(new File(AdaResource.getBaseDirectory(), "mine.dat").exists());
        assertTrue(text("Mac").matches("([0-9a-f]{2}-){5}[0-9a-f]{2}"));
        assertEquals(1, number("Cpu")); // no cpufreq here: the higher level
        assertEquals("en", text("Lang"));
        assertEquals(5, number("Five"));
        assertEquals("", text("Empty"));
        assertEquals(2, number("Mode"));
    }

    @Test
    public void aScriptLogsInThroughThePlatformAndReadsStateAndResult() throws Exception {
        Game.init();
        Game.activity.initModule();
        // Queues a login answer before the script asks, so the request made in the first frame has
        // an answer waiting.
        Downjoy.getInstance().answerLogin(2000, new LoginInfo("u1", "t1"));
        Script s = new Script().function("Main_0");
        set(s, "Before", -542156326);
        run(s, -65120089, "Login", null);
        run(s, 1252859529);
        set(s, "State", -1626702538);
        set(s, "Result", -542156326);
        GameStage engine = Game.start(s.ret());
        engine.updateFrame();
        // After the first frame the Before global holds an empty list, because the answer has not
        // reached the script yet.
        assertEquals(0, ScriptRunner.getGlobal("Before").getArrayList().size());
        // the agent runs on the UI thread; the script reads the answer in the next frame
        shadowOf(Looper.getMainLooper()).idle();
        // The second frame sees the answer delivered on the main looper: State becomes 2 and
        // Result holds the strings u1 and t1.
        engine.updateFrame();
        assertEquals(2, number("State"));
        ObjectList result = ScriptRunner.getGlobal("Result").getArrayList();
        assertEquals("u1", ((Variant) result.get(0)).getString());
        assertEquals("t1", ((Variant) result.get(1)).getString());
    }

    @Test
    public void theEmulatorEntranceAnswersWithFixedValues() throws Exception {
        Script s = new Script().function("Main_0");
        set(s, "Device", 472058909);
        set(s, "Five", 44414001);
        set(s, "State", -1626702538);
        set(s, "Result", -542156326);
        // Same login call as in the previous test; under the emulator State still becomes 2, but
        // Result is left with type 0 instead of a list.
        run(s, -65120089, "Login", null);
        Game.init();
        // The edition, config and start scripts are put in place before the emulator is built and
        // an AdaContext is made for it.
        Game.put("edition.cs", Game.edition());
        Game.put("config.cs", Game.empty());
        Game.put("start.cs", s.ret());
        // Built but not set up, so no lifecycle method runs; AdaResource is initialized by hand
        // instead.
        Emulator emulator = Robolectric.buildActivity(Emulator.class).get();
        AdaResource.initialize(emulator);
        // Reading adaManager by reflection gives the engine, so one frame can run without any
        // surface.
        Field manager = AdaContext.class.getDeclaredField("adaManager");
        manager.setAccessible(true);
        ((GameStage) manager.get(new AdaContext(emulator))).updateFrame();
        emulator.initModule();

        assertEquals("00000000-0000-0000-0000-000000000000", text("Device"));
        assertEquals(999, number("Five"));
        assertEquals(2, number("State"));
        assertEquals(0, ScriptRunner.getGlobal("Result").getType());
        assertEquals(2, EngineSettings.getInt("Quality"));
        assertEquals(500, EngineSettings.getInt("Agent"));
    }
}
