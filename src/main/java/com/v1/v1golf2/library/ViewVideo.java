package com.v1.v1golf2.library;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;

import java.io.File;

/**
 * Plays one downloaded swing that is not opened for analysis. DownloadEncodedVideo sends the
 * same extras as to the analysis screen; the file played is Encoded_Path (an absolute path, or a
 * name in the app's storage), falling back to Path, and desc is shown as the title.
 */
public class ViewVideo extends BaseFragmentActivity {

	private VideoView videoView;
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_video);

		FlurryAgent.onPageView();

		String path = null;
		String desc = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			path = extras.getString("Encoded_Path");
			// Path is used only when Encoded_Path is absent.
			if (path == null) {
				path = extras.getString("Path");
			}
			desc = extras.getString("desc");
		}
		if (savedInstanceState != null) {
			// Restores the playback position from before recreation.
			position = savedInstanceState.getInt("position", 0);
		}

		TextView title = (TextView) findViewById(R.id.view_video_desc);
		// Without desc, the title stays empty and the action bar keeps its own title.
		title.setText(desc != null ? desc : "");
		ActionBar bar = getSupportActionBar();
		if (bar != null && desc != null) {
			bar.setTitle(desc);
		}

		videoView = (VideoView) findViewById(R.id.view_video);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		if (path != null) {
			// A leading slash marks an absolute path; anything else is a name under the app's
			// storage.
			File file = path.startsWith("/") ? new File(path) : new File(StorageManager.getProperFilePath(path));
			videoView.setVideoURI(Uri.fromFile(file));
			// Seeks before start, so a recreated screen resumes where it was; 0 on first open.
			videoView.seekTo(position);
			videoView.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Kept here so that onSaveInstanceState can store it.
		position = videoView.getCurrentPosition();
		videoView.pause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
	}
}
