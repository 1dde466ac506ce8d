/*
 * Stand-in for the app's barcode scanner, which reads barcodes with the camera, a device that is
 * not rebuilt. It answers the scan actions (SCAN, SCANINTERNAL): in place of the camera it shows
 * the SCAN_TITLE and a field where the barcode is typed. OK answers SCAN_RESULT, the typed code,
 * and SCAN_RESULT_FORMAT, the first format that SCAN_FORMATS names ("" when none); Back cancels.
 */
package com.belrabex.boopsie.unsw.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity implements View.OnClickListener
{
	public EditText mCode;
	public Button mOk;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView cTitle = new TextView(this);
		cTitle.setText(getIntent().getStringExtra("SCAN_TITLE"));
		mCode = new EditText(this);
		mOk = new Button(this);
		mOk.setText(android.R.string.ok);
		mOk.setOnClickListener(this);
		LinearLayout cLayout = new LinearLayout(this);
		cLayout.setOrientation(LinearLayout.VERTICAL);
		cLayout.addView(cTitle);
		cLayout.addView(mCode);
		cLayout.addView(mOk);
		setContentView(cLayout);
	}

	public void onClick(View v)
	{
		String sFormats = getIntent().getStringExtra("SCAN_FORMATS");
		String sFormat = sFormats == null ? "" : sFormats.split(",")[0];
		setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", mCode.getText().toString()).putExtra("SCAN_RESULT_FORMAT", sFormat));
		finish();
	}
}
