/*
 * Hosts a PreviewPagerFragment that pages through swings from a parent stored or locker list. Each
 * parent-list value is taken from the saved instance state when present there, else from the
 * launching intent's extras. These values go to the pager with a start page: the saved pager
 * position, else parentSelectedPosition. Back closes a visible audio-capture or comments fragment,
 * or else finishes with a slide. On large screens in landscape, a restore reopens the matching
 * detail activity for the same swing and finishes this one.
 */
package com.v1.v1golf2.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

public class PreviewActivity extends BaseFragmentActivity {

	String SwingID = null;
	String Academy = null;
	private static final String CURRENT_VIEWPAPER_ITEM_TAG = "currentViewPagerItemTag";
	String FromWhere = null;
	Integer ViewFeeder = null;
	Integer parentSelectedPosition = null;
	String parentOrganizeKeyName = null;
	/**
	 * Static, so it is shared by every instance and overwritten by each onCreate.
	 */
	static Integer parentOrganizedID = null;
	Integer parentStoredSort = null;
	Integer parentLockerSort = null;
	String parentKeyStatus = null;
	String parentKeyStatusName = null;
	String parentLockerQuery = null;
	PreviewPagerFragment pagerFragment;

	ProgressBar mProgressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // The Holo theme applies from API 11 up unless the package is listed in
        // Consts.appsWithCutomTheme. It is set before setContentView so the layout inflates with
        // it.
        if(Build.VERSION.SDK_INT >= 11 && !Consts.appsWithCutomTheme.contains(getPackageName()))
        {
        	setTheme(android.R.style.Theme_Holo);
        }		
		
		setContentView(R.layout.preview_fragment);
		
		mProgressBar = (ProgressBar) findViewById ( R.id.preview_frag_progressbar );
		
		Bundle extras;
		Integer currentPagerIndex = null;

		// Each block below follows one pattern: saved state first, then intent extras. The value
		// stays null only when both lack it.
		SwingID = (savedInstanceState == null) ? null : (String) savedInstanceState
				.getSerializable("SwingID");
		if (SwingID == null) {
			extras = getIntent().getExtras();
			SwingID = extras != null ? extras.getString("SwingID") : null;
		}

		Academy = (savedInstanceState == null) ? null : (String) savedInstanceState
				.getSerializable("AcademyID");
		if (Academy == null)
		{
			extras = getIntent().getExtras();
			Academy = extras != null ? extras.getString("AcademyID") : null;
		}

		ViewFeeder = (savedInstanceState == null) ? null : (Integer) savedInstanceState
				.getSerializable("ViewFeeder");
		if (ViewFeeder == null) {
			extras = getIntent().getExtras();
			// Bundle.getInt returns 0 for an absent key, so when extras exist the Integer fields
			// become 0 rather than null.
			ViewFeeder = extras != null ? extras.getInt("ViewFeeder") : null;
		}

		FromWhere = (savedInstanceState == null) ? null : (String) savedInstanceState
				.getSerializable("From");
		if (FromWhere == null) {
			extras = getIntent().getExtras();
			FromWhere = extras != null ? extras.getString("From") : null;
		}

		parentSelectedPosition = (savedInstanceState == null) ? null : (Integer) savedInstanceState
				.getSerializable("parentSelectedPosition");
		if (parentSelectedPosition == null) {
			extras = getIntent().getExtras();
			parentSelectedPosition = extras != null ? extras.getInt("parentSelectedPosition") : null;
		}

		parentOrganizeKeyName = (savedInstanceState == null) ? null : (String) savedInstanceState
				.getSerializable("parentOrganizedKeyName");
		if (parentOrganizeKeyName == null) {
			extras = getIntent().getExtras();
			parentOrganizeKeyName = extras != null ? extras.getString("parentOrganizedKeyName") : null;
		}

		parentOrganizedID = (savedInstanceState == null) ? null : (Integer) savedInstanceState
				.getSerializable("parentOrganizedID");
		if (parentOrganizedID == null) {
			extras = getIntent().getExtras();
			parentOrganizedID = extras != null ? extras.getInt("parentOrganizedID") : null;
		}

		parentKeyStatus = (savedInstanceState == null) ? null : (String) savedInstanceState
				.getSerializable("parentKeyStatus");
		if (parentKeyStatus == null) {
			extras = getIntent().getExtras();
			parentKeyStatus = extras != null ? extras.getString("parentKeyStatus")
					: null;
		}

		parentKeyStatusName = (savedInstanceState == null) ? null : (String) savedInstanceState
				.getSerializable("parentKeyStatusName");
		if (parentKeyStatusName == null) {
			extras = getIntent().getExtras();
			parentKeyStatusName = extras != null ? extras
					.getString("parentKeyStatusName") : null;
		}

		parentStoredSort = (savedInstanceState == null) ? null : (Integer) savedInstanceState
				.getSerializable("parentStoredSort");
		if (parentStoredSort == null) {
			extras = getIntent().getExtras();
			parentStoredSort = extras != null ? extras.getInt("parentStoredSort") : null;
		}

		parentLockerSort = (savedInstanceState == null) ? null : (Integer) savedInstanceState
				.getSerializable("parentLockerSort");
		if (parentLockerSort == null) {
			extras = getIntent().getExtras();
			parentLockerSort = extras != null ? extras.getInt("parentLockerSort") : null;
		}

		parentLockerQuery = (savedInstanceState == null) ? null : (String) savedInstanceState
				.getSerializable("parentLockerQuery");
		if (parentLockerQuery == null) {
			extras = getIntent().getExtras();
			parentLockerQuery = extras != null ? extras.getString("parentLockerQuery") : null;
		}

