package com.v1.v1golf2.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

/**
 * Asks the user to become a fan of the Facebook page. The caller reads the result: 1 for Yes,
 * 0 for No or Back.
 */
public class Facebook_PopUp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();

		setContentView(R.layout.facebook_popup);
		// Back or a tap outside counts as No.
		setResult(0);

		Button yes = (Button) findViewById(R.id.facebook_yes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 1 is the value the caller reads as Yes.
				setResult(1);
				finish();
			}
		});

		Button no = (Button) findViewById(R.id.facebook_no);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(0);
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so each visible period of the screen is its
		// own session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
