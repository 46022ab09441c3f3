/*
 * Static factories that turn parsed script data into BasicEffect objects. Each factory walks its
 * step arrays by index and builds one TransControl per step from the matching start and end scale,
 * alpha, position and angle entries. It then applies optional extras such as background colour,
 * transition and rotate axis, wraps the list in a BasicEffect, and sets its sleep, flags and
 * effect type. Each factory also fills a SparseArray keyed by small integers and hands it over
 * with setEffectInfo; most copy their raw arguments into it, while Slogan, SubTitle, Sticker and
 * Border store only a kind code and Sleep.
 */
package com.teltario.microfilm.script.effects;

import android.util.SparseArray;

import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.WordCard;

import java.util.ArrayList;

public class EffectLib {

	/**
	 * Create a string animation
	 * 
	 */

	public static Effect String(int[] Duration, int Sleep, int[] mShader,
			int StringIndex, ArrayList<WordCard> StringLibrary,
			boolean[] Trans, int[] mUtil, int ConvertType, int ConvertSize,
			float[] StartPosX, float[] EndPosX, float[] StartPosY,
			float[] EndPosY, float[] StartAngle, float[] EndAngle,
			float[] StartScale, float[] EndScale, float[] StartAlpha,
			float[] EndAlpha, float TextureWidthRatio, float TextureHightRatio,
			int[] SType, boolean IsInfoString, boolean IsSpecial, int[] mRType,
			float[][] StartRotate, float[][] EndRotate, boolean[] BGSet,
			float[][] mColor) {
		// Duration sets the step count, so every per-step array (mShader, Trans, mUtil, positions,
		// angles, scales, alphas, SType, mRType) must have at least Duration.length entries or
		// indexing throws; an empty Duration yields an effect with no steps.
		ArrayList<TransControl> mElements = new ArrayList<TransControl>();
		TransControl mTrans;
		for (int i = 0; i < Duration.length; i++) {
			mTrans = new TransControl(Duration[i], mShader[i], StartScale[i],
					EndScale[i], StartAlpha[i], EndAlpha[i], StartPosX[i],
					EndPosX[i], StartPosY[i], EndPosY[i], StartAngle[i],
					EndAngle[i], SType[i], mUtil[i], mRType[i]);
			// mColor and BGSet are optional: a null array or a null colour entry leaves that
			// step's background untouched, and a false BGSet entry is not pushed either.
			if ((mColor != null) && (mColor[i] != null))
				mTrans.setBackGroundColor(mColor[i]);
			if ((BGSet != null) && BGSet[i])
				mTrans.setShowBackGround(BGSet[i]);
			// Trans is indexed without a null check, so unlike BGSet it must be supplied.
			if (Trans[i])
				mTrans.setTransition(true);
			// The rotate axis is set only when StartRotate exists; a missing EndRotate still makes
			// the call, passing null as the end axis.
			if (StartRotate != null) {
				if (EndRotate != null)
					mTrans.setRotateAxis(StartRotate[i], EndRotate[i]);
				else
					mTrans.setRotateAxis(StartRotate[i], null);
			}
			mElements.add(mTrans);
		}
		BasicEffect mBasicEffect = new BasicEffect(mElements);
		mBasicEffect.setSleep(Sleep);
		// A negative StringIndex such as -1 attaches a null literal; any other value must be a
		// valid index into StringLibrary.
		if (StringIndex > -1)
			mBasicEffect.setLiteral(StringLibrary.get(StringIndex));
		else
			mBasicEffect.setLiteral(null);

		mBasicEffect.setTextureRatio(TextureWidthRatio, TextureHightRatio);
		mBasicEffect.setIsNoItem(true);
		// The effect type set here (1) is a separate code from the value stored under key 0 of the
		// info array (0); each factory pairs them differently, e.g. Grounding uses type 7 with key
		// 0 set to 4.
		mBasicEffect.setEffectType(1);
		// Only a true flag is forwarded, so a false IsSpecial leaves whatever BasicEffect starts
		// with.
		if (IsSpecial)
			mBasicEffect.setIsSpecial(IsSpecial);
		// Keys are reused for the same kind of input across factories, e.g. 12 to 15 positions, 18
		// to 21 scale and alpha, 22 and 23 angle, 33 step count, 35 and 36 rotate axes; a key this
		// factory does not put is simply absent.
		SparseArray<Object> mSparse = new SparseArray<Object>();
		mSparse.put(0, 0);
		mSparse.put(1, Duration);
		mSparse.put(2, Sleep);
		mSparse.put(4, mShader);
		mSparse.put(5, StringIndex);
		mSparse.put(6, Trans);
		mSparse.put(7, BGSet);
		mSparse.put(8, mUtil);
		mSparse.put(9, ConvertType);
		mSparse.put(10, ConvertSize);
		mSparse.put(12, StartPosX);
		mSparse.put(13, EndPosX);
		mSparse.put(14, StartPosY);
		mSparse.put(15, EndPosY);
		mSparse.put(22, StartAngle);
		mSparse.put(23, EndAngle);
		mSparse.put(18, StartScale);
		mSparse.put(19, EndScale);
		mSparse.put(20, StartAlpha);
		mSparse.put(21, EndAlpha);
		mSparse.put(24, TextureWidthRatio);
		mSparse.put(25, TextureHightRatio);
		mSparse.put(26, SType);
		mSparse.put(30, IsInfoString);
		mSparse.put(32, mColor);
		mSparse.put(34, IsSpecial);
		mSparse.put(33, Duration.length);
		mSparse.put(27, mRType);
		mSparse.put(35, StartRotate);
		mSparse.put(36, EndRotate);
		mBasicEffect.setEffectInfo(mSparse);
		mBasicEffect.setIsInfoString(IsInfoString);
		// ConvertType and ConvertSize are stored under keys 9 and 10 regardless, but applied to
		// the effect only when ConvertType is positive; zero or negative leaves conversion unset.
		if (ConvertType > 0)
			mBasicEffect.setConvertInfo(ConvertType, ConvertSize);
		return mBasicEffect;
	}

