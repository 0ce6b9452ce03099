/*
 * Tests the script VM inside the engine. Scene scripts start on the first updateFrame, config
 * scripts run while Game.start builds the engine, and threads advance one step per tick. Each test
 * builds bytecode with the Script builder, runs it, and reads the results back through
 * EngineSettings or globals. clearScripts() empties the function-table cache and globals before
 * each test, so scripts of the same name do not carry over. codeOf() starts a script in a spare
 * scene and returns the EngineException code it fails with.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import engine.detail.Variant;

import game.GameStage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.HashName;
import testing.Script;

/**
 * The script VM as the engine runs it: scene scripts ticked by updateFrame, config scripts run
 * at engine start, script functions, threads and the VM's own built-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {

    // Built-ins, reached by their case numbers only.
    private static final String HOST_0 = HashName.of(44414001, '0');
    /**
     * HashName.of builds a built-in's call name from its case number and a trailing argument-count
     * character, matching the digit in script function names such as Sum_2.
     */
    private static final String SPAWN_1 = HashName.of(-1161610551, '1');
    private static final String SPAWN_2 = HashName.of(-1161610550, '2');
    private static final String SCOPED_2 = HashName.of(-791767486, '2');
    private static final String SLEEP_0 = HashName.of(1252859529, '0');
    private static final String SLEEP_1 = HashName.of(1252859530, '1');
    private static final String DESTROY_1 = HashName.of(464674174, '1');
    private static final String LOCK_0 = HashName.of(-240364744, '0');
    private static final String HAS_LOCK_0 = HashName.of(-979743746, '0');
    private static final String TYPE_1 = HashName.of(-611829181, '1');
    private static final String TEXT_1 = HashName.of(-526561474, '1');
    private static final String INT_1 = HashName.of(86957174, '1');
    private static final String NEW_0 = HashName.of(930210730, '0');
    private static final String APPEND_2 = HashName.of(1237835885, '2');
    private static final String INSERT_3 = HashName.of(606431309, '3');
    private static final String REMOVE_2 = HashName.of(-448178345, '2');
    private static final String SIZE_1 = HashName.of(2001045816, '1');
    private static final String DEFINE_2 = HashName.of(557520195, '2');
    private static final String BIND_2 = HashName.of(1600144837, '2');
    private static final String IMPORT_1 = HashName.of(205528677, '1');
    private static final String UNLOAD_1 = HashName.of(2004637079, '1');
    private static final String EXISTS_1 = HashName.of(1264181185, '1');
    private static final String SORT_2 = HashName.of(188061737, '2');
    private static final String ENCRYPT_2 = HashName.of(1613773016, '2');
    private static final String DECRYPT_2 = HashName.of(620836352, '2');
    private static final String STATS_0 = HashName.of(-232486942, '0');

    /** Each test's scripts are loaded afresh (tables are cached by name) and start with no globals. */
    @Before
    public void clearScripts() {
        ScriptRunner.clearCache();
        // Globals are static on ScriptRunner, so without this a test could see values written by
        // an earlier one.
        ScriptRunner.globals.clear();
    }

    private static Variant global(String name) {
        return ScriptRunner.getGlobal(name);
    }

    /** Job 1: the start scene's Main_0 runs on the first frame; a host built-in's result lands in a global. */
    @Test
    public void sceneScriptStoresHostResult() throws Exception {
        Script start = new Script().function("Main_0").global("G").call(HOST_0).put(-2).ret();
        GameStage engine = Game.start(start);
        // The scene script has not run yet; it runs only on the first updateFrame, after which G
        // holds the host built-in's 5.
        assertNull(global("G"));
        engine.updateFrame();
        assertEquals(5, EngineSettings.getInt("G"));
    }

    /** Job 2: edition.cs and config.cs run while the engine is built; reloadConfig drops lower-case globals first. */
    @Test
    public void configScriptsRunAtStart() throws Exception {
        Script config = new Script().function("Main_0");
        Game.setGlobal(config, "Level", 7).ret();
        GameStage engine = Game.start(Game.edition(), config, Game.empty());
        assertEquals(7, EngineSettings.getInt("Level"));
        // Both values are readable with no frame run, since edition and config ran during
        // Game.start.
        assertEquals(16384, EngineSettings.getInt("VideoMemory"));

        EngineSettings.setInt("temp", 1);
        EngineSettings.setInt("Kept", 2);
        // temp starts lower case and is dropped by the reload; Kept survives.
        engine.reloadConfig();
        assertNull(global("temp"));
        assertEquals(2, EngineSettings.getInt("Kept"));
    }

    /** Job 3: a script function with arguments and a result, a loop, an array and a script local. */
    @Test
    public void functionsLoopsArraysAndLocals() throws Exception {
        Script start = new Script().function("Main_0")
                .global("G").num(1).num(101).call("Sum_2", 8).put(-2)
                .global("H").num(5).num(7).call("Sum_2", 8).put(-2)
                .global("N").str("N").num(1).get(-1).put(-2).ret()
                .function("Sum_2").store(1).store(0).num(0).store(2).nul().store(3)
                .str("N").num(1).num(1).num(11).op(12, -1)
                .label("L").load(0).load(1).binary(3).jump(15, "E")
                .load(0).num(11).op(11, 2).load(0).op(23, 3).num(1).num(11).op(11, 0).jump(16, "L")
                .label("E").global("L").load(3).put(-2).load(2).ret();
        Game.start(start).updateFrame();
        // Sum_2 adds each value from its first argument up to just below its second, so (1, 101)
        // gives 5050 and (5, 7) gives 11. The script-local N counts the two calls, and L holds the
        // last call's values [5,6].
        assertEquals(5050, EngineSettings.getInt("G"));
        assertEquals(11, EngineSettings.getInt("H"));
        assertEquals(2, EngineSettings.getInt("N"));
        assertEquals("[5,6]", global("L").toString());
    }

    /**
     * Job 3: threads across ticks. Main spawns Work(3), which takes the input lock and sleeps two
     * ticks a round; a scoped spawn dies when its function returns; suspend stops the scene's
     * threads, and after resume each costs one idle tick.
     */
    @Test
    public void threadsSleepSpawnSuspendAndResume() throws Exception {
        Script start = new Script().function("Main_0")
                .str("Work").num(3).call(SPAWN_2).pop().call("Scope_0", 8).pop()
                .label("L").global("M").num(1).num(11).op(12, -2)
                .global("K").call(HAS_LOCK_0).put(-2).call(SLEEP_0).pop().jump(16, "L")
                .function("Scope_0").str("Work").num(100).call(SCOPED_2).pop().num(0).ret()
                .function("Work_1").store(0).call(LOCK_0).pop()
                .label("L").global("W").load(0).num(11).op(12, -2).num(2).call(SLEEP_1).pop().jump(16, "L");
        GameStage engine = Game.start(start);
        StringBuilder ticks = new StringBuilder();
        // On tick 4 the scene is paused before the update, and on tick 5 it is resumed before the
        // update. Each tick's M, W and lock flag are then recorded.
        for (int tick = 1; tick <= 7; tick++) {
            if (tick == 4) engine.getCurrentScene().pause();
            if (tick == 5) engine.getCurrentScene().resume();
            engine.updateFrame();
            ticks.append(EngineSettings.getInt("M")).append('/').append(EngineSettings.getInt("W"))
                    .append(EngineSettings.getFlag("K") ? "+ " : " ");
        }
        // M rises by one per tick except during the pause and the idle tick after resume. W rises
        // by 3 every second active tick. It never gains 100, because the scoped Work ends when
        // Scope_0 returns.
        assertEquals("1/3+ 2/3 3/6 3/6 3/6 4/6 5/9 ", ticks.toString());
    }

    /** Job 4: the VM's built-ins on values: arrays, type and text conversions, a struct. */
    @Test
    public void builtinsOnValues() throws Exception {
        Script start = new Script().function("Main_0")
                .call(NEW_0).store(0)
                .load(0).num(5).call(APPEND_2).pop()
                .load(0).str("x").call(APPEND_2).pop()
                .load(0).num(0).bool(true).call(INSERT_3).pop()
                .global("R").load(0).num(1).call(REMOVE_2).put(-2)
                .global("A").load(0).put(-2)
                .global("N").load(0).call(SIZE_1).put(-2)
                .global("T").load(0).call(TYPE_1).put(-2)
                .global("S").num(42).call(TEXT_1).put(-2)
                .global("I").str("123").call(INT_1).put(-2)
                .global("Z").str("zz").call(INT_1).put(-2)
                .str("Pt").str("x,y").call(DEFINE_2).pop()
                .op(20, 1).str("Pt").call(BIND_2).pop()
                .str("y").num(1).num(7).put(1)
                .global("P").load(1).put(-2)
                .global("Y").str("y").num(1).get(1).put(-2).ret();
        Game.start(start).updateFrame();
        assertEquals(5, EngineSettings.getInt("R"));
        // Inserting true at 0 into [5, x] gives [true,5,x], and removing index 1 returns 5 and
        // leaves [true,x].
        assertEquals("[true,x]", global("A").toString());
        assertEquals(2, EngineSettings.getInt("N"));
        assertEquals("arrays", EngineSettings.getString("T"));
        assertEquals("42", EngineSettings.getString("S"));
        assertEquals(123, EngineSettings.getInt("I"));
        assertEquals(0, EngineSettings.getInt("Z"));
        // Only y was set on the bound struct, so x prints as jsnull.
        assertEquals("[jsnull,7]", global("P").toString());
        assertEquals(7, EngineSettings.getInt("Y"));
    }

    /** Job 7: the encrypt and decrypt built-ins (Base64 of the keyed mix) round trip; another key does not. */
    @Test
    public void encryptDecryptRoundTrip() throws Exception {
        String text = "Grüße, 世界 1";
        Script start = new Script().function("Main_0")
                .global("E").str(text).str("key").call(ENCRYPT_2).put(-2)
                .global("D").global("E").get(-2).str("key").call(DECRYPT_2).put(-2)
                .global("X").global("E").get(-2).str("kez").call(DECRYPT_2).put(-2).ret();
        Game.start(start).updateFrame();
        String encrypted = EngineSettings.getString("E");
        assertEquals(text, EngineSettings.getString("D"));
        assertFalse(text.equals(EngineSettings.getString("X")));
        // The cipher text must differ from the plain Base64 of the UTF-8 text, yet stay in the
        // Base64 alphabet with padding.
        assertFalse(encrypted.equals(java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8"))));
        assertTrue(encrypted.matches("[A-Za-z0-9+/]+=*"));
    }

    private static int codeOf(Scene host, String name, Script script) throws Exception {
        // A null script leaves the name unregistered, which is the load failure that gives code 1.
        if (script != null) Game.put(name, script);
        try {
            host.startScene(name, 16, 32, 64);
            ScriptRunner.tickAll();
        } catch (EngineException e) {
            return e.code;
        } finally {
            // The host is released whether or not the script failed, so each call can start a
            // scene on it again.
            host.release();
        }
        throw new AssertionError(name + " ran without error");
    }

    /**
     * Error codes: 1 a script that cannot be loaded, 2 a missing function or a bad condition, 3 a
     * bad operation or a too deep call, 4 a struct member error; a config script without Main_0
     * stops the engine with 2, and updateFrame reports a script error as 4 with the call trace.
     */
    @Test
    public void errorsCarryTheirCodes() throws Exception {
        GameStage engine = Game.start(Game.empty());
        Scene host = new Scene(engine);
        assertEquals(1, codeOf(host, "gone.cs", null));
        assertEquals(2, codeOf(host, "nomain.cs", new Script().function("Other_0").ret()));
        assertEquals(2, codeOf(host, "unknown.cs", new Script().function("Main_0").call("Nope_0").ret()));
        // A number used as a jump condition is rejected with code 2.
        assertEquals(2, codeOf(host, "cond.cs", new Script().function("Main_0").num(1).jump(15, "E").label("E").ret()));
        assertEquals(3, codeOf(host, "op.cs", new Script().function("Main_0").str("a").num(1).binary(12).ret()));
        // A function that calls itself without end is stopped as too deep with code 3.
        assertEquals(3, codeOf(host, "deep.cs", new Script().function("Main_0").call("Deep_0", 8).ret()
                .function("Deep_0").call("Deep_0", 8).ret()));
        assertEquals(4, codeOf(host, "unbound.cs", new Script().function("Main_0")
                .call(NEW_0).store(0).str("x").num(1).num(1).put(0).ret()));
        assertEquals(4, codeOf(host, "member.cs", new Script().function("Main_0")
                .str("Pq").str("x,y").call(DEFINE_2).pop().op(20, 0).str("Pq").call(BIND_2).pop()
                .str("z").num(1).num(1).put(0).ret()));
        try {
            // The config script has no Main_0, so building the engine fails with code 2.
            Game.start(Game.edition(), new Script().function("Other_0").ret(), Game.empty());
            fail();
        } catch (EngineException e) {
            assertEquals(2, e.code);
        }

        Game.start(new Script().function("Main_0").call("Boom_0", 8).ret()
                .function("Boom_0").str("a").num(1).binary(13).ret());
        try {
            Game.engine.updateFrame();
            fail();
        } catch (EngineException e) {
            assertEquals(4, e.code);
            // The trace names the script and then each active function, each line ended by "\r\n".
            assertTrue(e.getMessage(), e.getMessage().contains("Script start.cs\r\nMain_0\r\nBoom_0\r\n"));
        }
    }

    /**
     * ObjectList.sort through the sort built-in, whose script comparator answers "a sorts before
     * b": odd-length merge runs lose no item, and items with equal keys keep their order.
     */
    @Test
    public void sortKeepsEveryItemAndEqualOrder() throws Exception {
        Script start = new Script().function("Main_0").call(NEW_0).store(0);
        int[] keys = {2, 1, 3, 1, 2};
        for (int i = 0; i < keys.length; i++) {
            // Each item is a pair [key, index], so the sorted order shows whether equal keys kept
            // their original positions.
            start.call(NEW_0).store(1).load(1).num(keys[i]).call(APPEND_2).pop()
                    .load(1).num(i).call(APPEND_2).pop().load(0).load(1).call(APPEND_2).pop();
        }
        start.load(0).str("Less_2").call(SORT_2).pop().global("S").load(0).put(-2).ret()
                .function("Less_2").store(1).store(0).num(0).num(1).get(0).num(0).num(1).get(1).binary(3).ret();
        Game.start(start).updateFrame();
        assertEquals("[[1,1],[1,3],[2,0],[2,4],[3,2]]", global("S").toString());
    }

    /** The sort built-in on more items than the sort's first scratch space holds. */
    @Test
    public void sortOfManyItems() throws Exception {
        // 9999 comes first and then 0 to 4999 are appended, 5001 items in all. After sorting,
        // index 0 must be 0 and index 5000 must be 9999.
        Script start = new Script().function("Main_0").call(NEW_0).store(0).load(0).num(9999).call(APPEND_2).pop()
                .num(0).store(1).label("L").load(1).num(5000).binary(3).jump(15, "E")
                .load(0).load(1).call(APPEND_2).pop().load(1).num(1).binary(11).store(1).jump(16, "L")
                .label("E").load(0).str("Less_2").call(SORT_2).pop()
                .global("F").num(0).num(1).get(0).put(-2).global("Z").num(5000).num(1).get(0).put(-2).ret()
                .function("Less_2").store(1).store(0).load(0).load(1).binary(3).ret();
        Game.start(start).updateFrame();
        assertEquals(0, EngineSettings.getInt("F"));
        assertEquals(9999, EngineSettings.getInt("Z"));
    }

    /**
     * Functions run to completion (a config script's Main_0, a host's call): a wait in them is
     * passed over, and calls of a function that is not loaded fail with code 2 and leave the call
     * pool as it was.
     */
    @Test
    public void callsToCompletionPassWaitsAndFailures() throws Exception {
        // Both sleeps in the config's Main_0 are passed over, so Level is already 7 when
        // Game.start returns.
        Script config = new Script().function("Main_0").call(SLEEP_0).pop().num(2).call(SLEEP_1).pop();
        Game.setGlobal(config, "Level", 7).ret();
        Scene scene = Game.start(Game.edition(), config, new Script().function("Main_0").ret()
                .function("One_0").num(1).ret()).getCurrentScene();
        assertEquals(7, EngineSettings.getInt("Level"));
        // The repeated failures must not use up the calls that follow, so One_0 still returns 1
        // afterwards.
        for (int i = 0; i < 7; i++) {
            try {
                scene.invokeScene("Nope_0", null);
                fail();
            } catch (EngineException e) {
                assertEquals(2, e.code);
            }
        }
        assertEquals(1, scene.invokeScene("One_0", null).getNumber());
    }

    /** A thread spawned after the stats built-in runs its own entry. */
    @Test
    public void spawnAfterStats() throws Exception {
        Script start = new Script().function("Main_0").call(STATS_0).pop().str("Work").call(SPAWN_1).pop().call(SLEEP_0).pop().ret()
                .function("Work_0").global("W").num(1).put(-2).ret();
        GameStage engine = Game.start(start);
        // The spawned Work_0 sets W by the end of the second frame.
        engine.updateFrame();
        engine.updateFrame();
        assertEquals(1, EngineSettings.getInt("W"));
    }

    /** Import adds a script's functions, unload removes only those (the function map's value walk). */
    @Test
    public void importAndUnloadScriptFunctions() throws Exception {
        Game.put("lib.cs", new Script().function("Twice_1").store(0).load(0).load(0).binary(11).ret());
        Script start = new Script().function("Main_0")
                .str("lib.cs").call(IMPORT_1).pop()
                .global("A").str("Twice_1").call(EXISTS_1).put(-2)
                .global("B").num(4).call("Twice_1", 8).put(-2)
                .str("lib.cs").call(UNLOAD_1).pop()
                .global("C").str("Twice_1").call(EXISTS_1).put(-2)
                .global("D").str("Main_0").call(EXISTS_1).put(-2).ret();
        Game.start(start).updateFrame();
        assertTrue(EngineSettings.getFlag("A"));
        assertEquals(8, EngineSettings.getInt("B"));
        assertFalse(EngineSettings.getFlag("C"));
        // Unload removed only lib.cs's Twice_1 and left Main_0 registered.
        assertTrue(EngineSettings.getFlag("D"));
    }

    /** Destroying a thread that has already ended gives nothing back to the memory budget. */
    @Test
    public void destroyingAnEndedThreadFreesNothing() throws Exception {
        Script start = new Script().function("Main_0").global("T").str("Once").call(SPAWN_1).put(-2)
                .label("L").global("T").get(-2).call(DESTROY_1).pop().call(SLEEP_0).pop().jump(16, "L")
                .function("Once_0").ret();
        GameStage engine = Game.start(start);
        engine.updateFrame();
        // The budget is read after the first frame; the next frames destroy the already ended
        // thread again and must leave it unchanged.
        int available = MemoryBudget.getAvailable();
        engine.updateFrame();
        engine.updateFrame();
        assertEquals(available, MemoryBudget.getAvailable());
    }

    /** Removing at an index past the end of an array fails and leaves the array whole. */
    @Test
    public void removeAtPastTheEndFails() throws Exception {
        Script start = new Script().function("Main_0").call(NEW_0).store(0)
                .load(0).num(1).call(APPEND_2).pop().load(0).num(2).call(APPEND_2).pop()
                .global("L").load(0).put(-2).global("R").load(0).num(5).call(REMOVE_2).put(-2).ret();
        GameStage engine = Game.start(start);
        try {
            engine.updateFrame();
            fail();
        } catch (EngineException e) {
            // The engine error's message carries the name of the index failure.
            assertTrue(e.getMessage(), e.getMessage().contains("IndexOutOfBounds"));
        }
        assertEquals("[1,2]", global("L").toString());
    }
}
