/*
 * Shows the rows' positions, passed in as parallel E6 latitude, longitude, label and colour arrays
 * plus an optional search centre, on a PinView that fits them all on screen. A tap sends that
 * point back as the new search centre and closes the activity. PinView works out the bounds once
 * in setPins; onDraw projects each point into the view, and onTouchEvent runs the same projection
 * backwards.
 */
package com.belrabex.boopsie.unsw.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrabex.boopsie.unsw.R;

/**
 * The map of a range of rows (MofiHandler.MapLocations): their pins, labels and colours around
 * the search centre. A tap on the map picks a new search centre, returned as SearchLat /
 * SearchLon (E6); with no pins it returns a message in "crap".
 */
public class BrowseMap extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int[] aiLats = intent.getIntArrayExtra("Latitudes");
		// With no pins the activity still ends with RESULT_OK, carrying a message under "crap" in
		// place of coordinates.
		if (aiLats == null || aiLats.length == 0)
		{
			setResult(RESULT_OK, new Intent().putExtra("crap", getString(R.string.C_NOTHING_TO_MAP)));
			finish();
			return;
		}
		setContentView(R.layout.mymapview);
		PinView map = (PinView) findViewById(R.id.map);
		// A missing centre arrives as NaN, which PinView reads as no centre; the longitude, label
		// and colour arrays must be at least as long as the latitudes.
		map.setPins(intent.getDoubleExtra("LatSearchCenter", Double.NaN), intent.getDoubleExtra("LonSearchCenter", Double.NaN),
				intent.getStringExtra("LabelSearchCenter"), aiLats, intent.getIntArrayExtra("Longitudes"),
				intent.getStringArrayExtra("Labels"), intent.getIntArrayExtra("PinColors"));
	}

	void pickCenter(double lat, double lon)
	{
		// Degrees go back as E6 ints, cut toward zero: -33.5 gives -33500000.
		setResult(RESULT_OK, new Intent().putExtra("SearchLat", (int) (lat * 1e6)).putExtra("SearchLon", (int) (lon * 1e6)));
		finish();
	}

	/**
	 * Stand-in for a map renderer, whose tiles can't be had: draws the pins and the search centre
	 * on a blank ground, scaled to fit their bounds, and tells the activity where a tap lands.
	 */
	public static class PinView extends View
	{
		private static final int C_GROUND = 0xffece8dc;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float mDensity;
		private double mLatCenter;
		private double mLonCenter;
		private String mLabelCenter;
		private int[] mLats;
		private int[] mLons;
		private String[] mLabels;
		private int[] mColors;
		private double mMidLat;
		private double mMidLon;
		private double mSpanLat;
		private double mSpanLon;

		public PinView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mDensity = context.getResources().getDisplayMetrics().density;
			mPaint.setTextSize(14 * mDensity);
		}

		void setPins(double latCenter, double lonCenter, String sLabelCenter, int[] lats, int[] lons, String[] labels, int[] colors)
		{
			mLatCenter = latCenter;
			mLonCenter = lonCenter;
			mLabelCenter = sLabelCenter;
			mLats = lats;
			mLons = lons;
			mLabels = labels;
			mColors = colors;
			// The bounds start from the centre when there is one, so it always stays on screen,
			// else from the first pin.
			double minLat = Double.isNaN(latCenter) ? lats[0] / 1e6 : latCenter;
			double maxLat = minLat;
			double minLon = Double.isNaN(lonCenter) ? lons[0] / 1e6 : lonCenter;
			double maxLon = minLon;
			for (int i = 0; i < lats.length; i++)
			{
				minLat = Math.min(minLat, lats[i] / 1e6);
				maxLat = Math.max(maxLat, lats[i] / 1e6);
				minLon = Math.min(minLon, lons[i] / 1e6);
				maxLon = Math.max(maxLon, lons[i] / 1e6);
			}
			mMidLat = (minLat + maxLat) / 2;
			mMidLon = (minLon + maxLon) / 2;
			// A floor of 0.001 degrees keeps a single pin, whose span is 0, from dividing by zero
			// in scale().
			mSpanLat = Math.max(maxLat - minLat, 0.001);
			mSpanLon = Math.max(maxLon - minLon, 0.001);
			invalidate();
		}

		/** Pixels a degree, the same across and down, leaving a margin round the bounds. */
		private double scale()
		{
			// E.g. 480x800 px at density 1.5: the 72 px margin leaves 336 by 656; spans of 0.01
			// lon and 0.02 lat give 33600 and 32800, and the smaller, 32800, keeps both axes
			// inside.
			float margin = 48 * mDensity;
			return Math.min((getWidth() - 2 * margin) / mSpanLon, (getHeight() - 2 * margin) / mSpanLat);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			double scale = scale();
			float r = 8 * mDensity;
			canvas.drawColor(C_GROUND);
			if (!Double.isNaN(mLatCenter) && !Double.isNaN(mLonCenter))
			{
				float x = (float) (getWidth() / 2.0 + (mLonCenter - mMidLon) * scale);
				// Screen y grows downward, so a latitude north of the middle is subtracted.
				float y = (float) (getHeight() / 2.0 - (mLatCenter - mMidLat) * scale);
				mPaint.setColor(Color.BLACK);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(3 * mDensity);
				canvas.drawCircle(x, y, r, mPaint);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(mLabelCenter == null ? "" : mLabelCenter, x + 1.5f * r, y - r, mPaint);
			}
			for (int i = 0; i < mLats.length; i++)
			{
				float x = (float) (getWidth() / 2.0 + (mLons[i] / 1e6 - mMidLon) * scale);
				float y = (float) (getHeight() / 2.0 - (mLats[i] / 1e6 - mMidLat) * scale);
				mPaint.setColor(mColors[i]);
				canvas.drawCircle(x, y, r, mPaint);
				mPaint.setColor(Color.BLACK);
				canvas.drawText(mLabels[i], x + 1.5f * r, y + r / 2, mPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// The inverse of onDraw's projection: a tap at the view's middle gives the middle
				// of the bounds.
				double scale = scale();
				((BrowseMap) getContext()).pickCenter(mMidLat - (event.getY() - getHeight() / 2.0) / scale,
						mMidLon + (event.getX() - getWidth() / 2.0) / scale);
			}
			// Returning true takes the whole gesture, without which the view would not be sent
			// ACTION_UP.
			return true;
		}
	}
}
