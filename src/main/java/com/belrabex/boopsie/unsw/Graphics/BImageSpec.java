package com.belrabex.boopsie.unsw.Graphics;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image a page names, local (r:) or remote.
 */
public class BImageSpec
{
	public BImageSpec(Context context, String sUrl, Object oOwner, int imageType)
	{
	}

	public Bitmap getImage()
	{
		return null;
	}

	public static String assetNameToLocal(String sName)
	{
		return sName.substring(2);
	}
}
