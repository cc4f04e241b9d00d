/*
 * Talks to the ad controller over plain HTTP GET: each method appends a mode value and its own
 * query parameters to the one controller address, opens a connection, reads the whole response
 * body byte by byte, decodes it and trims surrounding whitespace. The methods share no state
 * beyond that constant address, and none has to be called before another. Every call does blocking
 * network I/O on the calling thread. Failures are not thrown: an exception's message takes the
 * place of the response, so a returned string may be either server text or an error message.
 */
package com.pridalor;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

class AdService
{

	/**
	 * Base address for every request; the mode query parameter picks which server action handles
	 * it.
	 */
	private static String AD_CONTROLLER_V1 = "http://ads.example/adcontroller_v1.php";

	/**
	 * Performs an ad request and returns the server's response.
	 * 
	 * @param appId
	 * @param context
	 * @param latitude
	 * @param longitude
	 * @param pixelWidth
	 * @param pixeldensity
	 * @return
	 */
	public static String imageAdRequest(String appId, Context context,
		Double latitude, Double longitude, int pixelWidth, float pixeldensity)
	{
		String methodInfo = "<AdService.imageAdRequest(String, Context, Double, Double, int, float):String>";

		String mode = "getadlist";
		// Stays empty when the location check returns early.
		String toReturn = "";

		// be sure not to make request without a location.
		if (latitude.equals(Double.MIN_VALUE)
				|| longitude.equals(Double.MIN_VALUE))
		{
			// Double.MIN_VALUE, the smallest positive double, marks a missing location here; if
			// either coordinate equals it, the empty string is returned and no network call is
			// made.
			return toReturn;
		}

		String time = "";

		try
		{
			// the space in the time is encoded by hand
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = new Date();
			time = dateFormat.format(date);
			// The pattern has exactly one space, between the day and the hour, so a single replace
			// covers it; the colon is left as is.
			time = time.replace(" ", "%20");

			String adRequestController = AD_CONTROLLER_V1;

			String address = adRequestController;
			address += "?mode=" + mode;
			address += "&appId=" + appId;
			address += "&platform=android";
			address += "&time=" + time;
			address += "&latitude=" + String.valueOf(latitude);
			address += "&longitude=" + String.valueOf(longitude);
			address += "&pixelwidth=" + String.valueOf(pixelWidth);
			// Float concatenation prints the density in Java's decimal form, e.g. 2.0f becomes
			// pd=2.0 and 1.5f becomes pd=1.5.
			address += "&pd=" + pixeldensity;

			URL updateURL = new URL(address);
			URLConnection conn = updateURL.openConnection();
			// The request is actually sent here; connection and HTTP errors surface as exceptions
			// and are caught below.
			InputStream is = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;

			// read returns each byte as 0 to 255 and returns -1 only at end of stream; the cast
			// back to byte keeps the raw bits, and the buffer grows past its initial 50 bytes as
			// needed.
			while ((current = bis.read()) != -1)
			{
				baf.append((byte) current);
			}

			// Decodes with the platform default charset; trim drops leading and trailing
			// whitespace, so a body ending in a newline loses it.
			toReturn = new String(baf.toByteArray());
			toReturn = toReturn.trim();
		}
		catch (Exception e)
		{
			// Any exception, from building the URL to reading the body, replaces the result with
			// its message, which may be null.
			toReturn = e.getMessage();

			Common.Log(methodInfo, Common.getString(e));
		}

		return toReturn;
	}

	/**
	 * Reports to the ad server that this ad was clicked.
	 * 
	 * @param context
	 * @param adRequestId
	 * @return
	 */
	public static boolean adClicked(Context context, int adRequestId)
	{
		String methodInfo = "<AdService.adClicked(Context, int):void>";

		String mode = "AdClick";

		String result = "";
		Boolean successful = false;

		try
		{
			String time = "";
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = new Date();
			time = dateFormat.format(date);
			time = time.replace(" ", "%20");

			String adRequestController = AD_CONTROLLER_V1;

			String address = adRequestController;
			address += "?mode=" + mode;
			address += "&adRequestId=" + String.valueOf(adRequestId);
			address += "&time=" + time;

			URL updateURL = new URL(address);
			URLConnection conn = updateURL.openConnection();
			InputStream is = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;

			while ((current = bis.read()) != -1)
			{
				baf.append((byte) current);
			}

			result = new String(baf.toByteArray());
			result = result.trim();
		}
		catch (Exception e)
		{
			// Nothing is logged here; a failure shows only as a false return.
			result = e.getMessage();
		}

		// the server answers "1" on success
		successful = "1".equals(result);

		// A trimmed body of "1" gives true; anything else, including "0", an error message or a
		// null message, gives false, because equals called on the literal accepts null.
		return successful;
	}

