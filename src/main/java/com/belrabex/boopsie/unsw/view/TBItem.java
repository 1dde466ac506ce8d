/*
 * Holds what one toolbar button needs. The text, menu id and enabled flag are fixed at
 * construction. It also carries the ImageButton that ToolbarManager.addButton attaches, and a flag
 * that callers set through setImageSet.
 */
package com.belrabex.boopsie.unsw.view;

import android.widget.ImageButton;

/**
 * One toolbar button a page asks for: its image, text, menu entry and whether it is enabled.
 */
public class TBItem
{
	public String _imageUrl;
	private final String mText;
	private final int mMenuId;
	private final boolean mEnabled;
	private boolean mImageSet;
	private ImageButton mImageButton;

	public TBItem(String imageUrl, String text, int menuId, boolean enabled)
	{
		_imageUrl = imageUrl;
		mText = text;
		mMenuId = menuId;
		mEnabled = enabled;
	}

	public String getText()
	{
		return mText;
	}

	public ImageButton getImageButton()
	{
		return mImageButton;
	}

	/**
	 * Package-private. ToolbarManager.addButton sets it when it inflates the button, so it is null
	 * until then.
	 */
	void setImageButton(ImageButton button)
	{
		mImageButton = button;
	}

	public String getImageUrl()
	{
		return _imageUrl;
	}

	public boolean getImageSet()
	{
		return mImageSet;
	}

	public void setImageSet(boolean b)
	{
		mImageSet = b;
	}

	public boolean getEnabled()
	{
		return mEnabled;
	}

	public int getMenuId()
	{
		return mMenuId;
	}
}
