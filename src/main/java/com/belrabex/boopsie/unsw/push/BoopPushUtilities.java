package com.belrabex.boopsie.unsw.push;

import android.content.Context;

import com.belrabex.boopsie.unsw.view.MofiHandler;

/**
 * Registers the app for push messages.
 */
public class BoopPushUtilities
{
	public static void initPushMessaging(Context context, MofiHandler handler)
	{
	}
}
