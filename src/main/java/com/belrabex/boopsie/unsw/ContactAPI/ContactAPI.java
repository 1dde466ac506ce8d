package com.belrabex.boopsie.unsw.ContactAPI;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/**
 * Adds a contact from VCard data, and deletes it again.
 */
public class ContactAPI
{
	private static ContactAPI sAPI;

	public static ContactAPI getAPI()
	{
		if (sAPI == null)
		{
			sAPI = new ContactAPI();
		}
		return sAPI;
	}

	public Uri AddVCard(String data, Activity activity)
	{
		return null;
	}

	public void deleteContact(Uri uri, Context context)
	{
	}
}
