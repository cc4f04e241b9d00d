/*
 * Extends a text ad with an image address and passes every other field up unchanged; imageUrl is
 * stored as given, with no check, and getImageUrl returns it.
 */
package com.pridalor;

import java.net.URL;

class ImageAd extends TextAd
{

	private String imageUrl = null;

	public ImageAd(int adId, int adType, URL destinationUrl,
		String description, String headline, String imageUrl, int adAction,
		String displayUrl, String phoneNumber, String emailAddress,
		String emailSubject, String emailBody)
	{
		super(adId, adType, destinationUrl, description, headline, adAction,
				displayUrl, phoneNumber, emailAddress, emailSubject, emailBody);
		this.imageUrl = imageUrl;
	}

	/**
	 * Gets the url where the ad image can be found.
	 * 
	 * @return
	 */
	public String getImageUrl()
	{
		String methodInfo = "<ImageAd.getImageUrl() : String>";
		return imageUrl;
	}

}
