/*
 * Downloads a remote video to a local file on a background thread, updating a caller-supplied
 * progress dialog, then registers the video through the app's content provider and saves its
 * thumbnail. The string array passed to execute drives every step. Item 0 is the source URL and
 * item 1 the output file. Items 2–4 are the path, new path and thumbnail URL handed to
 * importMovie. Item 5 is a "yes" flag that chains a LoadingContent task, and item 6 is forwarded
 * to it. doInBackground returns that same array only on success, so onPostExecute reads null as
 * failure.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.StorageManager;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DownloadFile extends AsyncTask<String, String, String[]> {
    /**
     * Owned by the caller: this task only sets its progress and asks whether it is showing, while
     * showing and dismissing go through the activity's managed dialog id.
     */
    private ProgressDialog progressDialog;
    private String myDirectory;
    Activity activity;

    /**
     * Id passed to Activity.showDialog and dismissDialog; the hosting activity must map it to the
     * same dialog given to the constructor.
     */
    static final int PROGRESS_DIALOG = 0;

	public DownloadFile(Activity contxt, ProgressDialog nporgDialog, String selectedVideo) {
		activity = contxt;
		myDirectory = selectedVideo;
		progressDialog = nporgDialog;
	}
	
    protected void onPreExecute() {
    	FlurryAgent.onEvent("Sony - Transfer Video", new HashMap<String, String>());
    	try{
    		// Any failure to show the dialog is swallowed so the download still runs.
    		activity.showDialog(PROGRESS_DIALOG);
    	}catch(Exception ex){}
    } 
    
    @Override
    protected String[] doInBackground(String... aurl) {
    	String[] urlArray = null;
        int count;

        try {

            URL url = new URL(aurl[0]);

            HttpURLConnection conexion = (HttpURLConnection) url
                    .openConnection();

            conexion.setRequestMethod("GET");

            int lenghtOfFile = conexion.getContentLength();

            InputStream input = conexion.getInputStream();
            
            String fileName = aurl[1];

            FileOutputStream output = new FileOutputStream(fileName);
            byte data[] = new byte[16384];

            long total = 0;

            // Reads in 16 KB chunks until read returns -1 at end of stream; a zero-length read
            // also ends the loop.
            while ((count = input.read(data)) > 0) {

                total += count;

                // Percent is computed in long arithmetic before becoming a string: after 8192 of
                // 32768 bytes, 8192*100/32768 = 25, published as "25".
                publishProgress("" + total * 100 / lenghtOfFile);

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // Only reached when every step succeeded; any exception or OutOfMemoryError leaves
            // urlArray null, which onPostExecute reports with the Import5 toast.
            urlArray = aurl;

        } catch (OutOfMemoryError ee) {
        	ee.printStackTrace();
        	
        } catch (SocketTimeoutException e) {
        	e.printStackTrace();
        	
        } catch (FileNotFoundException e){
        	e.printStackTrace();

    	} catch (Exception e) {
        	e.printStackTrace();
        } 
        return urlArray;
    }

    public void onProgressUpdate(String... progress) {
    	// Parses as float and truncates, so "25" sets the bar to 25.
    	progressDialog.setProgress((int) Float.parseFloat(progress[0]));
    }

    @Override
    protected void onPostExecute(final String[] urlArray) {
        if (progressDialog.isShowing())
			activity.dismissDialog(PROGRESS_DIALOG);
        if (urlArray == null) {
        	Toast.makeText(activity, activity.getString(R.string.Import5), Toast.LENGTH_SHORT).show();
        	return;
        }
        // Items 2, 3 and 4 become path, newPath and thumb; only item 2 is read inside importMovie
        // besides the thumbnail URL.
        importMovie(urlArray[2], urlArray[3], urlArray[4]);
        // Case-sensitive match; any other value skips the follow-up screen.
        if(urlArray[5].equals("yes")){
        	LoadingContent load_th = new LoadingContent(activity);
        	// LoadingContent reads items 0, 1 and 3, so it gets the path as file, item 3 as
        	// resolution and "false" as the import-plus flag; item 6 travels as item 2, which it
        	// does not read.
        	load_th.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {urlArray[2], urlArray[3], urlArray[6], "false"});
        }
    }
    
    /**
     * Inserts one video row with fixed defaults, then starts a thread that downloads the thumbnail
     * to the file named in that row.
     */
    private void importMovie(final String path, final String newPath, final String thumb){
    	final String deviceLanguage = Locale.getDefault().getLanguage();
    	final String langCode = deviceLanguage.substring(0, 2).toLowerCase();
        Configuration conf = activity.getResources().getConfiguration();
        // An English Resources is built so the label lookup matches "Imported" whatever the device
        // language.
        conf.locale = new Locale("en");
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Resources resources = new Resources(activity.getAssets(), metrics, conf);
        final String[] labels = resources.getStringArray(R.array.labels);
        int number_of_labels = labels.length - 1;
        int i = 0;
        int organize_num = 0;
      
        //Get label positions
        while(i <= number_of_labels){
        	if(labels[i].equals("Imported")){
        		organize_num=i+1;
        		break;
        	}else{
        		i++;
        	}
        }
        
        //Switch back to correct locale for display purposes
        conf = activity.getResources().getConfiguration();
        conf.locale = new Locale(langCode);
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        resources = new Resources(activity.getAssets(), metrics, conf);
    	try {
    		
    		Date now = new Date();
			ContentValues cv = new ContentValues();

    		// SwingID drops the last four characters of the path, e.g. "clip123.mp4" gives
    		// "clip123"; Thumb uses the same base plus ".jpg".
    		cv.put("SwingID", path.substring(0, path.length() - 4));
    		cv.put("Path", path);
    		cv.put("Description", activity.getString(R.string.imported_video));
    		cv.put("StatusID", "0");
    		cv.put("InstructorName", "1");
    		// Stored as whole seconds since the epoch: 1,500,000 ms becomes 1500.
    		cv.put("Date", TimeUnit.SECONDS.convert(now.getTime(), TimeUnit.MILLISECONDS));
    		// Pro builds use the academy saved in default preferences, falling back to the default
    		// academy string when none is stored.
    		if(Utils.isProApp(activity)){
    			SharedPreferences TinCanPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
    			String AcademyNumber = TinCanPrefs.getString("V1Pro_AcademyID", activity.getString(R.string.default_academy));
        		cv.put("AcademyID", AcademyNumber);
        	}else{
        		cv.put("AcademyID", activity.getString(R.string.default_academy));
        	}
    		cv.put("Thumb", StorageManager.getProperFilePath(path.substring(0, path.length() - 4) + ".jpg"));

    		cv.put("DeleteFlag", false);
    		cv.put("Organize", organize_num);
    		cv.put("SwingType", 7);
    		
    		//ISA fields
    		cv.put("AccountID", "0");
    		cv.put("AccountID_ISA", "0");
    		//SONY
			cv.put("Downloaded_Flag", 1);
			cv.put("Orientation", 0);
			
			//TinCan
			cv.put("StoreID", 0);

			// Use content provider
			activity.getContentResolver().insert(Uri.parse("content://" + activity.getPackageName() + ".library.db/create_video"), cv);

    		// The thumbnail fetch runs on a plain thread so the UI thread is not blocked; a bitmap
    		// that fails to decode (null) writes nothing, otherwise it is saved as JPEG at quality
    		// 75.
    		Thread copy_thr = new Thread(new Runnable() {
    			public void run() {
    	    		final File image;
    	    		image = new File(StorageManager.getProperFilePath(path.substring(
    	    				0, path.length() - 4)
    	    				+ ".jpg"));
    	    		try {
    		    		URL url = new URL(thumb.toString());
    		    		Bitmap bmp = BitmapFactory.decodeStream(url.openStream()); 
    		            if (bmp != null) {
    		                try {
    		                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, new FileOutputStream(image));
    		                } catch (Exception e) {
    		                }
    		            }
    		        } catch (IOException e) {
    		            e.printStackTrace();
    		        }
    			}
        	});
    		copy_thr.start();
    	}catch (Exception e) {
    		e.printStackTrace();
    		Toast.makeText(activity, activity.getString(R.string.Import5), Toast.LENGTH_SHORT).show();
    		activity.finish();
    	}
    }
}
