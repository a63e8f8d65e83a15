/*
 * Shows the help layout for the drawing tools, whose close button finishes the activity. Each
 * start and stop opens and ends a Flurry session with the app's Flurry id.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

/**
 * Help for the analyzer's drawing tools, opened from Tools_PopUp.
 */
public class Tools_Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page view is counted on every create, before the layout is set.
		FlurryAgent.onPageView();
		setContentView(R.layout.tools_help);
		Button closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
