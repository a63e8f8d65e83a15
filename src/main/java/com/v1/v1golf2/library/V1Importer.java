package com.v1.v1golf2.library;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Imports a video the user picks from the device: copies it into the movie directory, makes its
 * thumbnail, adds it to the library as an "Imported" swing (SwingType 7), then opens it in
 * TrimVideo, or in AnalyzeActivity when skip trim is set. A file that cannot be read as one of the
 * movie types the app stores (mp4, 3gp, mov, avi, wmv) shows the import error.
 */
public class V1Importer extends BaseActivity_Plain {

	private static final String TAG = "V1";
	private static final int PICK_VIDEO = 1;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation. After recreation the picker is already open, and its answer
		// still comes to onActivityResult.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("video/*");
			pick.addCategory(Intent.CATEGORY_OPENABLE);
			// Without a document picker, falls back to the media store's video list.
			if (pick.resolveActivity(getPackageManager()) == null) {
				pick = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				pick.setType("video/*");
			}
			try {
				startActivityForResult(pick, PICK_VIDEO);
			} catch (ActivityNotFoundException e) {
				// No app can pick a video, so the import error is shown and the screen closes.
				importFailed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			new ImportVideo().execute(data.getData());
		} else {
			// A cancelled or empty pick closes the screen without a message.
			finish();
		}
	}

	private void importFailed() {
		Toast.makeText(getApplicationContext(), getString(R.string.Import5), Toast.LENGTH_LONG).show();
		finish();
	}

	/** Copies what the uri (a picked document, or a camcorder's clip) holds into the file. */
	static void copy(Context context, Uri uri, File to) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(to);
		byte[] buf = new byte[32 * 1024];
		int read;
		while ((read = in.read(buf)) != -1) {
			out.write(buf, 0, read);
		}
		out.close();
		in.close();
	}

	/** Copies, checks and adds the picked video; the result is its file name, or null. */
	private class ImportVideo extends AsyncTask<Uri, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(V1Importer.this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			// show and dismiss can throw once the window is gone; the import goes on regardless.
			try {
				dialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(Uri... uri) {
			new File(StorageManager.getMovieDirectory(V1Importer.this)).mkdirs();
			// The copy is first saved without an extension. The extension is chosen from its
			// content and added by renaming.
			String name = Utils.generateImportedVideoFilenameFromTime(0);
			File copy = new File(StorageManager.getMovieDirectory(V1Importer.this) + name);
			try {
				copy(V1Importer.this, uri[0], copy);

				String extension = movieExtension(copy);
				// Not a supported container: the copy is removed and the error shown.
				if (extension == null) {
					copy.delete();
					return null;
				}
				String fileName = name + extension;
				if (!copy.renameTo(new File(StorageManager.getMovieDirectory(V1Importer.this) + fileName))) {
					copy.delete();
					return null;
				}
				CaptureVideo4.makeThumbnail(V1Importer.this, fileName);
				CaptureVideo4.addVideo(V1Importer.this, fileName, R.string.imported_video, 7, "Imported", 0);
				return fileName;
			} catch (Exception e) {
				Log.e(TAG, "import failed: " + e);
				copy.delete();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String fileName) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			if (fileName == null) {
				importFailed();
				return;
			}
			Intent intent;
			// No trim step runs, so the trim extras are given here.
			if (PreferenceManager.getDefaultSharedPreferences(V1Importer.this).getBoolean("skiptrim", false)) {
				intent = new Intent(V1Importer.this, AnalyzeActivity.class);
				intent.putExtra("Encoded_Path", fileName);
				intent.putExtra("Trim_Start", 0.0f);
				intent.putExtra("Trim_Finish", 1000.0f);
				intent.putExtra("TrimFlag", 0);
				intent.putExtra("TrimOrientation", 0);
			} else {
				intent = new Intent(V1Importer.this, TrimVideo.class);
				intent.putExtra("Encoded_Path", fileName);
				intent.putExtra("fromCapture", false);
				intent.putExtra("fromImport", true);
			}
			intent.putExtra("swing_type", 7);
			intent.putExtra("desc", getString(R.string.imported_video));
			intent.putExtra("fromDash", getFromDash());
			startActivity(intent);
			finish();
		}
	}

	/**
	 * The extension for the file's container, read from its first bytes: ISO/QuickTime (mp4, 3gp,
	 * mov), AVI or ASF (wmv). Null when it is none of these.
	 */
	private static String movieExtension(File file) throws Exception {
		// In ISO/QuickTime files bytes 4 to 7 are the first box's type and 8 to 11 its brand: ftyp
		// with brand "qt  " gives .mov, "3gp4" gives .3gp, "isom" gives .mp4.
		byte[] head = new byte[12];
		FileInputStream in = new FileInputStream(file);
		int n = in.read(head);
		in.close();
		// Files shorter than 12 bytes are rejected.
		if (n < 12) {
			return null;
		}
		String box = new String(head, 4, 4, "ISO-8859-1");
		String brand = new String(head, 8, 4, "ISO-8859-1");
		if (box.equals("ftyp")) {
			if (brand.startsWith("3g")) {
				return ".3gp";
			}
			return brand.equals("qt  ") ? ".mov" : ".mp4";
		}
		// Older QuickTime files start with one of these atoms instead of ftyp.
		if (box.equals("moov") || box.equals("mdat") || box.equals("wide") || box.equals("free")) {
			return ".mov";
		}
		// RIFF at byte 0 with the AVI form type at byte 8.
		if (new String(head, 0, 4, "ISO-8859-1").equals("RIFF") && brand.equals("AVI ")) {
			return ".avi";
		}
		if ((head[0] & 0xff) == 0x30 && (head[1] & 0xff) == 0x26 && (head[2] & 0xff) == 0xb2 && (head[3] & 0xff) == 0x75) {
			return ".wmv";
		}
		return null;
	}
}
