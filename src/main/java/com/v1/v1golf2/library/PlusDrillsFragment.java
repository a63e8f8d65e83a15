/*
 * Shows a list of drill videos read from the app's own content provider and rebuilds that list
 * from a server-side XML locker listing. onCreate starts SelectDataTask through refreshMe. The
 * task deletes every drill-plus row, downloads and parses the XML, and inserts a row for each
 * record marked for fetching. Its onPostExecute restarts loader 0, and the cursor reaches
 * EfficientAdapter through onLoadFinished. The sort index and search string are built into the
 * query URI, so sortMe and searchDrills only have to change them and restart the loader. Static
 * fields (me, SelectDataTask, csl, d) are shared between the fragment and its static adapter,
 * which reaches the fragment only through me.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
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

import com.v1.v1golf2.library.util.NetworkConnectionUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as its own loader callback for loader id 0, which is the only loader it starts, restarts
 * or reads.
 */
public class PlusDrillsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Root view inflated in onCreateView; every later lookup of the progress container, tab layout
     * and loading text goes through it, so it is null before onCreateView runs.
     */
    private FrameLayout viewer = null;
    /**
     * Scratch state written by the background parser for the record being read; it is reset at
     * each LockerRecord end tag and when a download starts.
     */
    String currentSwingID = "";
    String currentStatusID = "";

    /**
     * Set to true when a refresh starts from refreshMe and to false when it starts from a pull
     * gesture.
     */
    Boolean dialogFlag = true;

    /**
     * Static counter; the fragment-level onPostExecute restarts the loader only while it is 0.
     */
    static int myCounter = 0;
    /**
     * Static handle to the most recent refresh task, shared by every instance; onStop cancels it
     * and the task's onPostExecute clears it, so non-null means a task has not completed normally.
     */
    static SelectDataTask SelectDataTask = null;
    /**
     * User ids read from preferences under "LoggedInUser" and "LoggedInUser_ISA", defaulting to
     * "0"; the second is passed to runV1GolfPlusCheck in onResume.
     */
    static String Login_String = "0";
    static String Login_String2 = "0";
    /**
     * Most recently created fragment; the static adapter uses it for getActivity and getString, so
     * binding depends on this instance still being attached.
     */
    static PlusDrillsFragment me;
    /**
     * SwingID of the row bound most recently by the adapter.
     */
    static String _lastswingid = "";
    /**
     * Text colours from R.color.list_time, used for the second line of rows that are not
     * downloaded; it keeps its previous value, or null, if parsing fails.
     */
    static ColorStateList csl;
    /**
     * Downloader replaced each time an EfficientAdapter is constructed and reset in onDestroy.
     */
    private static DrawableBackgroundDownloader d;
    private V1GolfLib  application;
    /**
     * Index of the chosen sort option (0 to 3), persisted under "Drills_Sort" and appended as the
     * last path segment of the query URI.
     */
    private int drills_sort;
    EfficientAdapter mAdapter;
    SwipeRefreshLayout pullToRefreshView;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;

    String statusID;
    FragmentManager fm;
    Boolean paidFlag;
    Boolean v1gpFlag = false;
    /**
     * Path segment placed before the sort index in the query URI; "$" is the value used until
     * searchDrills replaces it.
     */
    public String searchString = "$";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads preferences, starts a refresh, loads the time colour list and resolves statusID
        // before any view exists.
        super.onCreate(savedInstanceState);

        me = this;
        application = (V1GolfLib) getActivity().getApplication();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        paidFlag = app_preferences.getBoolean("PaidFlag", true);
        drills_sort = app_preferences.getInt("Drills_Sort", 0);

       	// The refresh runs before onActivityCreated assigns pullToRefreshView; if the task
       	// finishes first, the exception from that null field is caught inside the task's
       	// onPostExecute.
       	refreshMe();

        try {
            // Parses the colour state list from XML; both parse exceptions are only printed,
            // leaving csl unchanged.
            XmlResourceParser xpp = getResources().getXml(R.color.list_time);
            csl = ColorStateList.createFromXml(getActivity().getResources(), xpp);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Saved state takes priority over the launching intent's extras; statusID stays null when
        // neither holds "StatusID".
        statusID = (savedInstanceState == null) ? null
                : (String) savedInstanceState.getSerializable("StatusID");

        if (statusID == null) {
            Bundle extras = getActivity().getIntent().getExtras();
            statusID = (extras == null) ? null : extras.getString("StatusID");
        }

        // Retaining the instance keeps fields such as drills_sort and searchString across
        // configuration changes, so onCreate does not run again.
        setRetainInstance(true);

        // Runs a one-off query synchronously on the calling thread, always against
        // fetch_drills_plus whatever the package; the cursor is only counted and closed, not kept.
        CursorLoader loading = new CursorLoader(getActivity(), Uri.parse("content://"
                + getActivity().getPackageName() + ".library.db/fetch_drills_plus/" + searchString + "/" + drills_sort), null, null, null,
                null);
        Cursor box = loading.loadInBackground();

        // The provider query can return null, so the count and close are guarded.
        if (box != null) {
            box.getCount();
            box.close();
        }
    }

    @Override
    public void onDestroy() {
        // Resets the static downloader that the last adapter created.
        super.onDestroy();

        if (d != null) {
            d.Reset();
        }
    }

    public void refreshMe() {
        // Replaces the static task handle with a fresh instance, because an AsyncTask can be
        // executed only once.
        SelectDataTask = new SelectDataTask();
        try {
            dialogFlag = true;
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the serial executor; any exception from starting it is
            // ignored.
            SelectDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception exception) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The returned layout is kept in viewer for the lookups made by later callbacks.
        viewer = (FrameLayout) inflater.inflate(R.layout.list_view3, container, false);
        return viewer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Wires pull-to-refresh, creates the adapter and starts loader 0; this needs viewer from
        // onCreateView.
        pullToRefreshView = (SwipeRefreshLayout) viewer.findViewById(R.id.pull_to_refresh_listview);
        // Set a listener to be invoked when the list should be refreshed.
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts the same refresh as refreshMe; a task already running is not cancelled,
                // and the static handle simply moves to the new one.
                SelectDataTask = new SelectDataTask();
                try {
                    dialogFlag = false;
                    SelectDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception exception) {
                }

            }
        });

        // The adapter starts with no cursor, so its cell-state cache stays null until
        // onLoadFinished swaps one in.
        mAdapter = new EfficientAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(mAdapter);

        registerForContextMenu(getListView());
        // initLoader reuses an existing loader 0 (for example on a retained instance) and only
        // calls onCreateLoader when none exists.
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row sends users without the plus flag to the upgrade screen; others, when
        // online, download the drill.
        super.onListItemClick(l, v, position, id);

        if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
            // v1gpFlag is recomputed on every onResume, so an upgrade takes effect the next time
            // the fragment resumes.
            if (!v1gpFlag) {
                startActivity(new Intent(this.getActivity(), UpgradeActivity.class));
            } else {
                if (mAdapter.getCursor().getCount() > 0) {
                    //Clicks on the drill
                    if (NetworkConnectionUtils.isOnline(getActivity())) {
                        // The progress view replaces the tabs while the download activity starts;
                        // onLoadFinished is what hides it again.
                        LinearLayout progressContainer = (LinearLayout) viewer.findViewById(R.id.progressContainer);
                        RelativeLayout tabLayout = (RelativeLayout) viewer.findViewById(R.id.tab_layout);
                        progressContainer.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.GONE);

                        try {
                            // Passes Path, SwingID, Description and AcademyID from the adapter's
                            // cursor; a missing column throws from getColumnIndexOrThrow and the
                            // catch below stops the activity from starting.
                            Intent intent = new Intent(getActivity(), DownloadEncodedVideo.class);
                            intent.putExtra("Path", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Path")));
                            intent.putExtra("SwingID", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("SwingID")));
                            intent.putExtra("Description", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("Description")));
                            intent.putExtra("AcademyID", mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("AcademyID")));
                            // 17 is the same SwingType value the refresh task stores for every
                            // drill row.
                            intent.putExtra("SwingType", 17);
                            startActivity(intent);
                        } catch (Exception ex) {
                        }
                    } else {
                        //Show No Network Connection Warning Dialog
                        Log.d("V1", "drills fragment - has internet connection failed");
                        // Offline taps only show a reconnect message; nothing is queued.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.error))
                                .setPositiveButton(getString(R.string.ok), null)
                                .setMessage(getString(R.string.network_reconnect))
                                .create();
                        try {
                            alertDialog.show();
                        } catch (Exception exception) {
                        }
                    }
                }
            }
        }
    }

    public void sortMe() {
        // The item order gives the index stored in drills_sort, so the position of each entry
        // fixes the number the provider receives.
        CharSequence items[] = new CharSequence[]{
                getString(R.string.sort_alpha_a),
                getString(R.string.sort_alpha_d),
                getString(R.string.sort_date_a),
                getString(R.string.sort_date_d),
        };


        // Builds a single-choice dialog; picking an item persists it and requeries, while Cancel
        // leaves the sort unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.sort));

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The current drills_sort is pre-checked. Choosing the third item stores 2, and with the
        // default search the next query URI ends in fetch_drills_plus/$/2.
        builder.setSingleChoiceItems(items, drills_sort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                drills_sort = item;

                SharedPreferences.Editor prefsEditor = app_preferences.edit();
                prefsEditor.putInt("Drills_Sort", item);
                // commit writes synchronously, so the stored value is on disk before the loader
                // restarts.
                prefsEditor.commit();	//Commit the edits!

                // Restarting discards the old loader so onCreateLoader rebuilds the URI with the
                // new sort index.
                getLoaderManager().restartLoader(0, null, PlusDrillsFragment.this);
            }
        });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception exception) {
        }
    }

    @Override
    public void onResume() {
        // Checks the plus entitlement before the list becomes interactive, using the stored ISA
        // user id.
        this.v1gpFlag = application.runV1GolfPlusCheck(Login_String2, "0", "", "");
        super.onResume();

        try {
            // Requeries on every resume so rows written while the fragment was hidden appear;
            // failures are ignored.
            this.getLoaderManager().restartLoader(0, null, this);
        } catch (Exception e) {
        }
    }

    public void searchDrills(String value) {
        // The value goes unescaped into the URI path, so searching for "putt" with sort 0 queries
        // fetch_drills_plus/putt/0.
        searchString = value;
        this.getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

        // One specific package name queries fetch_drills2; every other package queries
        // fetch_drills_plus. Both append searchString and drills_sort as path segments.
        if (getActivity().getPackageName().equals("com.v1.rightviewpro")) {
            return new CursorLoader(this.getActivity(), Uri.parse("content://"
                    + getActivity().getPackageName() + ".library.db/fetch_drills2/" + searchString + "/" + drills_sort), null, null, null,
                    null);
        } else {
            return new CursorLoader(this.getActivity(), Uri.parse("content://"
                    + getActivity().getPackageName() + ".library.db/fetch_drills_plus/" + searchString + "/" + drills_sort), null, null, null,
                    null);
        }

    }

    @Override
    public void onStop() {
        // A non-null static task handle means a refresh did not finish normally.
        super.onStop();

        if (SelectDataTask != null) {
            // Cancelling with interruption stops the parse loop at its next isCancelled check;
            // AsyncTask then skips onPostExecute, so the spinner is stopped here instead.
            SelectDataTask.cancel(true);
            SelectDataTask = null;
            pullToRefreshView.setRefreshing(false);

            // Removes the drill rows a cancelled refresh may have half-written, because its
            // deletion and insertions are not wrapped in a transaction.
            getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_all_drill_plus/"), null, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        try {
            // swapCursor, unlike changeCursor, does not close the previous cursor; the loader owns
            // and closes the cursors it delivers.
            mAdapter.swapCursor(data);
            // Hides the loading text and progress view and shows the tabs, undoing what
            // onListItemClick shows; a missing view is caught and printed.
            LinearLayout progressContainer = (LinearLayout) viewer.findViewById(R.id.progressContainer);
            RelativeLayout tabLayout = (RelativeLayout) viewer.findViewById(R.id.tab_layout);
            TextView textLoading = (TextView) viewer.findViewById(R.id.LoadingText);
            textLoading.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's reference before the loader closes the cursor, so no row binds
        // against a closed cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Requeries only while myCounter is 0, ignoring failures such as a fragment that is no longer
     * attached.
     */
    protected void onPostExecute(String result) {
        if (myCounter == 0) {
            try {
                getLoaderManager().restartLoader(0, null, this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Child views cached per row by newView, so bindView skips findViewById.
     */
    static class ViewHolder {
        TextView separator;
        ImageView icon;
        TextView text;
        TextView text2;

        /**
         * Per-row buffer that holds the description characters; the first two are compared with
         * the previous row's to decide whether a section header is needed.
         */
        public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);
    }

    /**
     * Static nested adapter that computes a section header per row from description prefixes; it
     * reaches the fragment only through the static me.
     */
    private static class EfficientAdapter extends CursorAdapter {

        /**
         * One entry per cursor row: 0 means undecided, 1 means the row shows a header, 2 means it
         * does not. A new int array starts at 0 throughout.
         */
        private int[] mCellStates;
        private static final int STATE_UNKNOWN = 0;
        private static final int STATE_SECTIONED_CELL = 1;
        private static final int STATE_REGULAR_CELL = 2;

        /**
         * Scratch buffer for the previous row's description during the header check.
         */
        private final CharArrayBuffer mBuffer = new CharArrayBuffer(128);
        private final LayoutInflater mInflater;

        private final String stored_string;

        public EfficientAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);

            // Localised "stored" label, resolved once and appended to the second line of
            // downloaded rows.
            stored_string = context.getString(R.string.stored);

            mInflater = LayoutInflater.from(context);
            if (cursor == null) {
                mCellStates = null;
            } else {
                mCellStates = new int[cursor.getCount()];
            }

            // Each construction replaces the shared downloader that onDestroy later resets.
            d = new DrawableBackgroundDownloader();
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // The cache is rebuilt before delegating, so header decisions made for an old cursor
            // never apply to the new one's rows.
            mCellStates = (newCursor == null) ? null : new int[newCursor.getCount()];
            return super.swapCursor(newCursor);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);

            // Same reset as swapCursor, sized to the new cursor's row count.
            if (cursor == null) {
                mCellStates = null;
            } else {
                mCellStates = new int[cursor.getCount()];
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Allocates the cache lazily for a cursor that reached the adapter without a reset.
            if (mCellStates == null) {
                if (cursor == null) {
                    mCellStates = null;
                } else {
                    mCellStates = new int[cursor.getCount()];
                }
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // getColumnIndex returns -1 for a missing column, and the getString calls that follow
            // then throw.
            int swingIndex = cursor.getColumnIndex("SwingID");
            int descriptionIndex = cursor.getColumnIndex("Description");
            int date = cursor.getColumnIndex("Date");
            int thumb = cursor.getColumnIndex("Thumb");
            int downloadedFlag = cursor.getColumnIndex("Downloaded_Flag");
            int path = cursor.getColumnIndex("Path");
            int store_id = cursor.getColumnIndex("StoreID");

            String sID = cursor.getString(swingIndex);

            String myDescription = cursor.getString(descriptionIndex);
            String myDate = cursor.getString(date);

            StorageManager.getThumbnail(cursor.getString(thumb));

            cursor.getString(path);

            String StoreID = cursor.getString(store_id);
            String instructor_name = "";
            int isDownloaded = cursor.getInt(downloadedFlag);

            try {
                // StoreID "0" uses the Date column only; any other StoreID looks up the store's
                // Title.
                if (StoreID.equals("0")) {
                    // Date is read as epoch milliseconds. Any parse failure is caught below and
                    // leaves instructor_name empty.
                    instructor_name = (String) DateFormat.format("MM/dd/yyy", Long.parseLong(myDate));
                } else {
                    // Queries the store table synchronously while the row is being bound; a null
                    // StoreID throws, and the catch leaves the second line empty.
                    CursorLoader loading = new CursorLoader(me.getActivity(), Uri.parse("content://"
                            + me.getActivity().getPackageName() + ".library.db/fetch_store/" + StoreID + "/"), null, null, null,
                            null);
                    Cursor iCursor = loading.loadInBackground();

                    // With no matching store, the second line shows the Date millis formatted as
                    // "dd/MM/yyyy hh:mm:ss a"; otherwise it shows the first store row's Title.
                    if (iCursor.getCount() == 0) {
                        instructor_name = (String) DateFormat.format("dd/MM/yyyy hh:mm:ss a", Long.parseLong(myDate));
                    } else {
                        iCursor.moveToFirst();
                        instructor_name = (iCursor.getString(iCursor.getColumnIndexOrThrow("Title")));
                    }

                    iCursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Saved because the header check moves the cursor to the previous row and has to come
            // back.
            final int position = cursor.getPosition();
            cursor.copyStringToBuffer(descriptionIndex, holder.titleBuffer);

            boolean needSeparator = false;

            try {
                // Each position's separator decision is cached and computed once per cursor. The
                // array is rebuilt whenever changeCursor or swapCursor supplies a new cursor. An out-of-range
                // position is swallowed, and that row gets no separator.
                switch (mCellStates[position]) {
                    case STATE_SECTIONED_CELL:
                        needSeparator = true;
                        break;

                    case STATE_REGULAR_CELL:
                        needSeparator = false;
                        break;

                    default:
                        // The first row always starts a section.
                        if (position == 0) {
                            needSeparator = true;
                        } else {
                            // Reads the previous row's description into mBuffer. For example, "BB
                            // - Swing" followed by "SB - Stance" gives keys "BB" and "SB", which
                            // differ, so the second row gets a header.
                            cursor.moveToPosition(position - 1);
                            cursor.copyStringToBuffer(descriptionIndex, mBuffer);
                            String lastKey = "" + mBuffer.data[0] + mBuffer.data[1];

                            String currentKey = "" + holder.titleBuffer.data[0]
                                    + holder.titleBuffer.data[1];

                            // Both descriptions must have copied at least one character; an empty
                            // one never starts a new section.
                            if (mBuffer.sizeCopied > 0 && holder.titleBuffer.sizeCopied > 0
                                    && !lastKey.equals(currentKey)) {
                                needSeparator = true;
                            }

                            // Restores the cursor position so CursorAdapter and any reads after
                            // this switch see the current row.
                            cursor.moveToPosition(position);
                        }
                        mCellStates[position] =
                                needSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                        break;
                }
            } catch (Exception e) {
            }

            if (needSeparator) {
                // A header is shown only for "BB" or "SB" prefixes; a flagged row with any other
                // description hides it. substring(5) drops the first five characters, so "BB -
                // Hitting" displays as "Hitting".
                if (myDescription.startsWith("BB")) {
                    holder.separator.setText(me.getString(R.string.header_baseball));
                    holder.text.setText(myDescription.substring(5));
                    holder.separator.setVisibility(View.VISIBLE);
                } else if (myDescription.startsWith("SB")) {
                    holder.separator.setText(me.getString(R.string.header_softball));
                    holder.text.setText(myDescription.substring(5));
                    holder.separator.setVisibility(View.VISIBLE);
                } else {
                    holder.text.setText(myDescription);
                    holder.separator.setVisibility(View.GONE);
                }
            } else {
                // Unflagged rows still strip the five-character prefix so titles line up with the
                // rows that show headers.
                holder.separator.setVisibility(View.GONE);

                if (myDescription.startsWith("BB")) {
                    holder.text.setText(myDescription.substring(5));
                } else if (myDescription.startsWith("SB")) {
                    holder.text.setText(myDescription.substring(5));
                } else {
                    holder.text.setText(myDescription);
                }
            }

            // Downloaded_Flag 1 appends the stored label in green; any other value uses the csl
            // colours.
            if (isDownloaded == 1) {
                holder.text2.setText(instructor_name + " [" + stored_string + "]");
                holder.text2.setTextColor(Color.GREEN);
            } else {
                holder.text2.setText(instructor_name);
                holder.text2.setTextColor(csl);
            }
            _lastswingid = sID;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            View view = mInflater.inflate(R.layout.locker_item_old, parent, false);

            // Looks up the four child views once and stores them as the view's tag, which bindView
            // reads back.
            ViewHolder holder = new ViewHolder();
            holder.separator = (TextView) view.findViewById(R.id.separator);
            holder.icon = (ImageView) view.findViewById(R.id.icon2);
            holder.text = (TextView) view.findViewById(R.id.firstLine);
            holder.text2 = (TextView) view.findViewById(R.id.secondLine);
            view.setTag(holder);

            // Fills the new row from the cursor's current position before the view is returned.
            bindView(view, context, cursor);
            return view;
        }
    }

    /**
     * Background Async Task to Load all locker records by making HTTP Request
     */
    private class SelectDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            // Runs only when online; offline it posts a reconnect dialog and inserts nothing.
            if (NetworkConnectionUtils.isOnline(getActivity())) {
                currentSwingID = "";
                currentStatusID = "";
                boolean fetchthis = false;

                app_preferences.getString("AcademyID", "");

                try {
                    // Every drill-plus row is deleted before downloading, so a failed download or
                    // parse leaves the list empty or partly filled.
                    getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_all_drill_plus/"), null, null);

                    //Create Connection
                    URL url = null;

                    // The listing address is chosen by package name.
                    if (getActivity().getPackageName().equals("com.v1sports.v1baseball")) {
                        url = new URL("https://secure.drills-host.example/iphone/xml_locker.asp?email=models@drills-host.example&password=PASSWORD_PLACEHOLDER&PurchaseAccount=ACCOUNT_ID_PLACEHOLDER&SportID=BASE&version=2");
                    }

                    URLConnection ucon = url.openConnection();
                    // Connection timeout is 3 seconds and read timeout 30 seconds; either one
                    // raises SocketTimeoutException, which leads to the Drills3 dialog.
                    ucon.setConnectTimeout(3000);		//3sec
                    ucon.setReadTimeout(30000);		//30sec

                    //Define InputStreams to read from the URLConnection.
                    InputStream is = ucon.getInputStream();
                    // Reads the whole response into memory in 50-byte chunks; the full text is
                    // needed both for parsing and for the hash saved afterwards.
                    BufferedInputStream bis = new BufferedInputStream(is, 1024);
                    ByteArrayOutputStream baf = new ByteArrayOutputStream(50);
                    byte[] buffer = new byte[50];
                    int bytesRead = 0;
                    while (((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)) {
                        baf.write(buffer, 0, bytesRead);
                    }
                    // Decoded with the platform default charset.
                    String ff = new String(baf.toByteArray());

                    bis.close();
                    is.close();

                    //Read Output from server
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();

                    xpp.setInput(new StringReader(ff));

                    // mKey holds the name of the last start tag, and text events are routed by it;
                    // record fields build up until the LockerRecord end tag writes them.
                    int eventType = xpp.getEventType();
                    String mKey = "";
                    String path = "";
                    Long myDate = null;
                    String description = "";
                    String AcademyID = "";
                    // Not reset between records, so a record without a StoreID tag keeps the
                    // previous record's value, or "20" if none came earlier.
                    String storeID = "20";

                    // The loop checks isCancelled on every event, so cancelling stops parsing at
                    // the next event.
                    while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        if (!isCancelled()) {
                            switch (eventType) {
                                case XmlPullParser.START_DOCUMENT:
                                    break;
                                case XmlPullParser.START_TAG:
                                    // End tags do not clear mKey, so non-whitespace text after an
                                    // end tag is assigned to the last opened tag.
                                    mKey = xpp.getName();

                                    break;
                                case XmlPullParser.END_TAG:
                                    if ("LockerRecord".equals(xpp.getName())) {
                                        // The thumbnail name comes from the SwingID; SwingID 123
                                        // gives "123_drill.jpg".
                                        String tempThumb = currentSwingID + "_drill.jpg";

                                        if (fetchthis) {
                                            boolean downloaded = false;

                                            // Replaces the last three characters of Path with
                                            // "mp4"; "clips/drill.mov" becomes "clips/drill.mp4",
                                            // which is checked under the movie directory.
                                            String incoming = path.substring(0, path.length() - 3) + "mp4";
                                            String locationTestVideo = StorageManager.getMovieDirectory() + incoming;
                                            File testVideo = new File(locationTestVideo);

                                            if (testVideo.exists()) {
                                                downloaded = true;
                                            }

                                            // Found video files are inserted with Downloaded_Flag
                                            // 1 and then have Organize set to 17 through
                                            // update_swing_misc.
                                            if (downloaded) {
                                                ContentValues iValues = new ContentValues();
                                                iValues.put("SwingID", currentSwingID);
                                                iValues.put("Path", path);
                                                iValues.put("Description", description);
                                                iValues.put("StatusID", "0");
                                                iValues.put("InstructorName", "1");
                                                iValues.put("Date", myDate);
                                                iValues.put("AcademyID", AcademyID);
                                                iValues.put("Thumb", tempThumb);
                                                iValues.put("DeleteFlag", false);
                                                iValues.put("Organize", 0);
                                                iValues.put("SwingType", 17);
                                                iValues.put("AccountID", "0");
                                                iValues.put("AccountID_ISA", "0");

                                                iValues.put("Downloaded_Flag", 1);
                                                iValues.put("Orientation", 0);
                                                iValues.put("StoreID", storeID);

                                                getActivity().getContentResolver().insert(
                                                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_video"), iValues);

                                                ContentValues iValues2 = new ContentValues();
                                                iValues2.put("Organize", 17);

                                                getActivity().getContentResolver().update(
                                                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + currentSwingID), iValues2, null, null);
                                            } else {
                                                // Missing video files are inserted with the same
                                                // values but Downloaded_Flag 0 and no Organize
                                                // update.
                                                ContentValues iValues = new ContentValues();
                                                iValues.put("SwingID", currentSwingID);
                                                iValues.put("Path", path);
                                                iValues.put("Description", description);
                                                iValues.put("StatusID", "0");
                                                iValues.put("InstructorName", "1");
                                                iValues.put("Date", myDate);
                                                iValues.put("AcademyID", AcademyID);
                                                iValues.put("Thumb", tempThumb);
                                                iValues.put("DeleteFlag", false);
                                                iValues.put("Organize", 0);
                                                iValues.put("SwingType", 17);
                                                iValues.put("AccountID", "0");
                                                iValues.put("AccountID_ISA", "0");

                                                iValues.put("Downloaded_Flag", 0);
                                                iValues.put("Orientation", 0);
                                                iValues.put("StoreID", storeID);

                                                getActivity().getContentResolver().insert(
                                                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_video"), iValues);
                                            }
                                        }

                                        // Clears the per-record fields after each record whether
                                        // or not it was inserted; storeID is not among them.
                                        currentSwingID = "";
                                        currentStatusID = "";
                                        fetchthis = false;
                                        path = "";
                                        description = "";
                                        myDate = null;
                                        AcademyID = "";
                                    }

                                    break;
                                case XmlPullParser.TEXT:
                                    // Indentation between tags arrives as whitespace text and
                                    // would otherwise overwrite the current field.
                                    if (xpp.isWhitespace()) break;
                                    if (mKey.equals("SwingID")) {
                                        currentSwingID = xpp.getText();
                                    } else if (mKey.equals("Path")) {
                                        path = xpp.getText();
                                    } else if (mKey.equals("Description")) {
                                        description = xpp.getText();
                                    } else if (mKey.equals("StatusID")) {
                                        currentStatusID = xpp.getText();
                                    } else if (mKey.equals("Instructor")) {
                                        String mStatus = xpp.getText();

                                        // A record is fetched only when Instructor is "FETCH ME"
                                        // and a StatusID of "3" was read earlier in the same
                                        // record, so StatusID has to come before Instructor.
                                        if (mStatus.equals("FETCH ME") && currentStatusID.equals("3")) {
                                            fetchthis = true;
                                        }
                                        Log.d("Instructor name", mStatus);
                                    } else if (mKey.equals("Date")) {
                                        String mDate = xpp.getText();
                                        try {
                                            // The date is tried first as "dd/MM/yyyy hh:mm:ss a"
                                            // in the default locale and then as epoch millis; text
                                            // that is neither throws NumberFormatException, and
                                            // the outer catch abandons the rest of the parse.
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                                            java.util.Date date;

                                            date = dateFormat.parse(mDate);
                                            myDate = date.getTime();
                                        } catch (ParseException e) {
                                            myDate = Long.parseLong(xpp.getText());
                                        }
                                    } else if (mKey.equals("Academy")) {
                                        AcademyID = xpp.getText();
                                    } else if (mKey.equals("StoreID")) {
                                        storeID = xpp.getText();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Runs only if cancellation happens between the loop test and the test
                            // just above; the loop then ends.
                            if (null != getActivity()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.Drills2), Toast.LENGTH_LONG).show();
                                        // Resolves to the task's own onPostExecute, the innermost
                                        // enclosing declaration of that name, and stands in for
                                        // the call AsyncTask skips after cancellation.
                                        onPostExecute(null);
                                    }
                                });
                            }
                            eventType = XmlPullParser.END_DOCUMENT;
                            break;
                        }
                        eventType = xpp.next();
                    }

                    // Saves the hash of the downloaded text and clears the changed flag; this runs
                    // only when parsing ended without an exception.
                    editor.putInt("modelsDrillsHash", ff.hashCode());
                    editor.putBoolean("modelsDrillsChanged", false);
                    editor.commit();

                } catch (SocketTimeoutException e1) {
                    // The fragment may have been detached while the download ran, so the dialog is
                    // posted only when an activity is still attached.
                    if (null != getActivity()) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.error))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setMessage(getString(R.string.Drills3))
                                        .create();
                                try {
                                    alertDialog.show();
                                } catch (Exception exception) {
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Every other failure, including XML and provider errors, shows the Drills4
                    // message.
                    if (null != getActivity()) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.error))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setMessage(getString(R.string.Drills4))
                                        .create();
                                try {
                                    alertDialog.show();
                                } catch (Exception exception) {
                                }
                            }
                        });
                    }
                }
            } else {
                if (null != getActivity()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            //Show No Network Connection Warning Dialog
                            Log.d("V1", "drills fragment - has internet connection failed");
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.error))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .setMessage(getString(R.string.network_reconnect))
                                    .create();
                            try {
                                alertDialog.show();
                            } catch (Exception exception) {
                            }
                        }
                    });
                }
            }
            // The result is unused; onPostExecute ignores its argument.
            return null;
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(final String file_url) {
            // Runs on the UI thread after normal completion: it releases the orientation, stops
            // the spinner, requeries to show the inserted rows and clears the static handle so
            // onStop will not delete them.
            try {
                if (null != getActivity()) {
                    // SCREEN_ORIENTATION_USER hands rotation back to the user's setting.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                pullToRefreshView.setRefreshing(false);

                getLoaderManager().restartLoader(0, null, PlusDrillsFragment.this);

                // Clearing the handle is what tells onStop the refresh finished; a failure earlier
                // in this block skips it.
                SelectDataTask = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
