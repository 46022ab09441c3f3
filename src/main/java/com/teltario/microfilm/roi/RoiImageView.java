/*
 * Draws the image and, once the shader is enabled, a shaded overlay with one unshaded window in
 * the aspect ratio the listener's theme picks. Each onDraw compares the view's shape with that
 * ratio. It makes the window span the full width or the full height, then slides it along the
 * other axis. Normally it is centered on the setAim point; while setOnRegionTouch is on, it stays
 * at the rect's current position and its clamped center goes back through the listener.
 * setListener must run before any draw in touch mode.
 */
package com.teltario.microfilm.roi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.microfilm.R;

public class RoiImageView extends ImageView {

    /**
     * Set from the shape comparison at the start of each onDraw and read only later in that same
     * draw.
     */
    private int mCompare;

    /**
     * Must be set before any draw with region touch on, because that branch calls it.
     */
    private RoiActivity.SetAimPositionListener mListener;

    /**
     * wRatio and hRatio stay 0 until setListener maps a known code, and an unknown code keeps the
     * old values. With both at 0 the shape comparison comes out equal, so the window is the whole
     * view.
     */
    private int wRatio;

    private int hRatio;

    private boolean mOnRegionTouch = false;

    private boolean mDrawShader = false;

    /**
     * mAimX and mAimY start at -1, so before setAim the window clamps to the top or left edge.
     */
    private float mAimX = -1;

    private float mAimY = -1;

    /**
     * One instance is reused on every draw and returned as is by getClearRectF. In touch mode its
     * current top or left is where the next draw starts.
     */
    private RectF mClearRectF = new RectF();

    /**
     * CLEAR mode erases whatever lies under the shape drawn with it, which cuts the window out of
     * the shade.
     */
    private Paint clearPaint = new Paint();

    private Paint rectPaint;

    public RoiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(getResources().getDimensionPixelSize(
                R.dimen.dotline_width));
        rectPaint.setColor(0xffaaaaaa);
    }

    public void setListener(RoiActivity.SetAimPositionListener listener) {
        mListener = listener;

        switch (mListener.getThemeRatio()) {
            case 0: // 16:9
                wRatio = 16;
                hRatio = 9;
                break;
            case 1: // 4:3
                wRatio = 4;
                hRatio = 3;
                break;
            case 2: // 1:1
                wRatio = hRatio = 1;
                break;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // 1: view is wider than the ratio, 0: view is taller, 2: exact match
        if (hRatio * w > wRatio * h) {
            mCompare = 1;
        } else if (hRatio * w < wRatio * h) {
            mCompare = 0;
        } else {
            mCompare = 2;
        }

        if (!mOnRegionTouch) {
            switch (mCompare) {
                case 0:
                    // Example: a 1080x1920 view at 16:9 gives 9*1080 < 16*1920, so case 0, and
                    // clearH = 1080*9/16 = 607.5. An aimY of 100 gives top 100-303.75, which
                    // clamps to 0.
                    float clearH = ((float) w * hRatio / wRatio);
                    float top = mAimY - clearH / 2;
                    if (top < 0) {
                        top = 0;
                    }
                    float bot = top + clearH;
                    // Near the bottom the window is pushed up so its full height stays inside.
                    // With aimY 1800, top 1496.25 and bot 2103.75 become bot 1920 and top 1312.5.
                    if (bot > h) {
                        bot = h;
                        top = h - clearH;
                    }
                    // The right and bottom edges sit one pixel inside the computed span.
                    mClearRectF.set(0, top, w - 1, bot - 1);
                    break;
                case 1:
                    float clearW = ((float) h * wRatio / hRatio);
                    float left = mAimX - clearW / 2;
                    if (left < 0) {
                        left = 0;
                    }
                    float right = left + clearW;
                    if (right > w) {
                        right = w;
                        left = w - clearW;
                    }
                    mClearRectF.set(left, 0, right - 1, h - 1);
                    break;
                default:
                    // On an exact match the window is the whole view, without the one-pixel inset.
                    mClearRectF.set(0, 0, w, h);
                    break;
            }
        } else {
            switch (mCompare) {
                case 0:
                    float clearH = ((float) w * hRatio / wRatio);
                    // Starts from the rect's own top, which may have changed since the last draw,
                    // instead of from the aim point.
                    float top = mClearRectF.top;
                    if (top < 0) {
                        top = 0;
                    }
                    float bot = top + clearH;
                    if (bot > h) {
                        bot = h;
                        top = h - clearH;
                    }
                    mClearRectF.set(0, top, w - 1, bot - 1);

                    // Reports the clamped center, so the caller's aim follows where the window
                    // actually landed.
                    mListener.setAimPosition(mClearRectF.centerX(),
                            mClearRectF.centerY());
                    break;
                case 1:
                    float clearW = ((float) h * wRatio / hRatio);
                    float left = mClearRectF.left;
                    if (left < 0) {
                        left = 0;
                    }
                    float right = left + clearW;
                    if (right > w) {
                        right = w;
                        left = w - clearW;
                    }
                    mClearRectF.set(left, 0, right - 1, h - 1);

                    mListener.setAimPosition(mClearRectF.centerX(),
                            mClearRectF.centerY());
                    break;
                default:
                    mClearRectF.set(0, 0, w, h);
                    break;
            }
        }

        if (mDrawShader) {
            // Drawing into an offscreen layer lets CLEAR erase only the shade. On the plain canvas
            // it would also erase the image drawn by super.onDraw.
            int sc = canvas.saveLayer(0, 0, w, h, null,
                    Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(0x60000000);
            canvas.drawRect(mClearRectF, clearPaint);

            // A copy, so the outline's small offsets never alter the rect that getClearRectF hands
            // out.
            RectF boundRectF = new RectF(mClearRectF);
            boundRectF.left += 1;
            boundRectF.right += .5f;
            canvas.drawRect(boundRectF, rectPaint);

            canvas.restoreToCount(sc);
        }
    }

    public void setOnRegionTouch(boolean touch) {
        mOnRegionTouch = touch;
    }

    public void setAim(float x, float y) {
        mAimX = x;
        mAimY = y;
    }

    public RectF getClearRectF() {
        return mClearRectF;
    }

    public void enableDrawShader() {
        mDrawShader = true;
    }
}