		// getInt gives 0 when the key is absent, so currentPagerIndex is null only on a fresh
		// start. After recreation it is the saved page or 0.
		currentPagerIndex = (savedInstanceState == null) ? null : (Integer) savedInstanceState
				.getInt("currentViewPagerItemTag");

		TextView titleText = (TextView) findViewById(R.id.title_text);
		// This title block runs only below API 11.
		if(Build.VERSION.SDK_INT < 11)
		{
			if(Utils.isProApp(this))
			{
				titleText.setText(titleText.getText());
			}
			else
			{
				titleText.setText(titleText.getText());
			}
		}
		
		// Both branches show the loader with the same preview title.
		if (FromWhere != null && FromWhere.equals("Stored")) {
			loader(getString(R.string.preview));

		} else {
			loader(getString(R.string.preview));

		}
		
		
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// Adds the pager over the parent list's swings only if the container does not already hold
		// one. After recreation the fragment manager restores the old one, and adding again would
		// stack a second copy.
		Fragment previewFrag = fragmentManager.findFragmentByTag("pagerFragment");
		if(previewFrag == null || !(previewFrag instanceof PreviewPagerFragment))
		{
			// The saved page wins over the parent list's selection as the page to open.
			pagerFragment = PreviewPagerFragment.newInstance(SwingID, Academy, FromWhere, ViewFeeder,
					currentPagerIndex != null ? currentPagerIndex : parentSelectedPosition, parentOrganizeKeyName,
					parentOrganizedID, parentStoredSort, parentLockerSort, parentKeyStatus, parentKeyStatusName,
					parentLockerQuery);
			switchContent(pagerFragment, "pagerFragment");	
		}
		else
		{
			// Keeping a reference to the restored pager lets onSaveInstanceState read its current
			// page.
			pagerFragment = (PreviewPagerFragment) previewFrag;
		}
		
		
	}
	
	public String getFromWhere() {
		return FromWhere;
	}
	
	/**
	 * Adds without replacing and pushes onto the back stack. A null fragment is ignored.
	 */
	public void switchContent(final Fragment fragment, String tag) 
	{
		if (fragment != null) {
			Log.d("V1", "in here 4");			
			
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.preview_fragment, fragment, tag);
			transaction.addToBackStack(null);
			transaction.commit();
			


		}
	}	

	@Override
	public void onBackPressed() {
		
		// findFragmentById returns the most recently added fragment in the container, which is the
		// one on top.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// Audio-capture and comments fragments are removed with a fresh transaction while visible.
		// Anything else, including the pager itself, finishes the activity.
		if(fragment != null && fragment instanceof CaptureAudioFragment && fragment.isVisible())
		{
			transaction.remove(fragment);
			transaction.commit();

		}
		else
		if(fragment != null && fragment instanceof PreviewFragment_Comments && fragment.isVisible())
		{
			
			transaction.remove(fragment);
			transaction.commit();

		}
		else			
		{
			finish();	
			// Set right after finish, this gives the exit its slide-right animation.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}			
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		Resources resources = getResources();
		// These resource flags come from size-qualified resources and mark sw600dp and xlarge
		// screens.
		boolean isLargeDevice = resources.getBoolean(R.bool.isSW600dp);
		boolean isXLargeDevice = resources.getBoolean(R.bool.isXLarge);
		Configuration currConfig = getResources().getConfiguration();
		boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		if(isLargeDevice || isXLargeDevice)
		{
			if(isLandscape)
			{
				// "Stored" goes to StoredDetailActivity with the organize ID and name. Any other
				// or null origin goes to LockerDetailActivity with the status values.
				if (FromWhere != null && FromWhere.equals("Stored")) {
					
					Intent intent = new Intent(getApplicationContext(),
							StoredDetailActivity.class);
					Log.d("V1", "asdf");
					intent.putExtra("Organize", parentOrganizedID);
					
					if (parentOrganizeKeyName != null) {
						intent.putExtra("OrganizeName", parentOrganizeKeyName);

					}
					intent.putExtra("SwingID", SwingID);
					intent.putExtra("AcademyID", Academy);
					intent.putExtra("selectedPosition", parentSelectedPosition);
					startActivity(intent);
					// Finishing keeps the preview from staying beneath the detail screen.
					finish();

				} else {

					Intent intent = new Intent(getApplicationContext(),
							LockerDetailActivity.class);
					// Only the status name is guarded for null; the status ID is put in as it is.
					intent.putExtra("StatusID", parentKeyStatus);
					if (parentKeyStatusName != null) {
						intent.putExtra("StatusIDName", parentKeyStatusName);

					}
					intent.putExtra("SwingID", SwingID);
					intent.putExtra("AcademyID", Academy);

					intent.putExtra("selectedPosition", parentSelectedPosition);
					startActivity(intent);
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The base class saves view and fragment state first; the pager's page is added after.
		super.onSaveInstanceState(outState);
		if(pagerFragment != null){
			Integer currentItem = pagerFragment.getCurrentPosition();
			if(currentItem != null)
			{
				// CURRENT_VIEWPAPER_ITEM_TAG holds the same key onCreate reads back. Nothing is
				// saved when the pager reports no position.
				outState.putInt(CURRENT_VIEWPAPER_ITEM_TAG, currentItem);
			}
		}
		
	}
	
	@Override
	public void onStart()
	{
		super.onStart ();

		// Opens a FlurryAgent session tied to this activity, closed by onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
		
	}
		
    @Override
    public void onStop()
    {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }	
		
	
	
	

}
