/*
 * Shows the signed-in user's locker of swing videos as a list fed by a content-provider
 * CursorLoader, and lets the user open, preview, assign, share or delete a video. onCreate gathers
 * the account ids, sort order, status id and search text from preferences, saved state and the
 * launching intent. onActivityCreated builds the adapter and selection modes and starts loader 0.
 * onCreateLoader turns that state into either a status listing or a description search URI, and
 * onLoadFinished swaps the result into EfficientAdapter. Tapping a row either previews it in a
 * side pane or splices a strip of action buttons into the row, which removeMenu later takes out
 * again. Deletes call a web service off the UI thread, then remove the local row, reload the list
 * and store a hash of the remote locker listing in preferences.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.LegacyAPI.LegacyDeleteVideoService;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the callbacks for a single loader. Every initLoader and restartLoader call in this
 * class uses id 0 with null args, so each reload rebuilds the query from the current fields.
 */
public class LockerDetailFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Text colors inflated from R.color.list_time in onCreate. The field is static because the
     * static EfficientAdapter has no reference to the fragment and reads it when binding rows that
     * are not downloaded. If parsing throws, it keeps its previous value.
     */
    static ColorStateList csl;
    private OnVideoSelectedListener videoSelectedListener;
    private OnChangedListener fragmentChangedListener;
    Integer selectedPosition = null;
    /**
     * Status segment of the listing URI. When it is still null at onCreateLoader it is filled from
     * the first row of fetch_statusids2, and updateCursor replaces it outright.
     */
    String statusID = null;
    /**
     * List position of the last tapped row. The button handlers look up the row id with
     * getItemId(mSelectedRow) at click time, so they act on whatever item occupies that position
     * when the button is pressed.
     */
    private int mSelectedRow = 0;
    private boolean v1gpFlag = false;
    /**
     * Row layout that currently holds the inline button strip at child index 1, or null when no
     * strip is shown. removeMenu depends on this to restore the row.
     */
    private RelativeLayout lastView;
    /**
     * True when the locker fragment or the preview fragment was inflated from the layout; set once
     * in onActivityCreated.
     */
    boolean mDualPane;

    /**
     * Restores per-screen state in order of precedence and fixes the loader's query mode before
     * any loader is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static handle to the most recently created instance, overwritten on each onCreate.
        me = this;
        application = (V1GolfLib) getActivity().getApplication();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both account ids default to "0" and become path segments in every provider URI and in
        // the hash request. They are static, so every instance shares the latest values.
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        paidFlag = app_preferences.getBoolean("PaidFlag", true);
        locker_sort = app_preferences.getInt("Locker_Sort", 0);
        // The pro build short-circuits the check on the application object; onResume repeats the
        // same decision.
        if (Utils.isProApp(getActivity())) {
        	v1gpFlag = true;
        } else {
        	v1gpFlag = application.runV1GolfPlusCheck(Login_String2, "0", "",
                "");
        }
        // A failed XML parse is only printed, so row binding may run with whatever csl held
        // before.
        try {
            csl = ColorStateList.createFromXml(getResources(), getResources()
                    .getXml(R.color.list_time), null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Saved state wins over the launching intent. If neither supplies a StatusID, it stays
        // null and onCreateLoader resolves it from the provider.
        statusID = (savedInstanceState == null) ? null
                : (String) savedInstanceState.getSerializable("StatusID");
        if (statusID == null) {
            Bundle extras = getActivity().getIntent().getExtras();
            statusID = extras != null ? extras.getString("StatusID") : null;
        }

        selectedPosition = (savedInstanceState == null) ? null
                : (Integer) savedInstanceState.getSerializable("selectedPosition");
        // Bundle.getInt returns 0 for a missing key, so whenever the intent carries any extras
        // this ends up non-null, with 0 meaning "not supplied".
        if (selectedPosition == null) {
            Bundle extras = getActivity().getIntent().getExtras();
            selectedPosition = extras != null ? extras.getInt("selectedPosition") : null;
        }

        Intent intent = getActivity().getIntent();
        // A search intent switches the loader to the description search. Otherwise "-78" is stored
        // as a sentinel that onCreateLoader compares against to choose the status listing.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        } else {
            query = "-78";
        }

        // A retained instance survives configuration changes, so fields such as statusID,
        // mSelectedRow and lastView persist while the activity is recreated.
        setRetainInstance(true);
    }

    /**
     * Ownership of the cursor passes to the task, which reads it in the background and closes it
     * in onPostExecute. The thread pool executor lets several deletes run in parallel instead of
     * queueing on the serial default executor. Any failure to start the task is dropped silently.
     */
    private void deleteVideo(Cursor myDeleteCursor) {
        try {
            new DeleteVideo()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Cursor[]{myDeleteCursor});
        } catch (Exception e) {
        }
    }

    /**
     * Runs the remote delete on a worker thread. On the UI thread it then removes the local row,
     * clears its download flag and refreshes the list. The cursor passes through unchanged as the
     * result.
     */
    private class DeleteVideo extends AsyncTask<Cursor, Integer, Cursor> {

        @Override
        protected Cursor doInBackground(Cursor... params) {
            try {
                // Reads from the cursor's current row, exactly as the caller's fetch_swing query
                // returned it.
                String myPath = params[0].getString(params[0]
                        .getColumnIndexOrThrow("Path"));
                String myAcademyId = params[0].getString(params[0]
                        .getColumnIndexOrThrow("AcademyID"));
                LegacyDeleteVideoService myWebService = new LegacyDeleteVideoService();
                try {
                    // The Path text picks the service call: a Path containing "Models" goes to
                    // doDeleteLockerVideo, and any other Path goes to doDeleteModelVideo.
                    if (!myPath.contains("Models")) {
                        myWebService.doDeleteModelVideo(myAcademyId,
                                params[0].getString(params[0]
                                        .getColumnIndexOrThrow("SwingID")));
                    } else {
                        myWebService.doDeleteLockerVideo(myAcademyId,
                                params[0].getString(params[0]
                                        .getColumnIndexOrThrow("SwingID")));
                    }
                } catch (Exception e) {
                    // A web service failure is only printed, so the local row is still deleted in
                    // onPostExecute whatever happened remotely.
                    e.printStackTrace();
                }
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            }
            // The same cursor is returned even after an error so that onPostExecute can still read
            // SwingID and close it.
            return params[0];
        }

        @Override
        protected void onPostExecute(Cursor result) {
            try {
                // Both provider calls are keyed on the same SwingID. The delete runs first and the
                // Downloaded_Flag update to 0 follows it.
                getActivity().getContentResolver().delete(
                        Uri.parse("content://"
                                + getActivity().getPackageName()
                                + ".library.db/delete_swing_swingid/"
                                + result.getString(result
                                .getColumnIndexOrThrow("SwingID"))),
                        null, null);

                ContentValues values = new ContentValues();
                values.put("Downloaded_Flag", 0);
                getActivity().getContentResolver().update(
                        Uri.parse("content://"
                                + getActivity().getPackageName()
                                + ".library.db/update_swing_misc/"
                                + result.getString(result
                                .getColumnIndexOrThrow("SwingID"))),
                        values, null, null);

                // The cursor must stay open until both URIs have read SwingID, so it is closed
                // only here.
                result.close();

                Fragment myPreviewFragment = getFragmentManager()
                        .findFragmentById(R.id.preview_fragment);
                // When the preview fragment is part of the layout, the host activity is finished.
                // Otherwise the list is requeried, and in dual pane the host is told through
                // onFragmentChanged. Any exception is swallowed, for example when getActivity()
                // returns null after the fragment detached.
                if (myPreviewFragment != null
                        && myPreviewFragment.isInLayout()) {
                    getActivity().finish();
                } else {
                    getLoaderManager().restartLoader(0, null,
                            LockerDetailFragment.this);
                    if (mDualPane)
                        fragmentChangedListener.onFragmentChanged();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Created in onActivityCreated with no cursor; the loader callbacks swap cursors into it.
     */
    EfficientAdapter mAdapter;
    String mCurFilter;
    String query;

    /**
     * newView inflates R.layout.locker_item and caches its child views in a ViewHolder tag.
     * bindView fills those views from the cursor's current row. The class is static, so it reaches
     * shared state only through the static csl and downloader fields.
     */
    private static class EfficientAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;

        public EfficientAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);
            // Each construction replaces the shared static downloader.
            downloader = new DrawableBackgroundDownloader();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Indexes are looked up on every bind. A missing column yields -1, the matching
            // getString then throws, and the catch below logs it, leaving the row partly bound.
            final int databaseSwingIdColumn = cursor.getColumnIndex("SwingID");
            final int databaseStatusIdColumn = cursor
                    .getColumnIndex("StatusID");
            final int databaseDescriptionColumn = cursor
                    .getColumnIndex("Description");
            final int databasePathColumn = cursor.getColumnIndex("Path");
            final int databaseDateColumn = cursor.getColumnIndex("Date");
            final int databaseThumbColumn = cursor.getColumnIndex("Thumb");
            final int databaseDownloadedColumn = cursor
                    .getColumnIndex("Downloaded_Flag");
            final int databaseAcademyIdColumn = cursor
                    .getColumnIndex("AcademyID");

            try {
                String mySwingID = cursor.getString(databaseSwingIdColumn);
                String myStatusID = cursor.getString(databaseStatusIdColumn);
                String myDescription = cursor
                        .getString(databaseDescriptionColumn);
                String myPath = cursor.getString(databasePathColumn);
                String myDate = cursor.getString(databaseDateColumn);
                String myThumb = StorageManager.getThumbnail(cursor
                        .getString(databaseThumbColumn));
                String myLocalThumb = myPath.substring(0, myPath.length() - 3)
                        + "jpg";
                myLocalThumb = StorageManager.getProperFilePath(myLocalThumb);
                int myDownloaded = cursor.getInt(databaseDownloadedColumn);
                String myAcademyID = cursor.getString(databaseAcademyIdColumn);
                // Date holds whole seconds as text and is converted to milliseconds before
                // formatting; for example "60" becomes 60000. Text that is not numeric throws
                // NumberFormatException into the catch below.
                myDate = new CustomDateFormatter(
                        TimeUnit.MILLISECONDS.convert(Long.parseLong(myDate),
                                TimeUnit.SECONDS),
                        CustomDateFormatter.timeFormatType.SHORT).format();

                // The disk cache is on and the memory cache is off. resetViewBeforeLoading clears
                // a recycled row's old thumbnail while the new one loads.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true).cacheInMemory(false)
                        .resetViewBeforeLoading(true).build();

                // Three outcomes are possible. A thumb starting with "http" is loaded by
                // ImageLoader, an existing local file goes through the shared downloader, and a
                // missing local file is replaced by a remote thumbnail request built from
                // AcademyID, SwingID and StatusID. A thumb shorter than four characters makes
                // substring throw, which is caught below.
                if (myThumb.substring(0, 4).equals("http")) {
                    ImageLoader.getInstance().displayImage(myThumb,
                            holder.icon, options);
                } else {
                    if (!(new File(myThumb).exists())) {
                        if (myThumb.substring(0, 4).equals("http")) {
                            ImageLoader.getInstance().displayImage(
                                    myThumb,
                                    holder.icon, options);
                        } else {
                            ImageLoader.getInstance().displayImage(
                                    "https://secure.swinglocker.example/android/thumb_swingid3.asp?AcademyID="
                                            + myAcademyID
                                            + "&SwingID=" + mySwingID
                                            + "&Status=" + myStatusID,
                                    holder.icon, options);
                        }
                    } else {
                        try {
                            downloader.loadDrawable(myThumb, holder.icon,
                                    null);
                        } catch (OutOfMemoryError e) {
                            Log.e("V1", e.getMessage());
                        }
                    }
                }
                holder.text.setText(myDescription);
                // A Downloaded_Flag of 1 appends the stored label and turns the line green. Both
                // branches set the color because rows are recycled and would otherwise keep a
                // stale green.
                if (myDownloaded == 1) {
                    holder.text2
                            .setText(myDate + " ["
                                    + context.getString(R.string.stored) + "]");
                    holder.text2.setTextColor(Color.GREEN);
                } else {
                    holder.text2.setText(myDate);
                    holder.text2.setTextColor(csl);
                }

                // AcademyID and SwingID are written into the row's own text views alongside the
                // visible text.
                holder.academy.setText(myAcademyID);
                holder.swingid.setText(mySwingID);
            } catch (Exception e2) {
                Log.e("V1", e2.getMessage());
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View myView = mInflater.inflate(R.layout.locker_item, parent,
                    false);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) myView.findViewById(R.id.icon2);
            holder.text = (TextView) myView.findViewById(R.id.firstLine);
            holder.text2 = (TextView) myView.findViewById(R.id.secondLine);
            holder.academy = (TextView) myView.findViewById(R.id.academy);
            holder.swingid = (TextView) myView.findViewById(R.id.swingid);
            myView.setTag(holder);
            bindView(myView, context, cursor);
            return myView;
        }
    }

    static String Login_String = "0";
    static String Login_String2 = "0";
    /**
     * Read from preferences in onCreate, defaulting to true when the key is absent.
     */
    Boolean paidFlag;

    SharedPreferences app_preferences;
    private V1GolfLib application;
    private int locker_sort;

    /**
     * Runs after the host activity exists. It wires the list adapter, the choice modes and the
     * scroll handling, then starts or reconnects loader 0.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // The cast fails when the host is another activity type; that case is only logged and the
        // sort stays local to the fragment.
        try {
            ((LockerDetailActivity) getActivity()).locker_sort = locker_sort;
        } catch (Exception e) {
            Log.e("LockerDetailFragment",
                    "unable to save locker_sort val to activity");
        }

        setEmptyText(getString(R.string.no_videos));
        setHasOptionsMenu(true);

        Fragment lockerFragment = getFragmentManager().findFragmentById(
                R.id.locker_activity_fragment);
        Fragment myPreviewFragment = getFragmentManager().findFragmentById(
                R.id.preview_fragment);
        // isInLayout is true only for fragments inflated from a layout tag, so dual pane means one
        // of the two fragments is declared in the host's XML.
        mDualPane = (lockerFragment != null && lockerFragment.isInLayout())
                || (myPreviewFragment != null && myPreviewFragment
                .isInLayout()) ? true : false;
        if (mDualPane) {
            // Single choice keeps the previewed row highlighted, because onListItemClick and
            // onLoadFinished mark it with setItemChecked.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER. The adapter starts with no
        // cursor until onLoadFinished supplies one.
        mAdapter = new EfficientAdapter(getActivity(), null, 2);
        setListAdapter(mAdapter);

        ListView myListView = getListView();
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A touch scroll removes the inline button strip, since the row that holds it can
                // be recycled for another item while scrolling.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    removeMenu();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Modal multi-select is set up except in dual pane inside LockerDetailActivity. When
            // it applies, it replaces the single choice mode set above.
            if (!mDualPane
                    || !getActivity().getLocalClassName().contains(
                    "library.LockerDetailActivity")) {

                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                myListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode,
                                                          int position, long id, boolean checked) {
                        // Keeps the subtitle count in step with every check or uncheck.
                        setSubtitle(mode);
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode,
                                                       MenuItem item) {
                        // Only the delete item is handled. Its mode is kept so that the
                        // confirmation dialog or MultipleDelete can end the mode afterwards.
                        if (item.getItemId() == R.id.menu_delete) {
                            myActionMode = mode;
                            deleteSelectedItems();
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // The title is a literal; the subtitle starts from the current checked
                        // count.
                        mode.setTitle("Select Videos");
                        setSubtitle(mode);
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.context, menu);
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode,
                                                       Menu menu) {
                        // Returning false tells the framework the menu was not changed.
                        return false;
                    }
                });
            }
        }

        registerForContextMenu(getListView());
        // The progress view stays up until onLoadFinished calls setListShown(true).
        setListShown(false);
        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, LockerDetailFragment.this);

    }

    /**
     * Action mode saved from the delete click; it is finished on "no" or after MultipleDelete
     * completes.
     */
    private ActionMode myActionMode;

    /**
     * Asks for confirmation before a bulk delete, and the dialog cannot be cancelled by back.
     * "Yes" starts MultipleDelete, which is constructed at that moment and so captures the row ids
     * checked at confirmation time. "No" closes the dialog and ends the action mode, clearing the
     * selection.
     */
    private void deleteSelectedItems() {
        Dialog myBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.are_you_sure_title))
                .setMessage(R.string.ays_delete_locker)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                try {
                                    new MultipleDelete()
                                            .executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    getListView()
                                                            .getCheckedItemPositions());
                                } catch (Exception e) {
                                }
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                // Ending the mode clears all checked items.
                                myActionMode.finish();
                            }
                        }).create();

        try {
            myBuilder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows an indeterminate progress dialog. It then queries each captured row id and hands every
     * non-empty cursor to deleteVideo, which launches its own DeleteVideo. onPostExecute therefore
     * runs once all deletes have been started, not when they have finished, then starts a hash
     * refresh and ends the action mode.
     */
    private class MultipleDelete extends
            AsyncTask<SparseBooleanArray, Void, Integer> {

        /**
         * Field initializers run at construction, so the task has to be created on the UI thread
         * while the fragment is attached.
         */
        private final ProgressDialog myProgressDialog = new ProgressDialog(
                getActivity());

        // Row ids of the checked items, read on the UI thread when the task is created.
        private final long[] myCheckedIds = getListView().getCheckedItemIds();

        protected void onPreExecute() {
            myProgressDialog
                    .setMessage(getString(R.string.deleting_videos));
            myProgressDialog.setIndeterminate(true);
            myProgressDialog.setCancelable(false);
            try {
                myProgressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Integer doInBackground(SparseBooleanArray... params) {
            SparseBooleanArray checkedItems = params[0];
            // The positions array is only checked for null; the loop walks the ids captured at
            // construction, so zero ids means zero iterations.
            if (checkedItems != null) {
                for (int i = 0; i < myCheckedIds.length; i++) {
                        // The row _id captured at creation is used in the fetch_swing URI.
                        Cursor myCursor = getActivity()
                                .getContentResolver()
                                .query(Uri
                                                .parse("content://"
                                                        + getActivity()
                                                        .getPackageName()
                                                        + ".library.db/fetch_swing/"
                                                        + myCheckedIds[i]), null,
                                        null, null, null);
                        if (myCursor.getCount() > 0) {
                            deleteVideo(myCursor);
                        }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer param) {
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // The hash refresh starts right after the deletes are launched. Both run on the thread
            // pool, so there is no ordering between them.
            try {
                new UpdateHash_Locker()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
            }

            if (myActionMode != null) {
                myActionMode.finish();
            }
        }
    }

    /**
     * Downloads the locker XML listing for both account ids and stores its String.hashCode under
     * "lockerHash" in preferences. The connect timeout is 3 seconds and the read timeout is 30
     * seconds. Any exception or OutOfMemoryError leaves the previously stored hash in place.
     */
    private class UpdateHash_Locker extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            try {
                URL url = new URL(
                        "https://secure.swinglocker.example/android/xml_locker2.asp?V1GA_AccountID="
                                + Login_String
                                + "&ISA_AccountID=" + Login_String2);

                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(30000);

                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[50];

                // Reads the whole body into memory in 50-byte chunks until read returns -1 at end
                // of stream.
                while (true) {
                    int count = bis.read(buffer, 0, 50);
                    if (count == -1)
                        break;
                    buf.write(buffer, 0, count);
                }

                // Decodes with the platform default charset, so the stored hash depends on that
                // decoding.
                String myXML = new String(buf.toByteArray());

                bis.close();
                is.close();

                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putInt("lockerHash", myXML.hashCode());
                // commit writes synchronously, which is acceptable here because this runs on a
                // worker thread.
                editor.commit();
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            }
            return null;

        }

        protected void onPostExecute(Long result) {

        }
    }

    /**
     * Stored as the row's tag by newView and read back in bindView, which avoids a findViewById
     * call on every bind.
     */
    static class ViewHolder {
        ImageView icon;
        TextView text;
        TextView text2;
        TextView academy;
        TextView swingid;
    }

    /**
     * Sets the action mode subtitle from the checked count: 0 clears it, 1 uses the singular text,
     * and any other count is inserted, so 3 gives "3 videos selected".
     */
    private void setSubtitle(ActionMode mode) {
        final int checkedCount = getListView().getCheckedItemCount();
        switch (checkedCount) {
            case 0:
                mode.setSubtitle(null);
                break;
            case 1:
                mode.setSubtitle("1 video selected");
                break;
            default:
                mode.setSubtitle("" + checkedCount + " videos selected");
                break;
        }
    }

    /**
     * First removes a visible CaptureAudioFragment from the preview pane. It then looks up the row
     * at mSelectedRow, shows a billing prompt for unbilled videos, or passes the video to the
     * host. With the locker fragment in the layout it uses the four-argument callback, passing
     * mSelectedRow in dual pane and null otherwise; without it, the three-argument callback gets
     * SwingID, AcademyID and 0.
     */
    private void preview() {

        try {
            Fragment fragment = (Fragment) getFragmentManager()
                    .findFragmentById(R.id.preview_fragment);
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            if (fragment != null && fragment instanceof CaptureAudioFragment
                    && fragment.isVisible()) {
                transaction.remove(fragment);
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Moves the adapter's cursor to the selected position only to read that row's _id for
            // the fetch_swing query.
            mAdapter.getCursor().moveToPosition(mSelectedRow);
            // loadInBackground runs synchronously on the calling thread here, so this query
            // completes before the code continues.
            Cursor myCursor = new CursorLoader(getActivity(), Uri.parse("content://"
                    + getActivity().getPackageName()
                    + ".library.db/fetch_swing/"
                    + mAdapter.getCursor().getInt(
                    mAdapter.getCursor().getColumnIndexOrThrow("_id"))),
                    null, null, null, null).loadInBackground();
            if (myCursor.getCount() > 0) {
                String myDescription = myCursor.getString(myCursor
                        .getColumnIndexOrThrow("Description"));
                // A description containing "Unbilled" stops the preview. Instead, a dialog offers
                // to open Billing.
                if (myDescription.contains("Unbilled")) {
                    // prompt for billing
                    final Intent marketIntent = new Intent(getActivity(),
                            Billing.class);
                    Dialog billingDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.error))
                            .setPositiveButton(R.string.visit_site,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            startActivity(marketIntent);
                                        }
                                    })
                            .setNegativeButton(R.string.ok, null)
                            .setMessage(getString(R.string.Locker4)).create();
                    try {
                        billingDialog.show();
                    } catch (Exception e) {
                    }
                } else {
                    Fragment myLockerFragment = getFragmentManager()
                            .findFragmentById(R.id.locker_activity_fragment);
                    if (myLockerFragment != null
                            && myLockerFragment.isInLayout()) {
                        if (!mDualPane)
                            videoSelectedListener.onVideoSelected(
                                    statusID,
                                    myCursor.getString(myCursor.getColumnIndexOrThrow("SwingID")),
                                    myCursor.getString(myCursor
                                            .getColumnIndexOrThrow("AcademyID")),
                                    null);
                        else
                            videoSelectedListener.onVideoSelected(
                                    statusID,
                                    myCursor.getString(myCursor.getColumnIndexOrThrow("SwingID")),
                                    myCursor.getString(myCursor
                                            .getColumnIndexOrThrow("AcademyID")),
                                    mSelectedRow);
                    } else {
                        videoSelectedListener.onVideoSelected(myCursor
                                        .getString(myCursor.getColumnIndexOrThrow("SwingID")),
                                myCursor.getString(myCursor
                                        .getColumnIndexOrThrow("AcademyID")),
                                0);
                    }
                }
            }
            myCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers four sort choices whose indexes 0 to 3 become locker_sort; for example, picking the
     * third item stores 2. The choice is copied to the host activity, saved as "Locker_Sort", and
     * applied by restarting loader 0, whose URI ends with the sort index.
     */
    public void sortMe() {
        final CharSequence[] items = {
                getString(R.string.sort_alpha_a),
                getString(R.string.sort_alpha_d),
                getString(R.string.sort_date_a),
                getString(R.string.sort_date_d)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.sort));
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setSingleChoiceItems(items, locker_sort,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        final int item) {
                        dialog.dismiss();
                        locker_sort = item;

                        try {
                            ((LockerDetailActivity) getActivity()).locker_sort = locker_sort;
                        } catch (Exception e) {
                            Log.e("LockerDetailFragment",
                                    "unable to save locker_sort val to activity");
                        }

                        Log.d("V1", "storing sort as " + item);
                        SharedPreferences.Editor editor = app_preferences
                                .edit();
                        editor.putInt("Locker_Sort", item);
                        editor.commit();
                        getLoaderManager().restartLoader(0, null,
                                LockerDetailFragment.this);
                    }
                });
        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    static LockerDetailFragment me;

    @Override
    public void onResume() {
        super.onResume();
        Log.d("V1", "locker detail fragment resume");

        if (Utils.isProApp(getActivity())) {
        	v1gpFlag = true;
        } else {
        	v1gpFlag = application.runV1GolfPlusCheck(Login_String2, "0", "",
                "");
        }
        try {
            locker_sort = app_preferences.getInt("Locker_Sort", 0);
            refreshLoader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    public void onStop() {
        // Takes out any inline button strip so the row is restored before the fragment stops.
        super.onStop();
        removeMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        removeMenu();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position,
                                long id) {

        mSelectedRow = position;
        try {
            ((LockerDetailActivity) getActivity()).selectedRow = position;
        } catch (Exception e) {
        }

        Cursor cursor = new CursorLoader(
                getActivity(),
                Uri.parse("content://"
                        + getActivity().getPackageName()
                        + ".library.db/fetch_swing/"
                        + getListAdapter().getItemId(position)), null, null,
                null, null).loadInBackground();
        if (cursor.getCount() > 0) {
            final String myDate = cursor.getString(cursor
                    .getColumnIndexOrThrow("Date"));
            long now = Calendar.getInstance().getTimeInMillis() / 1000;
            long videoDate = Long.parseLong(myDate);
            Fragment myPreviewFragment = getFragmentManager()
                    .findFragmentById(R.id.preview_fragment);
            if (myPreviewFragment != null && myPreviewFragment.isVisible()) {
                getListView().setItemChecked(position, true);
                preview();
            } else {
                // remove previous menu
                removeMenu();
                final TypedValue typedValue = new TypedValue();
                // Fallback color used when the theme attribute lookup fails. The resulting color
                // is painted on a pressed button as feedback.
                int highlightColor = 0xff96aa39;
                try {
                    getActivity().getTheme().resolveAttribute(
                            android.R.attr.textColorHighlight, typedValue, true);
                    highlightColor = getResources().getColor(
                            typedValue.resourceId);
                } catch (Exception e) {
                }
                final int mBottomBarColor = highlightColor;
                RelativeLayout myView = (RelativeLayout) v
                        .findViewById(R.id.list_item);
                // hide the icon and text
                myView.findViewById(R.id.icony).setVisibility(View.GONE);
                myView.findViewById(R.id.texty).setVisibility(View.GONE);
                // Recorded before the strip is added so that removeMenu can undo both the hidden
                // views and the inserted strip.
                lastView = myView;

                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getLayoutInflater();
                // Inflated with the list as parent only to get layout params. It is attached to
                // the row at the end of this method.
                final HorizontalScrollView myOriginalAdd = (HorizontalScrollView) inflater
                        .inflate(R.layout.locker_item_buttons, l, false);
                LinearLayout myAddLayout = (LinearLayout) myOriginalAdd
                        .findViewById(R.id.locker_item_buttons);

                // always a play, analyze or compare button
                LinearLayout myNoThumb = (LinearLayout) inflater.inflate(
                        R.layout.icon_item, l, false);
                ImageView myIcon = (ImageView) myNoThumb
                        .findViewById(R.id.icon_image);
                TextView myText = (TextView) myNoThumb
                        .findViewById(R.id.icon_text);
                // StatusID "3" labels the primary button "play". Other statuses show "analyze", or
                // "compare" when Compare_FirstSwing holds a non-empty value. The click action is
                // the same in every case.
                if (cursor.getString(
                        cursor.getColumnIndexOrThrow("StatusID")).equals("3")) {
                    myIcon.setBackgroundDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.ic_action_play));
                    myText.setText(getString(R.string.play));
                } else {
                    if (app_preferences.getString("Compare_FirstSwing", "").equals("")) {
                        myIcon.setBackgroundDrawable(getActivity().getResources()
                                .getDrawable(R.drawable.ic_action_analyze));
                        myText.setText(getString(R.string.analyze));
                    } else {
                        myIcon.setBackgroundDrawable(getActivity().getResources()
                                .getDrawable(R.drawable.ic_action_compare));
                        myText.setText(getString(R.string.compare));
                    }
                }
                myNoThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setBackgroundColor(mBottomBarColor);
                        // Hides the list while DownloadEncodedVideo starts; it is shown again when
                        // the next load finishes, such as the restart in onResume.
                        setListShown(false);
                        Cursor sCursor = new CursorLoader(getActivity(),
                                Uri.parse("content://"
                                        + getActivity().getPackageName()
                                        + ".library.db/fetch_swing/"
                                        + getListAdapter().getItemId(mSelectedRow)),
                                null, null, null, null).loadInBackground();
                        if (sCursor.getCount() > 0) {
                            // Passes Path, SwingID, Description, AcademyID and the integer
                            // SwingType read from a fresh query of the selected row.
                            Intent myIntent = new Intent(getActivity(),
                                    DownloadEncodedVideo.class);
                            myIntent.putExtra("Path",
                                    sCursor.getString(sCursor
                                            .getColumnIndexOrThrow("Path")));
                            myIntent.putExtra("SwingID",
                                    sCursor.getString(sCursor
                                            .getColumnIndexOrThrow("SwingID")));
                            myIntent.putExtra("Description",
                                    sCursor.getString(sCursor
                                            .getColumnIndexOrThrow("Description")));
                            myIntent.putExtra("AcademyID",
                                    sCursor.getString(sCursor
                                            .getColumnIndexOrThrow("AcademyID")));
                            myIntent.putExtra("SwingType",
                                    sCursor.getInt(sCursor
                                            .getColumnIndexOrThrow("SwingType")));
                            startActivity(myIntent);
                        }
                        sCursor.close();
                    }
                });
                myAddLayout.addView(myNoThumb);

                LinearLayout myPreview = (LinearLayout) inflater.inflate(
                        R.layout.icon_item, l, false);
                myIcon = (ImageView) myPreview.findViewById(R.id.icon_image);
                myText = (TextView) myPreview.findViewById(R.id.icon_text);
                myIcon.setBackgroundDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.ic_action_preview));
                myText.setText(getString(R.string.preview));
                myPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setBackgroundColor(mBottomBarColor);
                        setListShown(false);
                        preview();
                    }
                });
                myAddLayout.addView(myPreview);
                // Assign appears only outside the pro app and for rows with StatusID "0". It opens
                // Upload with the row's SwingID and AcademyID.
                if (!Utils.isProApp(getActivity())
                        && cursor
                        .getString(
                                cursor.getColumnIndexOrThrow("StatusID"))
                        .equals("0")) {
                    LinearLayout myAssign = (LinearLayout) inflater.inflate(
                            R.layout.icon_item, l, false);
                    myIcon = (ImageView) myAssign
                            .findViewById(R.id.icon_image);
                    myText = (TextView) myAssign.findViewById(R.id.icon_text);
                    myIcon.setBackgroundDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.ic_action_assign));
                    myText.setText(getString(R.string.assign));
                    myAssign.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setBackgroundColor(mBottomBarColor);
                            Cursor sCursor = new CursorLoader(getActivity(),
                                    Uri.parse("content://"
                                            + getActivity().getPackageName()
                                            + ".library.db/fetch_swing/"
                                            + getListAdapter().getItemId(mSelectedRow)),
                                    null, null, null, null).loadInBackground();
                            if (sCursor.getCount() > 0) {
                                Intent myIntent = new Intent(getActivity(),
                                        Upload.class);
                                myIntent.putExtra("SwingID",
                                        sCursor.getString(sCursor
                                                .getColumnIndexOrThrow("SwingID")));
                                myIntent.putExtra("AcademyID",
                                        sCursor.getString(sCursor
                                                .getColumnIndexOrThrow("AcademyID")));
                                startActivity(myIntent);
                            }
                            sCursor.close();
                        }
                    });
                    myAddLayout.addView(myAssign);
                }

                LinearLayout myDelete = (LinearLayout) inflater.inflate(
                        R.layout.icon_item, l, false);
                myIcon = (ImageView) myDelete.findViewById(R.id.icon_image);
                myText = (TextView) myDelete.findViewById(R.id.icon_text);
                myIcon.setBackgroundDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.ic_action_delete));
                myText.setText(getString(R.string.delete));
                myDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setBackgroundColor(mBottomBarColor);
                        // Asks for confirmation of a single delete. "Yes" removes the strip,
                        // refetches the selected row, hands a non-empty cursor to deleteVideo and
                        // starts a hash refresh; "No" just closes the dialog.
                        Dialog myBuilder = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.are_you_sure_title))
                                .setMessage(R.string.ays_delete)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                removeMenu();
                                                Cursor sCursor = new CursorLoader(
                                                        getActivity(),
                                                        Uri.parse("content://"
                                                                + getActivity()
                                                                .getPackageName()
                                                                + ".library.db/fetch_swing/"
                                                                + getListAdapter()
                                                                .getItemId(mSelectedRow)),
                                                        null, null, null, null)
                                                        .loadInBackground();
                                                if (sCursor.getCount() > 0) {
                                                    deleteVideo(sCursor);
                                                }
                                                try {
                                                    new UpdateHash_Locker()
                                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                } catch (Exception e5) {
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                dialog.dismiss();
                                            }
                                        }).create();

                        try {
                            myBuilder.show();
                        } catch (Exception e) {
                        }
                    }
                });

                myAddLayout.addView(myDelete);
                // Share appears only outside the pro app. It sends a plain-text link built from
                // the row's Path through a chooser.
                if (!Utils.isProApp(getActivity())) {
                    LinearLayout mySend = (LinearLayout) inflater.inflate(
                            R.layout.icon_item, l, false);
                    myIcon = (ImageView) mySend
                            .findViewById(R.id.icon_image);
                    myText = (TextView) mySend.findViewById(R.id.icon_text);
                    myIcon.setBackgroundDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.ic_action_share));
                    myText.setText(getString(R.string.share));
                    mySend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setBackgroundColor(mBottomBarColor);
                            Cursor sCursor = new CursorLoader(getActivity(),
                                    Uri.parse("content://"
                                            + getActivity().getPackageName()
                                            + ".library.db/fetch_swing/"
                                            + getListAdapter().getItemId(mSelectedRow)),
                                    null, null, null, null).loadInBackground();
                            if (sCursor.getCount() > 0) {
                                Intent myIntent1 = new Intent(
                                        Intent.ACTION_SEND);
                                myIntent1.addFlags(0x00080000);
                                myIntent1.setType("text/plain");
                                myIntent1.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.view_my_video));
                                myIntent1
                                        .putExtra(
                                                Intent.EXTRA_TEXT,
                                                "https://secure.swinglocker.example/SwingStore/"
                                                        + sCursor
                                                        .getString(sCursor
                                                                .getColumnIndexOrThrow("Path")));
                                startActivity(Intent.createChooser(myIntent1,
                                        getString(R.string.send_options)));
                            }
                            sCursor.close();
                        }

                    });
                    myAddLayout.addView(mySend);

                }
                // Index 1 must match removeMenu, which removes the child at index 1 to take this
                // strip out.
                myView.addView(myOriginalAdd, 1);
            }
        }
        // An empty result skips all of the above and simply closes the cursor.
        cursor.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (query.equals("-78")) {
            if (statusID == null) {
                Cursor myCursor = new CursorLoader(
                        getActivity(),
                        Uri.parse("content://"
                                + getActivity().getPackageName()
                                + ".library.db/fetch_statusids2/" + Login_String
                                + "/" + Login_String2), null, null, null, null)
                        .loadInBackground();
                if (myCursor.getCount() > 0) {
                    statusID = myCursor.getString(myCursor
                            .getColumnIndexOrThrow("StatusID"));
                }
                myCursor.close();
            }

            Log.d("V1",
                    "content://"
                            + getActivity().getPackageName()
                            + ".library.db/fetch_swing_statusid/"
                            + Login_String + "/" + Login_String2 + "/"
                            + statusID + "/" + locker_sort);

            return new CursorLoader(getActivity(), Uri.parse("content://"
                    + getActivity().getPackageName()
                    + ".library.db/fetch_swing_statusid/" + Login_String + "/"
                    + Login_String2 + "/" + statusID + "/" + locker_sort),
                    null, null, null, null);
        } else {
            return new CursorLoader(
                    getActivity(),
                    Uri.parse("content://"
                            + getActivity().getPackageName()
                            + ".library.db/fetch_swing_desc/" + Login_String
                            + "/" + Login_String2 + "/" + query + "/"
                            + locker_sort), null, null, null, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            removeMenu();
            mAdapter.swapCursor(data);
            if (getActivity() instanceof LockerDetailActivity && mDualPane) {
                if (((LockerDetailActivity) getActivity()).selectedPosition != null) {
                    mAdapter.getCursor().moveToPosition(((LockerDetailActivity) getActivity()).selectedPosition);
                    getListView().setItemChecked(((LockerDetailActivity) getActivity()).selectedPosition, true);
                    ((LockerDetailActivity) getActivity()).selectedPosition = null;
                }
            }
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Shared by every adapter instance and replaced each time an EfficientAdapter is constructed.
     */
    private static DrawableBackgroundDownloader downloader;

    /**
     * A non-null status skips the provider lookup in onCreateLoader, which uses this value
     * directly.
     */
    public void updateCursor(String newStatusID) {
        statusID = newStatusID;
        refreshLoader();
    }

    public void refreshLoader() {
        // Restarting discards the old loader and calls onCreateLoader again, so the current
        // statusID, query and locker_sort take effect.
        getLoaderManager().restartLoader(0, null, LockerDetailFragment.this);
    }

    /**
     * Arguments by index are the output file path, SwingID, status and AcademyID. The task fetches
     * text holding a thumbnail URL, decodes the image, and writes it as JPEG at quality 100 to the
     * output path. It uses R.drawable.icon when the download fails or decodes to null. All of this
     * runs only when online; offline, it returns the path unchanged.
     */
    private class CreateThumbnail extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... myParams) {
            if (NetworkConnectionUtils
                    .isOnline(getActivity())) {
                String myNewThumb = null;
                try {
                    URL url = new URL(
                            "https://secure.swinglocker.example/android/thumb_swingid2.asp?AcademyID="
                                    + myParams[3] + "&SwingID="
                                    + myParams[1] + "&Status="
                                    + myParams[2]);
                    InputStream is = url.openConnection().getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is, 1024);
                    ByteArrayOutputStream baf = new ByteArrayOutputStream(1024);
                    byte[] buffer = new byte[50];
                    while (true) {
                        int count = bis.read(buffer, 0, buffer.length);
                        if (count == -1)
                            break;
                        baf.write(buffer, 0, count);
                    }
                    myNewThumb = new String(baf.toByteArray());
                    is.close();
                    bis.close();
                    baf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The response body itself is treated as the image URL, and an empty body skips
                // the image step.
                if (myNewThumb != null && !myNewThumb.equals("")) {
                    URL url = null;
                    try {
                        url = new URL(myNewThumb);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    Bitmap myBitmap = null;

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 1 decodes at full resolution.
                        options.inSampleSize = 1;
                        options.inPurgeable = true;
                        myBitmap = BitmapFactory.decodeStream(
                                url.openStream(), null, options);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        options.inPurgeable = true;
                        myBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.icon, options);
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (myBitmap == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            options.inPurgeable = true;
                            myBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon, options);
                        }
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                new FileOutputStream(new File(myParams[0])));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        myBitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The counter is decremented only on the online path, after the attempt whether or
                // not it succeeded.
                myCounter--;
            }
            return myParams[0];
        }

        protected void onPostExecute(String myParam) {
            // The list reloads once the shared counter has dropped to 1 or below.
            if (myCounter <= 1) {
                try {
                    getLoaderManager().restartLoader(0, null,
                            LockerDetailFragment.this);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Static, so every CreateThumbnail task in the process shares the same count.
     */
    static int myCounter = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            videoSelectedListener = (OnVideoSelectedListener) activity;
            fragmentChangedListener = (OnChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnVideoSelectedListener");
        }
    }

    /**
     * preview() uses the four-argument form when the locker fragment is in the layout and the
     * three-argument form otherwise.
     */
    public interface OnVideoSelectedListener {
        public void onVideoSelected(String theStatusID, String theSwingID,
                                    String theAcademyID, Integer thePosition);

        public void onVideoSelected(String theStatusID, String theSwingID,
                                    Integer thePosition);
    }

    /**
     * Called after a single-video delete reloads the list in dual pane.
     */
    public interface OnChangedListener {
        public void onFragmentChanged();
    }

    /**
     * Restores the icon and text that onListItemClick hid and removes child index 1, the inserted
     * strip. It does nothing when no strip is shown. Because it runs before every new tap, load,
     * scroll, stop and destroy, at most one row carries a strip at a time.
     */
    private void removeMenu() {
        if (lastView != null) {
            lastView.findViewById(R.id.icony).setVisibility(View.VISIBLE);
            lastView.findViewById(R.id.texty).setVisibility(View.VISIBLE);
            lastView.removeViewAt(1);
            lastView = null;
        }
    }
}
