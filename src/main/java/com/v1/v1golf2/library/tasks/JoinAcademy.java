/*
 * Registers a new account by sending the sign-up form values as query parameters to a remote
 * endpoint and reading the key=value lines it returns. The constructor captures the form values,
 * and onPreExecute shows a non-cancelable progress dialog. doInBackground reads the gender
 * spinner, calls the server and keeps the V1GA_Account and ISA_Account values in myString and
 * myString2. onPostExecute picks an error dialog from those codes, or saves the email and password
 * to default preferences and finishes the activity with result 1. A connect timeout is reported
 * from the background thread and flagged so onPostExecute adds nothing.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.v1.v1golf2.library.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class JoinAcademy extends AsyncTask<String, Void, String> {
	Activity activity;
	/**
	 * Holds the returned V1GA_Account value; also set to "-4" when the request fails with anything
	 * other than a timeout. Empty means the server sent no such line.
	 */
	String myString = "";
	String myString2 = "";
	private final ProgressDialog bg_dialog;

	private String sPassword;
	private String sConfirmPassword;
	private String sEmail;
	private String sFirstName;
	private String sLastName;
	private String sBirthYear;
	/**
	 * Set when the connection times out; the error dialog is then already posted from
	 * doInBackground.
	 */
	private boolean timedOut = false;
	
	public JoinAcademy(Activity act, String UserPassword, String UserEmail, String FirstName, String LastName, String BirthYear, String UserMatchPW){
		activity = act;
		sPassword = UserPassword;
		sEmail = UserEmail;
		sFirstName = FirstName;
		sLastName = LastName;
		sBirthYear = BirthYear;
		sConfirmPassword = UserMatchPW;
		bg_dialog = new ProgressDialog(activity);
	}
	
	@Override
	protected void onPreExecute(){
		bg_dialog.setMessage(activity.getString(R.string.Join7));
		bg_dialog.setCancelable(false);
		try{
			bg_dialog.show();
		}catch(Exception ex){}
	}
	
	@Override
	protected String doInBackground(String... info) {
		// The activity's layout must contain R.id.gender_box; gender is sent as the spinner
		// position, e.g. 0 for the first entry.
		Spinner gender_box = (Spinner) activity
				.findViewById(R.id.gender_box);
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				gender_box.getWindowToken(), 0);
		int sGender = gender_box.getSelectedItemPosition();
		try {
			String new_pass = sPassword.trim();
			// Password, email and confirmation are encoded as UTF-8, while the names use the
			// one-argument encode and the birth year is sent trimmed but unencoded.
			String URLPass = URLEncoder.encode(new_pass, "utf-8");
			String urlStr = "https://secure.v1golfacademy.com/android/new_member_app.asp?Email=" +
					URLEncoder.encode(sEmail.trim(), "utf-8") + "&FirstName=" +
					URLEncoder.encode(sFirstName.trim()) + "&LastName=" +
					URLEncoder.encode(sLastName.trim()) + "&Gender=" + sGender +
					"&BirthYear=" + sBirthYear.trim() + "&Password=" + URLPass + "&ConfirmPW=" +
					URLEncoder.encode(sConfirmPassword.trim(), "utf-8") + "&AlwaysUseDefault=false" + "&ProCode=1111";
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			// 15-second connect timeout; exceeding it raises SocketTimeoutException and takes the
			// timeout branch.
			urlConnection.setConnectTimeout(15000);
			InputStream inputStream = urlConnection.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			BufferedReader r = new BufferedReader(new InputStreamReader(bufferedInputStream));
			String line = "";
			while((line = r.readLine()) != null){
				// Splits each line on "=": "V1GA_Account=123" sets myString to "123", and lines
				// with other keys are ignored.
				String[] loginString = line.split("=");
				if(loginString[0].equals("V1GA_Account")){
					myString = loginString[1];
				}else if(loginString[0].equals("ISA_Account")){
					myString2 = loginString[1];
				}
			}
			r.close();
			bufferedInputStream.close();
			inputStream.close();
		} catch (SocketTimeoutException e) {
			timedOut = true;
			// Dialogs must be built on the UI thread, so it is posted there and skipped if the
			// activity is finishing.
			activity.runOnUiThread(new Runnable(){
				public void run(){
					Dialog log_dialog = new AlertDialog.Builder(activity)
					   .setTitle(activity.getString(R.string.error))
					   .setPositiveButton(activity.getString(R.string.ok), null)
					   .setMessage(activity.getString(R.string.Join3))
					   .create();
					try{
						if(!activity.isFinishing()){
							log_dialog.show();
						}
					}catch(Exception ex){}
				}
			});
		}catch(Exception ex){
			myString = "-4";
			ex.printStackTrace();
		}
		// The result is unused; onPostExecute works only from the fields.
		return null;
	}

	@Override
	protected void onPostExecute(final String result) {
		if(bg_dialog != null && bg_dialog.isShowing()){
			try{
				bg_dialog.dismiss();
			}catch(Exception ex){}
		}
		// Checked first so a timeout never also shows a code-based dialog.
		if (timedOut) {
			// the timeout error dialog has already been shown
		} else if (myString.equals("-1") && myString2.equals("-1")) {
			Dialog log_dialog = new AlertDialog.Builder(activity)
			   .setTitle(activity.getString(R.string.error))
			   .setPositiveButton(activity.getString(R.string.ok), null)
			   .setMessage(activity.getString(R.string.Join4))
			   .create();
			try{
				log_dialog.show();
			}catch(Exception ex){}
			TextView username_text = (TextView) activity
					.findViewById(R.id.username_text);
			username_text.setTextColor(0xffff0000);

			EditText txt_username = (EditText) activity
					.findViewById(R.id.txt_username);
			txt_username.requestFocus();
		} else if (myString.equals("-2")) {
			Dialog log_dialog = new AlertDialog.Builder(activity)
			   .setTitle(activity.getString(R.string.error))
			   .setPositiveButton(activity.getString(R.string.ok), null)
			   .setMessage(activity.getString(R.string.Join5))
			   .create();
			try{
				log_dialog.show();
			}catch(Exception ex){}
		}else if(myString.equals("-4")){
			Dialog log_dialog = new AlertDialog.Builder(activity)
			   .setTitle(activity.getString(R.string.error))
			   .setPositiveButton(activity.getString(R.string.ok), null)
			   .setMessage(activity.getString(R.string.Join8))
			   .create();
			try{
				log_dialog.show();
			}catch(Exception ex){}
		}else if (myString.contains("operation") || myString.contains("Network") || myString.contains("Host") || myString.contains("Connection")) {
			Log.d("V1", "join - error / myString=" + myString);
			Dialog log_dialog = new AlertDialog.Builder(activity)
			   .setTitle(activity.getString(R.string.error))
			   .setPositiveButton(activity.getString(R.string.ok), null)
			   .setMessage(activity.getString(R.string.network_reconnect)).create();
			try{
				if(!activity.isFinishing()){
					log_dialog.show();
				}
			}catch(Exception ex){}
		}else {
			Log.d("V1", "created");
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putString("emailAddress", sEmail); // Storing string
			editor.putString("password", sPassword); // Storing string
			editor.commit();
			// Result code 1 tells the calling activity an account was created.
			activity.setResult(1);
			activity.finish();
			Toast.makeText(activity, activity.getString(R.string.account_created), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
