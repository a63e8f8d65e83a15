// Stand-in for the Wear support library's WatchViewStub (not served): a plain FrameLayout whose
// layout is the children declared inside it, reported to the listener once they are inflated.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private OnLayoutInflatedListener mListener;
    private boolean mInflated;

    public WatchViewStub(Context context) {
        super(context);
        // Inflated at once; the Wear stub inflates its chosen layout later.
        mInflated = true;
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mInflated = true;
        if (mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
