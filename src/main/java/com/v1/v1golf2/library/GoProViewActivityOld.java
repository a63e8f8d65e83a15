/*
 * Shows a live preview from a camera reached over Wi-Fi, and starts or stops its recording with a
 * 30-second countdown. onCreate reads the saved network name and password and joins that network
 * through refreshWifi. WifiReceiver is registered between onResume and onPause; it re-runs the
 * join or asks for a preview as the connection state changes. Every camera command goes through
 * the HitCamera task, whose onPostExecute chains the next step: a preview reply starts the
 * VideoView on the playlist address, and a record reply starts or stops the timer. The timer runs
 * on MainHandler messages that updateRecordingTime re-posts until the display reads 00:00, when it
 * presses the capture button itself.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class GoProViewActivityOld extends BaseActivity_Plain {
	
	/**
	 * Preference file shared by onCreate and the settings dialog; both read the wifiSSID and
	 * wifiPass keys.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	private static final String TAG = "gopro";

	// timer fields
	// total recording length
	private long mRecordingStartTime;
	private TextView mRecordingTimeView;
	/**
	 * Message codes for MainHandler; UPDATE_RECORD_TIME is re-posted by updateRecordingTime to
	 * keep the countdown ticking.
	 */
	private static final int UPDATE_RECORD_TIME = 5;
	private static final int STOP_RECORD = 4;
	private static final int UPDATE_RECORD_VIEW = 8;
    private static final int UPDATE_RECORD_VIEW2 = 9;
    private boolean mRecordingTimeCountsDown = false;
    /**
     * Latest countdown text, written by updateRecordingTime and shown when UPDATE_RECORD_VIEW2 is
     * handled; being static, it is shared by every instance.
     */
    static String text;
	WifiManager wifiManager;
	WifiReceiver wifiReceiver;
	
	private Button importBtn, angleBtn, qualityBtn, captureBtn, refreshButton;
	private LinearLayout loaderHolder;
	private TextView loaderText;
	private RelativeLayout videoHolder;
	private VideoView vidSurface;
	/**
	 * recording flips on each capture tap, before the camera answers; streaming stops WifiReceiver
	 * from requesting the preview again while it stays connected.
	 */
	Boolean recording = false, streaming = false, errorFlag = false, networkReadyToGo = false, surfaceReadyToGo = false;
	String wifiSSID, wifiPass;
    String vidAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gopro_live3);
		// Playlist URL of the camera's live stream on port 8080, handed to the VideoView once a
		// preview command succeeds.
		vidAddress = "http://" + GoProActivity.goProHost(this) + ":8080/live/amba.m3u8";
		
		importBtn = (Button)findViewById(R.id.import_button);
		importBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent videoIntent = new Intent(GoProViewActivityOld.this, GoProActivity.class);
				videoIntent.putExtra("whichOne", 0);
				startActivity(videoIntent);
                finish();
			}
		});

        captureBtn = (Button)findViewById(R.id.capture_button);
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                HitCamera hc = new HitCamera();
                // recording still holds the state from before this tap; it is flipped at the end
                // of the handler whatever the request's outcome.
                if (recording) {
                    loaderHolder.setVisibility(View.GONE);
                    loaderText.setText(getString(R.string.loading));
                    captureBtn.setText(getString(R.string.capture));
                    // Stop sends SH with 00; the timer is stopped and the preview requested again
                    // only when this request succeeds, in onPostExecute.
                    hc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "bacpac", "SH", "00");
                }
                else {
                    loaderHolder.setVisibility(View.VISIBLE);
                    loaderText.setText(getString(R.string.recording));
                    captureBtn.setText(getString(R.string.stop));
                    // Capture stays disabled for 4 seconds so a second tap cannot stop the
                    // recording at once; import stays disabled until a stop request succeeds.
                    captureBtn.setEnabled(false);
                    importBtn.setEnabled(false);
                    Runnable checkSurface = new Runnable() { @Override public void run() { captureBtn.setEnabled(true); }};
                    Handler handler = new Handler();
                    handler.postDelayed(checkSurface, 4000);
                    // Start sends SH with 01; the countdown begins in onPostExecute only after the
                    // camera answers.
                    hc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "bacpac", "SH", "01");
                }
                recording = !recording;
            }
        });

        refreshButton = (Button)findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                vidSurface = (VideoView) findViewById(R.id.surfaceview_liveview);
                // The task is started on the main thread; it sends PV with 02 and, on success,
                // restarts playback of the live stream.
                runOnUiThread(new Runnable() {
                    public void run() {
                        HitCamera hc = new HitCamera();
                        hc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "camera", "PV", "02");
                    }
                });
            }
        });

		loaderHolder = (LinearLayout)findViewById(R.id.progressContainer);
        loaderText = (TextView)findViewById(R.id.LoadingText);
		videoHolder = (RelativeLayout)findViewById(R.id.videoHolder);
		
		vidSurface = (VideoView)findViewById(R.id.surfaceview_liveview);

		mRecordingTimeView = (TextView) findViewById(R.id.recording_time);
		
		SharedPreferences settings = getSharedPreferences( PREFS_NAME, 0);

		// Retrieve settings
        wifiSSID = settings.getString("wifiSSID", "V1goproV1");
        wifiPass = settings.getString("wifiPass", "badbadabcd");
		
		// Prompt for settings if they are blank
		if (wifiSSID.equals("") || wifiPass.equals("")) {
			displaySettingPopup();
		}
		
		wifiManager   = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		wifiReceiver = new WifiReceiver();
		// refreshWifi returns early while the configured-network list is null, which is the case
		// while Wi-Fi is still starting.
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) { wifiManager.setWifiEnabled(true); }
		refreshWifi();
	}
	
	/**
	 * Called once the camera accepts the start command: it records the start time, shows the timer
	 * view and begins the countdown loop.
	 */
	public synchronized void startTimer() {
	    Log.d("V1", "in start timer");
	    mRecordingStartTime = SystemClock.uptimeMillis();
	    mHandler.sendEmptyMessage(UPDATE_RECORD_VIEW);
	    updateRecordingTime();
	}

	/**
	 * Hides the timer view; the countdown loop ends on its own because UPDATE_RECORD_TIME is
	 * ignored once recording is false.
	 */
	public synchronized void stopTimer() { mHandler.sendEmptyMessage(STOP_RECORD); }

	
	/**
	 * Lets the user edit the network name and password. Save writes both to preferences with a
	 * synchronous commit and updates the fields, which refreshWifi and the camera URLs read the
	 * next time they run; closing without Save keeps the old values.
	 */
	private void displaySettingPopup() {
		
		// inflate the settings view
		LayoutInflater li = getLayoutInflater();
		View v = li.inflate(R.layout.settings, (ViewGroup) getCurrentFocus());
         
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	
    	// use the settings view in the dialog
		alertDialogBuilder.setView(v);
		
		alertDialogBuilder.setTitle(R.string.settings);
		
		final EditText ssidIN = (EditText) v.findViewById(R.id.ssidIN);
		final EditText pwIN = (EditText) v.findViewById(R.id.pwIN);
		final SharedPreferences settings = getSharedPreferences( PREFS_NAME, 0);
		
		ssidIN.setText(settings.getString("wifiSSID", "SSID"));
		pwIN.setText(settings.getString("wifiPass", "password"));
				
		// Setup a dialog window
		alertDialogBuilder.setPositiveButton("Save",
		  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
				SharedPreferences.Editor settingsEditor = settings.edit();

				settingsEditor.putString("wifiSSID", ssidIN.getText().toString());
				wifiSSID = ssidIN.getText().toString();

				settingsEditor.putString("wifiPass", pwIN.getText().toString());
				wifiPass = pwIN.getText().toString();

				settingsEditor.commit();

		    }
		  });

		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// show it
		alertDialog.show();
		 
		
	}
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected maps to the settings popup.
		menu.add(Menu.NONE, 0, Menu.NONE, "Settings");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			displaySettingPopup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts the phone on the camera network. If the current SSID does not contain the saved name,
	 * it switches to a matching saved configuration or adds a new one; if the SSID already
	 * matches, it asks the camera for a preview instead.
	 */
	protected void refreshWifi() {
		Log.d("V1", "refreshWifi");
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) { wifiManager.setWifiEnabled(true); }
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// contains is used because getSSID may return the name wrapped in quotes.
		if ((null == wifiInfo.getSSID()) || !(wifiInfo.getSSID().contains(wifiSSID))) {
			// if not correct network see if it is setup but not switched yet
            Boolean networkAdded = false;
			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
			if (list == null) {
				// the list is null while Wi-Fi is still starting
				return;
			}
			for (WifiConfiguration w : list) {
				// Configured SSIDs are stored in quotes, so the saved name is quoted before
				// comparing.
				if (w.SSID != null && w.SSID.equals("\"" + wifiSSID + "\"")) {
					Log.d("V1", "reconnecting"); 
					// disconnect, then enableNetwork with true (which disables the other
					// networks), then reconnect moves the phone onto the camera network; the
					// CONNECTED broadcast that follows lets WifiReceiver request the preview.
					wifiManager.disconnect();
					wifiManager.enableNetwork(w.networkId, true);
			        wifiManager.reconnect();    
			        networkAdded = true;
					break;
				}
			}
			if(!networkAdded){
				// add the camera network, then connect to it
				WifiConfiguration wifiConfig = new WifiConfiguration();
				wifiConfig.SSID = "\"" + wifiSSID + "\"";
				// Quoting the password makes Android treat it as a WPA passphrase rather than a
				// hex key.
				wifiConfig.preSharedKey = "\"" + wifiPass + "\"";
				int netId = wifiManager.addNetwork(wifiConfig);
				// Connects to the added network directly; a failed add (-1) is left alone.
				if (netId != -1) {
					wifiManager.disconnect();
					wifiManager.enableNetwork(netId, true);
					wifiManager.reconnect();
				}
			}
		}
        else if(wifiInfo.getSSID() != null) {
            Log.d("V1", "refresh wifi - getssid = " + wifiInfo.getSSID());
            Log.d("V1", "refresh wifi - wifiSSID = " + wifiSSID);
            HitCamera hc = new HitCamera();
            hc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "camera", "PV", "02");
        }
	}
	
	public void toggleRecord() {
		Log.d("V1", "toggling record");
	}
	
    //This async task hits the specified url and returns the arguments it was given
    private class HitCamera extends AsyncTask<String, Void, String[]> {
    	
        /**
         * The arguments are a path segment, a command and a parameter. The URL is the host, then
         * the segment and command, then the saved password as t; when the parameter is non-empty,
         * p is added as a percent sign followed by the parameter.
         */
        protected String[] doInBackground(final String... urls) {
        	
        	try {
        		
        		URL url;
        		if (urls[2].equals("")) {
            		url = new URL("http://" + GoProActivity.goProHost(GoProViewActivityOld.this) + "/" + urls[0] + "/" + urls[1] + "?t=" + wifiPass);
        		}
        		else {
        			if (urls[0].equals("bacpac")) {
                		url = new URL("http://" + GoProActivity.goProHost(GoProViewActivityOld.this) + "/" + urls[0] + "/" + urls[1] + "?t=" + wifiPass + "&p=%" + urls[2]);
        			}
        			else {
        				url = new URL("http://" + GoProActivity.goProHost(GoProViewActivityOld.this) + "/" + urls[0] + "/" + urls[1] + "?t=" + wifiPass + "&p=%" + urls[2]);
        			}	
        		}
                Log.d("V1", url.toString());
        		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The five-second connect and read limits stop an absent camera from holding a
                // pool thread; a timeout ends in the IOException branch and yields null.
                urlConnection.setConnectTimeout(5000);
        		urlConnection.setReadTimeout(5000);
        		urlConnection.setRequestMethod("GET");
                try {
            		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            		BufferedInputStream bis = new BufferedInputStream(in, 1024);
            		 ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
            		byte[] byteBuffer = new byte[50];
            		 
            		// read bytes from stream, and store them in buffer
            		int numBytes = 0;
        	        // The reply is read in 50-byte chunks only so it can be logged.
        	        while( ( numBytes = bis.read(byteBuffer,0,50) ) != -1) {
        	                        buf.write(byteBuffer, 0, numBytes);
        	        }
        	       
                    Log.d("V1", "output = " + new String(buf.toByteArray()));
        	
        	        bis.close();
            		in.close();
                } 
                finally{
                    // The connection is released even when reading throws; the exception still
                    // reaches the outer catch.
                    urlConnection.disconnect();
                }

        	} catch( MalformedURLException e ) {
        		e.printStackTrace();
        		return null;

        	} catch( IOException e ) {
        		e.printStackTrace();
        		return null;
        	}
        	// The input array is returned only after a successful request; a failure returns null.
        	return urls;
        }
        
        /**
         * Runs on the main thread and routes each successful reply by its command: SH drives the
         * timer and PV starts playback. A null result from a failed request changes nothing, so
         * the loader and buttons stay as the click left them.
         */
        protected void onPostExecute(String[] results){
        	if (results == null) {
        		return;
        	}
        	if (results[1].equals("SH")) {
        		if (results[2].equals("01")) {
        			startTimer(); }
        		else {
        			// After a stop, import is allowed again and a new PV request brings the
        			// preview back.
        			stopTimer();
                    importBtn.setEnabled(true);
        			HitCamera hc = new HitCamera();
        			hc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"camera", "PV", "02");
        		}
        	}
        	else if (results[1].equals("VV")) {
        		// nothing to do for VV
        	}
        	else if (results[1].equals("PV")) {
        		// A PV reply with parameter 00 leaves playback alone; any other parameter hides
        		// the loader and points the VideoView at the live playlist.
        		if (!results[2].equals("00")) {
                    loaderHolder.setVisibility(View.GONE);
                    vidSurface.setVideoURI(Uri.parse(vidAddress));
                    vidSurface.start();
        		}

        	
        	}
        	
        }
    }

    /**
     * Handles network-state broadcasts while the screen is resumed. Losing the camera network
     * clears streaming and shows the loader, and connecting to another network re-runs
     * refreshWifi. Connecting to the camera network posts one preview request 2 seconds later;
     * streaming guards this step, so repeated CONNECTED events do not queue more requests.
     */
    class WifiReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
        	NetworkInfo wifiNetworkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        	Log.v(TAG, "mWifiNetworkInfo: " + wifiNetworkInfo.toString());
        	if (wifiNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED) { 
        		if (wifiManager != null && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSSID() != null) {     			
        			// Only a broadcast whose info text lacks "unknown ssid" counts as a change on
        			// the camera network.
        			if (wifiManager.getConnectionInfo().getSSID().contains(wifiSSID) && !wifiNetworkInfo.toString().contains("unknown ssid"))	{
        					// wifi disconnected cleanup
                            streaming = false;
                            loaderHolder.setVisibility(View.VISIBLE);
                        }
        			}
        		 }
        	else if (wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) { 
        		// check if we are connected to the right network
        		if (wifiManager != null && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSSID() != null && !wifiManager.getConnectionInfo().getSSID().contains(wifiSSID)) {
            		refreshWifi();
        		}
        		else if (wifiManager != null && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSSID() != null && wifiManager.getConnectionInfo().getSSID().contains(wifiSSID) && !wifiNetworkInfo.toString().contains("unknown ssid")) {
                    networkReadyToGo = true;
                    Log.d("V1", "WifiReceiver - getssid = " + wifiManager.getConnectionInfo().getSSID());
                    Log.d("V1", "WifiReceiver - wifiSSID = " + wifiSSID);
                    if (streaming == false) {
                        streaming = true;
                        Log.d("V1", "WifiReceiver starting media player");

                        Runnable checkSurface = new Runnable() { @Override public void run() {         							
							HitCamera hc = new HitCamera();
							hc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"camera", "PV", "02");
                        }};
                        Handler handler = new Handler();
                        handler.postDelayed(checkSurface, 2000);
                    }
        		}
        	}
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


	@Override
	protected void onPause() {
		// unregisterReceiver throws if the receiver is not registered, so this call must stay
		// paired with the registration in onResume.
		unregisterReceiver(wifiReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		super.onResume();
	}

    /**
     * Sizes videoHolder to the video's shape: landscape fills the screen width, anything else the
     * screen height. For example, 1280x720 on a 1920-wide screen gives 1920*720/1280 = 1080 high,
     * and 720x1280 on a 1080-high screen gives 1080*720/1280 = 607 wide after integer division.
     */
    private void setFitToFillAspectRatio(MediaPlayer mp, int videoWidth, int videoHeight) {
        if (mp != null ) {

            Integer deviceWidth = getWindowManager().getDefaultDisplay().getWidth();
            Integer deviceHeight = getWindowManager().getDefaultDisplay().getHeight();

            ViewGroup.LayoutParams lp = videoHolder.getLayoutParams();

            // fit landscape video to the width, otherwise to the height
            if (videoWidth > videoHeight) {
                lp.width = deviceWidth;
                lp.height = (deviceWidth * videoHeight) / videoWidth;
            } else {
                lp.width = (deviceHeight * videoWidth) / videoHeight;
                lp.height = deviceHeight;
            }

            videoHolder.setLayoutParams(lp);

        }
    }

	// this handles the UI and changes to the views
	private final Handler mHandler = new MainHandler(this);
	
	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a finished
	 * activity alive. Each message code maps to one view change or one countdown tick, and ticks
	 * are dropped once recording is false.
	 */
	private static class MainHandler extends Handler {

        private final WeakReference<GoProViewActivityOld> mTarget;

        MainHandler(GoProViewActivityOld target) {
                mTarget = new WeakReference<GoProViewActivityOld>(target);
        }

        @Override
        public void handleMessage(Message msg) {
        	GoProViewActivityOld target = mTarget.get();
                switch (msg.what) {
                        case STOP_RECORD:
                                try {
                                        target.mRecordingTimeView.setVisibility(View.GONE);
                                }catch( Exception e) {}
                                break;
                        case UPDATE_RECORD_TIME:
                        	if (target != null && target.recording)	{
	                            try {
	                                   target.updateRecordingTime();
	                            }catch( Exception e) {}
                        	}
                                break;
                        case UPDATE_RECORD_VIEW:
                                target.mRecordingTimeView.setVisibility(View.VISIBLE);
                                break;
                        case UPDATE_RECORD_VIEW2:
                                target.mRecordingTimeView.setText(text);
                                break;
                           		
                }

        }
	}
	
	// called when the timer starts and again on every UPDATE_RECORD_TIME message
	public synchronized void updateRecordingTime() {
		 // Works out the remaining time from the start time, rounds it up to whole seconds and
		 // formats it.
		 long now = SystemClock.uptimeMillis();
	     long delta = now - mRecordingStartTime;
		// Starting 30 seconds from now, and counting backwards.
	     long targetTime = 30 * 1000;
	     
	     // Adding 999 before dividing by 1000 makes this round up.
	     long deltaSec = (delta) % 1000;
	     // For example, at delta 12,345 ms: (17,655 + 999) / 1000 = 18, shown as 00:18; at delta
	     // 29,001: (999 + 999) / 1000 = 1; at delta 30,000 or later it is 0.
	     deltaSec = (Math.max(0, targetTime - delta) + 999) / 1000;
	     long minutes = deltaSec / 60;
	     long hours = minutes / 60;
	     minutes -= hours * 60;
	     String s = Long.toString(deltaSec - minutes * 60);
	     if (s.length() < 2){ s = "0" + s;}
	
	     String m = Long.toString(minutes);
	     if (m.length() < 2){ m = "0" + m;}
    		 
	     text = m+":"+s;
	     // The remaining time is at most 30 seconds, so hours and minutes stay 0 and the text is
	     // 00 followed by the seconds.
	     if (hours > 0) {
	         String h = Long.toString(hours);
	         if (h.length() < 2){ h = "0" + h;}
	         text = h+":"+text;
	     }
	     // The view reads the static text when this message is handled on the main thread.
	     mHandler.sendEmptyMessage(UPDATE_RECORD_VIEW2);
	     if (!mRecordingTimeCountsDown ) {
	         mRecordingTimeCountsDown = true;
	     }
	     // Reaching zero stops the recording as the Stop button does: the camera is told to stop,
	     // then the timer is hidden.
	     if( text.equals("00:00")) {
	    	 captureBtn.performClick();
	     }
	     else {
	         // Re-posting with no delay makes the handler call back as soon as the queue is free,
	         // so the text is recomputed until it reaches 00:00 or recording turns false.
	         mHandler.sendEmptyMessage(UPDATE_RECORD_TIME);
	     } 
	}

}
