/*
 * Theme script that builds a slideshow from a SlideShow template. setSlideInfo copies the
 * template's colour, blend and logo settings and marks the script uninitialised. InitialTheme then
 * fills the inherited effect list with one template effect group per photo transition, followed by
 * the template's slogan effects. Speed and Instagram photo counts are worked out once per slide id
 * and cached in LongSparseArrays until clearmTemplateEffect empties them. User subtitles, stickers
 * and borders added before initialisation are queued in inherited sparse arrays instead of being
 * placed in the element list.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.util.LongSparseArray;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.Slide.SlideShow;
import com.teltario.microfilm.script.effects.Effect;

import java.util.ArrayList;

public class SlideScript extends BasicScript {
    private long mThemeId = 115100001;
    /**
     * -1 means no template has been applied yet, so the first setSlideInfo with a real id copies
     * its settings.
     */
    private long mSlideID = -1;
    private LongSparseArray<ArrayList<Effect>> mTemplateEffect = new LongSparseArray<ArrayList<Effect>>();
    private LongSparseArray<Float> mSlideSpeed = new LongSparseArray<Float>();
    private LongSparseArray<Integer> mInstagramCount = new LongSparseArray<Integer>();
    /**
     * Set when a new template's blend settings are copied, and cleared once setBlendBitmap has
     * run.
     */
    private boolean mResetBlendMode = false;
    private SlideShow mSlideTemplate;
    protected int mDefaultMusicTime = 0;

    public SlideScript(Activity Activity) {
        super(Activity);
        mSlideTemplate = new SlideShow(Activity);
    }

    @Override
    public void InitialTheme() {
        // Returns early, keeping the previous state, when there is no template with a positive id
        // or the activity reports it is not ready.
        if (mSlideTemplate == null || mSlideTemplate.getSlideId() <= 0) {
            return;
        }

        if (!((MicroMovieActivity) mActivity).checkInitial()) {
            return;
        }

        mEffects.clear();
        totalDuration = 0;
        totalSleep = 0;
        mNoItem = 0;
        mNoCount = 0;

        mEffects.addAll(InitialSlideEffect());
        init();
        // An empty list, such as from a template with no effect groups, leaves the script
        // uninitialised.
        if (mEffects.size() != 0) {
            mIsInitial = true;
        } else {
            mIsInitial = false;
        }
    }

    @Override
    public ArrayList<ElementInfo> addUserSubTitle(SubTitle mSubTitle, ArrayList<ElementInfo> mElementInfo) {
        if (mIsInitial) {
            mElementInfo = super.addUserSubTitle(mSubTitle, mElementInfo);
        } else {
            // The key is the current size, so queued items get keys 0, 1, 2 in arrival order, and
            // the element list is returned untouched.
            mUserSubtitle.put(mUserSubtitle.size(), mSubTitle);
        }
        return mElementInfo;
    }

    @Override
    public ArrayList<ElementInfo> addUserSticker(Sticker mSticker, ArrayList<ElementInfo> mElementInfo) {
        if (mIsInitial) {
            mElementInfo = super.addUserSticker(mSticker, mElementInfo);
        } else {
            mUserSticker.put(mUserSticker.size(), mSticker);
        }
        return mElementInfo;
    }

    @Override
    public ArrayList<ElementInfo> addUserBorder(Border mBorder, ArrayList<ElementInfo> mElementInfo) {
        if (mIsInitial) {
            mElementInfo = super.addUserBorder(mBorder, mElementInfo);
        } else {
            mUserBorder.put(mUserBorder.size(), mBorder);
        }
        return mElementInfo;
    }

    private float CalcSlideSpeed(SlideShow mSlideShow) {
        float mSpeed = ((MicroMovieActivity) mActivity).getSlideshowSpeed();
        if (mSpeed > 1.0f) {
            // A user speed of 1 maps to 1. Above 1 the result rises linearly and reaches
            // max/normal at 2; below 1 it falls toward min/normal at 0. Example: normal 4000 and
            // max 6000 with user 1.5 gives 0.5*0.5+1 = 1.25; min 2000 with user 0.5 gives
            // 1-0.5*0.5 = 0.75. The float cast avoids integer division.
            mSpeed = ((float) mSlideShow.getMaxSpeedTime() / mSlideShow.getNormalSpeedTime() - 1.0f)
                    * (mSpeed - 1.0f) + 1.0f;
        } else if (mSpeed < 1.0f) {
            mSpeed = 1.0f - (1.0f - (float) mSlideShow.getMinSpeedTime() / mSlideShow.getNormalSpeedTime())
                    * (1.0f - mSpeed);
        } else {
            mSpeed = 1.0f;
        }
        return mSpeed;
    }

    public float getSlideSpeed() {
        // Worked out on first use for the current slide id and cached until clearmTemplateEffect.
        if (mSlideSpeed.get(mSlideTemplate.getSlideId()) == null) {
            mSlideSpeed.put(mSlideTemplate.getSlideId(), CalcSlideSpeed(mSlideTemplate));
        }
        return mSlideSpeed.get(mSlideTemplate.getSlideId());
    }

    public int getInstagramImageCount(SlideShow mSlideShow) {
        if (mInstagramCount.get(mSlideShow.getSlideId()) == null) {
            int mPhotoCount = 0;
            // Counts photos that fit a 15 * 1000 budget. Slogan sleeps, scaled by speed, are taken
            // off first, and each slogan effect that is in the count and not a no-item adds one
            // photo.
            int mTotalTime = 15 * 1000;
            float mSpeed = CalcSlideSpeed(mSlideShow);
            ArrayList<Effect> mEffect = mSlideShow.InitialSlogan();
            for (int i = 0; i < mEffect.size(); i++) {
                if (mEffect.get(i).getSleep() > 0) {
                    mTotalTime -= Math.round(mEffect.get(i).getSleep() * mSpeed);
                }
                if (mEffect.get(i).getIsInCount() && !mEffect.get(i).getIsNoItem()) {
                    mPhotoCount++;
                }
            }
            int mEffectCount = mSlideShow.getSlideEffectCount();
            int mFileCount = ((MicroFilmImpl) mActivity.getApplication()).getMediaInfo().size();
            // Each further media file uses the next effect group in turn, and a group that drains
            // the budget to zero or below is not counted. Example: a budget of 12000 at speed 1
            // with groups sleeping 4000 each counts two, because the third reaches 0. With no
            // groups, only slogan photos count.
            for (int i = 0; mEffectCount != 0 && i < mFileCount - 1; i++) {
                mEffect = mSlideShow.getSlideEffect(i % mEffectCount);
                for (int j = 0; j < mEffect.size(); j++) {
                    if (mEffect.get(j).getSleep() > 0) {
                        mTotalTime -= Math.round(mEffect.get(j).getSleep() * mSpeed);
                    }
                }
                if (mTotalTime <= 0) {
                    break;
                }
                mPhotoCount++;
            }
            mInstagramCount.put(mSlideShow.getSlideId(), mPhotoCount);
        }
        return mInstagramCount.get(mSlideShow.getSlideId());
    }

    public void setSlideInfo(SlideShow mSlideShow) {
        // A template with the same id is ignored, so its settings and initialised state stay as
        // they are.
        if (mSlideID != mSlideShow.getSlideId()) {
            mSlideID = mSlideShow.getSlideId();
            mBGColor = mSlideShow.BGColor();
            mBlendModeType = mSlideShow.getBlendModeType();
            mBlendColorType = mSlideShow.getBlendColorType();
            mBlendDrawType = mSlideShow.getBlendDrawType();
            mBlendPath = mSlideShow.getBlendPath();
            mBlendResID = mSlideShow.getBlendResID();
            mBlendColorA = mSlideShow.getBlendColorA();
            mBlendColorB = mSlideShow.getBlendColorB();
            mLogoSet = mSlideShow.getLogoSet();
            mLogoColor = mSlideShow.getLogoColor();
            mResetBlendMode = true;
            mSlideTemplate = mSlideShow;
            mIsInitial = false;
        }
    }

    public ArrayList<Effect> InitialSlideEffect() {
        ArrayList<Effect> mSlideEffect;
        if (mTemplateEffect.get(mSlideTemplate.getSlideId()) != null) {
            mSlideEffect = mTemplateEffect.get(mSlideTemplate.getSlideId());
        } else {
            mSlideEffect = new ArrayList<Effect>();
            int mFileCount = ((MicroFilmImpl) mActivity.getApplication()).getMediaInfo().size();
            // In Instagram mode the photo count comes from the time budget, not from the number of
            // media files.
            if (((MicroMovieActivity) mActivity).getIsSlideshowInstagram()) {
                if (mInstagramCount.get(mSlideTemplate.getSlideId()) == null) {
                    getInstagramImageCount(mSlideTemplate);
                }
                mFileCount = mInstagramCount.get(mSlideTemplate.getSlideId());
            }
            int mEffectCount = mSlideTemplate.getSlideEffectCount();
            if (mEffectCount != 0) {
                // N files need N-1 transition groups, taken in turn from the template; for
                // example, 5 files with 3 groups use groups 0, 1, 2, 0. One file or none still
                // gets group 0, and the slogan effects are always added last.
                if (mFileCount > 1) {
                    for (int i = 0; i < mFileCount - 1; i++) {
                        mSlideEffect.addAll(mSlideTemplate.getSlideEffect(i % mEffectCount));
                    }
                } else {
                    mSlideEffect.addAll(mSlideTemplate.getSlideEffect(0));
                }
                mSlideEffect.addAll(mSlideTemplate.InitialSlogan());
            }
        }

        return mSlideEffect;
    }

    public void clearmTemplateEffect() {
        mTemplateEffect.clear();
        mSlideSpeed.clear();
        mInstagramCount.clear();
        // Also makes user items added afterwards queue until InitialTheme runs again.
        mIsInitial = false;
    }

    public long getSlideId() {
        return mSlideTemplate.getSlideId();
    }

    public boolean IsContent() {
        return mSlideTemplate.IsContent();
    }

    @Override
    public void setBlendBitmap() {
        super.setBlendBitmap();
        mResetBlendMode = false;
    }

    @Override
    public long getThemeId() {
        return mThemeId;
    }

    @Override
    public int getMusicId() {
        return mSlideTemplate.getMusicId();
    }

    @Override
    public int getThemeFrame() {
        int Duration = 0;
        if (mSlideTemplate.getSlideEffectCount() > 0) {
            float mTotal = 0;
            ArrayList<Effect> mEffect = mSlideTemplate.getSlideEffect(0);
            for (int i = 0; i < mEffect.size(); i++) {
                mTotal += mEffect.get(i).getSleep();
            }
            // Half of the first group's total sleep, scaled by speed, times 1000 and truncated.
            // Example: sleeps 2 and 2 at speed 1.25 give 1.25*4/2*1000 = 2500. With no groups the
            // result is 0.
            Duration = (int) ((getSlideSpeed() * mTotal / 2) * 1000);
        }
        return Duration;
    }

    @Override
    public String getThemeName(boolean IsEncode) {
        return mSlideTemplate.getSlideName(IsEncode);
    }

    @Override
    public ThemeIcon getThemeIcon() {
        return mSlideTemplate.getSlideIcon();
    }
}
