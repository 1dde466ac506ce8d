package com.belrabex.boopsie.unsw.Graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The drawable behind the title bar (and behind the rows, the table and the separator when their
 * decor asks): it stretches the decor's (image url) over its bounds once the image has arrived,
 * and otherwise fills them with the decor's (bg colour), or with its FG colour when the decor
 * gives neither.
 */
public class DecorBackground extends Drawable
{
	private Context mContext;
	private DecorNode mDecorNode;
	private int mFG;
	private final Paint mPaint = new Paint();

	public void setContext(Context context)
	{
		mContext = context;
	}

	public void setFG(int color)
	{
		mFG = color;
	}

	public void setDecorNode(DecorNode dn)
	{
		mDecorNode = dn;
	}

	@Override
	public void draw(Canvas canvas)
	{
		Bitmap bm = null;
		Integer iColor = null;
		if (mDecorNode != null)
		{
			String sImage = mDecorNode.getValue("image");
			if (sImage != null)
			{
				// The cache keeps the bitmap by URL, so only the first draw queues a fetch. Until
				// the image arrives, the colour fill shows.
				bm = new BImageSpec(mContext, sImage, null, mDecorNode.mType).getImage();
			}
			// A bg that parses to no colour counts as none.
			iColor = mDecorNode.getColor("bg");
		}
		if (bm != null)
		{
			canvas.drawBitmap(bm, null, getBounds(), null);
		} else
		{
			// mFG is 0, transparent, until setFG is called.
			mPaint.setColor(iColor != null ? iColor : mFG);
			canvas.drawRect(getBounds(), mPaint);
		}
	}

	/**
	 * Alpha and colour filters are ignored; the decor's own colours decide.
	 */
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
		// TRANSLUCENT because the fill colour or the image may have alpha.
		return PixelFormat.TRANSLUCENT;
	}
}
