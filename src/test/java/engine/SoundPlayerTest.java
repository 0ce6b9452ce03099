package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import adapter.AdaMusic;
import adapter.AdaResource;

import game.ImaAdpcmEncoder;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest implements ShadowAudioTrack.OnAudioDataWrittenListener {

	private final AtomicInteger written = new AtomicInteger();

	@Before
	public void start() {
		AdaResource.initialize(RuntimeEnvironment.getApplication());
		AdaResource.usePatch(true);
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
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		written.addAndGet(data.length);
	}

	@Test
	public void recordedEffectPlaysOnceToItsLastSample() throws Exception {
		SoundPlayer.init();
		record("voice.wav", 1000);
		SoundPlayer.playEffect("voice.wav");
		Thread.sleep(500);
		assertEquals(1000 * 2, written.get());
	}

	@Test
	public void pausedMusicComesBackOnResume() throws Exception {
		SoundPlayer.init();
		record("music.wav", 4000);
		SoundPlayer.playMusic("music.wav", true);
		waitFor(1);
		SoundPlayer.pauseAll();
		Thread.sleep(100);
		int paused = written.get();
		Thread.sleep(300);
		assertEquals(paused, written.get());
		SoundPlayer.resumeAll();
		waitFor(paused + 1);
	}

	@Test
	public void unloadGivesTheCacheItsRoomBack() throws Exception {
		// a cache of 1024 bytes holds one of these sounds at a time
		EngineSettings.setInt("MusicMemory", 1);
		SoundPlayer.init();
		record("first.wav", 1400);
		record("second.wav", 1400);
		SoundPlayer.preload("first.wav", true);
		SoundPlayer.unload("first.wav");
		SoundPlayer.playMusic("second.wav", true);
		assertEquals("second.wav", SoundPlayer.getCurrentMusicName());
		waitFor(1);
	}

	/** Writes a sine of count samples the way the recording built-ins do, into the patch folder. */
	private static void record(String name, int count) throws Exception {
		byte[] pcm = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		FileOutputStream out = new FileOutputStream(AdaResource.getBaseDirectory() + AdaResource.UpdateDirectory + "/" + name);
		out.write(new ImaAdpcmEncoder().encode(pcm, 8000, 1f));
		out.close();
	}

	private void waitFor(int bytes) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (written.get() < bytes) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
