/*
 * An image button that holds a color value and an index for callers, and draws an optional mask
 * bitmap over its usual image while it is selected.
 */
package com.teltario.microfilm.roi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ColorButton extends ImageButton {
    
    /**
     * Only stored and returned here, never used in drawing.
     */
    private int mColor;
    private int mIndex;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Drawn unscaled from the view's top-left corner; while null, selection adds nothing to the
     * drawing.
     */
    private Bitmap mSelectedMask;

    public ColorButton(Context context) {
        super(context);
    }
    
    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public int getColor() {
        return mColor;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    public void setColor(int color) {
        mColor = color;
    }
    
    public void setIndex(int index) {
        mIndex = index;
    }
    
    public void setMaskImage(Bitmap maskBitmap) {
        mSelectedMask = maskBitmap;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The base image is drawn first so the mask ends up on top of it.
        super.onDraw(canvas);
        if (isSelected() && null != mSelectedMask) {
            canvas.drawBitmap(mSelectedMask, 0, 0, mPaint);
        }
    }

}
