/*
 * Opens the Branches page, selects a row and runs one of three page menu entries by index. MAP
 * expects a geo: intent for one row. MAP_RANGE expects BrowseMap started for a result with
 * parallel label, latitude, longitude and pin colour arrays in millionths of a degree. tapMiddle
 * builds BrowseMap from such an intent and taps its centre. The returned SearchLat and SearchLon
 * are handed back, and the app must adopt them as its search centre. Directions expects a route
 * from that centre, or from the last GPS fix when no centre was picked.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrabex.boopsie.unsw.view.PhotoTest.media;
import static com.belrabex.boopsie.unsw.view.WebLinksTest.view;
import static com.belrabex.boopsie.unsw.view.WebLinksTest.web;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.belrabex.boopsie.unsw.R;

/**
 * Maps on the Branches page: Map shows a row's place, Map:1-3 the pins of rows 1 to 3 on BrowseMap
 * (where a tap picks a new search centre), Directions a route to a row; and a geo: link in the
 * hosted web view, which shows its point on BrowseMap.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	/**
	 * Positions of the Branches page's own menu entries, as passed to Phone.choose.
	 */
	private static final int MAP = 0, MAP_RANGE = 1, DIRECTIONS = 2;

	@Test
	public void mapShowsTheRowsPlace() throws Exception
	{
		MofiHandler m = branches();
		choose(m, 1, MAP);
		// The row label is URL-encoded in the query, so a space becomes %20.
		assertEquals("geo:-33.9168,151.2276?q=-33.9168,151.2276(Law%20library)", shadowOf(m).getNextStartedActivity().getDataString());
	}

	@Test
	public void mapSaysNothingToMapWithoutAPlaceOrAMapsApp() throws Exception
	{
		MofiHandler m = branches();
		// Row 4 has no place, so Map shows the toast instead of starting anything.
		choose(m, 4, MAP);
		assertEquals(m.getString(R.string.C_NOTHING_TO_MAP), Phone.toast());

		ShadowToast.reset();
		// checkActivities makes Robolectric refuse intents that no installed activity resolves, as
		// on a phone without a maps app. Map then shows the same toast and starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		choose(m, 1, MAP);
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals(m.getString(R.string.C_NOTHING_TO_MAP), Phone.toast());

		// BrowseMap started with no pins returns the same message in its "crap" result extra.
		Activity map = Robolectric.buildActivity(BrowseMap.class, new Intent()).setup().get();
		assertEquals(m.getString(R.string.C_NOTHING_TO_MAP), shadowOf(map).getResultIntent().getStringExtra("crap"));
	}

	@Test
	public void mapRangeOpensBrowseMapWithTheRowsPins() throws Exception
	{
		MofiHandler m = branches();
		Intent map = mapRange(m).intent;
		assertEquals(BrowseMap.class.getName(), map.getComponent().getClassName());
		assertArrayEquals(new String[] {"Law library", "Medicine library", "Art and design library"}, map.getStringArrayExtra("Labels"));
		// Coordinates are ints in millionths of a degree. With a third argument, assertEquals
		// takes its double overload, and 1 is the allowed delta.
		assertEquals(-33914500, map.getIntArrayExtra("Latitudes")[1], 1);
		assertEquals(151221400, map.getIntArrayExtra("Longitudes")[2], 1);
		// The second pin's colour as an opaque ARGB int.
		assertEquals(0xffc62828, map.getIntArrayExtra("PinColors")[1]);
	}

	@Test
	public void aCentrePickedOnTheMapGoesToTheServerAndComesBackWithTheList() throws Exception
	{
		MofiHandler m = branches();
		IntentForResult started = mapRange(m);
		Activity map = tapMiddle(started.intent);
		Intent result = shadowOf(map).getResultIntent();
		int lat = result.getIntExtra("SearchLat", 0);
		int lon = result.getIntExtra("SearchLon", 0);
		// The middle tap must return the midpoint of the outermost pins: (-33916800 + -33882600) /
		// 2 = -33899700 and (151221400 + 151234100) / 2 = 151227750.
		assertEquals((-33916800 - 33882600) / 2, lat, 1);
		assertEquals((151221400 + 151234100) / 2, lon, 1);

		shadowOf(m).receiveResult(started.intent, shadowOf(map).getResultCode(), result);
		// _searchCenter holds decimal degrees, so each int is divided by 1e6 and the two are
		// joined by a comma.
		String center = lat / 1e6 + "," + lon / 1e6;
		// The new centre goes to the server before the list comes back, so the test waits until
		// the app reports it.
		Phone.waitFor(() -> m._searchCenter.equals(center));
		choose(m, 0, DIRECTIONS);
		// Directions from row 0 now start at the picked centre rather than at a GPS fix.
		assertEquals(route(center, "-33.9173,151.2305"), shadowOf(m).getNextStartedActivity().getDataString());
	}

	@Test
	public void aGeoLinkInTheWebViewPicksACentreOnBrowseMap() throws Exception
	{
		MofiHandler m = media();
		m.onListItemClick(m.getListView(), null, 0, 0);
		HostedWebView h = web(m);
		// The web view's client takes over a geo: link, returning true, and starts BrowseMap for a
		// result with that single point.
		assertTrue(view(h).getWebViewClient().shouldOverrideUrlLoading(null, "geo:-33.9173,151.2305"));
		Intent started = shadowOf(h).getNextStartedActivityForResult().intent;
		assertEquals(-33917300, started.getIntArrayExtra("Latitudes")[0], 1);
		assertEquals(151230500, started.getIntArrayExtra("Longitudes")[0], 1);
		// A cancelled map leaves the web view open.
		shadowOf(h).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertFalse(h.isFinishing());

		Activity map = tapMiddle(started);
		shadowOf(h).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// The web view passes BrowseMap's result on inside its own result under "mapresult". That
		// result is then delivered to the app for the request that started the web view.
		Intent result = shadowOf(h).getResultIntent().getParcelableExtra("mapresult");
		String center = result.getIntExtra("SearchLat", 0) / 1e6 + "," + result.getIntExtra("SearchLon", 0) / 1e6;
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
		Phone.waitFor(() -> m._searchCenter.equals(center));
	}

	@Test
	public void directionsRouteFromTheGpsPositionWithoutASearchCentre() throws Exception
	{
		MofiHandler m = branches();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-33.91);
		here.setLongitude(151.2);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Runs queued main-looper work so the simulated fix reaches the app before Directions is
		// chosen.
		shadowOf(Looper.getMainLooper()).idle();
		Locale before = Locale.getDefault();
		// A German default locale writes decimals with a comma, yet the expected URL uses points,
		// so coordinate formatting must not follow the locale. The finally block restores the
		// locale for later tests.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			choose(m, 1, DIRECTIONS);
		} finally
		{
			Locale.setDefault(before);
		}
		assertEquals(route("-33.91,151.2", "-33.9168,151.2276"), shadowOf(m).getNextStartedActivity().getDataString());
		// The call log must end with the origin written to six decimals after a tab, also
		// unaffected by the German locale.
		assertTrue(new String(Files.readAllBytes(new File(m.getFilesDir(), CCallLog.C_FILE).toPath()), "UTF-8").endsWith("\t-33.910000,151.200000\n"));
	}

	/** Opens the Branches page from the home page. */
	private static MofiHandler branches() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Branches");
		return m;
	}

	/** Selects a row, opens the options menu with the Menu key and chooses the page's menu entry ix. */
	private static void choose(MofiHandler m, int row, int ix)
	{
		m.getListView().requestFocus();
		m.setSelection(row);
		Phone.choose(m, ix);
		Phone.waitFor(() -> true);
	}

	/** Starts BrowseMap on this intent, as the phone would, and taps the middle of the map. */
	private static Activity tapMiddle(Intent intent)
	{
		Activity map = Robolectric.buildActivity(BrowseMap.class, intent).setup().get();
		View v = map.findViewById(R.id.map);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
		{
			// A down followed by an up at the view's centre makes one tap. Both events use time 0
			// and view coordinates.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		}
		return map;
	}

	private static IntentForResult mapRange(MofiHandler m)
	{
		choose(m, 0, MAP_RANGE);
		IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
		// The app must start the map under MAPPING_DIALOG for its result to be routed back.
		assertEquals(MofiHandler.MAPPING_DIALOG, started.requestCode);
		return started;
	}

	private static String route(String from, String to)
	{
		// from and to are each "lat,lon" in decimal degrees.
		return "https://www.google.com/maps/dir/?api=1&origin=" + from + "&destination=" + to;
	}
}
