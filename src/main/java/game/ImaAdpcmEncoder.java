/*
 * Packs 16-bit little-endian PCM into 4-bit IMA ADPCM codes, two per byte, after a six-byte header
 * of sample rate and first sample. encode resets the predictor and step state kept in the fields,
 * then feeds samples in order to encodeSample, which quantizes each against the current step and
 * advances that state.
 */
package game;

public class ImaAdpcmEncoder {
	public static int[] stepSizeTable = new int[] {
	          7,     8,     9,    10,    11,    12,    13,    14, 16, 17,
	         19,    21,    23,    25,    28,    31,    34,    37,    41,    45,
	         50,    55,    60,    66,    73,    80,    88,    97,   107,   118,
	        130,   143,   157,   173,   190,   209,   230,   253,   279,   307,
	        337,   371,   408,   449,   494,   544,   598,   658,   724,   796,
	        876,   963,  1060,  1166,  1282,  1411,  1552,  1707,  1878,  2066,
	       2272,  2499,  2749,  3024,  3327,  3660,  4026,  4428,  4871,  5358,
	       5894,  6484,  7132,  7845,  8630,  9493, 10442, 11487, 12635, 13899,
	      15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 
	};

	/**
	 * Indexed by the whole code, sign bit included.
	 */
	public static int[] indexAdjustTable = new int[] {
	      -1, -1, -1, -1, 2, 4, 6, 8,
	      -1, -1, -1, -1, 2, 4, 6, 8
    };

	private int predictor;
	private int stepIndex;
	private int step;

	public byte[] encode(byte[] inBuf, int sampleRate, float amplitude) {
		// Four input bytes make one output byte, plus the header, so 1000 bytes give 256.
		byte[] result = new byte[inBuf.length / 4 + 2 + 4];
		// Starts from the raw first sample, unscaled, as stored in the header for the decoder.
		predictor = readShort(inBuf, 0);
		writeInt(result, 0, sampleRate);
		writeShort(result, 4, predictor);
		stepIndex = 0;
		step = stepSizeTable[stepIndex];
		int inputOffset = 0;
		for (int i = 6; i < result.length; i++) {
			int highNibble = encodeSample(readShort(inBuf, inputOffset), amplitude);
			inputOffset += 2;
			int lowNibble = encodeSample(readShort(inBuf, inputOffset), amplitude);
			inputOffset += 2;
			// The earlier sample goes in the high nibble.
			result[i] = (byte) (highNibble << 4 | lowNibble);
		}
		return result;
	}

	private int encodeSample(int val, float amplitude) {
		int diff;
		int diffq;
		int sign;
		int delta;
		int step2;
		int mask;

		val = (int) (val * amplitude);
		if (val < -32768)
			val = -32768;
		if (val > 32767)
			val = 32767;
		diff = val - predictor;
		if (diff < 0) {
			sign = 8;
			diff = (-diff);
		} else {
			sign = 0;
		}
		delta = 0;
		diffq = step;
		step2 = step;
		mask = 4;
		// Bits 4, 2 and 1 come from comparing against step, step/2 and step/4, so step 7 with diff
		// 12 gives code 7.
		for (int i = 0; i < 3; i++) {
			if (diff >= diffq) {
				delta |= mask;
				diff -= diffq;
			}
			diffq = diffq >> 1;
			mask = mask >> 1;
		}

		// Adds what a decoder rebuilds, 0+3+1+7 = 11 in that example, so both predictors match.
		diffq = step2 >> 3;
		if ((delta & 2) > 0) {
			diffq += step2 >> 1;
		}
		if ((delta & 1) > 0) {
			diffq += step2 >> 2;
		}
		if ((delta & 4) > 0) {
			diffq += step2;
		}
		if ((sign & 8) > 0) {
			diffq = -diffq;
		}
		predictor += diffq;

		if (predictor < -32768)
			predictor = -32768;
		else if (predictor > 32767)
			predictor = 32767;

		delta |= sign;
		// From index 0, code 7 moves to index 8, which is step 16.
		stepIndex += indexAdjustTable[delta];
		if (stepIndex > 88)
			stepIndex = 88;
		else if (stepIndex < 0)
			stepIndex = 0;
		step = stepSizeTable[stepIndex];
		return delta;
	}

	/**
	 * Big-endian, unlike the little-endian short helpers.
	 */
	private void writeInt(byte[] out, int offset, int val) {
		out[offset + 3] = (byte) (val & 255);
		out[offset + 2] = (byte) ((val & 65280) >> 8);
		out[offset + 1] = (byte) ((val & 16711680) >> 16);
		out[offset + 0] = (byte) ((val & 4278190080l) >> 24);
	}

	private short readShort(byte[] data, int offset) {
		return (short) (data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
	}

	private void writeShort(byte[] out, int offset, int val) {
		out[offset + 0] = (byte) (val & 255);
		out[offset + 1] = (byte) ((val & 65280) >> 8);
	}
}