	/**
	 * Create a Basic animation
	 * 
	 */
	public static Effect Basic(int[] Duration, int Sleep, int[] PictureIndex,
			boolean[] Trans, int[] mUtil, int ConvertType, int ConvertSize,
			boolean IsInCount, float[] StartPosX, float[] EndPosX,
			float[] StartPosY, float[] EndPosY, float[] StartAngle,
			float[] EndAngle, float[] StartScale, float[] EndScale,
			float[] StartAlpha, float[] EndAlpha, float TextureWidthRatio,
			float TextureHightRatio, float[][] RunPos, int[] mask, int[] mBound,
			int[] mRType, float[][] StartRotate, float[][] EndRotate,
			boolean[] BGSet, float[][] mColor) {
		// Same per-step construction as String, with PictureIndex in place of mShader and mask in
		// the SType slot; mBound is also indexed directly and must cover every step.
		ArrayList<TransControl> mElements = new ArrayList<TransControl>();
		TransControl mTrans;
		for (int i = 0; i < Duration.length; i++) {
			mTrans = new TransControl(Duration[i], PictureIndex[i],
					StartScale[i], EndScale[i], StartAlpha[i], EndAlpha[i],
					StartPosX[i], EndPosX[i], StartPosY[i], EndPosY[i],
					StartAngle[i], EndAngle[i], mask[i], mUtil[i], mRType[i]);
			// RunPos is optional per step: an entry is used only if it is non-null and holds at
			// least two values, and only the first two reach setRunPos.
			if (RunPos != null) {
				if (RunPos[i] != null && RunPos[i].length >= 2)
					mTrans.setRunPos(RunPos[i][0], RunPos[i][1]);
			}
			if ((mColor != null) && (mColor[i] != null))
				mTrans.setBackGroundColor(mColor[i]);
			if ((BGSet != null) && BGSet[i])
				mTrans.setShowBackGround(BGSet[i]);
			if (Trans[i])
				mTrans.setTransition(true);
			// A bound type of 0 is skipped, so only non-zero entries reach setBoundType.
			if (mBound[i] != 0)
				mTrans.setBoundType(mBound[i]);
			if (StartRotate != null) {
				if (EndRotate != null)
					mTrans.setRotateAxis(StartRotate[i], EndRotate[i]);
				else
					mTrans.setRotateAxis(StartRotate[i], null);
			}
			mElements.add(mTrans);
		}
		BasicEffect mBasicEffect = new BasicEffect(mElements);
		mBasicEffect.setSleep(Sleep);
		mBasicEffect.setTextureRatio(TextureWidthRatio, TextureHightRatio);
		// Unlike the other factories, Basic calls neither setIsNoItem nor setLiteral.
		mBasicEffect.setEffectType(2);
		SparseArray<Object> mSparse = new SparseArray<Object>();
		mSparse.put(0, 1);
		mSparse.put(1, Duration);
		mSparse.put(2, Sleep);
		mSparse.put(4, PictureIndex);
		mSparse.put(6, Trans);
		mSparse.put(7, BGSet);
		mSparse.put(8, mUtil);
		mSparse.put(9, ConvertType);
		mSparse.put(10, ConvertSize);
		mSparse.put(11, IsInCount);
		mSparse.put(12, StartPosX);
		mSparse.put(13, EndPosX);
		mSparse.put(14, StartPosY);
		mSparse.put(15, EndPosY);
		mSparse.put(22, StartAngle);
		mSparse.put(23, EndAngle);
		mSparse.put(18, StartScale);
		mSparse.put(19, EndScale);
		mSparse.put(20, StartAlpha);
		mSparse.put(21, EndAlpha);
		mSparse.put(24, TextureWidthRatio);
		mSparse.put(25, TextureHightRatio);
		mSparse.put(16, RunPos);
		mSparse.put(26, mask);
		mSparse.put(29, mBound);
		mSparse.put(32, mColor);
		mSparse.put(33, Duration.length);
		mSparse.put(27, mRType);
		mSparse.put(35, StartRotate);
		mSparse.put(36, EndRotate);
		mBasicEffect.setEffectInfo(mSparse);
		// Only a false IsInCount is pushed to the effect, so true leaves the effect's own setting
		// in place; the raw value still goes to key 11 either way.
		if (!IsInCount)
			mBasicEffect.setIsInCount(IsInCount);
		if (ConvertType > 0)
			mBasicEffect.setConvertInfo(ConvertType, ConvertSize);
		return mBasicEffect;
	}

