/*
 * Activity that copies the app's data files from a previous storage directory, passed in the
 * oldDirectory extra, into the application's current storage directory. onCreate prepares the new
 * directory and then shows one yes/no dialog. Yes runs SyncDataTask, which copies each top-level
 * file on a background thread behind a non-cancellable progress dialog, may launch MergeData, and
 * finishes. No, or cancelling the dialog, deletes all rows through four content-provider URIs and
 * finishes without copying.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyData extends BaseActivity {

	private V1GolfLib application;

	static final int CLEAR_DATA = 0;
	Boolean result_flag = false;

	AlertDialog mDialog;
	String oldDirectory;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		FlurryAgent.onPageView();
		
		application = (V1GolfLib)getApplication();

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The caller must supply oldDirectory, because SyncDataTask builds a File from it.
			oldDirectory = extras.getString("oldDirectory");
		}
		
		createV1Directory(); // create V1 directory
		createNoMedia(); // create .nomedia file
		createScreenshotHTML(); // create screenshot html files
		// showDialog builds the dialog through onCreateDialog, which also stores it in mDialog;
		// onKeyDown reads mDialog, so this call must stay in onCreate.
		showDialog(CLEAR_DATA);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDialog.isShowing())
				dismissDialog(CLEAR_DATA);
			if(result_flag)
				setResult(RESULT_CANCELED);
			finish();
			return super.onKeyDown(keyCode, event);
		}
		
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder;

    	switch(id) {
    	case CLEAR_DATA:
        	builder = new AlertDialog.Builder(this);
        	builder.setMessage(getString(R.string.syncdata5))
        	.setTitle(getString(R.string.syncdata6))
        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			// Cancelling the dialog takes the same path as No: the capimp, modeldrill, swing
    			// and queue tables are emptied through their delete URIs and nothing is copied.
    			@Override
    			public void onCancel(DialogInterface dialog) {
    		        // if cancelled, clear the database tables and close without copying
    				getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_capimp" + "/"), null, null);
    				getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_modeldrill" + "/"), null, null);
    		    	getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_swing" + "/"), null, null);
    		    	getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_queue" + "/"), null, null);
    		    	if(result_flag)
    		    		setResult(RESULT_CANCELED);
    				finish();
    			}
        	})
        	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int item) {
        		    // if yes, then copy the data from the old directory
        			dialog.dismiss();

                    // stop the polling service
                    if (android.os.Build.VERSION.SDK_INT < 8) {
                    	Intent I = new Intent(CopyData.this, NotifyingService.class);
                    	stopService(I);
                    }			

        			try {
						 // THREAD_POOL_EXECUTOR lets the copy run in parallel with other
						 // AsyncTasks instead of queuing behind them on the serial default
						 // executor; if starting it throws, the exception is ignored and the
						 // activity stays open.
						 new SyncDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (Exception e) {
					}
        		}
        	})
        	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int item) {
        			getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_capimp" + "/"), null, null);
        	    	getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_modeldrill" + "/"), null, null);
        	    	getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_swing" + "/"), null, null);
        	    	getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_queue" + "/"), null, null);
        	    	
        	    	if(result_flag)
        	    		setResult(RESULT_CANCELED);
        			finish();
        		}
        	});
        	mDialog = builder.create(); 
            return mDialog;
        default:
            break;
        }
 
    	return null;
	}

	private class SyncDataTask extends AsyncTask<String, Void, String> {
		/**
		 * The progress dialog is created along with the task, on the UI thread that constructs it,
		 * and it is made non-cancellable so back cannot dismiss it while files are being copied.
		 */
		private final ProgressDialog mydialog = new ProgressDialog(CopyData.this);

		@Override
		protected void onPreExecute() {
			mydialog.setMessage(getString(R.string.syncdata7));
			mydialog.setCancelable(false);
			try {
				mydialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(final String... args) {
			String v1Directory = application.getStorageDirectory();
			
			File dirNew = new File(v1Directory);
			File dirOld = new File(oldDirectory);
			
			// Nothing is copied if the old directory is missing, and listFiles returns null when
			// the path is not a readable directory; either way onPostExecute still runs and
			// finishes the activity.
			if(dirOld.exists()) {
				try {
					File[] fList = dirOld.listFiles();
					if (fList == null)
						return null;
					// Only top-level entries are visited, and each is copied under the same name.
					// An entry that cannot be copied, such as a subdirectory, throws IOException,
					// which is logged before the loop continues.
					for (File file : fList) {
						final String filename = file.getName();
						try {
							copy(new File(dirOld + "/" + filename), new File(dirNew + "/" + filename));							
						} catch (IOException e) {
						    e.printStackTrace();
						}
					}
					
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			if (mydialog != null) {
				if(mydialog.isShowing()) {
					mydialog.dismiss();
				}
			}

	        //check if we need to ask to merge sd storage
			Boolean merged = app_preferences.getBoolean("MergedSD",false);
			Boolean useInternal = app_preferences.getBoolean("UseInternal",false);
	        if(!useInternal && !merged && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	Intent mergeIntent = new Intent(CopyData.this, MergeData.class);
	        	startActivity(mergeIntent);
	        }

			// The toast uses the application context so it can outlive this activity, which
			// finishes on the next line.
			Toast.makeText(getApplicationContext(), getString(R.string.syncdata8), Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}

	/**
	 * Copies src to dst in 1024-byte chunks until read reports end of stream; dst is created or
	 * truncated first. For example, a 2500-byte file is written as 1024, 1024 and 452 bytes.
	 */
	public void copy(final File src, final File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}

}
