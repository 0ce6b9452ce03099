/*
 * Plays generated IMA ADPCM sounds through Robolectric's AudioTrack shadow and counts the bytes
 * each track receives. Music and effects are told apart only by sample rate, 8000 against 11025.
 * Each test writes its sound files into the game folder, then drives playback with a script or
 * with direct SoundPlayer calls. The listener is called from playback threads, so the counters are
 * read under the same lock and every check polls with a timeout. The @After method clears the
 * static player, music and MusicMemory state so none of it carries into the next test.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import adapter.AdaMusic;

import engine.detail.ResourceCache;

import game.GameStage;
import game.ImaAdpcmEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import testing.Game;
import testing.HashName;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest implements ShadowAudioTrack.OnAudioDataWrittenListener {

	// music and effects are told apart by their sample rates
	private static final int MUSIC = 8000;
	private static final int EFFECT = 11025;
	private static final String PLAY_MUSIC = HashName.of(-1905666138, '1');
	private static final String SLEEP = HashName.of(1252859529, '0');

	// bytes written and the newest track, by sample rate
	private final Map<Integer, Integer> written = new HashMap<>();
	/**
	 * volume() reads from this, so it must hold the most recent track for a rate, not the first.
	 */
	private final Map<Integer, AudioTrack> tracks = new HashMap<>();

	@Before
	public void start() {
		Game.init();
		// Registered before any playback starts, so no written data is missed.
		ShadowAudioTrack.addAudioDataListener(this);
	}

	@After
	public void release() {
		ShadowAudioTrack.removeAudioDataListener(this);
		SoundPlayer.releaseAll();
		AdaMusic.destroy();
		EngineSettings.setInt("MusicMemory", 0);
	}

	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		// Counts bytes of 16-bit mono PCM, two per sample: 800 music samples make 1600 bytes per
		// pass.
		written.merge(format.getSampleRate(), data.length, Integer::sum);
		tracks.put(format.getSampleRate(), track);
	}

	@Test
	public void scriptPlaysMusicAndEffects() throws Exception {
		sound("music.wav", MUSIC, 800);
		sound("effect.wav", EFFECT, 1000);
		sound("extra.wav", EFFECT, 4000);
		Script script = new Script().function("Main_0")
				.str("music.wav").call(PLAY_MUSIC).pop()
				.str("effect.wav").call(HashName.of(-211015951, '1')).pop()
				.num(40).call(HashName.of(1562633074, '1')).pop()
				.num(70).call(HashName.of(1681701536, '1')).pop()
				.global("Music").call(HashName.of(1948522691, '0')).put(-2)
				.call(SLEEP).pop()
				.call(HashName.of(1601973143, '0')).pop()
				.call(SLEEP).pop()
				.call(HashName.of(1714749573, '0')).pop()
				.str("extra.wav").bool(false).call(HashName.of(1176175183, '2')).pop()
				.call(SLEEP).pop()
				.str("extra.wav").call(HashName.of(1878694584, '1')).pop()
				.ret();
		GameStage engine = Game.start(script);
		engine.updateFrame();
		assertEquals("music.wav", EngineSettings.getString("Music"));
		// the music starts again at its end; the effect plays once, to its last sample
		waitFor(() -> written(MUSIC) > 800 * 2 * 2);
		waitFor(() -> written(EFFECT) == 1000 * 2);
		Thread.sleep(300);
		// Still exactly 2000 bytes, the 1000 samples once, after 300 ms more, so the effect did
		// not repeat.
		assertEquals(1000 * 2, written(EFFECT));
		assertEquals(0.4f, volume(MUSIC), 0.001f);
		assertEquals(0.7f, volume(EFFECT), 0.001f);

		// Each further frame runs the script on to its next SLEEP call, and the checks in between
		// follow that sequence.
		engine.updateFrame();
		int paused = assertSilent(MUSIC);
		engine.updateFrame();
		waitFor(() -> written(MUSIC) > paused);
		assertTrue(cached("extra.wav"));
		engine.updateFrame();
		assertFalse(cached("extra.wav"));
	}

	@Test
	public void hiddenGameSilencesItsSoundUntilShown() throws Exception {
		sound("music.wav", MUSIC, 800);
		Game.start(new Script().function("Main_0").str("music.wav").call(PLAY_MUSIC).pop().ret()).updateFrame();
		waitFor(() -> written(MUSIC) > 0);
		Game.context.hideNotify();
		int paused = assertSilent(MUSIC);
		Game.context.showNotify();
		waitFor(() -> written(MUSIC) > paused);
	}

	@Test
	public void unloadGivesTheCacheItsRoomBackAndStopsItsMusic() throws Exception {
		// a cache of 1024 bytes holds one of these sounds at a time
		EngineSettings.setInt("MusicMemory", 1);
		SoundPlayer.init();
		sound("first.wav", MUSIC, 1400);
		sound("second.wav", MUSIC, 1400);
		SoundPlayer.preload("first.wav", true);
		// Unloading first frees the 1024-byte cache so that second.wav can load and play.
		SoundPlayer.unload("first.wav");
		SoundPlayer.playMusic("second.wav", true);
		assertEquals("second.wav", SoundPlayer.getCurrentMusicName());
		// unloading the playing music stops it, and other music then plays
		SoundPlayer.unload("second.wav");
		SoundPlayer.playMusic("first.wav", true);
		assertEquals("first.wav", SoundPlayer.getCurrentMusicName());
	}

	/** Writes count samples of a sine as ImaAdpcmEncoder does into the patch folder. */
	private static void sound(String name, int rate, int count) throws Exception {
		// Builds little-endian 16-bit samples, low byte first, for a 440 Hz tone of amplitude 8000
		// at the given rate.
		byte[] pcm = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		byte[] file = new ImaAdpcmEncoder().encode(pcm, rate, 1f);
		// The file goes into the directory returned by Game.init(), under the name the scripts
		// use.
		FileOutputStream out = new FileOutputStream(new File(Game.init(), name));
		out.write(file);
		out.close();
	}

	private synchronized int written(int rate) {
		return written.getOrDefault(rate, 0);
	}

	private synchronized float volume(int rate) {
		// Read by reflection from the newest track of that rate; it fails if no data of that rate
		// was ever written.
		return ReflectionHelpers.getField(tracks.get(rate), "mLeftVolume");
	}

	private static boolean cached(String name) {
		// Looks into SoundPlayer's private static cache to see whether the sound is still held.
		ResourceCache cache = ReflectionHelpers.getStaticField(SoundPlayer.class, "cache");
		return cache.find(name) != null;
	}

	/** Checks that nothing more reaches the tracks of this rate; returns what they have had. */
	private int assertSilent(int rate) throws Exception {
		// The first sleep lets writes already under way land before the count is taken; the count
		// must then stay the same for 300 ms.
		Thread.sleep(100);
		int paused = written(rate);
		Thread.sleep(300);
		assertEquals(paused, written(rate));
		return paused;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 5 ms and fails after 5 seconds instead of hanging when a condition never
		// holds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
