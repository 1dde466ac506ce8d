package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrabex.boopsie.unsw.Graphics.ParenNode;

/**
 * The page's title, in the colour and font its decor gives.
 */
public class GTextView extends TextView
{
	private Typeface mTypeface;
	private Typeface mTypefaceBold;
	private Typeface mTypefaceItalic;
	private Typeface mTypefaceBoldItalic;

	public GTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setTypeFaces(Typeface normal, Typeface bold, Typeface italic, Typeface boldItalic)
	{
		mTypeface = normal;
		mTypefaceBold = bold;
		mTypefaceItalic = italic;
		mTypefaceBoldItalic = boldItalic;
		setTypeface(mTypeface);
	}

	public void setFG(int color)
	{
		setTextColor(color);
	}

	public void setFontInfo(ParenNode pnFont)
	{
		setTypeface(mTypeface);
	}
}
