/*
 * Turns a page's text into list rows and hands each row's actions to MofiHandler. SetListDataEx
 * splits the content into m_arColumns, swaps the list's background and divider for the page's
 * decor or back to the remembered defaults, sets the title, and then asks MofiHandler to restore
 * back navigation and scroll. getView draws each row from m_arColumns, using the item decor, any
 * row hint colour and an optional icon. SelectItem, ForwardItem, dynSelect and makeContextMenu2
 * share mSelected. ImagePostLoader is a worker thread that loads queued images and asks for a
 * repaint.
 */
package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrabex.boopsie.unsw.Graphics.BImageSpec;
import com.belrabex.boopsie.unsw.Graphics.DecorBackground;
import com.belrabex.boopsie.unsw.Graphics.DecorNode;
import com.belrabex.boopsie.unsw.R;

import java.util.Vector;

/**
 * The list's adapter: one row for each line of the page's content, its columns split at tabs
 * (label, action, lat-lon, ...). A row's menu and actions get its columns behind the page's base
 * URL, so that $1 is the label, $2 the action and $3 the lat-lon.
 */
public class CMenuAdapter extends BaseAdapter
{
	/**
	 * SetMidlet can replace this, and ImagePostLoader reads it only after an image loads, so it
	 * reaches whichever handler is current at that moment.
	 */
	private MofiHandler _midlet;
	private final LayoutInflater mInflater;
	public Typeface mTypeface = Typeface.DEFAULT;
	public Typeface mTypefaceBold = Typeface.DEFAULT_BOLD;
	public Typeface mTypefaceItalic = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
	public Typeface mTypefaceBoldItalic = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
	public String[][] m_arColumns = new String[0][];
	public ImagePostLoader imagePostLoader;
	/**
	 * -1 means no row is chosen. SetListDataEx resets it, SelectItem and makeContextMenu2 set it,
	 * and readers check that it is in range before indexing m_arColumns.
	 */
	private int mSelected = -1;
	private DecorNode mItemDecor;
	/** the list's own background and divider, shown when a page gives no screen or separator decor */
	private Drawable mListBackground;
	private Drawable mListDivider;

	/**
	 * Fetches the page's images after the page is shown, one at a time, puts them in the image
	 * cache and has the screen repaint the part that shows each.
	 */
	public class ImagePostLoader extends Thread
	{
		/**
		 * Guarded by its own monitor: fetch adds to it and wakes the waiting run loop.
		 */
		private final Vector<BImageSpec> mQueue = new Vector<BImageSpec>();

		public void fetch(BImageSpec spec)
		{
			synchronized (mQueue)
			{
				mQueue.addElement(spec);
				mQueue.notify();
			}
		}

