/*
 * Renders a subtitle element into a bitmap and uploads it as a GL texture for each frame.
 * BindTexture asks the element's effect for the transition active at the current time and skips
 * frames that are hidden or blinking off. It then calls InitString, which builds the subtitle's
 * text bitmaps through setBitmap on every call for mask type 122 during a transition, and
 * otherwise only when none is cached. generateString redraws the cached bitmap into the subtitle's
 * reusable mEmptyBitmap at the transition alpha, and that bitmap is what gets uploaded. The
 * private helpers read mSubtitle and mTrans, which only BindTexture assigns, so it must run first.
 */
package com.teltario.microfilm.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.item.StickerItem;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.Easing;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.Typefaces;
import com.teltario.microfilm.util.Util;

/**
 * mSubtitle and mTrans are overwritten on each BindTexture call, so one instance can serve many
 * elements in turn.
 */
public class SubtitleLoader {

	/**
	 * Subtitle of the element currently being bound; InitString, setBitmap, CalcXDiff and
	 * generateString all read it instead of taking it as a parameter.
	 */
	private SubTitle mSubtitle;
	private PreviewContext mActivity;
	private ProcessGL mProcessGL;
	/**
	 * Transition active at the current timer value; setBitmap reads its duration and start time
	 * for the type-122 bars, and generateString reads its alpha.
	 */
	private TransControl mTrans;

	public SubtitleLoader(PreviewContext activity, ProcessGL processGL) {
		mActivity = activity;
		mProcessGL = processGL;
	}

	/**
	 * Calls destroyBitmap on the subtitle and, when it embeds a sticker, on that sticker as well.
	 * It reads the literal from the element rather than from the mSubtitle field, and InitString
	 * calls it before rebuilding.
	 */
	public void RecycleBitmap(ElementInfo mElementInfo) {
		SubTitle mSubtitle = (SubTitle) mElementInfo.effect.getLiteral();
		if (mSubtitle != null) {
			mSubtitle.destroyBitmap();
			if (mSubtitle.mIncludeSticker) {
				StickerItem mSticker = mActivity.mStickerManager.getSticker(mSubtitle.mStickerID);
				if (mSticker != null) {
					mSticker.destroyBitmap();
				}
			}
		}
	}

