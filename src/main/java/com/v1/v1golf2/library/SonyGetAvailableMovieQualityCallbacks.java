/*
 * Stores the camera's available movie quality names into movieQualities on the SonyCaptureVideo
 * set through setActivity. The current quality and status are ignored.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetAvailableMovieQualityCallback;

public class SonyGetAvailableMovieQualityCallbacks extends
AbstractGetAvailableMovieQualityCallback {

		private SonyCaptureVideo myActivity;

		public void setActivity(SonyCaptureVideo orbAndroidWebView) {
			this.myActivity = orbAndroidWebView;
		}

		@Override
		public void handleStatus(int statusCode, String status) {
		}

		@Override
		public void returnCb(String currentQuality, String[] availableQuality) {
			myActivity.movieQualities = availableQuality;
		} 

	}
