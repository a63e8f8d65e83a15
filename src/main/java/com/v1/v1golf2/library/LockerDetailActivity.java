/*
 * Shows the video list for one locker status or for a search, hosting LockerDetailFragment and,
 * where the layout has one, a preview pane. onCreate resolves the query, selected position, status
 * name and status ID, each taken from saved state first and intent extras second, then titles the
 * screen through loader. A picked video either refreshes the in-layout PreviewFragment and the
 * list, or starts PreviewActivity with this screen's state as parent extras. An OK result from
 * that activity finishes this one too.
 */
package com.v1.v1golf2.library;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;

public class LockerDetailActivity extends BaseFragmentActivity implements
		LockerDetailFragment.OnVideoSelectedListener, LockerDetailFragment.OnChangedListener {

	/**
	 * Status name used in the title and sent to the preview as parentKeyStatusName; in a search it
	 * holds the search string resource instead.
	 */
	String myText = null;
	String query;
	String statusID = null;
	Integer selectedPosition;
    public Integer selectedRow = 0;
    /**
     * Sent unchanged to the preview as parentLockerSort; defaults to 0.
     */
    public int locker_sort;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		// setTheme runs before setContentView so the inflated layout picks up Holo; packages
		// listed in Consts.appsWithCutomTheme keep their own theme.
		if (Build.VERSION.SDK_INT >= 11 && !Consts.appsWithCutomTheme.contains(getPackageName()))
			setTheme(android.R.style.Theme_Holo);

		setContentView(R.layout.locker_detail_fragment);

		final Intent intent = getIntent();
		// Any non-search launch gets "-78", and the status-name branch below tests for exactly
		// that value.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		} else {
			// default - statuses
			query = "-78";
		}

		if (savedInstanceState == null) {
			selectedPosition = null;
		} else {
			// getSerializable yields null when the key was never saved, which sends control to the
			// extras fallback below.
			selectedPosition = (Integer) savedInstanceState.getSerializable("selectedPosition");
		}

		if (selectedPosition == null) {
			Bundle extras = getIntent().getExtras();
			// getInt returns 0 for a missing key, so once extras exist this is never null; an
			// intent carrying only StatusID gives 0.
			selectedPosition = (extras == null) ? null : extras.getInt("selectedPosition");
		}

		myText = null;
		// The status name is restored only for the statuses query; a search shows Search.
		if (query.equals("-78")) {

			if (savedInstanceState == null){
				myText = null;
			}else{
				myText = (String) savedInstanceState.getSerializable("StatusIDName");
			}

			if (myText == null) {
				Bundle extras = getIntent().getExtras();
				myText = (extras == null) ? null : extras.getString("StatusIDName");
			}

			TextView myActionBarTitle = (TextView) findViewById(R.id.title_text);

			// Only below API 11 is " - name" appended to the layout's title text; on newer
			// versions the text view is left as inflated.
			if (Build.VERSION.SDK_INT < 11)
				myActionBarTitle.setText(myActionBarTitle.getText() + getString(R.string.space_dash) + myText);

		} else {
			TextView myActionBarTitle = (TextView) findViewById(R.id.title_text);
			if (Build.VERSION.SDK_INT < 11)
				myActionBarTitle.setText(myActionBarTitle.getText() + getString(R.string.space_dash)
						+ getString(R.string.search));
			myText = getString(R.string.search);
		}

		if (savedInstanceState == null){
			statusID = null;
		}else{
			statusID = (String) savedInstanceState.getSerializable("StatusID");
		}
		// Stays null when neither saved state nor extras carry StatusID; it is then sent to the
		// preview as a null parentKeyStatus.
		if (statusID == null) {
			Bundle extras = getIntent().getExtras();
			statusID = (extras == null) ? null : extras.getString("StatusID");
		}

		// In the search case myText is the word Search.
		loader(getString(R.string.locker) + getString(R.string.space_dash) + myText);

		bannerLayoutUpdate();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onVideoSelected(String SwingID, String Academy, Integer ViewFeeder) {
		// is the preview fragment visible?
		PreviewFragment detail = (PreviewFragment) getSupportFragmentManager().findFragmentById(
				R.id.preview_fragment);
		// The preview pane is in the layout only in the two-pane layout; there the video plays in
		// place with a final argument of 0, and the list is reloaded.
		if (detail != null && detail.isInLayout()) {
			// preview fragment visible so use fragment and not new activity
			detail.setUpView(SwingID, Academy, ViewFeeder, 0);
			final LockerDetailFragment locker_detail_fragment = (LockerDetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.locker_detail_fragment);

			if (detail != null && detail.isInLayout()) {
				// this was a tablet and we changed which video is selected to play
				locker_detail_fragment.refreshLoader();
			}

			// exit now
			return;
		} else {

			Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
			intent.putExtra("SwingID", SwingID);
			intent.putExtra("AcademyID", Academy);
			intent.putExtra("ViewFeeder", ViewFeeder);
			intent.putExtra("From", "Locker");
			// These parent extras give the preview screen what it needs to rebuild this screen.
			intent.putExtra("parentSelectedPosition", selectedRow);
			intent.putExtra("parentKeyStatus", statusID);
			intent.putExtra("parentKeyStatusName", myText);
			intent.putExtra("parentLockerQuery", query);
			intent.putExtra("parentLockerSort", locker_sort);
			// Request code 0 is the one onActivityResult checks.
			startActivityForResult(intent, 0);

			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				
				// RESULT_OK closes this screen as well; any other result or request code leaves it
				// open.
				finish();
			}
		}
	}
	

	/**
	 * Uses add rather than replace, so the existing preview stays underneath and Back pops the new
	 * fragment off; a null fragment is ignored.
	 */
	public void switchContent(final Fragment fragment, String tag) {
		if (fragment != null) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.add(R.id.preview_fragment, fragment, tag);
			transaction.addToBackStack(null);

			transaction.commit();
		}
	}

	@Override
	// this is where we call finish for BACK pressed!!!
	public void onBackPressed() {

		// if Audio Capture is visible then remove it
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// specific case needed for audio
		if (fragment != null && fragment instanceof CaptureAudioFragment && fragment.isVisible()) {
			// Only a visible CaptureAudioFragment is removed; the activity stays open.
			transaction.remove(fragment);
			transaction.commit();
		} else {

			// clear the existing activity off the stack
			// 0x24000000 is FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
			final Intent intent = new Intent(getApplicationContext(), LockerActivity.class);
			intent.addFlags(0x04000000 | 0x20000000);
			// finish follows so this screen closes even though the clear-top flag would also drop
			// it.
			startActivity(intent);
			finish();

			// Mirrors the forward slide in onVideoSelected, giving the return the opposite
			// direction.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		}

	}

	/**
	 * Precondition: the layout must contain locker_detail_fragment, otherwise the call below
	 * throws NullPointerException.
	 */
	public void refreshLoader() {
		final LockerDetailFragment locker_detail_fragment = (LockerDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.locker_detail_fragment);
		locker_detail_fragment.refreshLoader();
	}

	/**
	 * Empty: change notifications are not acted on here.
	 */
	@Override
	public void onFragmentChanged() {
		
	}


	/**
	 * Empty: only the three-argument onVideoSelected does any work in this activity.
	 */
	@Override
	public void onVideoSelected(String Status, String SwingID, String Academy, Integer selectedPosition) {
		
	}
	

}
