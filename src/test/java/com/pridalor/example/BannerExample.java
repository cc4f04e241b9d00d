/*
 * Runs the ad library as an app would, through ExampleActivity, against a local AdServer reached
 * through the JVM's HTTP proxy settings, and prints each step rather than asserting. A network fix
 * is simulated before the activity is set up, so the first search already sees a location. The
 * test then waits for a banner, taps it, prints the started intent and any chooser target, waits
 * for a different banner, and tears the activity down to report whether location updates were
 * released. The server is stopped in finally, so a failing step leaves no port open.
 */
package com.pridalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Path;
import java.time.Duration;

import stubs.AdServer;

/**
 * The example run: mvn -B test -Dtest=BannerExample [-Dads=FILE] [-Dlatitude=..] [-Dlongitude=..]
 * shows a banner from the stand-in ad server, taps it, waits for the next one and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample
{
	private static final int INTERVAL_SECONDS = 20;

	@Test
	public void run() throws Exception
	{
		AdServer server = new AdServer(0, Path.of(System.getProperty("ads", "stubs/ads.tsv")), String.valueOf(INTERVAL_SECONDS));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try
		{
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class);
			ExampleActivity activity = controller.get();
			LocationManager locationManager = activity.getSystemService(LocationManager.class);
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(Double.parseDouble(System.getProperty("latitude", "40.7484")));
			fix.setLongitude(Double.parseDouble(System.getProperty("longitude", "-73.9857")));
			fix.setAccuracy(500);
			fix.setTime(System.currentTimeMillis());
			// This must come before controller.setup(), because onCreate starts the search at
			// once.
			shadowOf(locationManager).simulateLocation(fix);
			controller.setup();

			String banner = awaitBanner(activity, null);
			System.out.println("banner: " + banner);

			activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			// The action's intent comes only after the click has been reported, so this polls up
			// to 100 times 50 ms, 5 s in all.
			for(int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++)
				Thread.sleep(50);
			Intent action = shadowOf(activity).getNextStartedActivity();
			// For an email ad the action is a chooser wrapping the SEND intent; for other ads the
			// extra is absent and chosen stays null.
			Intent chosen = action.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("action: " + action.toUri(0) + (chosen == null ? "" : " of " + chosen.toUri(0)));

			System.out.println("next banner: " + awaitBanner(activity, banner));

			// destroy runs onDestroy, which dismisses the ad search before the listeners are
			// counted.
			controller.pause().stop().destroy();
			System.out.println("location updates still requested: " + !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Lets the ad cycle run, one interval at a time, until the WebView shows a banner other than
	 * the given one (a notification ad, which has no banner, may be picked in between).
	 */
	private static String awaitBanner(ExampleActivity activity, String shown) throws InterruptedException
	{
		for(int interval = 0; interval < 10; interval++)
		{
			// The first round checks without advancing, so a banner loaded during setup counts;
			// each later round moves the clock by one interval.
			if(interval > 0)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(INTERVAL_SECONDS));
			// 40 rounds of 50 ms, 2 s of real time, give worker threads time to answer while idle
			// runs what they posted.
			for(int i = 0; i < 40; i++)
			{
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			String url = shadowOf(activity.webView).getLastLoadedUrl();
			if(url != null && !url.equals(shown))
				return url;
		}
		throw new AssertionError("no new banner");
	}
}
