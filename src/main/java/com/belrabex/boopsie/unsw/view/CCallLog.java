package com.belrabex.boopsie.unsw.view;

import android.content.Context;

/**
 * The app's usage log.
 */
public class CCallLog
{
	public static void LogCall(Context ctx, String sPin, String sNumber)
	{
	}

	public static void LogMailTo(Context ctx, String sPin, String sTo)
	{
	}

	public static void LogSMS(Context ctx, String sPin, String sNumber)
	{
	}

	public static void LogInternalUrl(Context ctx, String sPin, String sUrl)
	{
	}

	public static void LogCurlUrl(Context ctx, String sPin, String sUrl)
	{
	}

	public static void LogExternalUrl(Context ctx, String sPin, String sUrl)
	{
	}

	public static void LogViewOnMap(Context ctx, String sPin, String sLatLon)
	{
	}

	public static void LogMapRange(Context ctx, String sUrl, String sLatLon, String sRange)
	{
	}

	public static void LogDirections(Context ctx, String sPin, String sLatLon, String sFrom)
	{
	}

	public static void LogGPSDirections(Context ctx, String sPin, String sLatLon, String sFrom)
	{
	}
}
