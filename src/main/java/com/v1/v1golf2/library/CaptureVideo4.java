/*
 * Drives a single recording session, from camera preview to saved clip. onResume opens the camera
 * and surfaceCreated supplies the preview surface; whichever comes second starts the preview, and
 * onPause releases everything. Three flags decide what the record button does: mSaving, mRecording
 * and mCountingDown. MainHandler delivers one-second ticks for both the countdown and the
 * recording clock. SaveVideo makes the thumbnail and the library row on a background thread before
 * openVideo hands the file on. The static helpers openVideo, makeThumbnail and addVideo take their
 * context or screen as a parameter and use no instance state.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The in-app camera: preview, record and stop with MediaRecorder, an optional self-timer before
 * recording and the recording time limit (pref recording_time, 0 = no limit). The clip is saved in
 * the movie directory, added to the library as a "Captured" swing, then opened in TrimVideo, or
 * in AnalyzeActivity when skip trim is set.
 */
public class CaptureVideo4 extends BaseActivity_Plain implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener {

	private static final String TAG = "V1";
	/**
	 * Message codes for mHandler: 5 is the recording clock tick and 6 the countdown tick. They
	 * must differ, because each is removed by its code alone.
	 */
	private static final int UPDATE_RECORD_TIME = 5;
	private static final int UPDATE_TIMER_TIME = 6;
	/** Self-timer steps, in seconds, that the timer button cycles through. */
	private static final int[] TIMER_STEPS = {0, 3, 5, 10};

	SharedPreferences app_preferences = null;
	/**
	 * Null while the camera is closed or when opening failed. openCamera sets it and releaseCamera
	 * clears it.
	 */
	private Camera mCamera;
	private MediaRecorder mMediaRecorder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. The preview and the recorder attach
	 * to it only when it is non-null.
	 */
	private SurfaceHolder mSurfaceHolder;
	private MediaActionSound mSound;
	private MyOrientationEventListener mOrientationListener;
	/**
	 * Last device orientation in degrees after TrimVideo.roundOrientation, 0 until the listener
	 * first reports. getRecordingRotation adds the camera mount angle to it.
	 */
	private int mOrientation = 0;

	private RotateButton mRecordRect, mTimerRect, mSettingsRect;
	private RotateNote mNoteRect;
	private RotateProgress mProgressRect;
	private RotateRecordingTime mRecordingTimeRect;
	private RotateTimerTime mTimerTimeRect;
	private ImageButton mRecordButton;
	private Button mTimerButton;
	private TextView mRecordingTimeView, mTimerTimeView;

