/*
 * Checks the photo upload from start to end. The app's menu starts the picker with the post
 * target. The picker's gallery request is answered with a temp file. The picker's result is then
 * handed back to the app, which uploads the photo and opens the uploaded page in the hosted web
 * view. The helpers media and send are shared with other tests, and the @After method closes the
 * activity so each test launches fresh.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrabex.boopsie.unsw.view.WebLinksTest.web;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.belrabex.boopsie.unsw.CameraAPI.PhotoPicker;
import com.belrabex.boopsie.unsw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	/** Launches the app and opens the media page from the home page's row. */
	static MofiHandler media() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Photos, media and links");
		return m;
	}

	/** Chooses Send a photo, starts the picker as the phone would, picks the photo in the phone's gallery, and hands the result to the app. */
	static PhotoPicker send(MofiHandler m, File photo)
	{
		// Menu entry 0 on the media page is Send a photo. choose presses Menu and answers the menu
		// activity with that index as the user's pick.
		Phone.choose(m, 0);
		Intent intent = shadowOf(m).getNextStartedActivityForResult().intent;
		// The four extras are joined into one string so a single assert checks them all. The uid
		// extra must equal the app's mGuid.
		assertEquals("http://unsw.lib.flavorhost.example/service/photo/?kind=cover " + m.mGuid + " unsw.lib cover", intent.getStringExtra("postUrl") + " "
				+ intent.getStringExtra("uid") + " " + intent.getStringExtra("pin") + " " + intent.getStringExtra("kind"));
		// The picker is built on the very intent the app started, so it reads the same postUrl,
		// uid, pin and kind the app sent.
		PhotoPicker p = Robolectric.buildActivity(PhotoPicker.class, intent).setup().get();
		p.findViewById(R.id.butt_photo_lib).performClick();
		Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
		// The gallery request is answered with a file URI, which the picker reads as the chosen
		// photo.
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The picker finishes by itself once its post ends. The wait keeps the main looper and the
		// network running until then, and fails after ten seconds.
		Phone.waitFor(p::isFinishing);
		// Returns the picker's result code and intent to the app, as the system would when the
		// picker closes.
		shadowOf(m).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return p;
	}

	@Test
	public void aGalleryPhotoIsUploadedThenItsPageOpens() throws Exception
	{
		MofiHandler m = media();
		File photo = File.createTempFile("photo", ".jpg");
		// Seed 1 makes the 50000 random bytes the same on every run, and the stored copy is
		// compared byte for byte.
		byte[] bytes = new byte[50000];
		new java.util.Random(1).nextBytes(bytes);
		Files.write(photo.toPath(), bytes);
		send(m, photo);
		// The upload's progress dialog must end at 100.
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		String url = web(m).getIntent().getStringExtra("URL");
		// Drops the path up to the last slash and the 5 characters of ".html". For a URL ending
		// "/abc.html" the name is "abc", which keys both stored files.
		String name = url.substring(url.lastIndexOf('/') + 1, url.length() - 5);
		assertArrayEquals(bytes, StubServer.photos.get(name + ".jpg"));
		assertTrue(new String(StubServer.photos.get(name + ".html")).contains("cover photo from " + m.mGuid));
	}

	@Test
	public void aRowLinkToThePhotoServiceStartsThePicker() throws Exception
	{
		MofiHandler m = media();
		// A list row that links to the photo service must start the picker directly rather than
		// the web view, and it takes its kind from the link.
		Phone.select(m, "Send us a photo of your visit");
		Intent intent = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(PhotoPicker.class.getName(), intent.getComponent().getClassName());
		assertEquals("visit", intent.getStringExtra("kind"));
	}

	@Test
	public void noServerShowsTheErrorAndCancelOrBackEndThePicker() throws Exception
	{
		MofiHandler m = media();
		// With the server stopped the post fails. The empty temp file is enough because nothing
		// reaches a server.
		StubServer.stop();
		PhotoPicker p = send(m, File.createTempFile("photo", ".jpg"));
		assertEquals(PhotoPicker.PICKER_RESULT_ERROR, shadowOf(p).getResultCode());
		Phone.waitFor(() -> Phone.toast().equals(m.getString(R.string.C_ERROR_POST_NETWORK_ERROR)));

		// Each new picker is built on the first picker's intent, so it starts with the same
		// extras. Both the cancel button and Back (key down then up) must finish it with
		// RESULT_CANCELED.
		p = Robolectric.buildActivity(PhotoPicker.class, p.getIntent()).setup().get();
		p.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		p = Robolectric.buildActivity(PhotoPicker.class, p.getIntent()).setup().get();
		p.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		p.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
	}
}
