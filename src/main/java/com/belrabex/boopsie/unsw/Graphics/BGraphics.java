package com.belrabex.boopsie.unsw.Graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap helpers.
 */
public class BGraphics
{
	/** The bitmap with the colour laid over its opaque parts (half strength), e.g. grey for a disabled button. */
	public static BitmapDrawable tintBitmap(Bitmap bm, int color)
	{
		Bitmap tinted = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tinted);
		// First the bitmap as it is, then a second pass at alpha 128 whose SRC_ATOP filter paints
		// the colour only where the bitmap is opaque.
		canvas.drawBitmap(bm, 0, 0, null);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		paint.setAlpha(128);
		canvas.drawBitmap(bm, 0, 0, paint);
		return new BitmapDrawable(tinted);
	}
}
