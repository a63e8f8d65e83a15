/*
 * Shows the stored videos of one organize group and routes video selection to a preview. onCreate
 * reads the group name, selected position and organize ID from the saved-state bundle, falling
 * back to the launching intent's extras, then builds a title and passes it to loader. The
 * StoredDetailFragment in the layout calls onVideoSelected: with a PreviewFragment laid out beside
 * the list, the preview is filled in place; otherwise PreviewActivity is started for a result.
 * Back navigation returns to CaptureVideo4 when launched from the camera app, or else closes a
 * visible CaptureAudioFragment or returns to StoredActivity.
 */
package com.v1.v1golf2.library;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

public class StoredDetailActivity extends BaseFragmentActivity 
implements StoredDetailFragment.OnVideoSelectedListener, StoredDetailFragment.OnChangedListener{
	String myText = null;
	public boolean sonyCamApp = false;
	/**
	 * Both start null and are filled in onCreate, first from saved state and then from intent
	 * extras.
	 */
	Integer selectedPosition, organizedID = null;
    /**
     * selectedRow and stored_sort are forwarded to PreviewActivity as parentSelectedPosition and
     * parentStoredSort.
     */
    public Integer selectedRow;
    public int stored_sort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 11) {
			if (!Consts.appsWithCutomTheme.contains(this.getPackageName()))
				this.setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.stored_detail_fragment);

		// A saved value wins; if the bundle lacks the key, getSerializable gives null and the
		// intent extras are tried next.
		myText = (savedInstanceState == null) ? null : (String) savedInstanceState.getSerializable("OrganizeName");	
		if (myText == null) {
			Bundle extras = getIntent().getExtras(); 
			// When extras exist but lack the key, getString returns null, so myText can remain
			// null.
			myText = (extras != null) ? myText = extras.getString("OrganizeName") : null;
		}

		selectedPosition = (savedInstanceState == null) ? null : (Integer) savedInstanceState.getSerializable("selectedPosition");
		if (selectedPosition == null) {
			Bundle extras = getIntent().getExtras(); 
			// Bundle.getInt returns 0 for a missing key, so whenever extras exist this yields a
			// number (0 at worst), never null.
			selectedPosition = (extras != null) ? selectedPosition = extras.getInt("selectedPosition") : null;
		}    			

		organizedID = (savedInstanceState == null) ? null : (Integer) savedInstanceState.getSerializable("Organize");
		if (organizedID == null) {
			Bundle extras = getIntent().getExtras(); 
			organizedID = (extras != null) ? organizedID = extras.getInt("Organize") : null;
		}   
		
		// When true, back navigation and doSony go to CaptureVideo4 instead of the stored list.
		this.sonyCamApp = getIntent().getExtras().getBoolean("fromSonyCamApp", false);

		/* On pre-Honeycomb devices, append the section name to the title. */
		TextView mTitle = (TextView) findViewById(R.id.title_text);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if (Utils.isProApp(this))
				mTitle.setText(mTitle.getText() + getString(R.string.space_dash) + getString(R.string.library));
			else
				mTitle.setText(mTitle.getText() + getString(R.string.space_dash) + getString(R.string.stored));
		}

		// Pro builds prefix the title with the library string, others with the stored string, each
		// joined to myText by space_dash.
		if (Utils.isProApp(this))
			loader(getString(R.string.library) + getString(R.string.space_dash) + myText);		
		else
			loader(getString(R.string.stored) + getString(R.string.space_dash) + myText);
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

	public void refreshLoader()
	{
		StoredDetailFragment fullFragment = (StoredDetailFragment) getSupportFragmentManager().findFragmentById(R.id.stored_detail_fragment);
		fullFragment.refreshLoader();
	}

	public void onVideoSelected(String SwingID, String Academy, Integer ViewFeeder, int SwingType) {
		PreviewFragment preview = (PreviewFragment) getSupportFragmentManager().findFragmentById(R.id.preview_fragment);

		// A laid-out preview fragment means a two-pane screen, so the preview is updated here
		// rather than opening a new activity.
		if (preview != null && preview.isInLayout()) {
			preview.setUpView(SwingID, Academy, ViewFeeder, SwingType);
			StoredDetailFragment fullFragment = (StoredDetailFragment) getSupportFragmentManager().findFragmentById(R.id.stored_detail_fragment);
			if (preview != null && preview.isInLayout())
				fullFragment.refreshLoader();
		}
		else {
			Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
			intent.putExtra("SwingID", SwingID);
			intent.putExtra("AcademyID", Academy);
			intent.putExtra("ViewFeeder", ViewFeeder);
			intent.putExtra("From", "Stored");
			intent.putExtra("parentSelectedPosition", this.selectedRow);
			intent.putExtra("parentOrganizedKeyName", this.myText);
			intent.putExtra("parentOrganizedID", this.organizedID);
			intent.putExtra("parentStoredSort", this.stored_sort);		
			// Request code 0 is what onActivityResult checks for.
			startActivityForResult(intent,0);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	public void onVideoSelected(Integer OrganizedID, String SwingID, String Academy, Integer selectedPosition, int SwingType) {
		
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// -1 is Activity.RESULT_OK: when the preview finishes with success, this screen closes as
		// well.
		if (requestCode == 0 && resultCode == -1)
			finish(); 
	}   

	public void onFragmentChanged() {

	}

	public void switchContent(final Fragment to, final String Tag) {
		if (to != null) {
			Log.d("V1", "in here 3");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The fragment is added over the preview container and put on the back stack, so Back
			// pops it.
			transaction.add(R.id.preview_fragment,to, Tag);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	public void doSony() {
		if (this.sonyCamApp) {
    		Intent intent = new Intent(StoredDetailActivity.this, CaptureVideo4.class);
    		// CLEAR_TOP with SINGLE_TOP returns to an existing CaptureVideo4 on the stack instead
    		// of stacking a new one.
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.putExtra("fromSonyCamApp", true);
    		startActivity(intent);
        	this.finish();      			
		}	
	}

	@Override
	public void onBackPressed()
	{	
		if (this.sonyCamApp) {
    		Intent intent = new Intent(StoredDetailActivity.this, CaptureVideo4.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(intent);
        	this.finish();
		}
		else {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// Only a visible CaptureAudioFragment is dismissed in place; any other state leaves
			// for StoredActivity.
			if (fragment != null && fragment instanceof CaptureAudioFragment && fragment.isVisible()) {
				transaction.remove(fragment);
				transaction.commit();
			}
			else {
				Intent intent = new Intent(getApplicationContext(), StoredActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
	}
}
