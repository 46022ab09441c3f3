/*
 * Turns the stock horizontal SeekBar into a vertical one by swapping width and height when
 * measuring and sizing, and by rotating the canvas before the superclass draws. Touches are
 * handled here rather than by SeekBar. The Y position is mapped to progress, from zero at the
 * bottom to getMax() at the top, and reported through the custom OnVerticalSeekBarChangeListener.
 * That listener must be set before the first touch, because it is called without a null check.
 */
package com.teltario.microfilm.roi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    /**
     * Records whether the last reported move was past the bottom or top edge. A drag held beyond
     * an edge then reports the clamped value once, not on every move event.
     */
    private boolean mIsMinBoundary;
    private boolean mIsMaxBoundary;
    private OnVerticalSeekBarChangeListener mVerticalSeekBarChangeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the sizes swapped makes the superclass lay out its track along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs exchanged, then swaps the measured result
        // back so the view comes out tall and narrow.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees after shifting by the height maps drawing x = 0 to the bottom
        // edge and x = height to the top, so the bar fills from the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mVerticalSeekBarChangeListener.onStartTrackingTouch(this);
                mVerticalSeekBarChangeListener.onProgressChanged(this, setupProgress(event), true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Same mapping as setupProgress but unclamped: below 0 means the finger is under
                // the bar, above 1 means it is over it.
                float raw = 1 - event.getY() / getHeight();
                if (raw < 0) {
                    if (mIsMinBoundary == false) {
                        mIsMinBoundary = true;
                        mIsMaxBoundary = false;
                        mVerticalSeekBarChangeListener.onProgressChanged(this, setupProgress(event), true);
                    }
                } else if (raw > 1) {
                    if (mIsMaxBoundary == false) {
                        mIsMinBoundary = false;
                        mIsMaxBoundary = true;
                        mVerticalSeekBarChangeListener.onProgressChanged(this, setupProgress(event), true);
                    }
                } else {
                    // Moving back inside the bar clears both flags, so the next crossing of either
                    // edge is reported again.
                    mIsMinBoundary = false;
                    mIsMaxBoundary = false;
                    mVerticalSeekBarChangeListener.onProgressChanged(this, setupProgress(event), true);
                }
                break;
            case MotionEvent.ACTION_UP:
                mVerticalSeekBarChangeListener.onProgressChanged(this, setupProgress(event), true);
                mVerticalSeekBarChangeListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends tracking without reporting a final progress.
                mVerticalSeekBarChangeListener.onStopTrackingTouch(this);
                break;
            default:
                break;
        }
        return true;
    }

    private int setupProgress(MotionEvent event) {
        // Example: with height 200 and the finger at y 50, raw is 0.75; with getMax() 100 the
        // progress becomes 75. Positions off the bar clamp to 0 or getMax().
        float raw = 1 - event.getY() / getHeight();
        if (raw < 0)
            raw = 0;
        else if (raw > 1)
            raw = 1;

        int progress = (int) (getMax() * raw);
        setProgress(progress);
        // Re-running the size-changed path with the current size makes the superclass lay the bar
        // out again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);

        return progress;
    }

    /**
     * Sets progress from code and refreshes the layout the same way a touch does, without
     * notifying the listener. It returns the value it was given.
     */
    public int setupProgress(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);

        return progress;
    }

    public void setOnVerticalSeekBarChangeListener(OnVerticalSeekBarChangeListener l) {
        mVerticalSeekBarChangeListener = l;
    }



    public interface OnVerticalSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
        public void onStartTrackingTouch(SeekBar seekBar);
        public void onStopTrackingTouch(SeekBar seekBar);
    }
}
