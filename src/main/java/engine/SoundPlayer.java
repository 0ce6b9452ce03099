package engine;

import adapter.AdaMusic;
import adapter.AdaResource;

import common.BufferUtil;
import common.ObjectDeque;

import engine.detail.Cacheable;
import engine.detail.ResourceCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * WAV Player, one music and one sound effect can be current at a time
 */
public class SoundPlayer implements Cacheable {

    /**
     * Null until init(); every other static method needs init() to have run.
     */
    private static ResourceCache cache;

    private static SoundPlayer currentMusic;

    // do not play same effect in the same frame
    private static SoundPlayer currentEffect;
    private static int lastEffectFrame;

    private static int musicVolume = 100;
    private static int effectVolume = 100;
    private static boolean muted;

    private String name;
    private AdaMusic player;
    private int kind;
    private int size;

    public static void init() {
        // MusicMemory 0 means 1024. For example, 0 gives max 1048576 and a cache of (524288,
        // 1048576).
        int max = (EngineSettings.getInt("MusicMemory") == 0 ? 1024 : EngineSettings.getInt("MusicMemory")) * 1024;
        cache = new ResourceCache(max / 2, max);
        MemoryBudget.register(cache);
    }

    /**
     * Loads a sound into the cache ahead of playback.
     * @param name resource name
     * @param background true for music, false for a sound effect
     */
    public static void preload(String name, boolean background) {
        // The loop flag follows background, so preloaded music loops and preloaded effects do not.
        // A load failure is ignored.
        SoundPlayer player = (SoundPlayer) cache.find(name);
        if (player == null) {
            try {
                player = new SoundPlayer(name, background, background ? 1 : 2);
                cache.add(player);
            } catch (Exception e) {
            }
        }
    }

    public static void releaseAll() {
        if (currentMusic != null) {
            currentMusic.player.stop();
            currentMusic = null;
        }
        if (currentEffect != null) {
            currentEffect.player.stop();
            currentEffect = null;
        }
        cache.clear();
    }

    public static String buildWavName(int id) {
        return BufferUtil.buildFileName(id, ".wav");
    }

    public static void unload(String name) {
        SoundPlayer player = (SoundPlayer) cache.find(name);
        if (player != null) {
            // A current sound is released with it, so it is current no more.
            if (player == currentMusic) {
                currentMusic = null;
            }
            if (player == currentEffect) {
                currentEffect = null;
            }
            // Taken out of the cache's entries, then out of its total as it is released.
            cache.getEntries().remove(name);
            cache.remove(player);
        }
    }

    public static void playMusic(String name, boolean loop) {
        SoundPlayer player = (SoundPlayer) cache.find(name);
        if (player == null) {
            try {
                // A cached player keeps the loop flag it was created with; loop is ignored here.
                player = new SoundPlayer(name, loop, 1); // background
                cache.add(player);
            } catch (Exception e) {
                return;
            }
        }

        // Playback restarts only on a track change; the same track keeps playing and only its
        // volume is reapplied.
        if (player != currentMusic) {
            if (currentMusic != null) {
                currentMusic.player.stop();
            }
            currentMusic = player;
            currentMusic.player.play();
        }
        player.player.setVolume(muted ? 0 : musicVolume);
    }

    public static String getCurrentMusicName() {
        return currentMusic != null ? currentMusic.name : null;
    }

    public static void stopMusic() {
        if (currentMusic != null) {
            currentMusic.player.stop();
            currentMusic = null;
        }
    }

    public static void playEffect(String name) {
        // do not trigger the same effect twice within one frame
        int frameNumber = EngineBase.getFrameCount();
        // Only the same name is skipped. A different effect in the same frame replaces
        // currentEffect.
        if (lastEffectFrame == frameNumber && currentEffect != null) {
            if (currentEffect.name.equals(name)) {
                return;
            }
        }
        lastEffectFrame = frameNumber;
        SoundPlayer player = (SoundPlayer) cache.find(name);
        if (player == null) {
            try {
                player = new SoundPlayer(name, false, 2);
                cache.add(player);
            } catch (Exception e) {
                return;
            }
        }

        // The previous effect is not stopped.
        currentEffect = player;
        currentEffect.player.play();
        player.player.setVolume(muted ? 0 : effectVolume);
    }

    /**
     * Stops every cached sound effect, not just the current one.
     */
    public static void stopEffects() {
        // note this function does not update the currentEffect
        ObjectDeque players = cache.getEntries();
        for (int i = 0; i < players.size(); i++) {
            SoundPlayer player = (SoundPlayer) players.get(i);
            if (player.kind == 2) {
                player.player.stop();
            }
        }
    }

    /**
     * Only players that are playing get paused.
     */
    public static void pauseAll() {
        if (currentMusic != null && currentMusic.player.isPlaying()) {
            currentMusic.player.pause();
        }
        if (currentEffect != null && currentEffect.player.isPlaying()) {
            currentEffect.player.pause();
        }
    }

    public static void resumeAll() {
        if (currentMusic != null && currentMusic.player.isPlaying()) {
            currentMusic.player.play();
        }
        if (currentEffect != null&& currentEffect.player.isPlaying()) {
            currentEffect.player.play();
        }
    }

