package com.belrabex.boopsie.unsw.Graphics;

import android.graphics.Typeface;

/**
 * The decor of one part of the page (title bar, cells, table, separator, toolbar).
 */
public class DecorNode extends ParenNode
{
	public static DecorNode FromAttributes(String sAttributes, int type)
	{
		return null;
	}

	public static void setDensity(float density, Typeface typeface)
	{
	}

	public static ParenNode findChildNode(ParenNode pn, String sName)
	{
		return null;
	}

	public ParenNode findChildNode(String sName)
	{
		return null;
	}

	public boolean hasFGColor()
	{
		return false;
	}

	public int getFGColor()
	{
		return 0;
	}
}
