/*
 * Plain data holder for one drawn shape: the tool that made it, a handle point, its points with
 * their count, a selected flag and a colour.
 */
package com.v1.v1golf2.library;

import android.graphics.PointF;

public class DrawObject {

	public enum Tool {
    	kToolFree,
    	kToolLine,
    	kToolCircle,
    	kToolBox,
    	kToolPan,
    	kToolArrow,
    	kToolNone
	}

	public Tool tool;
	public PointF handle; 
	public int npoints; 
	public PointF[] points; 
	public boolean bSelected; 
	public int color; 
	
}
