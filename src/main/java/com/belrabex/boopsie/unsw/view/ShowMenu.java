package com.belrabex.boopsie.unsw.view;

import android.app.Activity;
import android.graphics.Typeface;

public class ShowMenu extends Activity
{
	public static void setTypeFaces(Typeface normal, Typeface bold, Typeface italic, Typeface boldItalic)
	{
	}
}
