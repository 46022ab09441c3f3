/*
 * Builds and queries a timed list of Effect objects that makes up a movie theme. InitialTheme
 * resets the counters and joins the effects from InitialScript and InitialSlogan. It then splices
 * in stickers, borders and subtitles at their show times, and init sums the sleep and duration
 * times and counts the skipped items. Each effect's sleep is the gap before the next effect
 * starts, so totalSleep is the timeline length, and every elapse-based lookup walks the list
 * subtracting sleeps. ElementInfo lists passed in are indexed in step with mEffects, so each user
 * subtitle, sticker or border that is added or removed also adds or removes the element at the
 * same index and rebuilds the SparseArray that maps effect index to item. The Initial* builders
 * here return empty lists, and the blend bitmap, background color and ratio code read drawing
 * sizes from MicroMovieActivity.
 */
package com.teltario.microfilm.script;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;
import com.teltario.microfilm.util.LoaderCache;

import java.util.ArrayList;
import java.util.Locale;

public class BasicScript extends Script {

    private String TAG = "BasicScript";
    protected String mBlendPath;
    /**
     * Sum of every effect's duration, added up in init; InitialTheme zeroes it first because init
     * only adds to it.
     */
    protected int totalDuration = 0;
    /**
     * Sum of every effect's sleep, which is the timeline length used by the elapse lookups and by
     * ShouldPutUserItem; like totalDuration it is only added to in init.
     */
    protected int totalSleep = 0;
    /**
     * Read by setBlendBitmap to size the bitmap for blend color type 5: 2 gives 480x480, 1 gives
     * 640x480, and any other value gives 640x360.
     */
    protected int mThemeRatio = 0;
    /**
     * While set, shouldReturnDefaultColor is false, so the BGColor channel getters return the
     * stored color instead of 1.
     */
    protected boolean mIsFromEncode = false;
    /**
     * Set by InitialTheme; while it is false, getItemCount builds the theme before counting.
     */
    protected boolean mIsInitial = false;
    protected boolean mCanMix = true;
    protected boolean mIsInstagram = false;
    protected boolean mIsSubTheme = false;
    protected boolean mIsContent = false;
    protected int mCategory = 0;
    /**
     * Counts effects flagged as no-item plus each spliced-in user sticker, border or subtitle; it
     * is decremented when such a user item is removed.
     */
    protected int mNoItem = 0;
    /**
     * Counts effects whose getIsInCount is false; getItemCount subtracts it along with mNoItem.
     */
    protected int mNoCount = 0;
    /**
     * The timeline in play order; its positions are the indices used by ElementInfo lists and by
     * the user-item SparseArrays.
     */
    protected ArrayList<Effect> mEffects = new ArrayList<Effect>();
    protected Activity mActivity;
    protected ThemeIcon mThemeIcon = new ThemeIcon();
    /**
     * RGB on a 0–255 scale; the channel getters divide by 255.
     */
    protected float[] mBGColor = { 255f, 255f, 255f };
    protected int mBlendModeType = 1;
    protected int mBlendColorType = 1;
    protected int mBlendDrawType = 1;
    protected int mBlendResID = -1;
    /**
     * Start and end RGB (0–255) of the gradient that setBlendBitmap draws for color types 1 to 3;
     * getBlendColor returns A first, then B.
     */
    protected int[] mBlendColorA = { 255, 255, 255 };
    protected int[] mBlendColorB = { 255, 255, 255 };
    /**
     * Stays -1 until setCreateDate stores a date.
     */
    protected long mSloganDate = -1;
    protected String mSloganText = "Your Life Made Awesome";
    protected int mLogoSet = 1;
    protected int mLogoColor = 1;
    /**
     * Each map keys an effect's current index in mEffects to the user item it carries, and is
     * rebuilt after any insertion or removal because indices shift.
     */
    protected SparseArray<SubTitle> mUserSubtitle = new SparseArray<SubTitle>();
    protected SparseArray<Sticker> mUserSticker = new SparseArray<Sticker>();
    protected SparseArray<Border> mUserBorder = new SparseArray<Border>();

