/*
 * Consolidates the app's videos, thumbnails and database into one storage directory on a
 * background task. The task measures six candidate folders, picks the one holding the most bytes,
 * copies its database file and other files into the destination and imports that database. It then
 * walks every candidate folder, copying jpg and 3gp files and registering each 3gp the content
 * provider does not yet know as a synced video row. A failure skips the later sync passes, and
 * onPostExecute records the OrganizedData preference, shows an error dialog chosen by the
 * UseInternal setting when anything failed, and closes the activity.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MergeData2 extends BaseActivity {

    /**
     * Read in onPostExecute for the UseInternal flag, while editor writes the OrganizedData flag
     * there.
     */
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;

    AlertDialog mDialog;

    private V1GolfLib application;

    Boolean result_flag = false;

    static final int CLEAR_DATA = 0;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The activity closes itself right after base setup, and the early return skips the rest
        // of onCreate.
        Log.e("tag", "don't run mergedata 2");
        if(true) {
            finish();
            return;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this,getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Sums the byte lengths of all regular files under dir, recursing into subfolders. listFiles
     * returns null for a path that is not a directory or cannot be read, and that case counts as
     * 0, as does a path that does not exist.
     */
    private static long dirSize(File dir) {

        long result = 0;

        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            if (fileList == null) {
                return 0;
            }
            for(int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if(fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
        }
        return result;
    }

    /**
     * Copies src to dst in 1024-byte chunks, but does nothing when either path is a directory, so
     * folders met in a copy loop are passed over without an error. dst is created or truncated
     * before writing.
     */
    public static void copy(File src, File dst) throws IOException {

        if (!src.isDirectory() && !dst.isDirectory()) {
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

    /**
     * Copies only the entry named v1android from srcDirectory into dstDirectory under the same
     * name. An IOException from the copy is printed and any other failure, such as a null listing,
     * is swallowed; the result is always 0, so callers cannot tell whether the file was copied.
     */
    private static long copyDatabaseFile(File srcDirectory, File dstDirectory) {

        try {

            File[] fileList = srcDirectory.listFiles();

            for (File file : fileList) {
                final String name = file.getName();

                if (name.equals("v1android")) {

                    File oldFile = new File(srcDirectory + "/" + name);
                    File newFile = new File(dstDirectory + "/" + name);

                    try {

                        copy(oldFile,newFile);

                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                }
            }

        } catch (Exception e) {
        }

        return 0;
    }


    /**
     * Hands the v1android file inside destinationFileDirectory to the shared database helper for
     * import; any failure is logged and not passed on, so the caller continues as if the import
     * succeeded.
     */
    private static void importDatabase(File destinationFileDirectory) {

        try{

            Log.d("OrganizeData","importing the database from " + destinationFileDirectory.getPath() + "/v1android");

            V1GolfDbContentProvider.mDbHelper.importDatabase(destinationFileDirectory.getPath() + "/v1android");

        } catch (Exception e) {

            e.printStackTrace();
            Log.e("V1", "exception",e);
        }

    }

    /**
     * Copies every entry of srcDirectory except v1android, which copyDatabaseFile handles first,
     * into dstDirectory, then imports the database from dstDirectory. Returns true when any copy
     * failed or the whole step threw, false otherwise; a failed copy does not stop the loop.
     */
    private boolean moveFilesAround(final ProgressDialog mydialog, File srcDirectory, File dstDirectory) {

        try {

            Log.d("OrganizeData","moving files around");

            // A null listing skips all copies but still reaches the database import below.
            File[] fileList = srcDirectory.listFiles();

            boolean error = false;

            if (fileList != null) {

                final int fileCount = fileList.length;

                int i = 0;

                for (File file : fileList) {

                    // A final copy of the index is captured by the Runnable because the counter
                    // keeps changing. The count shown starts at 0, so five files display 0 of 5
                    // through 4 of 5.
                    final int thisIndex = i++;

                    // This runs on the task's background thread, so the dialog text is changed by
                    // posting to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mydialog.setMessage(getString(R.string.organize_data) + " " + thisIndex + " of " + fileCount );
                        }
                    });

                    final String name = file.getName();

                    if (!name.equals("v1android")) {
                        try {
                            File oldFile = new File(srcDirectory + "/" + name);
                            File newFile = new File(dstDirectory + "/" + name);

                            copy(oldFile,newFile);

                            // Below KitKat the source is removed after copying, making it a move;
                            // from KitKat on the original stays in place.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                oldFile.delete();
                            }

                        } catch (IOException e) {
                            error = true;
                            e.printStackTrace();
                            Log.e("V1", "exception",e);
                        } catch (Exception e) {
                            error = true;
                            e.printStackTrace();
                            Log.e("V1", "exception",e);
                        }
                    }
                }
            }

            // Runs even when copies failed, so the database is imported from whatever reached the
            // destination.
            importDatabase(dstDirectory);

            return error;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("V1", "exception",e);
        }

        return true;
    }

    /**
     * Returns the largest argument, starting from Long.MIN_VALUE so any value compares higher;
     * with no arguments it returns Long.MIN_VALUE. For example, findMax(3, 9, 9) returns 9.
     */
    private long findMax(long... arr) {
        long largest = Long.MIN_VALUE;
        for (long v : arr)
            if (v > largest)
                largest = v;
        return largest;
    }

    /**
     * Brings jpg and 3gp files from srcDirectory into destinationFileDirectory and registers
     * unknown videos through the content provider. Returns false when the folder lists nothing or
     * every file was processed, and true when a resource is missing or anything outside the
     * per-file try blocks throws, which makes the caller skip the remaining folders.
     */
    private boolean syncFiles(final ProgressDialog mydialog, File srcDirectory, File destinationFileDirectory) {

        Cursor c1 = null;

        try {
            
            File[] fileList = srcDirectory.listFiles();

            if (fileList != null) {

                int organize_current = 0;
                final int organize_total = fileList.length;

                // Only the first two letters of the language code are kept, to rebuild the device
                // locale after the English lookup.
                String language = Locale.getDefault().getLanguage().substring(0, 2).toLowerCase();

                android.content.res.Configuration conf = null;
                DisplayMetrics dm = null;
                android.content.res.Resources res = null;

                String[] spinner_labels = null;

                try {

                    // Get spinner labels in English
                    conf = getResources().getConfiguration();
                    conf.locale = new Locale("en");
                    dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    res = new android.content.res.Resources(getAssets(),dm,conf);
                    // Resources built with an English locale make the label lookup independent of
                    // the device language.
                    spinner_labels = res.getStringArray(R.array.labels);

                    int organize_synced = 0;
                    for (int k=0; k <= spinner_labels.length-1; k++) {
                        if (spinner_labels[k].equals("Synced")) {
                            // The stored Organize value is the 1-based position of Synced in the
                            // label array, so a match at index 2 stores 3; it stays 0 when no
                            // label matches.
                            organize_synced = k+1;
                            break;
                        }
                    }

                    // Switch resources back to the device's local language
                    conf = getResources().getConfiguration();
                    // The resources are rebuilt with the device language saved earlier before the
                    // per-file loop starts.
                    conf.locale = new Locale(language);
                    dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    res = new android.content.res.Resources(getAssets(),dm,conf);

                    for (File file : fileList) {

                        final int thisOrganizeCurrent = organize_current++;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mydialog.setMessage(getString(R.string.organize_data) + " " + thisOrganizeCurrent + " of " + organize_total);
                            }
                        });

                        String fileName = file.getName();
                        String fullPathVideo = file.getPath();
                        // Drops the last four characters, so 12345.3gp gives 12345 and the
                        // thumbnail path ends in 12345.jpg. A name shorter than four characters
                        // makes substring throw, which the outer catch turns into a true result.
                        String videoID = fileName.substring(0,(fileName.length() - 4));
                        String thumbnailPath = destinationFileDirectory + "/" + videoID + ".jpg";
                        String instructorID = "1";

                        Date lastModDate = new Date(file.lastModified());

                        if (fileName == null) {
                            continue;
                        }

                        if (fileName.endsWith("jpg")) {

                            File oldFile = new File(srcDirectory + "/" + fileName);
                            File newFile = new File(destinationFileDirectory + "/" + fileName);

                            try {

                                // A thumbnail is copied only when the source is non-empty and
                                // larger than what is at the destination; a missing destination
                                // has length 0, so 2000 bytes against 1500 copies, while equal
                                // sizes skip.
                                if (oldFile.length() > 0 && (oldFile.length() > newFile.length())) {
                                    copy(oldFile,newFile);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        if (fileName.endsWith("3gp")) {

                            // The file name is URL-encoded so it stays a single path segment of
                            // the query URI.
                            Uri myUri = Uri.parse("content://" + getPackageName() + ".library.db/fetch_swing_path/" + URLEncoder.encode(fileName));
                            c1 = getContentResolver().query(myUri, null, null, null, null);

                            // A row already exists for this path, so only the file is refreshed,
                            // under the same size rule as thumbnails.
                            if (c1 != null && (c1.getCount() != 0)) {

                                File oldFile = new File(srcDirectory + "/" + fileName);
                                File newFile = new File(destinationFileDirectory + "/" + fileName);

                                try {

                                    if (oldFile.length() > 0 && (oldFile.length() > newFile.length())) {
                                        copy(oldFile,newFile);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {

                                try {

                                    File oldFile = new File(srcDirectory + "/" + fileName);
                                    File newFile = new File(destinationFileDirectory + "/" + fileName);

                                    // The video is new to the database, so it is copied with no
                                    // size check and then registered; any failure in the copy or
                                    // the insert is swallowed and does not mark the pass as
                                    // failed.
                                    copy(oldFile,newFile);

                                    ContentValues values = new ContentValues();
                                    values.put("SwingID", videoID);
                                    values.put("Path", fileName);
                                    values.put("Description", getString(R.string.synced_video));
                                    values.put("StatusID", "0");
                                    values.put("InstructorName", instructorID);
                                    // File times are in milliseconds and the row stores seconds,
                                    // truncated, so 5500 ms becomes 5.
                                    values.put("Date", TimeUnit.SECONDS.convert(lastModDate.getTime(),TimeUnit.MILLISECONDS));

                                    // Pro builds take the academy from the V1Pro_AcademyID
                                    // preference, falling back to the default academy string;
                                    // other builds always use the default.
                                    if (Utils.isProApp(this)) {
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                                        String academyID = preferences.getString("V1Pro_AcademyID",getString(R.string.default_academy));
                                        values.put("AcademyID", academyID);
                                    } else {
                                        values.put("AcademyID",getString(R.string.default_academy));
                                    }

                                    values.put("Thumb", thumbnailPath);
                                    values.put("DeleteFlag", false);
                                    values.put("Organize", organize_synced);
                                    values.put("AccountID", "0");
                                    values.put("AccountID_ISA", "0");
                                    values.put("SwingType", 2);
                                    values.put("Downloaded_Flag", 1);
                                    values.put("Orientation", 0);
                                    values.put("StoreID", 0);
                                    getContentResolver().insert(Uri.parse("content://" + getPackageName() + ".library.db/create_video"), values);

                                } catch (Exception e){
                                }
                            }

                            // The cursor is closed at the end of each 3gp iteration, before the
                            // next query reassigns c1.
                            if (c1 != null) {
                                c1.close();
                            }
                        }
                    }
                } catch (android.content.res.Resources.NotFoundException e) {
                    // A missing resource counts as an error for this folder and ends the pass.
                    e.printStackTrace();
                    return true;
                }
            }

            return false;

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return true;
    }

    /**
     * Picks the largest candidate folder, migrates it into the storage directory, then syncs every
     * candidate, carrying one error flag through to onPostExecute.
     */
    private class SyncDataTask extends AsyncTask<String, Void, Boolean> {

        private final ProgressDialog mydialog = new ProgressDialog(MergeData2.this);

        @Override
        protected void onPreExecute() {
            mydialog.setMessage(getString(R.string.organize_data));
            mydialog.setCancelable(false);

            try {
                mydialog.show();
            } catch (Exception e) {
            }
        }
        
        @Override
        protected Boolean doInBackground(final String... params) {

            Boolean error = false;

            String destinationDirectory = application.getStorageDirectory();
            Log.d("OrganizeData", "destinationDirectory=" + destinationDirectory);
            File destinationFileDirectory = new File(destinationDirectory);
            // mkdirs makes sure the destination exists before anything is copied into it.
            destinationFileDirectory.mkdirs();

            // Three candidates share the external storage root path and three share the
            // application's external directory, so each trio measures the same folder.
            File internalAndroidfDirectory = new File(Environment.getExternalStorageDirectory().getPath());
            File internalAndroid2fDirectory = new File(Environment.getExternalStorageDirectory().getPath());
            File internalV1GolfDirectory = new File(Environment.getExternalStorageDirectory().getPath());
            File sdAndroidDirectory = new File(application.getExternalDirectory());
            File sdAndroid2Directory = new File(application.getExternalDirectory());
            File sdV1GolfDirectory = new File(application.getExternalDirectory());

            long android1 = dirSize(internalAndroidfDirectory);
            long android2 =  dirSize(internalAndroid2fDirectory);
            long internalV1Golf =  dirSize(internalV1GolfDirectory);
            long sdAndroid1 = dirSize(sdAndroidDirectory);
            long sdAndroid2 = dirSize(sdAndroid2Directory);
            long sdV1Golf = dirSize(sdV1GolfDirectory);

            Log.d("OrganizeData", "internalV1Golf size = " + internalV1Golf);
            Log.d("OrganizeData", "internalAndroid size = " + android1);
            Log.d("OrganizeData", "internalAndroid2 size = " + android2);
            Log.d("OrganizeData", "sdAndroid size = " + sdAndroid1);
            Log.d("OrganizeData", "sdAndroid2 size = " + sdAndroid2);
            Log.d("OrganizeData", "sdV1Golf size = " + sdV1Golf);

            // The if-chain below tests candidates in a fixed order and takes the first whose size
            // equals the maximum. Because each trio reports the same size, the storage-root case
            // lands in the android2 branch and the application-directory case in the sdAndroid2
            // branch; on a tie between the two roots, android2 wins.
            long max = findMax(internalV1Golf,android1,sdAndroid1,sdV1Golf,android2,sdAndroid2);

            if(max == android2) {
                Log.d("OrganizeData", "internalAndroid2fDirectory has the largest database.");
                // When the largest folder already is the destination, nothing is copied and only
                // the import runs.
                if (!internalAndroid2fDirectory.getPath().equals(destinationFileDirectory.getPath())) {
                    copyDatabaseFile(internalAndroid2fDirectory,destinationFileDirectory);
                    error = moveFilesAround(mydialog,internalAndroid2fDirectory,destinationFileDirectory);
                } else {
                    importDatabase(destinationFileDirectory);
                }
            } else if(max == sdAndroid2) {
                Log.d("OrganizeData", "sdAndroid2Directory has the largest database.");
                if (!sdAndroid2Directory.getPath().equals(destinationFileDirectory.getPath())) {
                    copyDatabaseFile(sdAndroid2Directory,destinationFileDirectory);
                    error = moveFilesAround(mydialog, sdAndroid2Directory, destinationFileDirectory);
                } else {
                    importDatabase(destinationFileDirectory);
                }
            } else if(max == internalV1Golf) {
                Log.d("OrganizeData","internalV1GolfDirectory has the largest database.");
                if (!internalV1GolfDirectory.getPath().equals(destinationFileDirectory.getPath())) {
                    copyDatabaseFile(internalV1GolfDirectory,destinationFileDirectory);
                    error = moveFilesAround(mydialog, internalV1GolfDirectory, destinationFileDirectory);
                } else {
                    importDatabase(destinationFileDirectory);
                }
            } else if(max == android1) {
                Log.d("OrganizeData", "internalAndroidDirectory has the largest database.");
                if (!internalAndroidfDirectory.getPath().equals(destinationFileDirectory.getPath())) {
                    copyDatabaseFile(internalAndroidfDirectory,destinationFileDirectory);
                    error = moveFilesAround(mydialog, internalAndroidfDirectory, destinationFileDirectory);
                } else {
                    importDatabase(destinationFileDirectory);
                }
            } else if(max == sdAndroid1) {
                Log.d("OrganizeData", "sdAndroidDirectory has the largest database.");
                if (!sdAndroidDirectory.getPath().equals(destinationFileDirectory.getPath())) {
                    copyDatabaseFile(sdAndroidDirectory,destinationFileDirectory);
                    error = moveFilesAround(mydialog, sdAndroidDirectory, destinationFileDirectory);
                } else {
                    importDatabase(destinationFileDirectory);
                }
            } else if(max == sdV1Golf) {
                Log.d("OrganizeData", "sdV1GolfDirectory has the largest database.");
                if (!sdV1GolfDirectory.getPath().equals(destinationFileDirectory.getPath())) {
                    copyDatabaseFile(sdV1GolfDirectory,destinationFileDirectory);
                    error = moveFilesAround(mydialog, sdV1GolfDirectory, destinationFileDirectory);
                } else {
                    importDatabase(destinationFileDirectory);
                }
            }

            // Each sync pass runs only while no earlier step has failed, so the first error skips
            // every later pass.
            if(!error) {
                error = syncFiles(mydialog, internalV1GolfDirectory, destinationFileDirectory);
            }
            if(!error) {
                error = syncFiles(mydialog, internalAndroidfDirectory, destinationFileDirectory);
            }
            if(!error) {
                error = syncFiles(mydialog, sdAndroidDirectory, destinationFileDirectory);
            }
            if(!error) {
                error = syncFiles(mydialog, sdV1GolfDirectory, destinationFileDirectory);
            }
            if(!error) {
                error = syncFiles(mydialog, internalAndroid2fDirectory, destinationFileDirectory);
            }
            if(!error) {
                error = syncFiles(mydialog, sdAndroid2Directory, destinationFileDirectory);
            }

            Log.d("OrganizeData", "we will be saving new files here: " + destinationDirectory);

            return error;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            
            if (null != mydialog && mydialog.isShowing()) {
                mydialog.dismiss();
            }

            // Written before the outcome is checked, so it is set on both success and failure.
            editor.putBoolean("OrganizedData", true);
            editor.commit();

            // On error the activity stays open until the user presses OK, whose handler finishes
            // it.
            if(result) {

                // The error text depends on whether internal storage is selected in preferences.
                if(app_preferences.getBoolean("UseInternal",false)) {
                    AlertDialog diag = new AlertDialog.Builder(MergeData2.this)
                            .setTitle(getString(R.string.error))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int view) {
                                    finish();
                                }
                            })
                            .setMessage(getString(R.string.organize_data_error_internal))
                            .create();

                    try {
                        // The dialog is not shown once the activity is finishing, and failures to
                        // show it are ignored.
                        if (!isFinishing()) {
                            diag.show();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    AlertDialog diag = new AlertDialog.Builder(MergeData2.this)
                            .setTitle(getString(R.string.error))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int view) {
                                    finish();
                                }
                            })
                            .setMessage(getString(R.string.organize_data_error_external))
                            .create();

                    try {
                        if (!isFinishing()) {
                            diag.show();
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                finish();
            }
        }
    }
}
