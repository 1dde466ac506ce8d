/*
 * Drives scans from the My loans page through the scanner activity and back. It also checks the
 * usage log written by row taps and push registration at launch. startScan reaches the page and
 * opens the menu, and answer runs the scanner on the intent the app started and returns its result
 * to the app. Each scan test calls them in that order. The server is not restarted between the two
 * steps.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrabex.boopsie.unsw.push.BoopPushUtilities;
import com.belrabex.boopsie.unsw.zxing.client.android.CaptureActivity;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.StubServer;

/** Scanning into the search field or to the server, the usage log, push at start. */
@RunWith(RobolectricTestRunner.class)
public class ScanLogTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	/** Opens My loans and chooses its scan entry ix: 0 ScanInput, 1 ScanPost. */
	static MofiHandler startScan(int ix) throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Visit us");
		// My loans is reached through Visit us.
		Phone.open(m, "My loans");
		// The search field needs focus so that a ScanInput result lands there.
		m._cEditText.requestFocus();
		// With checkActivities on, starting an activity the manifest does not declare throws, so
		// the scanner intent must resolve.
		shadowOf(m.getApplication()).checkActivities(true);
		Phone.choose(m, ix);
		return m;
	}

	/** The scanner runs on the intent the app sent: the code is typed and OK pressed, or Back (code null). */
	static void answer(MofiHandler m, String code)
	{
		IntentForResult scanner = shadowOf(m).getNextStartedActivityForResult();
		// The scanner is built on a copy of the started intent, and the original intent is the one
		// passed back to receiveResult.
		CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, new Intent(scanner.intent)).setup().get();
		if (code == null)
		{
			// Back gives no code, which stands for a cancelled scan.
			c.onBackPressed();
		} else
		{
			c.mCode.setText(code);
			c.mOk.performClick();
		}
		shadowOf(m).receiveResult(scanner.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	@Test
	public void aCallAMailAndALinkLeaveTheirLines() throws Exception
	{
		MofiHandler m = Phone.home();
		for (String label : new String[] { "Call the library", "Mail the library", "Library website" })
		{
			// performItemClick goes through the list view's click listener, while Phone.select
			// calls onListItemClick directly. Each tap should add one log line.
			m.getListView().performItemClick(null, Phone.index(m, label), 0);
		}
		File log = new File(m.getFilesDir(), CCallLog.C_FILE);
		String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n");
		// Exactly three lines means loading the home page itself writes nothing to the log.
		assertEquals(3, lines.length);
		// Each line holds tab-separated fields: the action kind, a middle field the pattern leaves
		// open, then the target.
		assertTrue(lines[0].matches("Call\t[^\t]*\t5550100"));
		assertTrue(lines[1].matches("MailTo\t[^\t]*\tlibrary@example.org"));
		assertTrue(lines[2].matches("InternalUrl\t[^\t]*\thttp://www.example.org/library"));
	}

	@Test
	public void scanInputSearchesTheScannedCode() throws Exception
	{
		MofiHandler m = startScan(0);
		answer(m, "9780132350884");
		// ScanInput fills the search field with the code, and the list narrows to the single
		// matching row.
		Phone.waitFor(() -> Phone.rows(m).equals("Beginning Java 9780132350884"));
		assertEquals("9780132350884", m._cEditText.getText().toString());
	}

	@Test
	public void scanPostPostsTheCodeAndRefreshes() throws Exception
	{
		MofiHandler m = startScan(1);
		answer(m, "9780596009205");
		Phone.waitFor(() -> Phone.rows(m).endsWith("|Item 9780596009205 (EAN_13)"));
		// ScanPost sends the code and its EAN_13 format as query parameters of the page's service
		// URL. The server sees it wrapped as the u parameter of /curl, encoded the same way
		// BBUtils.UrlEncode does.
		String sUrl = "http://unsw.lib.flavorhost.example/service/borrow/?BSCANDATA=9780596009205&BSCANFORMAT=EAN_13";
		assertTrue(StubServer.requests.contains("/curl?u=" + BBUtils.UrlEncode(sUrl)));
	}

	@Test
	public void aCancelledScanChangesNothing() throws Exception
	{
		MofiHandler m = startScan(0);
		String sRows = Phone.rows(m);
		int nRequests = StubServer.requests.size();
		answer(m, null);
		// Runs every pending main-thread task, so any reaction to the cancelled result would
		// already have happened.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", m._cEditText.getText().toString());
		assertEquals(sRows, Phone.rows(m));
		assertEquals(nRequests, StubServer.requests.size());
	}

	@Test
	public void theAppRegistersForPushAtStart() throws Exception
	{
		MofiHandler m = Phone.home();
		// The stored registration id must start with the sender id followed by a colon.
		assertTrue(GCMRegistrar.getRegistrationId(m).startsWith(BoopPushUtilities.C_SENDER_ID + ":"));
	}
}
