/*
 * Handles the reply to a movie recording stop by clearing isCapturing and appTrigger on the
 * SonyCaptureVideo. A later recording status in SonyReceiveEvent can then reach
 * cheatingDialog(true).
 */
package com.v1.v1golf2.library;

import android.app.Activity;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractStopMovieRecCallback;

public class SonyStopMovieCallbacks extends AbstractStopMovieRecCallback {

	/**
	 * Cast to SonyCaptureVideo in returnCb, so it must hold that type; the returned image URL is
	 * ignored.
	 */
	private Activity myActivity;

	public void setActivity(Activity orbAndroidWebView) {
		myActivity = orbAndroidWebView;
	}

	@Override
	public void handleStatus(int code, String message) {

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(code);
        sb.append(",");
        sb.append(message);
        sb.append("]");

	}

	@Override
	public void returnCb(String rvImgUrl) {
    	((SonyCaptureVideo)myActivity).isCapturing = false;
    	((SonyCaptureVideo)myActivity).appTrigger = false;
	}

}