	/**
	 * mRecording is true between a successful start and stopRecording, mCountingDown while the
	 * self-timer runs, and mSaving while SaveVideo runs. sonyCamApp is copied from the launch
	 * intent and passed on to the next screen.
	 */
	private boolean mRecording = false, mCountingDown = false, mSaving = false, sonyCamApp = false;
	/**
	 * SystemClock.uptimeMillis at the start of recording, the base for the on-screen clock.
	 */
	private long mRecordingStartTime;
	/** Recording time limit in ms from pref recording_time; 0 means no limit. */
	private int mMaxDuration;
	/**
	 * mTimerSeconds is the chosen step from TIMER_STEPS; mTimerRemaining is the number of seconds
	 * still to count down.
	 */
	private int mTimerSeconds, mTimerRemaining;
	/**
	 * File name only, without a directory. It is joined to the movie directory by plain
	 * concatenation when writing, deleting or saving.
	 */
	private String mVideoFilename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen, with the screen kept on so it does not sleep during a long take.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The screen stays landscape; the Rotate* overlays turn with the device instead.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_camera);

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// When launched without extras, sonyCamApp stays false.
		if (getIntent().getExtras() != null) {
			sonyCamApp = getIntent().getExtras().getBoolean("fromSonyCamApp", false);
		}
		// The last timer is kept only when "remember timer" is on.
		mTimerSeconds = app_preferences.getBoolean("remembertimer", false) ? app_preferences.getInt("capture_timer", 0) : 0;

		SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
		preview.getHolder().addCallback(this);
		preview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// touch to focus
				if (event.getAction() == MotionEvent.ACTION_UP && mCamera != null) {
					// Cameras without autofocus throw here; the touch is still consumed.
					try {
						mCamera.autoFocus(null);
					} catch (RuntimeException e) {
						Log.d(TAG, "autofocus not available");
					}
				}
				return true;
			}
		});

		mRecordRect = (RotateButton) findViewById(R.id.record_button_rect);
		mTimerRect = (RotateButton) findViewById(R.id.timer_button_rect);
		mSettingsRect = (RotateButton) findViewById(R.id.settings_button_rect);
		mNoteRect = (RotateNote) findViewById(R.id.note_rect);
		mProgressRect = (RotateProgress) findViewById(R.id.progress_rect);
		mRecordingTimeRect = (RotateRecordingTime) findViewById(R.id.recording_time_rect);
		mTimerTimeRect = (RotateTimerTime) findViewById(R.id.timer_time_rect);
		mRecordingTimeView = (TextView) findViewById(R.id.recording_time);
		mTimerTimeView = (TextView) findViewById(R.id.timer_time);

		mRecordButton = (ImageButton) findViewById(R.id.record_button);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in this order: a clip being saved blocks the button, a recording
				// stops and moves on, a countdown is cancelled, a set timer starts counting. Only
				// if none of these applies does recording start at once.
				if (mSaving) {
					return;
				}
				if (mRecording) {
					stopRecording(true);
				} else if (mCountingDown) {
					// a second press cancels the self-timer
					cancelCountdown();
				} else if (mTimerSeconds > 0) {
					startCountdown();
				} else {
					startRecording();
				}
			}
		});

		mTimerButton = (Button) findViewById(R.id.timer_button);
		updateTimerButton();
		mTimerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to the step after the current one and wraps. 5 is index 2, so the next
				// step is 10. 10 is index 3, and (3 + 1) % 4 = 0 goes back to off. A stored value
				// not in the list, such as 7, leaves next at 0 and turns the timer off.
				int next = 0;
				for (int i = 0; i < TIMER_STEPS.length; i++) {
					if (TIMER_STEPS[i] == mTimerSeconds) {
						next = (i + 1) % TIMER_STEPS.length;
					}
				}
				mTimerSeconds = TIMER_STEPS[next];
				// Stored only when remember timer is on, matching how onCreate restores it.
				if (app_preferences.getBoolean("remembertimer", false)) {
					app_preferences.edit().putInt("capture_timer", mTimerSeconds).commit();
				}
				updateTimerButton();
			}
		});

		Button settingsButton = (Button) findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Settings changes reach this screen through onResume, which runs again when
				// CaptureSettings closes.
				startActivity(new Intent(CaptureVideo4.this, CaptureSettings.class));
			}
		});

		// Created once here and freed in onDestroy. The listener is switched on only between
		// onResume and onPause.
		mSound = new MediaActionSound();
		mOrientationListener = new MyOrientationEventListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read here so changes made in the settings popup apply when it closes.
		mMaxDuration = Integer.parseInt(app_preferences.getString("recording_time", "30000"));
		mNoteRect.setVisibility(app_preferences.getBoolean("capturenotify", true) ? View.VISIBLE : View.GONE);
		mOrientationListener.enable();
		openCamera();
	}

	@Override
	protected void onPause() {
		// The countdown is cancelled first so that no pending tick can start a recording after the
		// camera is released. The recorder is stopped before releaseCamera because it still holds
		// the camera.
		if (mCountingDown) {
			cancelCountdown();
		}
		// A clip being recorded is kept, without moving on to trim or analysis.
		if (mRecording) {
			stopRecording(false);
		}
		mOrientationListener.disable();
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops any tick still queued so nothing runs against the destroyed screen.
		mHandler.removeCallbacksAndMessages(null);
		mSound.release();
		super.onDestroy();
	}

	private void openCamera() {
		if (mCamera != null) {
			return;
		}
		try {
			// Camera.open takes the first back-facing camera. It throws when the camera is busy or
			// unavailable and returns null when there is no back-facing camera; both cases end in
			// the error dialog.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			// The dialog cannot be cancelled; the only way out is OK, which finishes the activity.
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.camera_error).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).show();
			return;
		}
		// If the surface already exists the preview starts now; otherwise surfaceCreated starts
		// it.
		if (mSurfaceHolder != null) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			// A failure is only logged, and the screen stays without a preview.
			Log.e(TAG, "preview failed: " + e);
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Set to null so a later openCamera opens the camera again.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		// The preview is left alone while recording; stopRecording and releaseCamera deal with the
		// camera in that case.
		if (mCamera != null && !mRecording) {
			mCamera.stopPreview();
		}
	}

	private void updateTimerButton() {
		if (mTimerSeconds == 0) {
			mTimerButton.setText(R.string.capture_timer_off);
		} else {
			mTimerButton.setText(getString(R.string.capture_timer_seconds, mTimerSeconds));
		}
	}

	/**
	 * Example with a 3 s timer: 3 is shown now, the ticks at 1 s and 2 s show 2 and 1, and the
	 * tick at 3 s reaches 0 and starts recording.
	 */
	private void startCountdown() {
		mCountingDown = true;
		mTimerRemaining = mTimerSeconds;
		mTimerTimeView.setText(Integer.toString(mTimerRemaining));
		mTimerTimeRect.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessageDelayed(UPDATE_TIMER_TIME, 1000);
	}

	private void cancelCountdown() {
		mCountingDown = false;
		// The cleared flag makes the handler ignore a tick already being delivered; removeMessages
		// drops the one still queued.
		mHandler.removeMessages(UPDATE_TIMER_TIME);
		mTimerTimeRect.setVisibility(View.GONE);
	}

	// called once a second while the self-timer runs
	private void updateTimerTime() {
		mTimerRemaining--;
		if (mTimerRemaining <= 0) {
			// The countdown is closed before startRecording, so mCountingDown is false whether or
			// not the recording starts.
			cancelCountdown();
			startRecording();
		} else {
			mTimerTimeView.setText(Integer.toString(mTimerRemaining));
			mHandler.sendEmptyMessageDelayed(UPDATE_TIMER_TIME, 1000);
		}
	}

	private void startRecording() {
		// Without a camera the button does nothing, for example while the error dialog is up.
		if (mCamera == null) {
			return;
		}
		File movieDir = new File(StorageManager.getMovieDirectory(this));
		// mkdirs returns false when the directory already exists; the result is not needed.
		movieDir.mkdirs();
		mVideoFilename = Utils.generateVideoFilenameFromTime(0, null) + ".mp4";
		String path = StorageManager.getMovieDirectory(this) + mVideoFilename;

		try {
			// The camera must be unlocked before MediaRecorder.setCamera, and releaseMediaRecorder
			// locks it again. The setters follow the MediaRecorder order: sources, then format and
			// encoders, then output file, then prepare and start.
			mCamera.unlock();
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setCamera(mCamera);
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// QUALITY_HIGH for camera 0 sets the format, encoders, size and bit rates in one call.
			// Without that profile, only MPEG-4 with H.264 and AAC is set, and the recorder's
			// defaults cover the rest.
			if (CamcorderProfile.hasProfile(0, CamcorderProfile.QUALITY_HIGH)) {
				mMediaRecorder.setProfile(CamcorderProfile.get(0, CamcorderProfile.QUALITY_HIGH));
			} else {
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			mMediaRecorder.setOutputFile(path);
			// With a limit, the recorder stops itself and reports through onInfo;
			// updateRecordingTime also stops at the limit.
			if (mMaxDuration > 0) {
				mMediaRecorder.setMaxDuration(mMaxDuration);
			}
			mMediaRecorder.setOnInfoListener(this);
			if (mSurfaceHolder != null) {
				mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			}
			// Tags the file with the rotation instead of turning the frames; players apply the tag
			// on playback.
			mMediaRecorder.setOrientationHint(getRecordingRotation());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "could not start recording: " + e);
			// On any failure the recorder is released, which relocks the camera, and the partial
			// file is removed. mRecording stays false, so the UI is untouched.
			releaseMediaRecorder();
			new File(path).delete();
			Toast.makeText(getApplicationContext(), getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
			return;
		}

		mRecording = true;
		if (Utils.doSound(this)) {
			mSound.play(MediaActionSound.START_VIDEO_RECORDING);
		}
		mRecordButton.setImageResource(R.drawable.btn_ic_video_record_stop);
		mTimerRect.setVisibility(View.GONE);
		mSettingsRect.setVisibility(View.GONE);
		mNoteRect.setVisibility(View.GONE);
		// Taken after the recorder is running, so the clock does not count setup time.
		mRecordingStartTime = SystemClock.uptimeMillis();
		mRecordingTimeRect.setVisibility(View.VISIBLE);
		// Draws the clock now; later draws come from UPDATE_RECORD_TIME ticks.
		updateRecordingTime();
	}

	/**
	 * Stops the recorder and keeps the clip; moveOn then opens it in trim or analysis. A clip the
	 * recorder could not finish (stop throws when nothing was recorded) is deleted.
	 */
	private void stopRecording(boolean moveOn) {
		// The UI goes back to idle first, so it is reset even when stop fails.
		mRecording = false;
		mHandler.removeMessages(UPDATE_RECORD_TIME);
		mRecordingTimeRect.setVisibility(View.GONE);
		mRecordButton.setImageResource(R.drawable.btn_ic_video_record);
		mTimerRect.setVisibility(View.VISIBLE);
		mSettingsRect.setVisibility(View.VISIBLE);

		boolean saved = true;
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			saved = false;
		}
		// Released whether or not stop worked, which also relocks the camera for the preview.
		releaseMediaRecorder();
		if (Utils.doSound(this)) {
			mSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
		}

		if (!saved) {
			new File(StorageManager.getMovieDirectory(this) + mVideoFilename).delete();
			Toast.makeText(getApplicationContext(), getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
			return;
		}
		// Runs only for a clip that stopped cleanly. With moveOn false, as from onPause, the clip
		// is saved to the library without opening another screen.
		new SaveVideo(moveOn).execute(mVideoFilename);
	}

	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		// Locked again only while the camera is still open; after releaseCamera there is nothing
		// to lock.
		if (mCamera != null) {
			mCamera.lock();
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// The mRecording check keeps a stop already made by updateRecordingTime from running
		// twice.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mRecording) {
			stopRecording(true);
		}
	}

	/**
	 * Shows the time recorded, or the time left when there is a limit; stops the recording when
	 * the limit is reached.
	 */
	private void updateRecordingTime() {
		// Example with a 30000 ms limit at delta 1200: (30000 - 1200 + 999) / 1000 = 29, shown as
		// 00:29. With no limit at delta 75300, 75 s is shown as 01:15.
		long delta = SystemClock.uptimeMillis() - mRecordingStartTime;
		long shown;
		if (mMaxDuration > 0) {
			if (delta >= mMaxDuration) {
				stopRecording(true);
				return;
			}
			// time left, rounded up
			shown = (mMaxDuration - delta + 999) / 1000;
		} else {
			shown = delta / 1000;
		}
		mRecordingTimeView.setText(String.format(Locale.US, "%02d:%02d", shown / 60, shown % 60));
		// The next tick is timed to the next whole second since the start: at delta 1200 it waits
		// 800 ms.
		mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000 - (delta % 1000));
	}

	/** The rotation the clip is tagged with, from the device orientation and the camera mount. */
	private int getRecordingRotation() {
		// With no camera listed, only the device orientation is used.
		if (Camera.getNumberOfCameras() == 0) {
			return mOrientation;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		// Example: a sensor mounted at 90 with the device at 270 gives (90 + 270) % 360 = 0.
		return (info.orientation + mOrientation) % 360;
	}

	/** Makes the thumbnail and the library row off the UI thread, then moves on. */
	private class SaveVideo extends AsyncTask<String, Void, String> {
		private final boolean moveOn;

		SaveVideo(boolean moveOn) {
			this.moveOn = moveOn;
		}

		@Override
		protected void onPreExecute() {
			// mSaving keeps the record button inert until onPostExecute.
			mSaving = true;
			mProgressRect.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... fileName) {
			makeThumbnail(CaptureVideo4.this, fileName[0]);
			// Swing type 2, label Captured, and orientation 4 when invert_capture is on, else 0.
			// This is the same value openVideo sends as TrimOrientation.
			addVideo(CaptureVideo4.this, fileName[0], R.string.captured_video, 2, "Captured",
					app_preferences.getBoolean("invert_capture", false) ? 4 : 0);
			return fileName[0];
		}

		@Override
		protected void onPostExecute(String fileName) {
			mSaving = false;
			mProgressRect.setVisibility(View.GONE);
			// isFinishing covers a screen closed while saving; the row is already in the library
			// either way.
			if (moveOn && !isFinishing()) {
				openVideo(CaptureVideo4.this, fileName, app_preferences.getBoolean("invert_capture", false), sonyCamApp);
			}
		}
	}

	/** Opens a saved clip in TrimVideo, or in AnalyzeActivity when skip trim is set, and closes the capture screen. */
	static void openVideo(BaseActivity_Plain screen, String fileName, boolean flipped, boolean sonyCamApp) {
		Intent intent;
		// Skip trim sends the whole clip to analysis, with trim range 0 to 1000 and TrimFlag 0.
		// Otherwise TrimVideo receives the flip as a boolean.
		if (PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("skiptrim", false)) {
			intent = new Intent(screen, AnalyzeActivity.class);
			intent.putExtra("Encoded_Path", fileName);
			intent.putExtra("Trim_Start", 0.0f);
			intent.putExtra("Trim_Finish", 1000.0f);
			intent.putExtra("TrimFlag", 0);
			intent.putExtra("TrimOrientation", flipped ? 4 : 0);
		} else {
			intent = new Intent(screen, TrimVideo.class);
			intent.putExtra("Encoded_Path", fileName);
			intent.putExtra("fromCapture", true);
			intent.putExtra("flipFlag", flipped);
		}
		// Swing type 2 matches the value SaveVideo stores in the library row.
		intent.putExtra("swing_type", 2);
		intent.putExtra("desc", screen.getString(R.string.captured_video));
		intent.putExtra("fromDash", screen.getFromDash());
		if (sonyCamApp) {
			intent.putExtra("fromSonyCamApp", true);
		}
		screen.startActivity(intent);
		// Finished after starting the next screen, so going back from there does not return to the
		// camera.
		screen.finish();
	}

	/** Saves the video's thumbnail as <name>.jpg in the image directory, when one can be made. */
	static void makeThumbnail(Context context, String fileName) {
		try {
			// createVideoThumbnail returns null when no frame can be read. In that case no file is
			// written, though addVideo still stores the thumbnail path.
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(StorageManager.getMovieDirectory(context) + fileName,
					MediaStore.Images.Thumbnails.MINI_KIND);
			if (thumb != null) {
				new File(StorageManager.getImageDirectory(context)).mkdirs();
				FileOutputStream fo = new FileOutputStream(thumbnailPath(context, fileName));
				// JPEG at quality 75, and the bitmap is recycled after writing. Any exception is
				// logged and ignored.
				thumb.compress(Bitmap.CompressFormat.JPEG, 75, fo);
				fo.close();
				thumb.recycle();
			}
		} catch (Exception e) {
			Log.e(TAG, "thumbnail failed: " + e);
		}
	}

	private static String thumbnailPath(Context context, String fileName) {
		// Example: clip1.mp4 becomes <image directory>clip1.jpg. The name must contain a dot;
		// without one, lastIndexOf gives -1 and substring throws.
		return StorageManager.getImageDirectory(context) + fileName.substring(0, fileName.lastIndexOf('.')) + ".jpg";
	}

	/**
	 * Adds a video in the movie directory to the library through the provider, with the label
	 * (Organize) whose English name is given, as the other importers do.
	 */
	static void addVideo(Context context, String fileName, int descId, int swingType, String label, int orientation) {
		// Organize is the 1-based position of the label in the English label list, 0 if absent.
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		// Reads the English label list whatever the device language, so the match against the
		// English name works on every device. A label at index 2 gives Organize 3.
		conf.setLocale(Locale.ENGLISH);
		String[] labels = context.createConfigurationContext(conf).getResources().getStringArray(R.array.labels);
		int organize = 0;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(label)) {
				organize = i + 1;
				break;
			}
		}

		ContentValues cv = new ContentValues();
		// SwingID is the file name without its extension, the same stem as the thumbnail.
		cv.put("SwingID", fileName.substring(0, fileName.lastIndexOf('.')));
		cv.put("Path", fileName);
		cv.put("Description", context.getString(descId));
		cv.put("StatusID", "0");
		cv.put("InstructorName", "1");
		// seconds, not milliseconds
		cv.put("Date", TimeUnit.SECONDS.convert(new Date().getTime(), TimeUnit.MILLISECONDS));
		// Pro builds use the stored academy ID, falling back to the default string; other builds
		// always store the default.
		if (Utils.isProApp(context)) {
			cv.put("AcademyID", PreferenceManager.getDefaultSharedPreferences(context).getString("V1Pro_AcademyID", context.getString(R.string.default_academy)));
		} else {
			cv.put("AcademyID", context.getString(R.string.default_academy));
		}
		cv.put("Thumb", thumbnailPath(context, fileName));
		cv.put("DeleteFlag", false);
		cv.put("Organize", organize);
		cv.put("SwingType", swingType);
		cv.put("AccountID", "0");
		cv.put("AccountID_ISA", "0");
		cv.put("Downloaded_Flag", 1);
		cv.put("Orientation", orientation);
		cv.put("StoreID", 0);
		// The row is inserted through the library provider's create_video path under this
		// package's authority.
		context.getContentResolver().insert(Uri.parse("content://" + context.getPackageName() + ".library.db/create_video"), cv);
	}

	private class MyOrientationEventListener extends OrientationEventListener {

		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// We keep the last known orientation when it is unknown.
			if (orientation == ORIENTATION_UNKNOWN) {
				return;
			}
			// The overlays turn by the rounded device orientation plus the display rotation, and
			// the root is invalidated so they redraw at once.
			mOrientation = TrimVideo.roundOrientation(orientation);
			int compensation = mOrientation + TrimVideo.getDisplayRotation(CaptureVideo4.this);
			mRecordRect.setOrientation(compensation);
			mTimerRect.setOrientation(compensation);
			mSettingsRect.setOrientation(compensation);
			mNoteRect.setOrientation(compensation);
			mProgressRect.setOrientation(compensation);
			mRecordingTimeRect.setOrientation(compensation);
			mTimerTimeRect.setOrientation(compensation);
			findViewById(R.id.camera_root).invalidate();
		}
	}

	// this handles the timer and recording time updates
	private final Handler mHandler = new MainHandler(this);

	/**
	 * Static, with a weak reference, so queued messages do not keep the activity alive; a tick for
	 * a collected activity is dropped.
	 */
	private static class MainHandler extends Handler {

		private final WeakReference<CaptureVideo4> mTarget;

		MainHandler(CaptureVideo4 target) {
			mTarget = new WeakReference<CaptureVideo4>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			CaptureVideo4 target = mTarget.get();
			if (target == null) {
				return;
			}
			switch (msg.what) {
				case UPDATE_RECORD_TIME:
					// The flags are checked again because a tick can arrive just after a stop or a
					// cancel.
					if (target.mRecording) {
						target.updateRecordingTime();
					}
					break;
				case UPDATE_TIMER_TIME:
					if (target.mCountingDown) {
						target.updateTimerTime();
					}
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {

		// When the screen was opened from the dashboard and the main activity is gone, Dashboard
		// is brought up, clearing the activities above it, and a kill broadcast is sent with type
		// text/plain. Otherwise back is handled normally.
		if(!Dashboard.mainActivityIsOpen() && getFromDash()) {
	    	Intent de4 = new Intent(this, Dashboard.class);
			de4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(de4);
			Intent killService = new Intent("kill");
			killService.setType("text/plain");
			sendBroadcast(killService);
		} else {
			super.onBackPressed();
		}
	}

}
