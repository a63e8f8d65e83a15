/*
 * Makes one server call that attaches an academy to an account, behind a progress dialog the user
 * cannot cancel. The background step reads only the first line of the reply and turns any
 * IOException into the marker "Network". The UI step dismisses the dialog and branches on that
 * string: "1" stores the academy in preferences and restarts Upload, and anything else shows an
 * error dialog. The academy id and name are written in doInBackground and read in onPostExecute,
 * so they pass between threads in fields.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.Upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Adds the academy picked in AcademySearch to the account, run with (AcademyID, AcademyName). The
 * server's add_academy.asp answers "1" when the account has the academy (added now or before) and
 * "0" when it refuses. On success the academy is kept as new_academyid/new_academyname, which
 * Upload takes as the chosen academy, and Upload is opened again for the same swing.
 */
public class AddAcademy extends AsyncTask<String, Void, String> {
	private final String loginISA;
	private final String swingId;
	private final SharedPreferences.Editor editor;
	private final Activity activity;
	private ProgressDialog dialog;
	private String academyId;
	private String academyName;

	public AddAcademy(String loginISA, String swingId, SharedPreferences.Editor editor, Activity activity) {
		this.loginISA = loginISA;
		this.swingId = swingId;
		this.editor = editor;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.add_academy_adding));
		dialog.setCancelable(false);
		// show() can throw once the activity window is gone; the task then runs on without a
		// progress dialog.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// params must hold at least the id and the name; fewer throws
		// ArrayIndexOutOfBoundsException.
		academyId = params[0];
		academyName = params[1];
		String result = "";
		try {
			// Both values are URL-encoded, so an id with spaces or & cannot split the query.
			URL url = new URL("https://secure.swingcoach.example/android/add_academy.asp?AccountID="
					+ URLEncoder.encode(loginISA, "UTF-8") + "&AcademyID=" + URLEncoder.encode(academyId, "UTF-8"));
			Log.d("V1", url.toString());
			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(3000);
			ucon.setReadTimeout(15000);
			InputStream is = ucon.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			// Only the first line counts; an empty reply leaves result as "", which onPostExecute
			// treats as a refusal.
			String line = in.readLine();
			if (line != null) {
				result = line.trim();
			}
			in.close();
			is.close();
		} catch (IOException e) {
			Log.d("V1", "add academy - " + e.getMessage());
			result = "Network";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
		if (result.equals("1")) {
			editor.putString("new_academyid", academyId);
			editor.putString("new_academyname", academyName);
			// commit() writes synchronously, so the preferences hold the new academy before Upload
			// starts.
			editor.commit();

			Intent intent = new Intent(activity, Upload.class);
			intent.putExtra("SwingID", swingId);
			// This extra is the caller's own "academy" extra passed on, not the academy just
			// added.
			intent.putExtra("AcademyID", activity.getIntent().getStringExtra("academy"));
			activity.startActivity(intent);
			activity.finish();
		} else {
			Dialog alert = new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.error))
					.setPositiveButton(activity.getString(R.string.ok), null)
					.setMessage(activity.getString(result.equals("Network") ? R.string.network_reconnect
							: R.string.add_academy_failed))
					.create();
			try {
				if (!activity.isFinishing()) {
					alert.show();
				}
			} catch (Exception e) {
			}
		}
	}
}
