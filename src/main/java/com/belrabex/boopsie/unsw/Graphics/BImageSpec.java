package com.belrabex.boopsie.unsw.Graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrabex.boopsie.unsw.BoopsieApplication;
import com.belrabex.boopsie.unsw.view.BBUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An image a page names, local (r:name, from the app's assets) or remote (its URL), and the part
 * of the screen that shows it (the image type of MofiHandler.refreshViewType). Its bitmap comes
 * from the page's image cache, which fetches it in the background on the first ask.
 */
public class BImageSpec
{
	private final Context mContext;
	public final String sUrl;
	public final int iImageType;

	/**
	 * oOwner: not used; the cache reaches the screen through the application.
	 */
	public BImageSpec(Context context, String sUrl, Object oOwner, int imageType)
	{
		mContext = context;
		this.sUrl = sUrl;
		iImageType = imageType;
	}

	/**
	 * The image if it has arrived, else null (and its fetch is queued if it is the first ask).
	 */
	public Bitmap getImage()
	{
		// No URL means no cache entry and no fetch.
		if (sUrl == null || sUrl.length() == 0)
		{
			return null;
		}
		// All specs with the same URL share one cache entry. The application must be a
		// BoopsieApplication whose MofiHandler is already set.
		return ((BoopsieApplication) mContext.getApplicationContext()).getMofiHandler()._globalImageCache.getImage(this);
	}

	/**
	 * Reads the image (blocking): null if it can't be had or is no image.
	 */
	public Bitmap load()
	{
		try
		{
			// Local names are read from assets without the r: prefix; anything else is opened as a
			// URL, which blocks, so call this off the UI thread.
			InputStream in = sUrl.startsWith(BBUtils.C_RESOURCE_PROTOCOL) ? mContext.getAssets().open(assetNameToLocal(sUrl))
					: new URL(sUrl).openStream();
			try
			{
				// decodeStream gives null for data that is no image; the stream is closed either
				// way.
				return BitmapFactory.decodeStream(in);
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * The asset file of a local image: "r:campus.png" gives "campus.png".
	 */
	public static String assetNameToLocal(String sName)
	{
		// sName must start with the prefix, since this only drops as many chars as the prefix has.
		return sName.substring(BBUtils.C_RESOURCE_PROTOCOL.length());
	}
}
