/*
 * Checks CombineUrl against one base page. A bare query replaces the base's query and drops its
 * fragment. A bare fragment keeps the query. A file name replaces the last path segment and drops
 * both.
 */
package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BBUtilsTest
{
	@Test
	public void aQueryOrFragmentAloneStaysOnTheBasePage()
	{
		String sBase = "http://live.mofiservice.example/events/list.html?day=mon#top";
		assertEquals("http://live.mofiservice.example/events/list.html?day=tue", BBUtils.CombineUrl(sBase, "?day=tue"));
		assertEquals("http://live.mofiservice.example/events/list.html?day=mon#late", BBUtils.CombineUrl(sBase, "#late"));
		assertEquals("http://live.mofiservice.example/events/map.html", BBUtils.CombineUrl(sBase, "map.html"));
	}
}
