/*
 * Holds one ad's id, type, destination URL, click action and contact fields, and builds an ad from
 * the server's data. AdFactory fetches the record with AdService.getImageAdData and parses it with
 * JSONParser. It reads only the first record and creates a NotificationAd, TextAd or ImageAd
 * according to the type. doAction reads adAction and opens the destination URL, starts an email or
 * opens the dialer.
 */
package com.pridalor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

class Ad
{
	/**
	 * Field names looked up in the parsed ad record by AdFactory.
	 */
	private static String KEY_AD_ID = "AdId";
	private static String KEY_AD_TYPE = "AdType";
	private static String KEY_DESTINATION_URL = "DestinationURL";
	private static String KEY_DESCRIPTION = "Description";
	private static String KEY_HEADLINE = "Headline";
	private static String KEY_IMAGE = "Image";
	private static String KEY_IMAGE_URL = "ImageURL";
	private static String KEY_AD_ACTION = "AdAction";
	private static String KEY_DISPLAY_URL = "DisplayUrl";
	private static String KEY_PHONE_NUMBER = "PhoneNumber";
	private static String KEY_EMAIL_ADDRESS = "EmailAddress";
	private static String KEY_EMAIL_SUBJECT = "EmailSubject";
	private static String KEY_EMAIL_BODY = "EmailBody";

	/**
	 * These defaults never survive construction, because the constructor assigns every field.
	 */
	private int adId = Integer.MIN_VALUE;
	private int adType = Integer.MIN_VALUE;
	private URL destinationUrl = null;
	private int adAction = Integer.MIN_VALUE;
	private String displayUrl = "";
	private String phoneNumber = "";
	private String emailAddress = "";
	private String emailSubject = "";
	private String emailBody = "";
	
	/**
	 * Stores each argument as given without checks, so null strings or a null URL pass straight
	 * through to the getters.
	 */
	public Ad
	(
		int adId, 
		int adType, 
		URL destinationUrl, 
		int adAction,
		String displayUrl,
		String phoneNumber,
		String emailAddress,
		String emailSubject,
		String emailBody
	)
	{
		final String methodInfo = "<Ad.Ad(int, int, URL, int, String, String, String, String, String)>";
		
		this.adId = adId;
		this.adType = adType;
		this.destinationUrl = destinationUrl;
		this.displayUrl = displayUrl;
		this.adAction = adAction;
		this.phoneNumber = phoneNumber;
		this.emailAddress = emailAddress;
		this.emailSubject = emailSubject;
		this.emailBody = emailBody;
	}
	
	protected int getAdId()
	{
		return this.adId;
	}
	
	public int getAdType()
	{
		return this.adType;
	}
	
	public URL getDestinationUrl()
	{
		final String methodInfo = "<Ad.getDestinationUrl():URL>";
		
		return this.destinationUrl;
	}
	
	public String getDisplayUrl()
	{
		return this.displayUrl;
	}
	
	public int getAdAction()
	{
		return this.adAction;
	}
	
	public String getPhoneNumber()
	{
		return this.phoneNumber;
	}

	public String getEmailAddress()
	{
		return this.emailAddress;
	}
	
	public String getEmailSubject()
	{
		return this.emailSubject;
	}
	
	public String getEmailBody()
	{
		return this.emailBody;
	}
	
