/*
 * Forwards the user's edits and Enter presses to a MofiHandler once SetMidlet has supplied one;
 * before that, both listeners do nothing. The mSetting flag is raised only while setEditText runs,
 * and it is how text the app sets is told apart from typing.
 */
package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The search field: each change the user makes calls fieldChanged(), Enter calls enterPressed().
 * Text the app sets itself (setEditText) reports nothing.
 */
public class ModText extends EditText
{
	private MofiHandler _midlet;
	/**
	 * True only inside setEditText. setText runs the watcher synchronously, so afterTextChanged
	 * sees the flag set and stays silent.
	 */
	private boolean mSetting;

	public ModText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (_midlet != null && !mSetting)
				{
					_midlet.fieldChanged();
				}
			}
		});
		setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// A null event comes from the soft keyboard's action key. With a hardware Enter,
				// only the key-down counts, so one press calls enterPressed once, not on both down
				// and up.
				if (_midlet != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
				{
					_midlet.enterPressed();
				}
				// The action is consumed whether or not a handler has been set.
				return true;
			}
		});
	}

	public void SetMidlet(MofiHandler midlet)
	{
		_midlet = midlet;
	}

	public void showIME()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
	}

	public void setEditText(String s)
	{
		mSetting = true;
		setText(s);
		mSetting = false;
	}

	public void positionCaret()
	{
		// Puts the caret after the last character, for example at offset 4 for a four-character
		// text.
		setSelection(getText().length());
	}
}
