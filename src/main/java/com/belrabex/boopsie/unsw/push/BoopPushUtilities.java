package com.belrabex.boopsie.unsw.push;

import android.content.Context;

import com.belrabex.boopsie.unsw.view.MofiHandler;
import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the app for push messages with the push service (GCM), once: later starts find the
 * registration id kept.
 */
public class BoopPushUtilities
{
	/** The push service's project number that sends the app's messages. */
	public static final String C_SENDER_ID = "180212345678";

	public static void initPushMessaging(Context context, MofiHandler handler)
	{
		// An empty id means not registered yet; once an id is kept, later starts skip registering.
		if (GCMRegistrar.getRegistrationId(context).length() == 0)
		{
			GCMRegistrar.register(context, C_SENDER_ID);
		}
	}
}
