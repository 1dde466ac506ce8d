/*
 * Starts the app with no saved state against StubServer and follows the sign-up. A progress dialog
 * shows while the register call runs, then a GUID is stored and the home page appears. The second
 * test covers a reply the app rejects and an unreachable server, each ending in an alert, then a
 * retry once the server is back. count tallies requests by path prefix, so the test can show that
 * a later home page makes no new register call.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belrabex.boopsie.unsw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	@Test
	public void signsUpOnceThenShowsTheHomePage() throws Exception
	{
		StubServer.start();
		MofiHandler m = Phone.launch(null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Phone.waitFor(() -> m._cMenuAdapter != null && m._cMenuAdapter.getCount() > 0);
		// A GUID saved by sign-up is 36 characters, the length of a UUID written with hyphens.
		String guid = m.getSharedPreferences(MofiHandler.C_BOOPSIE_GUID, Context.MODE_PRIVATE).getString("GUID", "");
		assertEquals(36, guid.length());
		assertEquals("Library", m._cTitleView.getText().toString());
		assertTrue(Phone.rows(m).startsWith("Catalogue|Opening hours"));
		// Counted before the second home page, so an equal count afterwards shows the stored GUID
		// was reused without signing up again.
		int signups = count("/service/register/");
		MofiHandler again = Phone.home();
		assertEquals(guid, again.mGuid);
		assertEquals(signups, count("/service/register/"));
	}

	@Test
	public void aBadReplyOrNoServerStopsTheSignUp() throws Exception
	{
		StubServer.start();
		// The register path now answers with plain text the app does not accept, which yields the
		// bad-response title.
		StubServer.handlers.put("/service/register/", r -> StubServer.text("busy"));
		MofiHandler m = Phone.launch(null);
		Phone.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(m.getString(R.string.badseverresponse), shadowTitle());

		// With the server stopped the sign-up cannot connect, and the alert title becomes the
		// sign-up failure string.
		StubServer.stop();
		m = Phone.launch(null);
		Phone.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(m.getString(R.string.signupfailed), shadowTitle());
		StubServer.start();
		// The server is running again before the positive button is pressed, so the retry can
		// reach it. The next alert's positive button is pressed too, and the test then waits for
		// the home page rows.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != failed);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MofiHandler retried = m;
		Phone.waitFor(() -> retried._cMenuAdapter != null && retried._cMenuAdapter.getCount() > 0);
	}

	private static String shadowTitle()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// String.valueOf turns a missing title into the text "null" rather than throwing.
		return String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) d).getTitle());
	}

	private static int count(String path)
	{
		int n = 0;
		// Counts over an array taken from the request list, not the live list itself.
		for (String r : StubServer.requests.toArray(new String[0]))
		{
			n += r.startsWith(path) ? 1 : 0;
		}
		return n;
	}
}
