package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The target of the capture settings' "<package>.Bluetooth" entry: opens the system's Bluetooth
 * settings (as the main settings screen's Bluetooth entry does) and closes.
 */
public class Bluetooth extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the system screen first, so that screen is on top when this one finishes.
		startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		// Finishing at once keeps this screen off the back stack, so Back from the system settings
		// returns to the caller.
		finish();
	}
}