		@Override
		public void run()
		{
			// The loop ends only through an InterruptedException from wait, and it reaches wait
			// only when the queue is empty, so stopThread takes effect once queued images are
			// done.
			while (true)
			{
				final BImageSpec spec;
				synchronized (mQueue)
				{
					while (mQueue.isEmpty())
					{
						try
						{
							mQueue.wait();
						} catch (InterruptedException e)
						{
							return;
						}
					}
					// Oldest request first.
					spec = mQueue.remove(0);
				}
				// load runs outside the lock so fetch never blocks during a load. A null bitmap is
				// dropped and never retried.
				Bitmap bm = spec.load();
				if (bm != null)
				{
					_midlet._globalImageCache.putImage(spec.sUrl, bm);
					// The cache is filled on this thread, but refreshViewType is run through
					// _midlet.mHandler.
					_midlet.mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							_midlet.refreshViewType(spec.iImageType);
						}
					});
				}
			}
		}

		public void stopThread()
		{
			interrupt();
		}
	}

	public CMenuAdapter(MofiHandler midlet, float density)
	{
		_midlet = midlet;
		mInflater = LayoutInflater.from(midlet);
		// One loader per adapter, started at once; it runs until stopThread.
		imagePostLoader = new ImagePostLoader();
		imagePostLoader.start();
	}

	public void SetMidlet(MofiHandler midlet)
	{
		_midlet = midlet;
	}

	public void setDefaultSelector(Drawable d)
	{
		_midlet._cMenu.setSelector(d);
	}

	/**
	 * Remembered so that later pages with no screen decor fall back to this bitmap, not to the
	 * ListView's original background.
	 */
	public void setOurBackground(Context ctx, ListView lv, BitmapDrawable bmd)
	{
		mListBackground = bmd;
		lv.setBackgroundDrawable(bmd);
	}

	public void SetListDataEx(String sContent, String sRowHints, CTitleHistory title, String sDecorItem, String sDecorScreen,
			String sMiscellaneous, String sSeparator)
	{
		// Empty content gives zero rows without calling split.
		String[] arLines = sContent.length() == 0 ? new String[0] : BPSocket.split(sContent, '\n');
		String[][] arColumns = new String[arLines.length][];
		for (int i = 0; i < arLines.length; i++)
		{
			arColumns[i] = BPSocket.split(arLines[i], '\t');
		}
		m_arColumns = arColumns;
		// An old row index means nothing for new content.
		mSelected = -1;
		mItemDecor = DecorNode.FromAttributes(sDecorItem, 4);
		DecorNode dnScreen = DecorNode.FromAttributes(sDecorScreen, 2);
		DecorNode dnSeparator = DecorNode.FromAttributes(sSeparator, 6);
		ListView lv = _midlet._cMenu;
		// The first call captures the ListView's own background and divider before any decor
		// replaces them, so a later page without decor can restore them.
		if (mListBackground == null)
		{
			mListBackground = lv.getBackground();
		}
		if (mListDivider == null)
		{
			mListDivider = lv.getDivider();
		}
		lv.setBackgroundDrawable(dnScreen != null ? decorBackground(dnScreen) : mListBackground);
		// ListView.setDivider resets the divider height to the drawable's own height, so the
		// height is read first and put back afterwards.
		int iDividerHeight = lv.getDividerHeight();
		lv.setDivider(dnSeparator != null ? decorBackground(dnSeparator) : mListDivider);
		lv.setDividerHeight(iDividerHeight);
		if (title != null)
		{
			_midlet._cTitleView.setText(title.sTitle);
		}
		notifyDataSetChanged();
		// Runs after notifyDataSetChanged, so the new rows already exist when back navigation and
		// scroll are restored.
		_midlet.checkIfThisWasBack();
		_midlet.checkIfRestoreScroll();
	}

	private DecorBackground decorBackground(DecorNode dn)
	{
		DecorBackground db = new DecorBackground();
		db.setContext(_midlet.getApplicationContext());
		db.setDecorNode(dn);
		return db;
	}

	/**
	 * Copies the row so that m_arColumns stays unchanged. For example, the row
	 * {"Lib","tel:1","1,2"} becomes {base,"Lib","tel:1","1,2"}.
	 */
	private String[] rowColumns(int position)
	{
		String[] arRow = m_arColumns[position];
		String[] arColumns = new String[arRow.length + 1];
		arColumns[0] = _midlet.sIncrementalBaseUrl;
		System.arraycopy(arRow, 0, arColumns, 1, arRow.length);
		return arColumns;
	}

	public void SelectItem(int position)
	{
		if (position < 0 || position >= m_arColumns.length)
		{
			return;
		}
		mSelected = position;
		String[] arColumns = rowColumns(position);
		// A page-wide click action wins when it is valid for this row; otherwise selectItem gets
		// the label and the raw columns without the base.
		if (_midlet.hasClick() && _midlet.clickValid(arColumns))
		{
			_midlet.dynSelectBase(_midlet.getClick(), arColumns, 2);
		} else
		{
			_midlet.selectItem(m_arColumns[position][0], m_arColumns[position]);
		}
	}

	public void ForwardItem()
	{
		if (mSelected >= 0 && mSelected < m_arColumns.length)
		{
			_midlet.forwardItem(m_arColumns[mSelected][0], m_arColumns[mSelected]);
		}
	}

	public void dynSelect(int ix)
	{
		// The selected row is used only when the ListView itself reports a selection and mSelected
		// is in range; otherwise the page-level dynSelect runs.
		if (_midlet._cMenu.getSelectedItemPosition() >= 0 && mSelected >= 0 && mSelected < m_arColumns.length)
		{
			_midlet.dynSelectBase(ix, rowColumns(mSelected), 2);
		} else
		{
			_midlet.dynSelect(ix);
		}
	}

	public Vector<MenuSection> makeContextMenu2(int position)
	{
		if (position < 0 || position >= m_arColumns.length)
		{
			return null;
		}
		// Marks the long-pressed row as selected so that a later ForwardItem or dynSelect acts on
		// it. An out-of-range position gives null.
		mSelected = position;
		Vector<MenuSection> msl = new Vector<MenuSection>();
		_midlet.FillMenuSections(msl, rowColumns(position), true, false);
		return msl;
	}

	public void invalidateCells()
	{
		notifyDataSetChanged();
	}

	public void invalidateSeparator()
	{
		_midlet._cMenu.invalidate();
	}

	public void invalidateTable()
	{
		_midlet._cMenu.invalidate();
	}

	public String isLocalResourceUrl(String sUrl)
	{
		// Null, or a URL without the resource prefix, gives null; otherwise the rest of the URL
		// after the prefix.
		if (sUrl != null && sUrl.startsWith(BBUtils.C_RESOURCE_PROTOCOL))
		{
			return sUrl.substring(BBUtils.C_RESOURCE_PROTOCOL.length());
		}
		return null;
	}

	public boolean HasBackColor(int i)
	{
		RowHints[] hints = _midlet.rowHints;
		// rowHints may be null, shorter than the rows, or have gaps; such rows fall back to the
		// item decor.
		return hints != null && i < hints.length && hints[i] != null && hints[i].bHasBackColor;
	}

	public int GetBackColor(int i)
	{
		// Callers must check HasBackColor first.
		return _midlet.rowHints[i].iBackColor;
	}

	@Override
	public int getCount()
	{
		return m_arColumns.length;
	}

	@Override
	public Object getItem(int position)
	{
		return m_arColumns[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled views are reused, so every property below is set on each call and nothing from
		// a previous row shows through.
		View v = convertView != null ? convertView : mInflater.inflate(R.layout.cmenu_item, parent, false);
		TextView text = (TextView) v.findViewById(R.id.text);
		text.setText(m_arColumns[position][0]);
		text.setTypeface(_midlet._bFixedFont ? Typeface.MONOSPACE : mTypeface);
		text.setTextColor(mItemDecor != null && mItemDecor.hasFGColor() ? mItemDecor.getFGColor() : Color.BLACK);
		if (HasBackColor(position))
		{
			v.setBackgroundColor(GetBackColor(position));
		} else
		{
			// Each row gets its own DecorBackground, and null clears any background left on a
			// recycled view.
			v.setBackgroundDrawable(mItemDecor != null ? decorBackground(mItemDecor) : null);
		}
		Bitmap bm = null;
		if (!_midlet.gVars.HideImages())
		{
			String sImage = _midlet.getImageUrl(0, m_arColumns[position]);
			if (sImage != null)
			{
				// When images are hidden or the row has none, bm stays null and the icon is GONE
				// so that the text takes the space.
				bm = new BImageSpec(_midlet.getApplicationContext(), sImage, null, 4).getImage();
			}
		}
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		icon.setImageBitmap(bm);
		icon.setVisibility(bm != null ? View.VISIBLE : View.GONE);
		return v;
	}
}
