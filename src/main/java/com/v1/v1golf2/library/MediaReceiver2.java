/*
 * Shows a short "BUTTON PRESSED!" toast for each broadcast it receives, whatever the intent's
 * action or extras.
 */
package com.v1.v1golf2.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MediaReceiver2 extends BroadcastReceiver {
	private V1GolfLib application;
	@Override
	public void onReceive(Context c, Intent i) {
		Toast.makeText(c, "BUTTON PRESSED!", Toast.LENGTH_SHORT).show();
	}
}
