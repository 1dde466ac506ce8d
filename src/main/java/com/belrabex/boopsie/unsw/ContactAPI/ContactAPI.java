/*
 * Builds a phone contact from URL-form VCard fields, split at '&' into key=value pairs, each
 * recognised key giving one data row. It first inserts an empty raw contact to get an id, ties
 * every row to that id in one bulk insert, then opens the contacts editor on it. The Uri it
 * returns is what deleteContact takes to remove the contact again.
 */
package com.belrabex.boopsie.unsw.ContactAPI;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.belrabex.boopsie.unsw.view.BBUtils;
import com.belrabex.boopsie.unsw.view.BPSocket;
import com.belrabex.boopsie.unsw.view.MofiHandler;

import java.util.Vector;

/**
 * Adds a contact from VCard data in URL form (N or FN name, TEL numbers, EMAIL, ADR with its parts
 * split at ';', ORG), opens the contacts editor on it, and deletes it again.
 */
public class ContactAPI
{
	private static ContactAPI sAPI;

	/**
	 * Created on the first call and reused on every call after.
	 */
	public static ContactAPI getAPI()
	{
		if (sAPI == null)
		{
			sAPI = new ContactAPI();
		}
		return sAPI;
	}

	/**
	 * Inserts the contact and opens the editor on it; its raw contact Uri, or null when the data
	 * names nothing or the contacts provider refuses it.
	 */
	public Uri AddVCard(String data, Activity activity)
	{
		Vector<ContentValues> rows = new Vector<ContentValues>();
		// Null data counts as empty, and empty fields between two '&' are kept here and skipped
		// below.
		String[] arSplit = BPSocket.split(data == null ? "" : data, '&');
		for (int i = 0; i < arSplit.length; i++)
		{
			int ixEq = arSplit[i].indexOf('=');
			// A pair needs '=' with at least one character after it, so "TEL=" and "TEL" add
			// nothing.
			if (ixEq != -1 && ixEq < arSplit[i].length() - 1)
			{
				String sKey = arSplit[i].substring(0, ixEq);
				// The value is URL-decoded ("+" to a space, "%xx" to the char of that byte) and
				// those bytes are then read as UTF-8.
				String sValue = BBUtils.Utf8Decode(BPSocket.URLdecode(arSplit[i].substring(ixEq + 1)));
				ContentValues cv = new ContentValues();
				// N and FN both set the display name, so data with both gives two name rows.
				if (sKey.equals("N") || sKey.equals("FN"))
				{
					cv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
					cv.put(StructuredName.DISPLAY_NAME, sValue);
				} else if (sKey.equals("TEL"))
				{
					cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					cv.put(Phone.NUMBER, sValue);
					cv.put(Phone.TYPE, Phone.TYPE_WORK);
				} else if (sKey.equals("EMAIL"))
				{
					cv.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
					cv.put(Email.ADDRESS, sValue);
					cv.put(Email.TYPE, Email.TYPE_WORK);
				} else if (sKey.equals("ADR"))
				{
					cv.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
					// Semicolons at the ends go and each inner run of them becomes ", ": ";;12
					// High St;;Sydney;NSW;" gives "12 High St, Sydney, NSW".
					cv.put(StructuredPostal.FORMATTED_ADDRESS, sValue.replaceAll("^;+|;+$", "").replaceAll(";+", ", "));
					cv.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
				} else if (sKey.equals("ORG"))
				{
					cv.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
					cv.put(Organization.COMPANY, sValue);
					cv.put(Organization.TYPE, Organization.TYPE_WORK);
				} else
				{
					// An unknown key adds no row.
					continue;
				}
				rows.addElement(cv);
			}
		}
		if (rows.size() == 0)
		{
			return null;
		}
		Uri rawUri;
		try
		{
			ContentResolver cr = activity.getContentResolver();
			// The empty raw contact goes in first because its id, the last segment of its Uri, is
			// what every data row needs; a null Uri or a non-numeric id ends in the catch and
			// gives null.
			rawUri = cr.insert(RawContacts.CONTENT_URI, new ContentValues());
			long rawId = Long.parseLong(rawUri.getLastPathSegment());
			for (int i = 0; i < rows.size(); i++)
			{
				rows.elementAt(i).put(Data.RAW_CONTACT_ID, rawId);
			}
			cr.bulkInsert(Data.CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
		} catch (Exception e)
		{
			return null;
		}
		// The request code lets the activity's result handler tell this editor's return apart from
		// others.
		activity.startActivityForResult(new Intent(Intent.ACTION_EDIT, rawUri), MofiHandler.DIALOG_ADD_CONTACT);
		return rawUri;
	}

	public void deleteContact(Uri uri, Context context)
	{
		context.getContentResolver().delete(uri, null, null);
	}
}