	/**
	 * Create a Filter animation
	 * 
	 */
	public static Effect Filter(int[] Duration, int Sleep, int[] PictureIndex,
			int[] mUtil, float[] StartPosX, float[] EndPosX, float[] StartPosY,
			float[] EndPosY, float[] StartAngle, float[] EndAngle,
			float[] StartScale, float[] EndScale, float[] StartAlpha,
			float[] EndAlpha, int[] mask, int[] mRType, float[][] StartRotate,
			float[][] EndRotate, float[][] FilterColor, boolean IsSpecial) {
		// FilterColor is indexed per step with no check on the array itself, so it must be
		// supplied even if its entries are null; a null entry leaves that step's colour unset.
		ArrayList<TransControl> mElements = new ArrayList<TransControl>();
		TransControl mTrans;
		for (int i = 0; i < Duration.length; i++) {
			mTrans = new TransControl(Duration[i], PictureIndex[i],
					StartScale[i], EndScale[i], StartAlpha[i], EndAlpha[i],
					StartPosX[i], EndPosX[i], StartPosY[i], EndPosY[i],
					StartAngle[i], EndAngle[i], mask[i], mUtil[i], mRType[i]);
			if (FilterColor[i] != null)
				mTrans.setBackGroundColor(FilterColor[i]);
			if (StartRotate != null) {
				if (EndRotate != null)
					mTrans.setRotateAxis(StartRotate[i], EndRotate[i]);
				else
					mTrans.setRotateAxis(StartRotate[i], null);
			}
			mElements.add(mTrans);
		}
		BasicEffect mBasicEffect = new BasicEffect(mElements);
		// Filter sets no texture ratio and no convert info, and its info array holds no texture,
		// transition or background-switch keys.
		mBasicEffect.setSleep(Sleep);
		mBasicEffect.setIsNoItem(true);
		mBasicEffect.setEffectType(3);
		if (IsSpecial)
			mBasicEffect.setIsSpecial(IsSpecial);
		SparseArray<Object> mSparse = new SparseArray<Object>();
		mSparse.put(0, 2);
		mSparse.put(1, Duration);
		mSparse.put(2, Sleep);
		mSparse.put(4, PictureIndex);
		mSparse.put(8, mUtil);
		mSparse.put(12, StartPosX);
		mSparse.put(13, EndPosX);
		mSparse.put(14, StartPosY);
		mSparse.put(15, EndPosY);
		mSparse.put(22, StartAngle);
		mSparse.put(23, EndAngle);
		mSparse.put(18, StartScale);
		mSparse.put(19, EndScale);
		mSparse.put(20, StartAlpha);
		mSparse.put(21, EndAlpha);
		mSparse.put(26, mask);
		// Filter colours go under key 31, not key 32, which String, Basic and Grounding use for
		// background colour.
		mSparse.put(31, FilterColor);
		mSparse.put(34, IsSpecial);
		mSparse.put(33, Duration.length);
		mSparse.put(27, mRType);
		mSparse.put(35, StartRotate);
		mSparse.put(36, EndRotate);
		mBasicEffect.setEffectInfo(mSparse);
		return mBasicEffect;
	}

