/*
 * Plays a single stored swing video in a VideoView with standard playback controls. newInstance
 * stores the relative link in the arguments, and onCreate reads it back. onCreateView appends the
 * link to a fixed base address, attaches a MediaController and starts playback right away.
 * onAttach must have run first so that mActivity can serve as the controller's Context.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

public class FeedFragment_Video extends BaseFragment {
    Activity mActivity;
    String link;
    VideoView feedVideo;

    public static FeedFragment_Video newInstance(String _link) {
        FeedFragment_Video fragment = new FeedFragment_Video();
        Bundle args = new Bundle();
        args.putString("link", _link);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.link = getArguments().getString("link");
        }
        // Retained so the link field survives configuration changes without the fragment being
        // re-created.
        setRetainInstance(true);
    }
    /**
     * Only logs the change; it neither restarts nor reloads the video.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("V1", "video fragment config change");
    }
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feed_fragment_video, container, false);
        feedVideo = (VideoView) rootView.findViewById(R.id.feed_video);
        MediaController mediaController = new MediaController(mActivity);
        // Anchoring places the playback controls over the video view.
        mediaController.setAnchorView(feedVideo);
        Uri video = Uri.parse("https://www.coachhub.example/SwingStore/"+this.link);
        feedVideo.setMediaController(mediaController);
        feedVideo.setVideoURI(video);
        feedVideo.start();

        return rootView;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity=activity;
    }


}
