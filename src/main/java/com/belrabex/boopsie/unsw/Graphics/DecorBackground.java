package com.belrabex.boopsie.unsw.Graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The drawable behind the title bar, drawn from its decor node.
 */
public class DecorBackground extends Drawable
{
	public void setContext(Context context)
	{
	}

	public void setFG(int color)
	{
	}

	public void setDecorNode(DecorNode dn)
	{
	}

	@Override
	public void draw(Canvas canvas)
	{
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
