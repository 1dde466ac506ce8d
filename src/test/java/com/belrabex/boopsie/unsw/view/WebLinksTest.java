/*
 * Checks how the app hands links to other screens. http rows open HostedWebView with the uid, and
 * links tapped inside the web view come back as result extras. Media page menu entries open a
 * picture, video, audio, a PDF download or another app. The helpers web, view and started build or
 * fetch the next activity from the intent the app started, as the system would.
 */
package com.belrabex.boopsie.unsw.view;

import static com.belrabex.boopsie.unsw.view.PhotoTest.media;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.VideoView;

import com.belrabex.boopsie.unsw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebLinksTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	/** Starts the hosted web view the app asked for last, as the phone would. */
	static HostedWebView web(MofiHandler m)
	{
		// peek leaves the intent queued, so a test can still take it later with
		// getNextStartedActivityForResult and pass it to receiveResult.
		Intent intent = shadowOf(m).peekNextStartedActivityForResult().intent;
		assertEquals(HostedWebView.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HostedWebView.class, intent).setup().get();
	}

	static ShadowWebView view(Activity h)
	{
		return shadowOf((WebView) h.findViewById(R.id.webview));
	}

	/** The intent the app started last, once it has started one. */
	static Intent started(MofiHandler m)
	{
		Phone.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		return shadowOf(m).getNextStartedActivity();
	}

	@Test
	public void anHttpRowOpensTheWebViewWithUidForTheServersHosts() throws Exception
	{
		MofiHandler m = media();
		m.onListItemClick(m.getListView(), null, 0, 0);
		ShadowWebView w = view(web(m));
		// For the server's hosts, the loaded URL carries a uid query parameter and the B-UID
		// header carries mGuid.
		assertTrue(w.getLastLoadedUrl().startsWith("http://live.mofiservice.example/news.html?uid=" + m.mGuid));
		assertEquals(m.mGuid, w.getLastAdditionalHttpHeaders().get("B-UID"));

		// Takes the first web view intent off the queue, so the next web(m) finds the new one.
		shadowOf(m).getNextStartedActivityForResult();
		String sForeign = "http://www.example.org?from=live.mofiservice.example/srvc/vcard.aspx";
		m.processAction(sForeign, true);
		// A link to another host loads unchanged, even though the server's host appears in its
		// query.
		assertEquals(sForeign, view(web(m)).getLastLoadedUrl());
	}

	@Test
	public void aMofiLinkInTheWebViewOpensThatPageInTheList() throws Exception
	{
		MofiHandler m = media();
		m.onListItemClick(m.getListView(), null, 0, 0);
		HostedWebView h = web(m);
		// true means the web view does not load the page itself. Its result, returned to the app,
		// makes the list show the Hours page.
		assertTrue(view(h).getWebViewClient().shouldOverrideUrlLoading(null, "http://unsw.lib.flavorhost.example/i/Hours/"));
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
		Phone.waitFor(() -> Phone.rows(m).startsWith("Monday to Friday"));
	}

	@Test
	public void theWebViewHandsBackWhatItCannotShowInside() throws Exception
	{
		MofiHandler m = media();
		m.onListItemClick(m.getListView(), null, 0, 0);
		String sPhoto = "http://unsw.lib.flavorhost.example/service/photo/?kind=id";
		// Each triple is a link, the result extra it must set, and that extra's value. mofi links
		// pass their query, the photo service passes the whole URL, and vcard passes its query.
		String[][] links = {{"unsw.lib:?c=/i/Hours/&k=mon", "mofi", "c=/i/Hours/&k=mon"}, {sPhoto, "photo", sPhoto},
				{"http://unsw.lib.flavorhost.example/service/vcard/?N=Desk", "vcard", "N=Desk"}};
		for (String[] link : links)
		{
			HostedWebView h = web(m);
			assertTrue(view(h).getWebViewClient().shouldOverrideUrlLoading(null, link[0]));
			assertEquals(link[2], shadowOf(h).getResultIntent().getStringExtra(link[1]));
		}
		HostedWebView h = web(m);
		// An ordinary outside page returns false, so the web view loads it itself.
		assertFalse(view(h).getWebViewClient().shouldOverrideUrlLoading(null, "http://www.example.org/hours.html"));
		shadowOf(h).clickMenuItem(MofiHandler.SYS_MENU_FLAG | MofiHandler.MENU_HOME);
		// A menu item chosen in the web view is returned to the app as menuid.
		assertEquals(MofiHandler.SYS_MENU_FLAG | MofiHandler.MENU_HOME, shadowOf(h).getResultIntent().getIntExtra("menuid", 0));
	}

	@Test
	public void picViewerOpensTheAsset() throws Exception
	{
		MofiHandler m = media();
		Phone.choose(m, 1);
		assertEquals("file:///android_asset/campus.png", view(web(m)).getLastLoadedUrl());
	}

	@Test
	public void videoViewerPlaysTheUrl() throws Exception
	{
		MofiHandler m = media();
		Phone.choose(m, 2);
		Activity v = Robolectric.buildActivity(MediaPlayer_Video.class, started(m)).setup().get();
		assertEquals("http://media.example.org/tour.mp4", shadowOf((VideoView) v.findViewById(R.id.surface_view)).getVideoURIString());
	}

	@Test
	public void anMp3LinkStartsTheAudioPlayer() throws Exception
	{
		MofiHandler m = media();
		Phone.choose(m, 3);
		Intent intent = started(m);
		assertEquals("audio/mp3 http://media.example.org/talk.mp3", intent.getType() + " " + intent.getData());
	}

	@Test
	public void aPdfLinkDownloadsWithProgressThenOpens() throws Exception
	{
		MofiHandler m = media();
		Phone.choose(m, 4);
		// The first PDF attempt has no download folder and fails with the network-unavailable
		// message, and nothing is started.
		Phone.waitFor(() -> Phone.toast().equals(m.getString(R.string.C_ERROR_NETWORK_UNAVAILABLE)));
		assertNull(shadowOf(m).getNextStartedActivity());

		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		Phone.choose(m, 4);
		// Once the folder exists, a showing progress dialog marks the download. It is gone once
		// the viewer intent is started.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		Intent intent = started(m);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("application/pdf", intent.getType());
		// The opened file must hold the same bytes as the PDF the server serves.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/guide.pdf")), Files.readAllBytes(Paths.get(intent.getData().getPath())));
	}

	@Test
	public void aSchemeTheAppFinderKnowsLaunchesItsAppAndAnUnknownOneIsViewed() throws Exception
	{
		// Registers a launcher activity for another package, so the app finder's answer can
		// resolve to an installed app.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName main = new ComponentName("com.spotify.music", "com.spotify.music.Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		MofiHandler m = media();
		Vector<String> hosts = new Vector<String>();
		StubServer.Handler finder = StubServer.handlers.get("/intent");
		// Wraps the /intent handler to record each request's Host header, which shows the app
		// asked the app finder host.
		StubServer.handlers.put("/intent", r -> {
			hosts.add(r.headers.get("host"));
			return finder.handle(r);
		});
		Phone.choose(m, 5);
		assertEquals(main, started(m).getComponent());
		assertEquals("appfinder.mofiservice.example", hosts.get(0));
		// A scheme with no app found falls back to ACTION_VIEW of the link itself.
		Phone.choose(m, 6);
		Intent intent = started(m);
		assertEquals(Intent.ACTION_VIEW + " ereader:book/1234", intent.getAction() + " " + intent.getData());
	}
}
