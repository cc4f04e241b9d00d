/*
 * Builds the render address for an ad from the device's screen size and density; the constructor
 * just passes everything to the parent.
 */
package com.pridalor;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.net.URL;

class TextAd extends NotificationAd
{

	public TextAd(int adId, int adType, URL destinationUrl,
		String description, String headline, int adAction, String displayUrl,
		String phoneNumber, String emailAddress, String emailSubject,
		String emailBody)
	{
		super(adId, adType, destinationUrl, description, headline, adAction,
				displayUrl, phoneNumber, emailAddress, emailSubject, emailBody);
	}

	/**
	 * Gets the url that renders this ad for the device's screen size and
	 * density.
	 * 
	 * @return
	 */
	public String getUrl(Context context)
	{
		String methodInfo = "<TextAd.getUrl()>";

		// calculate the phone screen size.
		WindowManager wm = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		int height = display.getHeight(); // deprecated
		// Taking the shorter side makes the value independent of orientation: 1080x1920 and
		// 1920x1080 both give 1080.
		int deviceSize = width <= height ? width : height;

		// get the density from the phone itself
		float density = 0;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;

		// %s prints the float in Java's form, so a density of 2.0 gives pd=2.0, and the ad id and
		// size appear as plain decimals.
		String url = String.format(
				"http://ads.example/renderad.php?adid=%s&devicesize=%s&platform=android&pd=%s", getAdId(), deviceSize, density);

		return url;
	}

}
