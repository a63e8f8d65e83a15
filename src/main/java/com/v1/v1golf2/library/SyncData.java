/*
 * Asks the user whether to clear the app's local data and, on Yes, rebuilds it from storage in a
 * background task. onCreate prepares the storage directory and shows the Yes/No dialog. Yes starts
 * SyncDataTask, which deletes four data sets through the content provider, imports a database
 * file, and adds a swing row for each .3gp file in the directory that has none yet. The task then
 * shows a toast and finishes the activity. No, cancel and the back key all finish at once, setting
 * RESULT_CANCELED first only when result_flag is true.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SyncData extends BaseActivity
{
    /**
     * Holds the dialog built in onCreateDialog, so onKeyDown can check whether it is still on
     * screen.
     */
    AlertDialog mDialog;
    /**
     * Dialog id shared by showDialog, dismissDialog and the switch in onCreateDialog.
     */
    static final int CLEAR_DATA = 0;
    /**
     * When true, every exit through the back key, the dialog's cancel or its No button sets
     * RESULT_CANCELED before finishing; when false no result is set.
     */
    Boolean result_flag = false;
    private V1GolfLib application;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Turn off the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Log page view
        FlurryAgent.onPageView();
        application = (V1GolfLib) this.getApplication();

        //Create V1 directory if it doesnt exists
        createV1Directory();

        // Create a .nomedia file so the Media Finder doesn't read covers
        createNoMedia();

        // Make sure screenshot HTML file exists
        createScreenshotHTML();

        // Show Dialog to ask if they want to clear out all their data
        showDialog(CLEAR_DATA);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Start the Flurry session
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // End the Flurry session
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Dismiss the managed dialog first so it is not left attached while the activity
            // finishes.
            if (mDialog.isShowing())
            {
                dismissDialog(CLEAR_DATA);
            }
            if(result_flag)
            {
                setResult(RESULT_CANCELED);
            }
            finish();
            return super.onKeyDown(keyCode, event);
        }
        else
        {
            // Returning false leaves every key other than back unhandled by this activity.
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Builds the clear-data prompt; the framework calls this once per id and reuses the
            // dialog for later showDialog calls.
            case CLEAR_DATA:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(SyncData.this);
                builder.setMessage(getString(R.string.syncdata1));
                builder.setTitle(getString(R.string.syncdata2));

                // Cancelling the dialog without a button press ends the activity the same way as
                // No.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if(result_flag)
                        {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // Dismissed before the task starts, so the task's progress dialog replaces
                        // it on screen.
                        dialog.dismiss();
                        // On SDK versions below 8, stop the notifying service before syncing
                        if(Build.VERSION.SDK_INT < 8)
                        {
                            Intent intent = new Intent(SyncData.this, NotifyingService.class);
                            stopService(intent);
                        }

                        try
                        {
                            // The thread pool executor lets this task run alongside other
                            // AsyncTasks instead of queuing behind them. The empty argument array
                            // is ignored by doInBackground. If starting the task throws, the
                            // exception is dropped and the activity stays open with no dialog.
                            new SyncDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        if(result_flag)
                        {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
                // Also kept in mDialog so the back-key handler can test isShowing.
                dialog = mDialog = builder.create();
                break;
            }
            default:
            {
                // Any id other than CLEAR_DATA gives no dialog.
                dialog = null;
            }
        }
        return dialog;
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground does the wipe and
     * rescan on a worker thread, and onPostExecute closes the dialog and ends the activity.
     */
    private class SyncDataTask extends AsyncTask<String, Void, String>
    {
        /**
         * Built when the task object is created, which happens on the UI thread inside the Yes
         * handler.
         */
        private final ProgressDialog mydialog = new ProgressDialog(SyncData.this);

        @Override
        protected void onPreExecute()
        {
            mydialog.setMessage(getString(R.string.syncdata3));
            // Not cancelable, so the user cannot dismiss it while data is being deleted and
            // re-added.
            mydialog.setCancelable(false);
            try
            {
                mydialog.show();
            }
            catch (Exception e)
            {
            }
        }

        @Override
        protected String doInBackground(final String... args)
        {
            // These four deletes run before the directory check, so the data is cleared even when
            // nothing can be re-imported.
            getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_capimp/"), null, null);
            getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_modeldrill/"), null,null);
            getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_swing/"), null, null);
            getContentResolver().delete(Uri.parse("content://" + getPackageName() + ".library.db/delete_all_queue/"), null, null);


            // Import the database and register the video files found in the directory
            File file = new File(StorageManager.getGenericDirectory());
            // If the directory is missing the scan is skipped, but onPostExecute still shows the
            // done toast and finishes.
            boolean exists = file.exists();
            if (exists)
            {
                try
                {
                    // The import result is only logged; the file scan goes ahead even when it
                    // returns false.
                    Boolean bResult = V1GolfDbContentProvider.mDbHelper.importDatabase(StorageManager.getProperFilePath("v1android"));
                    Log.d("V1","hello=" + bResult);
                    File files[] = file.listFiles();

                    // listFiles gives null when the path is not a readable directory, in which
                    // case nothing is added.
                    if (files != null)
                    {
                        int iLengthFiles = files.length;
                        //Filename
                        String fileName;
                        //Filename without extension
                        String fileName_temp;
                        //Device language
                        String deviceLang = Locale.getDefault().getLanguage().substring(0, 2).toLowerCase();
                        // The next lines build a Resources object pinned to English so the label
                        // lookup matches the English word whatever the device language is.
                        Configuration conf;
                        DisplayMetrics dm;

                        // Get the English Code for Synced
                        Integer Synced_EN = 0;

                        //Force locale to English
                        conf = new Configuration(getResources().getConfiguration());
                        conf.locale = new Locale("en");
                        dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        Resources ObjResources = new Resources(getAssets(), dm, conf);

                        //Get string value
                        String[] LabelNames_EN = ObjResources.getStringArray(R.array.labels);
                        // Synced_EN becomes the 1-based position of "Synced" in the labels array,
                        // e.g. a match at index 2 gives 3; it stays 0 if no entry matches.
                        for (int i = 0; i <= LabelNames_EN.length - 1; i++)
                        {
                            //Check if string equals specific word but in English
                            if (LabelNames_EN[i].equals("Synced"))
                            {
                                Synced_EN = i + 1;
                                break;
                            }
                        }
                        //Change locale back to device lang
                        conf = new Configuration(getResources().getConfiguration());
                        // This writes to a copy of the Configuration returned by getResources() and
                        // sets its locale back to the full device locale; the Resources built here
                        // is not used afterwards.
                        conf.locale = getResources().getConfiguration().locale;
                        dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        ObjResources = new Resources(getAssets(), dm, conf);

                        //Loop through all files and add them to the database
                        for (int i = 0; i < iLengthFiles; i++)
                        {
                            //Get filename
                            fileName = files[i].getName();

                            //Strip extension
                            fileName_temp = fileName.substring(0, fileName.length() - 4);

                            //File should be JPG
                            fileName_temp += ".jpg";

                            //Build the full thumbnail path
                            fileName_temp = file + "/" + fileName_temp;

                            // At this point fileName_temp is the thumbnail path, e.g. "abc.3gp"
                            // becomes "abc", then "abc.jpg", then the directory plus "/abc.jpg".
                            // lastMod holds the file's modification time in milliseconds.
                            Date lastMod = new Date(files[i].lastModified());

                            // Only names ending in "3gp" are registered; every other file is
                            // skipped after its thumbnail path is computed.
                            if (fileName.endsWith("3gp") == true)
                            {
                                //Query content resolver to see if this file is in the DB

                                Cursor cursor = getContentResolver().query(Uri.parse("content://" + getPackageName() + ".library.db/fetch_swing_path/" + URLEncoder.encode(fileName)), null, null, null, null);
                                // The provider is asked by URL-encoded file name; a count of zero
                                // means no swing row has this path yet, so existing rows are never
                                // duplicated.
                                int iCount = cursor.getCount();

                                if (iCount == 0)
                                {
                                    try
                                    {
                                        ContentValues values = new ContentValues();
                                        // SwingID is the file name without its last four
                                        // characters, e.g. "abc.3gp" gives "abc".
                                        values.put("SwingID", fileName.substring(0, fileName.length() - 4));
                                        values.put("Path", fileName);
                                        values.put("Description", getString(R.string.synced_video));
                                        values.put("StatusID", "0");
                                        values.put("InstructorName", "1");
                                        // Stored in seconds, e.g. 1,500,999 ms converts to 1500 s,
                                        // truncating the remainder.
                                        values.put("Date", TimeUnit.SECONDS.convert(lastMod.getTime(),TimeUnit.MILLISECONDS));

                                        // The pro build takes the academy from preferences,
                                        // falling back to the default academy string when none is
                                        // saved.
                                        if(Utils.isProApp(SyncData.this))
                                        {
                                            values.put("AcademyID", PreferenceManager.getDefaultSharedPreferences(SyncData.this).getString("V1Pro_AcademyID", getString(R.string.default_academy)));
                                        }
                                        else
                                        {
                                            values.put("AcademyID", getString(R.string.default_academy));
                                        }

                                        values.put("Thumb", fileName_temp);
                                        values.put("DeleteFlag", false);
                                        // Files the sync adds are filed under the English "Synced"
                                        // label by its 1-based index.
                                        values.put("Organize", Synced_EN);
                                        values.put("SwingType", 2);
                                        values.put("AccountID", "0");
                                        values.put("AccountID_ISA", "0");
                                        values.put("Downloaded_Flag", 1);
                                        values.put("Orientation", 0);
                                        values.put("StoreID", 0);

                                        // Insert failures are swallowed so one bad file does not
                                        // stop the rest of the loop.
                                        getContentResolver().insert(Uri.parse("content://" + getPackageName() + ".library.db/create_video"), values);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                // Closed for every .3gp file, whether or not a row was inserted.
                                cursor.close();
                            }
                        }
                    }
                }
                catch (Resources.NotFoundException e)
                {
                    // A missing resource or a failed database import aborts the rest of the scan.
                    // The task still returns normally, so onPostExecute runs.
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // The result is unused; onPostExecute behaves the same in every case.
            return null;
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // Runs on the UI thread, so the dialog can be dismissed here safely before the
            // activity ends.
            if (mydialog != null)
            {
                if (mydialog.isShowing())
                {
                    mydialog.dismiss();
                }
            }
            // The application context is used so the toast stays visible after this activity
            // finishes.
            Toast.makeText(getApplicationContext(), getString(R.string.syncdata4) , Toast.LENGTH_SHORT).show();

            finish();
        }
    }
}
