package com.v1.v1golf2.library;

import android.content.Intent;
import android.os.Bundle;

public class CaptureVideo4 extends BaseActivity_Plain {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
	}
	
	@Override
	public void onBackPressed() {

		// When there is no Dashboard to return to and this screen was opened from the dash, Back
		// reopens the Dashboard and broadcasts "kill" instead of just finishing.
		if(!Dashboard.mainActivityIsOpen() && getFromDash()) {
	    	Intent de4 = new Intent(this, Dashboard.class);
			de4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(de4);
			Intent killService = new Intent("kill");
			killService.setType("text/plain");
			sendBroadcast(killService);
		} else {
			super.onBackPressed();
		}
	}

}
