/*
 * Builds a full-screen video player in code, with no layout file. A VideoView with attached
 * playback controls is centred in a black FrameLayout that fills the screen. Playback starts as
 * soon as the activity is created, if the launching intent carries a url extra.
 */
package com.quanetix.android;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the url extra full screen, with the standard playback controls.
 */
public class VideoActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView vv = new VideoView(this);
		MediaController controller = new MediaController(this);
		// The controller is anchored to the video view so its controls appear over the video
		// rather than at a default place in the window.
		controller.setAnchorView(vv);
		vv.setMediaController(controller);

		FrameLayout fl = new FrameLayout(this);
		fl.setBackgroundColor(Color.BLACK);
		fl.addView(vv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(fl);

		String url = getIntent().getStringExtra(IntentExtraField.url.name());
		// Without a url, the screen stays black with no playback and no error.
		if (url != null) {
			vv.setVideoURI(Uri.parse(url));
			vv.start();
		}
	}
}