	/**
	 * Returns null when the response parses to null or to an empty list; otherwise only the first
	 * record is used, even if the response holds several.
	 */
	public static Ad AdFactory(Context context, int adId)
	{
		final String methodInfo = "<Ad.AdFactory(Context, int):Ad>";
		Common.Log(methodInfo, "START");
		
		Ad ad = null;
		String dataString = AdService.getImageAdData(context, adId);
		ArrayList<HashMap<String, String>> adsData = JSONParser.parseJSON(dataString);
		
		if(adsData == null)
			return null;
		
		if(adsData.size() == 0)
			return null;
		
		HashMap<String, String> adData = adsData.get(0);

		String adTypeValue = adData.get(KEY_AD_TYPE);
		// Not caught here, unlike AdAction, so a missing or non-numeric AdType throws
		// NumberFormatException to the caller.
		int adType = Integer.parseInt(adTypeValue);
		String adActionValue = adData.get(KEY_AD_ACTION);
		// Stays -1 when AdAction is missing or not a number (parseInt throws NumberFormatException
		// for null too), and doAction ignores -1.
		int adAction = -1;
		try
		{
			adAction = Integer.parseInt(adActionValue);
		}
		catch(NumberFormatException nfe)
		{
		}
		String destinationUrlValue = adData.get(KEY_DESTINATION_URL);
		try
		{
			// The URL arrives percent-encoded, so it is decoded before parsing; for example "%3A"
			// becomes ":".
			destinationUrlValue = 
					URLDecoder.decode(destinationUrlValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		URL destinationUrl = null;
		try
		{
			// A malformed URL leaves destinationUrl null, and openDestinationUrl then returns
			// without acting.
			destinationUrl = new URL(destinationUrlValue);
		}
		catch(MalformedURLException mue)
		{
		}
		String displayUrl = adData.get(KEY_DISPLAY_URL);
		// Description, headline and image URL are not Ad fields; they are only passed on to the
		// subclass constructors.
		String description = adData.get(KEY_DESCRIPTION);
		String phoneNumber = adData.get(KEY_PHONE_NUMBER);
		String emailAddress = adData.get(KEY_EMAIL_ADDRESS);
		String emailSubject = adData.get(KEY_EMAIL_SUBJECT);
		String emailBody = adData.get(KEY_EMAIL_BODY);
		String headline = adData.get(KEY_HEADLINE);
		String imageUrl = adData.get(KEY_IMAGE_URL);
		
		// 1 = notification, 2 = text, 3 = image
		if(adType == 1)
		{
			ad = 
				new NotificationAd
				(
					adId, 
					adType, 
					destinationUrl, 
					description,
					headline,
					adAction,
					displayUrl,
					phoneNumber,
					emailAddress,
					emailSubject,
					emailBody
				);
		}
		else if(adType == 2)
		{
			ad = 
				new TextAd
				(
					adId, 
					adType, 
					destinationUrl, 
					description, 
					headline, 
					adAction,
					displayUrl, 
					phoneNumber, 
					emailAddress, 
					emailSubject, 
					emailBody
				);
		}
		else if(adType == 3)
		{
			ad = 
				new ImageAd
				(
					adId, 
					adType, 
					destinationUrl, 
					description, 
					headline, 
					imageUrl, 
					adAction,
					displayUrl, 
					phoneNumber,
					emailAddress,
					emailSubject,
					emailBody
				);
		}
		
		// Any adType other than 1, 2 or 3 falls through and returns null.
		return ad;
	}
	
	/**
	 * Any other adAction, including the -1 that AdFactory uses for a missing value, does nothing.
	 */
	public void doAction(Context context)
	{
		// 1 = open url, 2 = email, 3 = call
		if
		(
			this.adAction == 1
		)
		{
			this.openDestinationUrl(context);
		}
		else if
		(
			this.adAction == 2
		)
		{
			this.email(context);
		}
		else if
		(
			this.adAction == 3
		)
		{
			this.call(context);
		}
	}

	private void call(Context context)
	{
		final String methodInfo = "<Ad.call(Context):void>";
		
		try
		{
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call;
			// any exception, such as no app handling the intent, is swallowed.
			context.startActivity(
					new Intent(
							Intent.ACTION_DIAL, Uri.parse(
									"tel:"+getPhoneNumber()
									)
							)
					);
		}
		catch (Exception e)
		{
		}
	}
	private void email(Context context)
	{
		// Builds a send intent that holds the address, subject and body, and shows a chooser
		// titled "Send mail..." so the user picks the mail app.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in a
		// one-element array.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getEmailAddress()});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getEmailSubject());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailBody());
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Opens the destination URL, and does nothing when the ad has none. The displayUrl field is not
	 * read here.
	 */
	private void openDestinationUrl(Context context)
	{
		final String methodInfo = "<Ad.openDestinationUrl(Context):void>";

		if(this.getDestinationUrl() == null)
			return;

		// The URL's string form is logged and then handed to Common.gotoHyperlink with the
		// caller's context.
		Common.Log(methodInfo, String.format("this.getDestinationUrl().toString(): %s", this.getDestinationUrl().toString()));
		Common.gotoHyperlink(this.getDestinationUrl().toString(), context);
	}

}
