package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrabex.boopsie.unsw.BoopsieApplication;
import com.belrabex.boopsie.unsw.Graphics.BImageSpec;

import java.util.HashMap;

/**
 * The images a page shows, by URL, kept while the page is: the first ask for one queues its fetch
 * on the list adapter's image loader, which puts it here when it arrives; the next page empties it.
 */
public class AsyncFullSizeImageCache
{
	private final BoopsieApplication mApp;
	/** null for an image asked for that has not arrived (or can't be had) */
	private final HashMap<String, Bitmap> mImages = new HashMap<String, Bitmap>();

	public AsyncFullSizeImageCache(Context context)
	{
		mApp = (BoopsieApplication) context.getApplicationContext();
	}

	public synchronized Bitmap getImage(BImageSpec spec)
	{
		// Uses containsKey, not get: a pending URL maps to null and must not queue a second fetch.
		if (!mImages.containsKey(spec.sUrl))
		{
			mImages.put(spec.sUrl, null);
			// The fetch is queued while this lock is held; the loader puts its result back through
			// putImage.
			mApp.getMofiHandler()._cMenuAdapter.imagePostLoader.fetch(spec);
		}
		return mImages.get(spec.sUrl);
	}

	synchronized void putImage(String sUrl, Bitmap bm)
	{
		mImages.put(sUrl, bm);
	}

	public synchronized void clearImages()
	{
		// Pending URLs are forgotten too, so the next ask queues them again.
		mImages.clear();
	}
}
