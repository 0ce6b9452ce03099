/*
 * Each player owns one WavStream and, while it plays, one worker thread. play starts the worker,
 * which opens an AudioTrack at the stream's rate, decodes under the player's lock and writes the
 * PCM outside it, keeping at most LEAD_MS ahead of real time. pause, stop and play only change
 * state and notify. The worker checks state, and whether it is still the current worker, on every
 * round, so a replaced thread ends by itself.
 */
package adapter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import game.ImaAdpcmEncoder;

import java.util.ArrayList;

/**
 * Plays one sound through an AudioTrack, on a thread of its own while it plays. The sound is
 * what game.ImaAdpcmEncoder writes after its sample rate: the first sample as a little-endian
 * 16-bit predictor, then two 4-bit IMA ADPCM codes a byte, high nibble first; it is decoded to
 * mono 16-bit PCM with the encoder's own tables.
 */
public class AdaMusic {

	/**
	 * The sound data that follows the sample rate header.
	 */
	public interface WavStream {
		int playRate();

		/** The next byte 0..255, or -1 at the end. */
		int nextData();

		int remain();

		/** Back to the first byte after the sample rate. */
		void reset();

		void close();
	}

	private static final int STOPPED = 0;
	private static final int PLAYING = 1;
	private static final int PAUSED = 2;

	// Stream bytes decoded at a time, and how far the writer may run ahead of the sound's clock
	// when AudioTrack.write does not block.
	private static final int CHUNK = 256;
	private static final int LEAD_MS = 200;

	/**
	 * Guarded by its own lock, separate from each player's.
	 */
	private static final ArrayList<AdaMusic> players = new ArrayList<AdaMusic>();

	private final WavStream stream;
	private final boolean loop;
	private int state;
	/**
	 * The thread that owns playback now; stop clears it, so an older thread finds a different
	 * worker and exits.
	 */
	private Thread worker;
	/**
	 * volatile so that setVolume can reach the track without taking the lock.
	 */
	private volatile AudioTrack track;
	private volatile float volume = 1;

	// Decoder state. stepIndex -1: the predictor is still to be read; -2: rewind first.
	private int predictor;
	/**
	 * Otherwise an index 0..88 into the step table.
	 */
	private int stepIndex = -1;

	public static AdaMusic createMusicPlayer(WavStream stream, boolean loop) {
		AdaMusic player = new AdaMusic(stream, loop);
		synchronized (players) {
			players.add(player);
		}
		return player;
	}

	public static void removeMusicPlayer(AdaMusic player) {
		synchronized (players) {
			players.remove(player);
		}
		// Stopped first so the worker leaves its loop; closing under the player's lock keeps the
		// close from running while a decode is reading the stream.
		player.stop();
		synchronized (player) {
			player.stream.close();
		}
	}

	public static void destroy() {
		AdaMusic[] all;
		synchronized (players) {
			// Copied out because removeMusicPlayer removes from the list.
			all = players.toArray(new AdaMusic[players.size()]);
		}
		for (AdaMusic player : all) {
			removeMusicPlayer(player);
		}
	}

	private AdaMusic(WavStream stream, boolean loop) {
		this.stream = stream;
		this.loop = loop;
	}

	/**
	 * Starts from the beginning, or goes on where pause() left off; does nothing while playing.
	 */
	public synchronized void play() {
		if (state == PAUSED) {
			state = PLAYING;
			notifyAll();
		} else if (state == STOPPED) {
			state = PLAYING;
			// A thread left from an earlier stop may still be finishing; it sees a different
			// worker and ends.
			worker = new Thread("AdaMusic") {
				public void run() {
					playback(this);
				}
			};
			// a looping sound does not keep the process alive
			worker.setDaemon(true);
			worker.start();
		}
	}

	public synchronized void pause() {
		if (state == PLAYING) {
			state = PAUSED;
			notifyAll();
		}
	}

	/**
	 * Ends playback and rewinds, so the next play() starts from the beginning.
	 */
	public synchronized void stop() {
		state = STOPPED;
		worker = null;
		// -1 means the predictor has not been read yet, so there is nothing to rewind.
		if (stepIndex != -1) {
			stepIndex = -2;
		}
		notifyAll();
	}

	/**
	 * True from play() until stop() or the end of a sound that does not loop, paused or not, so
	 * that SoundPlayer.resumeAll resumes what pauseAll paused.
	 */
	public synchronized boolean isPlaying() {
		return state != STOPPED;
	}

	/**
	 * @param volume 0 (muted) to 100
	 */
	public void setVolume(int volume) {
		this.volume = volume / 100f;
		AudioTrack t = track;
		if (t != null) {
			t.setVolume(this.volume);
		}
	}

