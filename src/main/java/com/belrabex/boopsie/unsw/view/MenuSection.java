package com.belrabex.boopsie.unsw.view;

import java.io.Serializable;

/**
 * One entry of the options menu that ShowMenu lists: its text, the id it returns and its icon.
 */
public class MenuSection implements Serializable
{
	/**
	 * Sections reach ShowMenu inside a serialized Vector in the "msl" extra, so this class must
	 * stay Serializable.
	 */
	private static final long serialVersionUID = 1L;
	private final String mText;
	private final int mId;
	/**
	 * 0 means no icon, and ShowMenu then hides the row's image.
	 */
	private int mIcon;

	public MenuSection(String text, int id)
	{
		mText = text;
		mId = id;
	}

	public void setIcon(int icon)
	{
		mIcon = icon;
	}

	public String getText()
	{
		return mText;
	}

	public int getId()
	{
		return mId;
	}

	public int getIcon()
	{
		return mIcon;
	}
}
