/*
 * Tests of the measurement loop run through ClickSource. Each test feeds one-second windows of
 * 44100 samples with clicks at chosen offsets. It then checks the pulse counts kept in history,
 * the rate, RMS, min and max shown, the progress bar, and the log file written on Stop. A fresh
 * activity is set up for each test.
 */
package com.lordetec.geigercounter;

import static com.lordetec.geigercounter.ClickSource.play;
import static com.lordetec.geigercounter.ClickSource.stop;
import static com.lordetec.geigercounter.ClickSource.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTaskTest {

	GeigerCounterMainActivity activity = Robolectric.setupActivity(GeigerCounterMainActivity.class);

	/** Pulses counted over the windows in the average. */
	int pulses() {
		// Only the first historyCount entries are summed, as later slots are outside the current
		// average.
		int sum = 0;
		for (int i = 0; i < activity.historyCount; i++) sum += activity.history[i];
		return sum;
	}

	@Test
	public void measureShowsTheRateLogsItAndStops() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2082);
		fix.setLongitude(16.3738);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		short[] clicks = new short[60 * 44100];
		// A click every 4410 samples is ten per one-second window, or 600 per minute, over 60
		// windows.
		for (int i = 0; i < clicks.length; i += 4410) clicks[i] = 20000;

		play(activity, clicks);
		assertEquals("Measuring", activity.statusTextView.getText().toString());
		assertEquals("Stop", activity.measureButton.getText().toString());
		assertEquals("600.00", activity.lastTextView.getText().toString());
		// These are 60 windows of a 900-window span: 60 * 100 / 900 is 6 in integer division.
		assertEquals(60 * 100 / 900, activity.progressBar.getProgress());
		stop(activity);

		assertEquals("Waiting", activity.statusTextView.getText().toString());
		assertEquals("Measure", activity.measureButton.getText().toString());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, activity.audioRecord.getState());
		File[] logs = new File(Environment.getExternalStorageDirectory(), "GeigerCounter").listFiles();
		assertEquals(1, logs.length);
		// The name is 14 digits, a dot, three digits and .txt; the one line holds that stamp, the
		// fix as shown on screen and the rate.
		assertTrue(logs[0].getName().matches("\\d{14}\\.\\d{3}\\.txt"));
		List<String> lines = Files.readAllLines(logs[0].toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("\\d{14}\\.\\d{3},48\\.2082°N  16\\.3738°E,600\\.00"));
	}

	@Test
	public void aPulseMustRiseAboveTheThreshold() {
		// threshold 15 % of 32767 is 4915
		play(activity, windows(1, 4915, 0));
		stop(activity);
		assertEquals(0, pulses());
		play(activity, windows(1, 4916, 0));
		stop(activity);
		assertEquals(1, pulses());
	}

	@Test
	public void aPulseCountsOnceMoreThanPauseQuietSamplesFollow() {
		// pause 5: five quiet samples join two clicks into one pulse, six part them
		play(activity, windows(1, 20000, 0, 6));
		stop(activity);
		assertEquals(1, pulses());
		// The first measurement gave one pulse and this one gives two, so the count does not carry
		// over into a new measurement.
		play(activity, windows(1, 20000, 0, 7));
		stop(activity);
		assertEquals(2, pulses());
		// a click on a window's last sample is counted once, in the next window
		play(activity, windows(2, 20000, 44099));
		stop(activity);
		assertEquals(0, activity.history[2]);
		assertEquals(1, activity.history[1]);
		assertEquals(1, pulses());
	}

	@Test
	public void minAndMaxShowOnceTheWindowIsFull() {
		// 899 windows with a click at the start of each, one pulse per second.
		int[] offsets = new int[899];
		for (int i = 0; i < offsets.length; i++) offsets[i] = i * 44100;
		play(activity, windows(899, 20000, offsets));
		assertEquals("60.00", activity.lastTextView.getText().toString());
		// Min and max stay at 0.00 while the average still holds fewer windows than its span.
		assertEquals("0.00", activity.minTextView.getText().toString());
		assertEquals("0.00", activity.maxTextView.getText().toString());
		stop(activity);
		// The silent window ClickSource fills after the samples end is the 900th and completes the
		// span: 899 pulses over 900 seconds is 59.933 per minute, shown as 59.93.
		assertEquals(100, activity.progressBar.getProgress());
		assertEquals("59.93", activity.minTextView.getText().toString());
		assertEquals("59.93", activity.maxTextView.getText().toString());
	}

	@Test
	public void rmsShownIsThatOfThePublishedWindow() {
		short[] steady = new short[44100];
		java.util.Arrays.fill(steady, (short) 1000);
		play(activity, steady);
		// A steady 1000 gives RMS 1000, and 1000 / 32767 * 100 is 3.0518, shown as 3.05.
		assertEquals("3.05", activity.rmsTextView.getText().toString());
		stop(activity);
	}
}
