/*
 * Frame with ID 100000001 that lazily decodes xmas_frame and keeps it until destoryBitmap.
 */
package com.teltario.microfilm.frames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class Xmas extends BasicFrames {
	private int ID = 100000001;

	public Xmas(MicroMovieActivity activity) {
		super(activity);
		mFramesID = ID;
	}

	@Override
	public Bitmap getFramesBitmap() {
		// A null cache, either initially or after recycling, triggers a fresh decode.
		if (mBitmapCache == null) {
			mBitmapCache = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.xmas_frame);
		}
		return mBitmapCache;
	}
}
