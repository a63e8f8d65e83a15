/*
 * Lists one student's lesson history from the app's content provider and shows each row with a
 * title, a description line and a video thumbnail. onCreate resolves the student ID and login
 * values, and onActivityCreated attaches an empty EfficientAdapter and starts loader 0.
 * onCreateLoader builds the query URI from studentID and Login_String2, and onLoadFinished swaps
 * the result into the adapter. updateCursor, refreshLoader and onResume all restart that same
 * loader so the list follows a new student or login. A tapped row is looked up again by its ID and
 * handed to the host activity through OnVideoSelectedListener.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class StudentsFragment_HistoryLessons  extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> 
{
	/**
	 * Static, so it is shared by every instance of this fragment class; onCreate and the
	 * EfficientAdapter constructor each replace it with a new downloader, and onPause resets
	 * whichever one is current.
	 */
	private static DrawableBackgroundDownloader downloader;
	private V1GolfLib application;
	SharedPreferences app_preferences;
	Boolean paidFlag;
	/**
	 * Set to the most recently created instance in onCreate.
	 */
	static StudentsFragment_HistoryLessons me;
	
	EfficientAdapter mAdapter;

	// If non-null, this is the current filter the user has provided.
	String mCurFilter;
	/**
	 * Inserted into the loader URI; stays null if neither the activity nor the preferences supply
	 * an ID.
	 */
	String studentID;
	boolean mDualPane;
	Integer selectedPosition = null;

	String Login_String = "0";
	/**
	 * Second path segment after the student ID in the history query; read from "LoggedInUser_ISA"
	 * in onCreate and onResume, defaulting to "0".
	 */
	String Login_String2 = "0";
	
	private OnVideoSelectedListener videoSelectedListener;

	/**
	 * Host activities must implement this; onAttach casts the activity to it and fails otherwise.
	 */
	public interface OnVideoSelectedListener {
		public void onVideoSelected(String title, String path, Integer position);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		me = this;
 		application = ((V1GolfLib)getActivity().getApplication());
		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
 		paidFlag = app_preferences.getBoolean("PaidFlag", true);

 		downloader = new DrawableBackgroundDownloader();

		// The activity's student ID wins; the stored "currentStudent_StudentID" preference is used
		// only when that is null and the stored value is not the default "0".
		studentID = ((StudentsActivity)getActivity()).getStudentID();
 		if(studentID == null){
 			if(!app_preferences.getString("currentStudent_StudentID", "0").equals("0"))
 				studentID = app_preferences.getString("currentStudent_StudentID", "0");
 		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Give some text to display if there is no data.
		setEmptyText(getString(R.string.no_videos));

		// We have a menu item to show in action bar.
		setHasOptionsMenu(true);

		Fragment editor = getFragmentManager().findFragmentById(R.id.students_list_fragment);
		// True only when the students list fragment exists and was placed by the layout, so both
		// panes are on screen.
		mDualPane = editor != null && editor.isInLayout();

		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new EfficientAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		setListAdapter(mAdapter);

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		registerForContextMenu(getListView());
		// The list stays hidden until onLoadFinished shows it.
		setListShown(false);
		// Loader id 0 is the only loader here; every later restartLoader call reuses this id, so
		// the running query is replaced rather than duplicated.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		try{
			// Preferences may have changed while the fragment was paused, so the login values are
			// refreshed before the loader is restarted with them; any exception is swallowed so
			// resuming does not fail here.
			Login_String = app_preferences.getString("LoggedInUser", "0");
			Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
			refreshLoader();
		}catch(Exception e){}
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
		if(downloader != null)
			downloader.Reset();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		long[] it = new long[1];
		// The adapter's item ID is the row ID from the history cursor, used as the last path
		// segment of the fetch_swing query.
		it[0] = getListAdapter().getItemId(position);

		CursorLoader cl = null;
		Cursor c = null;
	
		cl = new CursorLoader(getActivity(),
				Uri.parse("content://"+ getActivity().getPackageName() +".library.db/fetch_swing/"+it[0]), null, null, null, null);
		// Runs the query synchronously inside this call instead of through LoaderManager.
		c = (Cursor) cl.loadInBackground();
		// When the swing exists, its SwingID and AcademyID values are passed as the listener's
		// title and path arguments with position fixed at 1; an empty result is only logged.
		if(c.getCount() > 0) videoSelectedListener.onVideoSelected(c.getString(c.getColumnIndexOrThrow("SwingID")), c.getString(c.getColumnIndexOrThrow("AcademyID")), 1);
		else Log.d("V1", "cant find swing");
		c.close();
	}


	/**
	 * Switches the list to another student by storing the ID and restarting loader 0, which calls
	 * onCreateLoader again with the new ID; exceptions from the restart are ignored.
	 */
	public void updateCursor(String newStudentID)
	{
		this.studentID = newStudentID;
		try{ getLoaderManager().restartLoader(0, null, this); } catch(Exception e){
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		Log.d("V1", "students history studentID = "+studentID);
		// For studentID "42" and Login_String2 "7" the URI ends in
		// fetch_students_history_lessons/42/7.
		return new CursorLoader(getActivity(),
				Uri.parse("content://"+ getActivity().getPackageName() +".library.db/fetch_students_history_lessons/"+studentID+"/"+Login_String2), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);
		
		// A pending selection is applied once to the new cursor and then cleared, so later reloads
		// do not move the cursor again.
		if ( selectedPosition != null ) {
			mAdapter.getCursor().moveToPosition(selectedPosition);
			selectedPosition = null;
		}

		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		((StudentsActivity)getActivity()).hidePreview();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);

	}

	/**
	 * Same restart as updateCursor, but keeps the current studentID and lets exceptions propagate.
	 */
	public void refreshLoader()
	{
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// An activity that does not implement OnVideoSelectedListener stops attachment with a
			// ClassCastException naming that activity.
			videoSelectedListener = (OnVideoSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnVideoSelectedListener");
		}
	}


	/**
	 * Child views of one row, cached on the row view's tag by newView and read back in bindView.
	 */
	static class ViewHolder {
		TextView text;
		TextView text2;
		TextView separator;
		ImageView icon;
	}

	/**
	 * Binds history cursor rows to locker_item_old rows, loading thumbnails through the fragment's
	 * static downloader.
	 */
	private static class EfficientAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public EfficientAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			mContext = context;

			// Replaces the downloader created in onCreate, because the adapter is constructed
			// later, in onActivityCreated.
			downloader = new DrawableBackgroundDownloader();
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.locker_item_old, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.separator = (TextView) v.findViewById(R.id.separator);
			holder.icon = (ImageView) v.findViewById(R.id.icon2);
			holder.text = (TextView) v.findViewById(R.id.firstLine);
			holder.text2 = (TextView) v.findViewById(R.id.secondLine);
			v.setTag(holder);

			// Fills the new row straight away from the cursor's current position.
			bindView(v, context, cursor);
			
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder = (ViewHolder) view.getTag();

			// Retrieve the date elements using the column index
			int nameCol = cursor.getColumnIndex("Path");
			int descCol = cursor.getColumnIndex("Description");
			int dateCol = cursor.getColumnIndex("Date");
			int thumbCol = cursor.getColumnIndex("Thumb");
			int typeCol = cursor.getColumnIndex("SwingType");
			int storeCol = cursor.getColumnIndex("StoreID");
			int orientationCol = cursor.getColumnIndex("Orientation");

			// Any exception while reading or formatting the row is swallowed, leaving the row's
			// views unchanged.
			try{
				// Get the data
				String path = cursor.getString(nameCol);
				String swingName = cursor.getString(descCol);
				String t = cursor.getString(dateCol);
				String thumbPath = cursor.getString(thumbCol);
				// The stored Thumb value is mapped through StorageManager to the path where the
				// thumbnail file is read or written.
				thumbPath = StorageManager.getThumbnail(thumbPath);
				int swingType = cursor.getInt(typeCol);
				int orientation = cursor.getInt(orientationCol);

				String description = "";
				String rem = cursor.getString(storeCol);
				// A StoreID of "0" skips the store lookup: swing types 10 and 4 show the included
				// label, and any other type shows the date.
				if(rem != null && rem.equals("0")){
					// Date holds seconds and is converted to milliseconds for formatting, so
					// "1500" becomes 1500000 ms; a non-numeric Date makes parseInt throw, which
					// the outer catch absorbs.
					if(swingType == 10 || swingType == 4)
						description = context.getString(R.string.included);
					else description = (String) DateFormat.format("MM/dd/yyy hh:mm:ss a", TimeUnit.MILLISECONDS.convert(Integer.parseInt(t), TimeUnit.SECONDS));
				}else{
					// Any other StoreID, null included, is queried as fetch_store/<StoreID>/; the
					// store's Title replaces the date unless the query returns null or no rows.
					CursorLoader locker_cl = null;
					Cursor locker_c = null;
					locker_cl = new CursorLoader(context,
							Uri.parse("content://"+ context.getPackageName() +".library.db/fetch_store/"+rem+"/"), null, null, null, null);
					locker_c = (Cursor) locker_cl.loadInBackground();
					if(locker_c != null){
						if(locker_c.getCount() == 0){
							description = (String) DateFormat.format("MM/dd/yyy hh:mm:ss a", TimeUnit.MILLISECONDS.convert(Integer.parseInt(t), TimeUnit.SECONDS));
						}else{
							description = locker_c.getString(locker_c.getColumnIndexOrThrow("Title"));
						}
						locker_c.close();
					}else{
						description = (String) DateFormat.format("MM/dd/yyy hh:mm:ss a", TimeUnit.MILLISECONDS.convert(Integer.parseInt(t), TimeUnit.SECONDS));
					}
				}

				File thumbFile = new File(thumbPath);
				// An existing thumbnail file is loaded into the row icon by the downloader;
				// out-of-memory errors are ignored and the icon is left as it is.
				if(thumbFile.exists()){
					try{
						downloader.loadDrawable(thumbPath, holder.icon, null);
					} catch(OutOfMemoryError outOfMemory) {
					}

				}else{
					try{
						// Without a thumbnail file, one is made from the video itself at MINI_KIND
						// size and saved as a JPEG at quality 75 to thumbPath, so later binds take
						// the branch above.
						Bitmap curThumb = ThumbnailUtils.createVideoThumbnail(StorageManager.getProperFilePath(path), MediaStore.Video.Thumbnails.MINI_KIND);
						File file = new File(thumbPath);
						curThumb.compress(Bitmap.CompressFormat.JPEG, 75, new FileOutputStream(file));
						curThumb.recycle();
					}catch(OutOfMemoryError outOfMemory) {
						Log.d("V1", "out of memory - capture thumb");
						outOfMemory.printStackTrace();
					} catch(Exception e){
						Log.d("V1", "other exception - capture thumb");
						e.printStackTrace();
					}

					// Loading runs even when creation failed, so the downloader may be given a
					// path that still does not exist.
					try{
						downloader.loadDrawable(thumbPath, holder.icon, null);
					} catch(OutOfMemoryError outOfMemory) {
					}

				}
				// Rows in this list never show a section separator.
				holder.separator.setVisibility(TextView.GONE);
				holder.text.setText(swingName);
				holder.text2.setText(description);
			}catch(Exception e){

			}
		}
	}
}
