/*
 * Host activity for the example: onCreate puts a WebView in a LinearLayout and starts an
 * AdController on it with an immediate search, and onDestroy dismisses that search so location
 * updates and ad timers stop with the activity.
 */
package com.pridalor.example;

import android.app.Activity;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.pridalor.AdController;

/**
 * What an app does to show banners: a WebView in its layout, handed to AdController.
 */
public class ExampleActivity extends Activity
{
	/**
	 * Public so that BannerExample can read what this view loaded and send touches to it.
	 */
	public WebView webView;
	private AdController adController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		webView = new WebView(this);
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		adController = new AdController("example-app", this, getContentResolver(), webView, (LocationManager)getSystemService(LOCATION_SERVICE));
		adController.searchForAds(true);
	}

	@Override
	protected void onDestroy()
	{
		adController.dismissAdSearch();
		super.onDestroy();
	}
}
