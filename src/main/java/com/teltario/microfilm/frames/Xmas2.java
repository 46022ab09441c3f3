/*
 * Frame with ID 100000002 that decodes xmas_frame2 on first request and returns the cached bitmap
 * after that.
 */
package com.teltario.microfilm.frames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class Xmas2 extends BasicFrames {
	private int ID = 100000002;

	public Xmas2(MicroMovieActivity activity) {
		super(activity);
		mFramesID = ID;
	}

	@Override
	public Bitmap getFramesBitmap() {
		// Decodes only while the cache is empty; destoryBitmap empties it again.
		if (mBitmapCache == null) {
			mBitmapCache = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.xmas_frame2);
		}
		return mBitmapCache;
	}
}
