/*
 * Callback for view angle requests. Both handlers do nothing, so the stored activity is kept but
 * never read.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractSetViewAngleCallback;

public class SonyViewAngleCallbacks extends AbstractSetViewAngleCallback  {

	private SonyCaptureVideo  myActivity;
	public void setActivity(SonyCaptureVideo  orbAndroidWebView) {
		myActivity = orbAndroidWebView;
	}
	  @Override
		public void handleStatus(int code, String message) {
		}

	@Override
	public void returnCb(int arg0) {
		
	}
}
