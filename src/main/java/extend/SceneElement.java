/*
 * Holds the shared state of an element played on a scene timeline, plus static helpers that read
 * packed short tracks. drawCommandsAt and drawCommandsScaled find the record for one frame and
 * push its values onto an IntStack. playSoundsAt fires a sound when the timeline enters a new
 * frame, and findKeyIndex locates the keyframe entry at or below a time key. The scaled and sound
 * helpers turn hundredths of a frame into frame numbers, and compare this tick with the previous
 * one through EngineBase.getPreviousPercent. Subclasses override the empty hooks, while the
 * setters and getters only store and return the timing fields.
 */
package extend;

import common.IntStack;
import engine.EngineBase;
import engine.ScriptRunner;
import engine.SoundPlayer;

/**
 * Base scene element. Its hooks do nothing by default, and advance never reports the element as
 * finished.
 */
public class SceneElement
{
    public ScriptRunner owner;
    public boolean loop;
    public int length;
    public int startFrame;
    public int position;
    /**
     * Sound starts enabled, and setSoundEnabled is the only place this class changes it.
     */
    public boolean soundEnabled = true;
    public common.ObjectList effectList;
    public boolean finished;

    // Each record header packs the frame index in bits 5..15 and the record length in bits 0..4
    public static void drawCommandsAt(IntStack buffer, short[] track, int index, int frameSize)
    {
        int i;
        int head;
        i = 0;
        // Records must be sorted by frame index. The scan stops at the first header past index,
        // and pushes nothing if no header matches.
        for (; i<track.length; i++)
        {
            // The header's upper bits give an 11-bit frame index from 0 to 2047, and the low 5
            // bits give a length from 0 to 31.
            head = track[i] >>> 5 & 2047;
            int recordSize = track[i] & 31;
            if (head > index) break;
            if (head != index)
            {
                // For example, a record length of 2 with frameSize 4 skips 8 values. Here the
                // record body is recordSize × frameSize values.
                i += recordSize * frameSize;
                // After the skip, the loop's own i++ steps over the header, so with a header at 0
                // and a body of 8 values the next header read is track[9].
                continue;
            }
            for (int k = 0; k < (recordSize * frameSize); k++)
            {
                // The body starts right after the header at i, and a track that ends inside a body
                // throws ArrayIndexOutOfBoundsException here.
                buffer.push(track[i + k + 1]);
            }
            // Only the first matching record is emitted, and later records for the same frame are
            // never read.
            break;
        }
    }

    /**
     * time is in hundredths of a frame. Unless isFresh, records are emitted only when the frame
     * index has changed since the previous tick. The record body is recordSize values, with no
     * frameSize factor.
     */
    public static void drawCommandsScaled(IntStack buffer, short[] track, int time, boolean isFresh)
    {
        int head;
        int tail;
        // For example, a time of 350 with a previous percent of 60 gives head 2 and tail 3, so
        // frame 3's record is emitted.
        head = (int) ((time - EngineBase.getPreviousPercent()) * 0.01F);
        // Both values truncate toward zero, so times 300 to 399 all fall in frame 3.
        tail = (int) (0.01F * time);
        if (!isFresh && (head == tail))
        {
            return;
        }
        int i = 0;
        for (; i<track.length; i++)
        {
            // head is reused here for each record's frame index and no longer holds the previous
            // tick's frame.
            head = ((track[i] >>> 5) & 2047);
            int recordSize = track[i] & 31;
            if (head > tail) break;
            if (head != tail)
            {
                // Without the frameSize factor, a length-3 record has a 3-value body, so with the
                // loop's i++ the next header sits 4 places after this one.
                i += recordSize;
                continue;
            }
            for (int k = 0; k < recordSize; k++)
            {
                buffer.push(track[i + k + 1]);
            }
            break;
        }
    }

    /**
     * The track holds pairs of frame index and sound id. When a new frame is reached, only the
     * first matching pair plays.
     */
    public static void playSoundsAt(short[] track, int tick)
    {
        int head = (int) ((tick - EngineBase.getPreviousPercent()) * 0.01F);
        int tail = (int) (0.01F * tick);
        if (head == tail)
        {
            return;
        }
        int i = 0;
        for (; i<track.length; i+=2)
        {
            // The full scan compares the stored frame with tail directly, so the pairs need not be
            // sorted, but a later pair for the same frame never plays.
            if (track[i] == tail)
            {
                String name = SoundPlayer.buildWavName(track[i + 1]);
                SoundPlayer.playEffect(name);
                return;
            }
        }
    }

    // Short key tables are scanned linearly, longer ones are binary searched
    public static int findKeyIndex(float[] keys, int key, int stride)
    {
        // keys holds entries of stride floats, with the key first and entries ascending. The
        // linear scan covers up to 16 entries. The result is the offset of the entry whose key
        // equals key, otherwise the last entry below it. For example, with stride 3, keys 0, 10,
        // 20 and key 15, the result is 3. A key below every entry gives 0, as the binary search
        // does; an empty table gives -stride.
        if (keys.length <= stride << 4)
        {
            int i = 0;
            for (; i < keys.length; i+= stride)
            {
                // Keys are truncated to int before the comparison, so a stored 10.7 matches key
                // 10.
                int current = (int) keys[i];
                if (current == key)
                {
                    return i;
                }
                if (current > key)
                {
                    break;
                }
            }
            return i > 0 || keys.length == 0 ? i - stride : 0;
        }
        int end = keys.length / stride;
        int low = 0;
        int high = end;
        while (true)
        {
            if (high < low)
            {
                break;
            }
            // high starts one past the last entry, so this stop keeps keys[offset] from being read
            // past the end.
            if (high == low)
            {
                if (high < 0) break;
                else if (high >= end) break;
            }
            // Worked run with 20 entries of stride 1 holding 0, 10, ..., 190 and key 55: the mids
            // are 10, 4, 7, 5 and 6, which leave low at 6 and high at 5, so the result is offset
            // 5, the entry 50.
            int mid = low + ((high - low) >> 1);
            int offset = mid * stride;
            int midKey = (int) keys[offset];
            if (key == midKey)
            {
                return offset;
            }
            if (key <= midKey)
            {
                high = mid - 1;
                continue;
            }
            low = mid + 1;
        }
        // A key above every entry gives the last entry's offset, and one below every entry gives
        // 0.
        if (low >= end) return keys.length - stride;
        else if (high < 0) return 0;
        else return high * stride;
    }

    public void update(ScriptRunner owner, int x, int y, int z)
    {
    }

    public void draw(IntStack buffer, int startFrame, int position)
    {
    }

    public void drawFlagged(IntStack buffer, int startFrame, int position, boolean isFresh)
    {
    }

    public void setSoundEnabled(boolean soundEnabled)
    {
        this.soundEnabled = soundEnabled;
    }

    public void setEffectList(common.ObjectList effectList)
    {
        this.effectList = effectList;
    }

    public void onTick(int frame, int duration)
    {
    }

    public void setStartFrame(int startFrame)
    {
        this.startFrame = startFrame;
    }

    public int getStartFrame()
    {
        return startFrame;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    public int getLength()
    {
        return length;
    }

    public boolean advance()
    {
        return false;
    }
}
