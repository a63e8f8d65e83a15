/*
 * Plays the video named by the "Encoded_Path" extra full screen with standard media controls, and
 * onCompletion finishes the activity when playback ends.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class ReviewLessonActivity_FullScreen extends Activity  implements
MediaPlayer.OnCompletionListener {


	 private VideoView mVideoView;

	 @Override
		public void onCreate(Bundle savedInstanceState)	{

			super.onCreate(savedInstanceState);

            String Encoded_Path;

            	// The launching intent must carry extras, since the returned Bundle is
            	// dereferenced directly.
            	Encoded_Path = getIntent().getExtras().getString("Encoded_Path");

            Log.d("V1", "Encoded_Path="+Encoded_Path);



			setContentView(R.layout.reviewlesson_full);


		 mVideoView = (VideoView) findViewById(R.id.surfacevideoview);

         MediaController mediaController = new MediaController(this);


	 mVideoView.setMediaController(mediaController);
	 mVideoView.setVideoPath(Encoded_Path);

	 // With this activity registered as the completion listener, playing to the end closes the
	 // screen.
	 mVideoView.setOnCompletionListener(this);
	 mVideoView.start();

		}

	@Override
	public void onCompletion(MediaPlayer mp)
	{

		finish();

	}

}
