package com.belrabex.boopsie.unsw.Graphics;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The decor of one part of the page: the tree of its attributes (grammar in ParenNode) and the
 * part it is for, which is also the image type that MofiHandler.refreshViewType repaints (1 title
 * bar, 2 table, 3 toolbar, 4 cells, 6 separator). Its attributes: (bg colour) the background,
 * (image url) a background image, local (r:name) or remote, (fg colour) the text colour,
 * (font (bold true)(italic true)(size n)) the text's font, its size in dp, and (fit (height true)).
 * A colour is #rrggbb, #aarrggbb or a name that Color knows; any other gives no colour.
 */
public class DecorNode extends ParenNode
{
	/**
	 * 1 until setDensity is called, so sizes count as pixels before then.
	 */
	private static float sDensity = 1;
	final int mType;

	private DecorNode(int type)
	{
		// The root's TID is empty; its children are the top-level attributes.
		super("");
		mType = type;
	}

	/**
	 * The decor an attribute string gives, or null if the string is empty or breaks the grammar.
	 */
	public static DecorNode FromAttributes(String sAttributes, int type)
	{
		DecorNode dn = new DecorNode(type);
		// An empty string gives null, not an empty root.
		if (sAttributes.length() == 0 || !dn.parse(sAttributes))
		{
			return null;
		}
		return dn;
	}

	/**
	 * Takes the screen's density, which turns the decor's sizes into pixels (the typeface is the
	 * list's; the views that show decor text keep their own).
	 */
	public static void setDensity(float density, Typeface typeface)
	{
		sDensity = density;
	}

	public static float toPixels(int iSize)
	{
		// For example, size 18 at density 1.5 gives 27 pixels.
		return iSize * sDensity;
	}

	/**
	 * The first child of pn whose TID is sName, or null (also when pn is null).
	 */
	public static ParenNode findChildNode(ParenNode pn, String sName)
	{
		if (pn != null)
		{
			for (ParenNode child : pn.mChildren)
			{
				// Only direct children are searched and the first match wins, so "(fg red)(fg
				// blue)" gives red.
				if (child.TID().equals(sName))
				{
					return child;
				}
			}
		}
		return null;
	}

	public ParenNode findChildNode(String sName)
	{
		return findChildNode(this, sName);
	}

	public boolean hasFGColor()
	{
		return getColor("fg") != null;
	}

	public int getFGColor()
	{
		// This unboxes getColor, so it throws NullPointerException when there is no fg colour;
		// check hasFGColor first.
		return getColor("fg");
	}

	/**
	 * The first word of the attribute sName, e.g. the url of (image url), or null.
	 */
	String getValue(String sName)
	{
		ParenNode pn = findChildNode(sName);
		// An attribute with no words, like (bg), gives null. For (font (bold true)) the first
		// child is the node bold, so this gives "bold".
		return pn != null && pn.firstChild() != null ? pn.firstChild().TID() : null;
	}

	/**
	 * The colour of the attribute sName, e.g. (bg #336699), or null if it gives no colour.
	 */
	Integer getColor(String sName)
	{
		String sColor = getValue(sName);
		try
		{
			// parseColor throws on an unknown name or bad hex, which is read as no colour.
			return sColor == null ? null : Color.parseColor(sColor);
		} catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
