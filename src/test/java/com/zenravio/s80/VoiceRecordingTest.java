/*
 * Feeds a fake microphone through ShadowAudioRecord and captures playback through
 * ShadowAudioTrack, then runs a script whose built-in calls are checked through the Started, Level
 * and Saved flags and the saved voice.wav. The source thread fills spoken and the playback thread
 * fills heard, each guarded by its own lock, and waitFor polls them. The audio shadows and players
 * are reset after each test so that sources and listeners do not carry over to the next test.
 */
package com.zenravio.s80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import adapter.AdaMusic;

import engine.EngineSettings;
import engine.SoundPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import testing.Game;
import testing.HashName;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest implements ShadowAudioTrack.OnAudioDataWrittenListener {

	/**
	 * Sample rate used both to pace the fake microphone and as the format every playback write
	 * must report.
	 */
	private static final int RATE = 11025;
	// every chunk the microphone gives is one cycle of a sine around this first sample
	private static final int FIRST = 0x0312;

	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
	private final ByteArrayOutputStream spoken = new ByteArrayOutputStream();

	@After
	public void release() {
		ShadowAudioTrack.removeAudioDataListener(this);
		ShadowAudioRecord.clearSource();
		SoundPlayer.releaseAll();
		AdaMusic.destroy();
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		assertEquals(RATE, format.getSampleRate());
		synchronized (heard) {
			heard.write(data, 0, data.length);
		}
	}

	@Test
	public void recordingIsSavedAsAdpcmAndPlaysBack() throws Exception {
		// a microphone that speaks in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size / 2; i++) {
					// One full sine cycle per chunk, with amplitude 6000 around FIRST, stored as
					// 16-bit little-endian samples; the chunk's first sample is exactly FIRST.
					short sample = (short) (FIRST + 6000 * Math.sin(2 * Math.PI * i / (size / 2)));
					data[offset + 2 * i] = (byte) sample;
					data[offset + 2 * i + 1] = (byte) (sample >> 8);
				}
				synchronized (spoken) {
					spoken.write(data, offset, size);
				}
				try {
					// Sleeps for the chunk's playing time; e.g. 1024 bytes is 512 samples, 46 ms
					// at 11025 Hz.
					Thread.sleep(size / 2 * 1000 / RATE);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(this);
		Script script = new Script().function("Main_0")
				.global("Started").str("update/voice.wav").num(50).call(HashName.of(-672117178, '2')).put(-2)
				.call(HashName.of(1252859529, '0')).pop()
				.global("Level").call(HashName.of(1716809025, '0')).put(-2)
				.global("Saved").call(HashName.of(-1972506140, '0')).put(-2)
				.str("voice.wav").call(HashName.of(-211015951, '1')).pop()
				.ret();
		Game.start(script).updateFrame();
		assertTrue(EngineSettings.getFlag("Started"));
		// At least one 2-byte sample must have arrived before the next frame reads the level.
		waitFor(spoken, 2);
		Game.engine.updateFrame();
		assertEquals(FIRST, EngineSettings.getInt("Level"));
		assertTrue(EngineSettings.getFlag("Saved"));

		// one byte of two 4-bit codes for each two samples, after the rate and the first sample
		byte[] input = spoken.toByteArray();
		// Four input bytes (two samples) become one code byte, plus 6 header bytes; e.g. 4000
		// input bytes give a 1006-byte file.
		assertEquals(input.length / 4 + 6, new File(Game.init(), "voice.wav").length());
		waitFor(heard, input.length / 4 * 4);
		byte[] output = heard.toByteArray();
		// Playback covers whole sample pairs only: input.length / 4 * 4 drops a trailing odd
		// sample.
		assertEquals(input.length / 4 * 4, output.length);
		// recorded at half volume; the step size adapts during the first samples
		for (int i = 32; i < output.length; i += 2) {
			// The comparison starts at byte 32, which is sample 16; from there each output sample
			// must be within 200 of half its input sample.
			int in = (short) (input[i] & 255 | input[i + 1] << 8) / 2;
			int out = (short) (output[i] & 255 | output[i + 1] << 8);
			assertTrue("sample " + i / 2 + ": " + in + " " + out, Math.abs(in - out) < 200);
		}
	}

	private static void waitFor(ByteArrayOutputStream out, int size) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			synchronized (out) {
				if (out.size() >= size) {
					return;
				}
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
