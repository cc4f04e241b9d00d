/*
 * Adds a description and a headline to the base ad. Both are set once in the constructor and only
 * read afterwards through the getters.
 */
package com.pridalor;

import java.net.URL;

class NotificationAd extends Ad
{

	private String description = null;
	private String headline = null;

	public NotificationAd(int adId, int adType, URL destinationUrl,
		String description, String headline, int adAction, String displayUrl,
		String phoneNumber, String emailAddress, String emailSubject,
		String emailBody)
	{
		// The parent takes every argument except description and headline, which only this class
		// stores.
		super(adId, adType, destinationUrl, adAction, displayUrl, phoneNumber,
				emailAddress, emailSubject, emailBody);

		String methodInfo = "<NotificationAd.NotificationAd(int, int, URL, String)>";
		this.description = description;
		this.headline = headline;
	}

	public String getDescription()
	{
		String methodInfo = "<NotificationAd.getDescription():String>";
		return description;
	}

	public String getHeadline()
	{
		String methodInfo = "<NotificationAd.getHeadline():String>";
		return headline;
	}
}
