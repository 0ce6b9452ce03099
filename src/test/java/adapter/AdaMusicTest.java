/*
 * Plays IMA ADPCM files made by the game's encoder through AdaMusic and records, per AudioTrack,
 * every byte that Robolectric's shadow track is given. Tests compare those PCM bytes to check
 * looping, pause that keeps its place, and stop that rewinds. The listener is registered before
 * each test and removed after it, and AdaMusic.destroy clears the players. Playback writes on its
 * own thread, so the map of tracks is locked both there and in the polling helpers.
 */
package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import game.ImaAdpcmEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AdaMusicTest implements ShadowAudioTrack.OnAudioDataWrittenListener {

	private static final int RATE = 8000;

	// what each track was given, newest last
	private final LinkedHashMap<AudioTrack, ByteArrayOutputStream> written = new LinkedHashMap<>();

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener(this);
	}

	@After
	public void release() {
		ShadowAudioTrack.removeAudioDataListener(this);
		// Releases the players after every test so no playback thread keeps writing into the next
		// test's listener.
		AdaMusic.destroy();
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		// Audio data arrives from the playback thread while the test thread reads the same map, so
		// both sides lock it.
		synchronized (written) {
			written.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
		}
	}

	@Test
	public void loopingSoundStartsAgainAtItsEnd() throws Exception {
		short[] input = sine(800);
		AdaMusic player = AdaMusic.createMusicPlayer(encode(input), true);
		player.play();
		// 800 mono 16-bit samples make 1600 bytes per pass; waiting for 3264 bytes makes sure the
		// second pass has begun.
		waitFor(() -> bytes().length >= input.length * 4 + 64);

		assertTrue(player.isPlaying());
		byte[] pcm = bytes();
		// The first 64 bytes of the second pass, which starts at byte 1600, must equal the first
		// 64 bytes of the first pass.
		assertArrayEquals(Arrays.copyOfRange(pcm, 0, 64), Arrays.copyOfRange(pcm, input.length * 2, input.length * 2 + 64));
	}

	@Test
	public void pauseKeepsThePlaceAndStopRewinds() throws Exception {
		short[] input = sine(4800);
		AdaMusic reference = AdaMusic.createMusicPlayer(encode(input), false);
		reference.play();
		// This complete run, on the first track, is the reference output that the paused player
		// must reproduce exactly.
		waitFor(() -> !reference.isPlaying());
		byte[] whole = bytes();

		AdaMusic player = AdaMusic.createMusicPlayer(encode(input), false);
		player.play();
		// The second track appears once the paused player has started writing.
		waitFor(() -> tracks() == 2);
		player.pause();
		// paused players count as playing, so SoundPlayer.resumeAll brings them back
		assertTrue(player.isPlaying());
		Thread.sleep(100);
		int paused = bytes().length;
		Thread.sleep(300);
		// Over 300 ms of pause no byte is added, and fewer bytes were written than a full run, so
		// the pause stopped playback in the middle.
		assertEquals(paused, bytes().length);
		assertTrue(paused < whole.length);
		player.play();
		waitFor(() -> !player.isPlaying());
		// After resuming, the track holds exactly the reference bytes, so nothing was skipped or
		// played twice across the pause.
		assertArrayEquals(whole, bytes());

		player.play();
		// Playing a finished player opens a fresh track, the third.
		waitFor(() -> tracks() == 3);
		player.stop();
		assertFalse(player.isPlaying());
		player.play();
		waitFor(() -> tracks() == 4 && bytes().length >= 64);
		// After stop, play opens a fourth track and starts from the first sample again.
		assertArrayEquals(Arrays.copyOfRange(whole, 0, 64), Arrays.copyOfRange(bytes(), 0, 64));
	}

	private static short[] sine(int count) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			// A 440 Hz tone with a peak of 8000, sampled at 8000 Hz.
			samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
		}
		return samples;
	}

	/** The encoder's file, after the sample rate that SoundPlayer reads itself. */
	private static AdaMusic.WavStream encode(short[] samples) {
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// The encoder takes little-endian 16-bit PCM: low byte first, then high byte.
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		byte[] file = new ImaAdpcmEncoder().encode(pcm, RATE, 1f);
		// The stream skips the first 4 bytes of the encoder output, which the player does not read
		// from the stream. ByteArrayInputStream sets its mark at the offset, so reset rewinds to
		// byte 4 rather than to byte 0.
		final ByteArrayInputStream data = new ByteArrayInputStream(file, 4, file.length - 4);
		return new AdaMusic.WavStream() {
			public int playRate() {
				return RATE;
			}

			public int nextData() {
				// Returns −1 once the data runs out, which is how the player learns the file has
				// ended.
				return data.read();
			}

			public int remain() {
				return data.available();
			}

			public void reset() {
				data.reset();
			}

			public void close() {
			}
		};
	}

	private int tracks() {
		synchronized (written) {
			return written.size();
		}
	}

	/** What the newest track was given. */
	private byte[] bytes() {
		synchronized (written) {
			ByteArrayOutputStream last = null;
			for (ByteArrayOutputStream out : written.values()) {
				last = out;
			}
			// LinkedHashMap keeps insertion order, so the last value belongs to the newest track;
			// with no track yet, the result is empty.
			return last == null ? new byte[0] : last.toByteArray();
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 5 ms and fails with "timed out" after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
