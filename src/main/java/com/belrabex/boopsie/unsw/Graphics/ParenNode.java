package com.belrabex.boopsie.unsw.Graphics;

/**
 * A node of the parsed tree of a decor string's parenthesised attributes.
 */
public class ParenNode
{
	public ParenNode firstChild()
	{
		return null;
	}

	public String TID()
	{
		return "";
	}
}
