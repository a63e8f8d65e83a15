/*
 * Downloads the locker XML for the logged-in account pair and stores only the hash code of its
 * text in the default SharedPreferences under "lockerHash". The account ids are read once in the
 * constructor, so a login change after construction is not seen by that instance. doInBackground
 * returns null on success and on failure, and a failure leaves the previous hash in place.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.v1.v1golf2.library.V1GolfLib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class RefreshLockerHashTask extends AsyncTask<String, Void, String> {
	
    SharedPreferences.Editor editor;
    SharedPreferences app_preferences;
	String Login_String; //AccountID
	String Login_String2; //ISA Account ID;
	private Activity context;
	private V1GolfLib application;
	private ProgressDialog myProgressDialog;
	
	public RefreshLockerHashTask(Activity theContext) {
        this.context=theContext;
        // Get the settings for this application / instance.
        this.app_preferences = PreferenceManager.getDefaultSharedPreferences(theContext);
        // Get an editor object for app settings.
        editor = app_preferences.edit();
        // "0" is the default when no user is stored, and it is sent in the query as is.
        this.Login_String = app_preferences.getString("LoggedInUser", "0");
        this.Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		this.application = (V1GolfLib) theContext.getApplication();

		
    }

	@Override
	protected String doInBackground(String... arg0) {
		
		final String urlString = "https://secure.lockerhost.example/android/xml_locker2.asp?V1GA_AccountID=" + Login_String + "&ISA_AccountID=" + Login_String2;
		 
		try {
	
			URL url = new URL(urlString);
	        URLConnection ucon = url.openConnection();
			// Connection must open within 3 seconds and each read must complete within 30 seconds;
			// a timeout falls into the catch-all below.
			ucon.setConnectTimeout(3000);
			ucon.setReadTimeout(30000);
	        InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
	        ByteArrayOutputStream baf = new ByteArrayOutputStream(1024);
	        byte[] current = new byte[50];
	        int current_length = 0;
	        // Reads up to 50 bytes at a time until read returns -1 at end of stream, appending
	        // each chunk to the growing buffer.
	        while ((current_length = bis.read(current,0, 50)) != -1) {
	        	baf.write(current, 0, current_length);
	        }
	        // Decodes the bytes with the platform default charset, so the hash depends on that
	        // decoding.
	        String thefile = new String(baf.toByteArray());
	        bis.close();
	        is.close();
	        

			SharedPreferences.Editor editor = app_preferences.edit();
			// Only the 32-bit String hash is kept, not the content, so two different responses can
			// share a value.
			editor.putInt("lockerHash", thefile.hashCode());
	        // commit writes synchronously, which blocks only this background thread.
	        editor.commit();

	        return null;

		} catch (Exception e) {
			return null;
		}

	}

}
