package com.teltario.microfilm.script.effects;

import android.util.SparseArray;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Literal;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;

import java.util.ArrayList;

/**
 * The effect EffectLib builds: a run of transitions played one after another, with the item it
 * shows and the sleep until the next effect of the script starts.
 */
public class BasicEffect extends Effect {
    private ArrayList<TransControl> mElements;
    private int mDuration;
    private int mSleep;
    private int mEffectType;
    private SparseArray<Object> mEffectInfo;
    private Literal mLiteral;
    private Slogan mSlogan;
    private Sticker mSticker;
    private Border mBorder;
    private int mConvertType = 0;
    private int mConvertSize = 0;
    private boolean mIsInfoString = false;
    private boolean mIsInCount = true;
    private boolean mIsNoItem = false;
    private boolean mIsSpecial = false;
    private boolean mIsUseBlendMode = false;
    private boolean mIsUserItem = false;
    private float mTextureWidthScaleRatio = 1.0f;
    private float mTextureHightScaleRatio = 1.0f;
    // No script gives an effect a frame, so FramesManage finds none for it.
    private int mFramesID = -1;

    public BasicEffect(ArrayList<TransControl> elements) {
        mElements = elements;
        calcTimes();
    }

    /**
     * Each transition starts where the one before it ends; the effect lasts their sum.
     */
    private void calcTimes() {
        int time = 0;
        for (TransControl trans : mElements) {
            trans.setPrevTime(time);
            time += trans.getDuration();
        }
        mDuration = time;
    }

    public void setEffectInfo(SparseArray<Object> info) {
        mEffectInfo = info;
    }

    public void setEffectType(int type) {
        mEffectType = type;
    }

    public void setTextureRatio(float widthRatio, float heightRatio) {
        mTextureWidthScaleRatio = widthRatio;
        mTextureHightScaleRatio = heightRatio;
    }

    public void setConvertInfo(int type, int size) {
        mConvertType = type;
        mConvertSize = size;
    }

    public void setIsInfoString(boolean isInfoString) {
        mIsInfoString = isInfoString;
    }

    public void setIsInCount(boolean isInCount) {
        mIsInCount = isInCount;
    }

    public void setIsNoItem(boolean isNoItem) {
        mIsNoItem = isNoItem;
    }

    public void setIsSpecial(boolean isSpecial) {
        mIsSpecial = isSpecial;
    }

    public void setIsUseBlendMode(boolean useBlendMode) {
        mIsUseBlendMode = useBlendMode;
    }

    /**
     * Takes a WordCard, a SubTitle or null.
     */
    public void setLiteral(Literal literal) {
        mLiteral = literal;
    }

    public void setSlogan(Slogan slogan) {
        mSlogan = slogan;
    }

    public void setSticker(Sticker sticker) {
        mSticker = sticker;
    }

    public void setBorder(Border border) {
        mBorder = border;
    }

    @Override
    public int getEffectType() {
        return mEffectType;
    }

    @Override
    public Literal getLiteral() {
        return mLiteral;
    }

    @Override
    public Slogan getSlogan() {
        return mSlogan;
    }

    @Override
    public Sticker getSticker() {
        return mSticker;
    }

    @Override
    public Border getBorder() {
        return mBorder;
    }

    @Override
    public int getConvertType() {
        return mConvertType;
    }

    @Override
    public boolean getIsInfoString() {
        return mIsInfoString;
    }

    @Override
    public int getConvertSize() {
        return mConvertSize;
    }

    /**
     * Time from the effect's start at which its content is fully in view: the start of the first
     * transition that neither fades or scales from or to nothing nor moves in from off screen, or
     * else the end of the first transition.
     */
    @Override
    public int getShownTime() {
        for (int i = 0; i < mElements.size(); i++) {
            if (!mElements.get(i).IsInOutTrans(i == 0)) {
                return mElements.get(i).getPrevTime();
            }
        }
        return mElements.isEmpty() ? 0 : mElements.get(0).getDuration();
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public int getLiteralShowTime() {
        return getShownTime();
    }

    @Override
    public int getSloganShowTime() {
        return getShownTime();
    }

    @Override
    public int getSleep() {
        return mSleep;
    }

    @Override
    public int getWorkTotalCount() {
        return mElements.size();
    }

    /**
     * Index of the transition playing at mTime, 0 before the start and the last one after the
     * end.
     */
    @Override
    public int getWorkCount(long mTime) {
        for (int i = 0; i < mElements.size(); i++) {
            TransControl trans = mElements.get(i);
            if (mTime < trans.getPrevTime() + trans.getDuration()) {
                return i;
            }
        }
        return Math.max(0, mElements.size() - 1);
    }

    /**
     * The transition playing at mTime, the last one at exactly the end, and null outside the
     * effect.
     */
    @Override
    public TransControl getTrans(long mTime) {
        if (mTime < 0 || mTime > mDuration || mElements.isEmpty()) {
            return null;
        }
        return mElements.get(getWorkCount(mTime));
    }

    @Override
    public TransControl getTrans(int mIndex) {
        if (mIndex < 0 || mIndex >= mElements.size()) {
            return null;
        }
        return mElements.get(mIndex);
    }

    @Override
    public void setSleep(int mS) {
        mSleep = mS;
    }

    @Override
    public void setIsUserItem(boolean IsUserItem) {
        mIsUserItem = IsUserItem;
    }

    @Override
    public boolean getIsUserItem() {
        return mIsUserItem;
    }

    @Override
    public boolean getIsNoItem() {
        return mIsNoItem;
    }

    /**
     * The transitions take the screen ratio from it.
     */
    @Override
    public void setProcessGL(ProcessGL processGL) {
        for (TransControl trans : mElements) {
            trans.setProcessGL(processGL);
        }
    }

    @Override
    public boolean getIsInCount() {
        return mIsInCount;
    }

    @Override
    public boolean getIsSpecial() {
        return mIsSpecial;
    }

    @Override
    public boolean getIsUseBlendMode() {
        return mIsUseBlendMode;
    }

    /**
     * Scales every transition and the sleep by s; 1.25 plays the effect a quarter slower.
     */
    @Override
    public void changeSpeed(float s) {
        for (TransControl trans : mElements) {
            trans.updateDurationSpeed(s);
        }
        mSleep = Math.round(mSleep * s);
        calcTimes();
    }

    @Override
    public float getTextureWidthScaleRatio() {
        return mTextureWidthScaleRatio;
    }

    @Override
    public float getTextureHightScaleRatio() {
        return mTextureHightScaleRatio;
    }

    @Override
    public int getFramesID() {
        return mFramesID;
    }
}
