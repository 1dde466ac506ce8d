/*
 * Drives the options menu end to end. The Menu key makes the app start ShowMenu for a result, and
 * the test builds that ShowMenu from the same intent. It clicks a row and hands the result code
 * and intent back to the app. Row texts are read by asking the adapter for each view, so texts
 * lists every entry, bar-separated, whether or not it is on screen. Other tests cover the toolbar
 * built from a page's TB entries, a return-to-app entry brought in by an incoming intent, and
 * ShowMenu on its own.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;
import java.util.Vector;

import com.belrabex.boopsie.unsw.R;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	@Test
	public void menuKeyListsGoHomeFirstThenThePageEntries() throws Exception
	{
		MofiHandler m = services();
		ShowMenu sm = menu(m);
		// Go Home comes before the page's entries, and its row shows an icon.
		assertEquals("Go Home|Opening hours|Call the desk", texts(sm));
		assertEquals(View.VISIBLE, row(sm, 0).findViewById(R.id.icon).getVisibility());
	}

	@Test
	public void choosingGoHomeShowsTheHomePage() throws Exception
	{
		MofiHandler m = services();
		choose(m, menu(m), "Go Home");
		Phone.waitFor(() -> "Library".equals(m._cTitleView.getText().toString()));
	}

	@Test
	public void choosingAPageEntryRunsItsAction() throws Exception
	{
		MofiHandler m = services();
		choose(m, menu(m), "Opening hours");
		Phone.waitFor(() -> "Opening hours".equals(m._cTitleView.getText().toString()));
	}

	@Test
	public void onASelectedRowTheMenuHoldsItsEntriesAndRunsThemWithItsColumns() throws Exception
	{
		MofiHandler m = services();
		m.getListView().requestFocus();
		// With row 1 selected the list changes: Opening hours gives way to the row's own Ask about
		// Printing.
		m.getListView().setSelection(1);
		ShowMenu sm = menu(m);
		assertEquals("Go Home|Call the desk|Ask about Printing", texts(sm));
		choose(m, sm, "Ask about Printing");
		Intent mail = shadowOf(m).getNextStartedActivity();
		// The mail link takes its subject from the selected row's columns.
		assertEquals("mailto:desk@example.org?subject=Printing", mail.getDataString());
	}

	@Test
	public void tbEntriesBecomeButtonsThatRunThemUnlessDisabled() throws Exception
	{
		MofiHandler m = services();
		assertEquals(View.VISIBLE, m._toolbar.getVisibility());
		// Two TB entries give two buttons, and the second one is disabled.
		assertEquals(2, m._toolbar.getChildCount());
		View renew = m._toolbar.getChildAt(1);
		assertFalse(renew.isEnabled());
		ImageButton image = (ImageButton) renew.findViewById(R.id.TBImageButton);
		// The button image loads after the button exists, so the test waits for its drawable.
		Phone.waitFor(() -> image.getDrawable() != null);
		assertEquals("Renew", ((TextView) renew.findViewById(R.id.TBButton)).getText().toString());
		TextView catalogue = (TextView) m._toolbar.getChildAt(0).findViewById(R.id.TBButton);
		// A disabled button's label is drawn in a different text colour from an enabled one.
		assertTrue(((TextView) renew.findViewById(R.id.TBButton)).getCurrentTextColor() != catalogue.getCurrentTextColor());
		// Clicking the disabled button must send nothing. This is checked later by searching the
		// request log for its name.
		renew.performClick();
		m._toolbar.getChildAt(0).performClick();
		Phone.waitFor(() -> "Catalogue".equals(m._cTitleView.getText().toString()));
		assertFalse(StubServer.requests.toString().contains("Renew"));
		// the Catalogue page has no TB entries
		assertEquals(View.GONE, m._toolbar.getVisibility());
	}

	@Test
	public void aPageToolbarButtonRunsAfterATapOnARowThatKeepsThePage() throws Exception
	{
		// Runs in touch mode so that selecting the row goes the way of a finger tap.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		MofiHandler m = services();
		Phone.select(m, "Phone the desk");
		// The row's action only dials, leaving the Services page shown, so its toolbar must still
		// open the Catalogue page.
		assertEquals("tel:5550101", shadowOf(m).getNextStartedActivity().getDataString());
		m._toolbar.getChildAt(0).performClick();
		Phone.waitFor(() -> "Catalogue".equals(m._cTitleView.getText().toString()));
	}

	@Test
	public void aReturnToAppEntryComesFirstAndGoesBackToThatApp() throws Exception
	{
		MofiHandler m = services();
		// The incoming link names a page to open, plus rmenu and rurl: the label and URL-encoded
		// address of an entry that goes back to the calling app.
		m.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("unsw.lib:?c=/i/Services/&rmenu=Back+to+reader&rurl=reader%3a%2f%2fshelf")));
		// Runs the main looper so the new intent is handled before the menu opens.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShowMenu sm = menu(m);
		assertEquals("Back to reader|Go Home|Opening hours|Call the desk", texts(sm));
		choose(m, sm, "Back to reader");
		assertEquals("reader://shelf", shadowOf(m).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPagesClickEntryRunsOnARowThenForwardsToItsAction() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Staff");
		Phone.select(m, "Bo Chen");
		// One row selection starts two activities in order: first the click entry's mail, then the
		// action it forwards to.
		assertEquals("mailto:bo@example.org", shadowOf(m).getNextStartedActivity().getDataString());
		assertEquals("tel:5550112", shadowOf(m).getNextStartedActivity().getDataString());
	}

	@Test
	public void showMenuReturnsTheChosenIdAndBackReturnsNothing() throws Exception
	{
		Vector<MenuSection> msl = new Vector<MenuSection>();
		msl.add(new MenuSection("One", 7));
		msl.add(new MenuSection("Two", 9));
		Intent intent = new Intent().putExtra("msl", msl);
		ShowMenu sm = Robolectric.buildActivity(ShowMenu.class, intent).setup().get();
		// The id returned is the section's own, 9, not its position 1.
		click(sm, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(sm).getResultCode());
		assertEquals(9, shadowOf(sm).getResultIntent().getIntExtra("menuid", 0));

		sm = Robolectric.buildActivity(ShowMenu.class, intent).setup().get();
		// Back finishes with RESULT_CANCELED and no result intent.
		sm.onBackPressed();
		assertTrue(sm.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sm).getResultCode());
		assertNull(shadowOf(sm).getResultIntent());
	}

	/** The home page, then its Services row. */
	private static MofiHandler services() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Services");
		Phone.waitFor(() -> m._toolbar.getChildCount() > 0);
		return m;
	}

	/** Presses the Menu key and opens the ShowMenu it starts. */
	private static ShowMenu menu(MofiHandler m)
	{
		m.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// peek leaves the started intent queued, so choose can take it later to deliver ShowMenu's
		// result.
		Intent intent = shadowOf(m).peekNextStartedActivityForResult().intent;
		assertEquals(ShowMenu.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ShowMenu.class, intent).setup().get();
	}

	/** Chooses the entry with this text and hands ShowMenu's result to the app. */
	private static void choose(MofiHandler m, ShowMenu sm, String text)
	{
		// The text's index in the joined list is the row position to click. A text that is not
		// there gives -1.
		click(sm, Arrays.asList(texts(sm).split("\\|")).indexOf(text));
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, shadowOf(sm).getResultCode(),
				shadowOf(sm).getResultIntent());
	}

	private static void click(ShowMenu sm, int ix)
	{
		ListView lv = sm.getListView();
		// Passing ix as both position and id goes straight to ShowMenu.onListItemClick.
		lv.performItemClick(row(sm, ix), ix, ix);
	}

	private static View row(ShowMenu sm, int ix)
	{
		ListView lv = sm.getListView();
		// Builds a fresh row from the adapter rather than reading the list's children, so it works
		// for rows that are not laid out.
		return lv.getAdapter().getView(ix, null, lv);
	}

	private static String texts(ShowMenu sm)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sm.getListView().getCount(); i++)
		{
			sb.append(i > 0 ? "|" : "").append(((TextView) row(sm, i).findViewById(R.id.text)).getText());
		}
		return sb.toString();
	}
}
