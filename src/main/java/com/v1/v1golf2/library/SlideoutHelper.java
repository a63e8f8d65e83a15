package com.v1.v1golf2.library;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Makes an activity a slide-out menu: activate() gives it the menu layout (a placeholder for the
 * menu's fragment over a dimmed cover), open() slides the menu in from the left, and close() slides
 * it out and finishes the activity. A tap on the cover closes the menu too.
 */
public class SlideoutHelper {
	private static final int DURATION = 250;

	private final Activity mActivity;
	private View mMenu;
	/**
	 * Guards close against repeated taps during the slide-out, which would start another animation
	 * and call finish again.
	 */
	private boolean mClosing = false;

	public SlideoutHelper(Activity activity) {
		mActivity = activity;
	}

	public void activate() {
		mActivity.setContentView(R.layout.slide_menu);
		// open and close use this view, so activate must come first.
		mMenu = mActivity.findViewById(R.id.slideout_placeholder);
		mActivity.findViewById(R.id.slideout_cover).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	public void open() {
		// Starts one full menu width to the left, off screen, and slides to its laid-out place.
		Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, 0, 0, 0, 0);
		in.setDuration(DURATION);
		mMenu.startAnimation(in);
	}

	public void close() {
		if (mClosing) {
			return;
		}
		mClosing = true;
		Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, 0, 0, 0, 0);
		out.setDuration(DURATION);
		// Keeps the menu off screen after the slide, so it does not jump back before the activity
		// goes.
		out.setFillAfter(true);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mActivity.finish();
				// The slide already played, so the activity's own close transition is turned off.
				mActivity.overridePendingTransition(0, 0);
			}
		});
		mMenu.startAnimation(out);
	}
}
