package com.lordetec.geigercounter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Microphone for ShadowAudioRecord: plays the given 16-bit samples, then waits until the recording
 * is stopped and fills the rest of that window with silence, as a live microphone would. Its static
 * methods press the activity's Measure button around a playback, running the main looper meanwhile.
 */
class ClickSource implements ShadowAudioRecord.AudioRecordSource {

	final short[] samples;
	int position;
	/** Set once every sample is read: all windows that hold them are published. */
	volatile boolean waiting;

	ClickSource(short[] samples) {
		this.samples = samples;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		// Once every sample has been handed out, count is zero and each later read takes the
		// silence branch.
		int count = Math.min(sizeInShorts, samples.length - position);
		if (count <= 0) {
			// Set before blocking, so that play, polling on the test thread, can return while this
			// reader is held.
			waiting = true;
			while (GeigerCounterMainActivity.recording) LockSupport.parkNanos(1_000_000);
			// A full window of zeros lets the last window complete after Stop, as a live
			// microphone would.
			Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
			return sizeInShorts;
		}
		System.arraycopy(samples, position, audioData, offsetInShorts, count);
		position += count;
		return count;
	}

	/** Presses Measure and returns once every window of the samples is shown. */
	static void play(GeigerCounterMainActivity activity, short[] samples) {
		ClickSource source = new ClickSource(samples);
		ShadowAudioRecord.setSource(source);
		activity.measureButton.performClick();
		// Returns once all samples are read, not when the recording ends.
		idleUntil(() -> source.waiting);
	}

	/** Presses the button again and returns once the measurement has finished. */
	static void stop(GeigerCounterMainActivity activity) {
		activity.measureButton.performClick();
		idleUntil(() -> !activity.measuring);
	}

	/** A number of one-second windows with a click of the given height at each of the offsets. */
	static short[] windows(int count, int height, int... offsets) {
		// 44100 samples make one one-second window at 44.1 kHz, so 2 windows hold 88200 samples.
		short[] samples = new short[count * 44100];
		for (int offset : offsets) samples[offset] = (short) height;
		return samples;
	}

	/** Runs the main looper until done holds, and once more after, for what was posted before. */
	static void idleUntil(BooleanSupplier done) {
		// Gives up after 60 s of wall time.
		long end = System.currentTimeMillis() + 60_000;
		boolean finished;
		do {
			LockSupport.parkNanos(1_000_000);
			// Read before idling, so the pass that sees done still runs tasks posted before it
			// turned true.
			finished = done.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
		} while (!finished && System.currentTimeMillis() < end);
		if (!finished) throw new AssertionError("timed out");
	}
}
