package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrabex.boopsie.unsw.Graphics.DecorNode;

/**
 * The row of buttons at the foot of the screen, one for each of the page's TB entries.
 */
public class ToolbarManager extends LinearLayout
{
	private DecorNode mDecorNode;
	private boolean mFit;

	public ToolbarManager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public int getButtonType()
	{
		return 1;
	}

	public void setDecorNode(DecorNode dn)
	{
		mDecorNode = dn;
	}

	public void setFit(boolean bFit)
	{
		mFit = bFit;
	}

	public View addButton(TBItem tbi, Object oUnused)
	{
		Button b = new Button(getContext());
		b.setText(tbi.getText());
		b.setEnabled(tbi.getEnabled());
		addView(b, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return b;
	}
}
