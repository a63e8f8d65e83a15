/*
 * Handles the reply to a movie recording start by marking the shared SonyCaptureVideo as capturing
 * and clearing its appTrigger flag.
 */
package com.v1.v1golf2.library;

import android.app.Activity;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractStartMovieRecCallback;

public class SonyStartMovieCallbacks extends AbstractStartMovieRecCallback  {

	    /**
	     * Declared as Activity, but returnCb casts it to SonyCaptureVideo, so anything else throws
	     * ClassCastException.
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
	    public void returnCb(int returnCode) {
	    	((SonyCaptureVideo)myActivity).isCapturing = true;
	    	// The timer starts only if appTrigger was true when the reply arrived. Clearing it
	    	// afterwards sends later SonyReceiveEvent statuses through its appTrigger-false
	    	// branch.
	    	if (((SonyCaptureVideo)myActivity).appTrigger == true) {
		    	((SonyCaptureVideo)myActivity).startTimer();
	    	} 
	    	((SonyCaptureVideo)myActivity).appTrigger = false;

	    }
	}
