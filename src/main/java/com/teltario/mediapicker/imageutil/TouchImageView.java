/*
 * Keeps one matrix that maps the drawable into the view. Each new drawable, resource or view size
 * resets it to a centred fit at zoom 1. A pinch scales it around the fingers' focus and a drag
 * while zoomed moves it; both end in keepInView, which shifts the image to cover the view or to
 * centre it. The shown size is read back from the matrix scale, so the matrix alone holds position
 * and zoom. GIF bytes become a stopped GifDrawable that startAnimation and stopAnimation play and
 * pause.
 */
package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The viewer's image: fitted into the view and centred, then zoomed by pinching (up to four
 * times) and moved by dragging while zoomed. Zoom is off while the view is disabled. It also
 * plays an animated GIF given as bytes.
 */
public class TouchImageView extends SmartImageView {
    private static final String TAG = "TouchImageView";
    private static final float MAX_ZOOM = 4f;

    private Matrix mMatrix;
    private float[] mValues = new float[9];
    /** Zoom relative to the fitted image: 1 is fitted. */
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private PointF mLast = new PointF();
    private GifDrawable mGif;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        // Without the MATRIX scale type, the ImageView ignores setImageMatrix and places the
        // drawable itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the running zoom to 1..MAX_ZOOM and applies only the ratio that is left,
                // so the matrix scale stays the fit scale times mZoom. For example, at 3.5 a pinch
                // factor of 1.5 gives 5.25, which is clamped to 4, so the factor applied is about
                // 1.14.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit the view, keeping its aspect, and centres it. */
    private void fitImage() {
        // The superclass constructor may call these overrides before init has built the matrix.
        if (mMatrix == null) {
            return;
        }
        Drawable d = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        mZoom = 1f;
        mMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            // The smaller ratio fits both sides. A 2000x2000 image in a 1000x500 view scales by
            // 0.25 to 500x500 and shifts 250 to the right.
            float scale = Math.min((float) viewWidth / d.getIntrinsicWidth(), (float) viewHeight / d.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((viewWidth - d.getIntrinsicWidth() * scale) / 2f,
                    (viewHeight - d.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    /** A side smaller than the view stays centred; a larger one may not leave a gap at an edge. */
    private void keepInView() {
        mMatrix.getValues(mValues);
        float dx = correction(mValues[Matrix.MTRANS_X], getImageWidth(), getWidth());
        float dy = correction(mValues[Matrix.MTRANS_Y], getImageHeight(), getHeight());
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    private static float correction(float trans, float imageSize, float viewSize) {
        // Works per axis: an image no wider than the view is centred, and a wider one is shifted
        // so no gap shows at an edge. With a view of 1000, an image of 1500 and trans -600, the
        // right edge sits at 900, so the image moves 100 to the right.
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        if (trans + imageSize < viewSize) {
            return viewSize - (trans + imageSize);
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false passes touches to the parent while the view is disabled or has no
        // drawable.
        if (!isEnabled() || getDrawable() == null) {
            return false;
        }
        // Fed before the switch, so isInProgress below already reflects this event.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags are ignored at the fitted zoom and during a pinch. mLast still follows the
                // finger, so the next drag starts without a jump.
                if (!mScaleDetector.isInProgress() && mZoom > 1f) {
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    keepInView();
                }
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the drag continues from the finger left down:
                // index 1 if the first finger lifted.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(remaining), event.getY(remaining));
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN is what makes the view receive the moves that follow.
        return true;
    }

    /** Width of the image as shown, in pixels. */
    public float getImageWidth() {
        Drawable d = getDrawable();
        if (d == null) {
            return 0;
        }
        mMatrix.getValues(mValues);
        // Intrinsic size times the matrix scale: 2000 px fitted at 0.25 shows as 500, and as 2000
        // at four times zoom.
        return d.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
    }

    /** Height of the image as shown, in pixels. */
    public float getImageHeight() {
        Drawable d = getDrawable();
        if (d == null) {
            return 0;
        }
        mMatrix.getValues(mValues);
        return d.getIntrinsicHeight() * mValues[Matrix.MSCALE_Y];
    }

    /** Shows the first frame of the GIF in the bytes; startAnimation plays it. */
    public void setBytes(byte[] bytes) {
        // The previous GIF is stopped before it is replaced.
        stopAnimation();
        try {
            mGif = new GifDrawable(bytes);
            mGif.stop();
            setImageDrawable(mGif);
        } catch (IOException e) {
            Log.d(TAG, "setBytes: " + e);
            mGif = null;
        }
    }

    public void startAnimation() {
        if (mGif != null) {
            mGif.start();
        }
    }

    public void stopAnimation() {
        if (mGif != null) {
            mGif.stop();
        }
    }
}
