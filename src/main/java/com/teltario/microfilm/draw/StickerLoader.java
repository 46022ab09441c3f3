/*
 * Renders a sticker into an OpenGL texture for each preview frame. BindTexture reads the element's
 * timer, asks its effect for the current transition, looks the sticker up by ID, and uploads the
 * bitmap from generateSticker to the given texture unit. generateSticker redraws the sticker's
 * reusable canvas with the transition alpha. The transition and sticker are kept in fields between
 * these calls, so generateSticker relies on BindTexture having set them first.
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
import android.util.Log;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.item.StickerItem;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.LoadTexture;

public class StickerLoader{
	private static final String TAG = "StickerLoader";
    
	private PreviewContext mActivity;
	private StickerItem mSticker;
	
	private ProcessGL mProcessGL;
	private TransControl mTrans;
	
	public StickerLoader(PreviewContext activity,ProcessGL processGL) {
		mActivity = activity;
		mProcessGL = processGL;
	}
	
	/**
	 * Returns true only when a texture was uploaded. It returns false when there is no transition,
	 * the blink slot is off, the sticker is missing or its bitmap can't be loaded, or the upload
	 * throws a NullPointerException.
	 */
	public boolean BindTexture(LoadTexture.TextureData mTextureData,ElementInfo mElementInfo){
		
		boolean bound = false;
		long elapse =  mElementInfo.timer.getElapse();
		mTrans = mElementInfo.effect.getTrans(elapse);
		
		// mask type 100 blinks: skipped on every other 400 ms slot
		if( mTrans == null 
				||(mTrans.getMaskType()==100 && ((mElementInfo.timer.getElapse()/400L)%2L==0L))){
			// With an elapse of 0–399 ms the slot is 0, which is even, so nothing is bound;
			// 400–799 ms gives slot 1 and drawing goes ahead.
			return bound;
		}
		
		mSticker = mActivity.mStickerManager.getSticker(mElementInfo.effect.getSticker().mStickerID);
		
		if(mSticker != null && mSticker.getStickerBitmap(mProcessGL)){
			
	        /** set needed texture when use multiple picture/video, location is important  */
	        GLES20.glActiveTexture(mTextureData.mTextureUnit);
	        /** Bind the sprite texture and bitmap */
	        mProcessGL.mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);
	        try {
		        // The time given to generateSticker is counted from the transition's previous
		        // time, not from the element's start.
		        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, generateSticker(elapse - mTrans.getPrevTime()), 0);
		        bound = true;
	        } catch (NullPointerException e) {
	        	Log.w(TAG, "BindTexture(...): " + Log.getStackTraceString(e));
	        }
		}
		return bound;
	}
	
	public void RecycleBitmap( ElementInfo mElementInfo )
	{
		StickerItem mStickerItem = mActivity.mStickerManager.getSticker(mElementInfo.effect.getSticker().mStickerID);
		if(mStickerItem!= null)	mStickerItem.destroyBitmap();
	}
	
	/**
	 * Draws the sticker onto its canvas bitmap with the transition alpha
	 * @param time The elapsed time of the transition
	 * @return bitmap The sticker canvas bitmap
	 */
	private Bitmap generateSticker(long time){
		float alpha = mTrans.getAlpha(time);
		Bitmap map = mSticker.getStickerCanvas();
		
        // The canvas is redrawn only when the alpha changed since the last draw or the sticker is
        // animated; otherwise the canvas drawn earlier is returned unchanged.
        if ((alpha != mSticker.mAlpha || mSticker.IsGIF()) && map != null){
        	Canvas canvasTemp = new Canvas(map);
        	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG);
        	canvasTemp.setDrawFilter(pfd);

        	// Clear the previous drawing
        	 canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        	 
        	 // Paint with the transition alpha
             Paint mPaint = new Paint();
             // An alpha of 0.5 gives (int) 127.5, which is 127.
             mPaint.setAlpha((int) (255 * alpha));
             
             if(mSticker.IsGIF()){
            	 Bitmap decodeMap = mSticker.getAnimStickerBitmap(time);
                 if (decodeMap != null && !decodeMap.isRecycled()){
                     canvasTemp.drawBitmap(decodeMap, 0.0f, 0.0f, mPaint);
                 }
             }else{
            	 Bitmap decodeMap = mSticker.getStickerBitmap();
                 if (decodeMap != null && !decodeMap.isRecycled()){
                     canvasTemp.drawBitmap(decodeMap, 0.0f, 0.0f, mPaint);
                 }
             }
             // Storing the alpha lets a later frame with the same value skip the redraw.
             mSticker.mAlpha = alpha;
        }
		return map;
	}
}
