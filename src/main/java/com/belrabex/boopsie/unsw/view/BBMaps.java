package com.belrabex.boopsie.unsw.view;

import android.content.Context;

/**
 * Shows places and routes through the phone's map apps.
 */
public class BBMaps
{
	public static boolean Supported()
	{
		return true;
	}

	public static boolean MapLocation(Context ctx, double lat, double lon, String sLabel, double latCenter, double lonCenter, String sLabelCenter)
	{
		return false;
	}

	public static boolean MapRoute(Context ctx, double slat, double slon, String sLabel, String s, double dlat, double dlon, String dLabel, String d)
	{
		return false;
	}
}
