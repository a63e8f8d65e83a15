/*
 * Places the two movie views held in AnalyzeActivity.movie inside this group, according to
 * AnalyzeActivity.nCompareMode. Side-by-side mode splits the bounds in half along the longer side.
 * Overlay mode gives both movies the full area and brings one of them to the front.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class AnalyzeView extends ViewGroup {

	public AnalyzeView(Context context) {
	    super(context);

	    // Assume for now we'll take over the entire area, we can make adjustments based on SxS or Overlay later.
	    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    
        // Turning off splitting keeps a multi-touch gesture from being spread across both movie
        // views.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  {
			setMotionEventSplittingEnabled(false);
    }		  
	}

    @Override
    protected void onSizeChanged(int width, int height, int ow, int oh) {
        super.onSizeChanged(width, height, ow, oh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int width = (r - l), height = (b - t);

    	// Both rectangles start as the full bounds. Overlay mode leaves them equal, so the movies
    	// sit on top of each other.
    	Rect left = new Rect(l,t,r,b);
    	Rect right = new Rect(l,t,r,b);
        switch (AnalyzeActivity.nCompareMode) {
            case kCompareSxS: {
            	// Example: bounds of 1200x800 give a width of 600, so the left movie takes l to
            	// l+600 and the right movie takes l+600 to r. Taller bounds are split into top and
            	// bottom halves instead.
            	if(width > height)
            	{
            		width /= 2;
        	        left.right = left.left + width;
    	            right.left = left.right;
            	}
            	else
            	{
            		height /= 2;
        	        left.bottom = left.top + height;
    	            right.top = left.bottom;
            	}
                break;
            }
            case kCompareOverlay:
            	try {
            		// A control value of 2 brings movie 0 to the front; any other value brings the
            		// movie at that index forward.
            		if(AnalyzeActivity.nMovieControl == 2)
            			AnalyzeActivity.movie[0].bringToFront();
            		else
            			AnalyzeActivity.movie[AnalyzeActivity.nMovieControl].bringToFront();
            	}
            	catch(Exception e)
            	{
            		// Do nothing
            	}
                break;
        }

        // Any exception, for example when the movies do not exist yet, ends the layout without
        // placing them.
        try {
           AnalyzeActivity.movie[0].measure(width,height);
           AnalyzeActivity.movie[1].measure(width,height);

            AnalyzeActivity.movie[0].layout(left.left,left.top,left.right, left.bottom);
            AnalyzeActivity.movie[1].layout(right.left,right.top,right.right,right.bottom);
		
            AnalyzeActivity.movie[0].viewFlash.setVisibility(View.GONE);
            AnalyzeActivity.movie[1].viewFlash.setVisibility(View.GONE);
        }
        catch(Exception e)
        {
     	   return;
        }
    }
}
