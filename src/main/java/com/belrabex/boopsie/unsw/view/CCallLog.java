package com.belrabex.boopsie.unsw.view;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's usage log: each call, mail, text, link and map the user opens is a line of the private
 * file C_FILE, its fields split at tabs: the kind, the pin (the page's URL for a map range) and
 * what was called, opened or mapped.
 */
public class CCallLog
{
	/**
	 * The log is one line per action, its fields separated by tabs, so a field must not itself
	 * hold a tab or a newline.
	 */
	public static final String C_FILE = "calllog.txt";

	public static void LogCall(Context ctx, String sPin, String sNumber)
	{
		log(ctx, "Call", sPin, sNumber);
	}

	public static void LogMailTo(Context ctx, String sPin, String sTo)
	{
		log(ctx, "MailTo", sPin, sTo);
	}

	public static void LogSMS(Context ctx, String sPin, String sNumber)
	{
		log(ctx, "SMS", sPin, sNumber);
	}

	public static void LogInternalUrl(Context ctx, String sPin, String sUrl)
	{
		log(ctx, "InternalUrl", sPin, sUrl);
	}

	public static void LogCurlUrl(Context ctx, String sPin, String sUrl)
	{
		log(ctx, "CurlUrl", sPin, sUrl);
	}

	public static void LogExternalUrl(Context ctx, String sPin, String sUrl)
	{
		log(ctx, "ExternalUrl", sPin, sUrl);
	}

	public static void LogViewOnMap(Context ctx, String sPin, String sLatLon)
	{
		log(ctx, "ViewOnMap", sPin, sLatLon);
	}

	public static void LogMapRange(Context ctx, String sUrl, String sLatLon, String sRange)
	{
		log(ctx, "MapRange", sUrl, sLatLon, sRange);
	}

	public static void LogDirections(Context ctx, String sPin, String sLatLon, String sFrom)
	{
		log(ctx, "Directions", sPin, sLatLon, sFrom);
	}

	public static void LogGPSDirections(Context ctx, String sPin, String sLatLon, String sFrom)
	{
		log(ctx, "GPSDirections", sPin, sLatLon, sFrom);
	}

	/**
	 * A null field is written as the text "null", which keeps the column count of the line
	 * unchanged.
	 */
	private static void log(Context ctx, String... fields)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
		{
			sb.append(i > 0 ? "\t" : "").append(fields[i]);
		}
		sb.append('\n');
		try
		{
			// MODE_APPEND keeps the earlier lines and creates the file on first use. A failed
			// write loses only this line, and nothing reaches the caller.
			OutputStream out = ctx.openFileOutput(C_FILE, Context.MODE_APPEND);
			// Written as UTF-8, so the file reads back the same whatever the device's default
			// charset is.
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e)
		{
		}
	}
}
