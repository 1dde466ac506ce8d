/*
 * Takes a Vector of MenuSection from the intent's "msl" extra and shows each one as a row inflated
 * from menurow. It finishes with RESULT_OK and the clicked section's id. The adapter wraps the
 * same Vector kept in mSections, so a click position indexes it directly. The row typeface is
 * static, so one call to setTypeFaces affects every ShowMenu opened afterwards.
 */
package com.belrabex.boopsie.unsw.view;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrabex.boopsie.unsw.R;

import java.util.Vector;

/**
 * The options menu: lists the menu sections it is given ("msl") and returns the chosen one's id
 * ("menuid"). Back returns nothing.
 */
public class ShowMenu extends ListActivity
{
	private static Typeface sTypeface = Typeface.DEFAULT;
	private Vector<MenuSection> mSections;

	public static void setTypeFaces(Typeface normal, Typeface bold, Typeface italic, Typeface boldItalic)
	{
		sTypeface = normal;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showmenu);
		// The element type is unchecked here. Only the cast to Vector is tested at this point.
		mSections = (Vector<MenuSection>) getIntent().getSerializableExtra("msl");
		setListAdapter(new ArrayAdapter<MenuSection>(this, R.layout.menurow, mSections)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses a recycled row when the list offers one. Otherwise it inflates menurow
				// without attaching it, because the list attaches the returned view itself.
				View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.menurow, parent, false);
				MenuSection ms = getItem(position);
				TextView text = (TextView) v.findViewById(R.id.text);
				text.setText(ms.getText());
				text.setTypeface(sTypeface);
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				// An icon of 0 means setIcon was never called. The image is then hidden and takes
				// no space in the row.
				if (ms.getIcon() != 0)
				{
					icon.setImageResource(ms.getIcon());
					icon.setVisibility(View.VISIBLE);
				} else
				{
					icon.setVisibility(View.GONE);
				}
				return v;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The position equals the index in mSections because the adapter holds that same Vector.
		setResult(RESULT_OK, new Intent().putExtra("menuid", mSections.elementAt(position).getId()));
		finish();
	}
}
