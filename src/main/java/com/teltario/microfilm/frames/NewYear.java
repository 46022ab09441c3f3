/*
 * Frame whose bitmap is decoded from newyear_barline2 on first request and cached. Its ID is set
 * in place of the base -1 so getFramesID can match it.
 */
package com.teltario.microfilm.frames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class NewYear extends BasicFrames {
	private int ID = 100000004;

	public NewYear(MicroMovieActivity activity) {
		super(activity);
		mFramesID = ID;
	}

	@Override
	public Bitmap getFramesBitmap() {
		// Decodes again after destoryBitmap has cleared the cache.
		if (mBitmapCache == null) {
			mBitmapCache = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.newyear_barline2);
		}
		return mBitmapCache;
	}
}
