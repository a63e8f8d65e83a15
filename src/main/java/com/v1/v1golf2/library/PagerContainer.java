package com.v1.v1golf2.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Holds a ViewPager that is narrower than itself, so the pages beside the current one show at
 * the sides. Those side pages lie outside the pager, so touches there are handed to the pager,
 * and the container redraws while the pager scrolls.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;

	public PagerContainer(Context context) {
		super(context);
		// The neighbouring pages are drawn outside the pager's bounds, and without this they would
		// be clipped away.
		setClipChildren(false);
	}

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout gives the pager as the first child.
		mPager = (ViewPager) getChildAt(0);
		// The container hears every scroll so it can redraw the side pages in step with the pager.
		mPager.addOnPageChangeListener(this);
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A touch that reached the container missed the pager: move it into the pager's frame.
		ev.offsetLocation(-mPager.getLeft(), -mPager.getTop());
		// Touches outside the pager, on the side pages, still drive the swipe.
		return mPager.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The side pages lie outside the pager, so the container must repaint on every scroll
		// step.
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
