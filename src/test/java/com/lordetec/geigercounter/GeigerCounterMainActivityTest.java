/*
 * Robolectric tests that drive GeigerCounterMainActivity through its views, menu and lifecycle
 * controller, and check the text it shows and the fields behind it. Location fixes go in through
 * the shadow LocationManager. Measurements go through ClickSource.play and stop, which install a
 * fake microphone and run the main looper until the posted work has been applied. The fix helper
 * is shared with the other test classes here.
 */
package com.lordetec.geigercounter;

import static com.lordetec.geigercounter.ClickSource.idleUntil;
import static com.lordetec.geigercounter.ClickSource.play;
import static com.lordetec.geigercounter.ClickSource.stop;
import static com.lordetec.geigercounter.ClickSource.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeigerCounterMainActivityTest {

	/**
	 * Builds a GPS-provider fix with only latitude and longitude set; UploadTaskTest and
	 * GeigerCounterStart reuse it.
	 */
	static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * The cast is needed because getSystemService returns Object; tests wrap the result in
	 * shadowOf to feed fixes.
	 */
	static LocationManager locationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void screenOpensWithItsDefaults() {
		// The last known fix is set before the activity is created so that its startup shows it,
		// with four decimals, N and E, and two spaces between.
		shadowOf(locationManager(RuntimeEnvironment.getApplication()))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.0707, 15.4395));
		GeigerCounterMainActivity activity = Robolectric.setupActivity(GeigerCounterMainActivity.class);
		assertEquals("ID: NoAndroidId", activity.idTextView.getText().toString());
		assertEquals("v 1.0", activity.versionTextView.getText().toString());
		assertEquals("47.0707°N  15.4395°E", activity.gpsTextView.getText().toString());
		assertEquals("15", activity.thresholdTextView.getText().toString());
		assertEquals("5", activity.pauseTextView.getText().toString());
		assertEquals(15, activity.threshold);
		assertEquals(5, activity.pause);
	}

	@Test
	public void seekBarsSetTheDetectorAndSettingsComeBack() {
		ActivityController<GeigerCounterMainActivity> controller = Robolectric.buildActivity(GeigerCounterMainActivity.class).setup();
		GeigerCounterMainActivity activity = controller.get();
		// Progress 3 is expected to give threshold 25 and progress 6 pause 8, with each text view
		// following its field.
		activity.thresholdSeekBar.setProgress(3);
		activity.pauseSeekBar.setProgress(6);
		assertEquals(25, activity.threshold);
		assertEquals(8, activity.pause);
		assertEquals("25", activity.thresholdTextView.getText().toString());
		assertEquals("8", activity.pauseTextView.getText().toString());
		activity.webEditText.setText("http://127.0.0.1:9/geiger");
		activity.webCheckBox.performClick();
		// Pausing is where the settings must be stored: the second activity reads back the
		// threshold, pause, address and ticked Web box on its own setup.
		controller.pause();

		GeigerCounterMainActivity next = Robolectric.setupActivity(GeigerCounterMainActivity.class);
		assertEquals(25, next.threshold);
		assertEquals(8, next.pause);
		assertEquals(3, next.thresholdSeekBar.getProgress());
		assertEquals("8", next.pauseTextView.getText().toString());
		assertEquals("http://127.0.0.1:9/geiger", next.webEditText.getText().toString());
		assertTrue(next.webEnabled);
	}

	@Test
	public void resetClearsTheReadingsAndRestartsTheAverage() {
		GeigerCounterMainActivity activity = Robolectric.setupActivity(GeigerCounterMainActivity.class);
		// Two one-second windows with one click at the start of each; a single pulse in a
		// one-second window reads as 60.00 per minute.
		play(activity, windows(2, 20000, 0, 44100));
		assertEquals("60.00", activity.lastTextView.getText().toString());
		activity.findViewById(R.id.resetButton).performClick();
		assertEquals("0.00", activity.lastTextView.getText().toString());
		assertEquals("0.00", activity.rmsTextView.getText().toString());
		assertEquals("0.00", activity.minTextView.getText().toString());
		assertEquals("0.00", activity.maxTextView.getText().toString());
		stop(activity);
		// only the window after the reset, which is silent, is averaged
		assertEquals(1, activity.historyCount);
		assertEquals("0.00", activity.lastTextView.getText().toString());
	}

	@Test
	public void aFixShowsAsNorthSouthEastWestUntilTheScreenIsDestroyed() {
		ActivityController<GeigerCounterMainActivity> controller = Robolectric.buildActivity(GeigerCounterMainActivity.class).setup();
		GeigerCounterMainActivity activity = controller.get();
		// The idle runs what the update posted to the main looper before the text is read.
		shadowOf(locationManager(activity)).simulateLocation(fix(51.5072, 0.1276));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("51.5072°N  0.1276°E", activity.gpsTextView.getText().toString());
		shadowOf(locationManager(activity)).simulateLocation(fix(0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Zero falls on the south and west side, so N and E are kept for positive values only.
		assertEquals("0.0000°S  0.0000°W", activity.gpsTextView.getText().toString());
		// Taking the screen through pause, stop and destroy must leave no location listener
		// registered.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(locationManager(activity)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void exitClosesTheScreen() {
		GeigerCounterMainActivity activity = Robolectric.setupActivity(GeigerCounterMainActivity.class);
		// RoboMenu lets the options menu be built and its Exit item selected without a real menu.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Exit", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenStaysOnUntilPauseWhichStopsMeasuring() {
		ActivityController<GeigerCounterMainActivity> controller = Robolectric.buildActivity(GeigerCounterMainActivity.class).setup();
		GeigerCounterMainActivity activity = controller.get();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Measuring is started so that the pause below has a measurement to end as well as a wake
		// lock to release.
		play(activity, windows(1, 20000, 0));
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The measurement ends in the background; idleUntil keeps running the main looper until
		// measuring clears, so the Waiting status is applied before it is checked.
		idleUntil(() -> !activity.measuring);
		assertEquals("Waiting", activity.statusTextView.getText().toString());
	}
}
