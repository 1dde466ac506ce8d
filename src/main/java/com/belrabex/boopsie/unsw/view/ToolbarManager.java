package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrabex.boopsie.unsw.R;
import com.belrabex.boopsie.unsw.Graphics.DecorBackground;
import com.belrabex.boopsie.unsw.Graphics.DecorNode;

/**
 * The row of buttons at the foot of the screen, one for each of the page's TB entries: each shows
 * its text, and its image (on the button's ImageButton) when the entry names one. Drawn on the
 * toolbar's decor.
 */
public class ToolbarManager extends LinearLayout
{
	/** Buttons show an image and a text. */
	private static final int C_IMAGE_AND_TEXT = 3;
	/**
	 * One background for the whole bar; setDecorNode changes what it draws.
	 */
	private final DecorBackground mBackground = new DecorBackground();
	private boolean mFit;

	public ToolbarManager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mBackground.setContext(context);
		setBackgroundDrawable(mBackground);
	}

	/**
	 * Always image and text, because every button carries both views.
	 */
	public int getButtonType()
	{
		return C_IMAGE_AND_TEXT;
	}

	public void setDecorNode(DecorNode dn)
	{
		mBackground.setDecorNode(dn);
		// The background is still the same object, so the view must be told to redraw.
		invalidate();
	}

	/**
	 * Affects only buttons added after the call.
	 */
	public void setFit(boolean bFit)
	{
		mFit = bFit;
	}

	/** Adds the entry's button (greyed when the entry is disabled) and returns it. */
	public View addButton(TBItem tbi, Object oUnused)
	{
		// Inflated with this bar as parent but not attached, so the view is added below with
		// params chosen by mFit.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.tbbutton, this, false);
		((TextView) v.findViewById(R.id.TBButton)).setText(tbi.getText());
		ImageButton ib = (ImageButton) v.findViewById(R.id.TBImageButton);
		String sImageUrl = tbi.getImageUrl();
		// A null or empty URL hides the image, and the button then shows only its text.
		ib.setVisibility(sImageUrl != null && sImageUrl.length() > 0 ? View.VISIBLE : View.GONE);
		// The entry keeps its ImageButton so its image can be set later.
		tbi.setImageButton(ib);
		v.setEnabled(tbi.getEnabled());
		// With mFit every button gets width 0 and weight 1, so the buttons share the bar's width
		// equally. Otherwise each button takes its own width.
		addView(v, mFit ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return v;
	}
}
