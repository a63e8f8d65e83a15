/*
 * Drives a remote camera over its JSON API for movie recording, with a live preview, a 30 second
 * countdown, quality and view-angle pickers, and a hand-off to a content-import screen. On resume,
 * prepareOpenConnection reads the camera's supported method list on a worker thread. If needed, it
 * switches the camera into remote shooting first; openConnection then starts rec mode, the event
 * observer and the liveview stream. Camera events come back through listeners that update the
 * shared API sets and call refreshUi. Every remote call runs on its own thread, and UI changes go
 * back through runOnUiThread or MainHandler. On pause, closeConnection tears the session down
 * again.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonyCaptureVideo_New extends Activity {
    /**
     * MainHandler switches on the literal values 4, 5, 8 and 9, which equal these four constants:
     * 4 hides the countdown view, 5 runs the next tick, 8 shows the view and 9 copies text into
     * it.
     */
    private static final int STOP_RECORD = 4;
    private static final String TAG = "SonyCaptureVideo_New";
    private static final int UPDATE_RECORD_TIME = 5;
    private static final int UPDATE_RECORD_VIEW = 8;
    private static final int UPDATE_RECORD_VIEW2 = 9;
    /**
     * Static so MainHandler can read it for message 9; it is written only by updateRecordingTime,
     * which runs under the activity's lock.
     */
    static String text;
    private ProgressDialog dialog;
    private Button mButtonImport;
    private Button mButtonQualityMode;
    private Button mButtonRecStartStop;
    private Button mButtonViewAngle;
    /**
     * Built in onCreate but attached to the observer only by openConnection, or again after an
     * import request fails. Until then, the temporary listeners installed elsewhere receive
     * events.
     */
    private SimpleCameraEventObserver.ChangeListener mEventListener;
    private SimpleCameraEventObserver mEventObserver;
    private SimpleStreamSurfaceView mLiveviewSurface;
    private long mRecordingStartTime;
    private TextView mRecordingTimeView;
    private SimpleRemoteApi mRemoteApi;
    private ServerDevice mTargetServer;
    /**
     * The names the camera says are callable right now. The set is replaced wholesale on each
     * getAvailableApiList reply or event, and it is locked because worker threads fill it while
     * the UI thread reads it.
     */
    private final Set<String> mAvailableCameraApiSet = new HashSet();
    /**
     * The names the camera supports at all, taken from the method-type replies. Entries are only
     * ever added, so across repeated resumes the set grows as a union.
     */
    private final Set<String> mSupportedApiSet = new HashSet();
    /**
     * A network id to re-enable when leaving, passed on to the content screen; -1 means none was
     * given.
     */
    private int last_wifi = -1;
    /**
     * Posts all countdown view changes onto the main thread, because startTimer and stopTimer run
     * on recording worker threads.
     */
    private final Handler mHandler = new MainHandler(this);
    private boolean mRecordingTimeCountsDown = false;
    /**
     * Set on recording worker threads and read by MainHandler. Message 5 reschedules the countdown
     * only while this is true.
     */
    Boolean isCapturing = false;
    /**
     * True between the import button press and endImport. It keeps onPause from switching Wi-Fi
     * back while the content screen takes over.
     */
    private boolean importingFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 5 is the platform's indeterminate progress feature. It must be requested before
        // setContentView so that the later setProgressBarIndeterminateVisibility calls have a
        // spinner to show.
        requestWindowFeature(5);
        // Flag 1024 is the platform fullscreen flag; it is skipped when Build.PRODUCT contains the
        // quoted product name.
        if (!Build.PRODUCT.contains("Kindle Fire")) {
            getWindow().setFlags(1024, 1024);
        }
        // Flag 128 keeps the screen on while the preview is up.
        getWindow().addFlags(128);
        FlurryAgent.onPageView();
        // On API 11 and later, the action bar is hidden and system UI flag 1, the low-profile
        // flag, dims the status and navigation bars.
        if (Build.VERSION.SDK_INT >= 11) {
            View decorView = getWindow().getDecorView();
            getActionBar().hide();
            decorView.setSystemUiVisibility(1);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A visibility of 0 means the bars are fully shown again after the user
                    // touched them.
                    if (visibility == 0) {
                        // dim the system bars again a little while after they reappear
                        Runnable hideRunnable = new Runnable() {
                            @Override
                            public void run() {
                                View decorView = SonyCaptureVideo_New.this.getWindow().getDecorView();
                                // Clearing to 0 and then setting 1 applies the low-profile flag
                                // afresh, rather than setting the same value again.
                                decorView.setSystemUiVisibility(0);
                                decorView.setSystemUiVisibility(1);
                            }
                        };
                        new Handler().postDelayed(hideRunnable, 2000L);
                    }
                }
            });
        }
        setContentView(R.layout.record_sony_new);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Bundle.getInt returns 0 when the key is absent, so last_wifi stays -1 only when the
            // intent has no extras at all.
            this.last_wifi = b.getInt("last_wifi");
        }
        // The remote API is handed to the application object, so the content screen can reuse the
        // same connection to the target device.
        this.mTargetServer = ((V1GolfLib) getApplication()).getTargetServerDevice();
        this.mRemoteApi = new SimpleRemoteApi(this.mTargetServer);
        ((V1GolfLib) getApplication()).setRemoteApi(this.mRemoteApi);
        this.mEventObserver = new SimpleCameraEventObserver(getApplicationContext(), this.mRemoteApi);
        this.mButtonRecStartStop = (Button) findViewById(R.id.capture_button);
        this.mButtonImport = (Button) findViewById(R.id.import_button);
        this.mButtonQualityMode = (Button) findViewById(R.id.quality_button);
        this.mButtonViewAngle = (Button) findViewById(R.id.angle_button);
        this.mRecordingTimeView = (TextView) findViewById(R.id.recording_time);
        this.mEventListener = new SimpleCameraEventObserver.ChangeListenerTmpl() {
            @Override
            public void onShootModeChanged(String shootMode) {
                Log.d(SonyCaptureVideo_New.TAG, "onShootModeChanged() called: " + shootMode);
                SonyCaptureVideo_New.this.refreshUi();
            }

            @Override
            public void onCameraStatusChanged(String status) {
                Log.d(SonyCaptureVideo_New.TAG, "onCameraStatusChanged() called: " + status);
                SonyCaptureVideo_New.this.refreshUi();
            }

            @Override
            public void onApiListModified(List<String> apis) {
                Log.d(SonyCaptureVideo_New.TAG, "onApiListModified() called");
                // The whole set is replaced under its lock, matching loadAvailableCameraApiList,
                // so readers never see a half-built set.
                synchronized (SonyCaptureVideo_New.this.mAvailableCameraApiSet) {
                    SonyCaptureVideo_New.this.mAvailableCameraApiSet.clear();
                    for (String api : apis) {
                        SonyCaptureVideo_New.this.mAvailableCameraApiSet.add(api);
                    }
                    // Starts the preview late when startLiveview only becomes available after
                    // openConnection ran. The surface checks skip this while the activity is
                    // paused (surface null) or when a stream is already running.
                    if (!SonyCaptureVideo_New.this.mEventObserver.getLiveviewStatus() && SonyCaptureVideo_New.this.isCameraApiAvailable("startLiveview") && SonyCaptureVideo_New.this.mLiveviewSurface != null && !SonyCaptureVideo_New.this.mLiveviewSurface.isStarted()) {
                        SonyCaptureVideo_New.this.startLiveview();
                    }
                }
            }

            @Override
            public void onLiveviewStatusChanged(boolean status) {
                Log.d(SonyCaptureVideo_New.TAG, "onLiveviewStatusChanged() called = " + status);
            }

            @Override
            public void onStorageIdChanged(String storageId) {
                Log.d(SonyCaptureVideo_New.TAG, "onStorageIdChanged() called: " + storageId);
                SonyCaptureVideo_New.this.refreshUi();
            }
        };
        Log.d(TAG, "onCreate() completed.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is activated here but only polled after start() is called, from
        // openConnection or the mode-switch path.
        this.mEventObserver.activate();
        // Clears importingFlag and any leftover progress dialog when returning from the content
        // screen.
        endImport();
        // Looked up again on every resume because closeConnection set it to null on pause.
        this.mLiveviewSurface = (SimpleStreamSurfaceView) findViewById(R.id.surfaceview_liveview);
        // Starts disabled; refreshUi enables it once the observer reports a storage id other than
        // "No Media".
        this.mButtonImport.setEnabled(false);
        this.mButtonRecStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves as both start and stop, keyed on the observer's last status.
                // Any other status, such as saving, makes the click do nothing.
                if ("MovieRecording".equals(SonyCaptureVideo_New.this.mEventObserver.getCameraStatus())) {
                    SonyCaptureVideo_New.this.stopMovieRec();
                } else if ("IDLE".equals(SonyCaptureVideo_New.this.mEventObserver.getCameraStatus())) {
                    SonyCaptureVideo_New.this.startMovieRec();
                }
            }
        });
        this.mButtonImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SonyCaptureVideo_New.this.prepareToImport();
            }
        });
        this.mButtonQualityMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SonyCaptureVideo_New.this.prepareQualityModeDialog();
            }
        });
        this.mButtonViewAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SonyCaptureVideo_New.this.prepareViewAngleDialog();
            }
        });
        // Connection setup runs on a worker thread, so onResume returns at once and the spinner
        // shows meanwhile.
        prepareOpenConnection();
        Log.d(TAG, "onResume() completed.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unless an import hand-off is under way, the device rejoins the network it used before
        // the camera. The network id is used as given.
        if (!this.importingFlag && this.last_wifi != -1) {
            Log.d("V1", "reconnecting wifi from capture pause");
            WifiManager wm = (WifiManager) getSystemService("wifi");
            wm.enableNetwork(this.last_wifi, true);
            wm.reconnect();
        }
        // Runs on every pause, including the import hand-off, so the content screen starts without
        // this screen's liveview or event polling.
        closeConnection();
        Log.d(TAG, "onPause() completed.");
    }

    /**
     * Called on the recording worker thread. It records the start time, shows the view through
     * message 8, then computes the first text at once; at delta near 0 that is (30000+999)/1000 =
     * 30 seconds, shown as "00:30".
     */
    public synchronized void startTimer() {
        Log.d("V1", "in start timer");
        this.mRecordingStartTime = SystemClock.uptimeMillis();
        this.mHandler.sendEmptyMessage(8);
        updateRecordingTime();
    }

    /**
     * Only hides the countdown view. The pending message 5 stops on its own because callers clear
     * isCapturing first.
     */
    public synchronized void stopTimer() {
        this.mHandler.sendEmptyMessage(4);
    }

    // Shows the remaining time of a 30 second recording and stops the timer when it reaches zero.
    public synchronized void updateRecordingTime() {
        long now = SystemClock.uptimeMillis();
        long delta = now - this.mRecordingStartTime;
        // Aligns ticks to whole seconds after the start: at delta 12,300 ms the next update comes
        // 700 ms later.
        long nextUpdateDelay = 1000 - (delta % 1000);
        // Rounds the remaining time up: at delta 12,300 it gives (17,700+999)/1000 = 18, shown as
        // "00:18". At delta 29,500 it gives 1, and from 30,000 on it gives 0.
        long seconds = (Math.max(0L, 30000 - delta) + 999) / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long remainderMinutes = minutes - (60 * hours);
        long remainderSeconds = seconds - (60 * minutes);
        String secondsString = Long.toString(remainderSeconds);
        if (secondsString.length() < 2) {
            secondsString = "0" + secondsString;
        }
        String minutesString = Long.toString(remainderMinutes);
        if (minutesString.length() < 2) {
            minutesString = "0" + minutesString;
        }
        text = String.valueOf(minutesString) + ":" + secondsString;
        if (hours > 0) {
            String hoursString = Long.toString(hours);
            if (hoursString.length() < 2) {
                hoursString = "0" + hoursString;
            }
            text = String.valueOf(hoursString) + ":" + text;
        }
        this.mHandler.sendEmptyMessage(9);
        if (!this.mRecordingTimeCountsDown) {
            this.mRecordingTimeCountsDown = true;
        }
        // Reaching "00:00" clears isCapturing, so any later message 5 is ignored, and sends
        // message 4 to hide the view.
        if (text.equals("00:00")) {
            this.isCapturing = false;
            this.mHandler.sendEmptyMessage(4);
        } else {
            // Message 5 calls back into this method from the handler at the next whole second
            // while isCapturing is true, until capture ends or the count reaches zero.
            this.mHandler.sendEmptyMessageDelayed(5, nextUpdateDelay);
        }
    }

    /**
     * Decides whether the camera must first be switched to remote shooting before openConnection
     * can run. Each failed remote call or malformed reply only logs, leaving the screen without a
     * connection.
     */
    private void prepareOpenConnection() {
        Log.d(TAG, "prepareToOpenConection() exec");
        setProgressBarIndeterminateVisibility(true);
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    // Camera and AV-content method types are merged into mSupportedApiSet. A
                    // camera without the AV-content service just logs and continues with the
                    // camera list alone.
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.getCameraMethodTypes();
                    SonyCaptureVideo_New.this.loadSupportedApiList(replyJson);
                    try {
                        JSONObject replyJson2 = SonyCaptureVideo_New.this.mRemoteApi.getAvcontentMethodTypes();
                        SonyCaptureVideo_New.this.loadSupportedApiList(replyJson2);
                    } catch (IOException e) {
                        Log.d(SonyCaptureVideo_New.TAG, "AvContent is not support.");
                    }
                    ((V1GolfLib) SonyCaptureVideo_New.this.getApplication()).setSupportedApiList(SonyCaptureVideo_New.this.mSupportedApiSet);
                    if (!SonyCaptureVideo_New.this.isApiSupported("setCameraFunction")) {
                        SonyCaptureVideo_New.this.openConnection();
                        return;
                    }
                    Log.d(SonyCaptureVideo_New.TAG, "this device support set camera function");
                    if (!SonyCaptureVideo_New.this.isApiSupported("getEvent")) {
                        Log.e(SonyCaptureVideo_New.TAG, "this device is not support getEvent");
                        SonyCaptureVideo_New.this.openConnection();
                        return;
                    }
                    // The status is read from index 1 of the event result array; anything else
                    // there leaves cameraStatus null.
                    JSONObject replyJson3 = SonyCaptureVideo_New.this.mRemoteApi.getEvent(false);
                    JSONArray resultsObj = replyJson3.getJSONArray("result");
                    JSONObject cameraStatusObj = resultsObj.getJSONObject(1);
                    String cameraStatus = null;
                    String type = cameraStatusObj.getString("type");
                    if ("cameraStatus".equals(type)) {
                        cameraStatus = cameraStatusObj.getString("cameraStatus");
                    }
                    // A missing status is turned into an IOException so the outer catch logs it
                    // and openConnection is never called.
                    if (cameraStatus == null) {
                        throw new IOException();
                    }
                    // Any shooting-family status means the camera is already in remote shooting,
                    // so it connects straight away.
                    if (SonyCaptureVideo_New.isShootingStatus(cameraStatus)) {
                        Log.d(SonyCaptureVideo_New.TAG, "camera function is Remote Shooting.");
                        SonyCaptureVideo_New.this.openConnection();
                        return;
                    }
                    // switch the camera to remote shooting and connect once it reports IDLE
                    SonyCaptureVideo_New.this.startOpenConnectionAfterChangeCameraState();
                    // The listener setup is posted to the UI thread before this request is sent.
                    // Its IDLE event then calls openConnection, which swaps in the normal
                    // listener.
                    SonyCaptureVideo_New.this.mRemoteApi.setCameraFunction("Remote Shooting");
                } catch (IOException e2) {
                    Log.w(SonyCaptureVideo_New.TAG, "prepareOpenConnection: IOException: " + e2.getMessage());
                } catch (JSONException e3) {
                    Log.w(SonyCaptureVideo_New.TAG, "prepareOpenConnection: JSONException: " + e3.getMessage());
                }
            }
        };
        th.start();
    }

    /**
     * Membership test against the listed shooting and recording states; a status such as
     * "ContentsTransfer" returns false, which triggers the mode switch in prepareOpenConnection.
     */
    private static boolean isShootingStatus(String currentCameraStatus) {
        Set<String> shootingStateSet = new HashSet<>();
        shootingStateSet.add("IDLE");
        shootingStateSet.add("StillCapturing");
        shootingStateSet.add("StillSaving");
        shootingStateSet.add("MovieWaitRecStart");
        shootingStateSet.add("MovieRecording");
        shootingStateSet.add("MovieWaitRecStop");
        shootingStateSet.add("MovieSaving");
        shootingStateSet.add("IntervalWaitRecStart");
        shootingStateSet.add("IntervalRecording");
        shootingStateSet.add("IntervalWaitRecStop");
        shootingStateSet.add("AudioWaitRecStart");
        shootingStateSet.add("AudioRecording");
        shootingStateSet.add("AudioWaitRecStop");
        shootingStateSet.add("AudioSaving");
        return shootingStateSet.contains(currentCameraStatus);
    }

    /**
     * Runs on the UI thread and installs a temporary listener that calls openConnection on each
     * IDLE report. It then starts the observer so those status changes are polled at all.
     */
    private void startOpenConnectionAfterChangeCameraState() {
        Log.d(TAG, "startOpenConectiontAfterChangeCameraState() exec");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SonyCaptureVideo_New.this.mEventObserver.setEventChangeListener(new SimpleCameraEventObserver.ChangeListenerTmpl() {
                    @Override
                    public void onCameraStatusChanged(String status) {
                        Log.d(SonyCaptureVideo_New.TAG, "onCameraStatusChanged:" + status);
                        if ("IDLE".equals(status)) {
                            SonyCaptureVideo_New.this.openConnection();
                        }
                        SonyCaptureVideo_New.this.refreshUi();
                    }

                    @Override
                    public void onShootModeChanged(String shootMode) {
                        SonyCaptureVideo_New.this.refreshUi();
                    }

                    @Override
                    public void onStorageIdChanged(String storageId) {
                        SonyCaptureVideo_New.this.refreshUi();
                    }
                });
                SonyCaptureVideo_New.this.mEventObserver.start();
            }
        });
    }

    /**
     * Attaches the normal listener first, so events during setup reach refreshUi and the API-set
     * updates. The network steps then run on a worker thread.
     */
    private void openConnection() {
        this.mEventObserver.setEventChangeListener(this.mEventListener);
        Thread th = new Thread() {
            @Override
            public void run() {
                Log.d(SonyCaptureVideo_New.TAG, "openConnection(): exec.");
                try {
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.getAvailableApiList();
                    SonyCaptureVideo_New.this.loadAvailableCameraApiList(replyJson);
                    // Without getApplicationInfo, setup stops quietly and the progress spinner
                    // stays on.
                    if (!SonyCaptureVideo_New.this.isCameraApiAvailable("getApplicationInfo")) {
                        return;
                    }
                    Log.d(SonyCaptureVideo_New.TAG, "openConnection(): getApplicationInfo()");
                    JSONObject replyJson2 = SonyCaptureVideo_New.this.mRemoteApi.getApplicationInfo();
                    // A camera below major version 2, or one whose version can't be parsed, closes
                    // this screen through finish().
                    if (SonyCaptureVideo_New.this.isSupportedServerVersion(replyJson2)) {
                        if (SonyCaptureVideo_New.this.isCameraApiAvailable("startRecMode")) {
                            Log.d(SonyCaptureVideo_New.TAG, "openConnection(): startRecMode()");
                            SonyCaptureVideo_New.this.mRemoteApi.startRecMode();
                            // Entering rec mode changes which methods are callable, so the
                            // available list is fetched again before the checks below rely on it.
                            JSONObject replyJson3 = SonyCaptureVideo_New.this.mRemoteApi.getAvailableApiList();
                            SonyCaptureVideo_New.this.loadAvailableCameraApiList(replyJson3);
                        }
                        if (SonyCaptureVideo_New.this.isCameraApiAvailable("getEvent")) {
                            Log.d(SonyCaptureVideo_New.TAG, "openConnection(): EventObserver.start()");
                            SonyCaptureVideo_New.this.mEventObserver.start();
                        }
                        if (SonyCaptureVideo_New.this.isCameraApiAvailable("startLiveview")) {
                            Log.d(SonyCaptureVideo_New.TAG, "openConnection(): LiveviewSurface.start()");
                            SonyCaptureVideo_New.this.startLiveview();
                        }
                        // Visibility 8 is GONE. The quality and angle buttons are removed when the
                        // camera can't report their options, so their dialogs are never opened.
                        if (!SonyCaptureVideo_New.this.isCameraApiAvailable("getAvailableMovieQuality")) {
                            SonyCaptureVideo_New.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SonyCaptureVideo_New.this.mButtonQualityMode.setVisibility(8);
                                }
                            });
                        }
                        if (!SonyCaptureVideo_New.this.isCameraApiAvailable("getAvailableViewAngle")) {
                            SonyCaptureVideo_New.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SonyCaptureVideo_New.this.mButtonViewAngle.setVisibility(8);
                                }
                            });
                        }
                        Log.d(SonyCaptureVideo_New.TAG, "openConnection(): completed.");
                        return;
                    }
                    SonyCaptureVideo_New.this.finish();
                } catch (IOException e) {
                    Log.w(SonyCaptureVideo_New.TAG, "openConnection : IOException: " + e.getMessage());
                    // Turns the title-bar spinner off so a failed connection doesn't look like it
                    // is still loading.
                    DisplayHelper.setProgressIndicator(SonyCaptureVideo_New.this, false);
                }
            }
        };
        th.start();
    }

    /**
     * Import begins by asking the camera to switch into content transfer. The content screen opens
     * only when the observer reports the new status, not when the request returns.
     */
    private void prepareToImport() {
        Log.d(TAG, "prepareToImport() exec");
        // Set before anything else so a pause during the hand-off doesn't switch Wi-Fi back.
        this.importingFlag = true;
        this.dialog = new ProgressDialog(this);
        this.dialog.setMessage(getString(R.string.sony_connect_loading));
        this.dialog.setCancelable(true);
        // Cancelling the wait closes this screen entirely rather than returning to capture.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                SonyCaptureVideo_New.this.finish();
            }
        });
        try {
            this.dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    // The transfer listener is attached on this thread before the request is sent,
                    // so the status change can't arrive unobserved.
                    SonyCaptureVideo_New.this.moveToImmport();
                    Log.d(SonyCaptureVideo_New.TAG, "call setCameraFunction");
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.setCameraFunction("Contents Transfer");
                    // On an error reply the normal listener is restored and the dialog is cleared,
                    // leaving capture usable.
                    if (SimpleRemoteApi.isErrorReply(replyJson)) {
                        SonyCaptureVideo_New.this.mEventObserver.setEventChangeListener(SonyCaptureVideo_New.this.mEventListener);
                        SonyCaptureVideo_New.this.runOnUiThread(SonyCaptureVideo_New.this::endImport);
                    }
                } catch (IOException e2) {
                    Log.w(SonyCaptureVideo_New.TAG, "prepareToImport: IOException: " + e2.getMessage());
                    // After a network failure only the dialog and flag are reset; the transfer
                    // listener installed above stays attached.
                    SonyCaptureVideo_New.this.runOnUiThread(SonyCaptureVideo_New.this::endImport);
                }
            }
        };
        th.start();
    }

    /**
     * Resets the import state; dismissing the dialog is wrapped because the window may already be
     * gone.
     */
    private void endImport() {
        this.importingFlag = false;
        try {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Installs the listener that opens the content screen on "ContentsTransfer". It also replaces
     * the normal listener, so refreshUi stops running until another listener is set.
     */
    private void moveToImmport() {
        Log.d(TAG, "moveToDateListAfterChangeCameraState() exec");
        this.mEventObserver.setEventChangeListener(new SimpleCameraEventObserver.ChangeListenerTmpl() {
            @Override
            public void onCameraStatusChanged(String status) {
                Log.d(SonyCaptureVideo_New.TAG, "onCameraStatusChanged:" + status);
                if ("ContentsTransfer".equals(status)) {
                    Intent lIntent = new Intent(SonyCaptureVideo_New.this.getApplicationContext(), SonyContentActivity_New.class);
                    // The saved network id travels on, so the content screen can restore Wi-Fi
                    // itself.
                    lIntent.putExtra("last_wifi", SonyCaptureVideo_New.this.last_wifi);
                    SonyCaptureVideo_New.this.startActivity(lIntent);
                }
            }

            @Override
            public void onShootModeChanged(String shootMode) {
            }
        });
    }

    /**
     * Undoes openConnection: it stops the local stream, asks the camera to stop liveview, stops
     * event polling and leaves rec mode if the camera allows it.
     */
    private void closeConnection() {
        Log.d(TAG, "closeConnection(): exec.");
        Log.d(TAG, "closeConnection(): LiveviewSurface.stop()");
        if (this.mLiveviewSurface != null) {
            this.mLiveviewSurface.stop();
            // Nulling the surface makes pending liveview callbacks and onApiListModified skip
            // restarting the stream while paused.
            this.mLiveviewSurface = null;
            stopLiveview();
        }
        Log.d(TAG, "closeConnection(): EventObserver.release()");
        // After release, the observer delivers no more events until onResume activates it again.
        this.mEventObserver.release();
        // Checked against the last available list; the request runs on its own thread and failures
        // are only logged.
        if (isCameraApiAvailable("stopRecMode")) {
            Thread th = new Thread() {
                @Override
                public void run() {
                    Log.d(SonyCaptureVideo_New.TAG, "closeConnection(): stopRecMode()");
                    try {
                        SonyCaptureVideo_New.this.mRemoteApi.stopRecMode();
                    } catch (IOException e) {
                        Log.w(SonyCaptureVideo_New.TAG, "closeConnection: IOException: " + e.getMessage());
                    }
                }
            };
            th.start();
        }
        Log.d(TAG, "closeConnection(): completed.");
    }

    /**
     * Holds the activity weakly so delayed countdown messages don't keep a finished activity
     * alive; get() can therefore return null.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<SonyCaptureVideo_New> mTarget;

        MainHandler(SonyCaptureVideo_New target) {
            this.mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            SonyCaptureVideo_New sonyCaptureVideo_New = this.mTarget.get();
            switch (msg.what) {
                // Message 4 hides the countdown; the try absorbs a null target.
                case 4:
                    try {
                        sonyCaptureVideo_New.mRecordingTimeView.setVisibility(8);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                // Message 5 is the countdown tick and reruns updateRecordingTime only while a
                // recording is marked active.
                case 5:
                    if (sonyCaptureVideo_New != null && sonyCaptureVideo_New.isCapturing.booleanValue()) {
                        try {
                            sonyCaptureVideo_New.updateRecordingTime();
                            return;
                        } catch (Exception e2) {
                            return;
                        }
                    }
                    return;
                default:
                    switch (msg.what) {
                        case 8:
                            // Message 8 makes the countdown view visible (0 is VISIBLE).
                            sonyCaptureVideo_New.mRecordingTimeView.setVisibility(0);
                            return;
                        case 9:
                            // Message 9 shows the text most recently built by updateRecordingTime.
                            sonyCaptureVideo_New.mRecordingTimeView.setText(SonyCaptureVideo_New.text);
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * Rebuilds button states from the observer's last status, shoot mode and storage id. It is
     * called from event listeners and writes to views, so it relies on those events arriving on
     * the UI thread.
     */
    private void refreshUi() {
        String cameraStatus = this.mEventObserver.getCameraStatus();
        String shootMode = this.mEventObserver.getShootMode();
        // Recording enables Stop, and IDLE in movie mode enables Capture; any other combination,
        // such as still mode, disables the button.
        if ("MovieRecording".equals(cameraStatus)) {
            this.mButtonRecStartStop.setEnabled(true);
            this.mButtonRecStartStop.setText(R.string.stop);
        } else if ("IDLE".equals(cameraStatus) && "movie".equals(shootMode)) {
            this.mButtonRecStartStop.setEnabled(true);
            this.mButtonRecStartStop.setText(R.string.capture);
        } else {
            this.mButtonRecStartStop.setEnabled(false);
        }
        // The import button is touched only when all three content-listing methods are supported.
        // A null storage id leaves it as it was, while "No Media" disables it.
        if (isApiSupported("getContentList") && isApiSupported("getSchemeList") && isApiSupported("getSourceList")) {
            String currentStorage = this.mEventObserver.getStorageId();
            if (currentStorage == null) {
                Log.d(TAG, "not update ContentsList button ");
            } else if ("No Media".equals(currentStorage)) {
                this.mButtonImport.setEnabled(false);
            } else {
                this.mButtonImport.setEnabled(true);
            }
        }
    }

    /**
     * The set is cleared before parsing, so a malformed reply leaves it empty or partly filled
     * rather than stale. The names sit in the first array of "result".
     */
    private void loadAvailableCameraApiList(JSONObject replyJson) {
        synchronized (this.mAvailableCameraApiSet) {
            this.mAvailableCameraApiSet.clear();
            try {
                JSONArray resultArrayJson = replyJson.getJSONArray("result").getJSONArray(0);
                for (int i = 0; i < resultArrayJson.length(); i++) {
                    this.mAvailableCameraApiSet.add(resultArrayJson.getString(i));
                }
            } catch (JSONException e) {
                Log.w(TAG, "loadAvailableCameraApiList: JSON format error.");
            }
        }
    }

    /**
     * Each entry of "results" is an array whose first string is a method name. The set isn't
     * cleared, so calling this for both service replies accumulates them.
     */
    private void loadSupportedApiList(JSONObject replyJson) {
        synchronized (this.mSupportedApiSet) {
            try {
                JSONArray resultsObj = replyJson.getJSONArray("results");
                for (int i = 0; i < resultsObj.length(); i++) {
                    this.mSupportedApiSet.add(resultsObj.getJSONArray(i).getString(0));
                }
            } catch (JSONException e) {
                Log.w(TAG, "loadSupportedApiList: JSON format error.");
            }
        }
    }

    /**
     * Locking here pairs with the writers, which fill the set on worker threads.
     */
    private boolean isCameraApiAvailable(String apiName) {
        boolean isAvailable;
        synchronized (this.mAvailableCameraApiSet) {
            isAvailable = this.mAvailableCameraApiSet.contains(apiName);
        }
        return isAvailable;
    }

    private boolean isApiSupported(String apiName) {
        boolean isSupported;
        synchronized (this.mSupportedApiSet) {
            isSupported = this.mSupportedApiSet.contains(apiName);
        }
        return isSupported;
    }

    // Requires a server major version of at least 2.
    private boolean isSupportedServerVersion(JSONObject replyJson) {
        try {
            // The version string is the second result element: "2.1.4" splits on dots to major 2
            // and passes, "1.0" fails, and a non-numeric major is caught as NumberFormatException
            // and fails.
            String version = replyJson.getJSONArray("result").getString(1);
            int major = Integer.valueOf(version.split("\\.")[0]).intValue();
            if (2 <= major) {
                return true;
            }
        } catch (JSONException e) {
            Log.w(TAG, "isSupportedServerVersion: JSON format error.");
        } catch (NumberFormatException e2) {
            Log.w(TAG, "isSupportedServerVersion: Number format error.");
        }
        return false;
    }

    /**
     * Fetches the current quality and the choices off the UI thread, then builds the picker on it.
     * The reply is read as result[0] for the current value and result[1] for the list.
     */
    private void prepareQualityModeDialog() {
        Thread th = new Thread() {
            @Override
            public void run() {
                Log.d(SonyCaptureVideo_New.TAG, "prepareQualityModeDialog(): exec.");
                try {
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.getAvailableMovieQuality();
                    JSONArray resultArrayJson = replyJson.getJSONArray("result");
                    final String currentMode = resultArrayJson.getString(0);
                    Log.d(SonyCaptureVideo_New.TAG, currentMode);
                    JSONArray availableModesJson = resultArrayJson.getJSONArray(1);
                    final List<String> availableModes = new ArrayList<>();
                    Log.d(SonyCaptureVideo_New.TAG, new StringBuilder().append(availableModesJson.length()).toString());
                    for (int i = 0; i < availableModesJson.length(); i++) {
                        String mode = availableModesJson.getString(i);
                        Log.d(SonyCaptureVideo_New.TAG, mode);
                        availableModes.add(mode);
                    }
                    SonyCaptureVideo_New.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Picks the index of the current value, or the last match if it
                            // repeats: for ["A","B","C"] with current "B" it gives 1. A current
                            // value missing from the list falls back to 0.
                            int defaultIndex = 0;
                            for (int i2 = 0; i2 < availableModes.size(); i2++) {
                                if (((String) availableModes.get(i2)).equals(currentMode)) {
                                    defaultIndex = i2;
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(SonyCaptureVideo_New.this);
                            builder.setTitle(SonyCaptureVideo_New.this.getString(R.string.sony_capture_quality_desc));
                            builder.setNegativeButton(SonyCaptureVideo_New.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            // Each tap sends the new value to the camera at once; the OK button
                            // only closes the dialog.
                            builder.setSingleChoiceItems((CharSequence[]) availableModes.toArray(new String[availableModes.size()]), defaultIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    Log.d(SonyCaptureVideo_New.TAG, (String) availableModes.get(item));
                                    SonyCaptureVideo_New.this.setMovieQuality((String) availableModes.get(item));
                                }
                            });
                            AlertDialog alert = builder.create();
                            try {
                                // Skips showing when the activity is finishing, since the reply
                                // can arrive after the user left; any show failure is swallowed.
                                if (!SonyCaptureVideo_New.this.isFinishing()) {
                                    alert.show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.w(SonyCaptureVideo_New.TAG, "prepareShootModeRadioButtons: IOException: " + e.getMessage());
                } catch (JSONException e2) {
                    Log.w(SonyCaptureVideo_New.TAG, "prepareShootModeRadioButtons: JSON format error.");
                }
            }
        };
        th.start();
    }

    /**
     * Result code 0 means the camera accepted the value; other codes are only logged and the UI
     * isn't reverted.
     */
    private void setMovieQuality(final String item) {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.setMovieQuality(item);
                    int resultCode = replyJson.getJSONArray("result").getInt(0);
                    if (resultCode == 0) {
                        Log.v(SonyCaptureVideo_New.TAG, "setShootMode: success.");
                    } else {
                        Log.w(SonyCaptureVideo_New.TAG, "setShootMode: error: " + resultCode);
                    }
                } catch (IOException e) {
                    Log.w(SonyCaptureVideo_New.TAG, "setShootMode: IOException: " + e.getMessage());
                } catch (JSONException e2) {
                    Log.w(SonyCaptureVideo_New.TAG, "setShootMode: JSON format error.");
                }
            }
        };
        th.start();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the import dialog so it isn't left attached to the destroyed activity's
        // window.
        try {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Same flow as the quality dialog, using the view-angle methods; defaultIndex and the tap
     * behaviour follow the same rules.
     */
    private void prepareViewAngleDialog() {
        Thread th = new Thread() {
            @Override
            public void run() {
                Log.d(SonyCaptureVideo_New.TAG, "prepareQualityModeDialog(): exec.");
                try {
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.getAvailableViewAngle();
                    JSONArray resultArrayJson = replyJson.getJSONArray("result");
                    final String currentMode = resultArrayJson.getString(0);
                    Log.d(SonyCaptureVideo_New.TAG, currentMode);
                    JSONArray availableModesJson = resultArrayJson.getJSONArray(1);
                    final List<String> availableModes = new ArrayList<>();
                    Log.d(SonyCaptureVideo_New.TAG, new StringBuilder().append(availableModesJson.length()).toString());
                    for (int i = 0; i < availableModesJson.length(); i++) {
                        String mode = availableModesJson.getString(i);
                        Log.d(SonyCaptureVideo_New.TAG, mode);
                        availableModes.add(mode);
                    }
                    SonyCaptureVideo_New.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int defaultIndex = 0;
                            for (int i2 = 0; i2 < availableModes.size(); i2++) {
                                if (((String) availableModes.get(i2)).equals(currentMode)) {
                                    defaultIndex = i2;
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(SonyCaptureVideo_New.this);
                            builder.setTitle(SonyCaptureVideo_New.this.getString(R.string.sony_capture_angle_desc));
                            builder.setNegativeButton(SonyCaptureVideo_New.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.setSingleChoiceItems((CharSequence[]) availableModes.toArray(new String[availableModes.size()]), defaultIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    Log.d(SonyCaptureVideo_New.TAG, (String) availableModes.get(item));
                                    SonyCaptureVideo_New.this.setViewAngle((String) availableModes.get(item));
                                }
                            });
                            AlertDialog alert = builder.create();
                            try {
                                if (!SonyCaptureVideo_New.this.isFinishing()) {
                                    alert.show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.w(SonyCaptureVideo_New.TAG, "prepareShootModeRadioButtons: IOException: " + e.getMessage());
                } catch (JSONException e2) {
                    Log.w(SonyCaptureVideo_New.TAG, "prepareShootModeRadioButtons: JSON format error.");
                }
            }
        };
        th.start();
    }

    /**
     * Same handling as setMovieQuality: code 0 logs success, and anything else is logged without
     * changing the UI.
     */
    private void setViewAngle(final String item) {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.setViewAngle(item);
                    int resultCode = replyJson.getJSONArray("result").getInt(0);
                    if (resultCode == 0) {
                        Log.v(SonyCaptureVideo_New.TAG, "setShootMode: success.");
                    } else {
                        Log.w(SonyCaptureVideo_New.TAG, "setShootMode: error: " + resultCode);
                    }
                } catch (IOException e) {
                    Log.w(SonyCaptureVideo_New.TAG, "setShootMode: IOException: " + e.getMessage());
                } catch (JSONException e2) {
                    Log.w(SonyCaptureVideo_New.TAG, "setShootMode: JSON format error.");
                }
            }
        };
        th.start();
    }

    /**
     * Starts recording on the camera and, only on result code 0, starts the local 30 second
     * countdown.
     */
    private void startMovieRec() {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    Log.d(SonyCaptureVideo_New.TAG, "startMovieRec: exec.");
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.startMovieRec();
                    int resultCode = replyJson.getJSONArray("result").getInt(0);
                    if (resultCode == 0) {
                        // isCapturing must be true before startTimer, or MainHandler would drop
                        // the first tick and the countdown would freeze.
                        SonyCaptureVideo_New.this.isCapturing = true;
                        SonyCaptureVideo_New.this.startTimer();
                    } else {
                        Log.w(SonyCaptureVideo_New.TAG, "startMovieRec: error: " + resultCode);
                    }
                } catch (IOException e) {
                    Log.w(SonyCaptureVideo_New.TAG, "startMovieRec: IOException: " + e.getMessage());
                } catch (JSONException e2) {
                    Log.w(SonyCaptureVideo_New.TAG, "startMovieRec: JSON format error.");
                }
            }
        };
        th.start();
    }

    /**
     * Stops recording on the camera, then clears the capture flag and hides the countdown.
     */
    private void stopMovieRec() {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    Log.d(SonyCaptureVideo_New.TAG, "stopMovieRec: exec.");
                    JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.stopMovieRec();
                    JSONArray resultArrayJson = replyJson.getJSONArray("result");
                    String result = resultArrayJson.getString(0);
                    // Any non-null first result counts as success; a failed call reaches the catch
                    // blocks, and the countdown keeps running.
                    if (result != null) {
                        SonyCaptureVideo_New.this.isCapturing = false;
                        SonyCaptureVideo_New.this.stopTimer();
                    } else {
                        Log.w(SonyCaptureVideo_New.TAG, "stopMovieRec: error");
                    }
                } catch (IOException e) {
                    Log.w(SonyCaptureVideo_New.TAG, "stopMovieRec: IOException: " + e.getMessage());
                } catch (JSONException e2) {
                    Log.w(SonyCaptureVideo_New.TAG, "stopMovieRec: JSON format error.");
                }
            }
        };
        th.start();
    }

    /**
     * Requires the surface found in onResume; when paused it only logs. The camera is asked for a
     * stream URL, which the surface then plays.
     */
    private void startLiveview() {
        if (this.mLiveviewSurface == null) {
            Log.w(TAG, "startLiveview mLiveviewSurface is null.");
        } else {
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject replyJson = SonyCaptureVideo_New.this.mRemoteApi.startLiveview();
                        if (!SimpleRemoteApi.isErrorReply(replyJson)) {
                            JSONArray resultsObj = replyJson.getJSONArray("result");
                            // The stream URL is taken from the first result element; an empty
                            // result leaves the preview off and the spinner showing.
                            if (1 <= resultsObj.length()) {
                                final String liveviewUrl = resultsObj.getString(0);
                                SonyCaptureVideo_New.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because closeConnection
                                        // may have cleared the surface while the request was in
                                        // flight.
                                        if (SonyCaptureVideo_New.this.mLiveviewSurface != null) {
                                            SonyCaptureVideo_New.this.mLiveviewSurface.start(liveviewUrl, new SimpleStreamSurfaceView.StreamErrorListener() {
                                                @Override
                                                public void onError(SimpleStreamSurfaceView.StreamErrorListener.StreamErrorReason reason) {
                                                    // A stream error asks the camera to stop liveview;
                                                    // onApiListModified can start it again later.
                                                    SonyCaptureVideo_New.this.stopLiveview();
                                                }
                                            });
                                            // This turns off the spinner shown by
                                            // prepareOpenConnection, so it goes away only once a
                                            // stream has started.
                                            SonyCaptureVideo_New.this.setProgressBarIndeterminateVisibility(false);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (IOException e) {
                        Log.w(SonyCaptureVideo_New.TAG, "startLiveview IOException: " + e.getMessage());
                    } catch (JSONException e2) {
                        Log.w(SonyCaptureVideo_New.TAG, "startLiveview JSONException: " + e2.getMessage());
                    }
                }
            };
            th.start();
        }
    }

    /**
     * Like every remote call in this class, it runs on a worker thread; failures are only logged.
     */
    private void stopLiveview() {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    SonyCaptureVideo_New.this.mRemoteApi.stopLiveview();
                } catch (IOException e) {
                    Log.w(SonyCaptureVideo_New.TAG, "stopLiveview IOException: " + e.getMessage());
                }
            }
        };
        th.start();
    }
}
