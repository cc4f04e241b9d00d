/*
 * Static helpers for the ad classes: debug logging under one fixed tag, with START and END markers
 * around a method and an exception's stack trace turned into text, plus opening a URL in a viewing
 * activity, converting density-independent units to pixels and reading the device's Android ID.
 * Nothing is kept between calls except the constant tag.
 */
package com.pridalor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging and device helpers shared by the ad classes.
 */
class Common
{
	private static final String TAG = "com.pridalor";

	public static void Log(String methodInfo, String message)
	{
		android.util.Log.d(TAG, String.format("%s %s", methodInfo, message));
	}

	public static void LogMethodStart(String methodInfo)
	{
		Log(methodInfo, "START");
	}

	public static void LogMethodEnd(String methodInfo)
	{
		Log(methodInfo, "END");
	}

	/**
	 * The exception with its stack trace, as text for the log.
	 */
	public static String getString(Exception e)
	{
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

	public static void gotoHyperlink(String url, Context context)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The pixel size of value density-independent units on this screen, e.g. 105 for 70 at
	 * density 1.5.
	 */
	public static int pxToDp(Context context, int value)
	{
		// applyDimension multiplies value by the display density and Math.round picks the nearest
		// whole pixel, so 70 at density 2.0 gives 140.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
	}

	public static String getDeviceId(Context context, ContentResolver contentResolver)
	{
		return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
	}
}
