/*
 * Downloads the academy list for one sport and feeds each parsed entry into the adapter while
 * reading, so rows appear before the download ends. The list behind the adapter is cleared on the
 * UI thread before the fetch starts. doInBackground counts the rows it published and returns -1 on
 * any exception, and onPostExecute turns that into a toast.
 */
package com.v1.v1golf2.library.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.v1.v1golf2.library.AcademySearch;
import com.v1.v1golf2.library.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fills AcademySearch's list with every academy of the app's sport, from the same academies.asp
 * that Upload reads, here without an AccountID. Each "AcademyID=AcademyName" line becomes a row as
 * it arrives; a lone "0" means there are none.
 */
public class BuildAcademyCursor extends AsyncTask<URL, AcademySearch.Academies, Long> {
	private final AcademySearch activity;
	private final AcademySearch.CustomAdapter adapter;
	private final ArrayList<AcademySearch.Academies> academies;

	public BuildAcademyCursor(AcademySearch activity, AcademySearch.CustomAdapter adapter,
			ArrayList<AcademySearch.Academies> academies) {
		this.activity = activity;
		this.adapter = adapter;
		this.academies = academies;
	}

	@Override
	protected void onPreExecute() {
		academies.clear();
	}

	@Override
	protected Long doInBackground(URL... urls) {
		String controlPanel = "https://secure.swingcoach.example/";
		long count = 0;

		try {
			String sportID = activity.getString(R.string.sportID);
			// Only the multi-sport package takes the sport from preferences, and it falls back to
			// the built-in sportID when none is stored.
			if (activity.getPackageName().equals("com.v1.v1sports")) {
				SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				sportID = app_prefs.getString("v1sports_SportID", sportID);
			}
			URL url = new URL(controlPanel + "android/academies.asp?SportID=" + sportID);
			Log.d("V1", url.toString());

			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(3000);
			ucon.setReadTimeout(15000);

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			BufferedReader in = new BufferedReader(new InputStreamReader(bis, "UTF-8"), 8 * 1024);

			String temp1;
			while ((temp1 = in.readLine()) != null) {
				// A "0" line is skipped, and so is a line without "=", which splits into one part.
				// For "12=Pine Valley", tempstr[0] is the id 12 and tempstr[1] is the name, which
				// Academies takes first. A name holding another "=" is cut at it.
				if (!temp1.equals("0")) {
					String[] tempstr = temp1.split("=");
					if (tempstr.length > 1) {
						publishProgress(activity.new Academies(tempstr[1], tempstr[0]));
						count++;
					}
				}
			}

			in.close();
			bis.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			return -1L;
		}
		return count;
	}

	@Override
	protected void onProgressUpdate(AcademySearch.Academies... values) {
		for (AcademySearch.Academies academy : values) {
			// Runs on the UI thread, so the adapter is changed there; rows published before an
			// exception stay in the list.
			adapter.add(academy);
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		if (result < 0) {
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.Upload14),
					Toast.LENGTH_LONG).show();
		}
	}
}
