/*
 * Shows a cancelable loading dialog, then on the UI thread opens either the trim screen or the
 * analyze screen for a video file and finishes the current activity. doInBackground passes its
 * arguments through unchanged. Item 0 is the file path, item 1 the resolution and item 3 the
 * import-plus flag; item 2 is not read.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.v1.v1golf2.library.AnalyzeActivity;
import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.TrimVideo;

public class LoadingContent extends AsyncTask<String, Integer, String[]> {
	private ProgressDialog dialog;
	Activity activity;

    public LoadingContent(Activity contxt) {
    	activity = contxt;
    }
    
    @Override
    protected void onPreExecute() {
    	try{
	    	dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getString(R.string.sony_connect_loading));
		    // Cancelling the dialog finishes the activity, so neither screen is opened by the user
		    // afterwards.
		    dialog.setCancelable(true);
		    dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		    	@Override
		        public void onCancel(DialogInterface dialog) {
		           activity.finish();
		        }
		    });
		    dialog.show();
    	} catch (Exception e) {
			e.printStackTrace();
        }
    }
	@Override
	protected String[] doInBackground(String... params) {
		return params;
	}
	
	@Override
    protected void onPostExecute(final String[] params) {
		movingOn(params[0], params[1], params[3]);
	}
	
	private void movingOn(final String fileName, String resolution, String fromImportPlus){
		// A "1920x1080" resolution or a case-sensitive "True" flag goes to TrimVideo with swing
		// type 7; DownloadFile passes "false", so there only the resolution decides.
		if(resolution.equals("1920x1080") || fromImportPlus.equals("True")){
			Intent folderActivity = new Intent(activity, TrimVideo.class);
			folderActivity.putExtra("swing_type", 7);
			folderActivity.putExtra("Encoded_Path", fileName);
			folderActivity.putExtra("desc", activity.getString(R.string.imported_video));
			folderActivity.putExtra("fromCapture", false);
			folderActivity.putExtra("fromImport", true);
			folderActivity.putExtra("fromSony",true);
			activity.startActivity(folderActivity);
			activity.finish();
		}else{
			// Any other case opens AnalyzeActivity directly with a trim range from 0 to 1000, no
			// trim flag and swing type 2.
			Intent folderActivity = new Intent(activity, AnalyzeActivity.class);
			folderActivity.putExtra("Encoded_Path", fileName);
			folderActivity.putExtra("Trim_Start", (float) 0);
			folderActivity.putExtra("Trim_Finish", (float) 1000);
			folderActivity.putExtra("TrimFlag", 0);
			folderActivity.putExtra("TrimOrientation", 0);
			folderActivity.putExtra("swing_type", 2);
			folderActivity.putExtra("desc", activity.getString(R.string.captured_video));
			activity.startActivity(folderActivity);
			activity.finish();
		}
	}
}
