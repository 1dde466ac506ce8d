package com.belrabex.boopsie.unsw.view;

import java.io.Serializable;
import java.util.Vector;

/**
 * The searches made, newest last: each its base URL, typed text and the list position left behind.
 */
public class CHistory implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Serialized with CHistory, so every field it gains must be serializable too.
	 */
	private static class Entry implements Serializable
	{
		private static final long serialVersionUID = 1L;
		final String sBase;
		final String sChars;
		final int iFirstChild;
		final int iOffset;

		Entry(String base, String chars, int firstChild, int offset)
		{
			sBase = base;
			sChars = chars;
			iFirstChild = firstChild;
			iOffset = offset;
		}
	}

	private final Vector<Entry> mEntries = new Vector<Entry>();
	/**
	 * Both stay 0 until a getBackHistory call actually goes back.
	 */
	private int mSavedFirstChild;
	private int mSavedOffset;

	/**
	 * Adds a search, unless it is the current one again (a refresh, or the search a restart reopens).
	 */
	public void addHistory(String base, String chars, int firstChild, int offset)
	{
		// Only the base and the chars are compared, so a repeat keeps the list position stored
		// with the first entry.
		if (mEntries.isEmpty() || !mEntries.lastElement().sBase.equals(base) || !mEntries.lastElement().sChars.equals(chars))
		{
			mEntries.addElement(new Entry(base, chars, firstChild, offset));
		}
	}

	public void clearHistory()
	{
		mEntries.removeAllElements();
	}

	/**
	 * Drops the current search and hands back the one before it as a URL (base@chars), which stays
	 * (searching it again adds nothing); "" at the start. The list position left behind on that
	 * search is kept for getSavedFirstChild / getSavedOffset.
	 */
	public String getBackHistory()
	{
		// With one entry or none, nothing is removed, so the first search is never dropped.
		if (mEntries.size() < 2)
		{
			return "";
		}
		Entry current = mEntries.remove(mEntries.size() - 1);
		Entry previous = mEntries.lastElement();
		// The position handed on is the one stored with the dropped entry when it was added.
		mSavedFirstChild = current.iFirstChild;
		mSavedOffset = current.iOffset;
		// With no chars the URL is the bare base, without '@'.
		if (previous.sChars.length() == 0)
		{
			return previous.sBase;
		}
		return previous.sBase + "@" + BBUtils.UrlEncode(BBUtils.Utf8Encode(previous.sChars));
	}

	public String getPreviousBase()
	{
		return mEntries.isEmpty() ? "" : mEntries.lastElement().sBase;
	}

	public String getPreviousChars()
	{
		return mEntries.isEmpty() ? "" : mEntries.lastElement().sChars;
	}

	public int getSavedFirstChild()
	{
		return mSavedFirstChild;
	}

	public int getSavedOffset()
	{
		return mSavedOffset;
	}
}
