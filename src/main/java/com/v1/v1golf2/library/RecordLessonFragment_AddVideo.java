/*
 * Lists the logged-in user's lesson videos in a multi-choice list and reports the path of a tapped
 * video to the hosting activity. onCreate reads the two login ids from the default preferences,
 * attaches an empty CursorAdapter and starts loader 0. onCreateLoader builds a content URI from
 * those ids, and the loader callbacks swap each resulting cursor into the adapter. The adapter
 * binds each row: it shows a cached local thumbnail, generates one from the video file, or fetches
 * one over HTTPS, depending on the swing type. onAttach requires the activity to implement
 * OnAddedListener because onListItemClick calls it.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RecordLessonFragment_AddVideo extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private V1GolfLib application;

	EfficientAdapter adapter;
	/**
	 * Static, so every instance shares it; each EfficientAdapter constructor replaces it, and
	 * bindView uses it for local thumbnails.
	 */
	private static DrawableBackgroundDownloader downloader;
	String mCurFilter;

	ArrayList<String> listTitles;
	ArrayList<String> listDates;
	ArrayList<String> listURLs;

	private FrameLayout viewer = null;

	private Button addButton;
	private Button cancelButton;

	static int myCounter;
	static ColorStateList colorStateList;

	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	/**
	 * Static and shared across instances; onCreate overwrites it from "LoggedInUser" before the
	 * loader starts, and it becomes a path segment of the loader URI.
	 */
	static String Login_String = "0";

	static String Login_String2 = "0";

	Boolean paidFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (V1GolfLib) getActivity().getApplication();

		app_preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		editor = app_preferences.edit();

		// Both ids must be read before initLoader, because onCreateLoader reads them to build its
		// URI.
		Login_String = app_preferences.getString("LoggedInUser", "0");

		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

		paidFlag = app_preferences.getBoolean("PaidFlag", true);

		listTitles = new ArrayList<String>();
		listDates = new ArrayList<String>();
		listURLs = new ArrayList<String>();

		// Create an empty adapter we will use to display the loaded data.
		adapter = new EfficientAdapter(getActivity(), null, 2);

		setListAdapter(adapter);

		// Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
		getLoaderManager().initLoader(0, null, this); 
		

	}

	// This is so you can select more than 1 item in a list
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup tabContainer,
			Bundle savedInstanceState) {
		// The root view is kept in a field, so any earlier root is detached from its old parent
		// before a fresh layout replaces it.
		if (viewer != null) {
			ViewGroup parent = (ViewGroup) viewer.getParent();
			if (parent != null)
				parent.removeView(viewer);
		}

		viewer = (FrameLayout) inflater.inflate(
				R.layout.recordlesson_addvideo_fragment, tabContainer, false);

		RelativeLayout question_bar = (RelativeLayout) viewer
				.findViewById(R.id.top_menu);
		question_bar.setVisibility(View.GONE);

		// The in-layout top bar stays hidden on API 11 and above and is shown only on older
		// platforms.
		if (Build.VERSION.SDK_INT < 11) {
			question_bar.setVisibility(View.VISIBLE);
		}

		addButton = (Button) viewer.findViewById(R.id.add);

		// The add button is never shown; a selection is reported through a row tap instead.
		addButton.setVisibility(View.GONE);

		cancelButton = (Button) viewer.findViewById(R.id.cancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// overridePendingTransition must follow finish() so the slide animations apply to
				// this exit.
				getActivity().finish();
				getActivity().overridePendingTransition(
						R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
			}
		});

		return viewer;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		

			Log.d("V1","Login_STring = "+Login_String);

		Log.d("V1","Login_STring2 = "+Login_String2);
			return new CursorLoader(getActivity(), Uri.parse("content://"+ getActivity().getPackageName()  +".library.db/fetch_lesson_videos/" + Login_String + "/" + Login_String2), null, null, null, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor leaves the old cursor open, and the loader owns and closes it.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);

		// Positions the adapter's cursor on the tapped row before reading its Path column;
		// getColumnIndexOrThrow throws if the column is absent. addedListener is set in onAttach.
		adapter.getCursor().moveToPosition(position);
		
	
		// Notify the parent activity of selected item
		addedListener.onAdded(adapter.getCursor().getString(adapter.getCursor().getColumnIndexOrThrow("Path")));

	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	/**
	 * Created once per row view in newView and stored as its tag, so bindView reuses these views
	 * without looking them up again.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView text;

		TextView text2;
		TextView academy;
	}

	private static class EfficientAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public EfficientAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = LayoutInflater.from(context);
			downloader = new DrawableBackgroundDownloader();
		}

		@Override
		public void bindView(View convertView, final Context context, Cursor cursor) {

			// The tag was set in newView, so every view passed here already carries a holder.
			ViewHolder holder = (ViewHolder) convertView.getTag();

			int indexURL = cursor.getColumnIndex("Path");

			int Swing_ID = cursor.getColumnIndex("SwingID");
			int Description = cursor.getColumnIndex("Description");

			int Date = cursor.getColumnIndex("Date");

			int Thumb = cursor.getColumnIndex("Thumb");
			int SwingType = cursor.getColumnIndex("SwingType");
			int AcademyID = cursor.getColumnIndex("AcademyID");
			int StoreID = cursor.getColumnIndex("StoreID");
			int Orientation = cursor.getColumnIndex("Orientation");

			String URL = cursor.getString(indexURL);

			String SwingID = cursor.getString(Swing_ID);
			String Description_ = cursor.getString(Description);
			String Date_ = cursor.getString(Date);

			// Both values come from the same Thumb column through StorageManager.getThumbnail;
			// local_thumb is used as a file path and thumb as a remote path suffix.
			String local_thumb = cursor.getString(Thumb);
			String thumb = cursor.getString(Thumb);

			int SwingType_ = cursor.getInt(SwingType);

			String AcademyID_ = cursor.getString(AcademyID);

			thumb = StorageManager.getThumbnail(thumb);
			local_thumb = StorageManager.getThumbnail(local_thumb);

			int Orientation_ = cursor.getInt(Orientation);

			String StoreID_ = cursor.getString(StoreID);

			// Date holds whole seconds that parseInt must accept; for example, "3600" becomes
			// 3,600,000 ms and is then formatted with the pattern.
			String fin_date = (String) DateFormat.format(
					"MM/dd/yyy hh:mm:ss a",
					TimeUnit.MILLISECONDS.convert(Integer.parseInt(Date_),
							TimeUnit.SECONDS));

			File thumb_ = new File(local_thumb);

			// An existing local thumbnail wins; if loading it throws OutOfMemoryError, the error
			// is swallowed and the row keeps whatever image it had.
			if (thumb_.exists()) {

				try {
					downloader.loadDrawable(local_thumb, holder.icon, null);
				} catch (OutOfMemoryError e) {

				}

			} else {

				// Both remote branches use these options: disk cache on, memory cache off, and a
				// reset before loading so a recycled row does not show a stale image.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisk(true).cacheInMemory(false)
						.resetViewBeforeLoading(true).build();

				// For types 2 and 7, a thumbnail is made from the local video, written as JPEG at
				// quality 75 to local_thumb, and rotated by the Orientation column; failures are
				// only logged, and the load below is still attempted.
				if (SwingType_ == 2 || SwingType_ == 7)

				{

					Bitmap bmThumbnail;

					try {

						String path = StorageManager.getProperFilePath(URL);

						bmThumbnail = ThumbnailUtils.createVideoThumbnail(
								path, 1);

						FileOutputStream out = new FileOutputStream(new File(
								local_thumb));

						bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 75,
								out);
						bmThumbnail.recycle();

						Utils.rotateThumb(Orientation_, local_thumb);

					} catch (OutOfMemoryError e) {

						Log.d("V1", "out of memory - capture thumb");

						e.printStackTrace();

					} catch (Exception e) {

						Log.d("V1", "other exception - capture thumb");

						e.printStackTrace();
					}

					try {
						downloader.loadDrawable(local_thumb, holder.icon, null);
					} catch (OutOfMemoryError e) {
					}

				} else if (SwingType_ == 4 || SwingType_ == 10) {

					// For types 4 and 10, the thumbnail is fetched from the store path with the
					// Thumb-derived suffix appended.
					ImageLoader.getInstance().displayImage(
							"https://www.lessonhost.example/SwingStore/"
									+ thumb, holder.icon, options);

				} else

				{

					// For every other type, the thumbnail is requested by AcademyID and SwingID
					// with Status=0.
					ImageLoader
							.getInstance()
							.displayImage(
									"https://secure.lessonhost.example/android/thumb_swingid3.asp?AcademyID="
											+ AcademyID_
											+ "&SwingID="
											+ SwingID
											+ "&Status=0",
									holder.icon, options);

				}

			}

			holder.text.setText(Description_);

			holder.text2.setText(fin_date);

			// INVISIBLE rather than GONE, so the academy label keeps its space in the row layout.
			holder.academy.setVisibility(View.INVISIBLE);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View convertView = mInflater.inflate(R.layout.locker_item,
					parent, false);

			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon2);
			holder.text = (TextView) convertView.findViewById(R.id.firstLine);
			holder.text2 = (TextView) convertView.findViewById(R.id.secondLine);
			holder.academy = (TextView) convertView.findViewById(R.id.academy);

			convertView.setTag(holder);

			bindView(convertView, context, cursor);

			return convertView;
		}

	}
	
	// Container Activity must implement this interface
	private OnAddedListener addedListener;
	/**
	 * The single callback carries the tapped row's Path value.
	 */
	public interface OnAddedListener {
		public void onAdded(String Path);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Attaching to an activity without this interface fails right away with a descriptive
            // ClassCastException, instead of failing later on a tap.
            addedListener = (OnAddedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddedListener");
        }
    }

}
