package com.belrabex.boopsie.unsw.Graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap helpers.
 */
public class BGraphics
{
	public static BitmapDrawable tintBitmap(Bitmap bm, int color)
	{
		return new BitmapDrawable(bm);
	}
}
