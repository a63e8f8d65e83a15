/*
 * Frame layout that draws its timer child turned by a multiple of 90 degrees and shifted by
 * amounts based on that child's text size.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class RotateTimerTime extends FrameLayout {

    private int mOrientation;
    private float mTextSize;

    public RotateTimerTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate () {
        // Read once after inflation; if the timer_time view is missing, the error is dropped and
        // mTextSize stays 0.
        try {
            TextView timerTime = (TextView) findViewById(R.id.timer_time);
            mTextSize = timerTime.getTextSize();
        }catch(Exception e) {

        }
    }

    public void setOrientation(int orientation) {
        // Non-multiples of 90 are ignored; others fold into 0 to 270, so -270 becomes 90.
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
        // At 90 or 270 the content shifts left by half the width less half the text size, so width
        // 120 and text size 30 give -45. At 0 or 180 it shifts down by half the height less half
        // the text size, before the rotation.
        if(mOrientation != 0 && mOrientation != 180) {
            canvas.translate(-centerX / 2 + mTextSize/2, 0);
        }else{

            canvas.translate(0, centerY / 2 - mTextSize/2);

        }
        canvas.rotate(-mOrientation, centerX / 2, centerY / 2);


        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
