/*
 * Drives the app under Robolectric through the Visit page's rows and menu entries, checking what
 * they hand to the phone. One path writes a raw contact into a test contacts provider and then
 * starts an edit intent. The other starts a calendar insert intent carrying begin and end times,
 * title and location. Contacts is registered under the contacts authority before each test, and
 * its static map is cleared first, so every test starts with no contacts. CalendarPicker is also
 * checked on its own.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belrabex.boopsie.unsw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** A page's VCard entry adds a contact, its ICal entry a calendar event. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	/** The phone's contacts provider, which Robolectric lacks: the data rows of each raw contact. */
	public static class Contacts extends ContentProvider
	{
		/**
		 * Keyed by raw contact id. Each list holds that contact's data rows in insertion order, so
		 * index 0 is the first row the app inserted.
		 */
		static final Map<Long, List<ContentValues>> raw = new HashMap<Long, List<ContentValues>>();

		@Override
		public Uri insert(Uri uri, ContentValues cv)
		{
			// The returned id is one more than the number of raw contacts held, so the first raw
			// contact gets 1.
			long id = raw.size() + 1;
			// An insert to raw_contacts starts a contact. Any other path is a data row, filed
			// under the raw contact id it carries, which must already be in the map.
			if (uri.getPath().equals("/raw_contacts"))
			{
				raw.put(id, new ArrayList<ContentValues>());
			} else
			{
				raw.get(cv.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)).add(cv);
			}
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			// Reports one row deleted when the id at the end of the uri names a held contact,
			// otherwise zero.
			return raw.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues cv, String s, String[] a)
		{
			return 0;
		}
	}

	@Before
	public void setUp()
	{
		// The map is static, so it is emptied before the provider is registered again.
		Contacts.raw.clear();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** Opens the Visit page and runs its menu entry ix on the row labelled label. */
	static MofiHandler chooseOnVisit(String label, int ix) throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Visit us");
		m._cMenu.requestFocus();
		m._cMenu.setSelection(Phone.index(m, label));
		Phone.choose(m, ix);
		return m;
	}

	@Test
	public void vcardEntryAndRowLinkAddTheContactAndOpenTheEditor() throws Exception
	{
		MofiHandler m = chooseOnVisit("Information desk", 0);
		// The editor is started for a result under DIALOG_ADD_CONTACT. Its data uri ends in the
		// raw contact id, which is the key into Contacts.raw.
		IntentForResult editor = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(MofiHandler.DIALOG_ADD_CONTACT, editor.requestCode);
		assertEquals(Intent.ACTION_EDIT, editor.intent.getAction());
		List<ContentValues> rows = Contacts.raw.get(ContentUris.parseId(editor.intent.getData()));
		// Row 0 carries the name, row 1 the phone number and row 3 the formatted address, in the
		// order the app inserts them.
		assertEquals("Information desk", rows.get(0).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		assertEquals("5550101", rows.get(1).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		assertEquals("Level 1, Main library, Sydney", rows.get(3).getAsString(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));

		// Selecting this row adds a second contact and starts a second editor. That contact is
		// found through the id in the new editor's uri.
		Phone.select(m, "Enquiries");
		rows = Contacts.raw.get(ContentUris.parseId(shadowOf(m).getNextStartedActivityForResult().intent.getData()));
		assertEquals("+61 7 5550 1234", rows.get(1).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
	}

	@Test
	public void aCancelledEditorDeletesTheContact() throws Exception
	{
		MofiHandler m = chooseOnVisit("Information desk", 0);
		IntentForResult editor = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(1, Contacts.raw.size());
		// Delivering RESULT_CANCELED for the editor's intent makes the app delete the raw contact
		// it added, which leaves the map empty.
		shadowOf(m).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
		assertTrue(Contacts.raw.isEmpty());
	}

	@Test
	public void icalEntryStartsTheCalendarsInsert() throws Exception
	{
		MofiHandler m = chooseOnVisit("Orientation day", 1);
		Intent insert = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// The expected times are parsed without a zone, so they are in the test run's default
		// zone. They are compared as epoch milliseconds.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
		assertEquals(f.parse("202503030900").getTime(), insert.getLongExtra("beginTime", 0));
		assertEquals(f.parse("202503031200").getTime(), insert.getLongExtra("endTime", 0));
		assertEquals("Orientation day", insert.getStringExtra("title"));
		assertEquals("Main library foyer", insert.getStringExtra("eventLocation"));
	}

	@Test
	public void aUtcIcalEventStartsTheInsertAtItsTimes() throws Exception
	{
		MofiHandler m = chooseOnVisit("Open evening", 1);
		Intent insert = shadowOf(m).getNextStartedActivity();
		// This event's times are given in UTC, so the expected values are fixed instants whatever
		// the default zone.
		assertEquals(Instant.parse("2025-03-10T08:00:00Z").toEpochMilli(), insert.getLongExtra("beginTime", 0));
		assertEquals(Instant.parse("2025-03-10T10:00:00Z").toEpochMilli(), insert.getLongExtra("endTime", 0));
	}

	@Test
	public void anIcalWithABadStartShowsTheEventError() throws Exception
	{
		MofiHandler m = chooseOnVisit("Book sale", 1);
		// Waits until the toast shows the event error string, then checks that no calendar insert
		// was started.
		Phone.waitFor(() -> Phone.toast().equals(m.getString(R.string.C_EVENT_ADDED_ERROR)));
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void calendarPickerReturnsTheChosenCalendar()
	{
		// choices and values are parallel. Clicking position 1 must return values[1], which is 7,
		// not the position itself.
		Vector<String> choices = new Vector<String>(Arrays.asList("Home", "Library"));
		Vector<Integer> values = new Vector<Integer>(Arrays.asList(3, 7));
		Intent intent = new Intent().putExtra("choices", choices).putExtra("values", values);
		CalendarPicker picker = Robolectric.buildActivity(CalendarPicker.class, intent).setup().get();
		picker.getListView().performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(7, shadowOf(picker).getResultIntent().getIntExtra("value", 0));
	}
}