	/**
	 * Returns false and leaves the texture untouched when there is no transition at this time, no
	 * preview context, mask type 100, no subtitle, or bitmaps that cannot be built. Mask type 120
	 * blinks: an elapse of 850 gives 850/400 = 2, which is even, so the frame draws; 450 gives 1,
	 * which is odd, so it returns false.
	 */
	public boolean BindTexture(LoadTexture.TextureData mTextureData, ElementInfo mElementInfo) {
		long timer = mElementInfo.timer.getElapse();
		mTrans = mElementInfo.effect.getTrans(timer);

		if (mTrans == null)
			return false;

		int mType = mTrans.getMaskType();

		if (mActivity == null
				|| (mType == 120 && (mElementInfo.timer.getElapse() / 400) % 2 != 0))
			return false;

		mSubtitle = (SubTitle) mElementInfo.effect.getLiteral();

		// InitString is reached only after the null check, since it dereferences mSubtitle.
		if (mType == 100
				|| mSubtitle == null
				|| !InitString(timer, mElementInfo, mType)) {
			return false;
		}

		// Selects the texture unit before binding, so the upload lands on this element's texture
		// name. generateString receives the time measured from the transition's start
		// (getPrevTime), not the raw timer value.
		GLES20.glActiveTexture(mTextureData.mTextureUnit);
		mProcessGL.mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D, mTextureData.mTextureName);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, generateString(timer - mTrans.getPrevTime(), mElementInfo),
				0);

		return true;
	}

	/**
	 * Lays out the subtitle lines in the given RGB colour on a new ARGB_8888 bitmap, with an
	 * optional sticker at one of nine positions (0 to 8), and returns it. Returns null when there
	 * is no measurable text. Width starts at the sticker width and grows to the widest line;
	 * Height is line height times line count. As a side effect it stores the horizontal offset in
	 * mSubtitle.mXDiff.
	 */
	private Bitmap setBitmap(long elapse, ElementInfo mElementInfo, int[] mColor, int mType) {

		Bitmap mBitmap = null;
		float Height = 0.0f;
		float Width = 0.0f;
		float Width_TextMax = 0.0f;
		Bitmap mStickerBitmap = null;
		Canvas canvasTemp = null;
		PaintFlagsDrawFilter paintFlagsDrawFilter = null;

		Paint mPaint = new Paint();
		// Font size is authored for a frame 1280 wide and scaled to the visible width: size 40 at
		// width 720 gives 40*720/1280 = 22.5.
		mPaint.setTextSize(mSubtitle.mFontSize * (MicroMovieActivity.mVisioWidth / 1280f));
		mPaint.setSubpixelText(true);
		mPaint.setAntiAlias(true);
		mPaint.setShader(null);
		mPaint.setTextScaleX(mSubtitle.mScaleX);
		mPaint.setTextAlign(Paint.Align.CENTER);

		FontItem mFont = null;
		Typeface mTypeface = null;

		// -1 means no font, so mTypeface stays null and the Paint keeps its default typeface.
		if (mSubtitle.mTypeface != -1) {
			mFont = mActivity.mFontManager.getFont(mSubtitle.mTypeface); // 讀取字體
		}

		if (mFont != null) {
			if (mFont.isAssets()) {
				mTypeface = Typefaces.getFromAsset(mActivity.getApplicationContext(), mFont.getPath());
			} else {
				mTypeface = Typefaces.getFromPath(mFont.getPath());
			}
		}

		mPaint.setTypeface(mTypeface);

		Paint.FontMetrics mFontMetrics = mPaint.getFontMetrics();
		// The top metric is negative, lying above the baseline, so abs makes both parts positive
		// and their sum is the full line height.
		float TextHeight = Math.abs(mFontMetrics.top) + Math.abs(mFontMetrics.bottom);
		Height = TextHeight * mSubtitle.getString().size();
		float xPos = 0;
		float yPos = 0;

		if (mSubtitle.mIncludeSticker && mSubtitle.mStickerPos <= 8 && mSubtitle.mStickerPos >= 0) {

			StickerItem mSticker = mActivity.mStickerManager.getSticker(mSubtitle.mStickerID); // 讀取貼紙

			// The sticker's bitmap is read only after getStickerBitmap(mProcessGL) returns true.
			// Drawing uses a mutable copy, which is recycled later in this method.
			if (mSticker != null && mSticker.getStickerBitmap(mProcessGL)) {
				Width = mSticker.getStickerBitmap().getWidth();
				mStickerBitmap = mSticker.getStickerBitmap().copy(Bitmap.Config.ARGB_8888, true);
			}
		}

		// Width keeps the larger of the sticker width and the widest line, while Width_TextMax
		// tracks text only; the sticker layouts below need both values.
		for (int i = 0; i < mSubtitle.getString().size(); i++) {

			float txtLen = mPaint.measureText(mSubtitle.getString().get(i));

			if (Width < txtLen) {
				Width = txtLen;
			}

			if (Width_TextMax < txtLen) {
				Width_TextMax = txtLen;
			}
		}

		// An empty line list gives a Height of 0, and lines that measure zero width leave
		// Width_TextMax at 0; either way no bitmap is made and InitString treats the null as
		// failure.
		if (Width == 0 || Height == 0 || Width_TextMax == 0) {
			return null;
		}

		// Runs when the sticker is disabled or its position is out of range. A valid position
		// whose sticker failed to load gets neither this padding nor the sticker layout below.
		if (!mSubtitle.mIncludeSticker || mSubtitle.mStickerPos > 8 || mSubtitle.mStickerPos < 0) { // 無貼紙 左右各給空一格
			Width += mPaint.measureText("　　");
		}

		// Default anchor: horizontal centre, with yPos the first baseline that vertically centres
		// the block of lines. With TextHeight 30, bottom 6 and 3 lines, Height is 90 and yPos = 45
		// + (15 - 6) - 15*2 = 24.
		xPos = Width / 2;
		yPos = ((Height / 2) + ((TextHeight) / 2 - Math.abs(mFontMetrics.bottom))) - (TextHeight / 2)
				* (mSubtitle.getString().size() - 1);

		if (mStickerBitmap != null && mSubtitle.mIncludeSticker && mSubtitle.mStickerPos <= 8 && mSubtitle.mStickerPos >= 0) { // 有貼紙?

			Paint mStickerPaint = new Paint();
			mStickerPaint.setAlpha(255);

			// With the sticker above or below, it adds no width. The width is capped at the
			// visible width; otherwise one space is added for left (2) or right (3) alignment,
			// matching the space offset used in the alignment switch.
			if (mSubtitle.mStickerPos == 1 || mSubtitle.mStickerPos == 6 || mSubtitle.mStickerPos == 8) { // 上下
				if (Width > MicroMovieActivity.mVisioWidth) { // 文字的最大寬 大於螢幕寬
					Width = MicroMovieActivity.mVisioWidth;
				}
				else {
					if (mSubtitle.mAlign == 2 || mSubtitle.mAlign == 3) {
						Width += mPaint.measureText(" ");
					}
				}
			}
			else if (mSubtitle.mStickerPos == 0 || mSubtitle.mStickerPos == 2 || mSubtitle.mStickerPos == 3
					|| mSubtitle.mStickerPos == 4 || mSubtitle.mStickerPos == 5 || mSubtitle.mStickerPos == 7) { // 左右
				// Side positions place text and sticker in a row, so the width is text plus
				// sticker plus one space, capped at the visible width. For example, 400 + 100 + 10
				// = 510 stays, but 700 + 100 + 10 at width 720 becomes 720.
				if (Width + mStickerBitmap.getWidth() + mPaint.measureText(" ") > MicroMovieActivity.mVisioWidth) { // 文字的最大寬加貼紙之寬 大於螢幕寬
					Width = MicroMovieActivity.mVisioWidth; // 最大寬取螢幕寬
				}
				else {
					Width = Width + mStickerBitmap.getWidth() + mPaint.measureText(" "); // 最大字佈局寬+貼紙寬+一空格字
				}
			}

			// Positions that stack the sticker above or below the text (0, 1, 2, 5, 6, 7) make the
			// bitmap Height plus the sticker height; positions 3, 4 and 8 use the taller of the
			// two.
			switch (mSubtitle.mStickerPos) {
				case 0: // 左內
					mBitmap = Bitmap.createBitmap((int) Width, (int) (Height + mStickerBitmap.getHeight()),
							Bitmap.Config.ARGB_8888);
					canvasTemp = new Canvas(mBitmap);
					canvasTemp.drawBitmap(mStickerBitmap, 0, 0, mStickerPaint);
					xPos = mStickerBitmap.getWidth() + (Width_TextMax / 2);
					// Text sits under the sticker: the first baseline lies one top metric below
					// the sticker's bottom edge.
					yPos = (mStickerBitmap.getHeight() + Math.abs(mFontMetrics.top));
					break;
				case 1: // 上置中
					mBitmap = Bitmap.createBitmap((int) Width, (int) (Height + mStickerBitmap.getHeight()),
							Bitmap.Config.ARGB_8888);
					canvasTemp = new Canvas(mBitmap);
					canvasTemp.drawBitmap(mStickerBitmap, (mBitmap.getWidth() - mStickerBitmap.getWidth()) / 2.0f, 0,
							mStickerPaint);
					xPos = Width / 2;
					yPos = (mStickerBitmap.getHeight() + Math.abs(mFontMetrics.top));
					break;
				case 2: // 右內
					mBitmap = Bitmap.createBitmap((int) Width, (int) (Height + mStickerBitmap.getHeight()),
							Bitmap.Config.ARGB_8888);
					canvasTemp = new Canvas(mBitmap);
					// When text plus sticker overflow the visible width, the sticker is pinned to
					// that edge and the centred text anchor moves left by the overflow. With width
					// 720, text 700 and sticker 100, the overflow is 80, so xPos = 350 - 80 = 270.
					if (Width_TextMax + mStickerBitmap.getWidth() > MicroMovieActivity.mVisioWidth) {// 文字的最大寬 大於螢幕寬
						canvasTemp.drawBitmap(mStickerBitmap, MicroMovieActivity.mVisioWidth - mStickerBitmap.getWidth(),
								0, mStickerPaint);
						xPos = Width_TextMax / 2 - (mStickerBitmap.getWidth() + Width_TextMax - MicroMovieActivity.mVisioWidth);
					}
					else {
						canvasTemp.drawBitmap(mStickerBitmap, Width_TextMax, 0, mStickerPaint);
						xPos = Width_TextMax / 2;
					}
					yPos = (mStickerBitmap.getHeight() + Math.abs(mFontMetrics.top));
					break;
				case 3: // 左置中
					// The bitmap takes the height of the sticker or of the text block, whichever
					// is taller, and the sticker is vertically centred in it.
					if (mStickerBitmap.getHeight() >= Height) {
						mBitmap = Bitmap.createBitmap((int) Width, mStickerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					}
					else {
						mBitmap = Bitmap.createBitmap((int) Width, (int) Height, Bitmap.Config.ARGB_8888);
					}
					canvasTemp = new Canvas(mBitmap);
					canvasTemp.drawBitmap(mStickerBitmap, 0, (mBitmap.getHeight() - mStickerBitmap.getHeight()) / 2.0f,
							mStickerPaint);
					xPos = (mStickerBitmap.getWidth() + (Width_TextMax / 2) + mPaint.measureText(" "));
					// Same centring formula as the default, but based on the bitmap height, so the
					// text stays centred when the sticker is taller than the text.
					yPos = ((mBitmap.getHeight() / 2.0f) + ((TextHeight) / 2 - Math.abs(mFontMetrics.bottom)))
							- (TextHeight / 2) * (mSubtitle.getString().size() - 1);
					break;
				case 4: // 右置中
					if (mStickerBitmap.getHeight() >= Height) {
						mBitmap = Bitmap.createBitmap((int) Width, mStickerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					}
					else {
						mBitmap = Bitmap.createBitmap((int) Width, (int) Height, Bitmap.Config.ARGB_8888);
					}
					canvasTemp = new Canvas(mBitmap);
					if (Width_TextMax + mStickerBitmap.getWidth() + mPaint.measureText(" ") > MicroMovieActivity.mVisioWidth) {// 文字的最大寬 大於螢幕寬
						canvasTemp.drawBitmap(mStickerBitmap, MicroMovieActivity.mVisioWidth - mStickerBitmap.getWidth(),
								(mBitmap.getHeight() - mStickerBitmap.getHeight()) / 2.0f, mStickerPaint);
						xPos = Width_TextMax / 2 - (mStickerBitmap.getWidth() + Width_TextMax + mPaint.measureText(" ") - MicroMovieActivity.mVisioWidth);
					}
					else {
						canvasTemp.drawBitmap(mStickerBitmap, Width_TextMax + mPaint.measureText(" "),
								(mBitmap.getHeight() - mStickerBitmap.getHeight()) / 2.0f, mStickerPaint);
						xPos = Width_TextMax / 2;
					}
					yPos = ((mBitmap.getHeight() / 2.0f) + ((TextHeight) / 2 - Math.abs(mFontMetrics.bottom)))
							- (TextHeight / 2) * (mSubtitle.getString().size() - 1);
					break;
				case 5: // 下內
					mBitmap = Bitmap.createBitmap((int) Width, (int) (Height + mStickerBitmap.getHeight()),
							Bitmap.Config.ARGB_8888);
					canvasTemp = new Canvas(mBitmap);
					// The sticker starts at y = Height, below the text block, and the first
					// baseline sits one top metric from the top.
					canvasTemp.drawBitmap(mStickerBitmap, 0, Height, mStickerPaint);
					xPos = mStickerBitmap.getWidth() + (Width_TextMax / 2);
					yPos = (Math.abs(mFontMetrics.top));
					break;
				case 6: // 下置中
					mBitmap = Bitmap.createBitmap((int) Width, (int) (Height + mStickerBitmap.getHeight()),
							Bitmap.Config.ARGB_8888);
					canvasTemp = new Canvas(mBitmap);
					canvasTemp.drawBitmap(mStickerBitmap, (mBitmap.getWidth() - mStickerBitmap.getWidth()) / 2.0f, Height,
							mStickerPaint);
					xPos = Width / 2;
					yPos = (Math.abs(mFontMetrics.top));
					break;
				case 7: // 右內
					mBitmap = Bitmap.createBitmap((int) Width, (int) (Height + mStickerBitmap.getHeight()),
							Bitmap.Config.ARGB_8888);
					canvasTemp = new Canvas(mBitmap);
					if (Width_TextMax + mStickerBitmap.getWidth() > MicroMovieActivity.mVisioWidth) {// 文字的最大寬 大於螢幕寬
						canvasTemp.drawBitmap(mStickerBitmap, MicroMovieActivity.mVisioWidth - mStickerBitmap.getWidth(),
								Height, mStickerPaint);
						xPos = Width_TextMax / 2 - (mStickerBitmap.getWidth() + Width_TextMax - MicroMovieActivity.mVisioWidth);
					}
					else {
						canvasTemp.drawBitmap(mStickerBitmap, Width_TextMax, Height, mStickerPaint);
						xPos = Width_TextMax / 2;
					}
					yPos = (Math.abs(mFontMetrics.top));
					break;
				case 8: // 中
					if (mStickerBitmap.getHeight() >= Height) {
						mBitmap = Bitmap.createBitmap((int) Width, mStickerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					}
					else {
						mBitmap = Bitmap.createBitmap((int) Width, (int) Height, Bitmap.Config.ARGB_8888);
					}
					canvasTemp = new Canvas(mBitmap);
					// The centred sticker shifts right by half a space for left alignment (2) and
					// left by half a space for right alignment (3).
					if (mSubtitle.mAlign == 2) {
						canvasTemp.drawBitmap(mStickerBitmap, (mBitmap.getWidth() + mPaint.measureText(" ") - mStickerBitmap
								.getWidth()) / 2, (mBitmap.getHeight() - mStickerBitmap.getHeight()) / 2.0f, mStickerPaint);
					}
					else if (mSubtitle.mAlign == 3) {
						canvasTemp.drawBitmap(mStickerBitmap, (mBitmap.getWidth() - mPaint.measureText(" ") - mStickerBitmap
								.getWidth()) / 2, (mBitmap.getHeight() - mStickerBitmap.getHeight()) / 2.0f, mStickerPaint);
					}
					else {
						canvasTemp.drawBitmap(mStickerBitmap, (mBitmap.getWidth() - mStickerBitmap.getWidth()) / 2.0f,
								(mBitmap.getHeight() - mStickerBitmap.getHeight()) / 2.0f, mStickerPaint);
					}
					// The cast truncates Width before halving, matching the integer bitmap width
					// made from it.
					xPos = (int) Width / 2.0f;
					yPos = ((mBitmap.getHeight() / 2.0f) + ((TextHeight) / 2 - Math.abs(mFontMetrics.bottom)))
							- (TextHeight / 2) * (mSubtitle.getString().size() - 1);
					break;
				default:
					break;
			}

			// The filter sets anti-aliasing, bitmap filtering and linear text on every later draw
			// to this canvas, including the text lines below.
			paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG);
			canvasTemp.setDrawFilter(paintFlagsDrawFilter);
		}
		else {
			// Without a sticker the bitmap width is capped at the visible width; the alignment
			// switch below moves the anchor into the narrower bitmap.
			if (Width > MicroMovieActivity.mVisioWidth) {
				mBitmap = Bitmap.createBitmap(MicroMovieActivity.mVisioWidth, (int) Height, Bitmap.Config.ARGB_8888);
			}
			else {
				mBitmap = Bitmap.createBitmap((int) Width, (int) Height, Bitmap.Config.ARGB_8888);
			}

			canvasTemp = new Canvas(mBitmap);

			paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG);
			canvasTemp.setDrawFilter(paintFlagsDrawFilter);

			canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

		// Alignment replaces the horizontal anchor and switches Paint alignment, so xPos becomes a
		// left or right edge instead of a centre. Values outside 1 to 4 keep the centred anchor
		// from above.
		switch (mSubtitle.mAlign) {
			case 1: // 置中
			case 4: // 置中(S)

				if (Width > MicroMovieActivity.mVisioWidth && !mSubtitle.mIncludeSticker) {
					xPos = MicroMovieActivity.mVisioWidth / 2.0f;
				}

				break;
			case 2: // 靠左

				if (mStickerBitmap != null && mSubtitle.mIncludeSticker
						&& (mSubtitle.mStickerPos == 0 || mSubtitle.mStickerPos == 5 || mSubtitle.mStickerPos == 3)) {
					// Left alignment leaves one space of margin, placed after the sticker when it
					// sits on the left (positions 0, 3, 5).
					xPos = (mStickerBitmap.getWidth() + mPaint.measureText(" "));
				}
				else {
					xPos = mPaint.measureText(" ");
				}
				mPaint.setTextAlign(Paint.Align.LEFT);
				break;
			case 3: // 靠右

				if (mStickerBitmap != null && mSubtitle.mIncludeSticker
						&& (mSubtitle.mStickerPos == 2 || mSubtitle.mStickerPos == 7 || mSubtitle.mStickerPos == 4)) {
					// Right alignment ends one space before the sticker when it sits on the right
					// (2, 4, 7), before the visible width when the bitmap was capped, or before
					// the bitmap edge otherwise.
					xPos = Width - mPaint.measureText(" ") - mStickerBitmap.getWidth();
				}
				else if (Width > MicroMovieActivity.mVisioWidth) {
					xPos = MicroMovieActivity.mVisioWidth - mPaint.measureText(" ");
				}
				else {
					xPos = Width - mPaint.measureText(" ");
				}
				mPaint.setTextAlign(Paint.Align.RIGHT);
				break;
		}

		// Nothing below draws the sticker copy, so it is recycled here; only text and rectangles
		// follow.
		if (mStickerBitmap != null) {
			mStickerBitmap.recycle();
		}

		if (mSubtitle.mShowShadow) {
			mPaint.setShadowLayer(mSubtitle.mShadowRadius, mSubtitle.mShadowX, mSubtitle.mShadowY,
					Color.rgb(mSubtitle.mShadowColor[0], mSubtitle.mShadowColor[1], mSubtitle.mShadowColor[2]));
		}

		// Each line is drawn one TextHeight below the previous one, starting from the anchor.
		// Types 123 and 124 move every line up by 13% or down by 11% of the bitmap height.
		for (int i = 0; i < mSubtitle.getString().size(); i++) {

			mPaint.setARGB(255, mColor[0], mColor[1], mColor[2]);

			if (mType == 123) { // 反字幕向上
				canvasTemp.drawText(mSubtitle.getString().get(i), (xPos),
						i * (TextHeight) + (yPos) - mBitmap.getHeight() * 0.13f, mPaint);
			}
			else if (mType == 124) { // 反字幕向下
				canvasTemp.drawText(mSubtitle.getString().get(i), (xPos),
						i * (TextHeight) + (yPos) + mBitmap.getHeight() * 0.11f, mPaint);
			}
			else {
				canvasTemp.drawText(mSubtitle.getString().get(i), (xPos), i * (TextHeight) + (yPos), mPaint);
			}
		}

		// Uses the final bitmap width, after any capping to the visible width.
		mSubtitle.mXDiff = CalcXDiff(mBitmap.getWidth());

		// Draws two white bars, each 1% of the visible height thick: one near the top growing from
		// the left, and one near the bottom ending at the right edge. During a transition,
		// Easing.Easing sets their length from the time since the transition began, with a start
		// of 0, the bitmap width and the transition duration; otherwise they span the full width.
		if (mType == 122) { // 警告字幕

            Paint mRectPaint = new Paint();
            mRectPaint.setColor(Color.WHITE);
            mRectPaint.setStyle(Paint.Style.FILL);

            int Wtotal = mBitmap.getWidth();
			long TransLength = mTrans.getDuration();
			float WRect = 0.0f;

			if (mTrans.getIsTransition()) {
				WRect = Easing.Easing(2, elapse - mTrans.getPrevTime(), 0, Wtotal, TransLength);
			}
			else {
				WRect = Wtotal;
			}

			canvasTemp.drawRect(0, 1 * (mBitmap.getHeight() * 0.01f), WRect, (1 * (mBitmap.getHeight() * 0.01f))
					+ (0.01f * MicroMovieActivity.mVisioHeight), mRectPaint);
			canvasTemp.drawRect(mBitmap.getWidth() - WRect, mBitmap.getHeight() * 0.99f - (0.01f * MicroMovieActivity.mVisioHeight),
					Wtotal, mBitmap.getHeight() * 0.99f, mRectPaint);
		}

		return mBitmap;
	}

	/**
	 * Returns the share of the visible width left free by a bitmap of this width, negative for
	 * left alignment, positive for right, and 0 otherwise. A visible width of 1280 with a bitmap
	 * of 320 gives 960/1280 = 0.75, so -0.75 when left-aligned.
	 */
	private float CalcXDiff(float width) {

		float xDiff = 0;
		switch (mSubtitle.mAlign) {
			case 1:
			case 4:
				break;
			case 2: // 靠左
				xDiff = -((MicroMovieActivity.mVisioWidth - width) / MicroMovieActivity.mVisioWidth);
				break;
			case 3: // 靠右
				xDiff = ((MicroMovieActivity.mVisioWidth - width) / MicroMovieActivity.mVisioWidth);
				break;
		}

		return xDiff;
	}

	/**
	 * Makes sure mSubtitle has its text bitmaps and a blank target of the same height. For type
	 * 122 during a transition it rebuilds on every call, since the bars setBitmap draws depend on
	 * elapsed time. Otherwise it builds only while mBitmap_A is null and returns true with the
	 * cache untouched. It returns false only when mBitmap_A cannot be built.
	 */
	private boolean InitString(long elapse, ElementInfo mElementInfo, int mType) {

		if (mType == 122 && mTrans.getIsTransition()) {

			mSubtitle.mBitmap_A = setBitmap(elapse, mElementInfo, new int[]{mSubtitle.mStringColorA[0],
					mSubtitle.mStringColorA[1], mSubtitle.mStringColorA[2]}, mType);

			if (mSubtitle.mBitmap_A == null) {
				return false;
			}

			mSubtitle.CalcTextureInfo(mProcessGL);

			// An odd width gets one extra column: a 301-wide bitmap gives a 302-wide target, with
			// mBitmap_A drawn at its left edge.
			if (Util.isOdd(mSubtitle.mBitmap_A.getWidth())) {
				mSubtitle.mEmptyBitmap = Bitmap.createBitmap(mSubtitle.mBitmap_A.getWidth() + 1,
						mSubtitle.mBitmap_A.getHeight(), Bitmap.Config.ARGB_8888);
			}
			else {
				mSubtitle.mEmptyBitmap = Bitmap.createBitmap(mSubtitle.mBitmap_A.getWidth(),
						mSubtitle.mBitmap_A.getHeight(), Bitmap.Config.ARGB_8888);
			}

			// NaN equals no value, so the next generateString call always redraws into the new
			// blank bitmap.
			mSubtitle.mAlpha = Float.NaN;

			return true;
		}
		else if (mSubtitle.mBitmap_A == null) {

			RecycleBitmap(mElementInfo);

			// Type 121 alternates between two colours, so it also builds a bitmap in colour B;
			// generateString chooses between the two.
			switch (mType) {
				case 121:
					mSubtitle.mBitmap_A = setBitmap(elapse, mElementInfo, new int[]{mSubtitle.mStringColorA[0],
							mSubtitle.mStringColorA[1], mSubtitle.mStringColorA[2]}, mType);

					mSubtitle.mBitmap_B = setBitmap(elapse, mElementInfo, new int[]{mSubtitle.mStringColorB[0],
							mSubtitle.mStringColorB[1], mSubtitle.mStringColorB[2]}, mType);
					break;
				default:
					mSubtitle.mBitmap_A = setBitmap(elapse, mElementInfo, new int[]{mSubtitle.mStringColorA[0],
							mSubtitle.mStringColorA[1], mSubtitle.mStringColorA[2]}, mType);
					break;
			}

			if (mSubtitle.mBitmap_A == null) {
				return false;
			}

			mSubtitle.CalcTextureInfo(mProcessGL);

			if (Util.isOdd(mSubtitle.mBitmap_A.getWidth())) {
				mSubtitle.mEmptyBitmap = Bitmap.createBitmap(mSubtitle.mBitmap_A.getWidth() + 1,
						mSubtitle.mBitmap_A.getHeight(), Bitmap.Config.ARGB_8888);
			}
			else {
				mSubtitle.mEmptyBitmap = Bitmap.createBitmap(mSubtitle.mBitmap_A.getWidth(),
						mSubtitle.mBitmap_A.getHeight(), Bitmap.Config.ARGB_8888);
			}

			mSubtitle.mAlpha = Float.NaN;

			return true;
		}

		return true;
	}

	/**
	 * Returns the subtitle's reusable bitmap, redrawing it only when the alpha changed or, for
	 * type 121, the 400-step window flipped. Index 0 shows A; index 1 shows B if present, and
	 * otherwise leaves the target cleared. A timer elapse of 1250 gives 1250/400 = 3, which is
	 * odd, so index 1 is shown.
	 */
	private Bitmap generateString(long elapse, ElementInfo mElementInfo) {

		float mAlpha = mTrans.getAlpha(elapse);

		boolean mDoTrans = false;

		if (mTrans.getMaskType() == 121) {
			int showIndex = (int) (mElementInfo.timer.getElapse() / 400) % 2;
			if (showIndex != mSubtitle.mShowBitmap) {
				mDoTrans = true;
				mSubtitle.mShowBitmap = showIndex;
			}
		}

		// Clears first so the alpha-scaled bitmap is not blended over the previous frame's pixels.
		if (mSubtitle.mBitmap_A != null && (mAlpha != mSubtitle.mAlpha || mDoTrans)) {
			Canvas canvasTemp = new Canvas(mSubtitle.mEmptyBitmap);
			PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG);
			canvasTemp.setDrawFilter(paintFlagsDrawFilter);
			canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			Paint mPaint = new Paint();
			// Alpha scales to the paint's 0 to 255 range; 0.5 gives (int) 127.5 = 127.
			mPaint.setAlpha((int) (255 * mAlpha));
			if (mSubtitle.mShowBitmap == 0) {
				canvasTemp.drawBitmap(mSubtitle.mBitmap_A, 0, 0, mPaint);
			}
			else if (mSubtitle.mBitmap_B != null) {
				canvasTemp.drawBitmap(mSubtitle.mBitmap_B, 0, 0, mPaint);
			}

			// Cached so that an unchanged alpha on the next frame skips the redraw.
			mSubtitle.mAlpha = mAlpha;
		}

		return mSubtitle.mEmptyBitmap;

	}

}
