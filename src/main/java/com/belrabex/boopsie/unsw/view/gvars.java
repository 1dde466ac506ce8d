/*
 * Loads four settings from the MofiHandler's private "Settings" preferences into fields. Each
 * getter returns null or false until readSettings has been called.
 */
package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its preferences.
 */
public class gvars
{
	private static final String C_SETTINGS = "Settings";
	private final MofiHandler _midlet;
	private String mConnection;
	private boolean mHideImages;
	private boolean mUseBBMaps;
	public boolean bMultiByteRead;

	public gvars(MofiHandler midlet)
	{
		_midlet = midlet;
	}

	public void readSettings()
	{
		SharedPreferences prefs = _midlet.getSharedPreferences(C_SETTINGS, Context.MODE_PRIVATE);
		// These defaults apply only when a key was never stored: the socket connection, images
		// shown, and UseBBMaps and MultiByteRead both on.
		mConnection = prefs.getString("Connection", BBUtils.C_SOCKET);
		mHideImages = prefs.getBoolean("HideImages", false);
		mUseBBMaps = prefs.getBoolean("UseBBMaps", true);
		bMultiByteRead = prefs.getBoolean("MultiByteRead", true);
	}

	public String Connection()
	{
		return mConnection;
	}

	public boolean HideImages()
	{
		return mHideImages;
	}

	public boolean UseBBMaps()
	{
		return mUseBBMaps;
	}
}
