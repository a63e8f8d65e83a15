/*
 * Shows the stored swing videos of one folder as a loader-backed list and lets the user open,
 * preview, share, trim, upload or delete each one. The loader's query URI is built from the folder
 * id and the saved sort index. onLoadFinished hands the cursor to the static EfficientAdapter,
 * which labels each row and fetches or generates its thumbnail. Tapping a row either previews it,
 * when a preview pane is visible, or swaps the row's icon and text for a horizontal strip of
 * action buttons whose handlers re-read the row by mSelectedRow. Multi-select deletion runs
 * through the contextual action bar and MultipleDelete, and both delete paths share deleteVideo.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * List fragment class for displaying all video cursors
 */
public class StoredDetailFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Default shared preferences for the activity; onListItemClick reassigns it to the same
	 * default preferences before reading the capture save location.
	 */
	SharedPreferences app_preferences;
	/**
	 * Row position taken from saved state or the launching intent. onLoadFinished reads the host
	 * activity's own selectedPosition field, not this one.
	 */
	Integer selectedPosition = null;
	/**
	 * Set by onQueryTextChange to the search text, or to null when the text is empty.
	 */
	String mCurFilter;
	/**
	 * True when either the stored list or the preview fragment is declared in the layout. It
	 * decides single-choice mode, the restored selection and whether an empty list closes the
	 * activity.
	 */
	boolean mDualPane;
	EfficientAdapter mAdapter;
	/**
	 * Logged-in user ids read from preferences, with "0" as the default when absent. The
	 * upload/assign button appears only if at least one of them differs from "0".
	 */
	String Login_String = "0";
	String Login_String2 = "0";
	/**
	 * Position of the last tapped row. Every button handler and preview() resolve their row
	 * through it, because the cursor used during the click is closed once the strip is built.
	 */
	private int mSelectedRow = 0;
	/**
	 * Contextual action mode captured when delete is chosen, so the confirm dialog's No button and
	 * MultipleDelete can finish it later.
	 */
	private ActionMode myActionMode;
	/**
	 * Shared by the static adapter and by onPause's Reset call. The adapter constructor replaces
	 * the instance made in onCreate, because onActivityCreated builds the adapter after onCreate
	 * has run.
	 */
	private static DrawableBackgroundDownloader drawableDownloader;
	/**
	 * Keep track of organization IDs
	 */
	Integer organizedID;
	/**
	 * Read with a default of true. The delete button is hidden only for swing type 10 rows while
	 * this is false.
	 */
	Boolean paidFlag;
	private V1GolfLib application;
	/**
	 * Index of the chosen sort option, 0 to 3, in the order of sortMe's items; it is appended to
	 * the loader URI.
	 */
	private int stored_sort;
	private boolean teachMode = false;
	/**
	 * Row layout currently showing the button strip at child index 1, or null. removeMenu depends
	 * on this pairing holding.
	 */
	private RelativeLayout lastView;
	// static so that the static adapter can reach the current activity
	static StoredDetailFragment me;

	/**
	 * Loads preferences and the folder id before any view exists. organizedID comes from saved
	 * state, else from the intent's Organize extra, else 1 when there are no extras. Bundle.getInt
	 * gives 0 for a missing key, and onCreateLoader treats 0 and 1 the same way, as the unfiled
	 * query.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;

		// Apply globals
		application = (V1GolfLib) getActivity().getApplication();
		app_preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		paidFlag = app_preferences.getBoolean("PaidFlag", true);
		stored_sort = app_preferences.getInt("Stored_Sort", 0);
		teachMode = app_preferences.getBoolean("teachmode", false);
		drawableDownloader = new DrawableBackgroundDownloader();

		organizedID = (savedInstanceState == null) ? null
				: (Integer) savedInstanceState.getSerializable("Organize");
		if (organizedID == null) {
			Bundle extras = getActivity().getIntent().getExtras();
			organizedID = extras != null ? extras.getInt("Organize") : 1;
		}

		selectedPosition = (savedInstanceState == null) ? null
				: (Integer) savedInstanceState.getSerializable("selectedPosition");
		// Because getInt returns 0 for a missing key, any intent with extras yields a position.
		// Null remains only when there is no saved state and no extras.
		if (selectedPosition == null) {
			Bundle extras = getActivity().getIntent().getExtras();
			selectedPosition = extras != null ? extras.getInt("selectedPosition") : null;
		}
		
		// To retain members on rotation
		setRetainInstance(true);
	}
	
	/** Removes the attached menu from the previously selected view*/
	private void removeMenu() {
		// Undoes onListItemClick's changes in reverse: it shows the icon and texts again and
		// removes the strip inserted at index 1. It then clears lastView, so a second call does
		// nothing.
		if (lastView != null) {			
			lastView.findViewById(R.id.icon2).setVisibility(View.VISIBLE);
			lastView.findViewById(R.id.texts).setVisibility(View.VISIBLE);
			lastView.removeViewAt(1);
			lastView = null;
		}
	}

	/**
	 * Sets up the list once the activity exists. It detects a dual-pane layout, attaches the
	 * adapter with no cursor and enables modal multi-select. It then starts loader 0, whose
	 * callbacks fill the list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_videos));

		setHasOptionsMenu(true);
		
		// Mirrors the sort index into the host activity. A host of any other type lands in the
		// catch block, which only logs.
		try {
			((StoredDetailActivity) getActivity()).stored_sort = this.stored_sort;
		} catch (Exception e) {
			Log.e("StoredDetailFragment","unable to save stored_sort val to activity"); 
		}

		Fragment theFirst = getFragmentManager().findFragmentById(
				R.id.stored_activity_fragment);
		Fragment theSecond = getFragmentManager().findFragmentById(
				R.id.preview_fragment);
		// isInLayout is true only for fragments declared in the layout XML, so fragments added in
		// code do not count toward dual pane.
		mDualPane = (theFirst != null && theFirst.isInLayout())
				|| (theSecond != null && theSecond.isInLayout());

		if (mDualPane) {
			// If in dual pane, display the item as selected item will not be displayed otherwise
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// Starts with a null cursor. FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch for
		// changes on whichever cursor it holds later.
		mAdapter = new EfficientAdapter(getActivity(), null,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		setListAdapter(mAdapter);
		
		final ListView listView = getListView();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The strip is attached to one row view. Dropping it as soon as a touch scroll
				// begins keeps it from staying on a recycled view that scrolls into place as
				// another row.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					removeMenu();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		// Modal multi-select is skipped below API 11 and in dual pane inside StoredDetailActivity.
		// In that case the single-choice mode set above stays in force to mark the previewed row.
		if (Build.VERSION.SDK_INT >= 11
				&& (!mDualPane || !getActivity().getLocalClassName().contains("library.StoredDetailActivity"))) {
			// Set a listener that will fire when the user selects one or more
			// items
			listView.setChoiceMode(
					AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				@Override
				public void onItemCheckedStateChanged(ActionMode mode,
						int position, long id, boolean checked) {
					// Update the selection count in the CAB
					try {
						// Exceptions from the subtitle update are swallowed so that a
						// checked-state change never breaks the action mode.
						setSubtitle(mode);
					} catch (Exception e) {
					}
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {
					// Respond to clicks on the actions in the CAB
					if (item.getItemId() == R.id.menu_delete) {
						// Keeps the mode so the confirm dialog or MultipleDelete can close it
						// later. Returning true marks the click as handled.
						myActionMode = mode;
						deleteSelectedItems();
						return true;
					}
					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// Inflate the menu for the CAB
					mode.setTitle("Select Videos");
					try {
						setSubtitle(mode);	
					} catch (Exception e) {
					}			
					MenuInflater inflater = mode.getMenuInflater();
					// Returning true lets the action mode start with the inflated menu.
					inflater.inflate(R.menu.context, menu);
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Nothing changes after creation, so returning false tells the framework the
					// menu needs no update.
					return false;
				}
			});
		}
		
		registerForContextMenu(this.getListView());
		// Start out with a progress indicator.
		setListShown(false);
		
		// Loader id 0 is the only loader this fragment uses. Every restartLoader call elsewhere
		// reuses it so that onCreateLoader rebuilds the query.
		getLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Looks up one swing by row id and opens either the analyze screen or the trim screen for it.
	 * A newTrim preference of "2" goes straight to AnalyzeActivity with TrimFlag 1. Any other
	 * value, including the "0" default, opens TrimVideo. The query runs synchronously on the
	 * calling thread through loadInBackground, and an empty result starts nothing.
	 */
	private void doTrim(long theRow) {
		String newTrim = app_preferences.getString("newTrim", "0");
		Uri swingUri = Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swing/" + theRow);
		CursorLoader cl;
		Cursor mCursor;
		cl = new CursorLoader(getActivity(), swingUri, null, null, null, null);
		mCursor = cl.loadInBackground();
		if (mCursor.getCount()>0) {				
			String updateString = mCursor.getString(mCursor.getColumnIndexOrThrow("Path"));
			int myOrientation = mCursor.getInt(mCursor.getColumnIndexOrThrow("Orientation"));			
			if (newTrim.equals("2")) {
				// Jump right into the analyze screen
				Intent intent3 = new Intent(getActivity(), AnalyzeActivity.class);
				intent3.putExtra("Encoded_Path", updateString);
				intent3.putExtra("swing_type", mCursor.getInt(mCursor.getColumnIndexOrThrow("SwingType")));
				intent3.putExtra("TrimFlag", 1);
				intent3.putExtra("TrimOrientation", myOrientation);
				intent3.putExtra("desc", mCursor.getString(mCursor.getColumnIndexOrThrow("Description")));
				startActivity(intent3);
			} else {
				Intent intent2 = new Intent(getActivity(), TrimVideo.class);
				intent2.putExtra("swing_type",mCursor.getInt(mCursor.getColumnIndexOrThrow("SwingType")));
				intent2.putExtra("Encoded_Path", updateString);
				intent2.putExtra("desc", mCursor.getString(mCursor.getColumnIndexOrThrow("Description")));
				intent2.putExtra("fromCapture", false);
				// Orientation values 4 and 8 are passed on as two separate extras; other values
				// add neither.
				if (myOrientation == 4) {
					intent2.putExtra("flipFlag", true);
				}
				if (myOrientation == 8) {
					intent2.putExtra("rotationHint", true);
				} 
				startActivity(intent2);
			}		
		}	
		mCursor.close();
	}
	
	/**
	 * Returns the _ID of the first external-storage video row whose path matches filePath. Because
	 * filePath is used as the LIKE pattern, any % or _ characters in it act as wildcards.
	 */
	private long getVideoIdFromFilePath(String filePath,
	        ContentResolver contentResolver) {

	    long videoId;
	    Log.d("V1", "Loading file " + filePath);

	    // MediaStore.Video.Media.DATA is the absolute path to the file
	    Uri videosUri = MediaStore.Video.Media.getContentUri("external");
	    Log.d("V1", "videosUri = " + videosUri.toString());

	    String[] projection = { MediaStore.Video.Media._ID };
	    String selection = MediaStore.Video.Media.DATA + " LIKE ?";
	       String[] selectionArgs = { filePath };
	    String sortOrder = null;

	    Cursor cursor = contentResolver .query(videosUri, projection,
	            selection, selectionArgs, sortOrder);
	    cursor.moveToFirst();
	    videoId = cursor.getLong(cursor.getColumnIndex(projection[0]));
	    Log.d("V1", "Video ID is " +  videoId);
	    cursor.close();

	    return videoId;
	}	

	/**
	 * Asks for confirmation before deleting every checked row. Yes starts MultipleDelete on the
	 * thread-pool executor, so it can run alongside other AsyncTasks. No dismisses the dialog and
	 * ends the action mode, leaving the rows unchanged. The dialog is not cancelable, so it must
	 * be answered with a button.
	 */
	private void deleteSelectedItems() {			
		Dialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.are_you_sure_title))
		.setMessage(R.string.ays_delete)
		.setCancelable(false)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				try {
					// MultipleDelete's field initializers run here, on the UI thread, capturing
					// the checked row ids before anything runs in the background.
					new MultipleDelete().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getListView().getCheckedItemPositions());   
				} catch (Exception e) {

				}								
			}
		})
		.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel the action menu
				myActionMode.finish();
			}
		}).create();
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the checked count in the action bar. A count of 0 clears the subtitle, 1 gives the
	 * singular text, and 3 gives "3 videos selected".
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
	 * Offers four sort orders in a single-choice dialog, with the current stored_sort preselected.
	 * Choosing one stores its index, mirrors it to the host, saves it under Stored_Sort and
	 * restarts the loader. For example, picking the third item sets stored_sort to 2, which makes
	 * onCreateLoader use a non-desc URI.
	 */
	public void sortMe() {
		final CharSequence[] items = { (String) getString(R.string.sort_alpha_a),
				(String) getString(R.string.sort_alpha_d),
				(String) getString(R.string.sort_date_a),
				(String) getString(R.string.sort_date_d), };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle((String) getString(R.string.sort));
		builder.setNegativeButton((String) getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setSingleChoiceItems(items, stored_sort,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				stored_sort = item;
				try {
					((StoredDetailActivity) getActivity()).stored_sort = StoredDetailFragment.this.stored_sort;
				} catch (Exception e) {
					Log.e("StoredDetailFragment","unable to save stored_sort val to activity"); 
				}
				SharedPreferences.Editor spe = app_preferences.edit();
				spe.putInt("Stored_Sort", item);
				// commit writes synchronously, so the value is stored before the loader restarts
				// and before onResume or the next onCreate read it back.
				spe.commit();
				getLoaderManager().restartLoader(0, null, StoredDetailFragment.this);
			}
		});
		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Rereads the sort and login values, which other screens may have changed, and then reloads
	 * the list. The new login values are used by the upload button check on later taps. Any
	 * failure here is swallowed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			stored_sort = app_preferences.getInt("Stored_Sort", 0);
			Login_String = app_preferences.getString("LoggedInUser", "0");
			Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
			refreshLoader();
		} catch (Exception e) {		
		}
	}

	/**
	 * Calls Reset on the shared thumbnail downloader whenever the fragment pauses; bindView loads
	 * through the same instance again later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
		if (drawableDownloader!=null) {
			drawableDownloader.Reset();
		}		
	}
	
	/**
	 * The strip must not outlive the visible screen, so it is removed on stop and again on
	 * destroy. The second call to removeMenu does nothing.
	 */
	@Override
	public void onStop() {
		super.onStop();
		removeMenu();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
		removeMenu();
	}

	/**
	 * Stores the text, or null when it is empty, and restarts loader 0 so that a fresh query runs.
	 */
	public boolean onQueryTextChange(String newText) {
		// Update the search filter, and restart the loader to do a new query
		// with this filter.
		mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
		getLoaderManager().restartLoader(0, null, this);
		return true;
	}

	/**
	 * Handles a row tap in one of two ways. If the preview fragment is visible, the row is shown
	 * there through preview(). Otherwise the row's icon and texts are hidden, and a horizontal
	 * strip of action buttons is inserted at child index 1 and remembered in lastView for
	 * removeMenu. Which buttons appear depends on SwingType, StatusID, file presence, login, app
	 * build and paidFlag. The row cursor is closed at the end, so each button handler queries the
	 * row again by mSelectedRow.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mSelectedRow = position;
		try {
			// Save for orientation changes
			((StoredDetailActivity) getActivity()).selectedRow = position;
		} catch (Exception e) {
		}
		
		// A swing type equal to the label count plus one counts as playable below; with 5 labels,
		// that is type 6.
		int subLength = getResources().getStringArray(R.array.labels).length + 1;

		CursorLoader cl2;
		Cursor mCursor;
		Uri secondUri;
		secondUri = Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swing/"
				+ getListAdapter().getItemId(position));
		cl2 = new CursorLoader(getActivity(), secondUri, null, null, null, null);
		mCursor = cl2.loadInBackground();
		// An empty result, for example a row removed since the list loaded, leaves the list
		// untouched.
		if (mCursor.getCount() > 0) {
			Fragment theResultsFragment2 = getFragmentManager()
					.findFragmentById(R.id.preview_fragment);
			if (theResultsFragment2 != null
					&& theResultsFragment2.isVisible()) {
				preview();
			} else {
				// Only one row may carry a strip at a time, so any earlier strip is removed before
				// this row is changed.
				removeMenu();
				// Fallback colour for tapped buttons, used when the theme's highlight attribute
				// cannot be resolved.
				int mBottomBarColor = 0xff96aa39;
				try { // try to obtain the highlight color
					TypedValue typedValue = new TypedValue();
					android.content.res.Resources.Theme theme = getActivity().getTheme();
					theme.resolveAttribute(
							android.R.attr.textColorHighlight, 
							typedValue, true);
					// resource color: typedValue.resourceId
					mBottomBarColor = getResources().getColor(typedValue.resourceId);  
				} catch (Exception e) {
					// default back to olive if anything fails
				}	
				RelativeLayout myLayout = (RelativeLayout) v.findViewById(R.id.list_item);
				myLayout.findViewById(R.id.icon2).setVisibility(View.GONE);
				myLayout.findViewById(R.id.texts).setVisibility(View.GONE);
				lastView = myLayout;
										
				HorizontalScrollView hsv = (HorizontalScrollView) getActivity().getLayoutInflater().inflate(R.layout.locker_item_buttons, l, false);				
				LinearLayout linearLayout = (LinearLayout) hsv.findViewById(R.id.locker_item_buttons);
				
				/*
				 * Start inflating buttons 
				 */
				LinearLayout linearLayout2 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.icon_item, l, false);
				ImageView imageView =(ImageView) linearLayout2.findViewById(R.id.icon_image);
				// The first button's icon is tinted by multiplying it with opaque red.
				imageView.setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY); 				
				TextView txt = (TextView) linearLayout2.findViewById(R.id.icon_text);
				// Two candidate locations for the video file: the path resolved by StorageManager,
				// and the stored path prefixed with the capture_save_location preference. The trim
				// button appears if either file exists.
				final String filePath = StorageManager.getProperFilePath((mCursor.getString(mCursor
						.getColumnIndexOrThrow("Path"))));
				
				app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final String key_location = "capture_save_location";
				String saveLocation = app_preferences.getString(key_location, "");
				final String otherFilePath = saveLocation + (mCursor.getString(mCursor
						.getColumnIndexOrThrow("Path")));
				int mySwingType = mCursor.getInt(mCursor.getColumnIndexOrThrow("SwingType"));
				// Types 4 and 15, the computed subLength type, and type 9 with StatusID "3" get
				// the Play label. All others get Analyze, or Compare when Compare_FirstSwing holds
				// a value.
				if (mySwingType == subLength
						|| mySwingType == 4 
						|| (mySwingType == 15)
						|| (mySwingType == 9 && mCursor.getString(
								mCursor.getColumnIndexOrThrow("StatusID")).equals("3"))) {
					txt.setText(getString(R.string.play));
					imageView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_play));				
				} else {	
					if (app_preferences.getString("Compare_FirstSwing", "").equals("")) {
						imageView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_analyze));
						txt.setText(getString(R.string.analyze));
					} else {
						imageView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_compare));
						txt.setText(getString(R.string.compare));
					}		
				}			
				// mBottomBarColor is reassigned inside the try above, so it is not effectively
				// final. Each listener therefore captures a final copy, and the same is done for
				// every button below.
				final int mBottomBarColor2 = mBottomBarColor;
				linearLayout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setBackgroundColor(mBottomBarColor2);										
						CursorLoader cl;
						Cursor mCursor;
						Uri secondUri;
						// Reads the row again by mSelectedRow, because the click's cursor is
						// closed at the end of onListItemClick, before any button can be tapped.
						secondUri = Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swing/" + getListAdapter().getItemId(mSelectedRow));
						cl = new CursorLoader(getActivity(), secondUri, null, null, null, null);
						mCursor = cl.loadInBackground();
						if (mCursor.getCount() > 0) {	
							int mySwingType = mCursor.getInt(mCursor.getColumnIndexOrThrow("SwingType"));
							String updateString = StorageManager.getMoviePath((mCursor.getString(mCursor.getColumnIndexOrThrow("Path"))));
							Intent intent3;
							Boolean teachMode = app_preferences.getBoolean("teachmode", false);
							final int myOrientation = mCursor.getInt(mCursor.getColumnIndexOrThrow("Orientation")); 
							// Local captures without an MP4 are offered for trimming first
							final File mTestFile = new File(updateString.substring(0, updateString.length()-3) + "mp4");
							// Opens DownloadEncodedVideo when an mp4 sibling exists, when teach
							// mode is on and the type is not 7, or when the type is neither 7 nor
							// 2. The trim dialog therefore appears only for type 7 without an mp4,
							// and for type 2 without an mp4 while teach mode is off. For a path
							// ending in "clip.3gp", the sibling checked is "clip.mp4".
							if ((mTestFile.exists() 
									|| (teachMode && mySwingType!=7))
									|| (mySwingType!=7 
										&& mySwingType!=2)) {
								// Hides the list behind the progress indicator while the next
								// screen starts; onLoadFinished shows it again after the next
								// load.
								setListShown(false);
								intent3 = new Intent(getActivity(), DownloadEncodedVideo.class);
								intent3.putExtra("Path", mCursor.getString(mCursor.getColumnIndexOrThrow("Path")));
								intent3.putExtra("Date", mCursor.getString(mCursor.getColumnIndexOrThrow("Date")));
								intent3.putExtra("SwingID", mCursor.getString(mCursor.getColumnIndexOrThrow("SwingID")));
								intent3.putExtra("Description", mCursor.getString(mCursor.getColumnIndexOrThrow("Description")));
								intent3.putExtra("AcademyID", mCursor.getString(mCursor.getColumnIndexOrThrow("AcademyID")));
								intent3.putExtra("SwingType", mCursor.getInt(mCursor.getColumnIndexOrThrow("SwingType")));
								intent3.putExtra("StudentID", mCursor.getString(mCursor.getColumnIndexOrThrow("StudentID")));
								// Every branch here sends the stored Orientation value unchanged.
								if (mTestFile.exists()) {											
									if (myOrientation!=0) {
										intent3.putExtra("Orientation", myOrientation);
									} else {
										intent3.putExtra("Orientation", 0);
									}		
								} else {
									intent3.putExtra("Orientation", myOrientation);
								}
								startActivity(intent3);										
							} else {
								Dialog dialog = new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.trim_dialog_title))
								.setMessage(R.string.trim_dialog_msg)
								.setCancelable(false)
								.setPositiveButton(R.string.trim_now, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// The row is resolved by mSelectedRow at the moment the
										// trim button is pressed.
										doTrim(getListAdapter().getItemId(mSelectedRow));
									}
								})
								.setNegativeButton(R.string.trim_later, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Declining removes the strip and makes sure the list is
										// shown.
										removeMenu();
										setListShown(true);		
									}
								}).create();
								try {
									dialog.show();
								} catch (Exception e) {

								}
							}
						}
						mCursor.close();										
					}
				});
				
				linearLayout.addView(linearLayout2);	
				
				/*
				 * Preview button
				 */
				LinearLayout linearLayout12 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.icon_item, l, false);
				ImageView imageView2 =(ImageView) linearLayout12.findViewById(R.id.icon_image);									
				TextView txt2 = (TextView) linearLayout12.findViewById(R.id.icon_text);
				txt2.setText(getString(R.string.preview));
				imageView2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_preview));
				final int mBottomBarColor4 = mBottomBarColor;
				linearLayout12.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setBackgroundColor(mBottomBarColor4);										
						// Hides the list while the preview host takes over, then previews the row
						// at mSelectedRow.
						setListShown(false);
						preview();													
					}
				});
				linearLayout.addView(linearLayout12);

				/*
				 * Share button
				 */
				if (mySwingType == 9) {
					LinearLayout linearLayout14 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.icon_item, l, false);
					ImageView imageView4 =(ImageView) linearLayout14.findViewById(R.id.icon_image);
					TextView txt4 = (TextView) linearLayout14.findViewById(R.id.icon_text);
					txt4.setText(getString(R.string.share));
					imageView4.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_share));
					final int mBottomBarColor6 = mBottomBarColor;
					linearLayout14.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setBackgroundColor(mBottomBarColor6);										
							CursorLoader cl;
							Cursor mCursor;
							Uri secondUri;
							secondUri = Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swing/"
									+ getListAdapter().getItemId(mSelectedRow));
							cl = new CursorLoader(getActivity(), secondUri, null, null, null, null);
							mCursor = cl.loadInBackground();
							if (mCursor.getCount() > 0) {
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the chosen target from
								// this task when the task is reset from the launcher.
								shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.view_my_video));
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,"https://www.swingvault.example/SwingStore/" + mCursor
										.getString(mCursor.getColumnIndexOrThrow("Path")));
								startActivity(Intent.createChooser(shareIntent, getString(R.string.send_options)));
							}
							mCursor.close();
						}
					});
					linearLayout.addView(linearLayout14);
				}
				
				/*
				 * Trim button
				 */
				if ((mySwingType == 7||mySwingType==2)
						&&(new File(filePath).exists()
								||new File(otherFilePath).exists())) {
					LinearLayout linearLayout3 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.icon_item, l, false);
					ImageView imageView3 =(ImageView) linearLayout3.findViewById(R.id.icon_image);
					TextView txt3 = (TextView) linearLayout3.findViewById(R.id.icon_text);
					txt3.setText(getString(R.string.trim));
					imageView3.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_trim));
					final int mBottomBarColor3 = mBottomBarColor;
					linearLayout3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setBackgroundColor(mBottomBarColor3);										
							doTrim(getListAdapter().getItemId(mSelectedRow));								
						}
					});
					linearLayout.addView(linearLayout3);
				}								

				/*
				 *  Upload/Assign button
				 */
				if ( (!Login_String.equals("0") || !Login_String2.equals("0"))
						&& ((mySwingType == 7) || (mySwingType == 2) || 
								( (!Utils.isProApp(getActivity())) && (mySwingType == 9) && (mCursor
										.getString(mCursor.getColumnIndexOrThrow("StatusID")).equals("0"))))) {
					LinearLayout linearLayout7 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.icon_item, l, false);
					ImageView imageView7 =(ImageView) linearLayout7.findViewById(R.id.icon_image);
					TextView txt7 = (TextView) linearLayout7.findViewById(R.id.icon_text);
					if (mySwingType == 9) {
						imageView7.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_assign));
						txt7.setText(getString(R.string.assign));						
					} else {
						imageView7.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_upload));
						if (Utils.isProApp(getActivity())) {
							txt7.setText(getString(R.string.move));	
						} else {
							txt7.setText(getString(R.string.upload));	
						}
					}

					final int mBottomBarColor7 = mBottomBarColor;
					linearLayout7.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setBackgroundColor(mBottomBarColor7);										
							CursorLoader cl;
							Cursor mCursor;
							Uri secondUri;
							secondUri = Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swing/"
									+ getListAdapter().getItemId(mSelectedRow));
							cl = new CursorLoader(getActivity(), secondUri, null, null, null, null);
							mCursor = cl.loadInBackground();
							if (mCursor.getCount()>0) {				
								final String updateString = mCursor.getString(mCursor.getColumnIndexOrThrow("Path"));										
								final String updateString2 = mCursor.getString(mCursor.getColumnIndexOrThrow("Description"));
								final int myOrientation = mCursor.getInt(mCursor.getColumnIndexOrThrow("Orientation"));
								// The StorageManager-resolved mp4 sibling decides the flow. Types
								// other than 9 without that file are offered trimming instead of
								// upload; for example, "a/b.avi" is checked as "a/b.mp4".
								final File mTestFile = new File(StorageManager.getProperFilePath((updateString.substring(0, updateString.length()-3) + "mp4")));
								if  ((!mTestFile.exists()&&mySwingType != 9)) {									
									Dialog dialog = new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.teachmode_send_video_title))
									.setMessage(R.string.teachmode_send_video)
									.setCancelable(false)
									.setPositiveButton(R.string.yes,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {										                  
											Intent intent3 = new Intent(getActivity(), TrimVideo.class);
											intent3.putExtra("swing_type",mySwingType);
											// An .avi path is sent to the trimmer as it is. Any
											// other path has its last three characters replaced by
											// "3gp", so "x.mp4" becomes "x.3gp".
											if (updateString.substring(updateString.length()-3, updateString.length()).equals("avi")) {
												intent3.putExtra("Encoded_Path", updateString);
											} else {
												intent3.putExtra("Encoded_Path", updateString.substring(0, updateString.length()-3) + "3gp");
											}
											intent3.putExtra("desc", updateString2);
											intent3.putExtra("fromCapture", false);
											if (myOrientation == 4) {
												intent3.putExtra("flipFlag", true);
											}
											if (myOrientation == 8) {
												intent3.putExtra("rotationHint", true);
											} 
											startActivity(intent3);
										}
									})
									.setNegativeButton(R.string.no,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create();
									try {
										dialog.show();
									} catch (Exception e) {

									}
								} else {
									// Upload receives only the two ids; in the pro build,
									// moveCommand is set as well.
									Intent intent2 = new Intent(getActivity(), Upload.class);
									intent2.putExtra("SwingID", mCursor.getString(mCursor.getColumnIndexOrThrow("SwingID")));
									intent2.putExtra("AcademyID", mCursor.getString(mCursor.getColumnIndexOrThrow("AcademyID")));
									if (Utils.isProApp(getActivity())) {
										intent2.putExtra("moveCommand",true);
									}																		
									startActivity(intent2);
									Log.d("V1","in here"); 
								}
							}
							mCursor.close();								
						}										
					});
					linearLayout.addView(linearLayout7);

				}

				/*
				 * Delete button	
				 */
				if (mySwingType != 10 || paidFlag == null || paidFlag) {
					LinearLayout linearLayout5 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.icon_item, l, false);
					ImageView imageView5 = (ImageView) linearLayout5.findViewById(R.id.icon_image);
					TextView txt5 = (TextView) linearLayout5.findViewById(R.id.icon_text);
					txt5.setText(getString(R.string.delete));
					imageView5.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_delete));
					final int mBottomBarColor5 = mBottomBarColor;
					linearLayout5.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setBackgroundColor(mBottomBarColor5);				
							Dialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.are_you_sure_title))
							.setMessage(R.string.ays_delete)
							.setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The strip is removed before the row is deleted and the list
									// reloads.
									removeMenu();
									CursorLoader cl2;
									Cursor mCursor2;
									Uri secondUri;
									secondUri = Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swing/" + 
										getListAdapter().getItemId(mSelectedRow));
									cl2 = new CursorLoader(getActivity(), secondUri, null, null, null, null);
									mCursor2 = cl2.loadInBackground();
									if (mCursor2.getCount() > 0) {
										deleteVideo(mCursor2);
									}						
									mCursor2.close();
									// If the preview fragment is declared in the layout, the host
									// activity is closed. Otherwise the list reloads, and in dual
									// pane the host is notified through onFragmentChanged.
									Fragment theResultsFragment2 = getFragmentManager().findFragmentById(R.id.preview_fragment);
									if (theResultsFragment2!=null&&theResultsFragment2.isInLayout()) {
										getActivity().finish();
									} else {
										getLoaderManager().restartLoader(0, null, StoredDetailFragment.this);	
										if (mDualPane) {
											fragmentChangedListener.onFragmentChanged();
										}		
									}							
								}
							})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
							try {
								dialog.show();
							} catch (Exception e) {
							}
						}
					});						
					linearLayout.addView(linearLayout5);					

				}
				// Index 1 places the strip right after the row's first child, and removeMenu
				// removes exactly this index.
				myLayout.addView(hsv, 1);
			}		
		} 
		mCursor.close();

	}

	/**
	 * Shows the row at mSelectedRow in the preview area by calling the host's
	 * OnVideoSelectedListener. A visible audio-capture fragment in the preview slot is removed
	 * first. The row id comes from the adapter's own cursor moved to mSelectedRow, and the full
	 * row is then fetched by that _id. Exceptions in either step are printed and otherwise
	 * ignored.
	 */
	private void preview() {

		// We need to check to see if audio is being previewed, and stop it if necessary
		try {
			Fragment fragToRemove = getFragmentManager().findFragmentById(R.id.preview_fragment);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (fragToRemove!=null&&fragToRemove instanceof CaptureAudioFragment 
					&& fragToRemove.isVisible()) {
				ft.remove(fragToRemove);
				ft.commit();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			CursorLoader cl2;
			Cursor mCursor2;
			Uri secondUri;
			mAdapter.getCursor().moveToPosition(mSelectedRow);
			secondUri = Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swing/" + 
					mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndexOrThrow("_id"))); 
			cl2 = new CursorLoader(getActivity(), secondUri, null,
					null, null, null);
			mCursor2 = cl2.loadInBackground();
			if (mCursor2.getCount() > 0) {
				Log.d("V1","SwingType = " + mCursor2.getInt(mCursor2.getColumnIndexOrThrow("SwingType"))); 
				Fragment theResultsFragment3 = getFragmentManager().findFragmentById(R.id.stored_activity_fragment);
				// When the stored list fragment is in the layout, the five-argument callback is
				// used: single pane passes a null position and dual pane passes mSelectedRow.
				// Otherwise the four-argument form is called with 1.
				if (theResultsFragment3!=null&&theResultsFragment3.isInLayout()) {
					if (!mDualPane) {
						videoSelectedListener.onVideoSelected(organizedID,
								mCursor2.getString(mCursor2
										.getColumnIndexOrThrow("SwingID")),
										mCursor2.getString(mCursor2
												.getColumnIndexOrThrow("AcademyID")), null,
												mCursor2.getInt(mCursor2
														.getColumnIndexOrThrow("SwingType")));
					} else {
						videoSelectedListener
						.onVideoSelected(organizedID,
								mCursor2.getString(mCursor2
										.getColumnIndexOrThrow("SwingID")),
										mCursor2.getString(mCursor2
												.getColumnIndexOrThrow("AcademyID")), mSelectedRow,
												mCursor2.getInt(mCursor2
														.getColumnIndexOrThrow("SwingType")));
					}
				} else {
					videoSelectedListener
					.onVideoSelected(
							mCursor2.getString(mCursor2
									.getColumnIndexOrThrow("SwingID")),
									mCursor2.getString(mCursor2
											.getColumnIndexOrThrow("AcademyID")), 1,
											mCursor2.getInt(mCursor2
													.getColumnIndexOrThrow("SwingType")));
				}

			}
			mCursor2.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the video's local files and updates its database records
	 * 
	 * @param myDeleteCursor
	 */
	private void deleteVideo(Cursor myDeleteCursor) {
		// Every sibling file is derived by swapping the path's last three characters. For
		// "v/s12.avi" the code tries s12.jpg, .etc, .pcm, .mp4 and .3gp, then s12.avi itself.
		// File.delete returns false for a missing file, so absent siblings are passed over.
		String mySwingID = myDeleteCursor.getString(myDeleteCursor
				.getColumnIndexOrThrow("SwingID"));
		// Get the file path
		String deleteString = myDeleteCursor.getString(myDeleteCursor
				.getColumnIndexOrThrow("Path"));
		final int mySwingType = myDeleteCursor.getInt(myDeleteCursor
				.getColumnIndexOrThrow("SwingType"));
		myDeleteCursor.getString(myDeleteCursor
				.getColumnIndexOrThrow("AcademyID"));
		// Remove the file extension
		String filePath;
		filePath = StorageManager.getProperFilePath(deleteString.substring(0,
				deleteString.length() - 3) + "jpg");
		File deletedFile = new File(filePath);
		deletedFile.delete();
		filePath = StorageManager.getProperFilePath(deleteString.substring(0,
				deleteString.length() - 3) + "etc");
		deletedFile = new File(filePath);
		deletedFile.delete();
		filePath = StorageManager.getProperFilePath(deleteString.substring(0,
				deleteString.length() - 3) + "pcm");
		deletedFile = new File(filePath);
		deletedFile.delete();
		// Add the possible mp4
		filePath = StorageManager.getProperFilePath(deleteString.substring(0,
				deleteString.length() - 3) + "mp4");
		deletedFile = new File(filePath);
		deletedFile.delete();
		// Add the possible 3gp
		filePath = StorageManager.getProperFilePath(deleteString.substring(0,
				deleteString.length() - 3) + "3gp");
		deletedFile = new File(filePath);
		deletedFile.delete();
		// The original file
		filePath = StorageManager.getProperFilePath(deleteString);
		deletedFile = new File(filePath);
		deletedFile.delete();
		// Database changes run only for a non-blank SwingID. The row's Organize value is reset to
		// 0 first, and types 15 and 16 also lose their inbox entry. Types 4, 10 and 9 keep their
		// swing row with Downloaded_Flag set to 0; every other type has its swing row deleted. Any
		// provider exception is swallowed.
		if (mySwingID!=null) {
			if (mySwingID.trim().length() > 0) {
				try {
					ContentValues values = new ContentValues();
					values.put("Organize", 0);
					getActivity()
							.getContentResolver()
							.update(Uri.parse("content://"+getActivity().getPackageName()+".library.db/update_swing_misc/"
									+ mySwingID), values, null, null);

					if (mySwingType == 15 || mySwingType == 16) {
						getActivity()
								.getContentResolver()
								.delete(Uri.parse("content://"+getActivity().getPackageName()+".library.db/delete_inbox_swingid/"
										+ mySwingID), null, null);
					}
					if (mySwingType == 4 || mySwingType == 10 || mySwingType == 9) {
						ContentValues values1 = new ContentValues();
						values1.put("Downloaded_Flag", 0);
						getActivity()
								.getContentResolver()
								.update(Uri.parse("content://"+getActivity().getPackageName()+".library.db/update_swing_misc/"
										+ mySwingID), values1, null, null);
					} else {
						getActivity()
								.getContentResolver()
								.delete(Uri.parse("content://"+getActivity().getPackageName()+".library.db/delete_swing_swingid/"
										+ mySwingID), null, null);
					}

				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Sends a delete request to the remote server for one swing. The arguments are a value tested
	 * for "Models", then AcademyID, then SwingID. A first argument containing "Models" selects the
	 * remove endpoint, and any other selects the delete endpoint. The response stream is opened
	 * only to send the request and is closed unread; errors are ignored.
	 */
	private class DeleteVideo extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... f_url) {
			try {
					// Below we need to know the type of delete we are doing
					URL url2;
					if (!f_url[0].contains("Models")) {
						url2 = new URL("https://secure.swingvault.example/android/_mydelete.asp?AcademyID="
										+ f_url[1] + "&SwingID=" + f_url[2]);
					} else {
						url2 = new URL("https://secure.swingvault.example/android/_myremove.asp?AcademyID="
						+ f_url[1] + "&SwingID=" + f_url[2]);
					}
					url2.openConnection().getInputStream().close();
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String jPath) {

		}
	}

	// Switches to another organized folder and reloads the list
	public void updateCursor(Integer passedInt) {
		// Any value other than null, 0 or 1 makes onCreateLoader use the folder-specific query.
		organizedID = passedInt;
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Builds the list query from organizedID and stored_sort. Null, 0 or 1 select the
	 * labeled-swings URIs; any other id uses the per-folder URIs with the id in the path. Sort
	 * values 0 and 1 use the desc endpoints, 2 and 3 the plain ones, and the sort index is
	 * appended in every case. For example, organizedID 5 with sort 3 gives
	 * fetch_swings_organizedid/5/3.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (organizedID == null || organizedID == 0 || organizedID == 1) {
			if (stored_sort == 0 || stored_sort == 1) {
				return new CursorLoader(getActivity(), Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_labeled_swings_desc/"
						+ stored_sort), null, null, null, null);
			} else {
				return new CursorLoader(getActivity(), Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_labeled_swings/"
						+ stored_sort), null, null, null, null);
			}
		} else {
			if (stored_sort == 0 || stored_sort == 1) {
				return new CursorLoader(getActivity(), Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swings_organizedid_desc/"
						+ organizedID + "/" + stored_sort), null, null, null, null);
			} else {
				return new CursorLoader(getActivity(), Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swings_organizedid/"
						+ organizedID + "/" + stored_sort), null, null, null, null);
			}
		}
	}

	/**
	 * Hands the new cursor to the adapter and shows the list. Any strip is removed first, because
	 * the swap rebinds the rows it was attached to. In dual pane, a selection saved by
	 * StoredDetailActivity is restored once and then cleared. An empty result in single pane calls
	 * the host's doSony and closes the activity; errors, including a host of another type, are
	 * printed.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			removeMenu();
			mAdapter.swapCursor(data);
			// 1. Move the cursor to the position selected before rotation
			if (getActivity() instanceof StoredDetailActivity && mDualPane && ((StoredDetailActivity) getActivity()).selectedPosition != null) {
				mAdapter.getCursor().moveToPosition(((StoredDetailActivity) getActivity()).selectedPosition);
				// 2. Mark the item as checked
				getListView().setItemChecked(((StoredDetailActivity) getActivity()).selectedPosition, true);
				((StoredDetailActivity) getActivity()).selectedPosition = null; // clean up
			}
			if (data.getCount() == 0 && !mDualPane) {
				((StoredDetailActivity) getActivity()).doSony();
				getActivity().finish();
			}
			// The list appears with animation only while the fragment is resumed; before that it
			// appears without animation.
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
		// Drops the adapter's reference to the old cursor when the loader is reset.
		mAdapter.swapCursor(null);

	}

	/**
	 * Restarts loader 0, which rebuilds the query from the current folder and sort.
	 */
	public void refreshLoader() {
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Host callback for previews, set in onAttach.
	 */
	private OnVideoSelectedListener videoSelectedListener;

	/**
	 * The four-argument form is used when the stored list fragment is not in the layout. The
	 * five-argument form adds the folder id and a position that may be null.
	 */
	public interface OnVideoSelectedListener {
		void onVideoSelected(String SelectedID, String AcademyID,
				Integer I, int swingType);
		void onVideoSelected(Integer TheNewFolder, String SelectedTitle,
				String AcademyID, Integer I, int swingType);
	}

	/**
	 * Host callback invoked after a deletion in dual pane.
	 */
	private OnChangedListener fragmentChangedListener;

	public interface OnChangedListener {
		void onFragmentChanged();
	}

	/**
	 * Binds both listeners to the host activity. A host lacking either interface gets a
	 * ClassCastException whose message names only OnVideoSelectedListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented the callbacks
		try {
			videoSelectedListener = (OnVideoSelectedListener) activity;
			fragmentChangedListener = (OnChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnVideoSelectedListener");
		}
	}

	/**
	 * Caches a row's views in the view tag so bindView avoids repeated lookups.
	 */
	static class ViewHolder {
		TextView separator;
		TextView text;
		TextView text2;
		ImageView icon;
	}

	/**
	 * Static, so it holds no reference to the fragment. It reaches the fragment's activity through
	 * the static me field and loads thumbnails through the static drawableDownloader.
	 */
	private static class EfficientAdapter extends CursorAdapter {

		private final LayoutInflater mInflater;

		public EfficientAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = LayoutInflater.from(context);  
			// Sets the context field inherited from CursorAdapter, and replaces the shared
			// downloader each time an adapter is built.
			mContext = context;
			drawableDownloader = new DrawableBackgroundDownloader(); 
		}

		/**
		 * Fills one row: the description goes on the first line, and the second line gets a date,
		 * the store's Title, a fixed label or empty text. Column indexes are looked up by name for
		 * each row. Any exception leaves the row partly bound and is printed.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			final int thePath = cursor.getColumnIndex("Path");
			final int SwingID = cursor.getColumnIndex("SwingID");
			final int theDescription = cursor.getColumnIndex("Description");
			final int theDate = cursor.getColumnIndex("Date");
			final int theThumb = cursor.getColumnIndex("Thumb");
			final int theSwingType = cursor.getColumnIndex("SwingType");
			final int theAcademyID = cursor.getColumnIndex("AcademyID");
			final int theStoreID = cursor.getColumnIndex("StoreID");
			final int theOrientation = cursor.getColumnIndex("Orientation");

			try {		
				String updateString = cursor.getString(thePath);
				String jPath = updateString.substring(0, updateString.length() - 3) + "jpg";
				String mySwingID = cursor.getString(SwingID);
				String theDesc = cursor.getString(theDescription);
				String theDate2 = cursor.getString(theDate);
				String theThumbnail = cursor.getString(theThumb);
				String theThumbNailPath = StorageManager.getThumbnail(theThumbnail); 
				final int mySwingType = cursor.getInt(theSwingType);
				final String jAcademyID = cursor.getString(theAcademyID);
				String tempStoreID = cursor.getString(theStoreID);
				final int theOrientation2 = cursor.getInt(theOrientation);
				String swingDate;
				// With StoreID "0", no store lookup runs. Types 10 and 4 show the included label,
				// and other types show the Date column, which holds seconds: "1000" becomes
				// 1,000,000 ms before formatting.
				if (tempStoreID!=null&&tempStoreID.equals("0")) {
					if (mySwingType==10 || mySwingType==4) {
						swingDate = context.getString(R.string.included);
					} else {
						swingDate = new CustomDateFormatter(TimeUnit.MILLISECONDS.convert(Integer.parseInt(theDate2), TimeUnit.SECONDS),
								CustomDateFormatter.timeFormatType.SHORT).format();	
					}				
				} else {
					CursorLoader cl;
					Cursor mCursor;
					Uri secondUri;
					// Other store ids are looked up synchronously. No match gives the date, or
					// empty text in the baseball build; a match gives the store's Title.
					secondUri = Uri.parse("content://"+context.getPackageName()+".library.db/fetch_store/" + tempStoreID + "/");
					cl = new CursorLoader(context, secondUri, null, null, null, null);
					mCursor = cl.loadInBackground();					
					if (mCursor != null) {
						if (mCursor.getCount() == 0) {
							if (!Utils.isBaseballApp(me.getActivity())) {
								swingDate = new CustomDateFormatter(TimeUnit.MILLISECONDS.convert(
										Integer.parseInt(theDate2), TimeUnit.SECONDS),
										CustomDateFormatter.timeFormatType.SHORT).format();
							} else {
								swingDate = "";
							}
						} else {
							swingDate = mCursor.getString(mCursor.getColumnIndexOrThrow("Title"));
						}
						mCursor.close();
					} else {
						swingDate = new CustomDateFormatter(TimeUnit.MILLISECONDS.convert(
								Integer.parseInt(theDate2), TimeUnit.SECONDS),
								CustomDateFormatter.timeFormatType.SHORT).format();
					}								
				}
				// A thumbnail already on disk is loaded through the shared downloader.
				// OutOfMemoryError is caught so that one large image does not crash the list.
				if (new File(theThumbNailPath).exists()) {
					try {
						drawableDownloader.loadDrawable(theThumbNailPath, holder.icon, null);									
					} catch (OutOfMemoryError e) {					                
					}
				} else {
					// Remote images are cached on disk but not in memory. The view is cleared
					// first, so a recycled row does not show the previous row's thumbnail while
					// the new one loads.
					DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(false)
					.resetViewBeforeLoading(true)
					.build();
					
					// First check for capture
					if (mySwingType==2||mySwingType==7) {
						try {
							Bitmap myBitmap = ThumbnailUtils.createVideoThumbnail(
									StorageManager.getProperFilePath(updateString), MediaStore.Video.Thumbnails.MINI_KIND);
							myBitmap.compress(Bitmap.CompressFormat.JPEG, 75,
									new FileOutputStream(new File(theThumbNailPath)));				
							myBitmap.recycle();							
							Utils.rotateThumb(theOrientation2,theThumbNailPath); // Rotate the thumbnail if needed
						}  catch (OutOfMemoryError e2) {
							Log.d("V1","out of memory - capture thumb");
							e2.printStackTrace();
						} catch (Exception e3){
							Log.d("V1","other exception - capture thumb");
							e3.printStackTrace();
						}
						try { 
							drawableDownloader.loadDrawable(theThumbNailPath, holder.icon, null);
						} catch (OutOfMemoryError e5) {
						}
						
					} else if (mySwingType == 4 || mySwingType == 10 ) {		
						// Types 4 and 10 load the .jpg named after the video path from the
						// server's store folder; for "a/b.mp4" that is "a/b.jpg".
						ImageLoader.getInstance().displayImage("https://secure.swingvault.example/SwingStore/" + jPath, holder.icon, mDisplayImageOptions);
					} else { // Must be online for thumbnail
						// Every other type requests a server-rendered thumbnail by AcademyID and
						// SwingID, with Status 0.
						ImageLoader.getInstance().displayImage("https://secure.swingvault.example/android/thumb_swingid3.asp?AcademyID=" + 
								jAcademyID + "&SwingID=" + mySwingID +"&Status="+0, holder.icon, mDisplayImageOptions);
					}
				}
				// The separator is hidden on every bound row.
				holder.separator.setVisibility(View.GONE);
				holder.text.setText(theDesc);						
				holder.text2.setText(swingDate);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Inflates a row, stores its ViewHolder as the tag that bindView expects, and binds it at
		 * once.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.locker_item_old, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.separator = (TextView) view.findViewById(R.id.separator);
			holder.icon = (ImageView) view.findViewById(R.id.icon2);				
			holder.text = (TextView) view.findViewById(R.id.firstLine);
			holder.text2 = (TextView) view.findViewById(R.id.secondLine);
			view.setTag(holder);
			bindView(view, context, cursor);
			return view;
		}
	}

	/**
	 * Deletes every row that was checked when the task was built, behind a modal progress dialog.
	 * The field initializers run in the constructor on the UI thread, so the dialog and the id
	 * snapshot exist before execution. doInBackground fetches each row and passes it to
	 * deleteVideo. onPostExecute closes the dialog, ends the action mode, and either closes the
	 * host or reloads the list.
	 */
	private class MultipleDelete extends AsyncTask<SparseBooleanArray, Void, Integer> {
		private final ProgressDialog myProgressDialog = new ProgressDialog(getActivity()); 
		// Row IDs of the checked items, taken on the UI thread when the task is created
		private final long[] myCheckedIds = getListView().getCheckedItemIds();
		@Override
		protected void onPreExecute() {	
			myProgressDialog.setMessage(getString(R.string.deleting_videos));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(false);
			try {
				myProgressDialog.show();
			} catch (Exception e) {

			}
		}

		@Override
		protected Integer doInBackground(SparseBooleanArray... arg0) {
			// Only the row IDs captured when the task was created are deleted.
			SparseBooleanArray mySparseBooleanArray = arg0[0];
			// The passed array only gates the work: a null argument deletes nothing, and otherwise
			// the id snapshot is walked. A row that is already gone returns an empty cursor and is
			// skipped.
			if (mySparseBooleanArray != null) {
				for (int i = 0; i < myCheckedIds.length; i++) {
						// Uses the row IDs snapshot, so a reload during the loop does not change
						// which rows are deleted.
						Cursor myCursor2 = getActivity().getContentResolver().query(
								Uri.parse("content://"+getActivity().getPackageName()+".library.db/fetch_swing/"
										+ myCheckedIds[i]), null, null, null, null);

						if (myCursor2.getCount() > 0) {
							deleteVideo(myCursor2);
						}					
						myCursor2.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dismiss call is wrapped because it can throw once the activity's window is gone.
			if (myProgressDialog != null) {
				if (myProgressDialog.isShowing()) {
					try {
						myProgressDialog.dismiss();
					} catch (Exception e) {

					}
				}
			}
			// cancel the action menu
			myActionMode.finish();

			// Same ending as the single-delete button: close the host when the preview fragment is
			// declared in the layout; otherwise reload, and notify the host in dual pane.
			Fragment theResultsFragment2 = getFragmentManager().findFragmentById(R.id.preview_fragment);
			if (theResultsFragment2!=null&&theResultsFragment2.isInLayout()) {
				getActivity().finish();
			} else {		
				getLoaderManager().restartLoader(0, null, StoredDetailFragment.this);	
				if (mDualPane) {
					fragmentChangedListener.onFragmentChanged();
				}		
			}			
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
	}
}
