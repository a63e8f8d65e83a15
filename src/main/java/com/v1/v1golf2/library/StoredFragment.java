package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * Lists labels that have stored videos, with a count for each, and reports the chosen label to the
 * host activity.
 */
public class StoredFragment extends ListFragment 
implements LoaderManager.LoaderCallbacks<Cursor> {

	String Login_String = "0", Login_String2 = "0", mCurFilter;
	private V1GolfLib application;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	SimpleCursorAdapter mAdapter;
	Integer organizedID;
	Boolean mDualPane, paidFlag;

	private OnStoredSelectedListener storedSelectedListener;

	// Identifies a particular Loader being used in this component
	static final int STORED_LOADER = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (V1GolfLib) getActivity().getApplication();
		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		paidFlag = app_preferences.getBoolean("PaidFlag", true);
		// The instance is kept across configuration changes, so the adapter and fields survive
		// rotation.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Saved state is read first and the intent is the fallback; getInt gives 0 when the key is
		// missing.
		organizedID = (savedInstanceState == null) ? null : (Integer) savedInstanceState.getSerializable("Organize");
		if (organizedID == null) {
			Bundle extras = getActivity().getIntent().getExtras(); 
			organizedID = (extras != null) ? organizedID = extras.getInt("Organize") : null;
		}

		setEmptyText("No Videos");
		setHasOptionsMenu(true);

		// Find out if this is a tablet view
		Fragment frag = getFragmentManager().findFragmentById(R.id.stored_detail_fragment);
		// Dual pane means the detail fragment is part of this layout, as on a tablet.
		mDualPane = (frag == null || !frag.isInLayout()) ? false : true;

		// Create an empty adapter we will use to display the loaded data.
		// We pass null for the cursor, then update it in onLoadFinished()
		if (mDualPane) {
			mAdapter = new SimpleCursorAdapter(getActivity(),
					R.layout.simple_list_item_activated_1, null,
					new String[] { "OrganizeName", "Count" }, 
					new int[] { android.R.id.text1, R.id.textCount }, 0);
			// Single choice keeps the selected label highlighted beside the detail pane.
			getListView().setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		}
		else {
			mAdapter = new SimpleCursorAdapter(getActivity(),
					R.layout.simple_list_item_1, null,
					new String[] { "OrganizeName", "Count" }, 
					new int[] { R.id.textLabel, R.id.textCount }, 0);
		}    		
		setListAdapter(mAdapter);
		// Row 0 starts out checked, so a later load has a valid position to restore.
		getListView().setItemChecked(0, true);
		registerForContextMenu(getListView());

		// Start out with a progress indicator.
		setListShown(false);

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(STORED_LOADER, null, this);
	}

	public void onResume() {
		super.onResume();
		try {
			// A restart on every resume picks up videos added while away; any failure here is
			// swallowed.
			getLoaderManager().restartLoader(STORED_LOADER, null, this);
		} catch (Exception e) {e.getMessage();}	
	}	    

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	public void refreshLoader()
	{
		getLoaderManager().restartLoader(STORED_LOADER, null, this);
	}

	/**
	 * The filter is stored but never used by onCreateLoader, so restarting only re-runs the same
	 * query.
	 */
	public boolean onQueryTextChange(String newText) {
		// Called when the action bar search text has changed.  Update
		// the search filter, and restart the loader to do a new query
		// with this filter.
		mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;

		getLoaderManager().restartLoader(STORED_LOADER, null, this);

		return true;
	}

	public interface OnStoredSelectedListener {
		public void onStoredSelected(Integer StoredID, String StoredName);
	}

	/**
	 * Labels with a count of 0 do nothing when tapped.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.getCursor().moveToPosition(position);
		// A count of 0 means the label has no videos to open.
		if (mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("Count")) > 0) {
			storedSelectedListener.onStoredSelected(mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("Organize")), mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("OrganizeName")));
			getListView().setItemChecked(position, true);
		}		
	}


	/** {@inheritDoc} */
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		// Create a new CursorLoader with the following query parameters.

		return new CursorLoader(getActivity(), 
				Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_used_labels2"), null, null, null, null);
	}

	/* 			
	 *  Callback that's invoked when the system has created a new Loader and
	 *  that Loader has finished its query. The returned Cursor object (data)
	 *  is the result of the query initiated by the Loader. This method usually
	 *  is called in response to the initLoader() call; the restartLoader()
	 *  method can also force this method to be called.  
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);
		// After a reload, the checked row is re-reported so the detail pane follows any change in
		// the data.
		int currentPosition = getListView().getCheckedItemPosition(); 
		if (currentPosition > 0) {
			// If the list shrank below the old selection, the selection falls back to row 0. For
			// example, with 3 rows and row 5 checked, row 0 is used. That fallback row is then
			// reported only if its count is above 0.
			if (currentPosition >= mAdapter.getCursor().getCount()) {
				currentPosition = 0; 
				getListView().setItemChecked(currentPosition, true);				
			}
			if (mAdapter.getCursor().moveToPosition(currentPosition)
					&& mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("Count")) > 0) {
				storedSelectedListener.onStoredSelected(mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("Organize")), mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndexOrThrow("OrganizeName")));
			}
		}
		else if (currentPosition == 0) {
			getListView().setItemChecked(currentPosition, true);
		}

		if (isResumed()) {
			// The list should now be shown.
			setListShown(true);
		} else {
			// Show the list without animation.
			setListShownNoAnimation(true);
		}
	}

	/** {@inheritDoc} */
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}

	/**
	 * The host must implement the listener; otherwise attaching fails at once with a clear message
	 * rather than later on a click.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			storedSelectedListener = (OnStoredSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnStoredSelectedListener");
		}
	}

}
