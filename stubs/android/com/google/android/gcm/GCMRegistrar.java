/*
 * Stand-in for the push service's client library (Google Cloud Messaging's GCMRegistrar), which
 * can't be had. It registers at once, without the service: register() makes a registration id and
 * keeps it in the app's preferences, where getRegistrationId() finds it.
 */
package com.google.android.gcm;

import android.content.Context;

import java.util.UUID;

public final class GCMRegistrar
{
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar()
	{
	}

	public static void register(Context context, String... senderIds)
	{
		// Unlike GCM, no onRegistered callback to the app's intent service follows.
		String sRegId = senderIds[0] + ":" + UUID.randomUUID();
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, sRegId).commit();
	}

	/** The registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}
}
