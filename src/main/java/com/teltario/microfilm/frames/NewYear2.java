/*
 * Frame with ID 100000003 whose bitmap is the newyear_barline drawable, decoded on first request
 * and cached.
 */
package com.teltario.microfilm.frames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class NewYear2 extends BasicFrames {
	private int ID = 100000003;

	public NewYear2(MicroMovieActivity activity) {
		super(activity);
		mFramesID = ID;
	}

	@Override
	public Bitmap getFramesBitmap() {
		// Only decodes when the cache is empty, for example after destoryBitmap.
		if (mBitmapCache == null) {
			mBitmapCache = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.newyear_barline);
		}
		return mBitmapCache;
	}
}
