/*
 * Shows the instructor's students from the local library database in a list, and pulls the student
 * roster from the lesson server into that database. A CursorLoader on the fetch_students provider
 * URI feeds EfficientAdapter, which fills each recycled row. SelectDataTask downloads the roster
 * XML and inserts each student whose account id is not yet stored. It then calls finishRefresh,
 * which restarts the loader so the list redraws. The sync starts from onResume when the database
 * has no students, from refreshMe, or from a pull-to-refresh gesture after a subscription check;
 * the static fields me and SelectDataTask_2 let the static adapter and the dialogs reach the
 * current fragment and the running task.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements the loader callbacks itself, so each restartLoader(0, null, this) in the class
 * re-runs onCreateLoader and delivers the result to onLoadFinished.
 */
public class StudentsFragment_List extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Application object cast to V1GolfLib in onCreate; the pull-to-refresh handler calls its
     * runProAppCheck before deciding whether to sync.
     */
    private V1GolfLib application;
    /**
     * The running roster sync, if any. It is static so the progress dialog's cancel listener and
     * onStop can cancel it, and finishRefresh clears it back to null. Each start point overwrites
     * it with a new task.
     */
    static SelectDataTask SelectDataTask_2;
    /**
     * Most recently created instance, set in onCreate; the static adapter reads preferences and
     * the activity through it, so binding needs onCreate to have run first.
     */
    static StudentsFragment_List me;
    /**
     * Created in onActivityCreated with no cursor; the loader supplies one later.
     */
    EfficientAdapter mAdapter;
    String mCurFilter;
    private OnStudentSelectedListener studentSelectedListener;
    /**
     * Decremented by each CreateThumbnail run that finds the device online.
     */
    static int myCounter = 0;
    private FrameLayout viewer = null;
    SharedPreferences.Editor editor;
    SharedPreferences app_preferences;
    /**
     * Logged-in user ids read from preferences in onCreate and again in onResume, with "0" as the
     * default; Login_String2 is sent as the InstructorID of the roster request and of the
     * subscription check.
     */
    static String Login_String = "0";
    static String Login_String2 = "0";
    /**
     * Decides whether the next SelectDataTask shows its progress dialog. onPreExecute reads it and
     * then sets it to false, so each start point sets it just before executing: true for the
     * automatic first load and refreshMe, false for pull-to-refresh, where the swipe spinner
     * already shows progress.
     */
    Boolean dialogFlag = true;
    FragmentManager fm;
    /**
     * Set in onActivityCreated; finishRefresh stops its spinner.
     */
    SwipeRefreshLayout pullToRefreshView;
    Boolean paidFlag;
    String statusID;

    /**
     * Implemented by the host activity, which onAttach enforces. It receives the full name, email,
     * phone, SMS flag and local row id of the tapped student.
     */
    public interface OnStudentSelectedListener {
        void onStudentSelected(String name, String email, String phone, int smsFlag, String AccountID);
    }

    Boolean mDualPane;

    /**
     * Image downloader shared by the list adapter
     */
    private static DrawableBackgroundDownloader downloader;

    /*
     * This holds the object views for bound objects.
     */
    static class ViewHolder {
        /**
         * Row views are looked up once in newView and stored as the row's tag, so bindView avoids
         * repeated findViewById calls.
         */
        TextView text;
        TextView text2;
        ImageView icon;
        TextView separator;
    }

    /**
     * An adapter showing the students with the associated data
     */
    private static class EfficientAdapter extends CursorAdapter {
        /**
         * Built from the adapter's context once. The cursor starts null and arrives later through
         * swapCursor in onLoadFinished.
         */
        private final LayoutInflater mInflater;

        @SuppressWarnings("deprecation")
        public EfficientAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);

            // Each adapter construction replaces the shared static downloader instance.
            downloader = new DrawableBackgroundDownloader();
        }

        //Bind the values with the view
        @Override
        public void bindView(View view, Context ctx, Cursor c) {
            // The holder was attached in newView, which builds every row this adapter binds.
            ViewHolder holder = (ViewHolder) view.getTag();

            // getColumnIndex returns -1 for an absent column. The getString failure that follows
            // lands in the catch below before any view is changed, so the row keeps its previous
            // contents.
            final int nameColumn = c.getColumnIndex("FirstName");
            final int lastNameColumn = c.getColumnIndex("LastName");
            final int emailColumn = c.getColumnIndex("Email");
            final int imageColumn = c.getColumnIndex("PhotoPath");
            // Local row id of the student, compared below with the stored current student.
            final int AccountID = c.getColumnIndex("_id");

            try {

                String name = c.getString(nameColumn);
                String lastName = c.getString(lastNameColumn);
                String email = c.getString(emailColumn);
                String studentID = c.getString(AccountID);
                // While binding, the row whose local id matches the stored current student also
                // sets the action bar title; the default "0" matches no real id.
                if (me.app_preferences.getString("currentStudent_StudentID", "0")
                        .equals(studentID)) {
                    // getActionBar is null when the activity has no action bar; that failure is
                    // swallowed by the same catch.
                    me.getActivity().getActionBar()
                            .setTitle("Current Student: " + name + " " + lastName);

                }

                // PhotoPath holds a base path; the headshot thumbnail is that path plus
                // "_headshot.jpg", resolved through StorageManager.getThumbnail.
                String thumbPath = c.getString(imageColumn);

                // A missing headshot file hides the icon with GONE; otherwise the photo is shown
                // and the icon made visible again, since rows are recycled.
                Bitmap rawbitmap = BitmapFactory.decodeFile(StorageManager.getThumbnail(thumbPath + "_headshot.jpg"));
                if (rawbitmap == null) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setImageBitmap(rawbitmap);
                    holder.icon.setVisibility(View.VISIBLE);
                }

                // The separator header is not used in this list, so it is hidden on every bind.
                holder.separator.setVisibility(View.GONE);
                holder.text2.setText(email);
                holder.text.setText(name + " " + lastName);
            } catch (Exception exception) {

                exception.printStackTrace();
            }
        }

        //Inflate the view if it is not already inflated
        @Override
        public View newView(Context ctx, Cursor c, ViewGroup parent) {
            // Inflated without attaching to the parent, because the ListView adds the row itself.
            View view = mInflater.inflate(R.layout.locker_item_old, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.separator = (TextView) view.findViewById(R.id.separator);
            holder.icon = (ImageView) view.findViewById(R.id.icon2);
            holder.text = (TextView) view.findViewById(R.id.firstLine);
            holder.text2 = (TextView) view.findViewById(R.id.secondLine);

            view.setTag(holder);

            // Fills the new row at once from the cursor's current position.
            bindView(view, ctx, c);
            return view;
        }
    }

    /**
     * Asks the server for a swing thumbnail URL, downloads the image and saves it as a JPEG to the given path.
     */
    @SuppressWarnings("unused")
    private class CreateThumbnail extends AsyncTask<String, Integer, String> {

        /**
         * params[0] is the local output file, params[1] the swing id, params[2] a status value and
         * params[3] the academy id. The first request returns the thumbnail URL as plain text,
         * which is then opened and decoded. When offline, nothing is downloaded and the counter is
         * left unchanged; the output path is returned in every case.
         */
        @Override
        protected String doInBackground(String... params) {
            if (NetworkConnectionUtils.isOnline(getActivity())) {
                String statusCode = null;
                Bitmap bitmap = null;
                try {
                    String urlString = "https://secure.lessons.example/android/thumb_swingid3.asp?AcademyID=" + params[3] + "&SwingID=" + params[1] + "&Status=" + params[2];
                    URL url = new URL(urlString);
                    URLConnection connection = url.openConnection();
                    InputStream inputStream = connection.getInputStream();

                    BufferedInputStream bis = new BufferedInputStream(
                            inputStream, 1024);
                    // Starts at 1024 bytes and grows as the whole body is read into it byte by
                    // byte.
                    ByteArrayBuffer baf = new ByteArrayBuffer(1024);

                    int current;
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }

                    // The body is decoded with the platform default charset and treated as the
                    // image URL.
                    statusCode = new String(baf.toByteArray());

                    inputStream.close();
                    bis.close();
                    baf.clear();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // A failed first request leaves statusCode null and skips the download and save
                // entirely.
                if (statusCode != null) {

                    URL url = null;
                    try {
                        url = new URL(statusCode);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 1 decodes the image at full size.
                        options.inSampleSize = 1;
                        options.inPurgeable = true;

                        // If the URL text was malformed, url is null here; the resulting
                        // NullPointerException is caught by the generic catch and leaves bitmap
                        // null.
                        bitmap = BitmapFactory.decodeStream(url.openStream(), null, options);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        // An I/O failure while opening or reading the image falls back to the app
                        // icon, so a picture is still written.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        options.inPurgeable = true;

                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon, options);

                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Quality 100 gives the largest JPEG. A null bitmap throws
                        // NullPointerException here, and that is caught like the other failures.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                new FileOutputStream(new File(params[0])));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Frees the pixel memory after saving; when bitmap is null the exception
                        // is caught.
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                myCounter--;
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            // Reads LockerDetailFragment.myCounter. When it is zero the student list loader is
            // restarted, and any failure, such as getLoaderManager after the fragment detached, is
            // ignored.
            if (LockerDetailFragment.myCounter == 0) {
                try {
                    getLoaderManager().restartLoader(0, null, StudentsFragment_List.this);
                } catch (Exception ignored) {

                }
            }
        }

    }

    /**
     * Sets up the static instance and preference access before any view or loader exists. The
     * login ids and the paid flag are read here, with PaidFlag defaulting to true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        application = (V1GolfLib) getActivity().getApplication();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        paidFlag = app_preferences.getBoolean("PaidFlag", true);
    }

    /**
     * Re-queries the local student table without contacting the server.
     */
    public void refreshLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Starts a server sync that shows the blocking progress dialog; a failure to execute the task
     * is ignored.
     */
    public void refreshMe() {
        SelectDataTask_2 = new SelectDataTask();
        try {
            dialogFlag = true;
            SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches the instructor's roster XML and adds new students to the local database. It ends
     * through finishRefresh from either onPostExecute or onCancelled, so each run stops the swipe
     * spinner and restarts the loader.
     */
    @SuppressWarnings("all")
    private class SelectDataTask extends AsyncTask<String, Void, String> {

        /**
         * Created with the activity when the task is constructed, so the task must be built while
         * the fragment is attached.
         */
        private final ProgressDialog myProgressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            if (dialogFlag) {
                myProgressDialog.setMessage(getString(R.string.Students1));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                // Cancelling the dialog, for example with the back key, also cancels the task. The
                // parse loop checks isCancelled, and onCancelled then finishes the refresh.
                myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                            myProgressDialog.dismiss();
                        }
                        if (SelectDataTask_2 != null) {
                            SelectDataTask_2.cancel(true);
                        }
                    }
                });

                try {
                    myProgressDialog.show();
                } catch (Exception ignored) {

                }
            }
            // Reset after every run, so later tasks skip the dialog unless a caller sets the flag
            // again.
            dialogFlag = false;
        }

        @Override
        protected String doInBackground(final String... params) {
            if (NetworkConnectionUtils.isOnline(getActivity())) {
                try {
                    // Set up the account AcademyID from app prefs
                    String AcademyID = app_preferences.getString("V1Pro_AcademyID", "");
                    String InstructorID = Login_String2;
                    // Create the URL
                    URL url = new URL("https://secure.lessons.example/android/instructor_students.asp?AcademyID=" + AcademyID + "&InstructorID=" + InstructorID);
                    URLConnection connection = url.openConnection();
                    // The connect times out after 3 s and each read after 30 s; either raises
                    // SocketTimeoutException, which is handled below with its own message.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(30000);

                    // Create the InputStream and read all the XML off it
                    InputStream inputStream = connection.getInputStream();

                    String statusCode;
                    try (BufferedInputStream bis = new BufferedInputStream(
                            inputStream)) {
                        // Initial capacity only; the buffer grows to hold the full response.
                        ByteArrayBuffer baf = new ByteArrayBuffer(50);

                        int current;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }

                        statusCode = new String(baf.toByteArray());

                        //Create a hashcode to save the refresh state

                        editor.putInt("studentsHash", statusCode.hashCode());
                        // commit writes the preferences synchronously on this worker thread before
                        // parsing starts, so the hash is stored even if parsing later fails.
                        editor.commit();
                        bis.close();
                    }
                    inputStream.close();
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();

                    // Text events are assigned to the most recent start tag; the tag is cleared at
                    // each end tag so whitespace between tags is ignored.
                    String currentTag = "";

                    String transactionId = "";
                    String firstName = "";
                    String lastName = "";
                    String phoneNumber = "";
                    String email = "";

                    // Parses the buffered string, so the connection is already closed while the
                    // XML is walked.
                    xpp.setInput(new StringReader(statusCode));
                    int eventType = xpp.getEventType();
                    // Stops early once the task is cancelled; records already inserted stay in the
                    // database.
                    while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            currentTag = xpp.getName();
                        } else if (eventType == XmlPullParser.TEXT) {
                            if (currentTag.equals("FirstName")) {

                                firstName = xpp.getText();
                            } else if (currentTag.equals("LastName")) {

                                lastName = xpp.getText();
                            } else if (currentTag.equals("Email")) {

                                email = xpp.getText();
                            } else if (currentTag.equals("AccountID")) {

                                transactionId = xpp.getText();
                            } else if (currentTag.equals("Phone")) {
                                phoneNumber = xpp.getText();
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            currentTag = "";
                            String name = xpp.getName();
                            // At the end of each StudentRecord, the collected fields form one
                            // student. For example, a record with AccountID 42 triggers a lookup
                            // on fetch_student_accountid/42 and an insert only if that lookup
                            // returns no rows, so a repeated sync does not add the same account
                            // twice.
                            if ("StudentRecord".equals(name)) {

                                //Before adding the student check if they are already in the library
                                StringBuilder query = new StringBuilder();

                                query.append("content://").append(getActivity().getPackageName()).append(".library.db/fetch_student_accountid/").append(transactionId);

                                Cursor c = getActivity().getContentResolver().query(Uri.parse(query.toString()), null, null, null, null);
                                if (c.getCount() == 0) {
                                    // New students start with SMSFlag 0. The server AccountID is
                                    // stored as AccountID_ISA, while the provider assigns the
                                    // local _id.
                                    ContentValues values = new ContentValues();
                                    values.put("FirstName", firstName);
                                    values.put("LastName", lastName);
                                    values.put("Email", email);
                                    values.put("PhoneNumber", phoneNumber);
                                    values.put("AccountID_ISA", transactionId);
                                    values.put("SMSFlag", 0);
                                    StringBuilder query2 = new StringBuilder();

                                    query2.append("content://").append(getActivity().getPackageName()).append(".library.db/create_student");
                                    Uri insert = getActivity().getContentResolver().insert(Uri.parse(query2.toString()), values);
                                    // The URI returned by the provider ends in the new row id,
                                    // which is logged with the name.
                                    Log.d("V1", firstName + " " + lastName + " - " + insert.getLastPathSegment());
                                }
                                c.close();

                                // Cleared after each record, so a field missing from the next
                                // record stays empty instead of carrying the previous student's
                                // value.
                                transactionId = "";
                                firstName = "";
                                lastName = "";
                                email = "";
                                phoneNumber = "";
                            }
                        }

                        eventType = xpp.next();
                    }

                } catch (SocketTimeoutException e2) {
                    e2.printStackTrace();

                    // Timeout path: the progress dialog is closed first so the error alert with
                    // the Locker3 text is not hidden behind it.
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        try {
                            myProgressDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                    // The alert is built on the UI thread because doInBackground runs on a worker
                    // thread; nothing is shown if the fragment has already detached.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog d = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.error))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setMessage(getString(R.string.Locker3)).create();
                                try {
                                    d.show();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                } catch (Exception e1) {
                    e1.printStackTrace();

                    // Any other failure, including parse and provider errors, closes the dialog
                    // and shows the Drills4 message instead.
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        try {
                            myProgressDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                    e1.printStackTrace();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog d = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.error))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setMessage(getString(R.string.Drills4)).create();
                                try {
                                    d.show();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                }
            } else {
                // Offline: no request is made and only the reconnect message appears;
                // onPostExecute still runs and finishes the refresh.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog d = new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.error))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .setMessage(getString(R.string.network_reconnect)).create();
                            try {
                                d.show();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }

            // The result is unused; callers only need onPostExecute or onCancelled to run.
            return null;
        }

        @Override
        protected void onPostExecute(final String s) {
            // Closes the dialog after success or failure alike.
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception ignored) {

                }
            }

            finishRefresh();
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after a cancel from the dialog or from onStop. It
            // still restarts the loader, so rows inserted before the cancel show up.
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception ignored) {

                }
            }

            finishRefresh();
        }
    }

    /**
     * Common end of every sync and of the locked-account dialog. It sets the requested orientation
     * to SCREEN_ORIENTATION_USER, stops the swipe spinner, reloads the list from the database and
     * forgets the task. Any exception, for example when called before onActivityCreated has set
     * pullToRefreshView, skips the remaining steps.
     */
    private void finishRefresh() {
        try {
            if (getActivity() != null)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            pullToRefreshView.setRefreshing(false);
            getLoaderManager().restartLoader(0, null, this);

            SelectDataTask_2 = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels an unfinished sync when the fragment stops; the task's onCancelled then closes the
     * dialog and finishes the refresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (SelectDataTask_2 != null) {
            SelectDataTask_2.cancel(true);
        }
    }

    /**
     * Keeps the inflated root so onLoadFinished can find the progress and content containers
     * inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewer = (FrameLayout) inflater.inflate(R.layout.list_view3, container, false);


        return viewer;
    }

    /**
     * Shown when the subscription check blocks a plain refresh; it also records an analytics event
     * for the Students page. With lockFlag true, the message says the account is locked and OK
     * only ends the refresh. With false, OK still runs a sync without the progress dialog.
     */
    private void proAppDialog(final boolean lockFlag) {
        HashMap<String, String> articleParams = new HashMap<>();
        articleParams.put("Page", "Students");
        FlurryAgent.onEvent("Pro App Dialog", articleParams);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (lockFlag) {
                            finishRefresh();
                        } else {
                            SelectDataTask_2 = new SelectDataTask();
                            try {
                                dialogFlag = false;
                                SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }).setNegativeButton(R.string.send_email2, new DialogInterface.OnClickListener() {

                    // Left empty because the real handler is set on the button after show.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        if (lockFlag)
            builder.setMessage(R.string.v1pro_locked_down);
        else
            builder.setMessage(R.string.v1pro_not_locked_down);

        AlertDialog d = builder.create();
        try {
            // isFinishing avoids showing on a closing activity; if getActivity is null, the
            // exception is swallowed.
            if (!getActivity().isFinishing()) {
                d.show();
                // getButton returns the button only after show. Replacing its click listener keeps
                // the dialog open when the email button is pressed.
                final Button myButton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                myButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // ACTION_SENDTO with a mailto URI is handled by email apps. The address
                        // comes from the sales_sendto string and the subject from
                        // v1pro_email_subject.
                        Intent sendEmail3 = new Intent();
                        sendEmail3.setAction(Intent.ACTION_SENDTO);
                        sendEmail3.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        sendEmail3.setData(Uri.parse("mailto:" + getString(R.string.sales_sendto)));
                        sendEmail3.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.v1pro_email_subject));

                        startActivity(sendEmail3);
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The swipe layout is looked up in the activity's view tree, so the inflated layout must
        // already be attached there.
        pullToRefreshView = (SwipeRefreshLayout) getActivity().findViewById(R.id.pull_to_refresh_listview);


        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                                                   @Override
                                                   public void onRefresh() {

                                                       // Called directly in the gesture callback; its three
                                                       // returned strings pick the path below.
                                                       String[] Status = application.runProAppCheck(app_preferences.getString("V1Pro_AcademyID", ""), Login_String2);

                                                       // Decision table: "False","True" in Status[0] and
                                                       // Status[1] shows the locked dialog. "False","False"
                                                       // with Status[2] "True" shows the not-locked dialog.
                                                       // "False","False" with any other Status[2] syncs.
                                                       // Every other combination, or a null array or entry,
                                                       // syncs directly. Each sync here runs without the
                                                       // progress dialog.
                                                       if (Status != null && Status[0] != null && Status[1] != null && Status[2] != null) {
                                                           if (Status[0].equals("False") && Status[1].equals("True")) {
                                                               proAppDialog(true);
                                                           } else if (Status[0].equals("False") && Status[1].equals("False")) {
                                                               if (!Status[2].equals("True")) {
                                                                   SelectDataTask_2 = new SelectDataTask();
                                                                   try {
                                                                       dialogFlag = false;
                                                                       SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                   } catch (Exception ignored) {
                                                                   }
                                                               } else {
                                                                   proAppDialog(false);
                                                               }
                                                           } else {
                                                               SelectDataTask_2 = new SelectDataTask();
                                                               try {
                                                                   dialogFlag = false;
                                                                   SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                               } catch (Exception ignored) {
                                                               }
                                                           }
                                                       } else {
                                                           SelectDataTask_2 = new SelectDataTask();
                                                           try {
                                                               dialogFlag = false;
                                                               SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                           } catch (Exception ignored) {
                                                           }
                                                       }
                                                   }
                                               }
        );

        // Find the list view from the layout
        ListView lv = getListView();
        // Single choice, so the tapped student stays highlighted through setItemChecked.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Starts with no cursor; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe changes
        // on the cursor it later receives.
        mAdapter = new EfficientAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        setListAdapter(mAdapter);

        // Loader id 0 is the only loader; every restartLoader call in this class uses the same id
        // and this fragment as callbacks.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // An empty cursor makes the tap do nothing.
        if (mAdapter.getCursor().getCount() > 0) //make sure there are students in the cursor
        {
            // The adapter leaves the cursor on the last bound row, so move it to the clicked one
            mAdapter.getCursor().moveToPosition(position);
            // The name is joined as first name, a space, then last name; the last argument is the
            // local _id, not the server account id.
            studentSelectedListener.onStudentSelected(
                    mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("FirstName")) + " " + mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("LastName")),
                    mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Email")),
                    mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("PhoneNumber")),
                    mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("SMSFlag")),
                    mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("_id")));
            getListView().setItemChecked(position, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the list each time the fragment resumes, picking up changes made while it was
        // hidden.
        try {
            getLoaderManager().restartLoader(0, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Re-read so that a user change made while paused is used by the next sync.
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

        int counter = 0;
        // loadInBackground is called directly, so this count query runs on the UI thread and
        // blocks it until done; the cursor is only counted and then closed.
        CursorLoader c = (CursorLoader) new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_students/"),
                null, null, null, null);
        Cursor d = c.loadInBackground();
        if (d != null) {
            counter = d.getCount();
            d.close();
        }

        // An empty local table triggers an automatic sync with the progress dialog; otherwise only
        // pull-to-refresh or refreshMe contact the server.
        if (counter == 0) {
            SelectDataTask_2 = new SelectDataTask();
            try {
                dialogFlag = true;
                SelectDataTask_2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Ignores id and args and queries every student from the provider, with no projection,
     * selection or sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_students/"),
                null, null, null, null);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands over the new cursor without closing the old one; the loader owns both.
        mAdapter.swapCursor(data);
        // Hides the progress container and reveals the list layout; later loads set the same state
        // again.
        LinearLayout marker = (LinearLayout) viewer.findViewById(R.id.progressContainer);
        RelativeLayout cont2 = (RelativeLayout) viewer.findViewById(R.id.tab_layout);
        marker.setVisibility(View.GONE);
        cont2.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the listener fails here with a message
            // naming it, instead of failing later on the first tap.
            studentSelectedListener = (OnStudentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStudentSelectedListener");
        }
    }


}
