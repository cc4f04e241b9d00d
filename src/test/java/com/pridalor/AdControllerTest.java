/*
 * Drives AdController end to end under Robolectric. Each test writes an ads file, starts a
 * loopback AdServer that the JVM's HTTP proxy settings route requests to, and builds an Activity
 * holding a WebView and a simulated network fix. Tests call searchForAds or dismissAdSearch. They
 * then alternate settle, which waits out the library's worker threads and drains the main looper,
 * with advance, which moves the looper's clock by whole ad intervals. Assertions read the server's
 * request log by mode and the WebView's last loaded URL, and stopServers fails any test in which a
 * library thread threw.
 */
package com.pridalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AdServer;

/**
 * The library's jobs, through AdController as an app joins it, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest
{
	/**
	 * The header row AdServer reads as column names; ad() must give its values in this same order,
	 * tab-separated.
	 */
	private static final String COLUMNS = "AdId\tAdType\tAdAction\tDestinationURL\tDisplayUrl\tHeadline\tDescription\tImageURL\tPhoneNumber\tEmailAddress\tEmailSubject\tEmailBody";
	/**
	 * Holds '&' and '=', which the server URL-encodes in its getad answer; the tap tests check
	 * that the intent still gets this exact text back.
	 */
	private static final String DESTINATION = "http://shop.example/sale?a=1&b=2";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<AdServer> servers = new ArrayList<>();
	private AdServer server;
	private Activity activity;
	private WebView webView;
	private LocationManager locationManager;
	/**
	 * JUnit builds a new instance per test, so this snapshot is taken before the test starts
	 * anything, letting settle tell the library's new threads from those already running.
	 */
	private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
	/** What the library's threads threw, each of which would end the app on a device. */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@After
	public void stopServers() throws InterruptedException
	{
		// Settling first lets threads still running finish and post their work before the servers
		// go away, so what they throw is counted too.
		settle();
		for(AdServer server : servers)
			server.stop();
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	private static String ad(int adId, int adType, int adAction)
	{
		return String.join("\t", String.valueOf(adId), String.valueOf(adType), String.valueOf(adAction), DESTINATION,
			"shop.example", "Sale", "Half price", "http://shop.example/" + adId + ".png", "+15550100",
			"sales@shop.example", "Order", "Two coats");
	}

	private static Location fix(double latitude, long time, float accuracy)
	{
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(-74.25);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	/** The stand-in with these ads, and an Activity with a WebView in its layout and a network fix. */
	private AdController start(String adInterval, String... ads) throws Exception
	{
		// A fresh file on each call, so a test that calls start twice gets two servers, and both
		// are stopped after the test.
		Path adsFile = folder.newFile().toPath();
		Files.writeString(adsFile, COLUMNS + "\n" + String.join("\n", ads) + "\n");
		server = new AdServer(0, adsFile, adInterval);
		servers.add(server);
		// Plain http requests go through this proxy whatever their host, so the library's ad
		// server calls reach the local server; a second start redirects later requests to the
		// newer server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Replacing the default handler records a throwing worker thread for stopServers instead
		// of letting it go unnoticed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		webView = new WebView(activity);
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(layout);
		locationManager = activity.getSystemService(LocationManager.class);
		// A 500 m fix at the current time; later updates in the tests are weighed against it, and
		// adregister queries are expected to carry its latitude 40.5.
		shadowOf(locationManager).simulateLocation(fix(40.5, System.currentTimeMillis(), 500));
		return new AdController("test-app", activity, activity.getContentResolver(), webView, locationManager);
	}

	/**
	 * Waits for the threads that the library started during this test (new Thread names them
	 * Thread-N) to end, then runs on the main looper what they posted to it.
	 */
	private void settle() throws InterruptedException
	{
		// Polls every 25 ms for at most 400 rounds, about 10 s, then drains the looper anyway, so
		// a hung thread shows up as a failed assertion rather than a stuck test.
		for(int i = 0; i < 400 && Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> !threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")); i++)
			Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void advance(int seconds)
	{
		// idleFor moves Robolectric's main-looper clock and runs whatever falls due, so interval
		// timers fire without real waiting; the threads they start still need settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String url()
	{
		return shadowOf(webView).getLastLoadedUrl();
	}

	private long count(String mode)
	{
		// The list's own lock must be held while streaming it, since the server's handler thread
		// may append at the same time.
		synchronized(server.requests)
		{
			// Requiring '&' after the mode keeps a mode name from also matching a longer one that
			// starts with it.
			return server.requests.stream().filter(line -> line.contains("mode=" + mode + "&")).count();
		}
	}

	private String last(String mode)
	{
		synchronized(server.requests)
		{
			// reduce keeps the latest match; with none, the empty string makes contains checks
			// fail instead of throwing.
			return server.requests.stream().filter(line -> line.contains("mode=" + mode + "&")).reduce((a, b) -> b).orElse("");
		}
	}

	private static String banner(int adId)
	{
		return "http://ads.example/renderad.php?adid=" + adId + "&devicesize=320&platform=android&pd=1.0";
	}

	@Test
	public void searchForAdsShowsABannerAtOnce() throws Exception
	{
		start("20", ad(7, 2, 1)).searchForAds(true);
		settle();

		assertEquals(banner(7), url());
		assertEquals(70, webView.getLayoutParams().height);
		assertTrue(last("adregister"), last("adregister").contains("latitude=40.5&longitude=-74.25&"));
	}

	@Test
	public void deferredSearchShowsTheFirstBannerAfterTheInterval() throws Exception
	{
		start("20", ad(7, 2, 1)).searchForAds(false);
		settle();
		assertNull(url());
		assertEquals(0, count("getadlist"));

		advance(20);
		settle();
		assertEquals(banner(7), url());
	}

	@Test
	public void eachIntervalShowsAnotherAdOfTheList() throws Exception
	{
		start("20", ad(7, 2, 1), ad(8, 2, 1)).searchForAds(true);
		settle();
		String first = url();

		advance(20);
		settle();
		// Which ad shows first isn't fixed, so this only requires that the next interval shows the
		// other one.
		assertEquals(first.equals(banner(7)) ? banner(8) : banner(7), url());
	}

	@Test
	public void theOnlyAdOfTheListStays() throws Exception
	{
		start("20", ad(7, 2, 1)).searchForAds(true);
		settle();

		advance(20);
		settle();
		assertEquals(2, count("getadlist"));
		assertEquals(banner(7), url());
		assertEquals(1, count("adregister"));
	}

	private Intent tap(String ad) throws Exception
	{
		start("20", ad).searchForAds(true);
		settle();
		// An ACTION_UP at (5, 5) with down and event times of 0 is the touch the library treats as
		// a tap.
		webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
		// The report must name adRequestId 1, which the first adregister was given, and be
		// answered 1 before the action's intent is checked.
		assertTrue(last("AdClick"), last("AdClick").matches(".*mode=AdClick&adRequestId=1&.* -> 1"));
		// getNextStartedActivity removes the intent it returns, so each tap call in one test sees
		// only its own.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aTapReportsTheClickThenRunsTheAdsAction() throws Exception
	{
		Intent open = tap(ad(7, 2, 1));
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(DESTINATION, open.getDataString());

		// Each tap call starts a new server and activity; here action 2 yields an email chooser
		// and action 3 a dialer.
		Intent chooser = tap(ad(7, 2, 2));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"sales@shop.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Order", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Two coats", email.getStringExtra(Intent.EXTRA_TEXT));

		Intent dial = tap(ad(7, 2, 3));
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		// a URL action whose destination is no URL opens nothing
		assertNull(tap(ad(7, 2, 1).replace(DESTINATION, "shop.example/sale")));
	}

	@Test
	public void aTouchOtherThanUpNeitherReportsNorActs() throws Exception
	{
		start("20", ad(7, 2, 1)).searchForAds(true);
		settle();
		webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		settle();

		assertEquals(0, count("AdClick"));
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void dismissAdSearchStopsLocationUpdatesAndAds() throws Exception
	{
		AdController adController = start("20", ad(7, 2, 1), ad(8, 2, 1));
		adController.searchForAds(true);
		settle();
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// With this count taken before dismissal, any request made afterwards, even after a minute
		// of intervals, fails the check.
		int requests = server.requests.size();

		adController.dismissAdSearch();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		advance(60);
		settle();
		assertEquals(requests, server.requests.size());

		// also when an interval of 0 left no timer to cancel
		adController = start("0", ad(7, 2, 1));
		adController.searchForAds(true);
		settle();
		adController.dismissAdSearch();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void failedRequestsAreTriedThreeTimesAndTheCycleGoesOn() throws Exception
	{
		AdController adController = start("20", ad(7, 2, 1), ad(8, 2, 1));
		// Modes in failing are checked on each request, so adregister fails three times now, and
		// clearing the set later lets a following interval register and show a banner.
		server.failing.add("adregister");
		adController.searchForAds(true);
		settle();
		assertEquals(3, count("adregister"));
		assertNull(url());

		advance(20);
		settle();
		assertEquals(4, count("adregister"));
		server.failing.clear();
		advance(20);
		settle();
		assertNotNull(url());

		server.failing.add("AdClick");
		webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
		assertEquals(3, count("AdClick"));
		// Even when all three click reports fail, the ad's URL action still runs.
		assertEquals(DESTINATION, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aNetworkUpdateReplacesTheFixOnlyWhenItIsBetter() throws Exception
	{
		start("20", ad(7, 2, 1), ad(8, 2, 1)).searchForAds(true);
		settle();
		long now = System.currentTimeMillis();

		// Three minutes older yet 10 m accurate: age decides first, so the fix is refused and
		// registration keeps latitude 40.5.
		shadowOf(locationManager).simulateLocation(fix(41.5, now - 180000, 10));
		advance(20);
		settle();
		assertEquals(2, count("adregister"));
		assertTrue(last("adregister"), last("adregister").contains("latitude=40.5&"));

		// Three minutes newer with 1000 m accuracy is taken on age alone.
		shadowOf(locationManager).simulateLocation(fix(42.5, now + 180000, 1000));
		advance(20);
		settle();
		assertTrue(last("adregister"), last("adregister").contains("latitude=42.5&"));
	}

	@Test
	public void adFactoryBuildsTheAdOfItsType() throws Exception
	{
		// a notification ad is built and registered, but the banner does not show it
		start("20", ad(1, 1, 1)).searchForAds(true);
		settle();
		assertEquals(1, count("adregister"));
		assertNull(url());
		Ad notification = Ad.AdFactory(activity, 1);
		assertTrue(notification instanceof NotificationAd);
		assertFalse(notification instanceof TextAd);

		// A second start points the proxy at a server holding an image ad of type 3 and an ad of
		// type 4.
		start("20", ad(3, 3, 2), ad(4, 4, 1));
		assertEquals("http://shop.example/3.png", ((ImageAd)Ad.AdFactory(activity, 3)).getImageUrl());
		assertNull(Ad.AdFactory(activity, 4));
	}

	@Test
	public void anIntervalThatIsNoNumberFallsBackToTwentySeconds() throws Exception
	{
		// The interval "soon" is no number, so after 19 seconds no list has been fetched, and the
		// banner appears only at the 20th second.
		start("soon", ad(7, 2, 1)).searchForAds(false);
		settle();

		advance(19);
		settle();
		assertEquals(0, count("getadlist"));
		advance(1);
		settle();
		assertEquals(banner(7), url());
	}
}
