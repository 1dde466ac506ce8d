package com.belrabex.boopsie.unsw.view;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.belrabex.boopsie.unsw.R;

/**
 * Plays the video at the "mediaurl" extra in a VideoView, with the media controls.
 */
public class MediaPlayer_Video extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer);
		VideoView videoView = (VideoView) findViewById(R.id.surface_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("mediaurl")));
		// start() can be called before the video is prepared; VideoView begins playback once it
		// is.
		videoView.start();
	}
}
