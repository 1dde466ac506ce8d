package com.belrabex.boopsie.unsw.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrabex.boopsie.unsw.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the "URL" extra in a WebView, sending the "pin" and "uid" extras as the B-PIN and B-UID
 * headers. A link it cannot show inside ends it with RESULT_OK and, for MofiHandler, the mofi
 * string of a flavour-scheme link or a mofi page ("mofi"), or the server's photo ("photo") or
 * vcard ("vcard") request; the menu's Go Home ends it with that "menuid". A geo:lat,lon link
 * shows that point on BrowseMap, and a centre picked there ends it with BrowseMap's result
 * ("mapresult").
 */
public class HostedWebView extends Activity
{
	private static final String C_SERVICE_PHOTO = "/service/photo/";
	private static final String C_SERVICE_VCARD = "/service/vcard/";
	private static final int MAPPING_DIALOG = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hostedwebview);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// True stops the WebView from loading the link; false lets it load in place.
				return handOver(url);
			}
		});
		Map<String, String> headers = new HashMap<String, String>();
		// The headers go with this first load only, not with links followed inside the page.
		headers.put("B-PIN", getIntent().getStringExtra("pin"));
		headers.put("B-UID", getIntent().getStringExtra("uid"));
		webView.loadUrl(getIntent().getStringExtra("URL"), headers);
	}

	/** Ends this screen with the link for MofiHandler when it is one MofiHandler runs itself, or maps a geo: point. */
	private boolean handOver(String sUrl)
	{
		Uri uri = Uri.parse(sUrl);
		String sHost = uri.getHost() == null ? "" : uri.getHost();
		// Matched by suffix, so every subdomain counts. A URL with no host never matches.
		boolean bServer = sHost.endsWith(".flavorhost.example") || sHost.endsWith(".mofiservice.example");
		int ixQ = sUrl.indexOf('?');
		Intent data = new Intent();
		if (getString(R.string.flavorsyn_string).equals(uri.getScheme()))
		{
			data.putExtra("mofi", sUrl.substring(ixQ + 1));
		} else if (bServer && uri.getPath().startsWith("/i/"))
		{
			data.putExtra("mofi", ixQ == -1 ? "c=" + sUrl : "c=" + sUrl.substring(0, ixQ) + "&" + sUrl.substring(ixQ + 1));
		} else if (bServer && C_SERVICE_PHOTO.equals(uri.getPath()))
		{
			data.putExtra("photo", sUrl);
		} else if (bServer && C_SERVICE_VCARD.equals(uri.getPath()))
		{
			// Only the still-encoded query is handed over.
			data.putExtra("vcard", uri.getEncodedQuery());
		} else if ("geo".equals(uri.getScheme()))
		{
			// Drops "geo:" and any query. For example, "geo:1.5,2.25?z=3" gives "1.5,2.25", and
			// latitude 1.5 becomes 1500000 microdegrees, truncated toward zero.
			String sLatLon = ixQ == -1 ? sUrl.substring(4) : sUrl.substring(4, ixQ);
			int ixc = sLatLon.indexOf(',');
			Intent intent = new Intent(this, BrowseMap.class);
			intent.putExtra("Latitudes", new int[] {(int) (Double.parseDouble(sLatLon.substring(0, ixc)) * 1e6)});
			intent.putExtra("Longitudes", new int[] {(int) (Double.parseDouble(sLatLon.substring(ixc + 1)) * 1e6)});
			intent.putExtra("Labels", new String[] {sLatLon});
			intent.putExtra("PinColors", new int[] {-14234072});
			startActivityForResult(intent, MAPPING_DIALOG);
			// This screen stays open behind the map and ends only if the map returns RESULT_OK.
			return true;
		} else
		{
			return false;
		}
		setResult(RESULT_OK, data);
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MAPPING_DIALOG && resultCode == RESULT_OK)
		{
			// The map's own result intent is nested whole; a cancelled map goes back to the page.
			setResult(RESULT_OK, new Intent().putExtra("mapresult", data));
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The combined id is what comes back as "menuid".
		menu.add(0, MofiHandler.SYS_MENU_FLAG | MofiHandler.MENU_HOME, 0, R.string.CMD_GOTO_HOME).setIcon(R.drawable.menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any item ends the screen with its id.
		setResult(RESULT_OK, new Intent().putExtra("menuid", item.getItemId()));
		finish();
		return true;
	}
}
