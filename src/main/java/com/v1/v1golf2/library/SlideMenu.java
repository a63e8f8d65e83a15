/*
 * Hosts the slide-out menu. onCreate activates a SlideoutHelper, adds SlideFragment into the
 * placeholder under tag "menu", and opens it. Back closes the slide-out instead of finishing.
 */
package com.v1.v1golf2.library;

import android.os.Bundle;
import android.view.KeyEvent;

public class SlideMenu extends BaseFragmentActivity {
	private SlideoutHelper mSlideoutHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		loader(null);
		
		mSlideoutHelper = new SlideoutHelper(this);
		mSlideoutHelper.activate();

		getSupportFragmentManager().beginTransaction().add(R.id.slideout_placeholder, new SlideFragment(), "menu").commit();

		mSlideoutHelper.open();
		
		loader(null);
 		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mSlideoutHelper.close();
			// Returning true consumes Back, so the default finish does not run.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		mSlideoutHelper.close();
	}

	/**
	 * SlideFragment calls this to close the menu after a tap.
	 */
	public SlideoutHelper getSlideoutHelper() {
		return mSlideoutHelper;
	}
	
}
