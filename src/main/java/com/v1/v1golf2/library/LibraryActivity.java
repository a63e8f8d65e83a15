/*
 * Shows a searchable, swipeable library of models and drills. onCreate sets up the action-bar
 * search field, opens a progress dialog and starts SelectModelsTask on the thread pool. The pager
 * stays empty until finishLoad runs: it dismisses the dialog and fills the shared fragments list,
 * with an extra first page for two package names. It then wires SwipeyTabsPagerAdapter to both the
 * ViewPager and the SwipeyTabs strip and picks the opening page. Text typed in the search bar is
 * routed by handleSearch to whichever fragment is on screen, and scrolling between pages clears
 * the query.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.content.CursorLoader;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.tasks.SelectModelsTask;
import com.v1.v1golf2.library.tasks.SelectV1GPModelsTask;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class LibraryActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener {

	public String currentSwingID = "";
	public String currentStatusID = "";

	public SharedPreferences app_preferences;
	SharedPreferences.Editor editor;

	/**
	 * Static, so the values read in the latest onCreate are shared by every instance; "0" is the
	 * default when nothing is stored under the key.
	 */
	static String Login_String = "0";
	static String Login_String2 = "0";

	private V1GolfLib application;

	FragmentManager fm;

	/**
	 * Read from the PaidFlag preference, defaulting to true when the key is absent.
	 */
	Boolean paidFlag;

	private ViewPager mViewPager;
	private SwipeyTabs mTabs;
	private SwipeyTabsPagerAdapter adapter;

	/**
	 * Filled only by finishLoad; until then it is empty and the lookups in handleSearch fail
	 * inside its catch. The adapter holds this same list, so a page position equals an index here.
	 */
	List<Fragment> fragments = new Vector<Fragment>();

	private EditText mSearch;

	/**
	 * Shown in onCreate and dismissed either in finishLoad or by its own cancel listener.
	 */
	private ProgressDialog myProgressDialog = null;

	private ImageView mCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Apps listed in Consts.appsWithCutomTheme keep their own theme; all others get Holo from
		// API 11 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!Consts.appsWithCutomTheme.contains(getPackageName())) {
				setTheme(android.R.style.Theme_Holo);
			}
		}

		checkWriteStoragePermission();
		
		application = (V1GolfLib) getApplication();

		setContentView(R.layout.library_fragment);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mTabs = (SwipeyTabs) findViewById(R.id.swipeytabs);

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = app_preferences.edit();

		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		paidFlag = app_preferences.getBoolean("PaidFlag", true);

		TextView title_text = (TextView) findViewById(R.id.title_text);

		// Below API 11 the library label is appended to the existing title text after a separator
		// string.
		if (Build.VERSION.SDK_INT < 11) {
			String text = title_text.getText() + getString(R.string.space_dash)
					+ getString(R.string.library);
			title_text.setText(text);
		}

		loader(getString(R.string.library));
		bannerLayoutUpdate();

		// getActionBar can return null under some themes; the catch leaves mSearch and mCancel
		// null, and every later use of mSearch is guarded.
		try {
			ActionBar mActionBar = getActionBar();
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(R.layout.search_bar);

			mSearch = (EditText) mActionBar.getCustomView().findViewById(
					R.id.etSearch);

			mCancel = (ImageView) mActionBar.getCustomView().findViewById(
					R.id.closeButton);
		} catch (Exception e) {

		}

		if (mSearch != null) {
			mSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					handleSearch(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			mCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mSearch.getText().toString().equals("")) {
						cancelSearch();
					}

				}
			});
			mSearch.clearFocus();
			mViewPager.requestFocus();
		}

		// One of two content URIs is chosen by package name, and loadInBackground runs the query
		// synchronously on this thread; the "$" path segment is the same token handleSearch sends
		// for an empty query.
		Cursor c = null;
		if (this.getPackageName().equals("com.v1.v1golf2")) {
			c = new CursorLoader(
					this,
					Uri.parse("content://"
							+ this.getPackageName()
							+ ".library.db/fetch_models_nonv1gp/$/0"), null,
					null, null, null).loadInBackground();
		}else{
			c = new CursorLoader(
					this,
					Uri.parse("content://"
							+ this.getPackageName()
							+ ".library.db/fetch_models/$/0"), null,
					null, null, null).loadInBackground();
		}
		if (c != null) {
			if (c.getCount() > 0) {
			}
			c.close();
		}

		try {

			// The dialog ignores touches outside it but can still be cancelled with the back key,
			// which only dismisses it and leaves the task running.
			myProgressDialog = new ProgressDialog(this);
			myProgressDialog.setMessage(getString(R.string.Library1));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {

					if (myProgressDialog != null
							&& myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
					}

				}
			});
			myProgressDialog.show();

			// THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
			// queuing behind them on the default serial executor.
			SelectModelsTask s = new SelectModelsTask(this, Login_String2,
					app_preferences);

			try {

				s.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} catch (Exception e) {

			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Routes a query to the fragment on the current page, sending "$" when the text is empty. For
	 * the package that gets V1GP_ModelsFragment, pages 0, 1 and 2 map to V1GP models, models and
	 * drills. Otherwise offset shifts models and drills by one for the package whose first page is
	 * PlusDrillsFragment, so there page 0 receives no search. Any failure, such as a cast mismatch
	 * or an index into the still-empty list, is swallowed.
	 */
	private void handleSearch(String query) {
		try {

			if (fragments != null) {

				if (this.getPackageName().equals("com.v1.v1golf2")) {

					if (mViewPager.getCurrentItem() == 0) {

						if (query.toString().equals(""))
							((V1GP_ModelsFragment) fragments.get(0))
									.searchModels("$");
						else
							((V1GP_ModelsFragment) fragments.get(0))
									.searchModels(query.toString());

					}

					else if (mViewPager.getCurrentItem() == 1) {

						if (query.toString().equals(""))
							((ModelsFragment) fragments.get(1))
									.searchModels("$");
						else
							((ModelsFragment) fragments.get(1))
									.searchModels(query.toString());

					}

					else if (mViewPager.getCurrentItem() == 2) {

						if (query.toString().equals(""))
							((DrillsFragment) fragments.get(2))
									.searchDrills("$");
						else
							((DrillsFragment) fragments.get(2)).searchDrills(query
									.toString());

					}

				} else {

					// Example: with offset 1, page 1 searches ModelsFragment and page 2 searches
					// DrillsFragment; with offset 0 those are pages 0 and 1.
					int offset = this.getPackageName().equals("com.v1sports.v1baseball") ? 1 : 0;

					if (mViewPager.getCurrentItem() == offset) {

						if (query.toString().equals(""))
							((ModelsFragment) fragments.get(offset)).searchModels("$");
						else
							((ModelsFragment) fragments.get(offset)).searchModels(query
									.toString());

					}

					else if (mViewPager.getCurrentItem() == offset + 1) {

						if (query.toString().equals(""))
							((DrillsFragment) fragments.get(offset + 1)).searchDrills("$");
						else
							((DrillsFragment) fragments.get(offset + 1)).searchDrills(query
									.toString());

					}

				}

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Clearing the field fires onTextChanged, and handleSearch("") is then called again explicitly
	 * before the keyboard is hidden with flag 2 (HIDE_NOT_ALWAYS). If no view has focus,
	 * getCurrentFocus returns null and the exception is caught, so the two focus moves after it
	 * are skipped.
	 */
	private void cancelSearch() {
		try {
			mSearch.setText("");
			handleSearch("");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
			mSearch.clearFocus();
			mViewPager.requestFocus();
		} catch (Exception e) {

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Each Flurry session started here is ended in onStop.
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Only id 1 builds a dialog; any other id returns null.
	 */
	@Override
	@Deprecated
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;

		switch (id) {

		case 1:
			// upgrade prompt for a feature that needs the paid version
			ret = new AlertDialog.Builder(this)

					.setTitle(R.string.not_paid_title)

					.setMessage(R.string.not_paid).setCancelable(false)

					.setPositiveButton(R.string.buy_button,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Both buttons log an "Upgrade Dialog" event carrying the
									// chosen answer before acting.
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("Feature", "Models");
									params.put("Choice", "Yes");
									FlurryAgent.onEvent("Upgrade Dialog",
											params);

									// UpgradeActivity is the default target; one package name is
									// sent to MyPayPal instead.
									Intent i = new Intent(LibraryActivity.this,
											UpgradeActivity.class);

									if (getPackageName().equals(
											"com.v1.v1sports")) {
										i = new Intent(LibraryActivity.this,
												MyPayPal.class);
									}

									startActivity(i);

								}

							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									HashMap<String, String> params = new HashMap<String, String>();
									params.put("Feature", "Models");
									params.put("Choice", "No");
									FlurryAgent.onEvent("Upgrade Dialog",
											params);

									dialog.dismiss();
								}
							}).create();
			break;

		}

		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// noop instance state is handled by FragmentActivity
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mSearch != null) {
			mSearch.clearFocus();
		}
		mViewPager.requestFocus();

	}

	/**
	 * Pager adapter over the library fragments that also supplies the tab
	 * indicators for the {@link SwipeyTabs} strip.
	 */
	private class SwipeyTabsPagerAdapter extends FragmentPagerAdapter
			implements SwipeyTabsAdapter {
		/**
		 * Holds the activity's fragments list itself rather than a copy.
		 */
		private List<Fragment> mFragments;
		private final Context mContext;

		public SwipeyTabsPagerAdapter(final Context context,
				final FragmentManager fm, List<Fragment> mFragments) {
			super(fm);
			mContext = context;
			this.mFragments = mFragments;
		}

		@Override
		public Fragment getItem(int position) {

			return mFragments.get(position);

		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public TextView getTab(final int position, final SwipeyTabs root) {

			// Titles run V1GP models, models, drills. The offset is 0 for the two packages that
			// add a first page and 1 otherwise, so a two-page library starts at the models title:
			// position 0 shows titles[1] and position 1 shows titles[2].
			String[] titles = new String[] {
					getString(R.string.v1gp_models).toUpperCase(),
					getString(R.string.models).toUpperCase(),
					getString(R.string.drills).toUpperCase() };

			final TextView tv = (TextView) LayoutInflater.from(mContext)
					.inflate(R.layout.swipey_tab_indicator, root, false);
			int offset = (getPackageName().equals("com.v1.v1golf2") || getPackageName()
					.equals("com.v1sports.v1baseball")) ? 0 : 1;
			tv.setText(titles[position + offset]);
			// A tap calls setPagerPage directly and then moves the pager; if the page actually
			// changes, onPageSelected calls setPagerPage again for the same position.
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					setPagerPage(position, adapter.getItem(position));
					mViewPager.setCurrentItem(position);
				}
			});
			return tv;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mTabs.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		mTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);

		// Any non-empty query is cleared as soon as the pager scrolls, so a typed filter is
		// dropped when moving between pages.
		if (mSearch != null) {
			if (!(mSearch.getText().toString()).equals("")) {
				cancelSearch();
			}
		}

	}

	@Override
	public void onPageSelected(int position) {
		setPagerPage(position, adapter.getItem(position));

		mTabs.onPageSelected(position);
	}

	/**
	 * Starts SelectV1GPModelsTask on the thread pool with the shared default preferences.
	 */
	public void startV1GPModelsTask() {
		SelectV1GPModelsTask s = new SelectV1GPModelsTask(this, app_preferences);
		try {

			s.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) {
			Log.e("V1", e.getMessage());
		}

	}

	/**
	 * Second half of startup after the task started in onCreate; the pager has no adapter until
	 * this runs. Page order is an optional first page (V1GP_ModelsFragment or PlusDrillsFragment,
	 * by package name), then ModelsFragment and DrillsFragment, giving two or three pages.
	 */
	public void finishLoad() {

		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				try {
					myProgressDialog.dismiss();
				} catch (Exception e) {

				}

			}
		}

		if (mSearch != null) {
			mSearch.clearFocus();
			if (mViewPager != null) {
				mViewPager.requestFocus();
			}

		}

		if (this.getPackageName().equals("com.v1.v1golf2")) {
			fragments.add(Fragment.instantiate(this,
					V1GP_ModelsFragment.class.getName()));
		} else if (this.getPackageName().equals("com.v1sports.v1baseball")) {
			fragments.add(Fragment.instantiate(this,
					PlusDrillsFragment.class.getName()));
		}

		fragments.add(Fragment.instantiate(this, ModelsFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, DrillsFragment.class.getName()));

		adapter = new SwipeyTabsPagerAdapter(this,
				getSupportFragmentManager(), fragments);

		mViewPager.setAdapter(adapter);

		mTabs.setAdapter(adapter);

		mViewPager.setOnPageChangeListener(this);

		// getBoolean returns false when showDrills is missing, so an intent with extras but no
		// flag opens page 0, the same as an intent with none.
		Bundle extras = getIntent().getExtras();

		// tab index opened when drills are requested
		int start_index = 1;
		if (this.getPackageName().equals("com.v1.v1golf2")) {
			start_index = 2;
		}

		if (extras != null) {
			Boolean showDrills = extras.getBoolean("showDrills");
			if (showDrills.booleanValue()) {
				mViewPager.setCurrentItem(start_index);
				setPagerPage(start_index, adapter.getItem(start_index));

			} else {
				mViewPager.setCurrentItem(1);
				// Starting on page 1 and switching to 0 after 50 ms makes a real page change with
				// the listener already attached, so onPageSelected runs for page 0 and
				// setPagerPage and the tab strip end on that page.
				mViewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						mViewPager.setCurrentItem(0);
					}
				}, 50);
				setPagerPage(0, adapter.getItem(0));
			}
		} else {
			mViewPager.setCurrentItem(1);
			mViewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					mViewPager.setCurrentItem(0);
				}
			}, 50);
			setPagerPage(0, adapter.getItem(0));
		}

	}

}
