package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belrabex.boopsie.unsw.CameraAPI.PhotoPicker;
import com.belrabex.boopsie.unsw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest
{
	/** Opens the media page and picks its menu entry ix (the id ShowMenu returns for it) after the Menu key. */
	static MofiHandler pick(int ix) throws Exception
	{
		MofiHandler m = Phone.home();
		m.onListItemClick(m.getListView(), null, java.util.Arrays.asList(Phone.rows(m).split("\\|")).indexOf("Photos, media and links"), 0);
		Phone.waitFor(() -> Phone.rows(m).startsWith("Library news"));
		m.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		Intent menu = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(ShowMenu.class.getName(), menu.getComponent().getClassName());
		shadowOf(m).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("menuid", ix));
		return m;
	}

	/** Chooses Send a photo, checks the picker's extras and starts the picker as the phone would. */
	static PhotoPicker picker(MofiHandler m)
	{
		Intent intent = shadowOf(m).peekNextStartedActivityForResult().intent;
		assertEquals("http://unsw.lib.flavorhost.example/service/photo/?kind=cover", intent.getStringExtra("postUrl"));
		assertEquals(m.mGuid + "|unsw.lib|cover", intent.getStringExtra("uid") + "|" + intent.getStringExtra("pin") + "|" + intent.getStringExtra("kind"));
		return Robolectric.buildActivity(PhotoPicker.class, intent).setup().get();
	}

	/** Picks the photo in the phone's gallery and hands the picker's result back to the app. */
	static void galleryPick(MofiHandler m, PhotoPicker p, File photo)
	{
		p.findViewById(R.id.butt_photo_lib).performClick();
		Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Phone.waitFor(p::isFinishing);
		ShadowActivity sp = shadowOf(p);
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, sp.getResultCode(), sp.getResultIntent());
	}

	@Test
	public void aGalleryPhotoIsUploadedThenItsPageOpens() throws Exception
	{
		MofiHandler m = pick(0);
		File photo = File.createTempFile("photo", ".jpg");
		byte[] bytes = new byte[50000];
		new java.util.Random(1).nextBytes(bytes);
		Files.write(photo.toPath(), bytes);
		PhotoPicker p = picker(m);
		galleryPick(m, p, photo);
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		Intent web = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(HostedWebView.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra("URL");
		assertArrayEquals(bytes, StubServer.photos.get(url.substring(url.lastIndexOf('/') + 1).replace(".html", ".jpg")));
		assertTrue(new String(StubServer.photos.get(url.substring(url.lastIndexOf('/') + 1))).contains("cover photo from " + m.mGuid));
	}

	@Test
	public void noServerShowsTheErrorAndCancelOrBackEndThePicker() throws Exception
	{
		MofiHandler m = pick(0);
		PhotoPicker p = picker(m);
		StubServer.stop();
		galleryPick(m, p, File.createTempFile("photo", ".jpg"));
		assertEquals(PhotoPicker.PICKER_RESULT_ERROR, shadowOf(p).getResultCode());
		Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
		TextView msg = ShadowToast.getLatestToast().getView().findViewById(R.id.msgtext);
		assertEquals(m.getString(R.string.C_ERROR_POST_NETWORK_ERROR), msg.getText().toString());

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
