/*
 * Synchronizes the local locker video list with the server's JSON locker for the current account
 * pair using mark and sweep. Existing rows are marked through the content provider and the Room
 * DAO, each server item is loaded by file name or created, its delete flag cleared and saved, and
 * rows still marked are removed afterwards. onPreExecute shows an indeterminate progress dialog;
 * on failure doInBackground dismisses it and posts an error alert to the UI thread. onPostExecute
 * dismisses the dialog and calls the listener. The sweep runs only after the whole loop succeeds,
 * so any exception mid-loop leaves marked rows in place.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.v1.v1golf2.library.API.LockerService;
import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.V1GolfLib;
import com.v1.v1golf2.library.dao.AppDatabase;
import com.v1.v1golf2.library.dao.AppDatabaseFactory;
import com.v1.v1golf2.library.dao.LockerItem;
import com.v1.v1golf2.library.dao.LockerItemDao;
import com.v1.v1golf2.library.util.RFC3339DateTime;

import java.net.SocketTimeoutException;
import java.net.URL;

public class RefreshLockerJsonTask extends AsyncTask<String, Void, String> {
	
	SharedPreferences.Editor editor;
    SharedPreferences app_preferences;
	String Login_String; //AccountID
	String Login_String2; //ISA Account ID;
	private Activity context;
	private V1GolfLib application;
	private ProgressDialog myProgressDialog;
	protected RefreshLockerJsonTask.RefreshLockerJsonListener cb;
	/**
	 * Callback run on the UI thread once the task ends; it receives the task result, which is
	 * always null here, and is called after failures too.
	 */
	public interface RefreshLockerJsonListener{
		public void onSuccess(String response_ok);
	}
	public RefreshLockerJsonTask(Activity theContext, RefreshLockerJsonListener c) {
        this.context=theContext;
        // Get the settings for this application / instance.
        this.app_preferences = PreferenceManager.getDefaultSharedPreferences(theContext);
        // Get an editor object for app settings.
        this.cb = c;
        editor = app_preferences.edit();
        this.Login_String = app_preferences.getString("LoggedInUser", "0");
        this.Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		this.application = (V1GolfLib) theContext.getApplication();
    }

	/**
	 * Runs on the UI thread before doInBackground; outside touches cannot close the dialog, but a
	 * back press can, and cancelling only dismisses it while the task keeps running.
	 */
	protected void onPreExecute()
	{


		myProgressDialog = new ProgressDialog (context);
		myProgressDialog.setMessage (context.getString(R.string.Locker1));
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setCanceledOnTouchOutside(false);
		myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {

				if (myProgressDialog!=null){
					if (myProgressDialog.isShowing()){
						myProgressDialog.dismiss();
					}
				}


			}
		});
		try {
			// Any exception from show is swallowed, so the sync proceeds without a visible dialog.
			myProgressDialog.show();
		}catch (Exception E){


		}


	}
	
	@Override
	protected String doInBackground(String... arg0) {
		
		Boolean markedItemsFound = true;
		Integer status = 0;
	
	try {
		//Flag items for remove for current account
		Cursor cursor = this.context.getContentResolver().query(Uri.parse("content://" + this.context.getPackageName() + ".library.db/fetch_all_video/" + Login_String + "/" + Login_String2), null, null, null,null);
		if (cursor!=null){
		if (cursor.getCount()>0){
			//Mark items
			this.context.getContentResolver().update(Uri.parse("content://" + this.context.getPackageName() + ".library.db/update_swings_mark/" + Login_String + "/" + Login_String2), null, null, null);
			markedItemsFound = false;
		}
		
		cursor.close();
		}
		
	}catch (Exception E){
		E.printStackTrace();
	}
		Log.d("V1DB","Marking locker items for deletion...");
		AppDatabase db = AppDatabaseFactory.getDatabase(); //Get DB
		LockerItemDao lockerItemDao = db.lockerItemDao();
		lockerItemDao.flagLockerForDeletion();
			
	
		
		//Place in try catch to handle errors or timeout gracefully
		try {


			LockerService lockerService = new LockerService();
			// The server locker is fetched by the ISA account id alone, while the local rows are
			// keyed by both ids.
			JsonArray ja = lockerService.getLocker(Login_String2);
			for (JsonElement je : ja) {
				JsonObject obj = je.getAsJsonObject();
				JsonObject attrs = obj.getAsJsonObject("attributes");
				Log.d("V1JSON", je.getAsJsonObject().get("id").getAsString());
				ContentValues values = new ContentValues();

				values.put("SwingID", obj.get("id").getAsInt());
				values.put("Path", attrs.get("video_url").getAsString());
				// A missing or JSON-null title becomes "No title".
				if (attrs.get("title")!=null && !attrs.get("title").isJsonNull()){
					values.put("Description", attrs.get("title").getAsString());
				}else{
					values.put("Description", "No title");
				}


				values.put("StatusID", attrs.get("status_id").getAsString());
				values.put("InstructorName", "");
				values.put("AcademyID", "");
				values.put("Thumb", "");
				values.put("DeleteFlag", false);
				values.put("SwingType",9);
				values.put("Organize", status);
				values.put("Orientation", status);
				values.put("StoreID", status);
				values.put("AccountID", Login_String);
				values.put("AccountID_ISA", Login_String2);
				values.put("Downloaded_Flag", status);
				// Converts the parsed RFC 3339 time from milliseconds to seconds, e.g.
				// 1700000000123 becomes 1700000000.
				values.put("Date",RFC3339DateTime.parseRfc3339(attrs.get("date_uploaded").getAsString()).getValue()/1000);


				String mPath;
				// A malformed video_url throws here, which ends the loop in the generic catch and
				// skips the sweep.
				URL url = new URL(attrs.get("video_url").getAsString());
				mPath = url.getFile();
				Uri uri = Uri.parse(attrs.get("video_url").getAsString());
				uri.getLastPathSegment();

				// Matching uses only the last path segment of the video URL (the row's Path), so two
				// URLs with the same file name map to the same row.
				LockerItem item = db.lockerItemDao().loadByPath(uri.getLastPathSegment());

				// An existing row keeps its stored fields; only a new item is hydrated from the
				// server attributes.
				if(item != null) {
					Log.d("V1", "Loaded video path = " + item.path);
				} else {
					Log.d("V1", "Item could not be found with videoPath = " + uri.getLastPathSegment());
					item = new LockerItem();
					item.hydrate(obj.get("id").getAsString(), attrs);
					// Kept as the file name, as the lookup above and the XML locker have it.
					item.path = uri.getLastPathSegment();
				}

				// Fills the thumbnail name only when it is empty: status "3" gives the _A suffix,
				// anything else _V, e.g. swingId 42 with status "3" becomes "42_A.jpg".
				if(item.thumb.equals("")){
					if(item.statusId.equals("3")){
						item.thumb = item.swingId + "_A.jpg";
					}else{
						item.thumb = item.swingId + "_V.jpg";
					}
				}


				// Clearing the flag is what keeps this row from being removed by the sweep.
				item.deleteFlag = 0;
				item.swingType = 9;
				long pkey = db.lockerItemDao().save(item);
				Log.d("V1DB", "Saved locker item, got pkey:  " + pkey);

				//Now check saved
				Log.d("V1DB", "Saved locker item, deleteFlag:  " + item.deleteFlag);
				Log.d("V1DB", "Saved locker item, accountId:  " + item.accountId);
				Log.d("V1DB", "Saved locker item, accountIdIsa:  " + item.accountIdIsa);
				Log.d("V1DB", "Saved locker item, instructorId:  " + item.instructorId);
				Log.d("V1DB", "Saved locker item, thumb:  " + item.thumb);


			}

			//Cleanup records that have not been updated
			Log.d("V1DB", "Sweeping marked locker items ...");
			// Deletes every row still flagged, which are the rows whose file names did not appear
			// in the server response.
			lockerItemDao.removeMarkedItems();



		}catch(SocketTimeoutException e){
			// Timeouts get the Locker3 message; every other failure is handled by the next catch
			// with the Drills4 message.
			if(myProgressDialog != null) {
				if ( myProgressDialog.isShowing()) {
					try {
						myProgressDialog.dismiss();
					}catch(Exception ex){
					}
				}
			}

			// The alert is built and shown on the UI thread because this code runs on the
			// background thread.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog alertDialog = new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.error))
							.setPositiveButton(context.getString(R.string.ok), null)
							.setMessage(context.getString(R.string.Locker3))

							.create();
					try{
						alertDialog.show();}catch (Exception E){

					}

				}
			});

		}catch(Exception e){
			// Catches JSON, URL, date parsing and DAO errors from the loop and sweep alike.
			if(myProgressDialog != null) {
				if ( myProgressDialog.isShowing()) {
					try {
						myProgressDialog.dismiss();
					}catch(Exception ex){
					}
				}
			}
			e.printStackTrace();

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog alertDialog = new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.error))
							.setPositiveButton(context.getString(R.string.ok), null)
							.setMessage(context.getString(R.string.Drills4))

							.create();
					try{
						alertDialog.show();}catch (Exception E){

					}

				}
			});
		}


		// Always null, so onPostExecute cannot tell success from failure.
		return null;
		
	}

	/**
	 * Runs on the UI thread after doInBackground, whatever happened there, and always reports null
	 * to the listener.
	 */
	protected void onPostExecute(final String thefile) {

		if(myProgressDialog != null){
			if (myProgressDialog.isShowing()){
				try{
					myProgressDialog.dismiss();}catch (Exception E){

				}
			}
		}

		//Final Refresh
		cb.onSuccess(thefile);

	}

}
