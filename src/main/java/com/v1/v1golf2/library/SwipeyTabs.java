package com.v1.v1golf2.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip that follows a ViewPager: the tab of the current page sits in the middle with a bar
 * under it, the tabs before and after it sit at the left and right edges, and while the pager is
 * dragged the tabs slide between those places. The host activity forwards its
 * ViewPager.OnPageChangeListener calls here. While the strip is not usable (setUsable(false)) the
 * host leaves page changes alone; the strip only keeps the flag.
 */
public class SwipeyTabs extends ViewGroup {

	private static final int BAR_HEIGHT_DP = 3;
	private static final int LINE_HEIGHT_DP = 1;

	private SwipeyTabsAdapter mAdapter;
	private int mCurrentPos = 0;
	private float mPositionOffset = 0f;
	private boolean mUsable = true;

	private final Paint mBarPaint = new Paint();
	private final Paint mLinePaint = new Paint();
	private final int mBarHeight;
	private final int mLineHeight;

	public SwipeyTabs(Context context) {
		this(context, null);
	}

	public SwipeyTabs(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeyTabs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		// Never below 1 px, so a low density cannot round the bar or line away: at density 0.75, 1
		// dp gives (int) 0.75 = 0, which is raised to 1.
		mBarHeight = Math.max(1, (int) (BAR_HEIGHT_DP * density));
		mLineHeight = Math.max(1, (int) (LINE_HEIGHT_DP * density));
		mBarPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		mLinePaint.setColor(Color.GRAY);
		setWillNotDraw(false);
	}

	/**
	 * Builds one tab per page of the adapter, which must also be the ViewPager's PagerAdapter.
	 */
	public void setAdapter(SwipeyTabsAdapter adapter) {
		mAdapter = adapter;
		// Old tabs and position are cleared before the new tabs are added, so a new adapter always
		// starts on page 0.
		removeAllViews();
		mCurrentPos = 0;
		mPositionOffset = 0f;
		if (adapter == null) {
			return;
		}
		// Throws ClassCastException unless the adapter is also a PagerAdapter; the tab count is
		// the page count.
		int count = ((PagerAdapter) adapter).getCount();
		for (int i = 0; i < count; i++) {
			addView(adapter.getTab(i, this));
		}
		updateSelection();
		requestLayout();
	}

	public void setUsable(boolean usable) {
		mUsable = usable;
	}

	public boolean getUsable() {
		return mUsable;
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page whose left part shows; positionOffset runs from 0 towards 1 on the
		// way to position + 1.
		mCurrentPos = position;
		mPositionOffset = positionOffset;
		positionTabs();
	}

	public void onPageSelected(int position) {
		mCurrentPos = position;
		mPositionOffset = 0f;
		// The selected state changes only on a selection, never while dragging.
		updateSelection();
		positionTabs();
	}

	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// Drops any leftover fraction so the tabs settle on their resting places.
			mPositionOffset = 0f;
			positionTabs();
		}
	}

	private void updateSelection() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == mCurrentPos);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Tabs may be at most as wide as the strip; their height is their own.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// The tallest tab plus room for the bar under it.
		int height = maxHeight + mBarHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Tab places depend only on the width and the current position, so the given bounds are
		// not used.
		positionTabs();
	}

	/**
	 * Where the left edge of a tab goes for its distance from the current page (0 = current,
	 * -1 = previous, 1 = next; fractions while dragging).
	 */
	private int tabLeft(float rel, int tabWidth, int width) {
		// For width 480 and tab 100: centre 190, right 380. rel -1 gives 0, -0.5 gives 95, 0 gives
		// 190, 0.5 gives 285, 1 gives 380, 2 gives 480 (just past the right edge), -2 gives -100.
		// The pieces meet at -1, 0 and 1, so tabs move without jumps.
		float centre = (width - tabWidth) / 2f;
		float right = width - tabWidth;
		float x;
		if (rel <= -1f) {
			x = (rel + 1f) * tabWidth;
		} else if (rel <= 0f) {
			x = centre * (rel + 1f);
		} else if (rel <= 1f) {
			x = centre + (right - centre) * rel;
		} else {
			x = right + (rel - 1f) * tabWidth;
		}
		return (int) x;
	}

	private void positionTabs() {
		int width = getWidth();
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			// On page 2 dragged a quarter of the way, tab 3 gets rel 0.75 and tab 2 gets -0.25.
			int left = tabLeft(i - (mCurrentPos + mPositionOffset), w, width);
			child.layout(left, top, left + w, top + child.getMeasuredHeight());
		}
		// The bar follows the tabs' new places, so the strip is redrawn.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the line and bar are painted over them.
		super.dispatchDraw(canvas);
		int height = getHeight();
		canvas.drawRect(0, height - mLineHeight, getWidth(), height, mLinePaint);
		// The bar sits under whichever tab is nearest the middle.
		int nearest = mCurrentPos + (mPositionOffset > 0.5f ? 1 : 0);
		// Also covers an empty strip, where no bar is drawn.
		if (nearest >= 0 && nearest < getChildCount()) {
			View tab = getChildAt(nearest);
			canvas.drawRect(tab.getLeft(), height - mBarHeight, tab.getRight(), height, mBarPaint);
		}
	}
}
