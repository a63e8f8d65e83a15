/*
 * Receives camera event callbacks from the Sony library, copies the reported camera status into
 * the shared SonyCaptureVideo, and reacts to certain status substrings. setActivity must be called
 * before returnCb, because returnCb dereferences myActivity. The activity's cameraStatus,
 * appTrigger and isCapturing fields are also written by the start and stop movie callbacks. So
 * while appTrigger is false, a recording or saving status is passed to cheatingDialog as a
 * recording begun or ended at the camera.
 */
package com.v1.v1golf2.library;

import android.util.Log;

import com.sony.mexi.json.JsArray;
import com.sony.mexi.json.JsBoolean;
import com.sony.mexi.json.JsNumber;
import com.sony.mexi.json.JsString;
import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractReceiveEventCallback;

public class SonyReceiveEvent extends AbstractReceiveEventCallback {

	/**
	 * Activity whose fields each event reads and updates; null until setActivity is called.
	 */
	private SonyCaptureVideo myActivity;
	public void setActivity(SonyCaptureVideo  orbAndroidWebView) {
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
	    public void returnCb(String cameraStatus, boolean liveviewStatus,
	            int zoomPosition, int zoomNumberBox, int zoomIndexCurrentBox,
	            int zoomPositionCurrentBox, String[] capturedImages,
	            String[] capturedImagesType, boolean[] contentsDeleteable,
	            String[] aspectRatio, String[] postviewImageSize) {

	        // Generate camera status JSON
	        JsString jsonCameraStatus =
	                new JsString(cameraStatus);

	        // Generate live view status JSON
	        JsBoolean jsonLiveviewStatus =
	                new JsBoolean(liveviewStatus);

	        // Generate zoom position JSON
	        JsNumber jsonZoomPosition =
	                new JsNumber(zoomPosition);

	        // Generate zoom number box JSON
	        JsNumber jsonZoomNumberBox =
	                new JsNumber(zoomNumberBox);

	        // Generate zoom index current box JSON
	        JsNumber jsonZoomIndexCurrentBox =
	                new JsNumber(zoomIndexCurrentBox);

	        // Generate zoom position current box JSON
	        JsNumber jsonZoomPositionCurrentBox =
	                new JsNumber(zoomPositionCurrentBox);

	        // Generate captured images JSON array
	        JsArray jsonCapturedImages =
	                new JsArray(capturedImages);

	        // Generate captured images type JSON array
	        JsArray jsonCapturedImagesType =
	                new JsArray(capturedImagesType);

	        // Generate contents deleteable JSON array
	        JsArray jsonContentsDeleteable =
	                new JsArray(contentsDeleteable);

	        // Generate aspect ratio JSON array
	        JsArray jsonAspectRatio =
	                new JsArray(aspectRatio);

	        // Generate postview image size JSON array
	        JsArray jsonPostviewImageSize =
	                new JsArray(postviewImageSize);

	        // Generate whole JSON array
	        JsArray jsonResults = new JsArray();
	        // Elements are appended in parameter order, so index 0 is the status string, 1 the
	        // live view flag, 2 to 5 the zoom numbers, and 6 to 10 the per-image arrays.
	        jsonResults.add(jsonCameraStatus);
	        jsonResults.add(jsonLiveviewStatus);
	        jsonResults.add(jsonZoomPosition);
	        jsonResults.add(jsonZoomNumberBox);
	        jsonResults.add(jsonZoomIndexCurrentBox);
	        jsonResults.add(jsonZoomPositionCurrentBox);
	        jsonResults.add(jsonCapturedImages);
	        jsonResults.add(jsonCapturedImagesType);
	        jsonResults.add(jsonContentsDeleteable);
	        jsonResults.add(jsonAspectRatio);
	        jsonResults.add(jsonPostviewImageSize);
	        // Stored before the checks below, which all read the status back from the activity; a
	        // null cameraStatus would throw at the contains call on the next check.
	        myActivity.cameraStatus = cameraStatus;
	        Log.d("V1", "get event camera status = "+myActivity.cameraStatus);
	        // Matching is by substring, so any status containing "Error" goes to alertNoMedia, and
	        // the appTrigger checks below still run afterwards.
	        if (myActivity.cameraStatus.contains("Error")) {
	        	Log.d("V1", "trying to go to alert no media");
	        	myActivity.alertNoMedia();
	        }
	        
	        // These branches run only while appTrigger is false; the start and stop movie
	        // callbacks reset appTrigger to false after each reply.
	        if (myActivity.appTrigger == false ) {
		        // Example: "MovieRecording" or "MovieWaitRecStart" with isCapturing false calls
		        // cheatingDialog(true), but once the start reply has set isCapturing true these
		        // events skip both branches; "MovieSaving" calls cheatingDialog(false) whatever
		        // isCapturing is.
		        if (myActivity.cameraStatus.contains("MovieRecording") && myActivity.isCapturing == false) {
		        	//我自動開始
		        	myActivity.cheatingDialog(true);
		        } else if (myActivity.cameraStatus.contains("MovieWaitRecStart") && myActivity.isCapturing == false) {
		        	myActivity.cheatingDialog(true);
		        } else if (myActivity.cameraStatus.contains("MovieSaving")) {
		        	//影片錄製快要結束　//我自動結束
		        	myActivity.cheatingDialog(false);
		        }
	        }
	    }

}
