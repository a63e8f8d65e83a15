/*
 * Connects the phone to a camera's own Wi-Fi network, then finds the camera on that network and
 * opens the next screen. A background task records the current network and starts a scan. A
 * broadcast receiver picks camera networks out of the scan results by SSID and connects to the one
 * found or the one the user picks, asking for a passphrase when no saved configuration matches.
 * Once a matching network reports connected, an SSDP search runs, with a second search as
 * fallback, and a found device opens a capture or network screen. The flags scanComplete,
 * connectedFlag, scanError and discoveringCamera stop each stage from running twice.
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
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SonyConnectCamera_New extends Activity {
    /**
     * Lock object used only around the reconnect call in connectToSSID; nothing else in this class
     * synchronizes on it.
     */
    private Object mConnectMonitor = new Object();
    private static final String TAG = "V1";
    WifiManager wifi;
    private ProgressDialog dialog;
    /**
     * Set when the first scan-results broadcast is handled, so a later scan cannot open a second
     * chooser or start a second connection. It is cleared when a camera network connects and by
     * both buttons of the bad-key dialog.
     */
    private boolean scanComplete = false;
    /**
     * Latch for authentication failures, so repeated error broadcasts open only one bad-key dialog
     * until one of its buttons is pressed.
     */
    private boolean scanError = false;
    /**
     * True once a camera network has connected or a retried key was accepted; while it is true,
     * scan results are ignored.
     */
    private boolean connectedFlag = false;
    private DiscoverWiFi DiscoverWiFi;
    private EditText input;
    /**
     * Network id of the camera configuration in use, taken from the saved list or from addNetwork.
     * It starts at -1, and the auth-failure handler finds the failing SSID by this id.
     */
    private int myNetwork = -1;
    private SimpleSsdpClient mSsdpClient;
    private int whichOne;
    private String url2;
    IntentFilter ifilter;
    /**
     * Id of the network that was connected before this screen, read in the background task;
     * WifiInfo reports -1 when there is no current network. Every Intent this class builds carries
     * it, and the key dialogs' cancel buttons switch back to it.
     */
    private int last_wifi = -1;

    /**
     * Handles three Wi-Fi broadcasts in flow order: scan results choose the camera network,
     * network-state changes start device discovery once it connects, and supplicant errors trigger
     * the passphrase retry. It runs on the main thread while registered between onResume and
     * onPause.
     */
    private BroadcastReceiver mConnectionStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            // Fetched on every broadcast so the receiver does not depend on the background task
            // having set the field first.
            wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            String action = inIntent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
                    .equals(action)) {
                // Only the first results broadcast after a reset is used; otherwise a later scan
                // before connecting would reopen the chooser.
                if (!scanComplete && !connectedFlag) {
                    scanComplete = true;
                    List<ScanResult> list = wifi.getScanResults();

                    final List<String> sonySSIDs = new ArrayList<String>();

                    for (ScanResult scanResult : list) {
                        // A camera network is recognised by SSID alone: it must contain "DIRECT-"
                        // and one of four model strings. An SSID containing "DIRECT-" and "HDR-AS"
                        // is kept, while one containing only "DIRECT-" is dropped. Signal level is
                        // only logged and does not change the order.
                        if (scanResult.SSID.contains("DIRECT-") &&
                              (scanResult.SSID.contains("DSC-RX")||
                               scanResult.SSID.contains("FDR-X")||
                               scanResult.SSID.contains("HDR-AS")||
                               scanResult.SSID.contains("HDR-AZ"))) {
                            sonySSIDs.add(scanResult.SSID);
                            Log.d("V1", scanResult.SSID + "+" + scanResult.level);
                        }
                    }

                    // No camera network is in range, so the error screen opens with from set to 3
                    // (the same code the second search's failure uses) and this screen closes.
                    if (sonySSIDs.size() == 0) {
                        Intent i = new Intent(SonyConnectCamera_New.this, SonyError.class);
                        i.putExtra("last_wifi", last_wifi);
                        i.putExtra("from", 3);
                        startActivity(i);
                        finish();
                    } else if (sonySSIDs.size() == 1) {
                        connectToSSID(sonySSIDs.get(0));
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SonyConnectCamera_New.this);
                        builder.setTitle(getString(R.string.sony_select));
                        // Cancel closes the screen and leaves the Wi-Fi connection as it was,
                        // since nothing has been enabled yet.
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });

                        builder.setItems(sonySSIDs.toArray(new CharSequence[sonySSIDs.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                connectToSSID(sonySSIDs.get(item));
                            }
                        });

                        AlertDialog dialog = builder.create();
                        // The dialog is not shown once the activity is finishing, and any
                        // exception from show() is swallowed, because showing a dialog on a
                        // closing window can throw.
                        try {
                            if (!isFinishing())
                                dialog.show();
                        } catch (Exception e) {

                        }
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Only the CONNECTED state matters here. The SSID check below keeps connections to
                // ordinary networks from starting discovery.
                NetworkInfo info = inIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState() == NetworkInfo.State.CONNECTED) {

                    try {
                        WifiInfo connection = wifi.getConnectionInfo();

                        // getSSID may return the name wrapped in double quotes; contains() matches
                        // either way.
                        if (connection.getSSID().contains("DIRECT-") &&
                                (connection.getSSID().contains("DSC-RX")||
                                        connection.getSSID().contains("FDR-X")||
                                        connection.getSSID().contains("HDR-AS")||
                                        connection.getSSID().contains("HDR-AZ"))) {
                            // Once connected, later scan broadcasts are ignored by the check at
                            // the top of the scan branch.
                            connectedFlag = true;
                            scanComplete = false;
                            Log.d("V1", "we're on wifi...connecting to camera");
                            // Guards against repeated CONNECTED broadcasts, so at most one SSDP
                            // search starts for this activity instance.
                            if (!discoveringCamera) {
                                discoveringCamera = true;
                                try {
                                    // The searching dialog from the background task may still be
                                    // showing. It is dismissed and replaced by a connecting dialog
                                    // held in the same field, which the search callbacks dismiss
                                    // later.
                                    if (dialog != null) {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                dialog = new ProgressDialog(SonyConnectCamera_New.this);
                                dialog.setMessage(getString(R.string.sony_connect_connecting));
                                dialog.setCancelable(true);
                                // Cancelling either progress dialog closes the screen.
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                try {
                                    dialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A new SSDP client is made for each discovery and kept in a
                                // field, so the error callback can check whether it is still
                                // searching before starting the fallback search.
                                mSsdpClient = new SimpleSsdpClient();
                                if (!mSsdpClient.isSearching()) {
                                    searchDevices();
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // Only an authentication error is acted on. When the extra is absent, the default
                // 0 is returned, which does not match.
                if (WifiManager.ERROR_AUTHENTICATING == inIntent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0)) {
                    if (!scanError) {
                        try {
                            // The failing network is looked up by myNetwork among the saved
                            // configurations and must still match the camera SSID pattern, so
                            // authentication failures on other networks are ignored.
                            List<WifiConfiguration> currentlyConfiguredNetworks = wifi.getConfiguredNetworks();
                            for (WifiConfiguration tmp : currentlyConfiguredNetworks) {
                                if (tmp.networkId == myNetwork) {
                                    if (tmp.SSID.contains("DIRECT-") &&
                                            (tmp.SSID.contains("DSC-RX")||
                                             tmp.SSID.contains("FDR-X")||
                                             tmp.SSID.contains("HDR-AS")||
                                             tmp.SSID.contains("HDR-AZ"))) {
                                        scanError = true;
                                        String mySSID2 = tmp.SSID;
                                        // REMOVE QUOTES
                                        if (mySSID2.substring(0, 1).equals("\"")) {
                                            if (mySSID2.substring(mySSID2.length() - 1, mySSID2.length()).equals("\"")) {
                                                mySSID2 = mySSID2.substring(1, mySSID2.length() - 1);
                                            }
                                        }
                                        badKeyDialog(mySSID2);
                                    }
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

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.onPageView();

        // One EditText is created per activity and shared by the first key prompt and every retry;
        // onDestroy also uses its window token to hide the keyboard.
        input = new EditText(SonyConnectCamera_New.this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            whichOne = extras.getInt("whichOne");
        }

        // The filter is built once here and reused by each registration in onResume.
        ifilter = new IntentFilter();
        ifilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ifilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        ifilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // The task runs on the thread-pool executor, so it does not queue behind other AsyncTasks
        // on the default serial executor. An exception while starting it is swallowed, and then no
        // scan is started.
        try {
            (DiscoverWiFi = new DiscoverWiFi()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[]{});
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered on each resume and unregistered on pause.
        registerReceiver(mConnectionStateReceiver, ifilter);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Unregistering happens in onPause, onStop and onDestroy. The field is kept for the next
        // resume, and the catch covers the case where the receiver is not registered.
        try {
            if (mConnectionStateReceiver != null) {
                unregisterReceiver(mConnectionStateReceiver);
            }
        } catch (Exception e) {
        }
        // Ends the analytics session begun in onStart.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        try {
            if (mConnectionStateReceiver != null) {
                unregisterReceiver(mConnectionStateReceiver);
            }
        } catch (Exception e) {
        }
        if (DiscoverWiFi != null) {
            // Cancelling with interruption stops a task that is still running; a task that has
            // already finished is unaffected.
            DiscoverWiFi.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
        try {
            if (mConnectionStateReceiver != null) {
                unregisterReceiver(mConnectionStateReceiver);
                // Setting the field to null makes the null checks in onPause and onStop skip
                // unregistering after destruction.
                mConnectionStateReceiver = null;
            }
        } catch (Exception e) {
        }
        if (DiscoverWiFi != null) {
            DiscoverWiFi.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Called after an authentication failure. The rejected network is removed first so the retry
     * adds a clean configuration instead of reusing the bad key. The same shared EditText is
     * reused (taken out of the dialog it was in first), and its tag carries the SSID to the OK
     * handler.
     */
    private void badKeyDialog(final String mySSID) {
        wifi.removeNetwork(myNetwork);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.sony_connect_key));
        alert.setMessage(getString(R.string.sony_connect_key_error) + getString(R.string.sony_connect_key_enter) + mySSID + getString(R.string.sony_connect_key_enter2));

        // Set an EditText view to get user input; it still sits in the previous key dialog
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (input.getParent() != null) ((ViewGroup) input.getParent()).removeView(input);
        alert.setView(input);
        input.setTag(mySSID);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                // Both flags are reset so that a new scan result or a new authentication failure
                // is handled again after this retry.
                scanComplete = false;
                scanError = false;

                Editable value = input.getText();

                WifiConfiguration wifiConfig = new WifiConfiguration();
                // WifiConfiguration takes an ASCII SSID and passphrase inside double quotes. A
                // typed key abc123 is therefore stored as abc123 wrapped in quotes.
                wifiConfig.SSID = String.format("\"%s\"", (String) input.getTag());
                wifiConfig.preSharedKey = String.format("\"%s\"", value.toString());

                // hiddenSSID makes the supplicant probe for the network by name. The config allows
                // WPA2 (RSN) with a pre-shared key and both TKIP and CCMP ciphers.
                wifiConfig.hiddenSSID = true;
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                // addNetwork returns -1 when the config is rejected, and enabling -1 fails. So a
                // rejected config and a failed enable both reopen this dialog with the same SSID
                // from the tag.
                myNetwork = wifi.addNetwork(wifiConfig);
                if (!wifi.enableNetwork(myNetwork, true)) {
                    badKeyDialog((String) input.getTag());
                } else {
                    // Scans are ignored from here on. The connection itself is confirmed later by
                    // the network-state broadcast, and saveConfiguration persists the new network.
                    connectedFlag = true;
                    wifi.saveConfiguration();
                }
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                scanComplete = false;
                scanError = false;
                // Enabling the camera network with disableOthers set turned the other networks
                // off. So on cancel, the earlier network is re-enabled and reconnected before
                // closing, unless there was none (-1).
                if (last_wifi != -1) {
                    WifiManager w1 = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    w1.enableNetwork(last_wifi, true);
                    w1.reconnect();
                }
                finish();
                // Canceled.
            }
        });
        try {
            if (!isFinishing())
                alert.show();
        } catch (Exception e) {

        }
    }

    private void searchDevices() {
        // Each callback hands its work to the UI thread with runOnUiThread before it touches
        // dialogs or starts screens.
        mSsdpClient.search(new SimpleSsdpClient.SearchResultHandler() {
            @Override
            public void onDeviceFound(final ServerDevice device) {
                Log.d(TAG, ">> Search device found: " + device.getFriendlyName());

                // Friendly names containing "DSC-RX" pass forceNew as true, which skips the
                // content-API probe in launchSampleActivity; other models are probed.
                if (device.getFriendlyName().contains("DSC-RX")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            launchSampleActivity(device, true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            launchSampleActivity(device, false);
                        }
                    });
                }
            }

            @Override
            public void onFinished() {
                Log.d(TAG, ">> Search finished.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onErrorFinished() {
                Log.d(TAG, ">> Search Error finished.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!mSsdpClient.isSearching()) {
                                searchDevices2();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    private void searchDevices2() {
        // Fallback search. A device found here opens the network screen instead of the capture
        // screen, and an error here ends on the error screen with from set to 3.
        mSsdpClient.search2(new SimpleSsdpClient.SearchResultHandler() {
            @Override
            public void onDeviceFound(final ServerDevice device) {
                Log.d(TAG, ">> Search2 device found: " + device.getFriendlyName());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchSampleActivity2(device);
                    }
                });
            }

            @Override
            public void onFinished() {
                Log.d(TAG, ">> Search2 finished.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onErrorFinished() {
                Log.d(TAG, ">> Search2 Error finished.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            // The error screen gets last_wifi, like every other screen opened from
                            // here.
                            Intent i = new Intent(SonyConnectCamera_New.this, SonyError.class);
                            i.putExtra("last_wifi", last_wifi);
                            i.putExtra("from", 3);
                            startActivity(i);
                            finish();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }


    /**
     * Opens the capture screen for the found camera.
     */
    private void launchSampleActivity(final ServerDevice device, final boolean forceNew) {
        // The work runs on a new thread because getAvcontentMethodTypes is a remote call that can
        // throw IOException; both outcomes open SonyCaptureVideo_New.
        new Thread() {
            @Override
            public void run() {
                V1GolfLib app = (V1GolfLib) getApplication();
                // The found device is stored on the application object before either capture
                // screen starts.
                app.setTargetServerDevice(device);
                SimpleRemoteApi remoteApi = new SimpleRemoteApi(device);
                try {
                    // When forceNew is true no remote call is made, so no IOException can occur
                    // and the delayed path below is always taken.
                    if (!forceNew) {
                        remoteApi.getAvcontentMethodTypes();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Handler is created inside runOnUiThread, so it binds to the main
                            // looper and the delayed opening also runs on the UI thread. This path
                            // passes only last_wifi.
                            final Handler myHandle = new Handler();
                            myHandle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Delay 3 seconds before opening the capture screen
                                    try {
                                        if (dialog != null) {
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    Intent i = new Intent(SonyConnectCamera_New.this, SonyCaptureVideo_New.class);
                                    i.putExtra("last_wifi", last_wifi);
                                    startActivity(i);
                                }
                            }, 3000);
                        }
                    });
                } catch (IOException e) {
                    // In this case, AvContent is not support.
                    Intent i = new Intent(SonyConnectCamera_New.this, SonyCaptureVideo_New.class);
                    i.putExtra("last_wifi", last_wifi);
                    i.putExtra("orb_url", device.getDDUrl());
                    i.putExtra("DLNA_URL", device.getDDUrl());
                    i.putExtra("WebAPI_URL", device.getApiService("camera").getActionListUrl() + "/index.html");
                    i.putExtra("avContent", false);
                    startActivity(i);
                    Log.d(TAG, "AvContent is not support.");
                }
            }
        }.start();
    }

    /**
     * Opens SonyNetworkActivity with from set to 2 and the device description URL in all three URL
     * extras; unlike the error path, this screen is not finished.
     */
    private void launchSampleActivity2(final ServerDevice device) {
        new Thread() {
            @Override
            public void run() {
                Intent i;
                i = new Intent(SonyConnectCamera_New.this, SonyNetworkActivity.class);
                i.putExtra("from", 2);
                i.putExtra("last_wifi", last_wifi);
                i.putExtra("base_url", device.getDDUrl());
                i.putExtra("DLNA_URL", device.getDDUrl());
                i.putExtra("WebAPI_URL", device.getDDUrl());
                i.putExtra("avContent", false);
                startActivity(i);
                Log.d(TAG, "AvContent is not support.");
            }
        }.start();
    }

    /**
     * Shows the searching dialog, then on a worker thread checks that Wi-Fi is on, records
     * last_wifi and starts a scan. The scan results arrive later through the receiver, not through
     * this task, so doInBackground always returns null and onPostExecute does nothing.
     */
    private class DiscoverWiFi extends AsyncTask<URL, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SonyConnectCamera_New.this);
            dialog.setMessage(getString(R.string.sony_connect_searching));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(URL... urls) {

            wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {

                WifiInfo connection = wifi.getConnectionInfo();
                // The current network id is read before any camera network is enabled, so it names
                // the network to return to. startScan returns at once, and its results come back
                // as SCAN_RESULTS_AVAILABLE_ACTION.
                last_wifi = connection.getNetworkId();

                wifi.startScan();
            } else {
                // With Wi-Fi off, the error screen opens with from set to 4 (3 is used when no
                // camera is found), and the screen closes from the worker thread.
                Intent i = new Intent(SonyConnectCamera_New.this, SonyError.class);
                i.putExtra("last_wifi", last_wifi);
                i.putExtra("from", 4);
                startActivity(i);
                finish();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Boxed flag that starts false. It is set once discovery starts, and nothing in this class
     * clears it.
     */
    private Boolean discoveringCamera = false;

    /**
     * Saved configurations keep SSIDs in double quotes, so the bare name is quoted before
     * comparing, and a match reuses its network id.
     */
    private void connectToSSID(String mySSID){

        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> currentlyConfiguredNetworks = wifi.getConfiguredNetworks();
        //IF ALREADY IN LIST CONNECT
        for(WifiConfiguration tmp : currentlyConfiguredNetworks){
            if(tmp.SSID.equals("\"" + mySSID + "\"")){
                myNetwork = tmp.networkId;
                break;
            }
        }
        // myNetwork starts at -1, so on first use without a match the passphrase prompt below is
        // shown. Enabling with disableOthers switches the phone to the camera network, reconnect
        // forces the attempt, and success shows up later as the CONNECTED broadcast.
        if (myNetwork >= 0) {
            wifi.enableNetwork(myNetwork, true);
            synchronized (mConnectMonitor) {
                wifi.reconnect();
            }
        } else {
            //IF NOT IN LIST, ASK FOR PASSWORD
            AlertDialog.Builder alert = new AlertDialog.Builder(SonyConnectCamera_New.this);

            alert.setTitle(getString(R.string.sony_connect_key));
            alert.setMessage(getString(R.string.sony_connect_key_enter) + mySSID + getString(R.string.sony_connect_key_enter2));

            // Set an EditText view to get user input
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The shared EditText is attached to a new dialog here; the retry path in badKeyDialog
            // detaches it from its old parent first.
            alert.setView(input);
            input.setTag(mySSID);

            // Builds the same WPA-PSK config as the retry path but leaves connectedFlag unchanged.
            // A failed add or enable goes on to badKeyDialog with the SSID from the tag.
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                    Editable value = input.getText();

                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    wifiConfig.SSID = String.format("\"%s\"", (String) input.getTag());
                    wifiConfig.preSharedKey = String.format("\"%s\"", value.toString());

                    wifiConfig.hiddenSSID = true;
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                    myNetwork = wifi.addNetwork(wifiConfig);
                    if (!wifi.enableNetwork(myNetwork, true)) {
                        badKeyDialog((String) input.getTag());
                    } else {
                        wifi.saveConfiguration();
                    }
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // As in the bad-key dialog, cancelling re-enables and reconnects the earlier
                    // network when there was one, then closes the screen.
                    if (last_wifi != -1) {
                        WifiManager w1 = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        w1.enableNetwork(last_wifi, true);
                        w1.reconnect();
                    }
                    finish();
                }
            });

            // Not shown while finishing; unlike the other dialogs here, show() has no try around
            // it.
            if (!isFinishing())
                alert.show();
        }
    }
}
