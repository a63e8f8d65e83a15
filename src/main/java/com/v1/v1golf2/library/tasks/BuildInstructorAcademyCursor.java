/*
 * Fetches an instructor's academies in the background behind a progress dialog and reports the
 * outcome through exactly one of four listener callbacks. The outcomes are told apart by state. An
 * IOException sets networkError, any other exception returns null, and an empty list means no
 * results.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.v1.v1golf2.library.LegacyAPI.LegacyInstructorService;
import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.models.Academy;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads the academies that an instructor teaches at (legacy login of the coach app), run with the
 * ISA account id, and reports them through AcademyCursorListener on the UI thread.
 */
public class BuildInstructorAcademyCursor extends AsyncTask<String, Void, ArrayList<Academy>> {
	private Activity activity;
	private AcademyCursorListener cb;
	private ProgressDialog dialog;
	private boolean networkError = false;

	public BuildInstructorAcademyCursor(Activity activity, AcademyCursorListener callback) {
		this.activity = activity;
		this.cb = callback;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.Upload1));
		dialog.setCanceledOnTouchOutside(false);
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	protected ArrayList<Academy> doInBackground(String... accountIds) {
		try {
			// Only accountIds[0] is read; the service's result is copied into a new ArrayList.
			return new ArrayList<Academy>(new LegacyInstructorService().getAcademies(accountIds[0]));
		} catch (IOException e) {
			Log.d("V1Login", "academies: " + e.getMessage());
			networkError = true;
		} catch (Exception e) {
			// A line that is not AcademyID=Name=SportID=YouTube=Facebook=Twitter=Lite
			Log.e("V1Login", "academies: " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<Academy> academies) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
		// The activity and the listener are dropped after use, so the finished task holds no
		// reference to them.
		dialog = null;
		activity = null;
		// networkError is checked first, because the network-error path also returns null.
		if (networkError) {
			cb.onNetworkError();
		} else if (academies == null) {
			cb.onError();
		} else if (academies.isEmpty()) {
			cb.onNoResults();
		} else {
			cb.onSuccess(academies);
		}
		cb = null;
	}

	public interface AcademyCursorListener {
		public void onError();
		public void onNetworkError();
		public void onSuccess(ArrayList<Academy> academies);
		public void onNoResults();
	}
}
