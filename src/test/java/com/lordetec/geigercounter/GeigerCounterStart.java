/*
 * Runs one whole session by hand. The WAV file is decoded into 16-bit samples and ClickSource is
 * installed as the microphone. The main looper is then stepped one task at a time, so each
 * published window prints on its own line. Stop is pressed only once the looper is quiet and the
 * source has no samples left, and the session log is read only after AsyncTask's shared pool has
 * no active work.
 */
package com.lordetec.geigercounter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches GeigerCounterMainActivity in Robolectric, the Android host here, and does the
 * host's part. The microphone plays -Dwav (16-bit mono 44.1 kHz), -Dgps=LAT,LON is the GPS fix and
 * -Durl ticks the Web box with that address. It presses Measure, prints the screen after each
 * window, presses Stop when the file has played, then prints the session log. Not in the default
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GeigerCounterStart {

	@Test
	public void start() throws Exception {
		AudioInputStream wav = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")));
		// For 16-bit mono each frame is one short, so the frame length sizes the array and the
		// bytes fill it exactly.
		short[] samples = new short[(int) wav.getFrameLength()];
		// The byte order comes from the file's format rather than being assumed.
		ByteBuffer.wrap(wav.readAllBytes()).order(wav.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		// Storage is reported as mounted so the activity can write its log under GeigerCounter.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GeigerCounterMainActivity activity = Robolectric.setupActivity(GeigerCounterMainActivity.class);
		if (System.getProperty("gps") != null) {
			// For example, -Dgps=47.07,15.44 splits into latitude 47.07 and longitude 15.44.
			String[] position = System.getProperty("gps").split(",");
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(
					GeigerCounterMainActivityTest.fix(Double.parseDouble(position[0]), Double.parseDouble(position[1])));
		}
		if (System.getProperty("url") != null) {
			activity.webEditText.setText(System.getProperty("url"));
			// The box is clicked only if it is not ticked, since a click toggles it and the saved
			// settings may already have it on.
			if (!activity.webCheckBox.isChecked()) activity.webCheckBox.performClick();
		}
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
		System.out.println(activity.idTextView.getText() + "  " + activity.versionTextView.getText() + "  Web " + activity.webCheckBox.isChecked() + " " + activity.webEditText.getText());
		print(activity);

		ClickSource source = new ClickSource(samples);
		ShadowAudioRecord.setSource(source);
		activity.measureButton.performClick();
		print(activity);
		while (activity.measuring) {
			// runOneTask is used rather than idle, so the screen is printed after every task that
			// the measurement posts.
			if (!looper.isIdle()) {
				looper.runOneTask();
				print(activity);
			} else if (source.waiting && GeigerCounterMainActivity.recording) {
				activity.measureButton.performClick();
			} else Thread.sleep(1);
		}
		while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) Thread.sleep(10);

		for (File log : new File(Environment.getExternalStorageDirectory(), "GeigerCounter").listFiles()) {
			System.out.println("log " + log);
			Files.readAllLines(log.toPath()).forEach(System.out::println);
		}
	}

	static void print(GeigerCounterMainActivity activity) {
		System.out.println(activity.statusTextView.getText() + " [" + activity.measureButton.getText() + "]"
				+ "  rate " + activity.lastTextView.getText() + "  RMS " + activity.rmsTextView.getText()
				+ "  min " + activity.minTextView.getText() + "  max " + activity.maxTextView.getText()
				+ "  position " + activity.gpsTextView.getText()
				+ "  threshold " + activity.thresholdTextView.getText() + "  pause " + activity.pauseTextView.getText());
	}
}
