/*
 * Home screen that makes itself the click listener of seven entries and turns each click into a
 * screen change, chosen from the inherited login strings and the PaidFlag preference. Both the
 * launching intent and later ones go to redirectFunction.
 */
package com.v1.v1golf2.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The home screen. Its entries open the same screens as the slide menu's rows, behind the same
 * login gates.
 */
public class Dashboard extends BaseActivity {

	/**
	 * Static, so mainActivityIsOpen answers without an instance; set in onCreate, cleared in
	 * onDestroy.
	 */
	private static boolean isOpen = false;

	public static boolean mainActivityIsOpen() {
		return isOpen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOpen = true;
		setContentView(R.layout.dashboard);

		int[] entries = { R.id.dash_locker, R.id.dash_stored, R.id.dash_library, R.id.dash_capture,
				R.id.dash_help, R.id.dash_store, R.id.dash_settings };
		for (int entry : entries) {
			findViewById(entry).setOnClickListener(this);
		}
		createNoMedia();
		createScreenshotHTML();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		redirectFunction(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate and onStart are done; later intents to this instance come through
		// onNewIntent instead.
		redirectFunction(getIntent());
	}

	@Override
	protected void onDestroy() {
		isOpen = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Logged out only when both strings are "0"; "0" with "12" counts as logged in.
		boolean loggedIn = !(Login_String.equals("0") && Login_String2.equals("0"));
		Intent intent = null;

		// Logged out with PaidFlag stored as false (a missing flag reads true) sends every entry
		// but help, capture included, to V1GALogin; only the locker entry goes without a caller
		// extra.
		if (!loggedIn && !app_preferences.getBoolean("PaidFlag", true) && id != R.id.dash_help) {
			intent = new Intent(this, V1GALogin.class);
			if (id != R.id.dash_locker) {
				intent.putExtra("caller", "Dashboard");
			}
		} else if (id == R.id.dash_locker) {
			intent = new Intent(this, loggedIn ? LockerActivity.class : V1GALogin.class);
		} else if (id == R.id.dash_stored) {
			intent = new Intent(this, StoredActivity.class);
		} else if (id == R.id.dash_library) {
			intent = new Intent(this, LibraryActivity.class);
		} else if (id == R.id.dash_capture) {
			// Leaves intent null, so nothing is started below.
			captureVideo();
		} else if (id == R.id.dash_help) {
			intent = new Intent(this, Help.class);
		} else if (id == R.id.dash_store) {
			intent = new Intent(this, loggedIn ? StoreListActivity.class : V1GALogin.class);
			if (!loggedIn) {
				intent.putExtra("caller", "Store");
			}
		} else if (id == R.id.dash_settings) {
			intent = new Intent(this, ApplicationSettings.class);
		} else {
			super.onClick(v);
		}

		if (intent != null) {
			intent.putExtra("fromDash", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
}
