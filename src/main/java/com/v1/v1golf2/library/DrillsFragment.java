/*
 * Shows a list of drill videos read from the app's content provider through loader 0 and refreshes
 * that list from a remote XML feed. A background task first deletes every stored drill row, then
 * downloads the feed and parses each LockerRecord element into a row that it inserts through the
 * provider. When the task finishes it restarts the loader so the list queries the provider again.
 * The loader URI carries the current search string and sort index, so searchDrills, sortMe and
 * onResume change the list only by updating a field and restarting loader 0. The static adapter
 * reaches the fragment through the static field me, and static fields also hold the running
 * refresh task and the text color list.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DrillsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Latest instance, set in onCreate; the static adapter uses it to reach the activity, the
     * content resolver and string resources.
     */
    static DrillsFragment me;
    private FrameLayout viewer = null;
    String statusID;
    EfficientAdapter mAdapter;
    /**
     * Color list for the second text line of rows that are not downloaded; stays null if reading
     * the color resource throws.
     */
    static ColorStateList csl;
    Boolean mDualPane;
    private V1GolfLib application;
    FragmentManager fm;
    String mCurFilter;
    String currentSwingID = "";
    String currentStatusID = "";
    /**
     * Shared between the adapter, whose constructor creates a new downloader, and onDestroy, which
     * resets it.
     */
    private static DrawableBackgroundDownloader drawableDownloader;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    /**
     * Both login values are read from default preferences in onCreate and default to "0";
     * Login_String2 becomes the PurchaseAccount query value for every package but one in the
     * refresh task.
     */
    static String Login_String = "0";
    /**
     * SwingID of the row the adapter bound most recently.
     */
    static String _lastswingid = "";
    static String Login_String2 = "0";
    Boolean paidFlag;
    SwipeRefreshLayout pullToRefreshView;
    /**
     * The refresh task in flight, or null; onStop cancels it and onPostExecute clears it.
     */
    static SelectDataTask SelectDataTask;
    /**
     * Decremented by each online CreateThumbnail run; the run that brings it to zero restarts the
     * loader.
     */
    static int myCounter;
    int visibleHolder = 1;
    /**
     * Sort option index 0 to 3, in the order of the four choices in sortMe; it becomes the last
     * path segment of the loader URI.
     */
    private int drills_sort;
    Boolean dialogFlag = true;

    /**
     * Second-to-last path segment of the loader URI; starts as "$" and is replaced by
     * searchDrills.
     */
    public String searchString = "$";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Reads login values, the paid flag and the sort index from preferences, builds the color
        // list, resolves statusID, and runs the drill query once.
        super.onCreate(savedInstanceState);

        me = this;

        application = ((V1GolfLib) getActivity().getApplication());

        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();

        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

        paidFlag = app_preferences.getBoolean("PaidFlag", true);

        drills_sort = app_preferences.getInt("Drills_Sort", 0);

        try {
            // A parse or IO failure here is only printed, leaving csl null, so undownloaded rows
            // then get a null text color.
            XmlResourceParser rsrc = this.getResources().getXml(R.color.list_time);
            csl = ColorStateList.createFromXml(this.getActivity().getResources(), rsrc);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Saved state wins; the launching intent's extra is the fallback, and statusID stays null
        // when neither has a value.
        statusID = savedInstanceState == null ? null : (String) savedInstanceState.getSerializable("StatusID");
        if (statusID == null) {
            Bundle extras = getActivity().getIntent().getExtras();
            statusID = extras != null ? extras.getString("StatusID") : null;
        }

        // The fragment object, with its fields, survives configuration changes instead of being
        // recreated.
        this.setRetainInstance(true);

        // This query runs synchronously on the calling thread with the default "$" search and the
        // stored sort; its cursor is only counted and closed, and the visible list comes from
        // loader 0 later.
        CursorLoader cursorLoader2 = new CursorLoader(this.getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_drills/" + searchString + "/" + drills_sort), null, null, null, null);

        Cursor myCursor = cursorLoader2.loadInBackground();

        if (myCursor != null) {
            // getCount forces the query to run before the cursor is closed.
            myCursor.getCount();
            myCursor.close();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();


        // Guarded because the downloader is only created once an adapter has been built.
        if (drawableDownloader != null) {
            drawableDownloader.Reset();
        }
    }

    /**
     * Starts a fresh refresh task on the thread pool and stores it in the static field; a failure
     * to start is swallowed.
     */
    public void refreshMe() {
        SelectDataTask = new SelectDataTask();
        try {
            dialogFlag = true;
            SelectDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root is kept in viewer because later methods find the progress, tab and loading
        // views through it.
        viewer = (FrameLayout) inflater.inflate(R.layout.list_view3, container, false);

        return viewer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Wires pull-to-refresh, builds the adapter with no cursor, and starts loader 0; the view
        // from onCreateView must exist, because viewer is read here.
        super.onActivityCreated(savedInstanceState);


        pullToRefreshView = (SwipeRefreshLayout) viewer.findViewById(R.id.pull_to_refresh_listview);

        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe starts the same task as refreshMe but sets dialogFlag to false.
                SelectDataTask = new SelectDataTask();

                try {
                    dialogFlag = false;
                    SelectDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {

                }
            }
        });

        // The adapter starts empty; onLoadFinished swaps in the real cursor, and the flag makes
        // the adapter listen for changes to its cursor's data.
        mAdapter = new EfficientAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        setListAdapter(mAdapter);

        registerForContextMenu(getListView());

        // initLoader reuses loader 0 if it already exists, otherwise it calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

    }

    /**
     * Refresh task: takes no parameters in use and always returns null, so onPostExecute only
     * restarts the loader and resets the UI. A cancelled task gets onCancelled instead of
     * onPostExecute, which is why onStop clears the static reference itself.
     */
    private class SelectDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... params) {

            // Offline, nothing is deleted or downloaded; only an error dialog is posted to the UI
            // thread.
            if (NetworkConnectionUtils.isOnline(getActivity()) == true) {

                currentSwingID = "";
                currentStatusID = "";

                URL url = null;
                boolean isiPhone = false;
                String AcademyIDDefault = app_preferences.getString("AcademyID", "");

                try {
                    // Every drill row is deleted before the download begins, so if a later step
                    // throws, the table keeps only the rows inserted before the failure.
                    getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_all_drill/"), null, null);

                    Context context = getActivity();
                    String baseUrl = "https://secure.drillserver.example/android/xml_locker_md_new2.asp?App=" + Utils.getAppCode(context);
                    String packageName = context.getPackageName();

                    // The two query strings differ only in PurchaseAccount: for one specific
                    // package name it comes from Utils.getPurchasedAccount, for all others from
                    // Login_String2; AcademyID defaults to empty when not stored.
                    String urlString = packageName.equals("com.v1sports.v1baseball")
                            ? baseUrl +
                            "&SportID=" + Utils.getSportId(context) +
                            "&ModelsAccount=" + Utils.getModelsAccount(context) +
                            "&AcademyID=" + AcademyIDDefault +
                            "&PurchaseAccount=" + Utils.getPurchasedAccount(context)
                            : baseUrl +
                            "&SportID=" + Utils.getSportId(context) +
                            "&ModelsAccount=" + Utils.getModelsAccount(context) +
                            "&AcademyID=" + AcademyIDDefault +
                            "&PurchaseAccount=" + Login_String2;

                    url = new URL(urlString);

                    URLConnection urlConnection = url.openConnection();
                    // A 3 second connect or 30 second read timeout raises SocketTimeoutException,
                    // which gets its own message below.
                    urlConnection.setConnectTimeout(3000); //milliseconds
                    urlConnection.setReadTimeout(30000); //milliseconds

                    InputStream ret = urlConnection.getInputStream();
                    // The whole response is read into memory in 50-byte chunks until read returns
                    // -1 at end of stream.
                    InputStream in = new BufferedInputStream(ret, 1024);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream(50);
                    int i1 = 0;
                    byte[] i2 = new byte[50];
                    while ((i1 = in.read(i2, 0, i2.length)) != -1) {
                        bo.write(i2, 0, i1);
                    }

                    Long lDate = null;
                    // Decoded with the platform default charset; this text is also what gets
                    // hashed after parsing.
                    String tempResponce = new String(bo.toByteArray());
                    String storeID = "";
                    String academyID = "";

                    in.close();
                    ret.close();

                    // Parsing relies on taggedData holding the most recent start tag's name, so
                    // each text event fills the field named by that tag; fields accumulate until a
                    // LockerRecord end tag uses and resets them.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(tempResponce));
                    int eventType = xpp.getEventType();
                    String taggedData = "";
                    String pathData = "";
                    String descriptionData = "";
                    String storeIDData = "";

                    // Process the XML
                    while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {

                        if (isCancelled()) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.Drills2), Toast.LENGTH_LONG);
                                        toast.show();
                                        onPostExecute(null);
                                    }
                                });
                            }
                            eventType = XmlPullParser.END_DOCUMENT;
                        } else {
                            // Found a start tag
                            if (eventType == XmlPullParser.START_TAG) {
                                taggedData = xpp.getName();
                            }
                            // Found text
                            else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                                if (taggedData.equals("SwingID")) {
                                    currentSwingID = xpp.getText();
                                } else if (taggedData.equals("Path")) {
                                    pathData = xpp.getText();
                                } else if (taggedData.equals("Description")) {
                                    descriptionData = xpp.getText();
                                } else if (taggedData.equals("StatusID")) {
                                    currentStatusID = xpp.getText();
                                } else if (taggedData.equals("Instructor")) {
                                    String testing = xpp.getText();

                                    // Only the exact text "iPhone Models" marks a record for
                                    // insertion at its end tag.
                                    if (testing.equals("iPhone Models")) {
                                        isiPhone = true;
                                    }

                                    Log.d("Instructor name", testing);
                                } else if (taggedData.equals("Date")) {
                                    // A non-numeric Date throws NumberFormatException, which lands
                                    // in the general handler below: parsing stops and the Drills4
                                    // dialog is shown.
                                    lDate = Long.parseLong(xpp.getText());
                                } else if (taggedData.equals("Academy")) {
                                    academyID = xpp.getText();
                                } else if (taggedData.equals("StoreID")) {
                                    storeIDData = xpp.getText();
                                }
                            }
                            // Found end tag
                            else if (eventType == XmlPullParser.END_TAG) {
                                // End of one record: build a row from the fields gathered since
                                // the previous record.
                                if ("LockerRecord".equals(xpp.getName())) {
                                    final ContentValues values = new ContentValues();

                                    // Thumbnail name derived from the swing ID, e.g. SwingID "123"
                                    // gives "123_drill.jpg".
                                    String fileName = currentSwingID + "_drill.jpg";

                                    // Records without the "iPhone Models" instructor produce no
                                    // row, though their fields are still reset below.
                                    if (isiPhone == true) {
                                        // Looks for a local copy by swapping the path's last three
                                        // characters for "mp4" under the movie directory, e.g.
                                        // "/a/b.mov" becomes movie directory + "/a/b.mp4"; a path
                                        // shorter than three characters throws and ends the parse.
                                        File f = new File(StorageManager.getMovieDirectory() + pathData.substring(0, pathData.length() - 3) + "mp4");

                                        // A local file exists, so the row is stored with
                                        // Downloaded_Flag 1 and afterwards has Organize raised to
                                        // 4.
                                        if (f.exists() == true) {
                                            values.put("SwingID", currentSwingID);
                                            values.put("Path", pathData);
                                            values.put("Description", descriptionData);
                                            values.put("StatusID", "0");
                                            values.put("InstructorName", "1");
                                            values.put("Date", lDate);
                                            values.put("AcademyID", academyID);
                                            values.put("Thumb", fileName);
                                            values.put("DeleteFlag", false);
                                            values.put("Organize", 0);
                                            values.put("SwingType", 4);
                                            values.put("AccountID", "0");
                                            values.put("AccountID_ISA", "0");
                                            values.put("Downloaded_Flag", 1);
                                            values.put("Orientation", 0);
                                            values.put("StoreID", storeIDData);

                                            getActivity().getContentResolver().insert(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_video"),
                                                    values);

                                            // Second write after the insert: sets Organize to 4
                                            // for this swing ID through the update_swing_misc URI.
                                            final ContentValues values3 = new ContentValues();
                                            values3.put("Organize", 4);
                                            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + currentSwingID), values3, null, null);
                                        } else {
                                            values.put("SwingID", currentSwingID);
                                            values.put("Path", pathData);
                                            values.put("Description", descriptionData);
                                            values.put("StatusID", "0");
                                            values.put("InstructorName", "1");
                                            values.put("Date", lDate);
                                            values.put("AcademyID", academyID);
                                            values.put("Thumb", fileName);
                                            values.put("DeleteFlag", false);
                                            values.put("Organize", 0);
                                            values.put("SwingType", 4);
                                            values.put("AccountID", "0");
                                            values.put("AccountID_ISA", "0");
                                            values.put("Downloaded_Flag", 0);
                                            values.put("Orientation", 0);
                                            values.put("StoreID", storeIDData);

                                            getActivity().getContentResolver().insert(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_video"),
                                                    values);
                                        }
                                    }

                                    // Reset so nothing carries into the next record; a record with
                                    // no Date element is stored with a null Date.
                                    isiPhone = false;
                                    currentSwingID = "";
                                    currentStatusID = "";
                                    pathData = "";
                                    descriptionData = "";
                                    academyID = "";
                                    storeIDData = "";
                                    lDate = null;
                                }
                            }

                            // Advances to the next parser event; an XmlPullParserException from
                            // malformed input goes to the general handler.
                            eventType = xpp.next();
                        }


                    }

                    // Reached only when the parse finishes without an exception: records the hash
                    // of the full response and clears the changed flag, with commit writing
                    // synchronously on this background thread.
                    editor.putInt("modelsDrillsHash", tempResponce.hashCode());
                    editor.putBoolean("modelsDrillsChanged", false);
                    editor.commit();
                } catch (SocketTimeoutException se) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Dialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.error))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setMessage(getString(R.string.Drills3))
                                        .create();
                                try {
                                    alertDialog.show();
                                } catch (Exception ex) {

                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Dialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.error))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setMessage(getString(R.string.Drills4))
                                        .create();
                                try {
                                    alertDialog.show();
                                } catch (Exception ex) {

                                }
                            }
                        });
                    }

                }

            } else {

                // The activity can be gone by the time the task runs, so dialogs are only posted
                // while it is attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("V1", "drills fragment - has internet connection failed");
                            Dialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.error))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .setMessage(getString(R.string.network_reconnect))
                                    .create();
                            try {
                                alertDialog.show();
                            } catch (Exception ex) {

                            }
                        }
                    });
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(final String result) {

            // Runs on the UI thread: unlocks orientation to the user's choice, stops the swipe
            // spinner, restarts loader 0 so the list sees the new rows, and clears the static
            // task; any exception is only printed.
            try {

                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

                pullToRefreshView.setRefreshing(false);

                getLoaderManager().restartLoader(0, null, DrillsFragment.this);

                SelectDataTask = null;

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Acts only when the adapter has an open, non-empty cursor; online, it shows the progress
        // view and opens DownloadEncodedVideo with the Path, SwingID, Description and AcademyID
        // read from the adapter's cursor, plus SwingType 4.
        super.onListItemClick(l, v, position, id);

        // skip when the cursor is closed or empty
        if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed() && mAdapter.getCursor().getCount() > 0)
        {

            boolean isConnected = NetworkConnectionUtils.isOnline(getActivity());

            if (isConnected == true) {

                LinearLayout progressContainer = (LinearLayout) viewer.findViewById(R.id.progressContainer);
                RelativeLayout tabLayoutContainer = (RelativeLayout) viewer.findViewById(R.id.tab_layout);

                // The progress view stays up while the other activity runs; coming back, onResume
                // restarts the loader and onLoadFinished hides it again.
                progressContainer.setVisibility(View.VISIBLE);
                tabLayoutContainer.setVisibility(View.GONE);

                try {
                    Intent myIntent = new Intent(getActivity(), DownloadEncodedVideo.class);
                    myIntent.putExtra("Path", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Path")));
                    myIntent.putExtra("SwingID", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("SwingID")));
                    myIntent.putExtra("Description", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Description")));
                    myIntent.putExtra("AcademyID", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("AcademyID")));

                    myIntent.putExtra("SwingType", 4);

                    startActivity(myIntent);

                } catch (Exception ex) {

                }

            } else {
                Log.d("V1", "drills fragment - has internet connection failed");
                Dialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(getString(R.string.ok), null)
                        .setMessage(getString(R.string.network_reconnect))
                        .create();
                try {
                    alertDialog.show();
                } catch (Exception ex) {

                }

            }
        }
    }

    public void sortMe() {
        // The four labels are ordered to match sort indexes 0 to 3, and the current drills_sort is
        // preselected.
        final CharSequence[] items = {getString(R.string.sort_alpha_a), getString(R.string.sort_alpha_d), getString(R.string.sort_date_a), getString(R.string.sort_date_d)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.sort));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setSingleChoiceItems(items, drills_sort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The chosen index is saved both to the field and to the Drills_Sort preference,
                // then loader 0 restarts so the new index reaches the query URI.
                dialog.dismiss();
                drills_sort = item;
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putInt("Drills_Sort", item);
                editor.commit();
                getLoaderManager().restartLoader(0, null, DrillsFragment.this);
            }
        });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception ex) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rereads the saved sort so the restarted query uses the stored value; any error from the
        // restart is swallowed.
        drills_sort = app_preferences.getInt("Drills_Sort", 0);

        try {
            getLoaderManager().restartLoader(0, null, this);
        } catch (Exception ex) {

        }
    }

    /**
     * Only changes the search path segment, e.g. "putt" with sort 0 queries
     * ".../fetch_drills/putt/0".
     */
    public void searchDrills(String mSearchString) {
        searchString = mSearchString;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Row subviews cached on each row through its tag; titleBuffer receives this row's description
     * for the section comparison.
     */
    static class ViewHolder {
        TextView separator;
        ImageView icon;
        TextView text;
        TextView text2;
        public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);

    }

    /**
     * Binds drill rows and decides which rows start a section. mCellStates caches that decision
     * per position (0 unknown, 1 header, 2 plain); the array is sized to the cursor's count and
     * rebuilt whenever the cursor is replaced, so cached decisions never outlive a query, e.g.
     * after a sort change.
     */
    private static class EfficientAdapter extends CursorAdapter {

        private static final int STATE_UNKNOWN = 0;
        private static final int STATE_SECTIONED_CELL = 1;
        private static final int STATE_REGULAR_CELL = 2;

        private int[] mCellStates;
        private final LayoutInflater mInflater;
        private final String stored_string;

        /**
         * Receives the previous row's description during the section comparison in bindView.
         */
        private final CharArrayBuffer mBuffer = new CharArrayBuffer(128);


        public EfficientAdapter(Context context, Cursor c, int flags) {

            super(context, c, flags);

            stored_string = context.getString(R.string.stored);

            // Cache the LayoutInflater to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

            // With the null cursor passed in onActivityCreated the array stays null until a cursor
            // arrives.
            mCellStates = c == null ? null : new int[c.getCount()];

            // Each new adapter replaces the static downloader that onDestroy resets.
            drawableDownloader = new DrawableBackgroundDownloader();
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // swapCursor resets the array before delegating and changeCursor after; either way its
            // length matches the new cursor's count, or it is null for no cursor.
            mCellStates = cursor == null ? null : new int[cursor.getCount()];
            return super.swapCursor(cursor);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            mCellStates = cursor == null ? null : new int[cursor.getCount()];
        }


        @Override
        public void bindView(View view, final Context context, final Cursor cursor) {

            // Lazily builds the array if no cursor was set through swapCursor or changeCursor.
            if (mCellStates == null) {
                mCellStates = cursor == null ? null : new int[cursor.getCount()];
            }

            final ViewHolder holder = (ViewHolder) view.getTag();

            final int swing_id = cursor.getColumnIndex("SwingID");
            final int description = cursor.getColumnIndex("Description");
            final int date = cursor.getColumnIndex("Date");
            final int thumb = cursor.getColumnIndex("Thumb");
            final int downloadedFlag = cursor.getColumnIndex("Downloaded_Flag");
            final int filepath = cursor.getColumnIndex("Path");
            final int store_id = cursor.getColumnIndex("StoreID");

            String currentSwingID = cursor.getString(swing_id);
            String currentDescription = cursor.getString(description);
            String currentDate = cursor.getString(date);
            StorageManager.getThumbnail(cursor.getString(thumb));
            String currentFilePath = cursor.getString(filepath);
            String currentStoreID = cursor.getString(store_id);
            int currentDownloadedFlag = cursor.getInt(downloadedFlag);
            String installed_date = "";

            // Second line text: StoreID "0" formats Date as seconds since the epoch, e.g. 1000
            // becomes 1,000,000 ms; otherwise the store is looked up synchronously inside
            // bindView, and a store with no rows shows the date with a time, a found store shows
            // its Title. Any exception, such as a Date beyond int range, leaves the text empty.
            try {
                if (currentStoreID.equals("0") == true) {
                    installed_date = (String) DateFormat.format("MM/dd/yyy", TimeUnit.MILLISECONDS.convert(Integer.parseInt(currentDate), TimeUnit.SECONDS));
                } else {
                    CursorLoader cursorLoader2 = new CursorLoader(me.getActivity(), Uri.parse("content://" + me.getActivity().getPackageName() + ".library.db/fetch_store/" + currentStoreID + "/"), null, null, null, null);

                    Cursor myCursor = cursorLoader2.loadInBackground();

                    if (myCursor.getCount() == 0) {
                        installed_date = (String) DateFormat.format("MM/dd/yyy hh:mm:ss a", TimeUnit.MILLISECONDS.convert(Integer.parseInt(currentDate), TimeUnit.SECONDS));
                    } else {
                        installed_date = myCursor.getString(myCursor.getColumnIndexOrThrow("Title"));
                    }

                    myCursor.close();

                }
            } catch (Exception ex) {
            }

            // Disk cache only, and the view is cleared before loading because row views are
            // recycled and would otherwise show an earlier image.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(false)
                    .resetViewBeforeLoading(true)
                    .build();

            ImageLoader.getInstance().displayImage(StorageManager.getModelURL(currentFilePath), holder.icon, options);

            final int position = cursor.getPosition();

            // Fills the holder's buffer with this row's description before the section check reads
            // it.
            cursor.copyStringToBuffer(description, holder.titleBuffer);
            boolean isNewChar = false;

            try {
                // A cached decision is reused so scrolling back over a row does not move the
                // cursor again.
                int state = mCellStates[position];
                if (state == STATE_SECTIONED_CELL) {
                    isNewChar = true;
                } else if (state == STATE_REGULAR_CELL) {
                    isNewChar = false;
                } else {
                    // The first row always starts a section.
                    if (position == 0) {
                        isNewChar = true;
                    } else {
                        // a new section starts when the first two characters differ from the previous row
                        cursor.moveToPosition(position - 1);
                        cursor.copyStringToBuffer(description, mBuffer);

                        String lastChar = mBuffer.data[0] + "" + mBuffer.data[1];
                        String currentChar = holder.titleBuffer.data[0] + "" + holder.titleBuffer.data[1];


                        // Both descriptions must be non-empty, so an empty description never
                        // starts a section.
                        if ((mBuffer.sizeCopied > 0)
                                && (holder.titleBuffer.sizeCopied > 0)
                                && !lastChar.equals(currentChar)) {
                            isNewChar = true;
                        } else {
                            isNewChar = false;
                        }

                        cursor.moveToPosition(position);
                    }

                    // Cache the decision for this position.
                    mCellStates[position] = isNewChar ? STATE_SECTIONED_CELL
                            : STATE_REGULAR_CELL;
                }
            } catch (Exception ex) {

            }

            // A section header is shown only for descriptions starting with "BB" or "SB"; other
            // rows hide the separator even at a section start. Prefixed text drops its first five
            // characters, e.g. "BB - Hitting" shows "Hitting".
            if (isNewChar == true) {
                if (currentDescription.startsWith("BB")) {
                    holder.separator.setText(me.getString(R.string.header_baseball));
                    holder.text.setText(currentDescription.substring(5));

                    holder.separator.setVisibility(View.VISIBLE);
                } else if (currentDescription.startsWith("SB")) {
                    holder.separator.setText(me.getString(R.string.header_softball));
                    holder.text.setText(currentDescription.substring(5));

                    holder.separator.setVisibility(View.VISIBLE);
                } else {
                    holder.text.setText(currentDescription);
                    holder.separator.setVisibility(View.GONE);
                }

            } else {
                holder.separator.setVisibility(View.GONE);

                if (currentDescription.startsWith("BB")) {
                    holder.text.setText(currentDescription.substring(5));
                } else if (currentDescription.startsWith("SB")) {
                    holder.text.setText(currentDescription.substring(5));
                } else {
                    holder.text.setText(currentDescription);
                }
            }


            // Downloaded rows append the stored label in green; the rest use the color list loaded
            // in onCreate.
            if (currentDownloadedFlag == 1) {
                holder.text2.setText(installed_date + " [" + stored_string + "]");
                holder.text2.setTextColor(Color.GREEN);
            } else {
                holder.text2.setText(installed_date);
                holder.text2.setTextColor(csl);
            }
            _lastswingid = currentSwingID;

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder must be set as the tag before bindView runs, because bindView reads it
            // from there.
            final View view = mInflater.inflate(R.layout.locker_item_old, parent, false);
            final ViewHolder holder = new ViewHolder();

            holder.separator = view.findViewById(R.id.separator);
            holder.icon = view.findViewById(R.id.icon2);
            holder.text = view.findViewById(R.id.firstLine);
            holder.text2 = view.findViewById(R.id.secondLine);
            view.setTag(holder);
            bindView(view, context, cursor);

            return view;
        }

    }

    @Override
    public void onStop() {
        // Cancels a running refresh with interruption, then deletes all drill rows, so rows from a
        // refresh stopped partway are not kept; the reference is cleared here because a cancelled
        // task never reaches onPostExecute.
        super.onStop();

        if (SelectDataTask != null) {
            SelectDataTask.cancel(true);

            getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_all_drill/"), null, null);

            SelectDataTask = null;
        }

    }

    /**
     * Saves a thumbnail: params[1] is appended to the remote store base URL and the decoded image
     * is written as a quality-100 JPEG to the file path in params[0]. It returns params[0] in
     * every case and only decrements myCounter when online.
     */
    private class CreateThumbnail extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(final String... params) {

            if (NetworkConnectionUtils.isOnline(getActivity()) == true) {

                URL aURL = null;
                String thumbClean = "https://secure.drillserver.example/SwingStore/" + params[1];

                if (thumbClean != null) {
                    try {
                        aURL = new URL(thumbClean);
                    } catch (MalformedURLException e2) {
                        e2.printStackTrace();
                    }

                    Bitmap myBitmap = null;
                    try {
                        BitmapFactory.Options bmOptions;
                        bmOptions = new BitmapFactory.Options();
                        // Sample size 1 decodes the image at full resolution.
                        bmOptions.inSampleSize = 1;
                        bmOptions.inPurgeable = true;

                        // If the URL could not be built, aURL is null and the resulting exception
                        // is caught below, leaving myBitmap null.
                        myBitmap = BitmapFactory.decodeStream(aURL.openStream(), null, bmOptions);
                    } catch (OutOfMemoryError e1) {

                        e1.printStackTrace();
                    } catch (IOException e1) {
                        // fall back to the app icon when the image can't be fetched
                        BitmapFactory.Options bmOptions;
                        bmOptions = new BitmapFactory.Options();
                        bmOptions.inSampleSize = 1;
                        bmOptions.inPurgeable = true;
                        try {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon, bmOptions);
                        } catch (Exception ex) {

                        }

                        e1.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // A null bitmap throws NullPointerException here, which is caught, so no
                        // file is written.
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(new File(params[0])));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // Frees the bitmap's pixel memory once it has been written out.
                        myBitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                myCounter--;
            }


            return params[0];
        }

        @Override
        protected void onPostExecute(final String result) {

            // Only the run that brings the counter to zero refreshes the list.
            if (myCounter == 0) {
                try {
                    getLoaderManager().restartLoader(0, null, DrillsFragment.this);
                } catch (Exception ex) {

                }
            }
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (getActivity().getPackageName().equals("com.v1.rightviewpro") == true) {
            return new CursorLoader(this.getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_drills2/" + searchString + "/" + drills_sort), null, null, null, null);
        } else {
            return new CursorLoader(this.getActivity(), Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_drills/" + searchString + "/" + drills_sort), null, null, null, null);
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // swapCursor hands back the old cursor without closing it, since the loader owns and
            // closes the cursors it delivers; then the loading text and progress hide and the tab
            // layout shows.
            mAdapter.swapCursor(data);

            LinearLayout progressContainer = (LinearLayout) viewer.findViewById(R.id.progressContainer);
            RelativeLayout tabContainer = (RelativeLayout) viewer.findViewById(R.id.tab_layout);
            TextView txt = (TextView) viewer.findViewById(R.id.LoadingText);
            txt.setVisibility(View.GONE);

            progressContainer.setVisibility(View.GONE);
            tabContainer.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the old cursor.
        mAdapter.swapCursor(null);
    }

}
