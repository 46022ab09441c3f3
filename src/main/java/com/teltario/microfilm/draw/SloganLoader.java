/*
 * Builds a slogan image (text, date, text plus date, a line layout, or a logo) on an Android
 * Canvas and uploads it as a GL texture. BindTexture is the entry point. It picks the transition
 * active at the element's elapsed time and derives a fade alpha. InitSlogan then rebuilds the
 * slogan bitmap through setBitmap when needed, and generateSlogan composites it with that alpha
 * into an even-width bitmap for texImage2D. The fields mSlogan, mTrans and mAlpha are set in
 * BindTexture and read by the helpers, so the helpers depend on it having run first. A scaled logo
 * is cached in mLogoBitmap and released by destroy.
 */
package com.teltario.microfilm.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.Typefaces;
import com.teltario.microfilm.util.Util;

import java.text.DateFormat;
import java.util.Date;

public class SloganLoader {

	/**
	 * Animation codes matched against entries of mSlogan.mTextAnimation; DrawSloganText gives
	 * TextDownToTop a rising reveal and draws any other value still.
	 */
	public static int TextStay = 1;
	public static int TextDownToTop = 2;

	/**
	 * Animation codes matched against mSlogan.mLineAnimation; DrawSloganLine animates LineL2R and
	 * LineExtend and draws the full line for any other value.
	 */
	public static int LineStay = 1;
	public static int LineL2R = 2;
	public static int LineExtend = 3;

	public static int DateStay = 1;

	private PreviewContext mActivity;
	private ProcessGL mProcessGL;
	private Slogan mSlogan;
	/**
	 * Transition active at the current elapsed time; set by BindTexture and read by InitSlogan,
	 * generateSlogan and the start mask in setBitmap.
	 */
	private TransControl mTrans;
	/**
	 * Fade value of the current transition; applied only to the current drawing pass, and compared
	 * with mSlogan.mAlpha so generateSlogan can skip unchanged frames.
	 */
	private float mAlpha;
	/**
	 * Scaled logo cached by getLogo; the three fields below are its cache key, and their -1
	 * starting values normally make the first getLogo call build it.
	 */
	private Bitmap mLogoBitmap;
	private int LogoBitmapType = -1;
	private float ScreenRatio = -1f;
	private float LogoScale = -1f;

	public SloganLoader(PreviewContext activity, ProcessGL processGL) {
		this.mActivity = activity;
		this.mProcessGL = processGL;
	}
	
	/**
	 * Frees the bitmap held by the element's slogan before InitSlogan builds a new one; a null
	 * slogan is ignored.
	 */
	public void RecycleBitmap(ElementInfo mElementInfo)
	{
		Slogan mSlogan = mElementInfo.effect.getSlogan();
		
		if(mSlogan != null)
		{
			mSlogan.destroyBitmap();
		}
	}
	
	/**
	 * Resetting LogoBitmapType forces the next getLogo call to decode again instead of reading the
	 * recycled bitmap.
	 */
	public void destroy() {
		if (mLogoBitmap != null) {
			mLogoBitmap.recycle();
			mLogoBitmap = null;
		}
		LogoBitmapType = -1;
	}

	/**
	 * Returns true only when a slogan bitmap was built or reused and uploaded to mTextureData's
	 * texture; a null transition, a hidden logo slogan, type 1 or a failed build all give false.
	 */
	public boolean BindTexture(LoadTexture.TextureData mTextureData,
			ElementInfo mElementInfo, Script mScript) {

		boolean BinnTextureSuccess = false;
		long timer = mElementInfo.timer.getElapse();
		// The transition is looked up by elapsed time here, while setBitmap looks transitions up
		// by index.
		mTrans = mElementInfo.effect.getTrans(timer);

		if (mTrans != null) {
			int mType = mTrans.getMaskType();
			mSlogan = mElementInfo.effect.getSlogan();

			// The logo slogan is not drawn when the logo set is 1 or the logo is hidden
			if ((mSlogan != null) && (((mScript.getLogoSet() == 1) && (mSlogan.mSloganType == 6))
					|| ((MicroMovieActivity.IsShowLogo() == false) && (mSlogan.mSloganType == 6)))) {
				return false;
			}
			
			// Alpha is taken from the time since the transition's previous time, that is, the time
			// local to this transition.
			mAlpha = mTrans.getAlpha(timer - mTrans.getPrevTime());

			// The short-circuit order matters: InitSlogan runs only for a non-null slogan whose
			// type is not 1, and only its success leads to an upload.
			if ((mSlogan != null)
					&& (mSlogan.mSloganType != 1)
					&& InitSlogan(timer, mElementInfo, mType, mScript)) {

				// texImage2D writes into whatever texture is bound to GL_TEXTURE_2D on the active
				// unit, so the unit must be selected and the texture bound first.
				GLES20.glActiveTexture(mTextureData.mTextureUnit);
				mProcessGL.mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D,
						mTextureData.mTextureName);
				Bitmap bitmap = generateSlogan(timer, mElementInfo);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				BinnTextureSuccess = true;
			}
		}

