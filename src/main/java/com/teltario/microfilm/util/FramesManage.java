/*
 * Builds a registry of four decoration frame sets for the movie activity, keyed by each frame
 * set's own ID, and looks them up by that ID; destory releases every frame set's bitmaps and then
 * empties the registry.
 */
package com.teltario.microfilm.util;

import android.util.SparseArray;

import com.teltario.microfilm.frames.Frames;
import com.teltario.microfilm.frames.NewYear;
import com.teltario.microfilm.frames.NewYear2;
import com.teltario.microfilm.frames.Xmas;
import com.teltario.microfilm.frames.Xmas2;
import com.teltario.microfilm.preview.MicroMovieActivity;

public class FramesManage {
	private final String TAG = "FramesManage";
	private MicroMovieActivity mActivity;
	private SparseArray<Frames> mFrames = new SparseArray<Frames>();

	public FramesManage(MicroMovieActivity Activity) {
		mActivity = Activity;
		LoadFrames();
	}

	private void LoadFrames() {
		// This local hides the mFrames field, so the calls below still fill the field only through
		// addFrames.
		Frames mFrames;
		mFrames = new Xmas(mActivity);
		addFrames(mFrames.getFramesID(), mFrames);

		mFrames = new Xmas2(mActivity);
		addFrames(mFrames.getFramesID(), mFrames);

		mFrames = new NewYear(mActivity);
		addFrames(mFrames.getFramesID(), mFrames);

		mFrames = new NewYear2(mActivity);
		addFrames(mFrames.getFramesID(), mFrames);
	}

	public void addFrames(int ID, Frames f) {
		// A repeated ID replaces the earlier entry rather than adding a second one.
		mFrames.put(ID, f);
	}

	public Frames getFrames(int ID) {
		if (mFrames.indexOfKey(ID) >= 0)
			return mFrames.get(ID);
		else
			return null;
	}

	public void destory() {
		for (int i = 0; i < mFrames.size(); i++) {
			Frames f = mFrames.valueAt(i);
			f.destoryBitmap();
		}
		
		// After clearing, getFrames returns null for every ID.
		mFrames.clear();
	}
}
