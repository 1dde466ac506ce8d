package com.belrabex.boopsie.unsw.view;

import android.content.Context;

/**
 * The images a page shows, kept while the page is.
 */
public class AsyncFullSizeImageCache
{
	public AsyncFullSizeImageCache(Context context)
	{
	}

	public void clearImages()
	{
	}
}
