package com.belrabex.boopsie.unsw.view;

/**
 * The title of the page the socket last received, handed to the list's adapter.
 */
public class CTitleHistory
{
	/**
	 * Set once; SetListDataEx changes the title view only when one is given.
	 */
	public final String sTitle;

	public CTitleHistory(String title)
	{
		sTitle = title;
	}
}