	private void playback(Thread me) {
		AudioTrack t = null;
		try {
			int rate = stream.playRate();
			int size = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is at least CHUNK * 8 = 2048 bytes, which is 1024 mono samples.
			t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, CHUNK * 8), AudioTrack.MODE_STREAM);
			// Published before the volume is read, so a setVolume meanwhile reaches the track either way.
			track = t;
			t.setVolume(volume);
			// Each stream byte gives two samples of two bytes, so CHUNK bytes need CHUNK * 4.
			byte[] pcm = new byte[CHUNK * 4];
			// frames * 1000 / rate is the milliseconds written; minus the elapsed time, it is how
			// far the writer is ahead. Example: at 22050 Hz, 22050 frames written after 700 ms are
			// 300 ms ahead, so the wait below lasts 100 ms.
			long start = System.nanoTime();
			long frames = 0;
			t.play();
			while (true) {
				int n;
				synchronized (this) {
					if (state == PAUSED && worker == me) {
						t.pause();
						while (state == PAUSED && worker == me) {
							wait();
						}
						t.play();
						// Paused time must not count, so the clock restarts with the resumed
						// track.
						start = System.nanoTime();
						frames = 0;
					}
					if (state != PLAYING || worker != me) {
						break;
					}
					// Decoding under the lock keeps stop's rewind mark and the close from meeting
					// it halfway.
					n = decode(pcm);
					if (n < 0 && loop) {
						stepIndex = -2;
						// Decodes from the start at once; if that also yields nothing, the stream
						// is empty and playback ends.
						n = decode(pcm);
					}
					if (n < 0) {
						stop();
						// Lets what was written play out.
						wait(Math.max(1, frames * 1000 / rate - (System.nanoTime() - start) / 1000000));
						break;
					}
				}
				// Written outside the lock so that a blocking write does not hold off pause, stop
				// or isPlaying.
				t.write(pcm, 0, n);
				frames += n / 2;
				synchronized (this) {
					long ahead;
					while (state == PLAYING && worker == me
							&& (ahead = frames * 1000 / rate - (System.nanoTime() - start) / 1000000) > LEAD_MS) {
						wait(ahead - LEAD_MS);
					}
				}
			}
		} catch (InterruptedException e) {
		} finally {
			// A failed track ends the playback too.
			synchronized (this) {
				// Only the current worker stops the player, so an old thread never stops a newer
				// playback.
				if (worker == me) {
					stop();
				}
			}
			if (t != null) {
				// A newer thread may already have published its own track.
				if (track == t) {
					track = null;
				}
				t.release();
			}
		}
	}

	/**
	 * Decodes up to CHUNK stream bytes into pcm as 16-bit little-endian samples, rebuilding each
	 * the way ImaAdpcmEncoder.encodeSample does. Returns the PCM byte count, or -1 at the end.
	 */
	private int decode(byte[] pcm) {
		if (stepIndex == -2) {
			stream.reset();
			stepIndex = -1;
		}
		if (stepIndex == -1) {
			int low = stream.nextData();
			int high = stream.nextData();
			// A stream shorter than two bytes has no sound.
			if (high < 0) {
				return -1;
			}
			// The short cast sign-extends: low 0x00 and high 0xFF give -256.
			predictor = (short) (low | high << 8);
			stepIndex = 0;
		}
		int n = 0;
		int count = Math.min(stream.remain(), CHUNK);
		for (int i = 0; i < count; i++) {
			int data = stream.nextData();
			if (data < 0) {
				break;
			}
			n = putSample(pcm, n, data >> 4);
			n = putSample(pcm, n, data & 15);
		}
		return n > 0 ? n : -1;
	}

	private int putSample(byte[] pcm, int n, int code) {
		int step = ImaAdpcmEncoder.stepSizeTable[stepIndex];
		// Example: step 16 and code 5 (bits 4 and 1) give 2 + 16 + 4 = 22, which is added because
		// bit 8 is clear.
		int diff = step >> 3;
		if ((code & 4) != 0) {
			diff += step;
		}
		if ((code & 2) != 0) {
			diff += step >> 1;
		}
		if ((code & 1) != 0) {
			diff += step >> 2;
		}
		predictor += (code & 8) != 0 ? -diff : diff;
		predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
		// Kept in 0..88, the index range used for stepSizeTable.
		stepIndex = Math.max(0, Math.min(88, stepIndex + ImaAdpcmEncoder.indexAdjustTable[code]));
		pcm[n] = (byte) predictor;
		pcm[n + 1] = (byte) (predictor >> 8);
		return n + 2;
	}
}