	/**
	 * Steps come from the Slogan's own per-step arrays, with the constant 2075 in the second
	 * TransControl argument where String and Basic pass mShader or PictureIndex; mSlogan.mDuration
	 * sets the step count and every other array must match it.
	 */
	public static Effect Slogan(int Sleep, Slogan mSlogan) {
		ArrayList<TransControl> mElements = new ArrayList<TransControl>();
		TransControl mTrans;
		for (int i = 0; i < mSlogan.mDuration.length; i++) {
			mTrans = new TransControl(mSlogan.mDuration[i], 2075,
					mSlogan.mStartScale[i], mSlogan.mEndScale[i],
					mSlogan.mStartAlpha[i], mSlogan.mEndAlpha[i],
					mSlogan.mStartPosX[i], mSlogan.mEndPosX[i],
					mSlogan.mStartPosY[i], mSlogan.mEndPosY[i],
					mSlogan.mStartAngle[i], mSlogan.mEndAngle[i],
					mSlogan.mSType[i], mSlogan.mUtil[i], mSlogan.mRType[i]);
			if (mSlogan.mStartRAXIS != null) {
				if (mSlogan.mEndRAXIS != null)
					mTrans.setRotateAxis(mSlogan.mStartRAXIS[i],
							mSlogan.mEndRAXIS[i]);
				else
					mTrans.setRotateAxis(mSlogan.mStartRAXIS[i], null);
			}
			mElements.add(mTrans);
		}
		BasicEffect mBasicEffect = new BasicEffect(mElements);
		mBasicEffect.setSleep(Sleep);
		mBasicEffect.setIsNoItem(true);
		// The Slogan object itself is attached, so the info array below stores only the kind code
		// (3) and Sleep rather than the per-step arrays.
		mBasicEffect.setSlogan(mSlogan);
		mBasicEffect.setEffectType(4);
		SparseArray<Object> mSparse = new SparseArray<Object>();
		mSparse.put(0, 3);
		mSparse.put(2, Sleep);
		mBasicEffect.setEffectInfo(mSparse);
		return mBasicEffect;
	}

