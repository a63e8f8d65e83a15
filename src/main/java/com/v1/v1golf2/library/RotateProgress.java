/*
 * Frame layout that draws its children turned by a multiple of 90 degrees about its centre; layout
 * and touch handling stay unrotated.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RotateProgress extends FrameLayout {

    private int mOrientation;

    public RotateProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Values not divisible by 90 are ignored; others fold into 0 to 270, so 450 becomes 90.
     */
    public void setOrientation(int orientation) {
        if (orientation % 90 == 0) {
            mOrientation = orientation % 360;
            if (mOrientation < 0) {
                mOrientation += 360;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        float centerX = getWidth();
        float centerY = getHeight();
        // The negated angle turns the children counter-clockwise; save and restore keep the turn
        // to this draw pass.
        canvas.rotate(-mOrientation, centerX / 2, centerY / 2);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
