/*
 * Drives ad rotation for one app id. searchForAds starts the presenter's location updates, then
 * reads the ad interval on a worker thread, shows an ad at once if asked, and starts a
 * CountDownTimer. When the timer finishes, another worker thread fetches the next ad, registers
 * the request, hands the result to AdPresenter and restarts the timer. currentAdId stops the same
 * ad from being picked twice in a row, and currentAdRequestId is the id that adClicked reports.
 * dismissAdSearch cancels the timer and stops location updates.
 */
package com.pridalor;

import android.app.Activity;
import android.content.ContentResolver;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AdController
{
	private String appId = null;
	private AdPresenter adPresenter = null;
	private Activity activity = null;
	private ContentResolver contentResolver = null;
	private CountDownTimer adTimer = null;
	/**
	 * Interval in milliseconds; set by searchForAds before the timer is acquired, and used for
	 * both the timer's length and its tick.
	 */
	private long adMillis = Long.MIN_VALUE;
	/**
	 * Id of the ad last obtained by getAd; starts at 0 and is passed to selectAd as the id to
	 * exclude.
	 */
	private int currentAdId;
	/**
	 * Server id of the latest successful registration; adClicked reports this value.
	 */
	private int currentAdRequestId = Integer.MIN_VALUE;
	/**
	 * Set true on the UI thread once a timer starts; while it is true, acquireAdCountDownTimer
	 * returns the existing timer.
	 */
	private boolean adTimerIsRunning = false;
	// tries to register an ad or report a click before giving up
	private static final int REQUEST_ATTEMPTS = 3;
	
	/**
	 * appId is checked for null and empty, and activity for null, before AdPresenter is built;
	 * contentResolver is checked only afterwards. AdPresenter itself rejects a null webView.
	 */
	public AdController
	(
		String appId,
		Activity activity,
		ContentResolver contentResolver,
		WebView webView,
		LocationManager locationManager
	) throws NullPointerException
	{
		if(appId == null)
			throw new NullPointerException();
		
		if(appId.equals(""))
			throw new IllegalArgumentException();
		
		this.appId = appId;
		
		if(activity == null)
			throw new NullPointerException();
		
		this.adPresenter = new AdPresenter(this, activity, webView, locationManager);
		this.activity = activity;
		
		if(contentResolver == null)
			throw new NullPointerException();
		
		this.contentResolver = contentResolver;			
	}
	
	/**
	 * Returns at once, because the work runs on a new thread; any exception there, including a
	 * non-positive interval, is printed and the timer is not started.
	 */
	@SuppressWarnings("unchecked")
	public void searchForAds(final boolean getImmediateResult) 
		throws IllegalArgumentException
	{
		final String methodInfo = "<AdController.searchForAds(long):void>";
		
		Common.LogMethodStart(methodInfo);
		Common.Log(methodInfo, String.format("getImmediateResult: %s", String.valueOf(getImmediateResult)));
		
		// Location updates begin before the worker asks for ads, since each request sends the
		// presenter's latitude and longitude.
		adPresenter.start();
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String appInfo = AdService.getAppInfo(appId);
					long millis = getAdInterval(appInfo);
					
					if(millis <= 0)
						throw new IllegalArgumentException(String.format("millis: %s", String.valueOf(millis)));
					
					if(getImmediateResult)
					{
						// getAd overwrites currentAdId on success, so the old id is kept and
						// restored if registration fails; the next selection then excludes the ad
						// actually on screen.
						int previousAdId = currentAdId;
						Ad ad = getAd();
						
						if(ad != null)
						{
							// retry until the server hands back a valid request id
							int attempts = 0;
							while(true)
							{
								// No delay between attempts. After REQUEST_ATTEMPTS failures the ad
								// is dropped, and the timer tries again after the interval.
								int result = registerAdRequest(ad);
								
								if(result > 0)
								{
									currentAdRequestId = result;
									Common.Log(methodInfo, String.format("currentAdRequestId: %s", currentAdRequestId));
									
									break;
								}
								
								if(++attempts == REQUEST_ATTEMPTS)
								{
									currentAdId = previousAdId;
									ad = null;
									break;
								}
							}
						}
						// Called even with a null ad, so the presenter hears of every attempt.
						adPresenter.onAdReceived(ad);
					}
					// adMillis must be set before acquireAdCountDownTimer, because the timer is
					// built from it.
					adMillis = millis;
					acquireAdCountDownTimer();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		thread.start();

		Common.LogMethodEnd(methodInfo);
	}
	
	/**
	 * Returns the first record's AdInterval, in seconds, times 1000; for example "30" gives 30000.
	 * The default of 20000 is returned when there is no record or the value is not numeric, and a
	 * zero or negative value passes through for searchForAds to reject.
	 */
	private long getAdInterval(String appInfo)
	{
		final String methodInfo = "<AdController.getAdInterval(String):long>";
	
		ArrayList<HashMap<String, String>> adsData = JSONParser.parseJSON(appInfo);
		if(appInfo == null)
			return 20000L;
		
		if(adsData.size() == 0)
			return 20000L;
		
		HashMap<String, String> adData = adsData.get(0);

		String adIntervalValue = adData.get("AdInterval");
		
		long adInterval;
		try
		{
			adInterval = Long.parseLong(adIntervalValue);
		}
		catch(NumberFormatException nfe)
		{
			return 20000L;
		}
		
		// server value is in seconds
		return adInterval * 1000;
	}
	
	/**
	 * Returns the first value of the first response record as an int, or -1 for a null or empty
	 * response or no records; searchForAds counts only positive results as success.
	 */
	private int registerAdRequest(Ad ad)
	{
		int adRequestId = -1;

		String result = AdService.registerAdRequest(appId, activity, ad, adPresenter.Latitude(), adPresenter.Longitude(), Common.getDeviceId(activity, contentResolver));
		if(result == null)
			return -1;
		
		if(result.equals(""))
			return -1;
		
		ArrayList<HashMap<String, String>> arrayList = JSONParser.parseJSON(result);
		if(arrayList.size() == 0)
			return -1;
		
		HashMap<String, String> hashMap = arrayList.get(0);
		
		String[] array = new String[hashMap.size()];
		// HashMap value order is unspecified, so taking element 0 relies on the record holding a
		// single field.
		String value = hashMap.values().toArray(array)[0];
		// A non-numeric value throws NumberFormatException out of searchForAds's retry loop to its
		// catch, so the timer is not started.
		adRequestId = Integer.parseInt(value);
		
		return adRequestId;
	}

	/**
	 * Picks an id uniformly at random that differs from exclude, or returns -1 when the array is
	 * null or empty or holds only excluded ids. When it draws the excluded id, it recurses and
	 * draws again; the check above ensures another id exists, so for [5, 7] with exclude 5 each
	 * draw returns 7 with chance one half.
	 */
	private int selectAd(Integer[] availableAdIds, int exclude)
	{
		final String methodInfo = "<AdController.selectAd(Integer[], int):int>";
		
		if(availableAdIds == null)
			return -1;
		if(availableAdIds.length == 0)
			return -1;
		
		Common.Log(methodInfo, String.format("availableAdIds.length: %s", String.valueOf(availableAdIds.length)));
		
		// nothing to pick if every available ad is the excluded one
		boolean hasOtherAd = false;
		for(Integer availableAdId : availableAdIds)
		{
			if(availableAdId.intValue() != exclude)
				hasOtherAd = true;
		}
		if(!hasOtherAd)
			return -1;
		
		Random randomGenerator = new Random();
		
		int randomInt = randomGenerator.nextInt(availableAdIds.length);
		Common.Log(methodInfo, String.format("randomInt: %s", String.valueOf(randomInt)));
		
		int adId = availableAdIds[randomInt];
		if(adId == exclude)
		{
			return selectAd(availableAdIds, exclude);
		}
		
		Common.Log(methodInfo, String.format("adId: %s", String.valueOf(adId)));
		
		return adId;
	}
	
	/**
	 * Gives one int per record, parsed from that record's first value, or null for a null or empty
	 * string, a failed parse or no records.
	 */
	private int[] getAvailableAdIds(String ads)
	{
		final String methodInfo = "<AdController.getAvailableAdIds(String):int[]>";
		
		Common.Log(methodInfo, "START");
		
		if(ads == null)
			return null;
		
		if(ads.equals(""))
			return null;
		
		int[] availableAdIds = null;
		
		ArrayList<HashMap<String,String>> adsMap = JSONParser.parseJSON(ads);
		
		if(adsMap == null)
			return null;
		
		Common.Log(methodInfo, String.format("adsMap.size(): %s", String.valueOf(adsMap.size())));
		
		if(adsMap.size() == 0)
			return null;
		
		availableAdIds = new int[adsMap.size()];

		for(int i = 0; i < adsMap.size(); i++)
		{
			HashMap<String,String> adMap = adsMap.get(i);
			Object[] availableAdIdsStr = adMap.values().toArray();
			availableAdIds[i] = Integer.parseInt((String)availableAdIdsStr[0]);
		}
		
		return availableAdIds;
	}
	
    /**
     * Fetches the list of candidate ids, picks one other than the current ad and builds it with
     * AdFactory; currentAdId changes only when AdFactory returns an ad.
     */
    private Ad getAd()
    {
    	if(this.adPresenter.doesGetAds() == false)
    		return null;
    	
		String ads =
			AdService.imageAdRequest(appId, activity, adPresenter.Latitude(), adPresenter.Longitude(), adPresenter.PixelWidth(), adPresenter.PixelDensity());

		// zero length implies no specifiable ad
		if(ads == null)
			return null;
		if(ads.length() == 0)
			return null;
		
		int[] availableAdIds = getAvailableAdIds(ads);
		
		if(availableAdIds == null)
			return null;
		
		if(availableAdIds.length == 0)
			return null;
		
		// Excluding the current id prevents a repeat, so a list that holds only the current ad
		// yields no ad.
		int adIdToUse = selectAd(availableAdIds, this.currentAdId);
		if(adIdToUse == -1)
			return null;
		
		Ad ad = Ad.AdFactory(activity, adIdToUse);
		
		if(ad == null)
			return null;
		
		currentAdId = ad.getAdId();
		
		return ad;		
    }
	
	/**
	 * Boxes the ids into an Integer array and delegates to the other overload.
	 */
	private int selectAd(int[] availableAdIds, int exclude)
	{
		final String methodInfo = "<AdController.selectAd(int[], int):int>";
		
		if(availableAdIds == null)
			return -1;
		
		Common.Log(methodInfo, String.format("availableAdIds.length: %s", String.valueOf(availableAdIds.length)));
		if(availableAdIds.length == 0)
			return -1;
		
		Integer[] newAvailableAdsIds = new Integer[availableAdIds.length];
		for(int i = 0; i < availableAdIds.length; i++)
		{
			newAvailableAdsIds[i] = availableAdIds[i];
		}
		
		int availableAd = selectAd(newAvailableAdsIds, exclude);
		
		return availableAd;
	}

	/**
	 * Cancels the timer when one exists and stops location updates.
	 */
	public void dismissAdSearch()
	{
		final String methodInfo = "<AdController.dismissAdSearch():void>";
		Common.Log(methodInfo, "START");

		if(adTimer != null)
			adTimer.cancel();
		adTimer = null;
		
		// Clearing the flag lets the next acquireAdCountDownTimer build a fresh timer instead of
		// returning the old one.
		this.adTimerIsRunning = false;
		
		adPresenter.stop();
	}
	
	/**
	 * Returns the existing timer when the flag is set; otherwise it cancels any old timer and
	 * posts creation of a new one to the UI thread, since CountDownTimer needs a Looper thread.
	 * The adTimer returned is read right after posting, so it may still be the previous timer or
	 * null.
	 */
	@SuppressWarnings("unchecked")
	private CountDownTimer acquireAdCountDownTimer()
	{
		final String methodInfo = "<AdController.acquireAdCountDownTimer():CountDownTimer>";
		Common.LogMethodStart(methodInfo);
		
		Common.Log(methodInfo, String.format("this.adTimerIsRunning: %s", String.valueOf(this.adTimerIsRunning)));
		Common.Log(methodInfo, String.format("this.adTimer != null: %s", String.valueOf(this.adTimer != null)));
		
		if(this.adTimerIsRunning)
		{
			Common.Log(methodInfo, "already running");
			
			return this.adTimer;
		}
		
		if(this.adTimer != null)
		{
			this.adTimer.cancel();
			Common.Log(methodInfo, "this.adTimer.cancel()");
		}
		
		this.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The tick interval equals the whole duration, and onTick only logs, so onFinish
				// does the work.
				adTimer = new CountDownTimer(adMillis, adMillis)
				{
					public void onTick(long millisUntilFinished)
					{
						final String methodInfo = "<AdController.acquireAdCountDownTimer():CountDownTimer.new CountDownTimer(){...}.onTick(long):void>";
						
						Common.Log(methodInfo, "START");
						Common.Log(methodInfo, "END");
					}
			
					// onFinish runs on the UI thread, so the network calls are moved to a new
					// thread.
					public void onFinish()
					{
						final String methodInfo = "<AdController.acquireAdCountDownTimer():CountDownTimer.new CountDownTimer(){...}.onFinish():void>";
						Common.Log(methodInfo, "START");
						
						Thread thread = new Thread(new Runnable()
						{
							public void run()
							{
								// Restarts location updates and, on its own thread, refreshes the
								// interval and calls acquireAdCountDownTimer without showing an
								// ad.
								searchForAds(false);
								
								int previousAdId = currentAdId;
								Ad ad = getAd();
								
								if(ad != null)
								{
									// Registration is tried once here, unlike the retry loop in
									// searchForAds.
									String result = AdService.registerAdRequest(appId, activity, ad, adPresenter.Latitude(), adPresenter.Longitude(), Common.getDeviceId(activity, contentResolver));
									ArrayList<HashMap<String, String>> arrayList = JSONParser.parseJSON(result);
									// Without a request id the ad is dropped, and the timer still restarts.
									if(arrayList == null || arrayList.size() == 0)
									{
										currentAdId = previousAdId;
										ad = null;
									}
									else
									{
										HashMap<String, String> hashMap = arrayList.get(0);
										
										String[] array = new String[hashMap.size()];
										String value = hashMap.values().toArray(array)[0];
										currentAdRequestId = Integer.parseInt(value);
										Common.Log(methodInfo, String.format("currentAdRequestId: %s", currentAdRequestId));
									}
								}
								
								adPresenter.onAdReceived(ad);
								
								// adTimerIsRunning is still true from the timer that just
								// finished, so this returns that timer and start() runs it again
								// for adMillis.
								CountDownTimer cdt = acquireAdCountDownTimer();
								
								if(cdt == null)
									return;
								
								cdt.start();
								
								Common.Log(methodInfo, "END");
								
								// Cleared only after the restart; the next acquireAdCountDownTimer
								// call then builds a new timer.
								adTimerIsRunning = false;
							}
						});
						
						thread.start();
					}
				}
				.start();
				
				adTimerIsRunning = true;
			}
		});
		
		Common.LogMethodEnd(methodInfo);
		
		return adTimer;
	}
	
	/**
	 * Blocks the calling thread until AdService reports success or REQUEST_ATTEMPTS attempts have
	 * failed, with no delay between attempts. It must not run on the UI thread.
	 */
	protected void adClicked()
	{
		final String methodInfo = "<AdController.adClicked():void>";
		
		// retry until the click is registered, at most REQUEST_ATTEMPTS times
		Boolean successful = false;
		int attempts = 0;
		while(true)
		{
			// attempts is compared before it is incremented, so AdService.adClicked is called with
			// attempts at 0, 1 and 2, and the loop breaks when it reaches 3.
			if(successful == true || attempts++ == REQUEST_ATTEMPTS)
				break;
			
			Common.Log(methodInfo, String.format("currentAdRequestId: %s", currentAdRequestId));
			successful = AdService.adClicked(this.activity, this.currentAdRequestId);
		}
	}
}
