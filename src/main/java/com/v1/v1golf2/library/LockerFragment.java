package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.v1.v1golf2.library.tasks.RefreshLockerJsonTask;
import com.v1.v1golf2.library.tasks.RefreshLockerTask;

/**
 * List of locker status groups on the left; a tap reports the group to the host activity, which
 * must implement OnLockerSelectedListener.
 */
public class LockerFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    String statusID;
    Boolean mDualPane;

    SimpleCursorAdapter mAdapter;
    // If non-null, this is the current filter the user has provided.
    String mCurFilter;
    SwipeRefreshLayout pullToRefreshView;
    private FrameLayout viewer = null;
    Boolean dialogFlag = true;
    private V1GolfLib application;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    RefreshLockerTask_Locker SelectLockerTask;
    FragmentManager fm;
    Boolean paidFlag;
    Boolean locker_changed;
    /**
     * Static, so every instance shares the current user IDs; they are used to build the content
     * URIs.
     */
    static String Login_String = "0";
    static String Login_String2 = "0";
    protected static String LOGTAG = "V1Locker";
    private OnLockerSelectedListener lockerSelectedListener;

    // The callback interface that all activities containing this fragment must
    // implement. This mechanism allows activities to be notified of item
    // selections.
    public interface OnLockerSelectedListener
    {
        public void onLockerSelected(String strStatusID, String strTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        application = (V1GolfLib) getActivity().getApplication();
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.editor = app_preferences.edit();
        LockerFragment.Login_String = app_preferences.getString("LoggedInUser", "0");
        LockerFragment.Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        this.paidFlag = app_preferences.getBoolean("PaidFlag", true);
        // The default here is true; onResume reads the same key with a default of false.
        locker_changed = app_preferences.getBoolean("lockerChanged", true);

        //Setting retainInstance as true to avoid loading of fragments again

        setRetainInstance(true);
    }

    public void refreshLoader()
    {
        // Loader id 0 is the status list; restarting it re-runs the query with the current user
        // IDs.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void refreshMe()
    {
        try
        {
            dialogFlag = true;

            // Chooses the JSON refresh task or the older RefreshLockerTask, based on
            // BuildConfig.useJsonApi.
            if(BuildConfig.useJsonApi)
            {
                RefreshLockerJsonTask refreshTask = new RefreshLockerJsonTask(getActivity(),
                        new RefreshLockerJsonTask.RefreshLockerJsonListener()
                        {
                            @Override
                            public void onSuccess(String result)
                            {
                                try
                                {
                                    if(getActivity() != null)
                                    {
                                        // Undoes any orientation lock taken during the refresh,
                                        // but only while still attached.
                                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                    }
                                    pullToRefreshView.setRefreshing(false);
                                    getLoaderManager().restartLoader(0, null, LockerFragment.this);
                                    if(mDualPane)
                                    {
                                        ((LockerActivity) getActivity()).onFragmentChanged();
                                        // In two-pane mode, after a refresh, row 1 is checked
                                        // again.
                                        getListView().setItemChecked(1, true);
                                    }
                                }
                                catch(Exception e)
                                {
                                    Log.e(LOGTAG, e.getMessage());
                                }
                            }
                        });
                // we now need to initiate a request to refresh the data
                refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                // Kept in a field so onStop can cancel it; the JSON task is not kept.
                SelectLockerTask = new RefreshLockerTask_Locker(getActivity());
                // we now need to initiate a request to refresh the data
                SelectLockerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch(Exception e)
        {
            // ignore because progress must have been closed
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(SelectLockerTask != null)
        {
            // If the older refresh is stopped midway, the marked swing rows are updated and then
            // deleted through the provider.
            SelectLockerTask.cancel(true);

            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swings_mark/" + Login_String + "/" + Login_String2), null, null, null);
            getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_swings_mark/"), null, null);

        }
    }

    public class RefreshLockerTask_Locker extends RefreshLockerTask
    {
        public RefreshLockerTask_Locker(Activity theContext)
        {
            super(theContext);
        }

        @Override
        protected void onPostExecute(final String result)
        {
            super.onPostExecute(result);

            try
            {
                if(getActivity() != null)
                {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                pullToRefreshView.setRefreshing(false);
                getLoaderManager().restartLoader(0, null, LockerFragment.this);
                Log.d(LOGTAG, "pull to refresh - dualpane=" + mDualPane);
                if(mDualPane)
                {
                    ((LockerActivity) getActivity()).onFragmentChanged();
                    getListView().setItemChecked(1, true);
                }
                // Cleared only on success, so a task that has finished keeps onStop from running
                // the cleanup again.
                SelectLockerTask = null;
            }
            catch(Exception e)
            {
                Log.e(LOGTAG, e.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        viewer = (FrameLayout) inflater.inflate(R.layout.list_view3, container, false);
        return viewer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Looked up on the activity, not the fragment view, so the layout must hold this id.
        pullToRefreshView = (SwipeRefreshLayout) getActivity().findViewById(R.id.pull_to_refresh_listview);
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshMe();
            }
        });

        // see if a status has been passed to us
        statusID = null;
        if(savedInstanceState == null)
        {
            statusID = null;
        }
        else
        {
            statusID = (String) savedInstanceState.getSerializable("StatusID");
        }
        if(statusID == null)
        {
            Bundle extras = getActivity().getIntent().getExtras();
            statusID = (extras == null) ? null : extras.getString("StatusID");
        }

        // make the list selectable
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setSelector(android.R.color.holo_blue_dark);

        // see if we're in dual pane mode
        mDualPane = false;
        // The detail fragment being declared in the same layout means a tablet two-pane layout.
        Fragment detail = getFragmentManager().findFragmentById(R.id.locker_detail_fragment);
        if(detail != null && detail.isInLayout())
        {
            mDualPane = true;
            Log.d(LOGTAG, "dual pane mode");
            // on the tablet we want to see the # videos in the filter
            if(Build.VERSION.SDK_INT >= 11)
            {
                mAdapter = new SimpleCursorAdapter(getActivity(),
                        R.layout.simple_list_item_activated_1, null,
                        new String[] { "StatusIDName", "Count" }, new int[] { android.R.id.text1, R.id.textView10 }, 0);
            }
            else
            {
                mAdapter = new SimpleCursorAdapter(getActivity(),
                        // Use a template that displays a text view
                        android.R.layout.simple_list_item_checked,
                        null, new String[] { "StatusIDHeader" }, new int[] { android.R.id.text1 }, 0);
            }
        }
        else
        {
            String[] sFrom = new String[] { "StatusIDName", "Count" };
            mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.simple_list_item_1, null, sFrom, new int[] {
                    R.id.textLabel, R.id.textCount }, 0);
        }

        setListAdapter(mAdapter);

        // Row 1 is preselected before any cursor loads.
        getListView().setItemChecked(1, true);

        registerForContextMenu(getListView());
        // make an asynchronous query
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Rows with a Count of 0 are ignored. The cursor's current position is read as is, without
        // moving to the clicked position first.
        if(mAdapter.getCursor().getCount() > 0
                && mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("Count")) > 0)
        {

            // Notify the parent activity of selected item
            lockerSelectedListener.onLockerSelected(mAdapter.getCursor().getString(
                    mAdapter.getCursor().getColumnIndexOrThrow("StatusID")), mAdapter.getCursor()
                    .getString(mAdapter.getCursor().getColumnIndexOrThrow("StatusIDName")));

            // Set the item as checked to be highlighted when in dual-pane mode
            getListView().setItemChecked(position, true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // make an asynchronous query
        try
        {
            // A restart, not init, so data changed elsewhere shows up when the screen returns.
            getLoaderManager().restartLoader(0, null, this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        LockerFragment.Login_String = app_preferences.getString("LoggedInUser", "0");
        LockerFragment.Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        this.paidFlag = app_preferences.getBoolean("PaidFlag", true);
        locker_changed = app_preferences.getBoolean("lockerChanged", false);

        // check that have videos - if not then go off and get them
        CursorLoader loader1;
        int icountall = 0;
        loader1 = new CursorLoader(getActivity(),
                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_all_video/" + Login_String
                        + "/" + Login_String2), null, null, null, null);
        // Runs the query on the calling thread, which here is the main thread.
        final Cursor cursorall = loader1.loadInBackground();
        if(cursorall != null)
        {
            icountall = cursorall.getCount();

            cursorall.close();
        }
        // Runs a full refresh when another screen has flagged the locker as changed, or when the
        // user has no videos yet; the flag is cleared first so the refresh runs once.
        if(locker_changed || (icountall == 0))
        {
            try
            {
                locker_changed = false;

                this.editor.putBoolean("lockerChanged", locker_changed);
                // commit() writes to disk synchronously, unlike apply().
                this.editor.commit();

                // refresh when back in this task
                dialogFlag = true;
                refreshMe();
            }
            catch(Exception e)
            {
                // ignore
            }
        }
        else
        {
            // start the service that does the uploads
            if(Build.VERSION.SDK_INT < 8)
            {
                // get Preferences
                final boolean value = app_preferences.getBoolean("notify", true);
                if(value)
                {
                    Intent mServiceIntent = new Intent(getActivity(), NotifyingService.class);
                    getActivity().startService(mServiceIntent);
                }
            }  // end start service to do uploads
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        CursorLoader loader;

        // STATUSID - LIST on left of screen

        loader = new CursorLoader(getActivity(),
                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_statusids2/"
                        + Login_String + "/" + Login_String2), null, null, null, null);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);

        // then call setItemChecked
        int checkPosition = getListView().getCheckedItemPosition();

        // Recovers the checked row after new data: past the end falls back to 0, and a row with
        // zero count is not rechecked.
        if(checkPosition > 0)
        {
            if(checkPosition >= mAdapter.getCursor().getCount())
            {
                // when deleting the last item in the list we set the selected position to start (0)
                checkPosition = 0;
                getListView().setItemChecked(checkPosition, true);
            }
            if(mAdapter.getCursor().moveToPosition(checkPosition))
            {
                if(mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("Count")) > 0)
                {
                    getListView().setItemChecked(checkPosition, true);
                }
            }
        }
        else if(checkPosition == 0)
        {
            getListView().setItemChecked(checkPosition, true);
        }


        // hide the progress and show the list
        LinearLayout progressContainer = (LinearLayout) viewer.findViewById(R.id.progressContainer);
        // The progress view is hidden only after the first load finishes.
        RelativeLayout mainContainer = (RelativeLayout) viewer.findViewById(R.id.tab_layout);
        progressContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // this makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            // Fails early when the host activity is the wrong type, not later on a tap.
            lockerSelectedListener = (OnLockerSelectedListener) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnLockerSelectedListener");
        }
    }
}
