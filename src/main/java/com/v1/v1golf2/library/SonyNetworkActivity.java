/*
 * Shows a connecting dialog and starts the DLNA service along with a background task. After a
 * two-second wait, the task looks for a device whose manufacturer contains "Sony" and hands off to
 * SonyContentActivity_New, passing on the URLs and Wi-Fi index it was launched with. If no such
 * device is known, it starts a device search service, and a receiver for the NEW_DEVICES_FOUND
 * broadcast repeats the lookup or opens SonyError. The task, receiver, service intent and dialog
 * are fields set up in onPreExecute and torn down in onDestroy.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.net.URL;

import org.cybergarage.upnp.Device;

public class SonyNetworkActivity extends Activity {

    /**
     * Set when the startup scan in doInBackground finds a Sony device and checked afterwards to
     * decide whether a device search is needed.
     */
    Boolean foundFlag;
    private DiscoverContent DiscoverContent;
    DeviceSearchReceiver receiver;
    Intent serviceIntent;
    private ProgressDialog dialog;

    /**
     * Initialising to false matters because a null Boolean would throw on unboxing in the
     * "foundFlag == false" test.
     */
    public SonyNetworkActivity() {
        foundFlag = false;
    }

    /**
     * These action names are built from the package name in onCreate and stay null until then.
     */
    public String BIND_SERVICE;
    public String GET_ITEM_LIST;
    public String RESET_STACK;
    public String SEARCH_DEVICES;

    /**
     * -1 means no Wi-Fi index was received; only then is last_wifi left out of the intent for
     * SonyContentActivity_New, while SonyError always gets it.
     */
    private int last_wifi = -1;
    private String base_url = "";
    private String WebAPI_URL;
    private String DLNA_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BIND_SERVICE = getPackageName() + ".BIND_SERVICE";
        GET_ITEM_LIST = getPackageName() + ".GET_ITEM_LIST";
        RESET_STACK = getPackageName() + ".RESET_STACK";
        SEARCH_DEVICES = getPackageName() + ".SEARCH_DEVICES";

        Bundle extras = getIntent().getExtras();
        // If extras exist but lack "last_wifi", getInt returns 0, not -1, so 0 is forwarded.
        // Without any extras, base_url stays "" and both URLs stay null.
        if(extras != null) {
            last_wifi = extras.getInt("last_wifi");
            base_url = extras.getString("base_url");
            WebAPI_URL = extras.getString("WebAPI_URL");
            DLNA_URL = extras.getString("DLNA_URL");
        }

        try {
            DiscoverContent = new DiscoverContent();
            // executeOnExecutor runs onPreExecute synchronously on this thread before returning,
            // so the dialog, service and receiver exist once onCreate finishes.
            DiscoverContent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[] {});
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the worker thread, which makes the two-second sleep in
        // doInBackground return early without any hand-off.
        if (DiscoverContent != null) {
            DiscoverContent.cancel(true);
        }
        // All teardown steps share one try block, so they run in this order and stop at the first
        // exception.
        try {
            String mpackageName = getPackageName();
            unregisterReceiver(receiver);
            // The search service is stopped by its action intent, and then the DLNA service
            // started in onPreExecute is stopped.
            stopService(new Intent(mpackageName + ".SEARCH_DEVICES").setPackage(mpackageName));
            stopService(this.serviceIntent);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works only through side effects (starting an activity or the search service); doInBackground
     * returns null on every path.
     */
    private class DiscoverContent extends AsyncTask<URL, Integer, Boolean> {

        /**
         * Runs on the main thread before doInBackground, so the receiver is registered before
         * doInBackground can start the search service whose broadcast it waits for.
         */
        protected void onPreExecute() {
            // ProgressDialogの設定
            dialog = new ProgressDialog(SonyNetworkActivity.this);

            dialog.setMessage(getString(R.string.sony_connect_connecting));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // ProgressDialogが表示された状態でBackキーを押すと発動される
                @Override
                public void onCancel(DialogInterface arg0) {
                    // Finishing leads to onDestroy, which cancels this task and stops both
                    // services.
                    finish();
                }
            });


            // ProgressDialogを表示する
            try {
                // A failure to show the dialog is only printed, and the services are started
                // anyway.
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 処理開始
            serviceIntent = new Intent();
            serviceIntent.setClass(SonyNetworkActivity.this, SonyDLNAService.class);

            startService(serviceIntent);

            Log.d("V1", "start service 1 / base_url = " + base_url);

            String mpackageName = getPackageName();
            receiver = new DeviceSearchReceiver();
            registerReceiver(receiver, new IntentFilter(mpackageName + ".NEW_DEVICES_FOUND"));
        }

        @Override
        protected Boolean doInBackground(URL... params) {

            try {
                // Waits two seconds before reading SonyDeviceData; an interrupt returns at once
                // and skips the lookup.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return null;
            }

            String mpackageName = getPackageName();

            Device selectedDevice = SonyDeviceData.getInstance().getSelectedDevice();
            // An already selected device is tried first, but only a Sony one is used; any other
            // selected device leads straight to a new search instead of scanning the list.
            if (selectedDevice != null) {
                // 選択されたデバイスに接続します
                if (selectedDevice.getManufacture().contains("Sony")) {
                    Intent intent = new Intent(SonyNetworkActivity.this, SonyContentActivity_New.class);
                    if (last_wifi != -1) {
                        intent.putExtra("last_wifi", last_wifi);
                    }
                    intent.putExtra("base_url", base_url);
                    intent.putExtra("DLNA_URL", DLNA_URL);
                    intent.putExtra("WebAPI_URL", WebAPI_URL);
                    startActivity(intent);
                    SonyNetworkActivity.this.finish();
                } else {

                    // Passing base_url lets the search service use the same address as the rest of
                    // the flow, and its broadcast is handled by DeviceSearchReceiver.
                    Intent searchIntent = new Intent(mpackageName + ".SEARCH_DEVICES");
                    // A service intent must name its package since Android 5.
                    searchIntent.setPackage(mpackageName);

                    searchIntent.putExtra("base_url",base_url);

                    Log.d("V1", "start service 2 / base_url = " + base_url);

                    startService(searchIntent);

                }
            } else {
                // With no selected device, each listed device whose manufacturer contains "Sony"
                // is selected and opened; the match is a substring test, so "Sony Corporation"
                // matches.
                Device[] deviceList = SonyDeviceData.getInstance().getDevices();
                for (int i = 0; i < deviceList.length; i++) {
                    Device device = deviceList[i];

                    if (device.getManufacture().contains("Sony")) {
                        foundFlag = true;
                        SonyDeviceData.getInstance().setSelectedDevice(device);

                        Intent intent = new Intent(SonyNetworkActivity.this, SonyContentActivity_New.class);
                        if (last_wifi != -1) {
                            intent.putExtra("last_wifi", last_wifi);
                        }
                        intent.putExtra("base_url", base_url);
                        intent.putExtra("DLNA_URL", DLNA_URL);
                        intent.putExtra("WebAPI_URL", WebAPI_URL);
                        startActivity(intent);
                        SonyNetworkActivity.this.finish();
                    }
                }
                // Reached when no listed device matched, including an empty list; the search
                // service is then started and the receiver handles its result.
                if (foundFlag == false) {
                    Intent searchIntent = new Intent(mpackageName + ".SEARCH_DEVICES");
                    // A service intent must name its package since Android 5.
                    searchIntent.setPackage(mpackageName);

                    searchIntent.putExtra("base_url",base_url);

                    Log.d("V1", "start service 3 / base_url = " + base_url);

                    startService(searchIntent);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

    // 処理が完了したことを通知したい場合
    public class DeviceSearchReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread for each broadcast the filter passes; the action is checked
         * again, and any other action opens SonyError with from=3.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // デバイスの探索が終わって見付けられたことが通知されたときの処理です

            Boolean flag = false;
            if ((getPackageName() + ".NEW_DEVICES_FOUND").equals(intent.getAction())) {
                // The error flag is read from the activity's own launching intent via getIntent(),
                // not from the broadcast intent; a missing extra reads as false.
                Bundle extras = getIntent().getExtras();
                Boolean error = false;
                if (extras != null) {
                    error = extras.getBoolean("error");
                }
                if (error) {
                    // The error screen receives last_wifi even when it is -1, together with
                    // from=3.
                    Intent errorIntent = new Intent(SonyNetworkActivity.this, SonyError.class);
                    errorIntent.putExtra("last_wifi",last_wifi);
                    errorIntent.putExtra("from",3);
                    startActivity(errorIntent);
                    SonyNetworkActivity.this.finish();
                } else {
                    // Same Sony lookup as in doInBackground, run on the device list that
                    // SonyDeviceData now holds.
                    Device[] deviceList = SonyDeviceData.getInstance().getDevices();
                    for (int i = 0; i < deviceList.length; i++) {
                        Device device = deviceList[i];
                        System.out.println("device:" + device.getManufacture());

                        if (device.getManufacture().contains("Sony")) {
                            flag = true;
                            SonyDeviceData.getInstance().setSelectedDevice(device);
                            Intent intent2 = new Intent(SonyNetworkActivity.this, SonyContentActivity_New.class);
                            if (last_wifi != -1) {
                                intent2.putExtra("last_wifi", last_wifi);
                            }
                            intent2.putExtra("base_url", base_url);
                            intent2.putExtra("DLNA_URL", DLNA_URL);
                            intent2.putExtra("WebAPI_URL", WebAPI_URL);
                            startActivity(intent2);
                            SonyNetworkActivity.this.finish();

                        }
                    }

                    // Covers an empty list or one with no Sony manufacturer, and opens SonyError
                    // with the same extras as the error branch.
                    if (flag == false) {
                        // No Sony camera found
                        Intent errorIntent = new Intent(SonyNetworkActivity.this, SonyError.class);
                        errorIntent.putExtra("last_wifi",last_wifi);
                        errorIntent.putExtra("from",3);
                        startActivity(errorIntent);
                        SonyNetworkActivity.this.finish();
                    }
                }
            } else {
                // Unexpected action: treat as a failed device scan
                Intent errorIntent = new Intent(SonyNetworkActivity.this, SonyError.class);
                errorIntent.putExtra("last_wifi",last_wifi);
                errorIntent.putExtra("from",3);
                startActivity(errorIntent);
                SonyNetworkActivity.this.finish();
            }
        }
    }

}
