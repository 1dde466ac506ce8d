/*
 * Runs the list pages against the server and checks their behaviour: filtering by typed text, Back
 * through page history and saved scroll positions, rotation and restart, links and files at
 * launch, timed and location-driven refreshes, page directives, and loss of the network. The
 * helpers scrollTo, firstRow, idle, requestsFor and move let tests wait on list position, time and
 * server request counts. The @After method closes whatever activity the test left open.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.belrabex.boopsie.unsw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	@Test
	public void typingNarrowsTheRowsAndClearingShowsThemAll() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Catalogue");
		// "ab" keeps the two rows that start with it. Clearing the text brings back all five
		// Catalogue rows.
		m._cEditText.setText("ab");
		Phone.waitFor(() -> Phone.rows(m).equals("Abbey Road|Absolute beginners"));
		m._cEditText.setText("");
		Phone.waitFor(() -> m._cMenuAdapter.getCount() == 5);
	}

	@Test
	public void anIRowOpensItsPageAndBackWalksTheHistoryBack() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Catalogue");
		m._cEditText.setText("ab");
		Phone.waitFor(() -> m._cMenuAdapter.getCount() == 2);
		// The first Back undoes the filter (2 rows back to 5). The second returns to the home page
		// titled Library. The third has no page left, so the activity finishes.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.waitFor(() -> m._cMenuAdapter.getCount() == 5);
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.waitFor(() -> m._cTitleView.getText().toString().equals("Library"));
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m.isFinishing());
	}

	@Test
	public void backShowsEachPageAtTheRowItWasLeftAt() throws Exception
	{
		MofiHandler m = Phone.home();
		// Scrolls home to row 6 and goes two pages deep. After two Backs, row 6 must be first
		// again.
		scrollTo(m, 6);
		Phone.open(m, "Catalogue");
		Phone.select(m, "Abbey Road");
		Phone.waitFor(() -> m._cTitleView.getText().toString().equals("Main library"));
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.waitFor(() -> m._cTitleView.getText().toString().equals("Catalogue"));
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.waitFor(() -> m._cTitleView.getText().toString().equals("Library"));
		assertEquals(6, firstRow(m));
	}

	@Test
	public void aTurnOfThePhoneKeepsTheListPosition() throws Exception
	{
		MofiHandler m = Phone.home();
		scrollTo(m, 6);
		// recreate destroys the activity and builds a new one, as a rotation does. The new
		// instance must be fetched from the controller again.
		Phone.controller.recreate();
		MofiHandler rotated = (MofiHandler) Phone.controller.get();
		Phone.waitFor(() -> rotated._cMenuAdapter != null && rotated._cMenuAdapter.getCount() > 0);
		assertEquals(6, firstRow(rotated));
	}

	static void scrollTo(MofiHandler m, int row)
	{
		m._cMenu.setSelection(row);
		// setSelection takes effect at layout, so the main looper keeps idling until the first
		// visible row equals the target.
		Phone.waitFor(() -> m._cMenu.getFirstVisiblePosition() == row);
	}

	/** The list's first visible row once the layout and any scrolling have run. */
	static int firstRow(MofiHandler m) throws InterruptedException
	{
		// Waits 500 ms so any deferred restore of the scroll position has run before the row is
		// read.
		idle(500);
		return m._cMenu.getFirstVisiblePosition();
	}

	@Test
	public void aTelRowStartsTheDialer() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.select(m, "Call the library");
		Intent dial = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:5550100"), dial.getData());
	}

	@Test
	public void aLinkOrFileAtStartOpensItsPage() throws Exception
	{
		StubServer.start();
		// The launch intent is aimed at the launcher activity by Phone.launch. Its c parameter
		// names the page to open.
		MofiHandler m = Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("unsw.lib:?c=http://unsw.lib.flavorhost.example/i/Catalogue/")));
		Phone.waitFor(() -> m._cTitleView != null && m._cTitleView.getText().toString().equals("Catalogue"));
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hours.mofi");
		// The file holds only a page URL. Opening the file through onNewIntent must open that
		// page.
		Files.write(f.toPath(), "http://unsw.lib.flavorhost.example/i/Hours/".getBytes());
		m.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		Phone.waitFor(() -> m._cTitleView.getText().toString().equals("Opening hours"));
		// A .mofi file fetched over http must also open the page it names.
		m.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://unsw.lib.flavorhost.example/files/catalogue.mofi")));
		Phone.waitFor(() -> m._cTitleView.getText().toString().equals("Catalogue"));
	}

	@Test
	public void theLastSearchComesBackAfterARotationOrRestart() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Catalogue");
		m._cEditText.setText("ab");
		Phone.waitFor(() -> m._cMenuAdapter.getCount() == 2);
		Phone.controller.recreate();
		MofiHandler rotated = (MofiHandler) Phone.controller.get();
		Phone.waitFor(() -> rotated._cMenuAdapter != null && rotated._cMenuAdapter.getCount() == 2);
		rotated.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.waitFor(() -> rotated._cMenuAdapter.getCount() == 5);
		rotated._cEditText.setText("ab");
		Phone.waitFor(() -> rotated._cMenuAdapter.getCount() == 2);
		// A full pause, stop and destroy drops the saved instance state. The following launch must
		// still bring back "ab" and its two rows.
		Phone.controller.pause().stop().destroy();
		MofiHandler again = Phone.launch(null);
		Phone.waitFor(() -> again._cMenuAdapter != null && Phone.rows(again).equals("Abbey Road|Absolute beginners"));
		assertEquals("ab", again._cEditText.getText().toString());
	}

	@Test
	public void aRefreshDirectiveRefreshesThePageOnItsTimer() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Opening hours");
		int before = StubServer.requests.size();
		// The page's refresh directive makes the app ask for it again on its own. The wait passes
		// only once the next request is a /umenu for the Hours page.
		Phone.waitFor(() -> StubServer.requests.size() > before && StubServer.requests.get(before).startsWith("/umenu?u=http%3a%2f%2funsw.lib.flavorhost.example%2fi%2fHours%2f"));
		Phone.controller.pause();
	}

	@Test
	public void aPageThatRefreshesOnMovingRefreshesWhenThePhoneMovesThatFar() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Branches");
		int before = requestsFor("Branches");
		move(m, -33.9173, 151.2305);
		// The first move must cause exactly one refresh.
		Phone.waitFor(() -> requestsFor("Branches") == before + 1);
		move(m, -33.9180, 151.2310);
		// The sleep lets network threads run, and waitFor(() -> true) then idles the main looper
		// once, so a refresh set off by the short move would have been recorded.
		Thread.sleep(300);
		Phone.waitFor(() -> true);
		assertEquals(before + 1, requestsFor("Branches"));
		// A move much farther away must cause a second refresh, so the distance threshold lies
		// between the two moves.
		move(m, -33.9400, 151.2400);
		Phone.waitFor(() -> requestsFor("Branches") == before + 2);
	}

	@Test
	public void aRefreshThatArrivesAfterThePauseWaitsForTheResume() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Opening hours");
		CompletableFuture<Void> release = new CompletableFuture<Void>();
		StubServer.Handler umenu = StubServer.handlers.get("/umenu");
		// Wraps the /umenu handler so each reply is held until release completes. The refresh
		// request arrives before the pause, but its reply comes after it.
		StubServer.handlers.put("/umenu", r -> {
			release.join();
			return umenu.handle(r);
		});
		int before = requestsFor("Hours");
		Phone.waitFor(() -> requestsFor("Hours") > before);
		Phone.controller.pause();
		release.complete(null);
		idle(1500);
		int paused = requestsFor("Hours");
		idle(1500);
		// Across 3 seconds of idling while paused, no further Hours request may appear. After
		// resume, requests must start again.
		assertEquals(paused, requestsFor("Hours"));
		Phone.controller.resume();
		Phone.waitFor(() -> requestsFor("Hours") > paused);
	}

	/** How many requests have asked for this page. */
	static int requestsFor(String page)
	{
		// Any request containing the page name counts, so the name must not appear in other pages'
		// requests.
		return (int) Arrays.stream(StubServer.requests.toArray(new String[0])).filter(r -> r.contains(page)).count();
	}

	/** Lets the main thread and the network run for ms. */
	static void idle(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			// waitFor(() -> true) idles the main looper once for 10 ms and returns. The sleep
			// gives the other threads time between rounds.
			Phone.waitFor(() -> true);
			Thread.sleep(20);
		}
	}

	static void move(MofiHandler m, double lat, double lon)
	{
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		// Advances the main looper clock by 61 seconds before each fix, so fixes in one test
		// arrive at least a minute apart in looper time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		// The fix carries the current wall and elapsed times and goes to the listeners registered
		// with the LocationManager.
		shadowOf((android.location.LocationManager) m.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
		Phone.waitFor(() -> true);
	}

	@Test
	public void aPagesDirectivesSetStatusSubmitModeListModeAndLinkId() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Events");
		// The Events page's directives show a status message and set the link id _BSID.
		assertEquals("Type, then press Enter", Phone.toast());
		assertEquals("E1", m._BSID);
		m._cEditText.setText("co");
		Phone.waitFor(() -> true);
		Thread.sleep(500);
		Phone.waitFor(() -> true);
		// In submit mode typing alone does not bring the server's result. After waiting, the list
		// still holds two rows.
		assertEquals(2, m._cMenuAdapter.getCount());
		// The editor's search action submits the text, and the server answers with the single
		// matching row.
		m._cEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Phone.waitFor(() -> Phone.rows(m).equals("Coding workshop"));
		int before = StubServer.requests.size();
		Phone.controller.pause().resume();
		// Pausing and resuming reloads the page with the submitted query, so the request ends with
		// the encoded page path followed by "@co".
		Phone.waitFor(() -> StubServer.requests.size() > before && StubServer.requests.get(before).endsWith("Events%2f@co"));
	}

	@Test
	public void aLostServerShowsTheNetworkMessage() throws Exception
	{
		MofiHandler m = Phone.home();
		StubServer.stop();
		try
		{
			m._cEditText.setText("c");
			// The first failed search shows an exception toast. The next one shows the
			// network-unavailable message, and the progress indicator must not stay visible.
			Phone.waitFor(() -> Phone.toast().startsWith("Exception"));
			m._cEditText.setText("ca");
			Phone.waitFor(() -> Phone.toast().equals(m.getString(R.string.C_ERROR_NETWORK_UNAVAILABLE)));
			assertFalse(m._netprogress.getVisibility() == android.view.View.VISIBLE);
		} finally
		{
			// Restarts the server even when an assertion fails, so later tests find it running.
			StubServer.start();
		}
	}
}
