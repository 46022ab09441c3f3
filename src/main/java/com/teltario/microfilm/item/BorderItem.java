/*
 * Loads and caches one border image for the current screen ratio, along with the full-screen quad
 * geometry used to draw it and a blank ARGB bitmap of matching size to draw on. getBorderBitmap
 * does this work once, and later calls return the cache until destroyBitmap recycles both bitmaps
 * and lowers the initialised flag. Paths added through addItem take precedence over the resource
 * table.
 */
package com.teltario.microfilm.item;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BorderItem {
	
	private final String TAG = "BorderItem";
	
	protected Activity mActivity = null;
	
	protected long mBorderID = -1;	
	protected Bitmap mBitmapCache = null;	
	protected Bitmap mEmptyBitmap = null;
	public float mAlpha = -1;		
	
	public FloatBuffer mVertices = null;		
	public FloatBuffer mTextureCoords = null; 	
	
	private boolean mIsInitial = false;

	private SparseIntArray mBorderResources = new SparseIntArray();
	
	private SparseArray<String> mBorderPath = new SparseArray<String>();
	  		
	public BorderItem (Activity activity, long BorderID) {
		
		// Initial and save Border resources
		mActivity = activity;
		mBorderID = BorderID;
	}
	
	public void addItem(int ratio, String path) {
		// Keyed by screen ratio, so a second path for the same ratio replaces the first.
		mBorderPath.put(ratio, path);
	}
	
	/**
	 * Decodes only while nothing is cached, so ProcessGL is read only on the first successful
	 * call. An OutOfMemoryError releases everything through destroyBitmap, so the caller then
	 * receives null.
	 */
	public Bitmap getBorderBitmap(ProcessGL mProcessGL) {
	
		try {			
						
			if (mBitmapCache == null) {
				if (mBorderPath.size() > 0) {
					String mPath = null;					
					// A path for the exact current ratio wins; otherwise the entry with the
					// smallest ratio key is used.
					if (mBorderPath.get(MicroMovieActivity.mScreenRatio) != null) {
						mPath = mBorderPath.get(MicroMovieActivity.mScreenRatio);
					} else {
						mPath = mBorderPath.valueAt(0);
					}
					
					mBitmapCache = BitmapFactory.decodeFile(mPath);
				} else {
					int mResources = 0;
					// SparseIntArray returns 0 for an absent key, so a resource id of 0 counts as
					// no match.
					if (mBorderResources.get(MicroMovieActivity.mScreenRatio) != 0) {
						mResources  = mBorderResources.get(MicroMovieActivity.mScreenRatio);
					} else {
						mResources  = mBorderResources.valueAt(0);
					}
					
					mBitmapCache = BitmapFactory.decodeResource(mActivity.getResources(), mResources);
				}
							
				// Geometry and canvas are built only after a successful decode; an odd width is
				// padded by one column, e.g. 1279 becomes 1280, so the canvas width is always
				// even.
				if ( mBitmapCache != null) {
					
					// Calculate texture information and it's vertex
					this.CalcTextureInfo(mProcessGL);
					
					// Get empty Bitmap for Canvas
					if (Util.isOdd(mBitmapCache.getWidth()))
						mEmptyBitmap = Bitmap.createBitmap(mBitmapCache.getWidth() + 1, 
								mBitmapCache.getHeight(), Bitmap.Config.ARGB_8888);
					else
						mEmptyBitmap = Bitmap.createBitmap(mBitmapCache.getWidth(), 
							mBitmapCache.getHeight(), Bitmap.Config.ARGB_8888);
					
					mIsInitial = true;
				}							
			}
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			destroyBitmap();
		} 
		
		return mBitmapCache;	
	}
			
	public Bitmap getBorderCanvas () {
		return mEmptyBitmap;
	}
	
	/**
	 * Builds a quad spanning ±ScreenRatio across and ±1 vertically, with texture corners 0..1 in
	 * the same vertex order. Each float takes 4 bytes in a native-order direct buffer, and
	 * position(0) rewinds it so readers start at the first vertex.
	 */
	private void CalcTextureInfo (ProcessGL mProcessGL) {		
	
		float[] mVerticesData = new float[] {
				//X, Y, Z
				-mProcessGL.ScreenRatio ,-1.0f, 0.0f,
				mProcessGL.ScreenRatio, -1.0f, 0.0f,
				-mProcessGL.ScreenRatio, 1.0f, 0.0f,
				mProcessGL.ScreenRatio, 1.0f, 0.0f };
		
		float[] mTextCoordsData = new float[] { 
				0.0f, 0.0f, 
				1.0f, 0.0f, 
				0.0f, 1.0f, 
				1.0f, 1.0f };
				
		if (mVertices != null)	mVertices.clear();
		if (mTextureCoords != null)	mTextureCoords.clear();
		
		mVertices = ByteBuffer.allocateDirect(mVerticesData.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertices.put(mVerticesData).position(0);
		mTextureCoords = ByteBuffer.allocateDirect(mTextCoordsData.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTextureCoords.put(mTextCoordsData).position(0);
	}
	
	public boolean IsInitial () {
		return mIsInitial;
	}
	
	public void destroyBitmap () {
		
		mAlpha = -1;
		
		mIsInitial = false;
		
		if (mBitmapCache != null) {
			mBitmapCache.recycle();
			mBitmapCache = null;
		}
		
		if (mEmptyBitmap != null) {
			mEmptyBitmap.recycle();
			mEmptyBitmap = null;
		}
		
		// The buffers are only cleared here and their references stay non-null.
		if (mVertices != null) {
			mVertices.clear();
		}
		
		if (mTextureCoords != null) {
			mTextureCoords.clear();
		}
	}
}
