/*
 * Builds a registry of four sticker objects for the movie activity, keyed by each sticker's own
 * ID, and hands them out by that ID; destory releases every sticker's bitmaps and then empties the
 * registry, so lookups afterwards return null.
 */
package com.teltario.microfilm.util;

import android.util.SparseArray;

import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.sticker.NewYearDot;
import com.teltario.microfilm.sticker.RomanceHeart;
import com.teltario.microfilm.sticker.RomanceSun;
import com.teltario.microfilm.sticker.Sticker;
import com.teltario.microfilm.sticker.XmasTree;

public class StickerManage {
	private final String TAG = "StickerManage";
	private MicroMovieActivity mActivity;
	private SparseArray<Sticker> mSticker = new SparseArray<Sticker>();

	public StickerManage(MicroMovieActivity Activity) {
		mActivity = Activity;
		LoadSticker();
	}

	private void LoadSticker() {
		// This local shadows the mSticker field; addSticker still writes to the field.
		Sticker mSticker;
		mSticker = new XmasTree(mActivity);
		addSticker(mSticker.getStickerID(), mSticker);

		mSticker = new NewYearDot(mActivity);
		addSticker(mSticker.getStickerID(), mSticker);

		mSticker = new RomanceHeart(mActivity);
		addSticker(mSticker.getStickerID(), mSticker);

		mSticker = new RomanceSun(mActivity);
		addSticker(mSticker.getStickerID(), mSticker);
	}

	public void addSticker(int ID, Sticker f) {
		// put overwrites any sticker already stored under the same ID.
		mSticker.put(ID, f);
	}

	public Sticker getSticker(int ID) {
		// An ID that was never added yields null rather than an exception.
		if (mSticker.indexOfKey(ID) >= 0)
			return mSticker.get(ID);
		else
			return null;
	}

	public void destory() {
		for (int i = 0; i < mSticker.size(); i++) {
			Sticker f = mSticker.valueAt(i);
			f.destoryBitmap();
		}
		
		mSticker.clear();
	}
}
