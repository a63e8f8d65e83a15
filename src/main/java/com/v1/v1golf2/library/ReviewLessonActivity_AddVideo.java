/*
 * Hosts the add-video review screen and returns the videos chosen in the fragment to the caller as
 * a result intent. onCreate hides the action bar, decides from the launch intent whether this is a
 * search (query from SearchManager) or a normal launch (marked by the sentinel "-78"), derives a
 * title string and passes it to loader. The four-list onAdded packs its lists into the extras
 * titles, dates, urls and thumbs. Flurry sessions open in onStart and close in onStop.
 */
package com.v1.v1golf2.library;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class ReviewLessonActivity_AddVideo extends BaseFragmentActivity implements
        ReviewLessonFragment_AddVideo.OnAddedListener{
	
	String query;

    @SuppressWarnings({ "deprecation", "annotation" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= 11) {
			
			// The Holo theme applies only when the package is not in the custom-theme set; it is
			// set before setContentView so the layout uses it.
			if (!Consts.appsWithCutomTheme.contains(getPackageName()))
				setTheme(android.R.style.Theme_Holo);
		           
			// Hide title. use buttons as a title            
			final ActionBar bar = getActionBar();            
			
			if (bar != null)    
			bar.hide(); 
			
		}
		
		 

	
		setContentView(R.layout.reviewlesson_activity_addvideo);

		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			query = intent.getStringExtra(SearchManager.QUERY);

		} else {
			query = "-78";
		}

		String tmepStr = null;
		if (query.equals("-78")) {

			// The name comes from the saved state first, then from the intent extras, and stays
			// null if neither has it.
			String StatusIDName = null;
			if (savedInstanceState == null)
				StatusIDName = null;
			else
				StatusIDName = (String) savedInstanceState
						.getSerializable("StatusIDName");
			if (StatusIDName == null) {
				Bundle extras = getIntent().getExtras();
				if (extras == null) {
					StatusIDName = null;
				} else {
					StatusIDName = extras.getString("StatusIDName");
				}
			}
			TextView v = (TextView) findViewById(R.id.title_text);

			// On API 11 and above, the in-layout bar and the action bar title are both hidden, so
			// the title travels in tmepStr instead; older platforms append it to the title text
			// view.
			if (Build.VERSION.SDK_INT >= 11) {

				findViewById(R.id.top_menu).setVisibility(View.GONE);

				final ActionBar bar1 = getActionBar();
				if (bar1 != null)
					bar1.setDisplayShowTitleEnabled(false);
			}

			else {

				v.setText(v.getText() + getString(R.string.space_dash)
						+ StatusIDName);

			}

			tmepStr = StatusIDName;

		} else {

			TextView v = (TextView) findViewById(R.id.title_text);

			if (Build.VERSION.SDK_INT >= 11) {

				findViewById(R.id.top_menu).setVisibility(View.GONE);

				final ActionBar bar2 = getActionBar();
				if (bar2 != null) {
					bar2.setDisplayShowTitleEnabled(false);
					// tmepStr is set only when an action bar exists; otherwise loader receives
					// null.
					tmepStr = getString(R.string.search);
				}
			}

			else {
				v.setText(v.getText() + getString(R.string.space_dash)
						+ getString(R.string.search));

			}

		}


		loader(tmepStr);

	}
	
	@Override
	public void onStart(){

		super.onStart();
		
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));

	}
	
	@Override
    public void onStop() {

		super.onStop();
    	
    	FlurryAgent.onEndSession(this);

    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();		
		
		// Runs after super.onBackPressed has finished the activity, so the slide animations apply
		// to this exit.
		overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
	}

	@Override
	public void onAdded(ArrayList<String> listTitles, ArrayList<String> listDates,
			ArrayList<String> listURLs, ArrayList<String> listThumbs) {
		// Just forward the info to the parent activity
		
		Intent returnIntent = new Intent();
		returnIntent.putStringArrayListExtra("titles",
				listTitles);
		returnIntent.putStringArrayListExtra("dates",
				listDates);
		returnIntent.putStringArrayListExtra("urls",
				listURLs);
		returnIntent.putStringArrayListExtra("thumbs",
				listThumbs);
		// The result is only recorded here; the caller receives it when this activity finishes.
		setResult(0, returnIntent);
		
	}
	
	/**
	 * The single-video callback does nothing on this screen.
	 */
	@Override
	public void onAdded(String Title, String Date, String URL, String Thumb) {
		
	}
}
