/*
 * Sends a contact request to the server, built from the four form values given to the constructor,
 * behind a progress dialog the user cannot cancel. The background step scans every reply line for
 * a ContactID entry and keeps its value in myString. The UI step parses that value as an int and
 * picks one of three outcomes: a network-error dialog, a refusal dialog, or closing the activity
 * with a toast. The execute() arguments are never read.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.v1.v1golf2.library.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Sends the coach app's contact form (V1GAContactMe) so that the academy can get in touch. The
 * server answers key=value lines; "ContactID=<n>" with n > 0 means the request was kept, any other
 * value (or none) that it was refused.
 */
public class ContactMe extends AsyncTask<String, Void, String> {
	Activity activity;
	String myString = "";
	boolean networkError = false;
	private final ProgressDialog bg_dialog;

	private String sFirstName;
	private String sLastName;
	private String sEmail;
	private String sPhone;

	public ContactMe(Activity act, String FirstName, String LastName, String UserEmail, String Phone){
		activity = act;
		sFirstName = FirstName;
		sLastName = LastName;
		sEmail = UserEmail;
		sPhone = Phone;
		bg_dialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute(){
		bg_dialog.setMessage(activity.getString(R.string.contact_me_sending));
		bg_dialog.setCancelable(false);
		try{
			bg_dialog.show();
		}catch(Exception ex){}
	}

	@Override
	protected String doInBackground(String... info) {
		try {
			// Each form value is trimmed and URL-encoded, and the app's package name is sent as
			// well.
			String urlStr = "https://secure.v1golfacademy.com/android/contact_me.asp?Email=" +
					URLEncoder.encode(sEmail.trim(), "utf-8") + "&FirstName=" +
					URLEncoder.encode(sFirstName.trim(), "utf-8") + "&LastName=" +
					URLEncoder.encode(sLastName.trim(), "utf-8") + "&Phone=" +
					URLEncoder.encode(sPhone.trim(), "utf-8") + "&Package=" +
					URLEncoder.encode(activity.getPackageName(), "utf-8");
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(30000);
			InputStream inputStream = urlConnection.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			BufferedReader r = new BufferedReader(new InputStreamReader(bufferedInputStream));
			String line = "";
			// If several ContactID lines come, the last one wins; lines with other keys are
			// ignored.
			while((line = r.readLine()) != null){
				String[] contactString = line.split("=");
				if(contactString.length > 1 && contactString[0].equals("ContactID")){
					myString = contactString[1].trim();
				}
			}
			r.close();
			bufferedInputStream.close();
			inputStream.close();
		} catch (IOException e) {
			// On failure myString keeps whatever was read before it, but networkError takes
			// precedence in onPostExecute.
			networkError = true;
			Log.d("V1", "contact me - " + e.getMessage());
		}
		return myString;
	}

	@Override
	protected void onPostExecute(final String result) {
		if(bg_dialog != null && bg_dialog.isShowing()){
			try{
				bg_dialog.dismiss();
			}catch(Exception ex){}
		}
		int contactId = 0;
		try {
			// A missing or non-numeric id leaves contactId at 0, which counts as refused.
			// "ContactID=57" gives 57 and success. "ContactID=0" gives a refusal, and so does
			// "ContactID=", which splits into one part and leaves myString empty.
			contactId = Integer.parseInt(myString);
		} catch (NumberFormatException e) {}

		if (networkError) {
			Dialog log_dialog = new AlertDialog.Builder(activity)
			   .setTitle(activity.getString(R.string.error))
			   .setPositiveButton(activity.getString(R.string.ok), null)
			   .setMessage(activity.getString(R.string.network_reconnect)).create();
			try{
				// The dialog is shown only while the activity is alive, and errors from show() are
				// swallowed.
				if(!activity.isFinishing()){
					log_dialog.show();
				}
			}catch(Exception ex){}
		} else if (contactId <= 0) {
			Dialog log_dialog = new AlertDialog.Builder(activity)
			   .setTitle(activity.getString(R.string.error))
			   .setPositiveButton(activity.getString(R.string.ok), null)
			   .setMessage(activity.getString(R.string.contact_me_failed))
			   .create();
			try{
				if(!activity.isFinishing()){
					log_dialog.show();
				}
			}catch(Exception ex){}
		} else {
			Log.d("V1", "contact request sent");
			// The toast still uses the activity after finish(), which only schedules the close, so
			// the context can still be used here.
			activity.finish();
			Toast.makeText(activity, activity.getString(R.string.contact_me_sent), Toast.LENGTH_LONG)
					.show();
		}
	}
}
