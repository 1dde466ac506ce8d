/*
 * Holds parts of the screen that other classes reach through the application object instead of the
 * activity; the setters store the references handed in, and getMofiHandler hands the handler back,
 * which is how image specs find the page's image cache.
 */
package com.belrabex.boopsie.unsw;

import android.app.Application;

import com.belrabex.boopsie.unsw.view.AsyncFullSizeImageCache;
import com.belrabex.boopsie.unsw.view.CMenuAdapter;
import com.belrabex.boopsie.unsw.view.MofiHandler;
import com.belrabex.boopsie.unsw.view.ToolbarManager;

/**
 * Keeps the screen's parts for the classes that reach it from outside the activity.
 */
public class BoopsieApplication extends Application
{
	private MofiHandler mMofiHandler;
	private CMenuAdapter mCMenuAdapter;
	private ToolbarManager mToolbarManager;
	private AsyncFullSizeImageCache mGlobalImageCache;

	public void setMofiHandler(MofiHandler mofiHandler)
	{
		mMofiHandler = mofiHandler;
	}

	/**
	 * Null until setMofiHandler has been called, so anything that reaches the image cache through
	 * it needs the handler set first.
	 */
	public MofiHandler getMofiHandler()
	{
		return mMofiHandler;
	}

	public void setCMenuAdapter(CMenuAdapter adapter)
	{
		mCMenuAdapter = adapter;
	}

	public void setToolbarManager(ToolbarManager toolbar)
	{
		mToolbarManager = toolbar;
	}

	public void setGlobalImageCache(AsyncFullSizeImageCache cache)
	{
		mGlobalImageCache = cache;
	}
}
