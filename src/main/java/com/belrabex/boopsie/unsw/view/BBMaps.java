package com.belrabex.boopsie.unsw.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Shows places and routes through the phone's map apps: a place as a geo: URI, a route as a
 * directions URL. Each gives false when no app on the phone takes it.
 */
public class BBMaps
{
	public static boolean Supported()
	{
		return true;
	}

	public static boolean MapLocation(Context ctx, double lat, double lon, String sLabel, double latCenter, double lonCenter, String sLabelCenter)
	{
		// Doubles print with '.' whatever the locale, e.g. "-33.9,151.2".
		String sLatLon = lat + "," + lon;
		// The label is URL-encoded so that a '(' or a space in it keeps the query intact.
		return view(ctx, "geo:" + sLatLon + "?q=" + sLatLon + "(" + Uri.encode(sLabel) + ")");
	}

	public static boolean MapRoute(Context ctx, double slat, double slon, String sLabel, String s, double dlat, double dlon, String dLabel, String d)
	{
		// The route URL carries only the two coordinates.
		return view(ctx, "https://www.google.com/maps/dir/?api=1&origin=" + slat + "," + slon + "&destination=" + dlat + "," + dlon);
	}

	private static boolean view(Context ctx, String sUri)
	{
		try
		{
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sUri)));
			return true;
		} catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
