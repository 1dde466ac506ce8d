package com.belrabex.boopsie.unsw.view;

import android.app.Activity;

public class CalendarPicker extends Activity
{
}
