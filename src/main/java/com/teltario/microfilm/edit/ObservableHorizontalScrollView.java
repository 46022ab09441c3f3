package com.teltario.microfilm.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scrolls and the start and end of a fling to one
 * listener. The pro editor's time line is one of these: the scroll offset is the play time.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface ObservableHorizontalScrollViewListener {
        void onScrollChanged(ObservableHorizontalScrollView horizontalScrollView, int x, int y, int oldx, int oldy);

        void onFlingStarted();

        void onFlingStopped();
    }

    /**
     * A fling counts as stopped once the scroll position stays the same for this long.
     */
    private static final int FLING_CHECK_INTERVAL = 50;

    private ObservableHorizontalScrollViewListener mListener = null;
    private boolean mIsFling = false;
    private int mLastScrollX;

    private final Runnable mFlingChecker = new Runnable() {
        @Override
        public void run() {
            if (!mIsFling) {
                return;
            }
            if (getScrollX() == mLastScrollX) {
                mIsFling = false;
                if (mListener != null) {
                    mListener.onFlingStopped();
                }
            } else {
                mLastScrollX = getScrollX();
                postDelayed(this, FLING_CHECK_INTERVAL);
            }
        }
    };

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener stops the reports.
     */
    public void setObservableHorizontalScrollViewListener(ObservableHorizontalScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (mListener != null) {
            mListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        if (!mIsFling) {
            mIsFling = true;
            if (mListener != null) {
                mListener.onFlingStarted();
            }
        }
        mLastScrollX = getScrollX();
        removeCallbacks(mFlingChecker);
        postDelayed(mFlingChecker, FLING_CHECK_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mFlingChecker);
        mIsFling = false;
        super.onDetachedFromWindow();
    }
}
