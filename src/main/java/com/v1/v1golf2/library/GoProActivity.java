/*
 * Shows a camera's live video stream and its video folder listing, and imports a tapped MP4 into
 * the local video library. onCreate builds both URLs from the configured camera host, loads the
 * listing into a WebView and registers for surface callbacks. surfaceCreated then prepares a
 * MediaPlayer on the live playlist, and onPrepared starts it five seconds later. Tapping a link
 * ending in "mp4" starts DownloadFile, which copies the file to local storage while moving the
 * progress bar. Its onPostExecute inserts a library row through the content provider and, when the
 * move-on flag is "yes", opens the analyze or trim screen and finishes this activity.
 */
package com.v1.v1golf2.library;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own surface callback and prepared listener, so the player's lifetime follows the
 * SurfaceView's surface.
 */
public class GoProActivity extends BaseActivity_Plain implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    static final int PROGRESS_DIALOG = 0;
    private static final int SHOW_IMPORT = 6;
    private static final String TAG = "gopro";
    private V1GolfLib application;
    private WebView fileList;
    /**
     * Assigned only when onCreateDialog builds the dialog; onProgressUpdate and onPostExecute read
     * it after showDialog has created it.
     */
    ProgressDialog mProgressBar;
    /**
     * vidAddress is an HLS playlist for the live view; filesAddress is the camera folder whose
     * listing the WebView shows.
     */
    String vidAddress, filesAddress;
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;
    /**
     * Current player, or null after surfaceDestroyed; onPrepared compares against it to ignore
     * players that are no longer current.
     */
    private MediaPlayer mediaPlayer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gopro_livefiles);
        application = (V1GolfLib) getApplication();
        // Both URLs use the host from goProHost and port 8080, so changing the "gopro_host"
        // setting moves the stream and the listing together.
        vidAddress = "http://" + goProHost(this) + ":8080/live/amba.m3u8";
        filesAddress = "http://" + goProHost(this) + ":8080/videos/DCIM/Camera/";
        fileList = (WebView) findViewById(R.id.webView);
        // The client is attached right after, before any link in the listing can be tapped.
        fileList.loadUrl(filesAddress);
        fileList.setWebViewClient(new MyWebViewClient());
        // permitAll lifts the main-thread network checks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        vidSurface = (SurfaceView) findViewById(R.id.surfView);
        vidHolder = vidSurface.getHolder();
        // Playback setup waits for surfaceCreated, because the player needs a live surface to draw
        // on.
        vidHolder.addCallback(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only PROGRESS_DIALOG yields a dialog: a horizontal bar that the user cannot cancel, fed
        // percentages by onProgressUpdate.
        switch (id) {
            case PROGRESS_DIALOG:
                mProgressBar = new ProgressDialog(this);
                mProgressBar.setCancelable(false);
                mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                return mProgressBar;
            default:
                return null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        Log.d("V1", "prepared");
        // The Runnable runs five seconds after preparation. The identity check skips start when
        // the surface was destroyed in the meantime (field now null) or a newer player replaced
        // this one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("V1", "starting");
                if (mediaPlayer == mp) {
                    mp.start();
                }
            }

        }, 5000);
    }

    /**
     * Size changes need no work; the player keeps the same holder.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Log.d("V1", "surface created");
            // A new player is created each time the surface is created. surfaceDestroyed
            // releases the previous one.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(vidHolder);
            mediaPlayer.setDataSource(vidAddress);
            // The listener is set before the asynchronous prepare, so onPrepared fires when
            // preparation completes.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup failure is only logged, and the player is then never prepared or started.
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the player and clearing the field also makes a pending delayed start skip it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /** The camera's address, from the "gopro_host" setting (default 10.5.5.9). */
    static String goProHost(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("gopro_host", "10.5.5.9");
    }

    /**
     * Picks the next screen. With the arguments built in MyWebViewClient ("00:05" and "False")
     * neither test matches, so AnalyzeActivity opens with the full trim range 0 to 1000 and swing
     * type 2. "1920x1080" or "True" opens TrimVideo with swing type 7 and the import flags. Both
     * branches finish this activity.
     */
    private void movingOn(String path, String isMobile, String isTrim) {
        if (isMobile.equals("1920x1080") || isTrim.equals("True")) {
            Intent intent = new Intent(this, TrimVideo.class);
            intent.putExtra("swing_type", 7);

            intent.putExtra("Encoded_Path", path);
            intent.putExtra("desc", getString(R.string.imported_video));
            intent.putExtra("fromCapture", false);
            intent.putExtra("fromImport", true);
            intent.putExtra("fromSony", true);
            startActivity(intent);
            finish();

        } else {
            Intent intent = new Intent(this, AnalyzeActivity.class);
            intent.putExtra("Encoded_Path", path);
            intent.putExtra("Trim_Start", 0.0f);
            intent.putExtra("Trim_Finish", 1000.0f);
            intent.putExtra("TrimFlag", 0);
            intent.putExtra("TrimOrientation", 0);
            intent.putExtra("swing_type", 2);
            intent.putExtra("desc", getString(R.string.captured_video));
            startActivity(intent);
            finish();

        }
    }

    /**
     * Finds where "Imported" sits in the English labels array and stores that position, counted
     * from 1, as the Organize value. Example: "Imported" at index 3 gives Organize 4; if it is
     * absent, Organize stays 0.
     */
    private void importMovie(String fileName, String isMobile, String isTrim) {
        //This is the array of labels we use to translate. To translate a label we use the index of the selected label to grab the same index from the default labels, and then get the translated version of the default label
        String h = Locale.getDefault().getLanguage();
        // Takes the two-letter language code, which is used to rebuild resources in the device
        // language after the English lookup.
        String thaiLang1 = h.substring(0, 2).toLowerCase();
        Configuration conf = getResources().getConfiguration();
        conf.locale = new Locale("en");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Resources rs = new Resources(getAssets(), dm, conf);
        String[] defaultStrings = rs.getStringArray(R.array.labels);
        int i = 0;
        int value = 0;
        for (i = 0; i <= defaultStrings.length - 1; i++) {
            if (defaultStrings[i].equals("Imported")) {
                value = i + 1;
                break;
            }
        }
        conf = getResources().getConfiguration();
        conf.locale = new Locale(thaiLang1);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        rs = new Resources(getAssets(), dm, conf);

	    /*1. Date in SQLite is stored in seconds. Do not start storing in milliseconds*/
        try {
            Date currenttime = new Date();

            ContentValues cv = new ContentValues();
            // Drops the last four characters, the ".mp4" extension, so "clip.mp4" gives the id
            // "clip"; the thumbnail path below uses the same base name.
            cv.put("SwingID", fileName.substring(0, fileName.length() - 4));
            cv.put("Path", fileName);
            cv.put("Description", getString(R.string.imported_video));
            cv.put("StatusID", "0");
            cv.put("InstructorName", "1");
            // Converts milliseconds to whole seconds, truncating, as the earlier note requires.
            cv.put("Date", TimeUnit.SECONDS.convert(currenttime.getTime(), TimeUnit.MILLISECONDS));
            // The Pro app uses the stored academy id, falling back to the default; other builds
            // always use the default.
            if (Utils.isProApp(GoProActivity.this)) {
                // check for academy ID
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                String libraryAcademyID = settings.getString("V1Pro_AcademyID", getString(R.string.default_academy));
                cv.put("AcademyID", libraryAcademyID);
            } else {
                cv.put("AcademyID", getString(R.string.default_academy));
            }
            cv.put("Thumb", StorageManager.getProperFilePath(fileName.substring(0, fileName.length() - 4) + ".jpg"));
            cv.put("DeleteFlag", false);
            cv.put("Organize", value);
            cv.put("SwingType", 7);


            cv.put("AccountID", "0");
            cv.put("AccountID_ISA", "0");

            cv.put("Downloaded_Flag", 1);
            cv.put("Orientation", 0);

                            /*Best guess at how this get stored*/
            cv.put("StoreID", 0);

		    /*CUSTOM INSERT METHOD FOR V1DATA*/

            getContentResolver().insert(Uri.parse("content://" + this.getPackageName() + ".library.db/create_video"), cv);


        } catch (Exception e) {
            e.printStackTrace();
            // A failed insert shows the import error toast and closes the activity.
            Toast.makeText(getApplicationContext(), getString(R.string.Import5), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Background Async Task to download file
     */
    private class DownloadFile extends AsyncTask<String, String, String[]> {

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            Map<String, String> dataImport = new HashMap<String, String>();
            // The event is logged with an empty parameter map.
            FlurryAgent.onEvent("Sony - Transfer Video", dataImport);
            try {
                // Any exception from showing the dialog is ignored, and the download goes ahead
                // anyway.
                showDialog(PROGRESS_DIALOG);
            } catch (Exception e) {

            }
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String[] doInBackground(String... f_url) {
            // f_url holds url, local path, file name, length, thumb, move-on flag and trim flag;
            // the whole array is returned so onPostExecute can read them.
            int count;
            long total = 0;
            try {
                URL url = new URL(f_url[0]);
                // The length comes from this connection, while the bytes are read from a separate
                // request that getContent makes on the same URL.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                FileOutputStream f = new FileOutputStream(f_url[1]);
                InputStream in = (InputStream) new URL(f_url[0]).getContent();
                int lenghtOfFile = urlConnection.getContentLength();


                // Reads in 16 KB chunks until read returns no more bytes.
                byte data[] = new byte[16384];
                while ((count = in.read(data)) > 0) {
                    // total is a long, so total * 100 does not overflow on large files. Example:
                    // after 16384 of 65536 bytes, the value published is 16384 * 100 / 65536 = 25.
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (total * 100 / lenghtOfFile));

                    // writing data to file
                    f.write(data, 0, count);
                }
                // flushing output
                f.flush();

                // closing streams
                f.close();
                in.close();
                // Returning the input array passes every argument on to onPostExecute.
                return f_url;
            }

            catch (OutOfMemoryError e) {
                // Each failure branch only logs, then falls through to the null return.
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // null is returned when the download fails, so onPostExecute skips the import.
            return null;

        }

        /**
         * Updating progress bar
         */
        @Override
        public void onProgressUpdate(String... progress) {
            // setting progress percentage
            mProgressBar.setProgress((int) Float.parseFloat(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(final String[] fileName) {
            // dismiss the dialog after the file was downloaded
            if (mProgressBar.isShowing()) {
                // The dialog is dismissed only while showing, before either the error or the
                // import path runs.
                dismissDialog(PROGRESS_DIALOG);
            }
            if (fileName == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.Import5), Toast.LENGTH_SHORT).show();
                return;
            }
            //import the video before moving on
            importMovie(fileName[2], fileName[3], fileName[4]);

            //now that the movie is imported, lets move on
            if (fileName[5].equals("yes")) {
                // Passes index 6 as the trim flag. With the arguments built in MyWebViewClient,
                // [3] is "00:05" and [6] is "False", so this opens AnalyzeActivity.
                movingOn(fileName[2], fileName[3], fileName[6]);
            }
        }
    }

    /**
     * Handles taps in the camera listing instead of letting the WebView follow them.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("V1", "CLICKED URL = " + url);

            // The test uses the last three characters and is case-sensitive, so a link ending in
            // "MP4" is not matched.
            String ext = url.substring(url.length() - 3, url.length());
            Log.d("V1", "File Type=" + ext);
            if (ext.equals("mp4")) {
                // The download keeps the camera file's name, so each import has its own file.
                String name = url.substring(url.lastIndexOf('/') + 1);
                // StorageManager turns the bare file name into the local path that the download
                // writes to.
                String newFile = StorageManager.getProperFilePath(name);
                // arguments: url, local path, file name, length, thumb, move on flag, trim flag
                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{url, newFile, name, "00:05", "", "yes", "False"});
            }
            // Returning true for every URL keeps the WebView on the listing, so taps on links that
            // are not MP4 files, folders included, do nothing.
            return true;
        }
    }
}
