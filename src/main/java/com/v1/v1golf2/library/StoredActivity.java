package com.v1.v1golf2.library;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

/**
 * The stored-videos screen: the labels with their video counts (StoredFragment). A tapped label
 * opens its videos in StoredDetailActivity.
 */
public class StoredActivity extends BaseFragmentActivity implements StoredFragment.OnStoredSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holo applies from API 11 on, except for packages listed in appsWithCutomTheme.
		if (Build.VERSION.SDK_INT >= 11) {
			if (!Consts.appsWithCutomTheme.contains(this.getPackageName()))
				this.setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.stored_activity_fragment);

		// The pro app calls its stored videos the library, as StoredDetailActivity does.
		if (Utils.isProApp(this))
			loader(getString(R.string.library));
		else
			loader(getString(R.string.stored));
		bannerLayoutUpdate();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each Flurry session runs from onStart to onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onStoredSelected(Integer StoredID, String StoredName) {
		Intent intent = new Intent(getApplicationContext(), StoredDetailActivity.class);
		// The label's id and name are passed under the "Organize" and "OrganizeName" keys.
		intent.putExtra("Organize", StoredID);
		intent.putExtra("OrganizeName", StoredName);
		startActivity(intent);
		// Slides the detail screen in from the right.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
