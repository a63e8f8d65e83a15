/*
 * Shows the signed-in user's wrap-up drill videos from a content provider as a multi-select list
 * and passes the chosen ones to the hosting activity. onCreate reads two login strings from the
 * default preferences, attaches an empty adapter and starts loader 0. onCreateLoader builds the
 * query URI from those strings, and onLoadFinished hands the resulting cursor to the adapter.
 * Pressing Add reads each checked row's Description, formatted Date, Path and Thumb into four
 * parallel lists, calls the activity's onAdded and finishes the activity. The host activity must
 * implement OnAddedListener; onAttach enforces this. CreateThumbnail downloads an image to a local
 * file and restarts the loader once the shared counter reaches zero.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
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
import com.v1.v1golf2.library.util.NetworkConnectionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ReviewLessonFragment_AddVideo extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Static, so it is shared by every instance; CreateThumbnail decrements it and restarts the
	 * loader only when it reaches zero.
	 */
	static int myCounter = 0;
	
	/**
	 * Parallel lists: index i in all four describes the same selected row. They are created once
	 * in onCreate and only appended to.
	 */
	ArrayList<String> listDates;
	ArrayList<String> listThumbs;
	ArrayList<String> listTitles;
	ArrayList<String> listURLs;
	
	Boolean mDualPane;
	
    /**
     * Static, and replaced each time an EfficientAdapter is constructed.
     */
    private static DrawableBackgroundDownloader d;

	EfficientAdapter adapter;
	private V1GolfLib application = null;
	
	static ColorStateList csl;
	
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	static ReviewLessonFragment_AddVideo me;
	private FrameLayout viewer = null;
	
	private Button addButton;
	private Button cancelButton;
	
	private OnAddedListener addedListener; 
	
	Boolean paidFlag;
	
	String mCurFilter;
	
	/**
	 * Both default to "0" when the preference is missing and form the last two segments of the
	 * loader URI.
	 */
	static String Login_String = "0";
	static String Login_String2 = "0";

	// One-time setup onCreate method
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (V1GolfLib) getActivity().getApplication();
		me = this;

		app_preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		editor = app_preferences.edit();
		
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		
		paidFlag = app_preferences
				.getBoolean("PaidFlag", true);
		
		listTitles = new ArrayList<String>();
		listDates = new ArrayList<String>();
		listURLs = new ArrayList<String>();
		listThumbs = new ArrayList<String>();
		
		// Starts with no cursor; rows appear once onLoadFinished swaps in the loader's result.
		adapter = new EfficientAdapter(getActivity(), null,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		setListAdapter(adapter);
		// Loader id 0 is the same id that CreateThumbnail restarts.
		getLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * Caches a row's views; newView stores it as the row's tag and bindView reads it back.
	 */
	static class ViewHolder {
		TextView text;
		TextView text2;
		TextView text3;
		ImageView icon;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Multiple-choice mode is what makes getCheckedItemPositions report every checked row for
		// the Add handler.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// On re-creation the previously inflated view is detached from its old parent before a new
		// one is inflated.
		if (viewer != null) {
			ViewGroup parent = (ViewGroup) viewer.getParent();

			if (parent != null) {
				parent.removeView(viewer);
			}
		}

		viewer = (FrameLayout) inflater.inflate(
				R.layout.reviewlesson_addvideo_fragment, container, false);

		RelativeLayout top_menu = (RelativeLayout) viewer
				.findViewById(R.id.top_menu);
		
		top_menu.setVisibility(View.GONE);
		
		// The top menu holding Add and Cancel is shown only below API 11.
		if (Build.VERSION.SDK_INT < 11) {
			top_menu.setVisibility(View.VISIBLE);
		}
		
		addButton = (Button) viewer.findViewById(R.id.add);

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int count = getListView().getCount();
				Log.d("V1", count + "");
				
				// get returns false for positions never touched, so unchecked rows are skipped.
				SparseBooleanArray CheckedList = getListView().getCheckedItemPositions();
				for (int i= 0; i<count; i++){
					if (CheckedList.get(i)) {
						// Moves the adapter's own cursor, so list position i is read as cursor row
						// i.
						adapter.getCursor().moveToPosition(i);
						
						// The Date column holds seconds; for example "90" becomes 90000 ms before
						// formatting.
						String date = (String) DateFormat.format("MM/dd/yyy hh:mm:ss a",
								TimeUnit.MILLISECONDS.convert(Integer.parseInt(adapter.getCursor()
										.getString(adapter.getCursor()
												.getColumnIndexOrThrow("Date"))),
										TimeUnit.SECONDS));
						
						// Appends to the field lists, so rows added by an earlier click stay in
						// them.
						listTitles.add(adapter.getCursor()
							.getString(adapter.getCursor()
									.getColumnIndexOrThrow("Description")));
						listDates.add(date);
						listURLs.add(adapter.getCursor()
							.getString(adapter.getCursor()
									.getColumnIndexOrThrow("Path")));
						listThumbs.add(adapter.getCursor()
							.getString(adapter.getCursor()
									.getColumnIndexOrThrow("Thumb")));
					 }
				}
				
				addedListener.onAdded(listTitles,listDates,listURLs,listThumbs);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
			}
		});

		// Cancel finishes the activity without calling the listener.
		cancelButton = (Button) viewer.findViewById(R.id.cancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
			}
		});
		
		return viewer;
	}
	
	/**
	 * Creates a new loader after the initLoader () call
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				Uri.parse("content://" + getActivity().getPackageName()
						+ ".library.db/fetch_wrapup_drills/"
						+ Login_String + "/" + Login_String2),
				null, null, null, null);

		return cursorLoader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor, which stays owned by the loader.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clear the data in the adapter.
		adapter.swapCursor(null);
	}
	
	@Override
	public void  onPause() {
		super.onPause();
		System.gc();
	}

	/**
	 * Binds cursor rows to the custom_row_view_check layout and loads each row's image through
	 * ImageLoader.
	 */
	private static class EfficientAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public EfficientAdapter(Context context, Cursor c, int autoRequery) {
			super(context, c, autoRequery);
			mInflater = LayoutInflater.from(context);
	        // Set up the background executor
			d = new DrawableBackgroundDownloader();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			// getColumnIndex returns -1 for an absent column, so a missing column fails in the
			// getString calls below.
			int Description = cursor.getColumnIndex("Description");
			int Date = cursor.getColumnIndex("Date");
			int AcademyID = cursor.getColumnIndex("AcademyID");
			int ColumnThumb = cursor.getColumnIndex("Thumb");
			int ColumnPath = cursor.getColumnIndex("Path");
			String Des = cursor.getString(Description);
			String DBDate = cursor.getString(Date);
			String DBtext = cursor.getString(AcademyID);
			StorageManager.getThumbnail(cursor.getString(ColumnThumb));

			String DBPath = cursor.getString(ColumnPath);
			// Replaces the last three characters of Path with "jpg"; for example Path "a/b.mp4"
			// gives the image URL ending in "SwingStore/a/b.jpg". Path must be at least three
			// characters long.
			String NewDBPath = "https://media.example/SwingStore/"
					+ DBPath.substring(0, DBPath.length() - 3) + "jpg";

			// Date is parsed as an int number of seconds, so values beyond the int range throw
			// NumberFormatException.
			long yourMilliseconds = TimeUnit.MILLISECONDS.convert(Integer
					.parseInt(DBDate), TimeUnit.SECONDS);

			CustomDateFormatter df1 = new CustomDateFormatter(yourMilliseconds,
					CustomDateFormatter.timeFormatType.SHORT);
			String Date2 = df1.format();

	        // Images are cached on disk only; a failed load shows icon_x.
	        final DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(false)
					.showImageOnFail(R.drawable.icon_x)
					.build();
			ImageLoader.getInstance().displayImage(
					NewDBPath, holder.icon, options);

			// The first text line combines description, short date and AcademyID; the other two
			// views repeat the date and AcademyID.
			holder.text.setText(Des + "\n" + Date2 + " - " + DBtext);
			holder.text2.setText(Date2);
			holder.text3.setText(DBtext);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.custom_row_view_check,
					parent, false);
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon2);
			holder.text = (TextView) view.findViewById(android.R.id.text1);
			holder.text2 = (TextView) view.findViewById(android.R.id.text2);
			holder.text3 = (TextView) view.findViewById(R.id.text3);
			view.setTag(holder);

			// A new row is bound at once, so newView returns a fully filled row.
			bindView(view, context, cursor);
			return view;
		}
	}
	
	/**
	 * Takes params[0] as the local output file path and params[1] as the path under SwingStore;
	 * always returns params[0].
	 */
	private class CreateThumbnail extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			// When offline nothing is downloaded and the shared counter is left unchanged.
			if (!NetworkConnectionUtils.isOnline(getActivity())) {
				
			} else {
				String urlStr = "https://media.example/SwingStore/" + params[1];
				Log.d("V1", urlStr);
				Bitmap bitmap = null;
				FileOutputStream out = null;

				if (urlStr != null) {

					URL url = null;

					try {
						url = new URL(urlStr);
					} catch (MalformedURLException e2) {
						e2.printStackTrace();
					}

					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inPurgeable = true;

						bitmap = BitmapFactory.decodeStream(url.openStream(),
								null, options);

					} catch (OutOfMemoryError e2) {
						e2.printStackTrace();

					} catch (IOException e) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inPurgeable = true;
						try {
							bitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.icon, options);
						} catch (Exception x) {

						}

						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// Writes the bitmap as JPEG at quality 100; a null bitmap raises
						// NullPointerException here, which is caught.
						out = new FileOutputStream(new File(params[0]));
						bitmap.compress(Bitmap.CompressFormat.JPEG, (int) 100,
								out);

					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						bitmap.recycle();

					} catch (Exception e) {
						e.printStackTrace();
					}

				} // end if
			
				// Decremented only on the online path, after the download-and-write attempt.
				myCounter = myCounter - 1;

			}// end if online

			return params[0];
		}
		
		 @Override
		 protected void onPostExecute(String result) {
			 // Runs on the UI thread; any exception from restarting the loader is swallowed.
			 if (myCounter == 0) {
					try {
						getLoaderManager().restartLoader(0, null, ReviewLessonFragment_AddVideo.this);
					} catch (Exception x) {
						
					}
				}
		        
		 }
	}
	
	/**
	 * Declares two overloads; this fragment calls only the list version.
	 */
	public interface OnAddedListener {
		public void onAdded(String listTitles, String listDates, String listURLs, String listThumbs); 
		public void onAdded(ArrayList<String> listTitles, ArrayList<String> listDates, ArrayList<String> listURLs, ArrayList<String> listThumbs);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Keeps the host activity as the listener; a host that does not implement the
			// interface fails fast with a descriptive ClassCastException.
			addedListener = (OnAddedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAddedListener");
		}
	}

}
