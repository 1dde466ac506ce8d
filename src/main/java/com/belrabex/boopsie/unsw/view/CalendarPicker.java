package com.belrabex.boopsie.unsw.view;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrabex.boopsie.unsw.R;

import java.util.Vector;

/**
 * Lists the calendars ("choices") to add an event to; the chosen one's id (of "values") is the
 * int extra "value" of its RESULT_OK.
 */
public class CalendarPicker extends ListActivity
{
	private Vector<Integer> mValues;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.C_CHOOSE_CALENDAR);
		// "choices" and "values" must have the same length and order: a clicked row's position
		// indexes both.
		Vector<String> choices = (Vector<String>) getIntent().getSerializableExtra("choices");
		mValues = (Vector<Integer>) getIntent().getSerializableExtra("values");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, choices));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Leaving with Back keeps the default RESULT_CANCELED, with no data.
		setResult(RESULT_OK, new Intent().putExtra("value", mValues.elementAt(position).intValue()));
		finish();
	}
}
