/*
 * Keeps a SmartImageView square by setting its height to its measured width, with the image
 * center-cropped to fill it. Clicks reach a listener only after setSquareImageListener, which
 * installs the click handler; the constructors do not.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.mediapicker.imageutil.SmartImageTask;
import com.teltario.mediapicker.imageutil.SmartImageView;

/**
 * A square SmartImageView for folder covers and the picked items in the tray.
 */
public class SquareImageView2 extends SmartImageView {

    public interface SquareImage2Listener {
        void onSquareImageClicked(SquareImageView2 view);
    }

    private SquareImage2Listener mListener;

    public SquareImageView2(Context context) {
        super(context);
        init();
    }

    public SquareImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SquareImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setSquareImageListener(SquareImage2Listener listener) {
        mListener = listener;
        // Until this runs the view has no click handler, and setting one also marks the view
        // clickable.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null leaves the handler installed, but clicks then do nothing.
                if (mListener != null) {
                    mListener.onSquareImageClicked(SquareImageView2.this);
                }
            }
        });
    }

    /** The cover of a video folder: the first frame of the video. */
    public void setImageUrlVideoshowFolder(String url, int fallbackResource, int loadingResource,
            SmartImageTask.OnCompleteListener completeListener) {
        setImageUrlVideo(url, fallbackResource, loadingResource, completeListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width alone decides the side: a 120-pixel-wide column gives a 120 by 120 cell,
        // whatever height the layout asked for.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
