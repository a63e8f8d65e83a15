/*
 * Background task that switches Wi-Fi to a saved network: given a network ID as the first
 * argument, and only while Wi-Fi is enabled, it disconnects, enables that network while disabling
 * the others, and reconnects.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

public class ConnectToNetwork extends AsyncTask<Integer, Integer, Boolean> {
	private Context context;

	public ConnectToNetwork(Context theContext) {
		context = theContext;
	}

	@Override
	protected Boolean doInBackground(Integer... newNetId) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// only when wifi is enabled: always reconnect to the requested network
		if (wm.isWifiEnabled()) {
			Log.d("V1", "connecting to " + newNetId[0]);
			wm.disconnect();	
			Log.d("V1", "" + wm.enableNetwork(newNetId[0], true));
			wm.reconnect();
		}

		// The result is always null and onPostExecute ignores it.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean con) {
	}
}
