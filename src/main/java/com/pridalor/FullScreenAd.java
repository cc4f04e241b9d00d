/*
 * Builds a full-screen ad from the same data as a notification ad, forwarding every argument to
 * the parent and also keeping its own copy of the headline.
 */
package com.pridalor;

import java.net.URL;

class FullScreenAd extends NotificationAd
{

	private String headline = null;


	public FullScreenAd(int adId, int adType, URL destinationUrl,
		String description, String headline, int adAction, String displayUrl,
		String phoneNumber, String emailAddress, String emailSubject,
		String emailBody)
	{
		super(adId, adType, destinationUrl, description, headline, adAction,
				displayUrl, phoneNumber, emailAddress, emailSubject, emailBody);

		// This private field shadows the parent's; both hold the same value, and the overriding
		// getHeadline returns this one.
		this.headline = headline;
	}

	/**
	 * Gets the headline that was set to the constructor.
	 * 
	 * @return
	 */
	@Override
	public String getHeadline()
	{
		String methodInfo = "<TextAd.getHeadline():String>";
		return headline;
	}

}
