/*
 * Exercises the two memory budgets. The system budget is filled almost to its limit next to a
 * running script that has imported and unloaded a large script, so that the expired script must be
 * evicted. The video budget holds a single expired Cacheable, which must be released to make room.
 * Each case then asks for more than remains, expects code 4, and gives back what it took so that
 * later tests start from a full budget.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import engine.detail.Cacheable;
import engine.detail.VideoMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.HashName;
import testing.Script;

/** The system and video memory budgets: expired entries make room, an allocation past them fails with 4. */
@RunWith(RobolectricTestRunner.class)
public class MemoryBudgetTest {

    /**
     * Returns the code of the EngineException thrown by the allocation.
     */
    private static int codeOf(Runnable allocation) {
        try {
            allocation.run();
        } catch (EngineException e) {
            return e.code;
        }
        // An allocation that succeeds fails the test.
        throw new AssertionError("allocated");
    }

    /**
     * Job 6: the running start scene (about 1.1 MB, over the script cache's 1 MB floor) imports
     * and unloads big.cs (about 80 KB, then expired). When the budget is short, big.cs is evicted
     * and the allocation succeeds; the next one finds only the running script and fails with 4.
     */
    @Test
    public void expiredScriptMakesRoomThenOverflow() throws Exception {
        // A string of 40,000 'x' characters.
        String text = new String(new char[40000]).replace('\0', 'x');
        Game.put("big.cs", new Script().function("Big_0").str(text).pop().num(0).ret());
        Script start = new Script().function("Main_0");
        // Each string is 60,001 characters, and the index at its end makes each one distinct. Nine
        // of them come to about 540,000 characters, the roughly 1.1 MB scene.
        for (int i = 0; i < 9; i++) start.str(text + text.substring(20000) + i).pop();
        // After big.cs is imported and unloaded, the script loops forever, so it stays the running
        // script.
        start.str("big.cs").call(HashName.of(205528677, '1')).pop()
                .str("big.cs").call(HashName.of(2004637079, '1')).pop()
                .label("L").call(HashName.of(1252859529, '0')).pop().jump(16, "L");
        Game.start(start).updateFrame();
        int available = MemoryBudget.getAvailable();
        try {
            // Leaves 1,000 bytes free.
            MemoryBudget.allocate(available - 1000);
            // This only fits once big.cs (about 80 KB) has been evicted, which leaves about 1,000
            // + 80,000 - 50,000 = 31,000 free.
            MemoryBudget.allocate(50000);
            assertTrue(MemoryBudget.getAvailable() > 30000);
            // 40,000 exceeds the roughly 31,000 left, and only the running script remains, so
            // nothing more can be evicted.
            assertEquals(4, codeOf(() -> MemoryBudget.allocate(40000)));
        } finally {
            // Gives back everything allocated above.
            MemoryBudget.free(available - MemoryBudget.getAvailable());
        }
    }

    /** Video memory: an expired entry is released to make room; a reservation past what is left fails with 4 and takes nothing. */
    @Test
    public void videoMemoryEvictsThenOverflows() throws Exception {
        Game.start(Game.empty());
        // Held in an array so the anonymous class can increment it.
        int[] released = {0};
        VideoMemory.add(new Cacheable() {
            public boolean isExpired() { return true; }
            public int getSize() { return 4096; }
            public void release() { released[0]++; }
        });
        int available = VideoMemory.available();
        // This asks for 1,024 more than is free. Releasing the expired 4,096-byte entry makes room
        // and leaves 4,096 - 1,024 = 3,072.
        VideoMemory.reserve(available + 1024);
        assertEquals(1, released[0]);
        assertEquals(4096 - 1024, VideoMemory.available());
        // 4,096 exceeds the 3,072 left, and the failed reservation leaves the amount unchanged.
        assertEquals(4, codeOf(() -> VideoMemory.reserve(4096)));
        assertEquals(4096 - 1024, VideoMemory.available());
        // Gives back the reservation so the budget is full again.
        VideoMemory.release(available + 1024);
    }
}