    public BasicScript(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean IsCanMix() {
        return mCanMix;
    }

    @Override
    public int getLogoColor() {
        return mLogoColor;
    }

    @Override
    public int getLogoSet() {
        return mLogoSet;
    }

    @Override
    public boolean IsSubTheme() {
        return mIsSubTheme;
    }

    @Override
    public boolean IsInitial() {
        return mIsInitial;
    }

    @Override
    public int geteffectsize() {
        return mEffects.size();
    }

    @Override
    public int getNoItemSize() {
        return mNoItem;
    }

    @Override
    public int getNoCountSize() {
        return mNoCount;
    }

    @Override
    public boolean IsInstagram() {
        return mIsInstagram;
    }

    /**
     * Finds the index of the effect playing at elapse by subtracting sleeps until the remainder
     * goes negative. With sleeps 1000, 2000 and 1500 (totalSleep 4500) and elapse 2500,
     * subtracting 1000 leaves 1500, and subtracting 2000 goes negative, so the result is 1. At
     * elapse equal to totalSleep the integer quotient is 1, so the result is at least the effect
     * count; past totalSleep the count is returned directly. A zero totalSleep throws on the
     * division, which is logged, and 0 is returned.
     */
    @Override
    public int getItemIndexByElapse(long elapse) {
        int ElementItemId = 0;
        try {
            ElementItemId = (int) (elapse / totalSleep * mEffects.size());
            if (elapse <= totalSleep) {
                // calculate current total
                elapse = elapse % totalSleep;
                for (int index = 0; index < mEffects.size(); index++) {
                    elapse -= mEffects.get(index).getSleep();
                    if (elapse < 0) {
                        return ElementItemId + index;
                    }
                }
                return ElementItemId;
            } else
                return mEffects.size();
        } catch (ArithmeticException e) {
            Log.w(TAG, "getItemIndexByElapse(): " + e);
        }
        return 0;
    }

    @Override
    public int getScriptTime() {
        return totalSleep - 100;
    }

    /**
     * Same sum that init keeps in totalSleep, but over any given list and without touching fields.
     */
    public int getScriptSleepTime(ArrayList<Effect> effects) {
        int sleep_time = 0;
        for (int i = 0; i < effects.size(); i++) {
            sleep_time += effects.get(i).getSleep();
        }
        return sleep_time;
    }

    /**
     * An effect that is both no-item and not-in-count is subtracted twice; five effects with one
     * no-item and one different not-in-count effect give 3.
     */
    public int getScriptItemCount(ArrayList<Effect> effects) {
        int NotItemCount = 0;
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getIsNoItem())
                NotItemCount++;
            if (!effects.get(i).getIsInCount())
                NotItemCount++;
        }
        return effects.size() - NotItemCount;
    }

    /**
     * Splices one sticker into effects at its mTimeShow and returns the same list. time is reduced
     * by each sleep in turn, so -time is how far the end of effect j lies past the show time. Only
     * the first j where time is zero or below and the next effect is not an info string is used;
     * if no such j exists, nothing is inserted. mUserItem marks the new effect and counts it in
     * mNoItem.
     */
    private ArrayList<Effect> LoadStickerItem(Sticker mSticker, ArrayList<Effect> effects,
            boolean mUserItem) {
        // make sure sticker will not interrupt text
        int time = mSticker.mTimeShow;
        for (int j = 0; j < effects.size(); j++) {
            time -= effects.get(j).getSleep();
            if (time > 0 || j + 1 < effects.size() && effects.get(j + 1).getIsInfoString()) {
                // show time not reached yet, or the next effect is info text
            } else {
                if (mSticker.mSleep > 0) {
                    // The show time falls on the start of effect j, so the sticker goes in before
                    // it with its own sleep, and everything from j onward starts mSleep later.
                    if (Math.abs(time) == effects.get(j).getSleep()) {
                        effects.add(j, EffectLib.Sticker(mSticker.mSleep, mSticker));
                        effects.get(j).setIsUserItem(mUserItem);
                    } else {
                        // The sticker would outlast effect j, so j is cut to end at the show time
                        // and the sticker follows with its full sleep; sleep 3000, a show time
                        // 1000 into it and mSleep 2500 give 1000 then 2500, which moves later
                        // effects by 500.
                        if (Math.abs(time) + mSticker.mSleep > effects.get(j).getSleep()) {
                            effects.get(j)
                                    .setSleep(effects.get(j).getSleep() - Math.abs(time));
                            effects.add(j + 1, EffectLib.Sticker(mSticker.mSleep, mSticker));
                            effects.get(j + 1).setIsUserItem(mUserItem);
                        } else {
                            // The sticker fits inside effect j, so it is inserted before j with
                            // sleep 0 and starts together with j.
                            effects.add(j, EffectLib.Sticker(0, mSticker));
                            effects.get(j).setIsUserItem(mUserItem);
                        }
                    }
                } else {
                    // With no sleep of its own, effect j is cut at the show time and the sticker
                    // takes the rest of j's sleep, so later effects keep their start times; sleep
                    // 3000 with a show time 1000 into it becomes 1000 and 2000.
                    effects.get(j).setSleep(effects.get(j).getSleep() - Math.abs(time));
                    effects.add(j + 1, EffectLib.Sticker(Math.abs(time), mSticker));
                    effects.get(j + 1).setIsUserItem(mUserItem);
                }
                if (mUserItem)
                    mNoItem++;
                break;
            }
        }
        return effects;
    }

    /**
     * Splices the theme stickers in list order as non-user items; each insertion shifts the
     * positions that later stickers are placed against.
     */
    private ArrayList<Effect> LoadStickerItem(ArrayList<Sticker> mSticker,
            ArrayList<Effect> effects) {
        for (int i = 0; i < mSticker.size(); i++) {
            // make sure sticker will not interrupt text
            effects = LoadStickerItem(mSticker.get(i), effects, false);
        }
        return effects;
    }

    /**
     * Same placement rules as the single-sticker LoadStickerItem, but the inserted effect is built
     * with EffectLib.Border: a show time on an effect's start inserts before it, an overlong
     * border cuts effect j and follows it, a short one starts with j at sleep 0, and a zero sleep
     * splits j's sleep between the two.
     */
    private ArrayList<Effect> LoadBorderItem(Border mBorder, ArrayList<Effect> effects,
            boolean mUserItem) {
        // make sure border will not interrupt text
        int time = mBorder.mTimeShow;
        for (int j = 0; j < effects.size(); j++) {
            time -= effects.get(j).getSleep();
            if (time > 0 || j + 1 < effects.size() && effects.get(j + 1).getIsInfoString()) {
                // show time not reached yet, or the next effect is info text
            } else {
                if (mBorder.mSleep > 0) {
                    if (Math.abs(time) == effects.get(j).getSleep()) {
                        effects.add(j, EffectLib.Border(mBorder.mSleep, mBorder));
                        effects.get(j).setIsUserItem(mUserItem);
                    } else {
                        if (Math.abs(time) + mBorder.mSleep > effects.get(j).getSleep()) {
                            effects.get(j)
                                    .setSleep(effects.get(j).getSleep() - Math.abs(time));
                            effects.add(j + 1, EffectLib.Border(mBorder.mSleep, mBorder));
                            effects.get(j + 1).setIsUserItem(mUserItem);
                        } else {
                            effects.add(j, EffectLib.Border(0, mBorder));
                            effects.get(j).setIsUserItem(mUserItem);
                        }
                    }
                } else {
                    effects.get(j).setSleep(effects.get(j).getSleep() - Math.abs(time));
                    effects.add(j + 1, EffectLib.Border(Math.abs(time), mBorder));
                    effects.get(j + 1).setIsUserItem(mUserItem);
                }
                if (mUserItem)
                    mNoItem++;
                break;
            }
        }
        return effects;
    }

    /**
     * Adds the theme borders one by one as non-user items, so mNoItem is not changed.
     */
    private ArrayList<Effect> LoadBorderItem(ArrayList<Border> mBorder, ArrayList<Effect> effects) {
        for (int i = 0; i < mBorder.size(); i++) {
            // make sure border will not interrupt text
            effects = LoadBorderItem(mBorder.get(i), effects, false);
        }
        return effects;
    }

    /**
     * Same placement rules as LoadStickerItem, building the inserted effect with
     * EffectLib.SubTitle and checking the following effect for an info string in the same way.
     */
    private ArrayList<Effect> LoadSubTitleItem(SubTitle mSubTitle, ArrayList<Effect> effects,
            boolean mUserItem) {
        // make sure subtitle will not interrupt text
        int time = mSubTitle.mTimeShow;
        for (int j = 0; j < effects.size(); j++) {
            time -= effects.get(j).getSleep();
            if (time > 0 || j + 1 < effects.size() && effects.get(j + 1).getIsInfoString()) {
                // show time not reached yet, or the next effect is info text
            } else {
                if (mSubTitle.mSleep > 0) {
                    if (Math.abs(time) == effects.get(j).getSleep()) {
                        effects.add(j, EffectLib.SubTitle(mSubTitle.mSleep, mSubTitle));
                        effects.get(j).setIsUserItem(mUserItem);
                    } else {
                        if (Math.abs(time) + mSubTitle.mSleep > effects.get(j).getSleep()) {
                            effects.get(j).setSleep(effects.get(j).getSleep() - Math.abs(time));
                            effects.add(j + 1,
                                    EffectLib.SubTitle(mSubTitle.mSleep, mSubTitle));
                            effects.get(j + 1).setIsUserItem(mUserItem);
                        } else {
                            effects.add(j, EffectLib.SubTitle(0, mSubTitle));
                            effects.get(j).setIsUserItem(mUserItem);
                        }
                    }
                } else {
                    effects.get(j).setSleep(effects.get(j).getSleep() - Math.abs(time));
                    effects.add(j + 1, EffectLib.SubTitle(Math.abs(time), mSubTitle));
                    effects.get(j + 1).setIsUserItem(mUserItem);
                }
                if (mUserItem)
                    mNoItem++;
                break;
            }
        }
        return effects;
    }

    /**
     * Adds the theme subtitles one by one as non-user items, so mNoItem is not changed.
     */
    private ArrayList<Effect> LoadSubTitleItem(ArrayList<SubTitle> mSubTitle,
            ArrayList<Effect> effects) {
        for (int i = 0; i < mSubTitle.size(); i++) {
            // make sure subtitle will not interrupt text
            effects = LoadSubTitleItem(mSubTitle.get(i), effects, false);
        }
        return effects;
    }

    /**
     * Returns true when the show time is at least 1000 before the end of the timeline, and on the
     * way trims the item's duration array so it ends with the timeline. Entries equal to 100 are
     * kept, and the remaining time is written into index 1; durations 100, 5000 and 100 shown at
     * 7000 on a 10000 timeline total 5200, overrun, and become 100, 2800 and 100. The array is
     * changed in place on the item, and a SubTitle also gets the trimmed total in its own
     * mUserSubtitle.mDuration. At exactly 1000 before the end it returns true without trimming.
     */
    private boolean ShouldPutUserItem(Object mObject, int mShowTime) {
        // if less than 1 sec of the script remains, we won't put it on slideshow.
        if (mShowTime + 1000 <= totalSleep) {
            int mTotalTime = 0, minCount = 0;
            int[] mDuration = {
                Integer.MAX_VALUE
            };
            if (mObject instanceof SubTitle)
                mDuration = ((SubTitle) mObject).mDuration;
            else if (mObject instanceof Sticker)
                mDuration = ((Sticker) mObject).mDuration;
            else if (mObject instanceof Border)
                mDuration = ((Border) mObject).mDuration;
            for (int i = 0; i < mDuration.length; i++) {
                mTotalTime += mDuration[i];
                if (mDuration[i] == 100)
                    minCount++;
            }
            // total time great than script time
            if (mShowTime + 1000 < totalSleep && mShowTime + mTotalTime > totalSleep) {
                int cuttime = totalSleep - mShowTime - (minCount * 100);
                mDuration[1] = cuttime;
                if (mObject instanceof SubTitle) {
                    ((SubTitle) mObject).mDuration = mDuration;
                    ((SubTitle) mObject).mUserSubtitle.mDuration = (minCount * 100) + cuttime;
                } else if (mObject instanceof Sticker) {
                    ((Sticker) mObject).mDuration = mDuration;
                } else if (mObject instanceof Border) {
                    ((Border) mObject).mDuration = mDuration;
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Applies the slideshow speed, totals sleep and duration, counts skipped items, then places
     * queued user subtitles. The totals are added onto the current field values, so the caller
     * must zero them first, as InitialTheme does.
     */
    protected void init() {
        // A speed is applied only in activity mode 1002, only for a SlideScript, and only when the
        // slideshow speed differs from 1; -1 means no change.
        float mSpeed = -1f;
        if(mActivity instanceof MicroMovieActivity)
        if (((MicroMovieActivity) mActivity).getMode() == 1002
                && this instanceof SlideScript && ((MicroMovieActivity) mActivity).getSlideshowSpeed() != 1f)
            mSpeed = ((SlideScript) this).getSlideSpeed();
        int i;
        for (i = 0; i < mEffects.size(); i++) {
            // Speed is changed before summing, so totalDuration and totalSleep reflect the new
            // timing.
            if (mSpeed > 0)
                mEffects.get(i).changeSpeed(mSpeed);
            totalDuration += mEffects.get(i).getDuration();
            totalSleep += mEffects.get(i).getSleep();
            if (mEffects.get(i).getIsNoItem())
                mNoItem++;
            if (!mEffects.get(i).getIsInCount())
                mNoCount++;

        }
        // attach user subtitle.
        if (mUserSubtitle.size() > 0) {
            // User subtitles are placed after the totals because ShouldPutUserItem checks against
            // totalSleep; these insertions do not add to totalSleep.
            for (i = 0; i < mUserSubtitle.size(); i++) {
                if (ShouldPutUserItem(mUserSubtitle.valueAt(i), mUserSubtitle.valueAt(i).mTimeShow)) {
                    LoadSubTitleItem(mUserSubtitle.valueAt(i), mEffects, true);
                }
            }
            // The old keys were positions before the insertions, so the map is rebuilt from the
            // user-item literal effects at their new indices.
            mUserSubtitle.clear();
            for (i = 0; i < mEffects.size(); i++) {
                if (mEffects.get(i).getLiteral() != null && mEffects.get(i).getIsUserItem())
                    mUserSubtitle.put(i, (SubTitle) mEffects.get(i).getLiteral());
            }
        }
    }

    /**
     * Gives each element a new Timer sized to the duration of the effect at the same index, so
     * info must not be longer than mEffects.
     */
    @Override
    public ArrayList<ElementInfo> setInfoTimer(ArrayList<ElementInfo> info, ProcessGL processGL) {
        for (int i = 0; i < info.size(); i++) {
            info.get(i).timer = new Timer(mActivity, processGL);
            info.get(i).timer.setTotal(mEffects.get(i).getDuration());
            info.get(i).effect.setProcessGL(processGL);
        }
        return info;
    }

    /**
     * Copies the effect at each index into the element with its sleep, texture scales and a Timer,
     * then builds its vertices. An info-string effect takes its date and location from the element
     * before it, so such an effect must not be at index 0.
     */
    @Override
    public ArrayList<ElementInfo> setElementInfoTime(ArrayList<ElementInfo> info, ProcessGL processGL) {
        for (int i = 0; i < info.size(); i++) {
            info.get(i).effect = mEffects.get(i);
            info.get(i).effect.setProcessGL(processGL);
            info.get(i).time = mEffects.get(i).getSleep();
            info.get(i).scaleH = mEffects.get(i).getTextureHightScaleRatio();
            info.get(i).scaleW = mEffects.get(i).getTextureWidthScaleRatio();
            info.get(i).timer = new Timer(mActivity, processGL);
            info.get(i).timer.setTotal(mEffects.get(i).getDuration());
            if (info.get(i).effect.getIsInfoString()) {
                info.get(i).mDate = info.get(i - 1).mDate;
                info.get(i).mLocation = info.get(i - 1).mLocation;
            }
            info.get(i).CalcTriangleVertices(processGL);
        }
        return info;
    }

    /**
     * Returns the time left in the effect playing at elapse, wrapping elapse over the timeline
     * with %. With sleeps 1000, 2000 and 1500, elapse 5700 wraps to 1200; after the first effect
     * 200 remain, the second sends the value to -1800, which is restored to 200 into that effect,
     * leaving 2000 - 200 = 1800. A zero totalSleep throws on %, which is logged, and 0 is
     * returned.
     */
    @Override
    public long getSleepByElapse(long elapse) {
        long TimeLeft = 0;
        try {
            TimeLeft = elapse % totalSleep;
            for (int i = 0; i < mEffects.size(); i++) {
                TimeLeft = TimeLeft - mEffects.get(i).getSleep();

                if (TimeLeft < 0) {
                    TimeLeft += mEffects.get(i).getSleep();
                    TimeLeft = mEffects.get(i).getSleep() - TimeLeft;
                    break;
                }
            }
        } catch (ArithmeticException e) {
            Log.w(TAG, "getSleepByElapse(): " + e);
        }

        return TimeLeft;
    }

    @Override
    public int getMusicId() {
        return -1;
    }

    @Override
    public int getFilterId() {
        return 0;
    }

    /**
     * Collects the elements on screen at elapse and sets each one's timer to the time since its
     * own start. Walking in order, an element is taken when elapse is within its duration; once
     * one is taken, every following one is taken until elapse, reduced by each sleep, goes
     * negative. With sleeps of 1000 and durations of 1500, elapse 1200 takes element 0 at 1200 and
     * element 1 at 200, then stops. Past totalSleep the list is empty.
     */
    @Override
    public ArrayList<ElementInfo> getElementInfoByElapseTime(long elapse,
            ArrayList<ElementInfo> info) {
        ArrayList<ElementInfo> data = new ArrayList<ElementInfo>();
        if (elapse <= totalSleep) {
            for (int i = 0; i < info.size(); i++) {
                if (elapse <= info.get(i).effect.getDuration() || data.size() > 0) {
                    info.get(i).timer.setElapse(elapse);
                    data.add(info.get(i));
                }
                elapse -= info.get(i).effect.getSleep();
                // A negative value means the current time lies inside element i, so later elements
                // have not started yet.
                if ((int) elapse < 0)
                    break;

            }
        }
        return data;
    }

    /**
     * Same walk as getElementInfoByElapseTime, but it only updates the timers of elements whose
     * duration covers elapse and builds no list.
     */
    @Override
    public void resetItemElapse(long elapse, ArrayList<ElementInfo> info) {
        if (elapse <= totalSleep) {
            for (int i = 0; i < info.size(); i++) {
                if (elapse <= info.get(i).effect.getDuration())
                    info.get(i).timer.setElapse(elapse);
                elapse -= info.get(i).effect.getSleep();
                if ((int) elapse < 0)
                    break;
            }
        }
    }

    @Override
    public int getBlendModeType() {
        return mBlendModeType;
    }

    @Override
    public int getBlendColorType() {
        return mBlendColorType;
    }

    @Override
    public int getBlendDrawType() {
        return mBlendDrawType;
    }

    @Override
    public int getBlendResID() {
        return mBlendResID;
    }

    @Override
    public float[] BGColor() {
        return mBGColor;
    }

    /**
     * Returns 1 when shouldReturnDefaultColor is true; otherwise the stored 0–255 channel is
     * scaled to 0–1, so 128 gives about 0.502. Green and blue follow the same rule.
     */
    @Override
    public float BGColorRed() {
        return shouldReturnDefaultColor() ? 1f : mBGColor[0] / 255f;
    }

    @Override
    public float BGColorGreen() {
        return shouldReturnDefaultColor() ? 1f : mBGColor[1] / 255f;
    }

    @Override
    public float BGColorBlue() {
        return shouldReturnDefaultColor() ? 1f : mBGColor[2] / 255f;
    }

    /**
     * False while encoding; otherwise true unless the activity is a MicroMovieActivity whose
     * checkPlay returns true.
     */
    protected boolean shouldReturnDefaultColor() {
        return mIsFromEncode ? false
                : !(mActivity instanceof MicroMovieActivity)
                        || !((MicroMovieActivity) mActivity).checkPlay();
    }

    @Override
    public boolean CheckNoItem(int Id) {
        return mEffects.get(Id).getIsNoItem();
    }

    @Override
    public boolean CheckInCount(int Id) {
        return mEffects.get(Id).getIsInCount();
    }

    /**
     * The list holds the field arrays themselves, so changes made through them reach this script.
     */
    @Override
    public ArrayList<int[]> getBlendColor() {
        ArrayList<int[]> mBlendColor = new ArrayList<int[]>();
        mBlendColor.add(mBlendColorA);
        mBlendColor.add(mBlendColorB);
        return mBlendColor;
    }

    @Override
    public String getBlendPath() {
        return mBlendPath;
    }

    /**
     * The width scale is multiplied by the drawing area's aspect ratio, so a 1280x720 area with
     * width scale 1 gives about 1.78; the height scale passes through unchanged.
     */
    @Override
    public float[] getRatio(int i) {
        float mVisioRatio = (float) MicroMovieActivity.mDrawImageWidthSize
                / MicroMovieActivity.mDrawImageHeightSize;
        float mRatio[] = {
                mEffects.get(i).getTextureWidthScaleRatio() * mVisioRatio,
                mEffects.get(i).getTextureHightScaleRatio()
        };
        return mRatio;
    }

    @Override
    public void setIsEncode(boolean IsEncode) {
        mIsFromEncode = IsEncode;
    }

    @Override
    public boolean getIsEncode() {
        return mIsFromEncode;
    }

    public ArrayList<WordCard> InitialWordCard() {
        ArrayList<WordCard> mWordCard = new ArrayList<WordCard>();
        return mWordCard;
    }

    public ArrayList<SubTitle> InitialSubTitle() {
        ArrayList<SubTitle> mSubTitle = new ArrayList<SubTitle>();
        return mSubTitle;
    }

    public ArrayList<Sticker> InitialSticker() {
        ArrayList<Sticker> mSticker = new ArrayList<Sticker>();
        return mSticker;
    }

    public ArrayList<Border> InitialBorder() {
        ArrayList<Border> mBorder = new ArrayList<Border>();
        return mBorder;
    }

    @Override
    public ArrayList<Effect> InitialSlogan() {
        ArrayList<Effect> effect = new ArrayList<Effect>();
        return effect;
    }

    @Override
    public ArrayList<Effect> InitialScript() {
        ArrayList<Effect> effect = new ArrayList<Effect>();
        return effect;
    }

    @Override
    public ArrayList<Effect> InitialBoundary() {
        ArrayList<Effect> effect = new ArrayList<Effect>();
        return effect;
    }

    public void setDateLiteral(Literal mLiteral) {
        if (mLiteral.mIsDateString)
            mLiteral.setDateString();
    }

    /**
     * Builds the same spliced list as InitialTheme but without the slogan effects, in a new list
     * that leaves mEffects, the totals and the counters untouched.
     */
    @Override
    public ArrayList<Effect> getNonSloganTheme() {
        ArrayList<Effect> effect = new ArrayList<Effect>();
        effect.addAll(InitialScript());
        effect = LoadStickerItem(InitialSticker(), effect);
        effect = LoadBorderItem(InitialBorder(), effect);
        effect = LoadSubTitleItem(InitialSubTitle(), effect);
        for (int i = 0; i < effect.size(); i++) {
            if (effect.get(i).getLiteral() != null)
                setDateLiteral(effect.get(i).getLiteral());
        }
        return effect;
    }

    /**
     * Counters are reset before rebuilding because init adds to them rather than setting them.
     */
    @Override
    public void InitialTheme() {
        mEffects.clear();
        totalDuration = 0;
        totalSleep = 0;
        mNoItem = 0;
        mNoCount = 0;
        mIsInitial = true;
        mEffects.addAll(InitialScript());
        mEffects.addAll(InitialSlogan());
        // Stickers, borders and subtitles are spliced in that order, so each later kind is placed
        // against a list that already holds the earlier ones.
        mEffects = LoadStickerItem(InitialSticker(), mEffects);
        mEffects = LoadBorderItem(InitialBorder(), mEffects);
        mEffects = LoadSubTitleItem(InitialSubTitle(), mEffects);
        for (int i = 0; i < mEffects.size(); i++) {
            if (mEffects.get(i).getLiteral() != null)
                setDateLiteral(mEffects.get(i).getLiteral());
        }
        init();
    }

    @Override
    public long getThemeId() {
        return -1;
    }

    @Override
    public String getThemeName(boolean IsEncode) {
        return null;
    }

    /**
     * Returns null when the source named by IsResources is missing: no path for a file, or no
     * resource id above -1.
     */
    @Override
    public Drawable getThemeImage(Activity activity) {
        // thumbnail comes either from a file path or from a resource id
        if (!mThemeIcon.IsResources && mThemeIcon.ThumbNailPath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(mThemeIcon.ThumbNailPath);
            return new BitmapDrawable(activity.getResources(), bitmap);
        } else if (mThemeIcon.IsResources && mThemeIcon.ThumbNailResources > -1) {
            return activity.getResources().getDrawable(mThemeIcon.ThumbNailResources);
        }
        return null;
    }

    @Override
    public int getThemeFrame() {
        return 0;
    }

    @Override
    public int getThemeRatio() {
        return mThemeRatio;
    }

    public void setThemeRatio(int ratio) {
        mThemeRatio = ratio;
    }

    /**
     * Builds the theme on the first call; the count leaves out no-item effects, user items and
     * effects not in count.
     */
    @Override
    public int getItemCount() {
        if (!mIsInitial)
            InitialTheme();
        return mEffects.size() - mNoItem - mNoCount;
    }

    @Override
    public Literal getEffectLiteral(int i) {
        return mEffects.get(i).getLiteral();
    }

    @Override
    public Slogan getEffectSlogan(int i) {
        return mEffects.get(i).getSlogan();
    }

    @Override
    public long getSleepTime(int i) {
        return mEffects.get(i).getSleep();
    }

    @Override
    public long getLiteralShowTime(int i) {
        return mEffects.get(i).getLiteralShowTime();
    }

    @Override
    public int getSloganShowTime(int i) {
        return mEffects.get(i).getSloganShowTime();
    }

    @Override
    public long getSloganDate() {
        return mSloganDate;
    }

    @Override
    public String getSloganText() {
        return mSloganText;
    }

    @Override
    public void setCreateDate(long date) {
        mSloganDate = date;
    }

    @Override
    public boolean isSlogan(int i) {
        return mEffects.get(i).getEffectType() == 4;
    }

    /**
     * Resolves the string through a context whose configuration copies the current one with an
     * English locale, so the result does not follow the device language.
     */
    protected String getENString(int ResourceId) {
        Configuration conf = new Configuration(mActivity.getResources().getConfiguration());
        conf.setLocale(new Locale("en"));
        Resources res = mActivity.createConfigurationContext(conf).getResources();
        return res.getString(ResourceId);
    }

    /**
     * Draws the blend layer into a bitmap fetched through LoaderCache, but only when
     * mBlendModeType is not 1. Color types 1 to 3 fill it with a horizontal, vertical or diagonal
     * gradient from color A to color B, and types 4 and 5 draw an image from mBlendResID, or else
     * from mBlendPath. A missing image, or any other color type, sets the mode back to 1.
     */
    @Override
    public void setBlendBitmap() {
        if (mBlendModeType != 1) {
            Bitmap mBitmap;
            // Type 5 uses a fixed size chosen by theme ratio; if the cached bitmap is smaller, the
            // cache is destroyed and asked again.
            if (mBlendColorType == 5) {
                int w = 640, h = 360;
                if (mThemeRatio == 2) {
                    w = 480;
                    h = 480;
                } else if (mThemeRatio == 1) {
                    w = 640;
                    h = 480;
                }
                mBitmap = LoaderCache.get(w, h, 5);
                if (mBitmap.getWidth() < w || mBitmap.getHeight() < h) {
                    LoaderCache.destroyBlendingBitmap();
                    mBitmap = LoaderCache.get(w, h, 5);
                }
            } else {
                // Other types use a fifth of the drawing size, so 1280x720 gives 256x144; a larger
                // cached bitmap is destroyed and asked again.
                final int w = MicroMovieActivity.mDrawImageWidthSize / 5, h = MicroMovieActivity.mDrawImageHeightSize / 5;
                mBitmap = LoaderCache.get(MicroMovieActivity.mDrawImageWidthSize / 5,
                        MicroMovieActivity.mDrawImageHeightSize / 5, 5);
                if (mBitmap.getWidth() > w || mBitmap.getHeight() > h) {
                    LoaderCache.destroyBlendingBitmap();
                    mBitmap = LoaderCache.get(w, h, 5);
                }
            }
            Canvas canvasTemp = new Canvas(mBitmap);
            // Clears the earlier content to transparent so the new fill does not mix with it.
            canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Paint gradPaint = new Paint();
            switch (mBlendColorType) {
                case 1:
                    gradPaint.setShader(new LinearGradient(0, 0, mBitmap.getWidth(), 0, Color.rgb(
                            mBlendColorA[0], mBlendColorA[1], mBlendColorA[2]), Color.rgb(
                            mBlendColorB[0], mBlendColorB[1], mBlendColorB[2]),
                            Shader.TileMode.CLAMP));
                    canvasTemp.drawPaint(gradPaint);
                    break;
                case 2:
                    gradPaint
                            .setShader(new LinearGradient(0, 0, 0, mBitmap.getHeight(), Color.rgb(
                                    mBlendColorA[0], mBlendColorA[1], mBlendColorA[2]), Color.rgb(
                                    mBlendColorB[0], mBlendColorB[1], mBlendColorB[2]),
                                    Shader.TileMode.CLAMP));
                    canvasTemp.drawPaint(gradPaint);
                    break;
                case 3:
                    gradPaint.setShader(new LinearGradient(0, 0, mBitmap.getWidth(), mBitmap
                            .getHeight(), Color.rgb(mBlendColorA[0], mBlendColorA[1],
                            mBlendColorA[2]), Color.rgb(mBlendColorB[0], mBlendColorB[1],
                            mBlendColorB[2]), Shader.TileMode.CLAMP));
                    canvasTemp.drawPaint(gradPaint);
                    break;
                case 4:
                case 5:
                    Bitmap mOuter = null;
                    if (mBlendResID > -1)
                        mOuter = BitmapFactory.decodeResource(mActivity.getResources(), mBlendResID);
                    else if (mBlendPath != null)
                        mOuter = BitmapFactory.decodeFile(mBlendPath);
                    if (mOuter != null) {
                        // Scales uniformly to the bitmap's height, so a 1080-high image on a
                        // 360-high bitmap is drawn at one third, from the top-left corner.
                        float scale = (float) mBitmap.getHeight() / (float) mOuter.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        canvasTemp.drawBitmap(mOuter, matrix, new Paint());
                        // The decoded image is recycled right after drawing, since its pixels are
                        // now copied into mBitmap.
                        mOuter.recycle();
                    } else {
                        // Without an image, the blend is turned off and its source is cleared, so
                        // later calls skip the drawing.
                        mBlendModeType = 1;
                        mBlendResID = -1;
                        mBlendPath = null;
                    }
                    break;

                default:
                    mBlendModeType = 1;
                    break;
            }
        }
    }

    @Override
    public ThemeIcon getThemeIcon() {
        return mThemeIcon;
    }

    /**
     * Prepares a new element for an inserted user item: type 1 at the full drawing size.
     */
    private ElementInfo setElementInfoTime(ElementInfo mElementInfo) {
        mElementInfo.Type = 1;
        mElementInfo.height = MicroMovieActivity.mDrawImageHeightSize;
        mElementInfo.width = MicroMovieActivity.mDrawImageWidthSize;
        return mElementInfo;
    }

    @Override
    public SparseArray<SubTitle> getUserSubTitle() {
        return mUserSubtitle;
    }

    /**
     * Splices the subtitle in as a user item, then rebuilds the index map. For the effect holding
     * this subtitle, a new element is inserted at the same index so mElementInfo stays aligned
     * with mEffects. If no slot was found, nothing is added to either list.
     */
    @Override
    public ArrayList<ElementInfo> addUserSubTitle(SubTitle mSubTitle,
            ArrayList<ElementInfo> mElementInfo) {
        mEffects = LoadSubTitleItem(mSubTitle, mEffects, true);
        mUserSubtitle.clear();
        for (int i = 0; i < mEffects.size(); i++) {
            if (mEffects.get(i).getLiteral() != null && mEffects.get(i).getIsUserItem()) {
                if (mElementInfo != null
                        && ((SubTitle) mEffects.get(i).getLiteral()).equals(mSubTitle)) {
                    // Inserted at the effect's index so both lists keep matching positions.
                    mElementInfo.add(i, new ElementInfo());
                    setElementInfoTime(mElementInfo.get(i));
                }
                mUserSubtitle.put(i, (SubTitle) mEffects.get(i).getLiteral());
            }
        }
        return mElementInfo;
    }

    /**
     * Same flow as addUserSubTitle for a sticker; the new element goes where the effect's sticker
     * equals the one added.
     */
    @Override
    public ArrayList<ElementInfo> addUserSticker(Sticker mSticker,
            ArrayList<ElementInfo> mElementInfo) {
        mEffects = LoadStickerItem(mSticker, mEffects, true);
        mUserSticker.clear();
        for (int i = 0; i < mEffects.size(); i++) {
            if (mEffects.get(i).getSticker() != null && mEffects.get(i).getIsUserItem()) {
                if (mElementInfo != null && mEffects.get(i).getSticker().equals(mSticker)) {
                    mElementInfo.add(i, new ElementInfo());
                    setElementInfoTime(mElementInfo.get(i));
                }
                mUserSticker.put(i, mEffects.get(i).getSticker());
            }
        }
        return mElementInfo;
    }

    /**
     * Same flow as addUserSubTitle for a border; the new element goes where the effect's border
     * equals the one added.
     */
    @Override
    public ArrayList<ElementInfo> addUserBorder(Border mBorder,
            ArrayList<ElementInfo> mElementInfo) {
        mEffects = LoadBorderItem(mBorder, mEffects, true);
        mUserBorder.clear();
        for (int i = 0; i < mEffects.size(); i++) {
            if (mEffects.get(i).getBorder() != null && mEffects.get(i).getIsUserItem()) {
                if (mElementInfo != null && mEffects.get(i).getBorder().equals(mBorder)) {
                    mElementInfo.add(i, new ElementInfo());
                    setElementInfoTime(mElementInfo.get(i));
                }
                mUserBorder.put(i, mEffects.get(i).getBorder());
            }
        }
        return mElementInfo;
    }

    /**
     * Removes user subtitles one at a time, lowest index first, because each removal shifts later
     * indices and the map is rebuilt after it. The removed effect's sleep goes to the previous
     * effect, or to the next one at index 0, so the timeline length is kept. With a null list only
     * the map is cleared and the effects stay.
     */
    @Override
    public ArrayList<ElementInfo> clearSubTitle(ArrayList<ElementInfo> mElementInfo) {
        if (mElementInfo != null) {
            while (mUserSubtitle.size() > 0) {
                int index = mUserSubtitle.keyAt(0);

                if (mEffects.get(index).getLiteral() != null) {

                    int SleepTime = mEffects.get(index).getSleep();
                    // At index 0 there is no previous effect, so the next one absorbs the sleep.
                    int target = index > 0 ? index - 1 : index + 1;
                    mEffects.get(target).setSleep(
                            mEffects.get(target).getSleep() + SleepTime);
                    mEffects.remove(index);
                    // Removing the element at the same index keeps mElementInfo in step with
                    // mEffects.
                    mElementInfo.remove(index);
                    mNoItem--;

                    mUserSubtitle.clear();
                    for (int i = 0; i < mEffects.size(); i++) {
                        if (mEffects.get(i).getLiteral() != null && mEffects.get(i).getIsUserItem())
                            mUserSubtitle.put(i, (SubTitle) mEffects.get(i).getLiteral());
                    }
                }
            }
        }
        mUserSubtitle.clear();
        return mElementInfo;
    }

    /**
     * Same loop as clearSubTitle for stickers, except that the sleep always goes to the effect
     * before it and mElementInfo is used without a null check, so it must be non-null.
     */
    @Override
    public ArrayList<ElementInfo> clearSticker(ArrayList<ElementInfo> mElementInfo) {
        while (mUserSticker.size() > 0) {
            int index = mUserSticker.keyAt(0);

            if (mEffects.get(index).getSticker() != null) {

                int SleepTime = mEffects.get(index).getSleep();
                mEffects.get(index - 1).setSleep(mEffects.get(index - 1).getSleep() + SleepTime);
                mEffects.remove(index);
                mElementInfo.remove(index);
                mNoItem--;
                mUserSticker.clear();
                for (int i = 0; i < mEffects.size(); i++) {
                    if (mEffects.get(i).getSticker() != null && mEffects.get(i).getIsUserItem())
                        mUserSticker.put(i, mEffects.get(i).getSticker());
                }
            }
        }
        mUserSticker.clear();
        return mElementInfo;
    }

    /**
     * Same loop as clearSticker for borders: the sleep goes to the previous effect, and the effect
     * and element at the same index are dropped.
     */
    @Override
    public ArrayList<ElementInfo> clearBorder(ArrayList<ElementInfo> mElementInfo) {
        while (mUserBorder.size() > 0) {
            int index = mUserBorder.keyAt(0);

            if (mEffects.get(index).getBorder() != null) {

                int SleepTime = mEffects.get(index).getSleep();
                mEffects.get(index - 1).setSleep(mEffects.get(index - 1).getSleep() + SleepTime);
                mEffects.remove(index);
                mElementInfo.remove(index);
                mNoItem--;
                mUserBorder.clear();
                for (int i = 0; i < mEffects.size(); i++) {
                    if (mEffects.get(i).getBorder() != null && mEffects.get(i).getIsUserItem())
                        mUserBorder.put(i, mEffects.get(i).getBorder());
                }
            }
        }
        mUserBorder.clear();
        return mElementInfo;
    }

    /**
     * Removes one user item at index, which must be above 0 and below the effect count; its sleep
     * moves to the previous effect. The map for its kind (subtitle, sticker or border) is rebuilt,
     * and the element at the same index is dropped with mNoItem decremented. Out-of-range indexes
     * and non-user items leave everything unchanged.
     */
    @Override
    public ArrayList<ElementInfo> removeUserItem(int index, ArrayList<ElementInfo> mElementInfo) {
        if (index > 0 && index < mEffects.size())
            if (mEffects.get(index).getIsUserItem()) {
                boolean doRemove = false;
                // give the removed item's sleep time back to the previous item
                int SleepTime = mEffects.get(index).getSleep();
                mEffects.get(index - 1).setSleep(mEffects.get(index - 1).getSleep() + SleepTime);
                if (mEffects.get(index).getLiteral() != null) {
                    mEffects.remove(index);
                    mUserSubtitle.clear();
                    for (int i = 0; i < mEffects.size(); i++) {
                        if (mEffects.get(i).getLiteral() != null && mEffects.get(i).getIsUserItem())
                            mUserSubtitle.put(i, (SubTitle) mEffects.get(i).getLiteral());
                    }
                    doRemove = true;
                } else if (mEffects.get(index).getSticker() != null) {
                    mEffects.remove(index);
                    mUserSticker.clear();
                    for (int i = 0; i < mEffects.size(); i++) {
                        if (mEffects.get(i).getSticker() != null && mEffects.get(i).getIsUserItem())
                            mUserSticker.put(i, mEffects.get(i).getSticker());
                    }
                    doRemove = true;
                } else if (mEffects.get(index).getBorder() != null) {
                    mEffects.remove(index);
                    mUserBorder.clear();
                    for (int i = 0; i < mEffects.size(); i++) {
                        if (mEffects.get(i).getBorder() != null && mEffects.get(i).getIsUserItem())
                            mUserBorder.put(i, mEffects.get(i).getBorder());
                    }
                    doRemove = true;
                }
                if (doRemove) {
                    mElementInfo.remove(index);
                    mNoItem--;
                }
            }
        return mElementInfo;
    }
}
