/*
 * Shown when a camera connection fails, this activity first re-enables the Wi-Fi network whose id
 * came in "last_wifi", then shows one alert dialog built from the "from" extra. The positive
 * button leads to phone capture or a capture/import chooser. For "from" 4 or 5, the negative
 * button runs DiscoverWiFi, which turns Wi-Fi on, waits, and opens the matching connect activity.
 * Every other path finishes the activity. Analytics sessions follow onStart/onStop.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.net.URL;

public class SonyError extends Activity {

	/**
	 * Chooses the message and buttons: 2 is capture, 3 has its own message, 4 and 5 offer a
	 * reconnect (5 leads to GoProConnectActivity, 4 to SonyConnectCamera_New), and any other value
	 * gets the import message.
	 */
	int from;
	Dialog sony_error;
	private ProgressDialog dialog;
	/**
	 * Network id to restore; -1 means there is nothing to restore.
	 */
	private int last_wifi=-1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		Bundle recdata = getIntent().getExtras();
		// A missing "from" falls back to 2, the capture message.
		from = recdata.getInt("from", 2);
		last_wifi = recdata.getInt("last_wifi", -1);
		if (last_wifi!=-1)
		{
			WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// Passing true to enableNetwork also disables the other configured networks, so the
			// reconnect targets this one network.
			myWifiManager.enableNetwork(last_wifi, true);
			myWifiManager.reconnect();
		}

		// The dialog is not cancelable, so back or an outside touch cannot dismiss it and only its
		// buttons close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.sony_connect_error)).setCancelable(false)
		.setPositiveButton(getString(R.string.sony_connect_useV1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {



				Intent i2;

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SonyError.this);

				// Android 2.2 and above use native capture unless overridden
				if (android.os.Build.VERSION.SDK_INT>=8&&preferences.getBoolean("override_native_capture", false)==false)
				{
					// use native capture
					i2 = new Intent(SonyError.this, CaptureVideo4.class); 
					startActivity(i2);
					finish();
				}
				else
				{
					// The order matters: the click handler below treats index 1 as import and
					// anything else as capture.
					final CharSequence[] items = { getString(R.string.capture), getString(R.string.importer) };
					AlertDialog.Builder builder = new AlertDialog.Builder(SonyError.this);
					builder.setTitle(getString(R.string.capture_method));
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
							finish();
						}
					});
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SonyError.this);

							dialog.dismiss();

							Intent i;

							if (item==1)
							{
								i = new Intent(SonyError.this, V1Importer.class); 
							}
							else
							{

								if (android.os.Build.VERSION.SDK_INT>=8&&preferences.getBoolean("override_native_capture", false)==false)
								{
									Toast.makeText(getApplicationContext(), getString(R.string.touch_to_focus), Toast.LENGTH_LONG).show();
									i = new Intent(SonyError.this, CaptureVideo4.class);

								}
								else
								{

									i = new Intent(SonyError.this, CaptureVideo2.class);
								}
							}
							startActivity(i);
							finish();
						}
					});
					AlertDialog alert = builder.create();
					try
					{
						// Skips showing the dialog if the activity is already finishing; any
						// exception from show is swallowed.
						if (!isFinishing())
						{

							alert.show();
						}
					}
					catch (Exception e)
					{}
				}
			}
		});
		// For the reconnect cases the negative button starts the Wi-Fi wait instead of closing.
		if (from==4||from==5)
		{
			builder.setNegativeButton(R.string.connect2,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					try
					{
						// The task is kept in a field so onDestroy can cancel it; the thread-pool
						// executor runs it concurrently with other AsyncTasks.
						DiscoverWiFi = new DiscoverWiFi();
						DiscoverWiFi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					catch (Exception e)
					{

					}
				}
			});
		}
		else
		{
			builder.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();
					finish();

				}
			});
		}
		// Only the reconnect cases get a third, neutral Cancel button.
		if (from==4||from==5)
		{
			builder.setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();
					finish();

				}
			});
		}
		if (from==2)
		{
			builder.setMessage(getString(R.string.sony_connect_error_capture));
		}
		else if (from==3)
		{
			builder.setMessage(getString(R.string.sony_connect_error2));
		}
		else if (from==4||from==5)
		{
			builder.setMessage(getString(R.string.sony_connect_error3));
		}
		else
		{
			builder.setMessage(getString(R.string.sony_connect_error_import));
		}
		sony_error = builder.create();
		try
		{
			sony_error.show();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here stops a still-showing dialog from outliving its window.
		if (sony_error != null && sony_error.isShowing()) {
			try
			{
				sony_error.dismiss();
			}
			catch (Exception e)
			{
			}
		}
		// Cancelling ends the one-second polling loop in doInBackground early. Because the task is
		// cancelled, AsyncTask does not call onPostExecute, so no connect activity is launched.
		if (DiscoverWiFi!=null)
		{
			DiscoverWiFi.cancel(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; every other key returns false as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	private DiscoverWiFi DiscoverWiFi;
	private class DiscoverWiFi extends AsyncTask<URL, Integer, Boolean>
	{
		@Override
		protected void onPreExecute ()
		{ 
			// The progress dialog lives in the outer field, so onPostExecute can dismiss it.
			dialog = new ProgressDialog(SonyError.this);

			dialog.setMessage(
					getString(R.string.sony_connect_wifi));

			// Cancelling the progress dialog closes the activity, and its onDestroy cancels the
			// background wait.
			dialog.setCancelable(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();

				}
			});

			try
			{
				dialog.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		@Override
		protected Boolean doInBackground(URL... urls) {

			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// Polls once per second until Wi-Fi reports enabled. The fixed 7.5-second sleep after
			// it gives the network time to connect, and it runs even after a cancel.
			wifiManager.setWifiEnabled(true);
			// wait until WiFi is switched on or the task is cancelled, then give it time to connect
			while (!wifiManager.isWifiEnabled() && !isCancelled())
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(7500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The result is unused; onPostExecute does not read it.
			return null;

		}

		@Override
		protected void onPostExecute(Boolean bytes)
		{
			Intent i;
			// "from" 5 opens GoProConnectActivity and 4 opens SonyConnectCamera_New. The progress
			// dialog is then dismissed and this activity finishes.
			if (from==5)
			{
				i = new Intent(SonyError.this, GoProConnectActivity.class);
			}
			else
			{
				i = new Intent(SonyError.this, SonyConnectCamera_New.class);
			}
			startActivity(i);
			dialog.dismiss();
			finish();
		}
	}
}
