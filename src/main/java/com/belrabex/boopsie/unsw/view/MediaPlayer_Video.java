package com.belrabex.boopsie.unsw.view;

import android.app.Activity;

public class MediaPlayer_Video extends Activity
{
}
