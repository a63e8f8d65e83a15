/*
 * Joins the device to a camera's Wi-Fi network and then opens the camera view activity. On create,
 * a background task records the current network id and starts a scan, or opens an error activity
 * when Wi-Fi is off. A broadcast receiver, registered between resume and pause, reacts to scan
 * results, network-state changes and supplicant errors. A single scanned network is joined
 * directly, otherwise a picker dialog asks; a network with no saved configuration or a rejected
 * key opens a WPA key prompt. The flags shared by the receiver and the dialogs keep each step from
 * running twice, and myNetwork holds the id being joined.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GoProConnectActivity extends Activity {

	IntentFilter ifilter;
	WifiManager wifi;
	private EditText input;
	/**
	 * Network id active before the scan, or -1 when there is none; it is passed to the next
	 * activity and reconnected when a key prompt is cancelled.
	 */
	private int last_wifi = -1;
	/**
	 * Lock object held only around the reconnect call in connectToSSID.
	 */
	private Object mConnectMonitor = new Object();
	/**
	 * Set by the first scan-results broadcast so that later scans are ignored; a CONNECTED
	 * broadcast is also only acted on once this is true.
	 */
	private boolean scanComplete = false;
	/**
	 * Keeps repeated supplicant errors from stacking several key dialogs; it is cleared when the
	 * user submits or cancels the prompt.
	 */
	private boolean scanError = false;
	private ProgressDialog progressDialog;
	private boolean connectedFlag = false;
	/**
	 * Id of the configured network being joined, -1 until one is found or added; the receiver
	 * compares the live connection's id against it.
	 */
	private int myNetwork = -1;

	private int whichOne;
	/** Tag string for our debug logs */
	private static final String TAG = "V1";

	private String url2;
	private DiscoverWiFi DiscoverWiFi;
	private boolean receiverRegistered = false;

	/**
	 * Runs on the main thread, so the dialogs and activity starts below are made there; wifi is
	 * refreshed because the receiver can fire before the background task sets it.
	 */
	private BroadcastReceiver mConnectionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context inContext, final Intent inIntent) {
			wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			String action = inIntent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				if (!scanComplete && !connectedFlag) {
					scanComplete = true;
					// Every scanned SSID is listed as it stands, so duplicates and empty names
					// reach the picker unchanged.
					List<ScanResult> wifiList = wifi.getScanResults();
					final List<String> sonySSIDs = new ArrayList<String>();
					for (ScanResult i:wifiList) {
						sonySSIDs.add(i.SSID);
					}
					// Exactly one network joins without asking; zero or several open the picker,
					// which is empty when nothing was found.
					if (sonySSIDs.size()==1){
						connectToSSID(sonySSIDs.get(0));
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								GoProConnectActivity.this);
						builder.setTitle(getString(R.string.sony_select));

						// add a cancel button
						builder.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										finish();
									}
								});

						// add menu items for the different networks found.
						builder.setItems(
								(CharSequence[]) sonySSIDs
										.toArray(new CharSequence[sonySSIDs
												.size()]),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int item) {
										// The message is changed on the search progress dialog
										// created in onPreExecute, which stays up until the
										// connection completes.
										progressDialog.setMessage(getString(R.string.sony_connect_connecting));
										dialog.dismiss();
										connectToSSID(sonySSIDs.get(item));
									}
								});

						AlertDialog alert = builder.create();

						// display the dialog - but only if we're not finishing.
						try {
							// A dialog shown after finish() would throw, so it is skipped, and any
							// failure from show() is swallowed.
							if (!isFinishing()) {
								alert.show();
							}
						} catch (Exception e1) {
						}
					}
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				// get network state info
				NetworkInfo wifiInfo = inIntent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				NetworkInfo.State state = wifiInfo.getState();
				NetworkInfo.DetailedState detailedState = wifiInfo
						.getDetailedState();
				// Only a CONNECTED state after a scan counts, and only when the connection's id
				// equals myNetwork; connectedFlag and discoveringCamera then make the hand-off run
				// once.
				if (state == NetworkInfo.State.CONNECTED && scanComplete) {
					try {
						WifiInfo currentlyConnected = wifi.getConnectionInfo();
						Log.d(TAG, "currentlyConnected.getNetworkId() = " + currentlyConnected.getNetworkId());
						Log.d(TAG, "currentlyConnected.getSSID() = " + currentlyConnected.getSSID());
						if (currentlyConnected.getNetworkId()==myNetwork && !connectedFlag) {
							connectedFlag = true;
							Log.d(TAG, "we're on wifi...connecting to camera");
							if (!discoveringCamera) {
								discoveringCamera = true;
								try {
									if (progressDialog != null) {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
									}
								} catch (Exception e) {
								}
								Log.d(TAG, "last_wifi being sent = "+last_wifi);

								// The view activity receives whichOne 0 and the saved network id
								// so the earlier network can be restored later.
								Intent viewSettings = new Intent(
										GoProConnectActivity.this,
										GoProViewActivityOld.class);
								viewSettings.putExtra("whichOne", 0);
								viewSettings.putExtra("last_wifi",last_wifi);
								startActivity(viewSettings);
								
								finish();
							}
						}
					} catch(Exception e) {
						
					}

				} 

			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
					.equals(action)) {
				// get supplicant state info
				int reason = inIntent.getIntExtra("supplicantError", 0);
				// Error value 1 leads to the key prompt; 0 is the default when the extra is
				// absent, so ordinary state changes are ignored.
				if (reason == 1) {
					if (!scanError) {
						try {
							List<WifiConfiguration> list = wifi
									.getConfiguredNetworks();
							for (WifiConfiguration i : list) {
								if (i.networkId == myNetwork) {
									scanError = true;
									String mySSID = i.SSID;
									// Saved SSIDs are stored in double quotes, so a stored "Cam"
									// with quotes is shown as Cam in the prompt.
									if (mySSID.substring(0, 1).equals("\"")
											&& mySSID
													.substring(
															mySSID.length() - 1,
															mySSID.length())
													.equals("\"")) {
										mySSID = mySSID.substring(1,
												mySSID.length() - 1);
									}
									// Only the first configuration whose id matches is handled.
									badKeyDialog(mySSID);
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
	/**
	 * Guards the hand-off to the view activity together with connectedFlag.
	 */
	private Boolean discoveringCamera = false;

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		
		// One EditText is shared by every key dialog; onDestroy also uses its window token to hide
		// the keyboard.
		input = new EditText(this);

		// The filter is built once here and reused by each registration in onResume.
		ifilter = new IntentFilter();
		ifilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		ifilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		ifilter
				.addAction(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

		try {
			// The reference is kept so that onDestroy can cancel the task.
			DiscoverWiFi = new DiscoverWiFi();
			DiscoverWiFi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onResume() {
		// The receiver is registered on every resume and unregistered again on pause.
		registerReceiver(mConnectionStateReceiver, ifilter);
		receiverRegistered = true;
		super.onResume();
	}

	@Override
	protected void onStop() {
		try {
			if (receiverRegistered) {
				unregisterReceiver(mConnectionStateReceiver);
				// Clearing the flag stops the later onStop/onDestroy calls from unregistering a
				// second time, which would throw.
				receiverRegistered = false;
			}
		} catch (Exception e) {

		}
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		try {
			if (receiverRegistered) {
				// Paired with the registration in onResume, so broadcasts are only handled while
				// the activity is in the foreground.
				unregisterReceiver(mConnectionStateReceiver);
				receiverRegistered = false;
			}
		} catch (Exception e) {

		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Hides a keyboard that a key dialog may have left open.
		android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(input.getWindowToken(), 0);

		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

		} catch (Exception e) {

		}

		try {
			if (receiverRegistered) {
				unregisterReceiver(mConnectionStateReceiver);
				receiverRegistered = false;
			}
		} catch (Exception e) {

		}

		if (DiscoverWiFi != null) {
			// cancel(true) may interrupt the background work if it is still running.
			DiscoverWiFi.cancel(true);
		}

		super.onDestroy();
	}

	private class DiscoverWiFi extends AsyncTask<URL, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// Built on the UI thread before the scan; cancelling it finishes the activity, so
			// backing out stops the connection attempt.
			progressDialog = new ProgressDialog(GoProConnectActivity.this);
			progressDialog.setMessage(getString(R.string.sony_connect_searching));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			try {
				progressDialog.show();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(URL... params) {
			// The scan result is not returned here: it arrives later through the SCAN_RESULTS
			// broadcast, so this method returns null and onPostExecute does nothing.
			wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifi.isWifiEnabled()) {
				// remember the current network so it can be restored later
				WifiInfo currentlyConnected = wifi.getConnectionInfo();
				// getNetworkId() gives -1 when no network is joined, which the cancel handlers
				// take to mean there is nothing to restore.
				last_wifi = currentlyConnected.getNetworkId();
				wifi.startScan();
			} else {
				// With Wi-Fi off, the error activity receives the saved id and a from value of 5,
				// and this activity ends.
				Intent intent = new Intent(GoProConnectActivity.this, SonyError.class);
				intent.putExtra("last_wifi", last_wifi);
				intent.putExtra("from", 5);
				startActivity(intent);
				finish();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	/**
	 * Drops the configuration that failed, then asks for the key again. OK builds a WPA-PSK
	 * configuration and enables it, reopening this dialog if enabling fails; Cancel resets the
	 * flags, restores the earlier network and finishes.
	 */
	private void badKeyDialog(String mySSID) {
		this.wifi.removeNetwork(myNetwork);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				GoProConnectActivity.this);

		builder.setTitle(getString(R.string.sony_connect_key));
		builder.setMessage(getString(R.string.sony_connect_key_error)
				+ getString(R.string.sony_connect_key_enter) + mySSID
				+ getString(R.string.sony_connect_key_enter2));

		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The same EditText is reused by every key dialog, and its tag carries the SSID into the
		// OK handler; it is taken out of the previous key dialog first, or this one fails to show.
		if (input.getParent() != null) ((android.view.ViewGroup) input.getParent()).removeView(input);
		builder.setView(input);
		input.setTag(mySSID);
		// add an OK button that retries with the entered key
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.hideSoftInputFromWindow(
								input.getWindowToken(), 0);
						scanError = false;
						Editable value = input.getText();

						WifiConfiguration conf = new WifiConfiguration();
						// Both values are wrapped in double quotes as WifiConfiguration expects
						// for text; the SSID comes from the tag, so SSID Cam and key abc are
						// stored with quotes as "Cam" and "abc".
						conf.SSID = "\"" + input.getTag() + "\"";
						conf.preSharedKey = "\"" + value.toString() + "\"";
						conf.hiddenSSID = true;
						conf.status = WifiConfiguration.Status.ENABLED;
						conf.allowedGroupCiphers
								.set(WifiConfiguration.GroupCipher.TKIP);
						conf.allowedGroupCiphers
								.set(WifiConfiguration.GroupCipher.CCMP);
						conf.allowedKeyManagement
								.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						conf.allowedPairwiseCiphers
								.set(WifiConfiguration.PairwiseCipher.TKIP);
						conf.allowedPairwiseCiphers
								.set(WifiConfiguration.PairwiseCipher.CCMP);
						conf.allowedProtocols
								.set(WifiConfiguration.Protocol.RSN);
						// addNetwork returns the new id, or -1 if it fails, in which case
						// enableNetwork returns false and the prompt reappears.
						myNetwork = wifi.addNetwork(conf);

						boolean success = wifi
								.enableNetwork(myNetwork, true);
						if (!success) {
							badKeyDialog((String) input.getTag());
						} else {
							// The join itself completes later through the receiver's CONNECTED
							// branch, which compares against the new myNetwork.
							wifi.saveConfiguration();
						}
					}
				});

		// add a cancel button
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both flags are reset before finishing, so no part of this attempt is
						// left marked as done or failed.
						scanComplete = false;
						scanError = false;
						// Re-connect Existing Network
						if (last_wifi != -1) {
							// The application context is used because this activity finishes
							// immediately afterwards.
							new ConnectToNetwork(getApplicationContext())
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											last_wifi);
						}
						finish();
					}
				});

		// display the dialog
		try {
			if (!isFinishing()) {
				builder.show();
			}
		} catch (Exception e1) {
		}
	}
	/**
	 * Looks up a saved configuration for the SSID; if there is one it is joined or handed off at
	 * once, otherwise a key prompt creates one.
	 */
	private void connectToSSID(String mySSID) {
		Log.d(TAG, "trying to connect to " + mySSID);
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> list = wifi.getConfiguredNetworks();
		for (WifiConfiguration i : list) {
			Log.d(TAG, i.SSID);
			// Saved SSIDs carry double quotes, so the bare name is quoted before comparing.
			if (i.SSID.equals("\"" + mySSID + "\"")) {
				myNetwork = i.networkId;
				break;	
			} 
		}
		Log.d(TAG, ""+myNetwork);
		if (myNetwork >= 0) {
			// Check to see if we are already connected to this network
			WifiInfo currentlyConnected = wifi.getConnectionInfo();

			// Already on this network: no new CONNECTED broadcast would arrive, so the view
			// activity is opened directly.
			if (myNetwork == currentlyConnected.getNetworkId()) {
				// we're connected already to this network...connect to the
				// camera
				Intent viewSettings = new Intent(GoProConnectActivity.this,
						GoProViewActivityOld.class);
				viewSettings.putExtra("whichOne", 0);
				viewSettings.putExtra("last_wifi",last_wifi);
				startActivity(viewSettings);

				finish();
			} else {
				// Passing true disables the other networks; the receiver then finishes the
				// hand-off when CONNECTED arrives with this id.
				boolean success2 = wifi.enableNetwork(myNetwork, true);
				synchronized (mConnectMonitor) {
					wifi.reconnect();
				}
			}
		} else {
			// No saved configuration matches, so the user must type the key before a configuration
			// can be added.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					GoProConnectActivity.this);

			builder.setTitle(getString(R.string.sony_connect_key));
			builder.setMessage(getString(R.string.sony_connect_key_enter)
					+ mySSID + getString(R.string.sony_connect_key_enter2));

			input.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			builder.setView(input);
			// The tag carries the SSID into the OK handler and into a retry of badKeyDialog.
			input.setTag(mySSID);
			// add an OK button that connects with the entered key
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							manager.hideSoftInputFromWindow(
									input.getWindowToken(), 0);
							Editable value = input.getText();
							WifiConfiguration conf = new WifiConfiguration();
							conf.SSID = "\"" + input.getTag() + "\"";
							conf.preSharedKey = "\"" + value.toString() + "\"";
							conf.hiddenSSID = true;
							conf.status = WifiConfiguration.Status.ENABLED;
							conf.allowedGroupCiphers
									.set(WifiConfiguration.GroupCipher.TKIP);
							conf.allowedGroupCiphers
									.set(WifiConfiguration.GroupCipher.CCMP);
							conf.allowedKeyManagement
									.set(WifiConfiguration.KeyMgmt.WPA_PSK);
							conf.allowedPairwiseCiphers
									.set(WifiConfiguration.PairwiseCipher.TKIP);
							conf.allowedPairwiseCiphers
									.set(WifiConfiguration.PairwiseCipher.CCMP);
							conf.allowedProtocols
									.set(WifiConfiguration.Protocol.RSN);
							// The id from addNetwork replaces -1, so the CONNECTED check in the
							// receiver can match this network.
							myNetwork = wifi.addNetwork(conf);
							boolean success = wifi
									.enableNetwork(myNetwork, true);
							if (!success) {
								badKeyDialog((String) input.getTag());
							} else {
								// connectedFlag is not set here, so the CONNECTED broadcast can
								// still open the camera screen.
								wifi.saveConfiguration();
							}
						}
					});

			// add a cancel button
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Re-connect Existing Network
							if (last_wifi != -1) {
								new ConnectToNetwork(getApplicationContext())
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												last_wifi);
							}
							finish();
						}
					});

			// display the dialog
			if (!isFinishing()) {
				builder.show();
			}

		}
	}


	}
