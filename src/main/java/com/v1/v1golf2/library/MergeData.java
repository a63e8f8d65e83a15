/*
 * Migrates the app's files from an older storage directory into the current one on a background
 * task. The task copies each top-level entry of the old directory into the new one, imports the
 * database file from the new location, then tries to delete the old directory and the chain of
 * parent folders above it. When the task finishes, it records the MergedSD preference through the
 * shared editor and closes the activity. Flurry analytics sessions are opened and closed alongside
 * the activity's start and stop.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MergeData extends BaseActivity {

    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;

    AlertDialog mDialog;

    private V1GolfLib application;

    Boolean result_flag = false;

    static final int CLEAR_DATA = 0;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        if(true) {
            throw new RuntimeException("do not execute MergeData");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each session started here is ended in onStop, so the two calls stay paired across the
        // activity's visible lifetime.
        FlurryAgent.onStartSession(this,getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Returns the total byte length of all regular files under dir, descending into subdirectories
     * recursively; a path that does not exist yields 0. For example, a folder holding a 100-byte
     * file and a subfolder with a 50-byte file gives 150.
     */
    private static long dirSize(File dir) {

        long result = 0;

        if (dir.exists()) {
            File[] fileList = dir.listFiles();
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
     * Copies src into dst in 1024-byte chunks; FileOutputStream creates or truncates dst, so any
     * earlier content there is replaced.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop, and only the len bytes actually
        // read are written.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    private class SyncDataTask extends AsyncTask<String, Void, String> {

        private final ProgressDialog mydialog = new ProgressDialog(MergeData.this);

        @Override
        protected void onPreExecute() {
            mydialog.setMessage(getString(R.string.organize_data));
            // Not cancelable, so the user cannot dismiss the dialog while files are still being
            // moved.
            mydialog.setCancelable(false);

            try {
                mydialog.show();
            } catch (Exception e) {
            }
        }
        
        @Override
        protected String doInBackground(final String... params) {


            File oldFileDirectory, newFileDirectory;

            String newDirectoryPath = application.getStorageDirectory();
            String oldDirectoryPath = application.getOldDirectory();

            newFileDirectory = new File(newDirectoryPath);
            oldFileDirectory = new File(oldDirectoryPath);

            // When the old directory is absent, nothing is copied and no deletion is attempted;
            // the task goes straight to onPostExecute.
            if(oldFileDirectory.exists()) {

                Log.d("V1", "moving stuff");

                try {

                    Log.d("V1", "older directory size = " + dirSize(oldFileDirectory));
                    Log.d("V1", "older directory last modified = " + oldFileDirectory.lastModified());

                    File[] oldfiles = oldFileDirectory.listFiles();
                    for (File f : oldfiles) {
                        final String name = f.getName();
                        // Each file is copied inside its own try, so one failing copy is logged
                        // and the loop moves on to the next entry.
                        try {
                            File oldDirFile = new File(oldFileDirectory +"/" + name);
                            File newDirFile = new File(newFileDirectory + "/" + name);
                            copy(oldDirFile,newDirFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("V1", "exception",e);
                        }

                    }

                    try {
                        // The storage path is joined to the name with no separator, so it must
                        // already end with one to name a file inside that directory.
                        V1GolfDbContentProvider.mDbHelper.importDatabase(newDirectoryPath + "v1android");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("V1", "exception",e);
                    }

                    Log.d("V1", "newer directory size = " + dirSize(newFileDirectory));
                    Log.d("V1", "newer directory last modified = " + newFileDirectory.lastModified());

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("V1", "exception",e);
                }

                // File.delete removes only files and empty directories and returns false
                // otherwise; the folders are tried from the deepest level up to v1golf so each
                // parent can be empty by the time it is reached, and each result is only logged.
                Log.d("V1", "deleting old directory");
                Boolean old_exists = oldFileDirectory.delete();
                Log.d("V1", "" + old_exists);
                old_exists = (new File(oldDirectoryPath + "/v1golf/Android/data/" + getPackageName() + "/")).delete();
                Log.d("V1", "" + old_exists);
                old_exists = (new File(oldDirectoryPath + "/v1golf/Android/data/")).delete();
                Log.d("V1", "" + old_exists);
                old_exists = (new File(oldDirectoryPath + "/v1golf/Android/")).delete();
                Log.d("V1", "" + old_exists);
                old_exists = (new File(oldDirectoryPath + "/v1golf/")).delete();
                Log.d("V1", "" + old_exists);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            
            if (null != mydialog && mydialog.isShowing()) {
                mydialog.dismiss();
            }

            // Runs on the UI thread after doInBackground, and the flag is set whether or not any
            // copy failed.
            editor.putBoolean("MergedSD", true);
            editor.commit();
            finish();
        }
    }
}
