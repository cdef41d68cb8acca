package com.pelvera.android.framework.graphics;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full screen player of the video file or URL given in the "path" extra. It closes itself when the
 * video ends or cannot be played.
 */
public class XoneVideoView extends Activity {
	private VideoView _video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sPath = getIntent() == null ? null : getIntent().getStringExtra("path");
		if (TextUtils.isEmpty(sPath)) {
			finish();
			return;
		}
		FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundColor(0xFF000000);
		_video = new VideoView(this);
		frame.addView(_video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(frame);

		MediaController controller = new MediaController(this);
		controller.setAnchorView(_video);
		_video.setMediaController(controller);
		_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				return true;
			}
		});
		if (sPath.contains("://"))
			_video.setVideoURI(Uri.parse(sPath));
		else
			_video.setVideoPath(sPath);
		_video.requestFocus();
		_video.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_video != null && _video.isPlaying())
			_video.pause();
	}

	@Override
	protected void onDestroy() {
		if (_video != null)
			_video.stopPlayback();
		super.onDestroy();
	}
}
