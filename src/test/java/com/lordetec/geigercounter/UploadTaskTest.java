/*
 * Checks uploads against a local JDK HttpServer that queues each URL-decoded request body. With
 * the Web box ticked, a logged reading is posted once; with it unticked, nothing arrives. An empty
 * or illegal address makes the upload task yield null.
 */
package com.lordetec.geigercounter;

import static com.lordetec.geigercounter.ClickSource.play;
import static com.lordetec.geigercounter.ClickSource.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

	@Test
	public void tickedWebBoxPostsEachLoggedReading() throws Exception {
		BlockingQueue<String> posts = new LinkedBlockingQueue<>();
		// Port 0 lets the system choose a free port, which is read back for the address below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			// Length -1 sends a 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			GeigerCounterMainActivity activity = Robolectric.setupActivity(GeigerCounterMainActivity.class);
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
					.simulateLocation(GeigerCounterMainActivityTest.fix(-33.8688, 151.2093));
			activity.webEditText.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/geiger");
			activity.webCheckBox.performClick();
			short[] clicks = new short[60 * 44100];
			// One click per second for 60 seconds gives the rate 60.00.
			for (int i = 0; i < clicks.length; i += 44100) clicks[i] = 20000;
			play(activity, clicks);
			// The upload runs off the test thread, so the post is awaited for up to 30 seconds.
			String post = posts.poll(30, TimeUnit.SECONDS);
			// The latitude keeps its minus sign beside S, and the rate follows the timestamp and
			// position.
			assertTrue(post, post.matches("ID=NoAndroidId&DATA=\\d{14}\\.\\d{3},-33\\.8688S,151\\.2093E,60\\.00"));
			stop(activity);

			activity.webCheckBox.performClick();
			play(activity, clicks);
			stop(activity);
			// With the box unticked, two quiet seconds show that no reading was posted.
			assertNull(posts.poll(2, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anEmptyOrIllegalUrlIsIgnored() throws Exception {
		GeigerCounterMainActivity activity = Robolectric.setupActivity(GeigerCounterMainActivity.class);
		activity.webCheckBox.performClick();
		for (String url : new String[] {"", "http://127.0.0.1:9/a b"}) {
			activity.webEditText.setText(url);
			// logReading is called directly, so no measurement is needed to produce a reading to
			// upload.
			activity.logReading(60.0);
			assertNull(activity.uploadTask.get(30, TimeUnit.SECONDS));
		}
	}
}
