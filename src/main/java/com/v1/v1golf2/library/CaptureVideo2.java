package com.v1.v1golf2.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.v1.v1golf2.library.util.Utils;

import java.io.File;

/**
 * Capture with the phone's camcorder app ("Use camcorder app", pref override_native_capture)
 * instead of the V1 capture screen. The camcorder app records; its clip (the one it returns, or
 * when it returns none the newest file in its folder, pref capture_save_location) is copied into
 * the movie directory under its own name, added to the library as a "Captured" swing and opened as
 * CaptureVideo4 opens its clips. The camcorder's copy is kept (in its folder and the Gallery) only
 * with "Keep in Gallery" (pref savegallery).
 */
public class CaptureVideo2 extends BaseActivity_Plain {

	private static final String TAG = "V1";
	private static final int CAMCORDER = 1;

	SharedPreferences app_preferences = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Only on a fresh start. After a re-creation the camcorder is already open, and its result
		// still arrives in onActivityResult.
		if (savedInstanceState == null) {
			try {
				startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), CAMCORDER);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri clip = null;
		if (resultCode == RESULT_OK) {
			// Some camcorder apps return OK without a URI. The newest file in the configured
			// folder is taken then.
			clip = data != null && data.getData() != null ? data.getData() : newestInFolder();
		}
		// Cancelled, or no clip found: close without saving anything.
		if (clip == null) {
			finish();
			return;
		}
		new SaveVideo().execute(clip);
	}

	/** The newest file in the camcorder's folder, or null. */
	private Uri newestInFolder() {
		// An empty or unreadable location makes listFiles return null, which the loop treats as no
		// files.
		File[] files = new File(app_preferences.getString("capture_save_location", "")).listFiles();
		File newest = null;
		for (int i = 0; files != null && i < files.length; i++) {
			// Subfolders are skipped. On equal timestamps the first file listed wins.
			if (files[i].isFile() && (newest == null || files[i].lastModified() > newest.lastModified())) {
				newest = files[i];
			}
		}
		return newest == null ? null : Uri.fromFile(newest);
	}

	/** Copies the clip, makes its thumbnail and library row off the UI thread, then opens it. */
	private class SaveVideo extends AsyncTask<Uri, Void, String> {

		@Override
		protected String doInBackground(Uri... clip) {
			boolean isFile = "file".equals(clip[0].getScheme());
			// A file URI keeps its own name. A content URI has no usable name here, so a
			// time-based .mp4 name is made.
			String fileName = isFile ? new File(clip[0].getPath()).getName() : Utils.generateVideoFilenameFromTime(0, null) + ".mp4";
			try {
				new File(StorageManager.getMovieDirectory(CaptureVideo2.this)).mkdirs();
				// The directory string is concatenated, so it must end with a separator.
				V1Importer.copy(CaptureVideo2.this, clip[0], new File(StorageManager.getMovieDirectory(CaptureVideo2.this) + fileName));
				// Reached only after the copy succeeded, so a failed copy never deletes the
				// camcorder's clip.
				if (!app_preferences.getBoolean("savegallery", false)) {
					if (isFile) {
						new File(clip[0].getPath()).delete();
					} else {
						getContentResolver().delete(clip[0], null, null);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "could not keep the camcorder's clip: " + e);
				return null;
			}
			// Runs only when the copy succeeded; a failure returned null above.
			CaptureVideo4.makeThumbnail(CaptureVideo2.this, fileName);
			CaptureVideo4.addVideo(CaptureVideo2.this, fileName, R.string.captured_video, 2, "Captured", 0);
			return fileName;
		}

		@Override
		protected void onPostExecute(String fileName) {
			if (fileName == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
				finish();
			} else if (!isFinishing()) {
				CaptureVideo4.openVideo(CaptureVideo2.this, fileName, false, false);
			}
		}
	}
}
