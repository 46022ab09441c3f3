/*
 * Fills a GL texture with an element's border image at the alpha of its current transition.
 * BindTexture finds the border and transition for the element's elapsed time, lets generateBorder
 * redraw the border's canvas bitmap at that alpha, and uploads the result with texImage2D.
 * BorderItem.mAlpha holds the last alpha drawn, so the canvas is only repainted when alpha
 * changes. RecycleBitmap releases the border's bitmap, and the GL calls need the current GL
 * context.
 */
package com.teltario.microfilm.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.item.BorderItem;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.LoadTexture;

public class BorderLoader {
    private PreviewContext mActivity;
    private ProcessGL mProcessGL;
    private BorderItem mBorder;
    private TransControl mTrans;

    public BorderLoader(PreviewContext activity, ProcessGL processGL) {
        mActivity = activity;
        mProcessGL = processGL;
    }

    /**
     * Returns false, making no GL call, when the border, transition or border bitmap is missing.
     * mBorder and mTrans are stored as fields because generateBorder reads them.
     */
    public boolean BindTexture(LoadTexture.TextureData mTextureData, ElementInfo mElementInfo) {
        boolean success = false;

        long timer = mElementInfo.timer.getElapse();
        mBorder = mActivity.mBorderManager.getBorder(mElementInfo.effect.getBorder().mBorderID);
        mTrans = mElementInfo.effect.getTrans(timer);

        if(mBorder != null && mTrans != null && mBorder.getBorderBitmap(mProcessGL) != null) {
            GLES20.glActiveTexture(mTextureData.mTextureUnit);
            mProcessGL.mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);
            // The elapsed time passed on is relative to the transition's start: total elapse minus
            // getPrevTime().
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, generateBorder(timer - mTrans.getPrevTime()), 0);
            success = true;
        }
        return success;
    }

    public void RecycleBitmap(ElementInfo mElementInfo) {
        BorderItem mBorder = mActivity.mBorderManager.getBorder(mElementInfo.effect.getBorder().mBorderID);
        if(mBorder != null){
            mBorder.destroyBitmap();
        }
    }

    /**
     * Example: alpha 0.5 with 0.5 cached returns the canvas bitmap untouched. With 0.8 cached, it
     * clears the canvas and redraws at paint alpha (int)(255 × 0.5) = 127.
     */
    private Bitmap generateBorder(long elapse){
        float mAlpha = mTrans.getAlpha(elapse);
        if (mAlpha == mBorder.mAlpha) {
            return mBorder.getBorderCanvas();
        }

        Canvas mBorderCanvas = new Canvas (mBorder.getBorderCanvas());
        PaintFlagsDrawFilter mPaintFlagsDrawFilter = new PaintFlagsDrawFilter (0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG);
        mBorderCanvas.setDrawFilter (mPaintFlagsDrawFilter);
        // Clearing first is needed because drawing a partly transparent bitmap over the previous
        // frame's pixels would stack up opacity.
        mBorderCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint mPaint = new Paint();
        mPaint.setAlpha ((int) (255 * mAlpha));

        mBorderCanvas.drawBitmap(mBorder.getBorderBitmap(mProcessGL), 0, 0, mPaint);
        mBorder.mAlpha = mAlpha;
        return mBorder.getBorderCanvas();
    }
}