	/**
	 * Same pattern as Slogan with the constant 2072; unlike Slogan, a non-null mTrans array can
	 * mark individual steps as transitions.
	 */
	public static Effect SubTitle(int Sleep, SubTitle mSubTitle) {
		ArrayList<TransControl> mElements = new ArrayList<TransControl>();
		TransControl mTrans;
		for (int i = 0; i < mSubTitle.mDuration.length; i++) {
			mTrans = new TransControl(mSubTitle.mDuration[i], 2072,
					mSubTitle.mStartScale[i], mSubTitle.mEndScale[i],
					mSubTitle.mStartAlpha[i], mSubTitle.mEndAlpha[i],
					mSubTitle.mStartPosX[i], mSubTitle.mEndPosX[i],
					mSubTitle.mStartPosY[i], mSubTitle.mEndPosY[i],
					mSubTitle.mStartAngle[i], mSubTitle.mEndAngle[i],
					mSubTitle.mSType[i], mSubTitle.mUtil[i], mSubTitle.mRType[i]);
			if ((mSubTitle.mTrans != null) && mSubTitle.mTrans[i])
				mTrans.setTransition(true);
			if (mSubTitle.mStartRAXIS != null) {
				if (mSubTitle.mEndRAXIS != null)
					mTrans.setRotateAxis(mSubTitle.mStartRAXIS[i],
							mSubTitle.mEndRAXIS[i]);
				else
					mTrans.setRotateAxis(mSubTitle.mStartRAXIS[i], null);
			}
			mElements.add(mTrans);
		}
		BasicEffect mBasicEffect = new BasicEffect(mElements);
		mBasicEffect.setSleep(Sleep);
		mBasicEffect.setIsNoItem(true);
		// The subtitle's mIsSpecial is forwarded whether true or false, and the SubTitle goes
		// through setLiteral, the same setter String uses for its WordCard.
		mBasicEffect.setIsSpecial(mSubTitle.mIsSpecial);
		mBasicEffect.setLiteral(mSubTitle);
		mBasicEffect.setEffectType(8);
		SparseArray<Object> mSparse = new SparseArray<Object>();
		mSparse.put(0, 5);
		mSparse.put(2, Sleep);
		mBasicEffect.setEffectInfo(mSparse);
		return mBasicEffect;
	}

	/**
	 * Sticker steps use the constant 2068 and take no transition or background options; the
	 * sticker's own mIsSpecial is forwarded and the Sticker object is attached via setSticker.
	 */
	public static Effect Sticker(int Sleep, Sticker mSticker) {
		ArrayList<TransControl> mElements = new ArrayList<TransControl>();
		TransControl mTrans;
		for (int i = 0; i < mSticker.mDuration.length; i++) {
			mTrans = new TransControl(mSticker.mDuration[i], 2068,
					mSticker.mStartScale[i], mSticker.mEndScale[i],
					mSticker.mStartAlpha[i], mSticker.mEndAlpha[i],
					mSticker.mStartPosX[i], mSticker.mEndPosX[i],
					mSticker.mStartPosY[i], mSticker.mEndPosY[i],
					mSticker.mStartAngle[i], mSticker.mEndAngle[i],
					mSticker.mSType[i], mSticker.mUtil[i], mSticker.mRType[i]);
			if (mSticker.mStartRAXIS != null) {
				if (mSticker.mEndRAXIS != null)
					mTrans.setRotateAxis(mSticker.mStartRAXIS[i],
							mSticker.mEndRAXIS[i]);
				else
					mTrans.setRotateAxis(mSticker.mStartRAXIS[i], null);
			}
			mElements.add(mTrans);
		}
		BasicEffect mBasicEffect = new BasicEffect(mElements);
		mBasicEffect.setSleep(Sleep);
		mBasicEffect.setIsNoItem(true);
		mBasicEffect.setIsSpecial(mSticker.mIsSpecial);
		mBasicEffect.setSticker(mSticker);
		mBasicEffect.setEffectType(5);
		SparseArray<Object> mSparse = new SparseArray<Object>();
		mSparse.put(0, 6);
		mSparse.put(2, Sleep);
		mBasicEffect.setEffectInfo(mSparse);
		return mBasicEffect;
	}

	public static Effect Border(int Sleep, Border mBorder) {
		ArrayList<TransControl> mElements = new ArrayList<TransControl>();
		TransControl mTrans;
		// Border steps carry only duration, scale and alpha; position, angle and the last three
		// TransControl arguments are zero, and every step uses the constant 2069.
		for (int i = 0; i < mBorder.mDuration.length; i++) {
			float sscale, escale;
			// When mStartScale is null, both scales default to 1 and the border keeps its size;
			// mEndScale is read only when mStartScale is present and must then cover every step.
			if (mBorder.mStartScale != null) {
				sscale = mBorder.mStartScale[i];
				escale = mBorder.mEndScale[i];
			} else {
				sscale = 1;
				escale = 1;
			}
			mTrans = new TransControl(mBorder.mDuration[i], 2069, sscale,
					escale, mBorder.mStartAlpha[i], mBorder.mEndAlpha[i], 0, 0,
					0, 0, 0, 0, 0, 0, 0);
			mElements.add(mTrans);
		}
		BasicEffect mBasicEffect = new BasicEffect(mElements);
		mBasicEffect.setSleep(Sleep);
		mBasicEffect.setIsNoItem(true);
		// Border effects are marked special unconditionally.
		mBasicEffect.setIsSpecial(true);
		mBasicEffect.setBorder(mBorder);
		mBasicEffect.setEffectType(6);
		SparseArray<Object> mSparse = new SparseArray<Object>();
		mSparse.put(0, 7);
		mSparse.put(2, Sleep);
		mBasicEffect.setEffectInfo(mSparse);
		return mBasicEffect;
	}