	/**
	 * Registers a request for this ad with the ad server.
	 * 
	 * @param appId
	 * @param context
	 * @param ad
	 * @param latitude
	 * @param longitude
	 * @param deviceId
	 * @return
	 */
	public static String registerAdRequest(String appId, Context context,
		Ad ad, Double latitude, Double longitude, String deviceId)
	{
		String methodInfo = "<AdService.registerAdRequest(Context, Ad, Double, Double, String):Boolean>";
		String mode = "adregister";

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"KosherAppPrefs", Context.MODE_PRIVATE);
		// Defaults to true when the key has never been written, so the device id is sent unless
		// the setting was turned off.
		boolean enhancedDiscounts = sharedPrefs.getBoolean(
				"enhancedDiscounts", true);

		// if a user has enhanced discounts enabled then send the device id. If
		// not them we should just send an empty string.
		if (!enhancedDiscounts)
		{
			deviceId = "";
		}

		String resultString = "";

		try
		{
			String time = "";
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm"); // use 24 hour clock
			Date date = new Date();
			time = dateFormat.format(date);
			time = time.replace(" ", "%20");

			String adRequestController = AD_CONTROLLER_V1;

			String address = adRequestController;
			address += "?mode=" + mode;
			address += "&appId=" + appId;
			address += "&time=" + time;
			// The Doubles are concatenated directly, with no check for the no-location marker that
			// imageAdRequest uses.
			address += "&latitude=" + latitude;
			address += "&longitude=" + longitude;
			// When the setting is off, the parameter is still sent, with an empty value.
			address += "&phoneId=" + deviceId;
			address += "&adId=" + ad.getAdId();

			URL updateURL = new URL(address);
			URLConnection conn = updateURL.openConnection();
			InputStream is = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;

			while ((current = bis.read()) != -1)
			{
				baf.append((byte) current);
			}

			resultString = new String(baf.toByteArray());
			resultString = resultString.trim();

			// The trimmed body is logged on success and returned unparsed.
			Common.Log(methodInfo,
					String.format("DB Content: %s", resultString));
		}
		catch (Exception e)
		{
			resultString = e.getMessage();
			Common.Log(methodInfo, Common.getString(e));
		}

		return resultString;
	}

	/**
	 * Gets the ad server's information about the given app.
	 * 
	 * @param appId
	 * @return
	 */
	public static String getAppInfo(String appId)
	{
		String methodInfo = "<AdService.getAppInfo(String):long>";

		String mode = "getappinfo";
		String toReturn = "";

		try
		{
			String adRequestController = AD_CONTROLLER_V1;
			String address = adRequestController;
			address += "?mode=" + mode;
			address += "&appId=" + appId;

			URL updateURL = new URL(address);
			URLConnection conn = updateURL.openConnection();
			InputStream is = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;

			while ((current = bis.read()) != -1)
			{
				baf.append((byte) current);
			}

			toReturn = new String(baf.toByteArray());
			toReturn = toReturn.trim();
		}
		catch (Exception e)
		{
			// Unlike the other lookups, this method logs nothing on failure and only returns the
			// message.
			toReturn = e.getMessage();
		}

		return toReturn;
	}

	/**
	 * Gets the data from the ad server that describes the ad with the passed
	 * in adId.
	 * 
	 * @param context
	 * @param adId
	 * @return
	 */
	public static String getImageAdData(Context context, int adId)
	{
		String methodInfo = "<AdService.getImageAdData(int):String>";

		String mode = "getad";
		String toReturn = "";

		try
		{
			String adRequestController = AD_CONTROLLER_V1;
			String address = adRequestController;
			address += "?mode=" + mode;
			// Only the mode and the ad id are sent, with no timestamp or location.
			address += "&adId=" + String.valueOf(adId);

			URL updateURL = new URL(address);
			URLConnection conn = updateURL.openConnection();
			InputStream is = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;

			while ((current = bis.read()) != -1)
			{
				baf.append((byte) current);
			}

			toReturn = new String(baf.toByteArray());
			toReturn = toReturn.trim();

			Common.Log(methodInfo, String.format("DB Content: %s", toReturn));
		}
		catch (Exception e)
		{
			toReturn = e.getMessage();
			Common.Log(methodInfo, Common.getString(e));

		}

		return toReturn;
	}

}
