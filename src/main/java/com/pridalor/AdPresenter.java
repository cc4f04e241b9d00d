/*
 * Shows ads in a WebView and tracks the device's location for ad requests. The constructor sizes
 * and configures the WebView and installs a touch listener. When a finger lifts, that listener
 * reports the click through AdController and runs the current ad's action on a background thread.
 * start and stop begin and end network location updates; each fix that Maps.isBetterLocation
 * accepts replaces currentLocation, which Latitude and Longitude read. onAdReceived displays only
 * TextAd instances, and PixelWidth and PixelDensity describe the screen for ad requests.
 */
package com.pridalor;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

class AdPresenter
{
	/**
	 * Throws NullPointerException for a null adController, activity or webView.
	 */
	public AdPresenter(AdController adController, Activity activity, WebView webView, LocationManager locationManager) 
	{
		if(adController == null)
			throw new NullPointerException();
		
		this.adController = adController;
		
		if(activity == null)
			throw new NullPointerException();
		
		this.activity = activity;
		context = this.activity;
		
		if(webView == null)
			throw new NullPointerException();
		
		this.webView = webView;
		// The WebView must already have layout params, as one from an inflated layout does,
		// because lp is written without a null check.
		ViewGroup.LayoutParams lp = this.webView.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		lp.height = Common.pxToDp(this.context, 70);
		this.webView.setLayoutParams(lp);
		
		WebSettings webSettings = this.webView.getSettings();
    	webSettings.setUseWideViewPort(true);
    	webSettings.setLoadWithOverviewMode(true);
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setSupportZoom(false);
    	webSettings.setBuiltInZoomControls(false);

    	this.webView.setInitialScale(100);
    	this.webView.setOnTouchListener
    	(
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Only ACTION_UP triggers the click, and returning true consumes every touch
					// event, so the WebView itself never handles taps.
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
				    	// Runs off the UI thread because adClicked blocks while it reports the
				    	// click. The ad action runs only after that, on the ad that was tapped.
				    	Thread thread = new Thread(
			    			new Runnable()
			    			{
								@Override
								public void run()
								{
						     		// currentAd is read once into a local, so a later onAdReceived
						     		// cannot change which ad's action runs.
						     		Ad ad = currentAd;
						     		if(ad == null)
						     			return;
						     		
						    		adController.adClicked();
						     		ad.doAction(context);
								}
			    			}
				    	);
				    	thread.start();
					}

					return true;
				}
			}
		);
	}
	
	/**
	 * Posted to the UI thread because requestLocationUpdates without a Looper argument needs a
	 * Looper thread. It seeds currentLocation with the last known network fix, then asks for
	 * updates every 180000 ms (3 minutes) with no minimum distance.
	 */
	public void start()
	{
		activity.runOnUiThread(
			new Runnable()
			{
				public void run()
				{
			    	Location l = LocationManager().getLastKnownLocation("network");
			    	updateCurrentLocation(l);
					LocationManager().requestLocationUpdates(
						"network", 
						180000L, 
						0.0f, 
						NetworkLocationListener()
					);
				}
			}
		);			    	
	}
	
	public void stop()
	{
    	// Removes the cached listener, which is the same instance that start registered.
    	LocationManager().removeUpdates(NetworkLocationListener());
	}
	
    private LocationManager LocationManager()
    {
    	if(this.locationManager == null)
    	{
        	// Fetched once from the system service and cached in the field.
        	this.locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
    	}
    	
    	return this.locationManager;
    }
    
    public class MyLocationListener implements LocationListener
    {
		@Override
		public void onLocationChanged(Location l)
		{
			final String methodInfo = "<AdPresenter.MyLocationListener.onLocationChanged(Location):void>";
			Common.Log(methodInfo, "START");
			
			updateCurrentLocation(l);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
    }

	private MyLocationListener NetworkLocationListener()
	{
	    // Created once and cached, so start and stop register and remove the same listener.
	    if(this.networkLocationListener == null)
	    {
	    	this.networkLocationListener = new MyLocationListener();
	    }
	    
	    return this.networkLocationListener;
	}
	
    /**
     * A null ad or one that is not a TextAd leaves currentAd and the WebView unchanged;
     * getImmediateAd is cleared for any non-null ad.
     */
    public void onAdReceived(Ad ad)
    {
    	final String methodInfo = "<AdPresenter.onAdReceived(Ad):void>";
    	Common.Log(methodInfo, "START");
    	
    	if(ad != null)
    	{
	    	this.getImmediateAd = false;
    	}
    	
    	if(ad == null)
    	{
    		Common.Log(methodInfo, String.format("ad == null: %s", String.valueOf(ad == null)));
    	}
    	else if(ad instanceof TextAd)
    	{
    		this.currentAd = ad;
    		webView.setVisibility(View.VISIBLE);
    		this.presentAd((TextAd)ad);
    	}
    }
    
	private void presentAd(final TextAd ad)
	{ 
		activity.runOnUiThread(
			new Runnable() 
			{
				public void run() 
				{
					// The URL comes from the ad, built with the context, and loads on the UI
					// thread as WebView requires.
					webView.loadUrl(ad.getUrl(context));
					webView.clearHistory();
				}
			}
		);
	}
	
    public Double Latitude()
    {
    	// Needs a fix accepted by updateCurrentLocation first, since currentLocation starts null.
    	return this.currentLocation.getLatitude();
    }
    
    public Double Longitude()
    {
    	return this.currentLocation.getLongitude();
    }
    
    /**
     * Always true, so getAd in AdController never stops at this check.
     */
    public Boolean doesGetAds()
    {
    	return true;
    }
    
    /**
     * Returns the shorter side whatever the orientation; a 480 by 800 screen gives 480 in portrait
     * and in landscape.
     */
    public int PixelWidth()
   	{
   	    WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
   	    Display d = w.getDefaultDisplay();
   	    int displayWidth = d.getWidth();
   	    int displayHeight = d.getHeight();
   	    
   	    int deviceSize = 0;
   	    
   	    // the shorter side, independent of orientation
   	    if(displayWidth <= displayHeight)
   	    	deviceSize = displayWidth;
   	    else
   	    	deviceSize = displayHeight;

		return deviceSize;
   	}
   
    /**
     * Returns the density scale factor, e.g. 1.5.
     */
    public float PixelDensity()
	{
		float density = 0;
	    
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

	    density = metrics.density;
	    
	    return density;
	}
    
    private void updateCurrentLocation(final Location newLocation)
	{
    	// getLastKnownLocation can pass null here; currentLocation changes only when
    	// Maps.isBetterLocation returns true.
    	Boolean isBetterLocation = Maps.isBetterLocation(newLocation, currentLocation);
    	
    	if(isBetterLocation == true)
    		currentLocation = newLocation;
	}
    
    private AdController adController = null;
	private Context context = null;
	private Activity activity = null;
	/**
	 * Set false once any non-null ad arrives.
	 */
	private boolean getImmediateAd = true;
	/**
	 * Last TextAd shown; the touch listener runs this ad's action.
	 */
	private Ad currentAd = null;
    private WebView webView = null;
    private LocationManager locationManager = null;
    private Location currentLocation = null;
    private MyLocationListener networkLocationListener = null;
}
