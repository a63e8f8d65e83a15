/*
 * A ViewPager that leaves touches landing on its child with id scroll to that child instead of
 * claiming them for swiping. All other touches, and any failure during the check, fall back to
 * normal pager handling.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PreviewViewPager extends ViewPager {
	
    private static final int TOP_MENU_HEIGHT = 45;

    public PreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
       
        try {
        	View v = findViewById(R.id.scroll);
        	if (v != null) {
				Rect hitRect = new Rect();
	    		
	         	int loc[] = new int[2];
	            v.getLocationInWindow(loc);
	         	v.getHitRect(hitRect);
	         	// Subtracts a 45dp top menu from the child's window position. For example, at
	         	// density 2.0 a child at window y 200 gives 200 − 90 = 110, so a touch at y 150 is
	         	// tested at 40.
	         	int layerToBaseOffset = loc[1] - (int)dipToPixels(getContext(), TOP_MENU_HEIGHT);
	         	// let the scroll view handle touches that fall inside it
	         	if(hitRect.contains((int) event.getX(), (int) event.getY() - layerToBaseOffset))
	         		{
	         			// Returning false stops the pager from intercepting, so the child receives
	         			// the touch.
	         			return false;
	         		}
			}
             
        } catch (Exception e) {
            Log.e(PreviewViewPager.class.getSimpleName(), "Unable to intercept touch event");
        }
        
        return super.onInterceptTouchEvent(event);
    }

    private static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }
}
