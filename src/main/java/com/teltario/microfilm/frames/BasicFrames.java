/*
 * Base for the frames: it keeps an ID, which stays -1 until a subclass sets it, and a lazily
 * decoded bitmap cache.
 */
package com.teltario.microfilm.frames;

import android.graphics.Bitmap;

import com.teltario.microfilm.preview.MicroMovieActivity;

public class BasicFrames extends Frames {
	private final String TAG = "BasicFrames";
	protected int mFramesID = -1;
	protected MicroMovieActivity mActivity;
	protected Bitmap mBitmapCache;

	public BasicFrames(MicroMovieActivity activity) {
		mActivity = activity;
	}

	@Override
	public int getFramesID() {
		return mFramesID;
	}

	@Override
	public Bitmap getFramesBitmap() {
		// Subclasses override this; a plain instance yields null, so BindTexture returns false.
		return null;
	}

	@Override
	public void destoryBitmap() {
		// Recycles the bitmap and nulls the cache so the next getter call decodes it again.
		if (mBitmapCache != null) {
			mBitmapCache.recycle();
			mBitmapCache = null;
		}
	}
}
