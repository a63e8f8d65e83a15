/*
 * Shows a searchable, sortable list of model swing videos read from the app's content provider,
 * and refills that table from a remote XML feed. The list is fed by loader 0, whose query URI is
 * built from the shared searchString and v1gp_models_sort fields, so any change to them needs
 * restartLoader to take effect. SelectLibraryTask deletes every model row, downloads and parses
 * the feed, and inserts one row for each LockerRecord whose instructor is "NO NAME". Its
 * onPostExecute then clears the task field and re-inits the loader. onResume decides whether to
 * resync or just reload, and a list click opens either the upgrade screen or the video download
 * screen.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements the loader callbacks itself, so onCreateLoader, onLoadFinished and onLoaderReset all
 * work on the same adapter and view fields.
 */
public class V1GP_ModelsFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private FrameLayout viewer = null;
	/**
	 * Non-null from the moment a sync is created until onPostExecute or onStop clears it; the
	 * refresh listener and onStop read it to tell whether a sync is pending.
	 */
	SelectLibraryTask SelectLibraryTask;
	static int myCounter;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	FragmentManager fm;
	Boolean mDualPane;
	EfficientAdapter mAdapter;
	private V1GolfLib application;
	/**
	 * Static, replaced by each new EfficientAdapter and reset in onDestroy.
	 */
	private static DrawableBackgroundDownloader d;
	/**
	 * Set in onCreate so the static EfficientAdapter can reach the fragment's activity and write
	 * _lastswingid.
	 */
	static V1GP_ModelsFragment me;
	static String _lastswingid = "";
	String mCurFilter;
	static String Login_String = "0";
	static String Login_String2 = "0";
	/**
	 * Built from R.color.list_time in onCreate; used as the second-line colour for rows that are
	 * not stored locally.
	 */
	static ColorStateList csl;
	String currentSwingID = "";
	String currentStatusID = "";
	Boolean paidFlag;
	Boolean v1gpFlag = false;
	int visibleHolder = 1;
	SwipeRefreshLayout pullToRefreshView;
	ListView theList;
	Boolean dialogFlag = true;
	/**
	 * True only between onCreate and the end of the first onResume, so that first resume skips the
	 * resync check.
	 */
	private Boolean createFlag = false;
	/**
	 * Index 0 to 3 into the sort dialog's four items, used as the last path segment of the query
	 * URI.
	 */
	private int v1gp_models_sort;
	/**
	 * First path segment of the query URI; it changes only through searchModels.
	 */
	public String searchString;

	public V1GP_ModelsFragment() {
		searchString = "$";
	}

	public void onDestroy() {
		super.onDestroy();

		// d is null if no adapter was ever created, for example when the fragment was destroyed
		// before onActivityCreated ran.
		if (d != null)
			d.Reset();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		createFlag = true;
		// The cast requires the host application class to be V1GolfLib; runV1GolfPlusCheck is
		// called on it in onResume.
		application = (V1GolfLib) getActivity().getApplication();
		app_preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		editor = app_preferences.edit();
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		paidFlag = app_preferences.getBoolean("PaidFlag", true);
		// The default 3 selects the fourth dialog item, date descending, because the items run
		// alpha ascending, alpha descending, date ascending, date descending.
		v1gp_models_sort = app_preferences
				.getInt("V1GP_Models_Sort", 3);

		// If parsing throws, csl keeps whatever value the static field already held, which may be
		// null.
		XmlResourceParser parser = null;
		try {
			parser = getResources().getXml(R.color.list_time);
			csl = ColorStateList.createFromXml(getActivity().getResources(),
					parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Retaining the instance keeps the running task and these fields across configuration
		// changes instead of building a new fragment.
		setRetainInstance(true);

		// Runs the query synchronously only to log the row count, then closes the cursor; with
		// defaults the URI ends in fetch_models_v1gp/$/3.
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(),
				Uri.parse("content://" + getActivity().getPackageName()
						+ ".library.db/fetch_models_v1gp/" + searchString + "/" + v1gp_models_sort),
				null, null, null, null);
		Cursor cursor = cursorLoader.loadInBackground();
		int cursorCount = 0;
		if (cursor != null) {
			cursorCount = cursor.getCount();
			cursor.close();
		}
		Log.d("V1", "v1gp models - cursorCount=" + cursorCount);
	}

	/**
	 * Starts a sync unconditionally with the blocking dialog mode; the pull-to-refresh path below
	 * is the one that checks for a pending task first.
	 */
	public void refreshMe() {
		SelectLibraryTask = new SelectLibraryTask();
		try {
			dialogFlag = true;
			SelectLibraryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
		}
	}

	public void onStop() {
		super.onStop();
		// The field is non-null only while a sync is running, because onPostExecute and this
		// method set it to null. Only in that case are the partially imported models deleted.
		if (SelectLibraryTask != null) {
			// cancel(true) makes isCancelled true, which ends the parse loop at its next event.
			SelectLibraryTask.cancel(true);
			try {
				getActivity().getContentResolver().delete(
						Uri.parse("content://" + getActivity().getPackageName()
								+ ".library.db/delete_all_model_v1gp/"), null,
						null);
			} catch (Exception e) {
			}
			// Clearing the field lets later refreshes start a new task.
			SelectLibraryTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated layout must contain pull_to_refresh_listview, progressContainer, tab_layout
		// and LoadingText, which are looked up by ID later.
		viewer = (FrameLayout) inflater.inflate(R.layout.list_view3, container,
				false);

		return viewer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pullToRefreshView = (SwipeRefreshLayout) viewer
				.findViewById(R.id.pull_to_refresh_listview);
		pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh is ignored while a task exists that is neither cancelled nor finished;
				// a cancelled or finished task lets a new one start.
				if (SelectLibraryTask != null && !SelectLibraryTask.isCancelled()
						&& SelectLibraryTask.getStatus() != AsyncTask.Status.FINISHED) {
					return;
				}
				SelectLibraryTask = new SelectLibraryTask();
				try {
					dialogFlag = false;
					SelectLibraryTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
				}
			}
		});

		// The adapter starts without a cursor; onLoadFinished swaps in the loader's cursor.
		mAdapter = new EfficientAdapter(getActivity(), null,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		setListAdapter(mAdapter);

		registerForContextMenu(getListView());
		// Loader ID 0 is the one later restarted by sortMe, searchModels and onResume.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Lets the user pick one of four orders, stores the choice in V1GP_Models_Sort and restarts
	 * the loader so the new index reaches the URI.
	 */
	public void sortMe() {
		final CharSequence[] items = { getString(R.string.sort_alpha_a),
				getString(R.string.sort_alpha_d),
				getString(R.string.sort_date_a),
				getString(R.string.sort_date_d) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.sort));

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// The current index is shown as checked; the chosen item's position becomes the new sort
		// index, so it stays within 0 to 3.
		builder.setSingleChoiceItems(items, v1gp_models_sort,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						v1gp_models_sort = item;
						SharedPreferences.Editor editor = app_preferences
								.edit();
						editor.putInt("V1GP_Models_Sort", item);
						editor.commit();
						getLoaderManager().restartLoader(0, null, V1GP_ModelsFragment.this);
					}
				});
		AlertDialog alert11 = builder.create();
		try {
			alert11.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Sends users without the plus check to UpgradeActivity; otherwise, when online and the cursor
	 * has rows, it hands the row's Path, SwingID, Description and AcademyID to
	 * DownloadEncodedVideo.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d("V1", "click a line item");
		// A null or closed cursor means no load has finished yet or the cursor was released, so
		// the click does nothing.
		if (mAdapter.getCursor() == null || mAdapter.getCursor().isClosed())
			return;
		// v1gpFlag is recomputed in each onResume.
		if (!v1gpFlag) {
			startActivity(new Intent(getActivity(), UpgradeActivity.class));
			return;
		} else {
			if (mAdapter.getCursor().getCount() > 0) {
				if (NetworkConnectionUtils.isOnline(getActivity())) {
					LinearLayout loadingLayout = (LinearLayout) viewer
							.findViewById(R.id.progressContainer);
					RelativeLayout mainLayout = (RelativeLayout) viewer
							.findViewById(R.id.tab_layout);
					// Shows the progress container in place of the list before the video screen
					// starts.
					loadingLayout.setVisibility(View.VISIBLE);
					mainLayout.setVisibility(View.GONE);
					try {
						Intent playVideo = new Intent(getActivity(),
								DownloadEncodedVideo.class);
						playVideo.putExtra("Path", mAdapter.getCursor()
								.getString(
										mAdapter.getCursor().getColumnIndexOrThrow("Path")));
						playVideo.putExtra("SwingID", mAdapter.getCursor()
								.getString(
										mAdapter.getCursor().getColumnIndexOrThrow("SwingID")));
						playVideo.putExtra("Description", mAdapter.getCursor()
								.getString(
										mAdapter.getCursor().getColumnIndexOrThrow("Description")));
						playVideo.putExtra("AcademyID", mAdapter.getCursor()
								.getString(
										mAdapter.getCursor().getColumnIndexOrThrow("AcademyID")));
						// 10 matches the SwingType value the sync writes for every model row.
						playVideo.putExtra("SwingType", 10);
						startActivity(playVideo);
					} catch (Exception e) {
					}
				} else {
					Log.d("V1", "models fragment - has internet connection failed");
					Dialog alert = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.error))
							.setPositiveButton(getString(R.string.ok), null)
							.setMessage(
									getString(R.string.network_reconnect))
							.create();
					try {
						alert.show();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public void onResume() {
		super.onResume();
		// Both values are reread on each resume, so a sort saved elsewhere or a changed account
		// state is picked up.
		v1gpFlag = application.runV1GolfPlusCheck(Login_String2, "0", "", "");
		v1gp_models_sort = 
				app_preferences.getInt("V1GP_Models_Sort", 3);
						Cursor cursor;
		// Only resumes after the first one run the resync check; the first one, right after
		// onCreate, just restarts the loader.
		if (!createFlag) {
			// run sync drills version check
			CursorLoader cursorLoader = new CursorLoader(
					getActivity(),
					Uri.parse("content://" + getActivity().getPackageName()
							+ ".library.db/fetch_models_v1gp/" + searchString + "/" + v1gp_models_sort),
					null, null, null, null);
			cursor = cursorLoader.loadInBackground();
			int cursorCount = 0;
			if (cursor != null) {
				cursorCount = cursor.getCount();
				cursor.close();
			}
			Log.d("V1", "v1gp models - cursorCount=" + cursorCount);
			Log.d("V1",
					"modelsdrillschanged? "
							+ app_preferences.getBoolean("modelsDrillsChanged",
									true));
			// A missing modelsDrillsChanged preference counts as true, so a first run always
			// syncs; a current search that matches no rows also gives a count of 0 and starts a
			// sync.
			if (app_preferences.getBoolean("modelsDrillsChanged", true)
					|| cursorCount == 0) {
				// resync drill library manually
						try {
							SelectLibraryTask = new SelectLibraryTask();

							dialogFlag = true;
							SelectLibraryTask
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
						}
			} else {
				try {
					getLoaderManager().restartLoader(0, null, this);
				} catch (Exception e) {
				}
			}
		} else {
			try {
				getLoaderManager().restartLoader(0, null, this);
			} catch (Exception e) {
			}
		}
		// From here on every resume takes the check path above.
		createFlag = false;
	}

	public void onPause() {
		super.onPause();
		System.gc();
	}

	/**
	 * Restarting the loader makes onCreateLoader build a URI with the new search term.
	 */
	public void searchModels(String mSearchString) {
		// Calls a search
		searchString = mSearchString;
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Reads searchString and v1gp_models_sort at creation time, which is why every change to them
	 * is followed by restartLoader.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(
				getActivity(),
				Uri.parse("content://" + getActivity().getPackageName()
						+ ".library.db/fetch_models_v1gp/" + searchString + "/" + v1gp_models_sort),
				null, null, null, null);
	}

	/**
	 * Swaps in the new cursor and hides the loading views; a missing view throws and is only
	 * logged.
	 */
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		try {
			Log.d("V1", "V1GP load finished");
			mAdapter.swapCursor(data);
			LinearLayout loadingLayout = (LinearLayout) viewer
					.findViewById(R.id.progressContainer);
			RelativeLayout mainLayout = (RelativeLayout) viewer
					.findViewById(R.id.tab_layout);
			TextView loadingText = (TextView) viewer
					.findViewById(R.id.LoadingText);

			loadingText.setVisibility(View.GONE);

			loadingLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the adapter's reference so the loader can close the old cursor.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	/**
	 * Its parameters are unused and it always returns null; all results go to the content provider
	 * and the preferences.
	 */
	public class SelectLibraryTask extends AsyncTask<String, Void, String> {

		private ProgressDialog myProgressDialog = null;

		protected String doInBackground(final String... args) {
			// When offline, nothing is deleted or downloaded; only an error dialog is posted to
			// the UI thread.
			if (NetworkConnectionUtils.isOnline(getActivity())) {
				InputStream in = null;
				String xml = "";
				currentSwingID = "";
				currentStatusID = "";
				// Becomes true only when a record's Instructor text is exactly "NO NAME", and
				// gates whether the record is stored.
				Boolean currentInstructorName = false;
				String currentStoreID = "";
				Long currentSwingDate = null;
				String currentSwingPath = "";
				String currentSwingDescription = "";
				String currentAcademy = "";
				app_preferences.getString("AcademyID", "");

				try {
					// flush all models before downloading
					try {
						// The delete runs before the download, so a failed download leaves the
						// model table empty and the next onResume sees a count of 0.
						getActivity()
								.getContentResolver()
								.delete(Uri.parse("content://" + getActivity().getPackageName()
										+ ".library.db/delete_all_model_v1gp/"), null, null);
					} catch (Exception e) {
					}

					 URL url = new
					 URL("https://media.example/android/xml_locker_md_v1gp.asp");

					// create the new connection
					URLConnection ucon = url.openConnection();
					// A connect timeout of 3 s or a read timeout of 30 s raises
					// SocketTimeoutException, which has its own dialog below.
					ucon.setConnectTimeout(3000);
					ucon.setReadTimeout(30000);
					InputStream is = ucon.getInputStream();
					in = is;
					BufferedInputStream bis = new BufferedInputStream(is, 1024);
					ByteArrayBuffer baf = new ByteArrayBuffer(1024);
					int current = 0;

					// Reads byte by byte into a growing buffer, so the whole feed is held in
					// memory before parsing and hashing.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					// Decodes the bytes with the platform default charset.
					xml = new String(baf.toByteArray());
					bis.close();
					in.close();

					// Set up the pull parser
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();

					// With namespace awareness, getName returns local names, so tags such as
					// SwingID compare without prefixes.
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(xml));

					int eventType = xpp.getEventType();
					String currentTag = "";

					// The loop ends at the document end or as soon as the task is cancelled.
					while (eventType != XmlPullParser.END_DOCUMENT
							&& !isCancelled()) {
						if (isCancelled()) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(
												getActivity()
														.getApplicationContext(),
												getString(R.string.Models2),
												Toast.LENGTH_LONG).show();
										onPostExecute(null);
									}
								});
							}
							break;
						}
						if (isCancelled() == false) {
							if (eventType == XmlPullParser.START_TAG) {
								// Text events are matched against the most recent start tag.
								// An end tag clears it, so text after a closing tag is not
								// assigned to any field.
								currentTag = xpp.getName();
							} else if (eventType == XmlPullParser.TEXT) {
								// Text belongs to the most recent start tag
								if (currentTag.equals("SwingID")) {
									currentSwingID = xpp.getText();
								} else if (currentTag.equals("Path")) {
									currentSwingPath = xpp.getText();
								} else if (currentTag.equals("Description")) {
									currentSwingDescription = xpp.getText();
								} else if (currentTag.equals("StoreID")) {
									currentStoreID = xpp.getText();
								} else if (currentTag.equals("StatusID")) {
									currentStatusID = xpp.getText();
								} else if (currentTag.equals("Instructor")) {
									if (xpp.getText().equals("NO NAME")) {
										currentInstructorName = true;
									}
								} else if (currentTag.equals("Date")) {
									// A Date text that is not a whole number throws
									// NumberFormatException, which ends the sync in the generic
									// catch below.
									currentSwingDate = Long.parseLong(xpp
											.getText().trim());
								} else if (currentTag.equals("Academy")) {
									currentAcademy = xpp.getText();
								}
							} else if (eventType == XmlPullParser.END_TAG) {
								currentTag = "";
								// A closing LockerRecord tag completes one record built from the
								// text events seen since the previous record.
								if ("LockerRecord".equals(xpp.getName())) {
									// Only records with instructor "NO NAME"
									// are stored
									String currentSwingThumb = currentSwingID
											+ "_model.jpg";
									if (currentInstructorName) {
										// If the video file already exists locally, the row gets
										// Downloaded_Flag 1 and an extra Organize update;
										// otherwise it is inserted with Downloaded_Flag 0.
										File check = new File(
												StorageManager.getProperFilePath(currentSwingPath));
										if (check.exists()) {
											ContentValues values = new ContentValues();
											values.put("SwingID",
													currentSwingID);
											values.put("Path", currentSwingPath);
											values.put("Description",
													currentSwingDescription);
											values.put("StatusID", "0");
											values.put("InstructorName", "1");
											values.put("Date", currentSwingDate);
											values.put("AcademyID",
													currentAcademy);
											values.put("Thumb",
													currentSwingThumb);
											values.put("DeleteFlag", false);
											values.put("Organize", 0);
											values.put("SwingType",
													10);
											values.put("AccountID", "0");
											values.put("AccountID_ISA", "0");
											values.put("Downloaded_Flag", 1);
											values.put("Orientation", 0);
											values.put("StoreID",
													currentStoreID);
											getActivity()
													.getContentResolver()
													.insert(Uri.parse("content://"
																	+ getActivity().getPackageName()
																	+ ".library.db/create_video"),
															values);

											// After the insert, Organize for this SwingID is set
											// to 10 through update_swing_misc, overriding the 0
											// just inserted.
											ContentValues values2 = new ContentValues();
											values2.put("Organize", 10);

											getActivity()
													.getContentResolver()
													.update(Uri.parse("content://"
																	+ getActivity().getPackageName()
																	+ ".library.db/update_swing_misc/"
																	+ currentSwingID),
															values2, null, null);
										} else {
											ContentValues values = new ContentValues();
											values.put("SwingID",
													currentSwingID);
											values.put("Path", currentSwingPath);
											values.put("Description",
													currentSwingDescription);
											values.put("StatusID", "0");
											values.put("InstructorName", "1");
											values.put("Date", currentSwingDate);
											values.put("AcademyID",
													currentAcademy);
											values.put("Thumb",
													currentSwingThumb);
											values.put("DeleteFlag", false);
											values.put("Organize", 0);
											values.put("SwingType",
													10);
											values.put("AccountID", "0");
											values.put("AccountID_ISA", "0");
											values.put("Downloaded_Flag", 0);
											values.put("Orientation", 0);
											values.put("StoreID",
													currentStoreID);
											getActivity()
													.getContentResolver()
													.insert(Uri.parse("content://"
																	+ getActivity().getPackageName()
																	+ ".library.db/create_video"),
															values);
										}
									}
									// Resetting after every record keeps one record's values from
									// carrying into the next.
									currentSwingID = "";
									currentSwingPath = "";
									currentSwingDate = null;
									currentSwingPath = "";
									currentSwingDescription = "";
									currentAcademy = "";
									currentInstructorName = false;
									currentStoreID = "";
									currentStatusID = "";
								}
							}
							eventType = xpp.next();
						}
					}

					// Reached only when download and parse end without an exception, so a failed
					// sync leaves the preferences as they were.
					editor.putInt("modelsDrillsHash", xml.hashCode());
					editor.putBoolean("modelsDrillsChanged", false);
					editor.commit();
				} catch (SocketTimeoutException e) {
					// doInBackground runs on a worker thread, so dialogs are built and shown
					// through runOnUiThread.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Dialog alert = new AlertDialog.Builder(
										getActivity())
										.setTitle(getString(R.string.error))
										.setPositiveButton(
												getString(R.string.ok), null)
										.setMessage(
												getString(R.string.Models3))
										.create();
								try {
									alert.show();
								} catch (Exception e) {
								}
							}
						});
					}

				} catch (Exception e) {
					// Catches every other failure, such as I/O errors, malformed XML or a bad
					// Date, with a separate message.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									Dialog alert = new AlertDialog.Builder(
											getActivity())
											.setTitle(getString(R.string.error))
											.setPositiveButton(
													getString(R.string.ok),
													null)
											.setMessage(
													getString(R.string.Drills4))
											.create();
									alert.show();
								} catch (Exception e1) {
								}
							}
						});
					}
				}
			} else {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Log.d("V1",
									"models fragment - has internet connection failed");
							Dialog alert = new AlertDialog.Builder(
									getActivity())
									.setTitle(getString(R.string.error))
									.setPositiveButton(getString(R.string.ok),
											null)
									.setMessage(
											getString(R.string.network_reconnect))
									.create();
							try {
								alert.show();
							} catch (Exception e) {
							}
						}
					});
				}
			}
			// The result is unused; onPostExecute ignores it.
			return null;
		}

		@SuppressWarnings("unused")
		protected void onPostExecute(final String result) {
			try {
				if (getActivity() != null) {
					// 2 = user orientation
					getActivity().setRequestedOrientation(2);
				}
				// The spinner is stopped here whether the sync succeeded, failed or was skipped
				// because the device was offline.
				pullToRefreshView.setRefreshing(false);

				// initLoader reuses loader 0 if it already exists rather than rebuilding it with a
				// new URI.
				getLoaderManager().initLoader(0, null,
						V1GP_ModelsFragment.this);

				SelectLibraryTask = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds the row's views so bindView gets them from the view tag instead of calling
	 * findViewById.
	 */
	static class ViewHolder {
		TextView separator;
		ImageView icon;
		TextView text;
		TextView text2;
	}

	/**
	 * Static nested adapter: it reaches the fragment only through the static me and csl fields.
	 */
	private static class EfficientAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		private final String stored_string;

		public EfficientAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			stored_string = context.getString(R.string.stored);
			mInflater = LayoutInflater.from(context);
			// Each new adapter replaces the static downloader that onDestroy resets.
			d = new DrawableBackgroundDownloader();
		}

		public void bindView(View convertView, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			final int swingIDCol = cursor.getColumnIndex("SwingID");
			final int descriptionCol = cursor
					.getColumnIndex("Description");
			final int dateCol = cursor.getColumnIndex("Date");
			final int thumbCol = cursor.getColumnIndex("Thumb");
			final int mLocalPathCol = cursor.getColumnIndex("Path");
			final int downloadedCol = cursor
					.getColumnIndex("Downloaded_Flag");
			final int storeIDCol = cursor.getColumnIndex("StoreID");

			final String mSwingID = cursor.getString(swingIDCol);
			final String mDescription = cursor.getString(descriptionCol);
			final String mDate = cursor.getString(dateCol);
			final String mThumbnail = cursor.getString(thumbCol);

			// Replaces the last three characters of Path with "jpg", so "swing.mp4" becomes
			// "swing.jpg" before getRawName reduces it to a name.
			String mThumbnail2 = cursor.getString(mLocalPathCol);
			mThumbnail2 = mThumbnail2
					.substring(0, mThumbnail2.length() - 3)
					+ "jpg";

			// The store keeps thumbnails by file name under SwingStore/, as StorageManager.getModelURL has it.
			mThumbnail2 = StorageManager.getRawName(mThumbnail2);

			final String previewFileLocation = mThumbnail2;
			final String StoreID = cursor.getString(storeIDCol);
			final int downloadedFlag = cursor.getInt(downloadedCol);
			String tempDate = "";

			try {
				// StoreID "0" shows only the date; other store IDs look up the store row and show
				// its Title, or the date and time when no store row is found.
				if (StoreID.equals("0")) {
					// Date holds seconds; for example 1000 becomes 1,000,000 ms before formatting.
					tempDate = (String) DateFormat.format("MM/dd/yyy",
							TimeUnit.MILLISECONDS.convert(
									Integer.parseInt(mDate), TimeUnit.SECONDS));
				} else {
					String dateTemp = "Title";
					CursorLoader cursorLoader = new CursorLoader(
							context,
							Uri.parse("content://"
									+ me.getActivity().getPackageName()
									+ ".library.db/fetch_store/" + StoreID
									+ "/"), null, null, null, null);
					Cursor cursor2 = cursorLoader.loadInBackground();
					// Runs a synchronous provider query for each bound row with a nonzero StoreID.
					if (cursor2.getCount() == 0) {
						tempDate = (String) DateFormat.format(
								"MM/dd/yyy hh:mm:ss a",
								TimeUnit.MILLISECONDS.convert(
										Integer.parseInt(mDate),
										TimeUnit.SECONDS));
					} else {
						dateTemp = cursor2.getString(cursor2
								.getColumnIndexOrThrow("Title"));
						tempDate = dateTemp;
					}
					cursor2.close();

				}
			} catch (Exception e) {
			}

			// Any exception in the date block leaves tempDate as an empty string.
			DisplayImageOptions options;

			// Images are cached on disk only, and each view is cleared before loading so a
			// recycled row does not keep the previous image.
			options = new DisplayImageOptions.Builder().cacheOnDisk(true)
					.cacheInMemory(false).resetViewBeforeLoading(true).build();
			ImageLoader.getInstance().displayImage(
					"https://media.example/SwingStore/"
							+ previewFileLocation, holder.icon, options);

			holder.separator.setVisibility(View.GONE);
			holder.text.setText(mDescription);

			// Rows saved with Downloaded_Flag 1 show the stored label in green; the rest use csl.
			if (downloadedFlag == 1) {
				holder.text2.setText(tempDate + " [" + stored_string + "]");
				holder.text2.setTextColor(Color.GREEN);
			} else {
				holder.text2.setText(tempDate);
				holder.text2.setTextColor(csl);
			}
			// Holds the SwingID of the row bound most recently, not the row that was clicked.
			me._lastswingid = mSwingID;

		}

		/**
		 * Inflates locker_item_old and stores a ViewHolder in its tag; because it calls bindView
		 * itself, a new row is bound here and again by CursorAdapter.getView.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View convertView = mInflater.inflate(R.layout.locker_item_old, parent, false);
			ViewHolder holder = new ViewHolder();

			holder.separator = (TextView) convertView
					.findViewById(R.id.separator);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon2);
			holder.text = (TextView) convertView.findViewById(R.id.firstLine);
			holder.text2 = (TextView) convertView.findViewById(R.id.secondLine);

			convertView.setTag(holder);

			bindView(convertView, context, cursor);

			return convertView;
		}
	}
}
