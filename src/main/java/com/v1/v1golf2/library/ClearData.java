/*
 * Asks the user to confirm clearing all local data. On Yes, a background task deletes the app's
 * media folders, empties the library provider's tables and resets cached hash preferences.
 * onCreate shows the confirm dialog at once, and No, cancel or back finish without clearing.
 * result_flag, set from the UseInternal extra that CaptureSettings sends, decides the result. A
 * declined clear returns RESULT_CANCELED; a completed clear runs three setup helpers and returns
 * RESULT_FIRST_USER. Without the extra, no result is set.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;

public class ClearData extends BaseActivity {
	
	private V1GolfLib	                    application;
	/**
	 * False unless the launch intent carries UseInternal true; getBoolean gives false when the key
	 * is missing.
	 */
	Boolean                                 result_flag		= false;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FlurryAgent.onPageView();
		
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	result_flag = extras.getBoolean("UseInternal");
        }
        
        application = (V1GolfLib) getApplication();
        // showDialog builds the dialog through onCreateDialog on first use, and the activity
        // manages it from then on.
        this.showDialog(CLEAR_DATA);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Back dismisses the dialog, reports a cancel when the screen was started for a
	    	// result, and finishes.
	    	if(mDialog.isShowing()){
	            dismissDialog(CLEAR_DATA);
	        }
	    	if(result_flag) {
	    		setResult(RESULT_CANCELED);
	    	}
	    	finish();
	    	return super.onKeyDown(keyCode, event);
	    }
	    return false;
	}
	
	/**
	 * Set in onCreateDialog; read on back to check whether the dialog is showing.
	 */
	AlertDialog	            mDialog;
	static final int        CLEAR_DATA	= 0;
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id) {
	        case CLEAR_DATA:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	// Cancelling the dialog behaves the same as No.
	        	builder.setMessage(getString(R.string.cleardata1))
	        	.setTitle(getString(R.string.cleardata2))
		        	.setOnCancelListener(new DialogInterface.OnCancelListener()
		    		{
		    			@Override
		    			public void onCancel(DialogInterface dialog)
		    			{
		    				if(result_flag)	{
		    					setResult(RESULT_CANCELED);
		    				}
		    				finish();
		    			}
		    		})
	        	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int item) {
	    	        	   dialog.dismiss();
	    	        	   // Before API 8 the notification service is stopped before clearing; the
	    	        	   // task stops it again before committing.
	    	        	   if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.FROYO) {
	    	        		   Intent i2 = new Intent(ClearData.this, NotifyingService.class);
	    	        		   stopService(i2);
	    	        	   }
	    	        	   try {
	    	        		   // The thread pool executor runs the task at once instead of waiting
	    	        		   // on the serial queue; an exception here is dropped.
	    	        		   new ClearDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	        	   } catch(Exception e) {}
	    	           }
	    	       });
	        	builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	if(result_flag) {
		    				setResult(RESULT_CANCELED);
		    			}
		    			finish();
		    	    }
		    	});
	        	mDialog = builder.create();
	            return mDialog;
	        default:
	            return null;
	    }
	}
	
	/**
	 * Deletes depth first, because a directory can only be removed once it is empty. listFiles can
	 * return null for an unreadable directory; the resulting exception and any failed delete are
	 * swallowed, and whatever remains stays in place.
	 */
	void DeleteRecursive(File fileOrDirectory) {
	    try {
	    	if (fileOrDirectory.isDirectory())
	            for (File child : fileOrDirectory.listFiles())
	                DeleteRecursive(child);

	        fileOrDirectory.delete();
	    } catch(Exception e) {
	    	
	    }
	}

	private class ClearDataTask extends AsyncTask<String, Void, String> {
		
        /**
         * Not cancelable, so the user waits until onPostExecute dismisses it; a failure to show it
         * is ignored.
         */
        private final ProgressDialog mydialog = new ProgressDialog(ClearData.this);

        
        @Override
        protected void onPreExecute() {
        	mydialog.setMessage(getString(R.string.cleardata3));
            mydialog.setCancelable(false);
            try {
            	mydialog.show();
            } catch(Exception e) {}
        }

        @Override
        protected String doInBackground(final String... args) {

        	// Only the app's own folders: its movie, picture, document and generic folders and its
        	// legacy folder under /v1golf/Android/data/. Where two name the same folder, the
        	// later exists() check fails.
        	File internalAndroidDirectory 			= new File(StorageManager.getMovieDirectory(ClearData.this));
        	File internalAndroidDirectory2 			= new File(StorageManager.getImageDirectory(ClearData.this));
        	File internalV1GolfDirectory 			= new File(StorageManager.getDrawingDirectory(ClearData.this));
        	File sdAndroidDirectory 				= new File(StorageManager.getGenericDirectory(ClearData.this));
        	File sdAndroidDirectory2 				= new File(application.getStorageDirectoryLegacy() + StorageManager.SAVE_PATH_1 + getPackageName());
        	File sdV1GolfDirectory 					= new File(application.getStorageDirectoryLegacy() + StorageManager.SAVE_PATH_1 + getPackageName());
        	
		    if(internalAndroidDirectory.exists()) {
		    	Log.d("V1", "internalAndroidDirectory exists");
		    	DeleteRecursive(internalAndroidDirectory);
		    } else {
		    	Log.d("V1", "internalAndroidDirectory doesn't exist");
		    }
        	if(internalAndroidDirectory2.exists()) {
        		Log.d("V1", "internalAndroidDirectory2 exists");
        		DeleteRecursive(internalAndroidDirectory2);
 		    } else {
 		    	Log.d("V1", "internalAndroidDirectory2 doesn't exist");
 		    }
        	if(internalV1GolfDirectory.exists())	{
        		Log.d("V1", "internalV1GolfDirectory exists");
        		DeleteRecursive(internalV1GolfDirectory);
 		    } else {
 		    	Log.d("V1", "internalV1GolfDirectory doesn't exist");
 		    }
        	if(sdAndroidDirectory.exists()) {
        		Log.d("V1", "sdAndroidDirectory exists");
        		DeleteRecursive(sdAndroidDirectory);
 		    } else {
 		    	Log.d("V1", "sdAndroidDirectory doesn't exist");
 		    }
        	if(sdAndroidDirectory2.exists()) {
        		Log.d("V1", "sdAndroidDirectory2 exists");
        		DeleteRecursive(sdAndroidDirectory2);
 		    } else {
 		    	Log.d("V1", "sdAndroidDirectory2 doesn't exist");
 		    }
        	if(sdV1GolfDirectory.exists())	{
        		Log.d("V1", "sdV1GolfDirectory exists");
        		DeleteRecursive(sdV1GolfDirectory);
 		    } else {
 		    	Log.d("V1", "sdV1GolfDirectory doesn't exist");
 		    }
        	
        	// Six library tables are emptied in every build, and three more in the pro app.
        	getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_capimp/"), null, null);
        	getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_modeldrill/"), null, null);
        	getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_swing/"), null, null);
        	getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_queue/"), null, null);
        	getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_store/"), null, null);
        	getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_beam/"), null, null);
        	
        	if(Utils.isProApp(ClearData.this)) {
        		getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_inbox/"), null, null);
            	getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_accept/"), null, null);
            	getContentResolver().delete(Uri.parse("content://"+getPackageName()+".library.db/delete_all_lessons/"), null, null);
        	}
        	
        	SharedPreferences.Editor editor;
			editor = PreferenceManager.getDefaultSharedPreferences(ClearData.this).edit();
			// The hashes are zeroed and lockerChanged is set. The editor is committed once, at the
			// end, on this background thread.
			editor.putInt("lockerHash", 0);
			editor.putInt("modelsDrillsHash", 0);
			editor.putInt("tipsHash", 0);
			editor.putInt("storeHash", 0);
			
			editor.putBoolean("lockerChanged", true);
        	if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.FROYO) {
        		try {
        		    Intent i2 = new Intent(ClearData.this, NotifyingService.class);
        		    stopService(i2);
        		} catch(Exception e) {}
        	}
			
			editor.commit();
        	return null;
        }

        @Override
        protected void onPostExecute(final String result) {

        	if (mydialog != null && mydialog.isShowing()) {
        		mydialog.dismiss();
        	}
        	Toast.makeText(getApplicationContext(), getString(R.string.cleardata4), Toast.LENGTH_SHORT).show();
        	
        	// Runs only after a clear started from the internal-storage toggle. The three helpers
        	// run on the UI thread, and RESULT_FIRST_USER tells the caller the clear went through.
        	if(result_flag)	{
        		//create v1golf folder
        		//add no media file
        		//create screenshot.html
        		createV1Directory();
        		createNoMedia();
        		createScreenshotHTML();
    			setResult(RESULT_FIRST_USER);
    		}
			// Finishes in every case once the task completes.
			finish();
        }
    }
}
