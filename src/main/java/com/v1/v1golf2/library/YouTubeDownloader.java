/*
 * Takes a YouTube link typed by the user, extracts its video id, resolves that id to an mp4 stream
 * URL on a background task, downloads the stream into the movie directory with a progress dialog,
 * and then records it as an imported video. The flow runs button click, then YouTube_GetURL, whose
 * onPostExecute starts DownloadFile, whose onPreExecute calls showDialog(0) so that onCreateDialog
 * builds mProgressBar for the progress and result callbacks. The shared filename field is set on
 * the click before either task starts and is read by the download, the thumbnail and the database
 * row, so it must stay unchanged until the task chain ends.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.ByteArrayBuffer;

public class YouTubeDownloader extends BaseActivity {    

    EditText youTubeURL;
    Button downloadButton;
    /**
     * Set to "<videoId>.mp4" when a download starts; used as the output file name, the thumbnail
     * key and, without its extension, the SwingID.
     */
    String filename = "";
    private V1GolfLib application;
    /**
     * Created by onCreateDialog(0); DownloadFile's onProgressUpdate and onPostExecute use it, so
     * it is only valid after showDialog(0) has run.
     */
    ProgressDialog mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 11) {
            String packageName = this.getPackageName();
            // Same setup order as YouTubeChannel: the theme and action bar are set before
            // super.onCreate, and Holo is skipped for the packages in Consts.appsWithCutomTheme.
            if (!Consts.appsWithCutomTheme.contains(packageName)) {
                this.setTheme(android.R.style.Theme_Holo);
            }
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_download);
        
        youTubeURL = (EditText)findViewById(R.id.shareURL);
        downloadButton = (Button)findViewById(R.id.download_button);
        
        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NetworkConnectionUtils.isOnline(YouTubeDownloader.this)){
                    // Only text containing "youtube" or "youtu.be" is parsed; anything else gets
                    // the YouTube error dialog.
                    if (youTubeURL.getText().toString().contains("youtube") || youTubeURL.getText().toString().contains("youtu.be")) {
                        
                        String videoId = "";
                        String data = youTubeURL.getText().toString();
                        if (data.contains("v=")) {
                            String[] array = data.split("v=");
                            String[] array2 = (array[1]).split("&");
                            videoId = array2[0];
                        } else if (data.contains("/")) {
                            String[] array = data.split("\\?")[0].split("/");
                            int count = array.length;
                            if(count > 0){
                                videoId = array[count - 1];
                            }
                        }    
                        
                        // An empty id, for example from a link with neither "v=" nor "/", shows
                        // the error dialog instead of starting a download.
                        if (!videoId.equals("")) {
                            filename = videoId + ".mp4"; // only mp4 is fetched
                            try {
                                // The thread-pool executor lets this task run in parallel with
                                // other AsyncTasks instead of queueing behind them on the serial
                                // executor.
                                new YouTube_GetURL().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[] { videoId });
                            } catch (Exception e) {}
                            
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the soft keyboard after the request starts, using whichever
                            // view currently has focus.
                            imm.hideSoftInputFromWindow(YouTubeDownloader.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } else {
                            Dialog d = new AlertDialog.Builder(YouTubeDownloader.this)
                            .setTitle(getString(R.string.youtube_error))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setMessage(getString(R.string.youtube_error_text))
                            .create();
                            if (!isFinishing()) {d.show();} 
                        }
                    } else {
                        Dialog d = new AlertDialog.Builder(YouTubeDownloader.this)
                        .setTitle(getString(R.string.youtube_error))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(getString(R.string.youtube_error_text))
                        .create();
                        if (!isFinishing()) {d.show();} 
                    }
                } else { Dialog d = new AlertDialog.Builder(YouTubeDownloader.this)
                .setTitle(getString(R.string.error))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setMessage(getString(R.string.network_reconnect))
                .create();
                if (!isFinishing()) {d.show();} } 
            }
        });
        
        FlurryAgent.onPageView();
        
        // Taken from the Application object, which must be a V1GolfLib.
        application = (V1GolfLib)getApplication();
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up button goes to Dashboard, reusing an existing instance and clearing the
            // activities above it; every other item is also reported as handled.
            Intent i = new Intent(YouTubeDownloader.this, Dashboard.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                       Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            return true;
        default: 
            return true;
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Flurry's session is tied to onStart and onStop, so it covers only the time the activity
        // is visible.
        FlurryAgent.onStartSession(YouTubeDownloader.this, getString(R.string.flurry_id));
    }
   
    @Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(YouTubeDownloader.this);
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onSearchRequested() {
      return false;
    }
    
    // Resolves a YouTube video id to a direct mp4 stream URL
    private class YouTube_GetURL extends AsyncTask<String, Integer, String> {
        /**
         * The whole form-encoded response is read into memory before parsing. Timeouts are 1 s to
         * connect and 30 s per read, and any exception gives a null result, which onPostExecute
         * turns into the error dialog.
         */
        protected String doInBackground(String... YT_VIDEO_ID) {
            try {
                URL u = new URL("https://www.youtube.com/get_video_info?video_id=" + YT_VIDEO_ID[0] + "&asv=3&el=detailpage&hl=en_US");
                URLConnection conn = u.openConnection();
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000 * 30);
                InputStream is = conn.getInputStream();
                
                BufferedInputStream bis = new BufferedInputStream(is);
                BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"), 8 * 1024);
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                while ((current = bis.read()) != -1) {
                   baf.append((byte) current);
                }

                String result = new String(baf.toByteArray());
                
                // The response is split on "&" into parameters; only the
                // url_encoded_fmt_stream_map parameter is used, and decoding it yields
                // comma-separated formats, each of which is itself an "&"-separated field list.
                String[] s = result.split("&");
                String url = null;
                
                for (int i = 0; i < s.length; i++) {
                    if (s[i].contains("url_encoded_fmt_stream_map")) {
                        String decodedResult = URLDecoder.decode(s[i], "UTF-8");
                        
                        String[] formats = decodedResult.split(",");
                        for (int i2 = 0; i2 < formats.length; i2++) {// List all the video formats available
                            String[] fields = formats[i2].split("&");
                            String quality = null;
                            String type = null;
                            String sig = null;
                            for (int i3 = 0; i3 < fields.length; i3++) { // List all the data for a video format
                                // Fields are matched with contains on the decoded text, so a field
                                // whose name or value includes "type", "quality", "sig" or "url"
                                // is picked up by that check.
                                String field = URLDecoder.decode(fields[i3], "UTF-8");

                                if (field.contains("type")) {
                                    String temp[] = field.split("=");
                                    type = temp[1];
                                }

                                if (field.contains("quality")) {
                                    String temp[] = field.split("=");
                                    quality = temp[1];
                                }

                                if (field.contains("sig")) {
                                    String temp[] = field.split("=");
                                    sig = temp[1];
                                }

                                if (field.contains("url")) { // the url is taken from the still encoded field
                                    // Splitting the still-encoded field keeps the whole URL in
                                    // part 1, because any "=" inside the URL is still written as
                                    // %3D; the return statement decodes it at the end.
                                    url = fields[i3].split("=")[1];
                                }
                            }
                            
                            // The first mp4 format in large, medium or low quality stops the
                            // format scan, and url keeps the value read from that format;
                            // otherwise url holds whatever the last scanned format set.
                            if (type.contains("video/mp4") &&
                                    (quality.equals("large") || quality.equals("medium")  || quality.equals("low"))){ // only mp4 in large, medium or low quality
                                break; // break the for that list all video formats
                            }
                        }
                    }
                }
                
                reader.close();
                bis.close();
                is.close();
                return URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {}
            return null;
        }
        
        protected void onPostExecute(final String url) {
            if (url != null) {
                Log.d("V1", "trying to download " + url);
                // The task is kept in the DownloadFile field so that it stays reachable from the
                // activity.
                DownloadFile = new DownloadFile();
                
                try {
                    DownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
                                    new String[] { url });
                } catch (Exception e) { Toast.makeText(getApplicationContext(), getString(R.string.DEV10), Toast.LENGTH_LONG).show(); }
                
            } else {
                Dialog d = new AlertDialog.Builder(YouTubeDownloader.this)
                .setTitle(getString(R.string.youtube_error))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setMessage(getString(R.string.youtube_error_text))
                .create();
                if (!isFinishing()) {d.show();} 
            }
        }
    }
    
    DownloadFile DownloadFile;
    
    /**
     * Only id 0 is handled; it builds the horizontal progress dialog that DownloadFile opens
     * through showDialog(0) and stores it in mProgressBar for the progress and result callbacks.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0: // we set this to 0
            mProgressBar = new ProgressDialog(this);
            mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressBar.setMessage(getString(R.string.DEV4));
            mProgressBar.setTitle(getString(R.string.DEV5));
            return mProgressBar;
        default:
            return null;
        }
    }
    
    // Downloads the stream with a progress dialog, then registers it as an imported video
    private class DownloadFile extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            try {
                // Runs on the UI thread before doInBackground, so mProgressBar exists before the
                // first progress update arrives.
                showDialog(0);
            } catch (Exception e) { }
        }

        @Override
        protected Boolean doInBackground(String... aurl) {
            // With the "wifionly" preference on and Wi-Fi off, nothing is downloaded.
            boolean useWifi = PreferenceManager.getDefaultSharedPreferences(YouTubeDownloader.this).getBoolean("wifionly", false);
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            if (useWifi && !wifiManager.isWifiEnabled()) {
                return false;
            } else {
                // True only when the whole file was written: offline, a refused or broken download,
                // too little space or an unknown length give false.
                boolean done = false;
                if (NetworkConnectionUtils.isOnline(YouTubeDownloader.this)){
                    try {
                        int count1;
                        // The URL is opened twice: this connection only supplies the content
                        // length for the space check and the percentage, and openStream below does
                        // the actual read.
                        URL url = new URL(aurl[0]);
                        URLConnection conexion = url.openConnection();
                        conexion.connect();
                        // this will be useful so that you can show a tipical 0-100% progress bar
                        int lenghtOfFile = conexion.getContentLength();
                        // check the free space before downloading
                        StatFs stat = new StatFs(StorageManager.getMovieDirectory());
                        // Both factors are cast to long before multiplying, so a large volume
                        // cannot overflow int; the product is the free bytes in the movie
                        // directory.
                        final long length = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
                        Log.d("V1", "length=" + lenghtOfFile);
                        // An unknown length (-1) still passes this check, but it then skips the
                        // copy loop, so the output file is created and closed and done stays
                        // false.
                        if (lenghtOfFile < length) {
                            InputStream input = new BufferedInputStream(url.openStream(), 32768);
                            OutputStream output = new FileOutputStream(StorageManager.getProperFilePath(filename));

                            int bufSize = 32 * 1024;
                            byte data[] = new byte[bufSize];
                            if (lenghtOfFile > 0) {
                                long total = 0;
                                long start = 0;
                                // The loop condition already stops on cancel, and done is set from
                                // isCancelled afterwards, so a cancelled download returns false.
                                while ((count1 = input.read(data)) != -1 && !isCancelled()) {
                                    if (isCancelled()) {
                                        if (mProgressBar.isShowing()) { dismissDialog(0); } // Don't forget to close it!
                                    } else {
                                        // Start time is taken in whole seconds on the first chunk,
                                        // so the elapsed time below is 0 until a full second has
                                        // passed and only the percentage is published until then.
                                        if (total == 0) {start = System.currentTimeMillis()/1000;}
                                        total += count1;
                                        long totalDisplay = lenghtOfFile/1024;
                                        long totalCount1 = total/1024;
                                        double current = System.currentTimeMillis()/1000 - start;
                                        if (current > 0.05) { //  can't divide by 0
                                            // Speed in kB/s rounded to one decimal: 5120 kB after
                                            // 10 s gives 512.0. Remaining minutes round up: with
                                            // 5,242,880 of 10,485,760 bytes left at 512.0 kB/s
                                            // that is 10 s, and (10 + 59) / 60 gives 1 minute; the
                                            // percentage here is 50.
                                            double currentSpeed = Math.round(total / 1024.0 / current * 10.0) / 10.0;
                                            int currentTimeRemaining = ((int) ((lenghtOfFile - total) / 1024.0 / currentSpeed) + 59) / 60;
                                            publishProgress(""+(total*100) / lenghtOfFile ,  "" + totalCount1, "" + totalDisplay, "" + currentSpeed, "" + currentTimeRemaining);
                                        } else {
                                            publishProgress(""+(total*100) / lenghtOfFile ,  "", "", "", "");
                                        }
                                        // The chunk is written only after progress is published,
                                        // and only on the branch where the task is not cancelled.
                                        output.write(data, 0, count1);
                                    }
                                }
                                done = !isCancelled();
                            }
                            output.flush();
                            output.close();
                            input.close();
                        }
                    } catch (OutOfMemoryError oome) {
                    } catch (SocketTimeoutException ste) {
                    } catch (FileNotFoundException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return done;
            }
        }
        
        public void onProgressUpdate(String... update) {
            // The first value is the integer percentage sent by doInBackground.
            mProgressBar.setProgress((int) Float.parseFloat(update[0])); // If we get percent value, then this works
            
            // The detailed size and speed text replaces the message only when doInBackground sent
            // the speed fields; before the first full second, the empty strings leave the previous
            // message in place.
            if (update[1] != "") {
                mProgressBar.setMessage(update[1] + "/" + update[2] + " kB\n(" + update[3] + " kB/s, <" + update[4] + " min)" );
            } 
           
        }
        
        protected void onPostExecute(final Boolean result) {
            Date date = new Date();
            
            // The dialog is dismissed on both success and failure, before any result handling.
            mProgressBar.dismiss();
            if (!result) { // nothing was downloaded: no video is added
                Dialog d = new AlertDialog.Builder(YouTubeDownloader.this).setTitle(getString(R.string.youtube_error))
                .setPositiveButton(getString(R.string.ok), null).setMessage(getString(R.string.youtube_error_text)).create();
                if (!isFinishing()) {d.show();}
                return;
            }
            try { // mini-sized thumbnail
                // Creates a mini-kind frame from the downloaded file and saves it as a JPEG at
                // quality 75; a failure here is printed and the row is still inserted.
                Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(StorageManager.getProperFilePath(filename), MediaStore.Images.Thumbnails.MINI_KIND);
                FileOutputStream fo = new FileOutputStream (new File(StorageManager.getThumbnail(filename)));
                bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 75, fo);
                bmThumbnail.recycle();
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The labels are read from an English-locale copy of the resources, so "Imported" is
            // matched the same way whatever the device language.
            Configuration c = new Configuration(getResources().getConfiguration());
            c.setLocale(new Locale("en"));
            Resources res = createConfigurationContext(c).getResources();
            
            String[] array = res.getStringArray(R.array.labels);
            int organize = 0;
            for (int j = 0; j <= array.length - 1; j++) {
                if (array[j].equals("Imported")) {
                    // Organize is one-based: if "Imported" is at index 3 the value is 4, and it
                    // stays 0 when the label is missing.
                    organize = j + 1;
                    break;
                }
            }
            
            ContentValues cVal = new ContentValues();
            // filename always ends in ".mp4" here, so removing the last four characters leaves the
            // video id.
            cVal.put("SwingID", filename.substring(0, filename.length() - 4)); // strip off .mp4
            cVal.put("Path", filename);
            cVal.put("Description", getString(R.string.youtube_title));
            cVal.put("StatusID", "0");
            cVal.put("InstructorName", "1");
            // The creation time is stored in whole seconds since the epoch, converted from the
            // milliseconds that Date returns.
            cVal.put("Date", TimeUnit.SECONDS.convert(date.getTime(), TimeUnit.MILLISECONDS));
            cVal.put("AcademyID", app_preferences.getString("V1Pro_AcademyID", ""));
            cVal.put("Thumb", StorageManager.getThumbnail(filename));
            cVal.put("DeleteFlag", false);
            cVal.put("Organize", organize);
            cVal.put("SwingType", 7);
            cVal.put("AccountID", "0");
            cVal.put("AccountID_ISA", "0");
            cVal.put("Downloaded_Flag", 0);
            cVal.put("Orientation", 0);
            cVal.put("StoreID",0);
            // The row goes to the create_video path of the app's own content provider, whose
            // authority is the package name followed by ".library.db"; the activity then closes.
            getContentResolver().insert(Uri.parse("content://" + getPackageName() + ".library.db/create_video"), cVal);
            
            YouTubeDownloader.this.finish();

        }
    }
}