    public static void setMusicVolume(int volume) {
        // The stored volume is the unmuted one, so setMuted(false) restores it. It applies to
        // every cached music player, not only the current one.
        musicVolume = volume;
        if (muted) {
            volume = 0;
        }

        ObjectDeque players = cache.getEntries();
        for (int i = 0; i < players.size(); i++) {
            SoundPlayer player = (SoundPlayer) players.get(i);
            if (player.kind == 1) {
                player.player.setVolume(volume);
            }
        }
    }

    public static void setEffectVolume(int volume) {
        effectVolume = volume;
        if (muted) {
            volume = 0;
        }

        ObjectDeque players = cache.getEntries();
        for (int i = 0; i < players.size(); i++) {
            SoundPlayer player = (SoundPlayer) players.get(i);
            if (player.kind == 2) {
                player.player.setVolume(volume);
            }
        }
    }

    public static void setMuted(boolean val) {
        // Reapplies both stored volumes through their setters.
        muted = val;
        setMusicVolume(musicVolume);
        setEffectVolume(effectVolume);
    }

    private SoundPlayer(String name, boolean loop, int kind) {
        try {
            // large files are streamed instead of being kept in memory
            InputStream in = AdaResource.getResourceContent(name);
            // Size is measured on a separate stream that is closed at once.
            size = in.available();
            in.close();

            // Files of 256 KB or more are charged 262144 regardless of length; smaller ones are
            // charged their full size. A failure throws RuntimeException, which playMusic and
            // playEffect swallow.
            if (size >= 256 * 1024) {
                player = AdaMusic.createMusicPlayer(new StreamedWavStream(name), loop);
                size = 256 * 1024;
            } else {
                player = AdaMusic.createMusicPlayer(new MemoryWavStream(name), loop);
            }

            this.name = name;
            this.kind = kind;
            MemoryBudget.allocate(size);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RuntimeException("Don't load " + name);
        }
    }

    @Override
    public boolean isExpired() {
        // Only the current music and the current effect report themselves unexpired.
        if (kind == 1) {
            return currentMusic != this;
        } else {
            return currentEffect != this;
        }
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void release() {
        if (player != null) {
            AdaMusic.removeMusicPlayer(player);
            player = null;
        }
        MemoryBudget.free(size);
        size = 0;
    }

    @Override
    public boolean equals(Object o) {
        return name.equals(o);
    }

    private static class MemoryWavStream implements AdaMusic.WavStream {

        private ByteArrayInputStream buffer;
        private int sampleRate;
        private boolean failed;

        /**
         * The resource starts with an int sample rate followed by sample bytes. Room for the file
         * plus 2 KB is evicted before reading.
         */
        public MemoryWavStream(String name) throws Exception {
            DataInputStream in = new DataInputStream(AdaResource.getResourceContent(name));
            MemoryBudget.tryAllocate(in.available() + 2 * 1024);
            sampleRate = in.readInt();
            byte[] wavData = new byte[in.available()];
            in.readFully(wavData);
            buffer = new ByteArrayInputStream(wavData);
            // ByteArrayInputStream ignores the mark limit, so reset() always rewinds to the first
            // sample byte.
            buffer.mark(0);
            in.close();
        }

        public int playRate() {
            return sampleRate;
        }

        public int nextData() {
            try {
                // Returns a byte 0..255, or -1 at end of data; after a failure it always returns
                // 0.
                return buffer == null || failed ? 0 : buffer.read();
            } catch (Exception e) {
                failed = true;
            }
            return 0;
        }

        public int remain() {
            try {
                return buffer == null || failed ? 0 : buffer.available();
            } catch (Exception e) {
                failed = true;
            }
            return 0;
        }

        public void reset() {
            buffer.reset();
        }

        public void close() {
        }

    }

    private static class StreamedWavStream implements AdaMusic.WavStream {

        private DataInputStream stream;
        private String path;
        private int sampleRate;
        private boolean failed;

        public StreamedWavStream(String name) throws Exception {
            path = name;
            openStream();
        }

        /**
         * This stream cannot rewind, so reset reopens the resource and rereads the sample rate
         * header.
         */
        private void openStream() throws Exception {
            if (stream != null) {
                stream.close();
            }

            stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)));
            sampleRate = stream.readInt();
        }

        public int playRate() {
            return sampleRate;
        }

        public int nextData() {
            try {
                return stream == null || failed ? 0 : stream.read();
            } catch (Exception e) {
                failed = true;
            }
            return 0;
        }

        public int remain() {
            try {
                return stream == null || failed ? 0 : stream.available();
            } catch (Exception e) {
                failed = true;
            }
            return 0;
        }

        public void reset() {
            try {
                openStream();
            } catch (Exception e) {
                // failed is never cleared, so a failed reopen leaves the stream silent.
                failed = true;
            }
        }

        /**
         * Errors on close are swallowed. Once stream is null, nextData and remain return 0.
         */
        public void close() {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (Exception e) {
            }
        }
    }
}
