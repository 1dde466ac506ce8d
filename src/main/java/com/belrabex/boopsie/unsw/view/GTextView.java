package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.belrabex.boopsie.unsw.Graphics.DecorNode;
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
	private final float mDefaultTextSize;

	public GTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Read after the layout's attributes are applied, so a missing decor size restores the
		// layout's size.
		mDefaultTextSize = getTextSize();
	}

	/**
	 * Call before setFontInfo; until then the faces are null and the default face is used.
	 */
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

	/**
	 * Takes the font of the title's decor, (font (bold true)(italic true)(size n)), or the plain
	 * face and size when pnFont is null or leaves them out.
	 */
	public void setFontInfo(ParenNode pnFont)
	{
		boolean bBold = isTrue(pnFont, "bold");
		boolean bItalic = isTrue(pnFont, "italic");
		setTypeface(bBold ? (bItalic ? mTypefaceBoldItalic : mTypefaceBold) : (bItalic ? mTypefaceItalic : mTypeface));
		ParenNode pnSize = DecorNode.findChildNode(pnFont, "size");
		// A missing size, or one that is zero or less, gives the default size. A size in decor
		// units is turned into pixels, hence COMPLEX_UNIT_PX.
		int iSize = pnSize != null && pnSize.firstChild() != null ? BPSocket.parseInt(pnSize.firstChild().TID()) : 0;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, iSize > 0 ? DecorNode.toPixels(iSize) : mDefaultTextSize);
	}

	private static boolean isTrue(ParenNode pnFont, String sName)
	{
		ParenNode pn = DecorNode.findChildNode(pnFont, sName);
		// Only "true", in any case, counts; every other value is false.
		return pn != null && pn.firstChild() != null && pn.firstChild().TID().equalsIgnoreCase("true");
	}
}
