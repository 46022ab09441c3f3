/*
 * A script whose theme details come from a VideoShow template given through setVideoInfo. The
 * getters that forward to the template need setVideoInfo to have stored a non-null one first. The
 * user subtitle methods keep the inherited SparseArray keyed 0..n-1 in show-time order, rebuilding
 * it after each insert or removal. getThemeId returns the fixed mVideoShowId, not the template's
 * theme id.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.util.SparseArray;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.script.video.VideoShow;

import java.util.ArrayList;

public class VideoScript extends BasicScript{
	private long mVideoShowId = 123100001;
	private long mVideoThemeID = -1;
	private VideoShow mVideoTemplate;
	
	public VideoScript(Activity activity) {
		super(activity);
	}
	
	@Override
	public void InitialTheme(){
		mIsInitial = true;
	}
	
    /**
     * The template is replaced only when the theme id differs from the stored one. Passing null,
     * or a show with the same id, keeps the current template.
     */
    public void setVideoInfo(VideoShow videoInfo){
        if (videoInfo != null && mVideoThemeID != videoInfo.getVideoThemeId()){
            mVideoThemeID  = videoInfo.getVideoThemeId();
            mVideoTemplate = videoInfo;
        }
    }
    
    /**
     * Reads the template's own id, so it fails if no template has been set.
     */
    public long getVideoThemeId(){
        return mVideoTemplate.getVideoThemeId();
    }
    
    public VideoShow getVideoTemplate(){
        return mVideoTemplate;
    }

    @Override
    public long getThemeId(){
        return mVideoShowId;
    }

	@Override
	public int getMusicId() {
		return mVideoTemplate.getMusicId();
	}
	
	@Override
	public int getThemeFrame() {
		return mVideoTemplate.getThemeFrameUs();
	}

	@Override
	public String getThemeName(boolean IsEncode) {
		return mVideoTemplate.getVideoShowName(IsEncode);
	}
	
	@Override
	public ThemeIcon getThemeIcon(){
	    return mVideoTemplate.getIcon();
	}
	
	@Override
	public int getScriptTime() {
		return (int)mVideoTemplate.getVideoTotalTimeMs();
	}
 
	/**
	 * Inserts mNewItem before the first entry whose mTimeShow is not smaller, so on equal times
	 * the new item goes first. It is appended if every entry is earlier. Example: existing times
	 * [100, 300] with a new time of 200 give [100, 200, 300]. Always returns null and does not use
	 * mElementInfo.
	 */
	@Override
	public ArrayList<ElementInfo> addUserSubTitle(SubTitle mNewItem, ArrayList<ElementInfo> mElementInfo) {
        MicroFilmImpl.debugLog('i', "VideoScript", "(debugAdvEdit) ", "addUserSubTitle (L:79): mUserSubtitle size = "
                + mUserSubtitle.size(), null);
        
        if (mUserSubtitle.size() == 0)
            mUserSubtitle.put(0, mNewItem);
        else{
            // Rebuild the list ordered by show time, inserting the new item
            SparseArray<SubTitle> mTempSubtitle = new SparseArray<SubTitle>();
            boolean appendNewItemLater = false;
            for (int i = 0; i < mUserSubtitle.size(); i++){
                SubTitle mTempItem = mUserSubtitle.valueAt(i);

                // Once the new item is placed, the remaining entries are copied after it
                // unchanged.
                if (appendNewItemLater)
                    mTempSubtitle.put(mTempSubtitle.size(), mTempItem);
                else {
                    if (mTempItem.mTimeShow < mNewItem.mTimeShow){
                        mTempSubtitle.put(mTempSubtitle.size(), mTempItem);
                        // Reached only when every entry so far was earlier, so the new item goes
                        // at the end.
                        if (i  == (mUserSubtitle.size() - 1))
                            mTempSubtitle.put(mTempSubtitle.size(), mNewItem);
                    }
                    else {
                        mTempSubtitle.put(mTempSubtitle.size(), mNewItem);
                        mTempSubtitle.put(mTempSubtitle.size(), mTempItem);
                        appendNewItemLater = true;
                    }
                }
            }
            // Copies back with keys 0..n-1, so a key equals a list position.
            mUserSubtitle.clear();

            for (int i = 0; i < mTempSubtitle.size(); i++)
                mUserSubtitle.put(i, mTempSubtitle.valueAt(i));
        }

        return null;
	}

	/**
	 * position is used as a key, which matches the list index because keys are kept at 0..n-1. The
	 * log line reads the entry's first string, so position must name an existing entry with at
	 * least one string. Removing key 1 from keys {0, 1, 2} leaves {0, 2}, which are renumbered to
	 * {0, 1}. Always returns null.
	 */
	@Override
	public ArrayList<ElementInfo> removeUserItem(int position, ArrayList<ElementInfo> mElementInfo) {
        MicroFilmImpl.debugLog('w', "VideoScript", "(debugAdvEdit) ", 
                "removeUserItem (L:114): removeAt(" + position + ") = "
                + mUserSubtitle.get(position).mString.get(0), null);
        mUserSubtitle.remove(position); 
        // Renumber the remaining items so keys match list positions
        SparseArray<SubTitle> mTempSubtitle = mUserSubtitle.clone();
        mUserSubtitle.clear();
        for (int i = 0; i < mTempSubtitle.size(); i++)
            mUserSubtitle.put(i, mTempSubtitle.valueAt(i));

        return null;
	}

    
}