		return BinnTextureSuccess;
	}

	/**
	 * Measures the layout for mSlogan.mSloganType, creates a bitmap of that size and draws it.
	 * Returns null when the type leaves width or height at zero.
	 */
	private Bitmap setBitmap(long elapse, ElementInfo mElementInfo,
			int[] color, int mType, Script mScript) {
		Bitmap mBitmap = null;

		Paint mPaint = new Paint();
		mPaint.setSubpixelText(true);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// The colour comes from the slogan's RGB triple and is fully opaque; fading is applied
		// later through the paint alpha.
		mPaint.setColor(Color.rgb(mSlogan.mStringColor[0],
				mSlogan.mStringColor[1], mSlogan.mStringColor[2]));
		mPaint.setTextScaleX(mSlogan.mScaleX);
		
		// Size scales with mVisioWidth / 1280. For example, a size of 40 at mVisioWidth 1920
		// becomes 60. Logo slogans use mLogoSize and the other types use mFontSize.
		if(mSlogan.mSloganType == 6){
			mPaint.setTextSize(mSlogan.mLogoSize
					* (MicroMovieActivity.mVisioWidth / 1280f));
		}else{
			mPaint.setTextSize(mSlogan.mFontSize
					* (MicroMovieActivity.mVisioWidth / 1280f));
        }

		Typeface mTypeface = null;
		FontItem mFont = null;
		
		// A typeface index of -1 skips the font lookup, so the typeface stays null and
		// setTypeface(null) leaves the paint on the default font.
		if(mSlogan.mTypeface != -1) {
			mFont = mActivity.mFontManager.getFont(mSlogan.mTypeface);
		}
		
		if (mFont != null && mFont.isAssets()) {
			mTypeface = Typefaces.getFromAsset(mActivity.getApplicationContext(), mFont.getPath());
		}else if (mFont != null){
			mTypeface = Typefaces.getFromPath(mFont.getPath());
		}
		
		mPaint.setTypeface(mTypeface);		
		
		// Metrics are read only after size and typeface are set because they depend on both.
		Paint.FontMetrics mFontMetrics = mPaint.getFontMetrics();
		// The sizes start at zero; a slogan type outside 2 to 6 keeps them there, so no bitmap is
		// drawn.
		float TextHeight = 0, LineHeight = 0, TextWidth = 0, DateWidth = 0, LineWidth = 0, BitmapHeight = 0, BitmapWidth = 0;; 
		Rect TextRect = new Rect();
		Rect DateRect = new Rect();
		String mTextString = mScript.getSloganText();
		String mDateString = null;
		
		// The date string is needed by every type except plain text (2).
		if (mSlogan.mSloganType != 2) {
			
			/*
			 * Setup Date Format
			 * */
			DateFormat formater = android.text.format.DateFormat.getDateFormat(mActivity);
			// A stored date of -1 means the current date is shown; formatting follows the device's
			// date format setting.
			if (mScript.getSloganDate() != -1) {
				mDateString = formater.format(mScript.getSloganDate());
			} else {
				mDateString = formater.format(new Date());
			}
		}
		
		float LogoScaleSize = 0;
		
		switch (mSlogan.mSloganType) {
  
        /*
         * Text
        */
		case 2:
			// Height spans the font's full top-to-bottom extent. Width is the tight text bounds
			// plus two ideographic spaces of padding, and the text is later drawn centred on half
			// this width.
			TextHeight = Math.abs(mFontMetrics.top)+ Math.abs(mFontMetrics.bottom);
			BitmapHeight = (TextHeight);
			mPaint.getTextBounds(mTextString, 0,mTextString.length(), TextRect);
			TextWidth = TextRect.width() + mPaint.measureText("　　");
			BitmapWidth = TextWidth;
			
			// The logo is placed to the right of the text, scaled to the text bounds height, with
			// one more space. For example, bounds height 30 and a 60-pixel-high drawable give
			// scale 0.5, so a 200-pixel-wide logo adds 100 plus the space.
			if  (MicroMovieActivity.IsShowLogo() && (mScript.getLogoSet() == 1)) {
				LogoScaleSize = getLogoScale(TextRect.height(), mScript.getLogoColor());
				BitmapWidth = BitmapWidth + getLogoWidth(LogoScaleSize, mScript.getLogoColor()) + mPaint.measureText("　");
			}
			
			break;
         
        /*
         * Date
         */
		case 3:
			TextHeight = Math.abs(mFontMetrics.top)+ Math.abs(mFontMetrics.bottom);
			BitmapHeight = (TextHeight);
			mPaint.getTextBounds(mDateString, 0,mDateString.length(), DateRect);
			DateWidth = DateRect.width() + mPaint.measureText("　　");
			BitmapWidth = DateWidth;
			
			if (MicroMovieActivity.IsShowLogo() && (mScript.getLogoSet() == 1)) {
				LogoScaleSize = getLogoScale(DateRect.height(), mScript.getLogoColor());
				BitmapWidth = BitmapWidth + getLogoWidth(LogoScaleSize, mScript.getLogoColor()) + mPaint.measureText("　");
			}
			
			break;

		/*
         * Text + Date
		*/
		case 4:
			// The text and date are joined into one string, but the logo scale still comes from
			// the date's bounds height.
			mTextString = mTextString + ", " + mDateString;
			TextHeight = Math.abs(mFontMetrics.top)+ Math.abs(mFontMetrics.bottom);
			BitmapHeight = (TextHeight);
            
			mPaint.getTextBounds(mDateString, 0, mDateString.length(), DateRect);
			mPaint.getTextBounds(mTextString, 0, mTextString.length(), TextRect);
			TextWidth = TextRect.width() + mPaint.measureText("　　");
			BitmapWidth = TextWidth;
			
			if (MicroMovieActivity.IsShowLogo() && (mScript.getLogoSet() == 1)) {
				LogoScaleSize = getLogoScale(DateRect.height(), mScript.getLogoColor());
				BitmapWidth = BitmapWidth + getLogoWidth(LogoScaleSize, mScript.getLogoColor()) + mPaint.measureText("　");
			}
			break;

		/*
		 * Line
		 */
		case 5:
			// The factor is clamped to at least 0.5. Width 1280 gives 1, and width 480 gives
			// 0.375, which becomes 0.5. DrawSloganLine uses it as half the line thickness.
			if (MicroMovieActivity.mVisioWidth/1280f > 0.5f) {
				LineHeight = (MicroMovieActivity.mVisioWidth/ 1280f);
			} else {
				LineHeight = 0.5f;
			}
			LineWidth = 844.80005f * (MicroMovieActivity.mVisioWidth / 1280f);
			TextHeight = Math.abs(mFontMetrics.top)+ Math.abs(mFontMetrics.bottom);
			// Two text rows plus a gap; at mVisioWidth 1280 with LineHeight 1, the gap is 10
			// pixels.
			BitmapHeight = TextHeight*2 + MicroMovieActivity.mVisioWidth*LineHeight/1280f*10;
			
			// Date
			mPaint.getTextBounds(mDateString, 0, mDateString.length(), DateRect);
			// Text
			mPaint.getTextBounds(mTextString, 0, mTextString.length(), TextRect);
			
			TextWidth = TextRect.width() + mPaint.measureText("　　");
			DateWidth = DateRect.width() + mPaint.measureText("　　");
			
			if (MicroMovieActivity.IsShowLogo() && (mScript.getLogoSet() == 1)) {
				LogoScaleSize = getLogoScale(DateRect.height(), mScript.getLogoColor());
				DateWidth = DateWidth + getLogoWidth(LogoScaleSize, mScript.getLogoColor()) + mPaint.measureText("　");
			}

			// DrawSloganDate draws the date, and any logo, at 0.8 of the text size, so its width
			// is reduced by the same factor.
			DateWidth = DateWidth * 0.8f;
					
			// The bitmap takes the widest of line, text and date. When the line is not strictly
			// widest, text wins only if strictly wider than the date.
			if(LineWidth > TextWidth && LineWidth > DateWidth) {
				BitmapWidth = LineWidth;
			}else if (TextWidth > DateWidth) {
				BitmapWidth = TextWidth;
			}else {
				BitmapWidth = DateWidth;
			}
			
			break;

		/*
		 * Logo
		 */
		case 6:
			// The width is only the logo's width, since BitmapWidth is still zero; the height
			// comes from the text metrics.
			TextHeight = Math.abs(mFontMetrics.top) + Math.abs(mFontMetrics.bottom);
			BitmapHeight = (TextHeight);
			mPaint.getTextBounds(mTextString, 0, mTextString.length(),TextRect);
			LogoScaleSize = getLogoScale(TextRect.height(), mScript.getLogoColor());
			BitmapWidth = BitmapWidth + getLogoWidth(LogoScaleSize, mScript.getLogoColor());
			break;
		}

		// Draw Slogan
		if (BitmapWidth != 0 && BitmapHeight != 0) {
			// Float sizes are truncated toward zero when the bitmap is created.
			mBitmap = Bitmap.createBitmap((int)BitmapWidth, (int)BitmapHeight, Bitmap.Config.ARGB_8888);
			Canvas canvasTemp = new Canvas(mBitmap);

			// No flags are cleared; anti-aliasing, bitmap filtering and linear text are forced on
			// for everything drawn on this canvas.
			PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG| Paint.LINEAR_TEXT_FLAG);
			canvasTemp.setDrawFilter(paintFlagsDrawFilter);
			// The bitmap starts fully transparent, so areas without text stay see-through in the
			// texture.
			canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// Baseline that centres the text block vertically. With top -40 and bottom 10,
			// TextHeight is 50, and a single-row bitmap gives 25 + 25 - 10 = 40, one descent above
			// the bottom edge.
			float yPos = (BitmapHeight / 2)+ ((TextHeight / 2) - Math.abs(mFontMetrics.bottom));
			// Index of the transition currently running in the effect; the line layout redraws
			// every pass up to it.
			int mRunningCount = mElementInfo.effect.getWorkCount(elapse);
			
			switch (mSlogan.mSloganType) {
			case 2:
				canvasTemp.drawText(mTextString, TextWidth / 2, yPos, mPaint);
				
				// Draw Logo
				if  (MicroMovieActivity.IsShowLogo() && (mScript.getLogoSet() == 1)) {
					// getLogo has to run before mLogoBitmap is read, because it fills or refreshes
					// the cache. The logo sits right of the text, with its bottom on the baseline.
					getLogo(LogoScaleSize, mScript.getLogoColor());
					canvasTemp.drawBitmap(mLogoBitmap, TextWidth, yPos - mLogoBitmap.getHeight(), new Paint());
				}
				
				break;

			case 3:
				canvasTemp.drawText(mDateString, DateWidth / 2, yPos, mPaint);
				
				// Draw Logo
				if (MicroMovieActivity.IsShowLogo() && (mScript.getLogoSet() == 1)) {
					getLogo(LogoScaleSize, mScript.getLogoColor());
					canvasTemp.drawBitmap(mLogoBitmap, DateWidth, yPos - mLogoBitmap.getHeight(), new Paint());
				}
				
				break;

			case 4:
				canvasTemp.drawText(mTextString, TextWidth / 2, yPos, mPaint);
				
				if (MicroMovieActivity.IsShowLogo() && (mScript.getLogoSet() == 1)) {
					getLogo(LogoScaleSize, mScript.getLogoColor());
					canvasTemp.drawBitmap(mLogoBitmap, TextWidth, yPos - mLogoBitmap.getHeight(), new Paint());
				}
				break;

			case 5:
				// Every transition from 0 up to the current one is drawn again with its own animation
				// and progress, so parts revealed earlier stay visible at their end state; only the
				// current pass (mInTime) gets the fade alpha. The animation arrays need at least
				// mRunningCount + 1 entries.
				for (int i = 0; i <= mRunningCount; i++) {
					// Looked up by index, unlike the elapsed-time lookup in BindTexture.
					TransControl trans = mElementInfo.effect.getTrans(i);
					int type = trans.getMaskType();
					
					boolean mInTime = (mRunningCount == i);
					
					// Mask types pick the parts to draw: 1 text, 2 date, 3 line, 4 text and date,
					// 5 text and line, 6 date and line, 7 all three. Other values draw nothing.
					// Order matters because a TextDownToTop text pass clears the lower half of the
					// bitmap, erasing anything drawn there before it, including earlier passes.
					switch(type) {
						case 3 :
							DrawSloganLine(canvasTemp, mPaint, mTextString, BitmapWidth,
											BitmapHeight, LineWidth, LineHeight,
											trans.getProgressByElapse(elapse
														- trans.getPrevTime()),
											mSlogan.mLineAnimation[i],
											mInTime);
							break;
							
						case 4 :
							DrawSloganText(canvasTemp, mPaint, mTextString,	BitmapWidth, 
									BitmapHeight, TextWidth, TextHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mTextAnimation[i],
									mInTime);
							DrawSloganDate(canvasTemp, mPaint, mDateString,	BitmapWidth, 
									BitmapHeight, DateWidth, TextHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mDateAnimation[i],
									mInTime, mScript, LogoScaleSize);
							break;
							
						case 1 :
							DrawSloganText(canvasTemp, mPaint, mTextString,	BitmapWidth, 
									BitmapHeight, TextWidth, TextHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mTextAnimation[i],
									mInTime);
							break;
							
						case 2 :
							DrawSloganDate(canvasTemp, mPaint, mDateString,	BitmapWidth, 
									BitmapHeight, DateWidth, TextHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mDateAnimation[i],
									mInTime, mScript, LogoScaleSize);
							break;
						case 5 :
							DrawSloganText(canvasTemp, mPaint, mTextString,	BitmapWidth, 
									BitmapHeight, TextWidth, TextHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mTextAnimation[i],
									mInTime);
							DrawSloganLine(canvasTemp, mPaint, mTextString, BitmapWidth,
									BitmapHeight, LineWidth, LineHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mLineAnimation[i],
									mInTime);	
							break;	
						case 6 :
							DrawSloganDate(canvasTemp, mPaint, mDateString,	BitmapWidth, 
									BitmapHeight, DateWidth, TextHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mDateAnimation[i],
									mInTime, mScript, LogoScaleSize);
							DrawSloganLine(canvasTemp, mPaint, mTextString, BitmapWidth,
									BitmapHeight, LineWidth, LineHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mLineAnimation[i],
									mInTime);	
							break;
						case 7:
							DrawSloganText(canvasTemp, mPaint, mTextString,	BitmapWidth, 
									BitmapHeight, TextWidth, TextHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mTextAnimation[i],
									mInTime);
							DrawSloganLine(canvasTemp, mPaint, mTextString, BitmapWidth,
									BitmapHeight, LineWidth, LineHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mLineAnimation[i],
									mInTime);
							DrawSloganDate(canvasTemp, mPaint, mDateString,	BitmapWidth, 
									BitmapHeight, DateWidth, TextHeight,
									trans.getProgressByElapse(elapse
											- trans.getPrevTime()),
									mSlogan.mDateAnimation[i],
									mInTime, mScript, LogoScaleSize);
							break;
					}

				}
				
				//StartAnimation
				if ((mRunningCount == 0)&&(mSlogan.mStartAnimation != 1)) {
					switch (mSlogan.mStartAnimation) {
					case 2:
						DrawMaskLine(canvasTemp, mPaint, mTextString, BitmapWidth,
								BitmapHeight, mTrans.getProgressByElapse(elapse
										- mTrans.getPrevTime()));
						break;
					}
				}
				
				break;
				
			// The logo is drawn at the left edge with its bottom on the baseline, filling the
			// bitmap width computed for it.
			case 6:
				getLogo(LogoScaleSize, mScript.getLogoColor());
				canvasTemp.drawBitmap(mLogoBitmap, 0, yPos - mLogoBitmap.getHeight(), new Paint());
				
				break;
			}
		}

		return mBitmap;

	}
	
	/**
	 * Draws a wipe over the slogan, driven by progress in steps of 0.15. Below 0.3 the whole
	 * bitmap is cleared, hiding the slogan. A first bar grows from the left to half width by 0.15,
	 * slides right until 0.3, then shrinks into the right edge by 0.45; a second bar follows 0.15
	 * behind. A white panel then covers the bitmap from the left until 0.6 and retreats to the
	 * right by 0.75, uncovering the slogan. Past 0.75 nothing is drawn. Example: width 300 at
	 * progress 0.1 gives a first bar 0 to 100.
	 */
	public Canvas DrawMaskLine(Canvas mCanvas, Paint mPaint, String mString,
			float mBitmapWidth, float mBitmapHeight, float progress) {
		Paint mFillPaint = new Paint();
		mFillPaint.setStyle(Paint.Style.FILL);
		
		if (progress < 0.3) {
			Paint mMask = new Paint();
			mMask.setStyle(Paint.Style.FILL);
			mMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mCanvas.drawRect(0, 0, mBitmapWidth,mBitmapHeight, mMask);
		}
		
		//Mask line
		mFillPaint.setColor(Color.rgb(148, 182, 103));
		if (progress <= 0.15) {
			mCanvas.drawRect(0, 0, mBitmapWidth / 2 * progress * 10 / 1.5f, mBitmapWidth,mFillPaint);
		} else if (progress > 0.15 && progress <= 0.3) {
			mCanvas.drawRect(mBitmapWidth / 2 * (progress - 0.15f) * 10 / 1.5f,0, (mBitmapWidth / 2) + (mBitmapWidth / 2)* (progress - 0.15f) * 10 / 1.5f,mBitmapWidth, mFillPaint);
		} else if (progress > 0.3 && progress <= 0.45) {
			mCanvas.drawRect(mBitmapWidth / 2+ (mBitmapWidth / 2) * (progress - 0.3f)* 10 / 1.5f, 0, mBitmapWidth, mBitmapWidth,mFillPaint);
		}

		mFillPaint.setColor(Color.rgb(192, 217, 178));
		if (progress > 0.15 && progress <= 0.3) {
			mCanvas.drawRect(0, 0, mBitmapWidth / 2 * (progress - 0.15f)* 10 / 1.5f, mBitmapWidth, mFillPaint);
		} else if (progress > 0.3 && progress <= 0.45) {
			mCanvas.drawRect(mBitmapWidth / 2 * (progress - 0.3f) * 10 / 1.5f,0, (mBitmapWidth / 2) + (mBitmapWidth / 2)* (progress - 0.3f) * 10 / 1.5f,mBitmapWidth, mFillPaint);
		} else if (progress > 0.45 && progress <= 0.6) {
			mCanvas.drawRect((mBitmapWidth / 2)+ (mBitmapWidth / 2) * (progress - 0.45f)* 10 / 1.5f, 0, mBitmapWidth, mBitmapWidth,mFillPaint);
		}

		
		// Text Background
		mFillPaint.setColor(Color.WHITE);
		if (progress > 0.3 && progress <= 0.6) {
			// Example: width 300 at progress 0.45 gives a panel 0 to 150, and at 0.6 it covers the
			// full width.
			mCanvas.drawRect(0, 0, mBitmapWidth * (progress - 0.3f) * 10 / 3.0f, mBitmapWidth, mFillPaint);
		} else if (progress > 0.6 && progress <= 0.75){
			mCanvas.drawRect(mBitmapWidth * (progress - 0.6f) * 10 / 1.5f, 0, mBitmapWidth, mBitmapWidth, mFillPaint);
		}
		
		return mCanvas;
		
	}
	
	/**
	 * Draws the text row centred on the bitmap width in the top text-height band. The paint is
	 * copied so the alpha change does not leak into the shared paint used by later passes.
	 */
	public Canvas DrawSloganText(Canvas mCanvas, Paint mPaint, String mString,
			float mBitmapWidth, float mBitmapHeight, float mTextWidth,
			float mTextHeight, float progress, int type, boolean mInTime) {
		Paint mTextPaint = new Paint(mPaint);

		// The baseline is TextHeight minus the descent, so the text sits in the top row of the
		// line layout.
		float yPos = (mTextHeight / 2)
				+ ((mTextHeight / 2) - Math.abs(mPaint.getFontMetrics().bottom));

		// Set slogan alpha
		if (mInTime)
			mTextPaint.setAlpha((int) (mAlpha * 255));
		
		// The text starts one text height lower and rises to its baseline as progress goes from 0
		// to 1. For example, with TextHeight 50 at progress 0.5 it is drawn 25 pixels low.
		// Clearing the lower half hides the part still below the middle.
		if (type == TextDownToTop) {
			mCanvas.drawText(mString, mBitmapWidth / 2, yPos + mTextHeight- (mTextHeight * progress), mTextPaint);
			Paint mMask = new Paint();
			mMask.setStyle(Paint.Style.FILL);
			mMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mCanvas.drawRect(0, mBitmapHeight / 2, mBitmapWidth, mBitmapHeight,mMask);
		} else {
			mCanvas.drawText(mString, mBitmapWidth / 2, yPos, mTextPaint);
		}
		
		return mCanvas;

	}

	/**
	 * Draws a horizontal bar centred in the bitmap, 2 × mLineHeight thick, in the slogan colour.
	 */
	public Canvas DrawSloganLine(Canvas mCanvas, Paint mPaint, String mString,
			float mBitmapWidth, float mBitmapHeight, float mLineWidth,
			float mLineHeight, float progress, int type, boolean mInTime) {
		Paint mLinePaint = new Paint(mPaint);
		mLinePaint.setStyle(Paint.Style.FILL);

		// Set slogan alpha
		if (mInTime)
			mLinePaint.setAlpha((int) (mAlpha * 255));
		
		if (type == LineL2R) {
			mCanvas.drawRect(
					(mBitmapWidth / 2) - (mLineWidth / 2),
					(mBitmapHeight / 2) - mLineHeight,
					mLineWidth * progress + ((mBitmapWidth / 2) - (mLineWidth / 2)),
					(mBitmapHeight / 2) + mLineHeight, mLinePaint);
		} else if (type == LineExtend) {
			mCanvas.drawRect(
					(mBitmapWidth / 2) - ((mLineWidth / 2) * progress),
					(mBitmapHeight / 2) - mLineHeight,
					(mLineWidth / 2) * progress + (mBitmapWidth / 2),
					(mBitmapHeight / 2) + mLineHeight, mLinePaint);
		} else {
			mCanvas.drawRect((mBitmapWidth / 2) - (mLineWidth / 2),
					(mBitmapHeight / 2) - mLineHeight, (mLineWidth / 2)
							+ (mBitmapWidth / 2), (mBitmapHeight / 2)
							+ mLineHeight, mLinePaint);
		}
		
		return mCanvas;

	}

	/**
	 * Draws the date in the bottom row at 0.8 of the text size, optionally followed by the logo.
	 * Reassigning LogoScaleSize only changes the local copy.
	 */
	public Canvas DrawSloganDate(Canvas mCanvas, Paint mPaint, String mString,
			float mBitmapWidth, float mBitmapHeight, float mDateWidth,
			float mDateHeight, float progress, int type, boolean mInTime, 
			Script mScript, float LogoScaleSize) {
		Paint mDatePaint = new Paint(mPaint);

		LogoScaleSize = LogoScaleSize*0.8f;
		mDatePaint.setTextSize(mPaint.getTextSize()*0.8f);
		float mHeight = Math.abs(mDatePaint.getFontMetrics().top)+ Math.abs(mDatePaint.getFontMetrics().bottom);
		// The baseline puts the smaller date text at the top of the last mDateHeight band of the
		// bitmap.
		float yPos = (mBitmapHeight - mDateHeight)+(mHeight/2)+ ((mHeight/2) - Math.abs(mDatePaint.getFontMetrics().bottom));

		// Set slogan alpha
		if (mInTime)
			mDatePaint.setAlpha((int) (mAlpha * 255));
		
		if(MicroMovieActivity.IsShowLogo() && (mScript.getLogoSet() == 1)) {
			// The 0.8 scale is part of the logo cache key, so switching between this layout and
			// one using the full scale makes getLogo rebuild.
			getLogo(LogoScaleSize, mScript.getLogoColor());
			// The logo's right edge sits half a space inside the right end of the centred date
			// block, and the date text is centred in the space left of it. Example: bitmap 900,
			// date width 400, logo 80 and half space 10 give logo x 560 and text centre 400.
			float xPos = mBitmapWidth - ((mBitmapWidth - mDateWidth) / 2) - mLogoBitmap.getWidth() - mDatePaint.measureText("　") /2 ;
			mCanvas.drawBitmap(mLogoBitmap, xPos, yPos - mLogoBitmap.getHeight(), new Paint());
            mCanvas.drawText(mString, xPos - ((mDateWidth - mLogoBitmap.getWidth()) /2), yPos, mDatePaint);
		} else {
            mCanvas.drawText(mString, mBitmapWidth / 2, yPos, mDatePaint);
		}
		
		return mCanvas;

	}
	
	/**
	 * Only the image bounds are decoded, so no pixels are allocated. The scale is the target
	 * height divided by the drawable's height.
	 */
	private float getLogoScale(float bitmapHeight, int mLogoColor ) {
		float LogoScaleSize = 0.0f;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		// Every colour falls through; the scale always ends up taken from the black logo
		switch (mLogoColor) {
		case 2:
			BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_w, options);
			LogoScaleSize = bitmapHeight / options.outHeight;

		case 4:
			BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_r, options);
			LogoScaleSize = bitmapHeight / options.outHeight;

		case 3:
			BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_g, options);
			LogoScaleSize = bitmapHeight / options.outHeight;
			break;

		}
		
		BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_b, options);
		LogoScaleSize = bitmapHeight / options.outHeight;
		
		return LogoScaleSize;
	}
	
	/**
	 * Builds mLogoBitmap from the drawable chosen by mLogoColor, scaled uniformly by
	 * mLogoScaleSize. Colours other than 2, 3 and 4 use the default drawable.
	 */
	private void getLogo(float mLogoScaleSize, int mLogoColor) {
		Matrix mMatrix = new Matrix();
		mMatrix.postScale(mLogoScaleSize, mLogoScaleSize);
		
		// The scaled logo is cached and rebuilt only when the colour, the scale or the screen ratio
		// changes; the old one is recycled first.
		if ((LogoBitmapType != mLogoColor) || (ScreenRatio != mProcessGL.ScreenRatio) || (LogoScale != mLogoScaleSize)) {
			// Release LogoBitmap
			if ((mLogoBitmap != null && !mLogoBitmap.isRecycled())) {
				mLogoBitmap.recycle();
				mLogoBitmap = null;
			}
			
			switch (mLogoColor) {
			default:
				mLogoBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_b);
				// Filtering is turned on so the scaled logo is smoothed rather than sampled at the
				// nearest pixel.
				mLogoBitmap = Bitmap.createBitmap(mLogoBitmap, 0, 0, mLogoBitmap.getWidth(), mLogoBitmap.getHeight(), mMatrix, true);
				break;

			case 2:
				mLogoBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_w);
				mLogoBitmap = Bitmap.createBitmap(mLogoBitmap, 0, 0, mLogoBitmap.getWidth(), mLogoBitmap.getHeight(), mMatrix,true);
				break;

			case 3:
				mLogoBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_g);
				mLogoBitmap = Bitmap.createBitmap(mLogoBitmap, 0, 0, mLogoBitmap.getWidth(), mLogoBitmap.getHeight(), mMatrix, true);
				break;

			case 4:
				mLogoBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_r);
				mLogoBitmap = Bitmap.createBitmap(mLogoBitmap, 0, 0, mLogoBitmap.getWidth(), mLogoBitmap.getHeight(), mMatrix, true);
				break;

			}
			
			// The key is updated after the rebuild; a change in mProcessGL.ScreenRatio forces a
			// rebuild even though the scale matrix does not use it.
			LogoBitmapType = mLogoColor;
			ScreenRatio = mProcessGL.ScreenRatio; 
			LogoScale = mLogoScaleSize;
		}
	}
	
	/**
	 * Scaled logo width from a bounds-only decode of the drawable for mLogoColor; the default
	 * drawable covers colours other than 2, 3 and 4. Used to size bitmaps before getLogo builds
	 * the logo.
	 */
	private float getLogoWidth(float mLogoScaleSize, int mLogoColor) {
		float LogoWidth = 0.0f;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		switch (mLogoColor) {
		default:
			BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_b, options);
			LogoWidth = options.outWidth * mLogoScaleSize;
			break;

		case 2:
			BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_w, options);
			LogoWidth = options.outWidth * mLogoScaleSize;
			break;

		case 3:
			BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_g, options);
			LogoWidth = options.outWidth * mLogoScaleSize;
			break;

		case 4:
			BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.asus_micromovie_logo_r, options);
			LogoWidth = options.outWidth * mLogoScaleSize;
			break;

		}
		
		return LogoWidth;

	}
	
	/**
	 * Rebuilds the slogan bitmap when none exists yet. It also rebuilds the line layout (type 5)
	 * on every call while the current mask type is not 7, because setBitmap draws the per-frame
	 * animation progress into it. Returns false only when setBitmap produced no bitmap.
	 */
	private boolean InitSlogan(long elapse, ElementInfo mElementInfo,
			int mType, Script mScript) {
		boolean LoadSloganSuccess = true;
		
		if (mSlogan.mBitmap == null
				|| (mSlogan.mSloganType == 5 && mTrans
						.getMaskType() != 7)) {
			
			// Recycle Bitmap
			RecycleBitmap(mElementInfo);

			// create slogan
			mSlogan.mBitmap = setBitmap(elapse, mElementInfo,
					mSlogan.mStringColor, mType, mScript);

			// Texture information is computed only after mBitmap has been assigned.
			if(mSlogan.mBitmap == null) {
				LoadSloganSuccess = false;
			}else {
				// Calc Texture information
				mSlogan.CalcTextureInfo(mProcessGL);

				// Get Even Bitmap
				if (Util.isOdd(mSlogan.mBitmap.getWidth()))
					mSlogan.mEmptyBitmap = Bitmap.createBitmap((mSlogan.mBitmap
							.getWidth() + 1), mSlogan.mBitmap.getHeight(),
							Bitmap.Config.ARGB_8888);
				else
					mSlogan.mEmptyBitmap = Bitmap.createBitmap(mSlogan.mBitmap
							.getWidth(), mSlogan.mBitmap.getHeight(),
							Bitmap.Config.ARGB_8888);
				
			}
		}
		
		return LoadSloganSuccess;

	}

	/**
	 * Copies the slogan bitmap into the even-width target with the current alpha, but only when
	 * the alpha differs from the last composited one; otherwise the previous contents of
	 * mEmptyBitmap are returned as they are.
	 */
	private Bitmap generateSlogan(long timer, ElementInfo mElementInfo) {
		if (mSlogan.mBitmap != null
				&& (mAlpha != mSlogan.mAlpha)) {
			
			Canvas canvasTemp = new Canvas(mSlogan.mEmptyBitmap);
			PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG| Paint.LINEAR_TEXT_FLAG);
			canvasTemp.setDrawFilter(paintFlagsDrawFilter);
			canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			Paint mPaint = new Paint();

			// The line layout during animated passes already has alpha baked in by the Draw
			// methods, so the alpha is applied here only for mask type 7 or for other slogan
			// types.
			if (((mSlogan.mSloganType == 5) && (mTrans
					.getMaskType() == 7))
					|| (mSlogan.mSloganType != 5))
				mPaint.setAlpha((int) (mAlpha * 255));
			   
			// Draw FadeIn/Out
			canvasTemp.drawBitmap(mSlogan.mBitmap, 0, 0, mPaint);
			mSlogan.mAlpha = mAlpha;
			
		}

		return mSlogan.mEmptyBitmap;
	}

}
