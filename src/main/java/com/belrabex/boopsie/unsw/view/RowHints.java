package com.belrabex.boopsie.unsw.view;

/**
 * What a page tells of one of its rows beyond its columns: its back colour.
 */
public class RowHints
{
	public final boolean bHasBackColor;
	/**
	 * Holds a colour only when bHasBackColor is set. The flag is needed because every int is a
	 * valid colour.
	 */
	public final int iBackColor;

	public RowHints(boolean hasBackColor, int backColor)
	{
		bHasBackColor = hasBackColor;
		iBackColor = backColor;
	}
}
