/*
 * Handles the reply to a live view start request. On success it passes the stream URL to the
 * SonyCaptureVideo and then starts polling; on failure it logs the code and message as
 * "[code,message]".
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractStartLiveviewCallback;

import android.util.Log;

public class SonyStartLiveviewCallbacksImpl extends AbstractStartLiveviewCallback  {
    
    private SonyCaptureVideo myActivity;

	@Override
	public void handleStatus(int code, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(code);
        sb.append(",");
        sb.append(message);
        sb.append("]");
        Log.e("SonyStartLiveviewCallbacksImpl", "startLiveview failed: " + sb.toString());
		
	}

	@Override
	public void returnCb(String liveviewUrl) {
		// Needs setActivity to have been called first, or myActivity is null here.
		myActivity.startPreview(liveviewUrl);
		myActivity.startPolling();
		
	}

	public void setActivity(SonyCaptureVideo orbAndroidWebView) {
		myActivity = orbAndroidWebView;
		
	}

}