	/**
	 * Grounding passes 0 in the mask slot and uses the flat StartRotate and EndRotate arrays as
	 * per-step angles, storing them under keys 22 and 23; the float[][] RAXIS arrays are the
	 * separate rotate axes under keys 35 and 36.
	 */
	public static Effect Grounding(int[] Duration, int Sleep,
			boolean mUseBlendMode, int[] mUtil, float[] StartPosX,
			float[] EndPosX, float[] StartPosY, float[] EndPosY,
			float[] StartScale, float[] EndScale, float[] StartAlpha,
			float[] EndAlpha, float[] StartRotate, float[] EndRotate,
			float TextureWidthRatio, float TextureHightRatio, int[] mRType,
			float[][] StartRotateRAXIS, float[][] EndRotateRAXIS,
			float[][] BColor) {
		ArrayList<TransControl> mElements = new ArrayList<TransControl>();
		TransControl mTrans;
		for (int i = 0; i < Duration.length; i++) {
			mTrans = new TransControl(Duration[i], 2071,
					StartScale[i], EndScale[i], StartAlpha[i], EndAlpha[i],
					StartPosX[i], EndPosX[i], StartPosY[i], EndPosY[i],
					StartRotate[i], EndRotate[i], 0, mUtil[i], mRType[i]);
			if ((BColor != null) && (BColor[i] != null))
				mTrans.setBackGroundColor(BColor[i]);
			if (StartRotateRAXIS != null) {
				if (EndRotateRAXIS != null)
					mTrans.setRotateAxis(StartRotateRAXIS[i],
							EndRotateRAXIS[i]);
				else
					mTrans.setRotateAxis(StartRotateRAXIS[i], null);
			}
			mElements.add(mTrans);
		}
		BasicEffect mBasicEffect = new BasicEffect(mElements);
		mBasicEffect.setSleep(Sleep);
		mBasicEffect.setTextureRatio(TextureWidthRatio, TextureHightRatio);
		mBasicEffect.setEffectType(7);
		mBasicEffect.setIsNoItem(true);
		// Grounding is the only factory here that sets the blend-mode flag, forwarding
		// mUseBlendMode as given and recording it under key 37; like Border, it is marked special
		// unconditionally.
		mBasicEffect.setIsSpecial(true);
		mBasicEffect.setIsUseBlendMode(mUseBlendMode);
		SparseArray<Object> mSparse = new SparseArray<Object>();
		mSparse.put(0, 4);
		mSparse.put(1, Duration);
		mSparse.put(2, Sleep);
		mSparse.put(8, mUtil);
		mSparse.put(12, StartPosX);
		mSparse.put(13, EndPosX);
		mSparse.put(14, StartPosY);
		mSparse.put(15, EndPosY);
		mSparse.put(18, StartScale);
		mSparse.put(19, EndScale);
		mSparse.put(20, StartAlpha);
		mSparse.put(21, EndAlpha);
		mSparse.put(22, StartRotate);
		mSparse.put(23, EndRotate);
		mSparse.put(24, TextureWidthRatio);
		mSparse.put(25, TextureHightRatio);
		mSparse.put(27, mRType);
		mSparse.put(35, StartRotateRAXIS);
		mSparse.put(36, EndRotateRAXIS);
		mSparse.put(32, BColor);
		mSparse.put(33, Duration.length);
		mSparse.put(37, mUseBlendMode);
		mBasicEffect.setEffectInfo(mSparse);
		return mBasicEffect;
	}

}
