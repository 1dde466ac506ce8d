/*
 * Opens pages through Phone and checks how they draw. Each drawable under test is painted into a
 * small bitmap, and its middle pixel is compared with an expected colour. The Looks page helper
 * waits until the list shows more than three rows, so rows 0 to 3 exist as views. Row images
 * arrive after the page, so those tests wait until the icon view is visible. The last test calls
 * DecorNode.FromAttributes directly with broken decor strings.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrabex.boopsie.unsw.Graphics.DecorNode;
import com.belrabex.boopsie.unsw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import server.StubServer;

/**
 * Page looks: the frames, and the Looks page's title decor, row back colour and row images.
 */
@RunWith(RobolectricTestRunner.class)
public class DecorTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	@Test
	public void theTitleDecorColoursTheTitleBarAndText() throws Exception
	{
		MofiHandler m = looks();
		// The header's background is a drawable, so its colour is read by painting it. The title
		// must use the bold face held by the menu adapter.
		assertEquals(Color.parseColor("#336699"), pixel(m._hfieldmanager.getBackground()));
		assertEquals(Color.parseColor("#ffffc0"), m._cTitleView.getCurrentTextColor());
		assertSame(m._cMenuAdapter.mTypefaceBold, m._cTitleView.getTypeface());
	}

	@Test
	public void theTopAndBottomFramesShowTheirArt() throws Exception
	{
		MofiHandler m = Phone.home();
		assertEquals(View.VISIBLE, m.findViewById(R.id.topframe).getVisibility());
		assertNotNull(((ImageView) m.findViewById(R.id.bottomframeimage)).getDrawable());
	}

	@Test
	public void aRowWithABackColourDrawsIt() throws Exception
	{
		MofiHandler m = looks();
		assertEquals(Color.parseColor("#ffe0a0"), pixel(row(m, 3).getBackground()));
	}

	@Test
	public void rowImagesArriveAfterThePageAndAreShown() throws Exception
	{
		MofiHandler m = looks();
		// Waits because images arrive after the rows are shown. Row 1's image is then sampled for
		// its colour.
		Phone.waitFor(() -> icon(m, 1).getVisibility() == View.VISIBLE && icon(m, 2).getVisibility() == View.VISIBLE);
		assertEquals(Color.parseColor("#c04040"), pixel(icon(m, 1).getDrawable()));
	}

	@Test
	public void aMissingImageLeavesTheRowAsText() throws Exception
	{
		MofiHandler m = looks();
		Phone.waitFor(() -> icon(m, 1).getVisibility() == View.VISIBLE);
		// A request for the missing image was made. Row 0 still keeps its icon gone and shows only
		// its label.
		assertTrue(StubServer.requests.contains("/unsw.lib/lost.png"));
		assertEquals(View.GONE, icon(m, 0).getVisibility());
		assertEquals("Lost picture", ((TextView) row(m, 0).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aDecorThatBreaksTheGrammarOrNamesNoColourGivesNone()
	{
		// The first four cases are an empty string, an unclosed group, an extra closing
		// parenthesis and a nested first item; each gives null. A well-formed decor that names an
		// unknown colour still parses, but has no foreground colour.
		assertNull(DecorNode.FromAttributes("", 1));
		assertNull(DecorNode.FromAttributes("(bg #336699", 1));
		assertNull(DecorNode.FromAttributes("(bg #336699))", 1));
		assertNull(DecorNode.FromAttributes("((bg) #336699)", 1));
		assertFalse(DecorNode.FromAttributes("(fg nosuchcolour)", 1).hasFGColor());
	}

	/** Opens the Looks page from the home page, as a user would. */
	private static MofiHandler looks() throws Exception
	{
		MofiHandler m = Phone.home();
		Phone.open(m, "Library looks");
		Phone.waitFor(() -> m.getListView().getChildCount() > 3);
		return m;
	}

	private static View row(MofiHandler m, int ix)
	{
		// The list holds views only for laid-out rows, so an adapter position is turned into a
		// child index. For example, position 3 with first visible position 1 is child 2.
		return m.getListView().getChildAt(ix - m.getListView().getFirstVisiblePosition());
	}

	private static ImageView icon(MofiHandler m, int ix)
	{
		return (ImageView) row(m, ix).findViewById(R.id.icon);
	}

	/** The colour that d draws in the middle of a small bitmap. */
	private static int pixel(Drawable d)
	{
		// The drawable is stretched over a 4 by 4 bitmap, and pixel (2,2) is sampled away from any
		// edge.
		Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, 4, 4);
		d.draw(new Canvas(bm));
		return bm.getPixel(2, 2);
	}
}
