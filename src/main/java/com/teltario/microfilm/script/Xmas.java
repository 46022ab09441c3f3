/*
 * Builds a holiday title sequence: twelve styled text titles, a long timed list of effects that
 * draw those titles and other layers, and the fixed theme metadata the player asks for. The
 * constructor sets a white background array and calls InitialTitle. InitialTitle fills
 * mTitleString, whose positions 0 through 11 are fixed by the order in which entries are first
 * appended. InitialScripts(GL) later hands that same list to every String effect, each with an
 * index into it. The inherited flag mIsStringInitial decides whether InitialTitle creates and
 * appends new titles or rewrites the existing entries in place.
 */
package com.teltario.microfilm.script;

import android.graphics.drawable.Drawable;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.Slogan;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.effects.EffectLib;
import com.teltario.microfilm.util.Easing;
import com.teltario.microfilm.util.TitleString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xmas extends BasicScript {
	/**
	 * Fixed identifier handed back unchanged by getThemeId; nothing else in this class reads it.
	 */
	private int mThemeId = 114120001;
	/**
	 * The three channels use a 0–255 scale and are read only in the constructor. Changing one
	 * after construction does not update mBGColor.
	 */
	private float	mRed	= 255F;
	private float	mGreen	= 255F;
	private float	mBlue	= 255F;

	public Xmas(MicroMovieActivity activity) {
		super(activity);
		// Field initializers run after super(activity) returns, so all three channels are already
		// 255 here and the background array is {255, 255, 255}.
		mBGColor = new float[] { mRed, mGreen, mBlue };
		// Titles are built at construction, so mTitleString is filled before InitialScripts reads
		// entries from it.
		InitialTitle();
	}

	@Override
	public void InitialTitle() {
		// One Date is formatted once, so the year title holds whatever year it was when
		// InitialTitle last ran; calling the method again refreshes it.
		final Date mDate = new Date();
		// The pattern yields the four-digit year, formatted for the device's default locale.
		final SimpleDateFormat mSDFYear = new SimpleDateFormat("yyyy", Locale.getDefault());

		// Title (0)
		TitleString titleYear;
		// On a repeat call the existing entry is reused by position, which needs mTitleString to
		// already hold all twelve titles in append order; a shorter list makes get throw
		// IndexOutOfBoundsException.
		if (mIsStringInitial) {
			titleYear = mTitleString.get(0);
		} else {
			titleYear = new TitleString();
		}

		// Both lists are cleared before the add below, so each repeat call leaves exactly one
		// string per title instead of piling up copies.
		titleYear.mString.clear();
		titleYear.mStringLength.clear();
		titleYear.mString.add(mSDFYear.format(mDate));
		titleYear.mFontType = 9;
		titleYear.mFontSize = 400;
		// Every title uses font type 9 and alignment 54; only text, size and color vary between
		// them.
		titleYear.mAlign = 54;
		// Colors are integer RGB triples on a 0–255 scale; the red {204, 2, 51} is shared by most
		// titles here.
		titleYear.mStringColor = new int[] { 204, 2, 51 };

		// Title (1)
		TitleString titleMerry;
		if (mIsStringInitial) {
			titleMerry = mTitleString.get(1);
		} else {
			titleMerry = new TitleString();
		}

		titleMerry.mString.clear();
		titleMerry.mStringLength.clear();
		// Only this title and the second "GO" title use white {255, 255, 255}.
		titleMerry.mString.add("MERRY");
		titleMerry.mFontType = 9;
		titleMerry.mFontSize = 400;
		titleMerry.mAlign = 54;
		titleMerry.mStringColor = new int[] { 255, 255, 255 };

		// Title (2)
		TitleString titleXmas;
		if (mIsStringInitial) {
			titleXmas = mTitleString.get(2);
		} else {
			titleXmas = new TitleString();
		}

		titleXmas.mString.clear();
		titleXmas.mStringLength.clear();
		titleXmas.mString.add("XMAS");
		titleXmas.mFontType = 9;
		titleXmas.mFontSize = 400;
		titleXmas.mAlign = 54;
		titleXmas.mStringColor = new int[] { 204, 2, 51 };

		// Title (3)
		TitleString title3;
		if (mIsStringInitial) {
			title3 = mTitleString.get(3);
		} else {
			title3 = new TitleString();
		}

		title3.mString.clear();
		title3.mStringLength.clear();
		// Titles 3, 4 and 5 hold the single digits "3", "2" and "1" and share size and color;
		// InitialScripts shows them in that order.
		title3.mString.add("3");
		title3.mFontType = 9;
		title3.mFontSize = 400;
		title3.mAlign = 54;
		title3.mStringColor = new int[] { 204, 2, 51 };

		// Title (4)
		TitleString title2;
		if (mIsStringInitial) {
			title2 = mTitleString.get(4);
		} else {
			title2 = new TitleString();
		}

		title2.mString.clear();
		title2.mStringLength.clear();
		title2.mString.add("2");
		title2.mFontType = 9;
		title2.mFontSize = 400;
		title2.mAlign = 54;
		title2.mStringColor = new int[] { 204, 2, 51 };

		// Title (5)
		TitleString title1;
		if (mIsStringInitial) {
			title1 = mTitleString.get(5);
		} else {
			title1 = new TitleString();
		}

		title1.mString.clear();
		title1.mStringLength.clear();
		title1.mString.add("1");
		title1.mFontType = 9;
		title1.mFontSize = 400;
		title1.mAlign = 54;
		title1.mStringColor = new int[] { 204, 2, 51 };

		// Title (6)
		TitleString titleGoRed;
		if (mIsStringInitial) {
			titleGoRed = mTitleString.get(6);
		} else {
			titleGoRed = new TitleString();
		}

		titleGoRed.mString.clear();
		titleGoRed.mStringLength.clear();
		// Titles 6 and 7 have identical text and size 200 and differ only in color, red here and
		// white at title 7.
		titleGoRed.mString.add("─ GO ─");
		titleGoRed.mFontType = 9;
		titleGoRed.mFontSize = 200;
		titleGoRed.mAlign = 54;
		titleGoRed.mStringColor = new int[] { 204, 2, 51 };

		// Title (7)
		TitleString titleGoWhite;
		if (mIsStringInitial) {
			titleGoWhite = mTitleString.get(7);
		} else {
			titleGoWhite = new TitleString();
		}

		titleGoWhite.mString.clear();
		titleGoWhite.mStringLength.clear();
		titleGoWhite.mString.add("─ GO ─");
		titleGoWhite.mFontType = 9;
		titleGoWhite.mFontSize = 200;
		titleGoWhite.mAlign = 54;
		titleGoWhite.mStringColor = new int[] { 255, 255, 255 };

		// Title (8)
		TitleString titleSubtitle;
		if (mIsStringInitial) {
			titleSubtitle = mTitleString.get(8);
		} else {
			titleSubtitle = new TitleString();
		}

		titleSubtitle.mString.clear();
		titleSubtitle.mStringLength.clear();
		// The two phrases are joined by a run of spaces into one string, so the title keeps a
		// single entry and its spacing is fixed by that literal.
		titleSubtitle.mString.add("MERRY CHRISTMAS" + "              " + "HAPPY NEW YEAR");
		titleSubtitle.mFontType = 9;
		titleSubtitle.mFontSize = 60;
		titleSubtitle.mAlign = 54;
		titleSubtitle.mStringColor = new int[] { 204, 2, 51 };

		// Title (9)
		TitleString titleBeReady;
		if (mIsStringInitial) {
			titleBeReady = mTitleString.get(9);
		} else {
			titleBeReady = new TitleString();
		}

		titleBeReady.mString.clear();
		titleBeReady.mStringLength.clear();
		titleBeReady.mString.add("BE READY");
		// Only titles 9, 10 and 11 set mCanEdit, and only those add a value of 10 to
		// mStringLength. Because the clears above run on every call, any edited text is reset to
		// the default on re-run.
		titleBeReady.mCanEdit = true;
		titleBeReady.mStringLength.add(10);
		titleBeReady.mFontType = 9;
		titleBeReady.mFontSize = 60;
		titleBeReady.mAlign = 54;
		titleBeReady.mStringColor = new int[] { 204, 2, 51 };

		// Title (10)
		TitleString titleHaveFun;
		if (mIsStringInitial) {
			titleHaveFun = mTitleString.get(10);
		} else {
			titleHaveFun = new TitleString();
		}

		titleHaveFun.mString.clear();
		titleHaveFun.mStringLength.clear();
		titleHaveFun.mString.add("HAVE FUN");
		titleHaveFun.mStringLength.add(10);
		titleHaveFun.mCanEdit = true;
		titleHaveFun.mFontType = 9;
		titleHaveFun.mFontSize = 60;
		titleHaveFun.mAlign = 54;
		titleHaveFun.mStringColor =  new int[] { 204, 2, 51 };

		// Title (11)
		TitleString titleMerryXmas;
		if (mIsStringInitial) {
			titleMerryXmas = mTitleString.get(11);
		} else {
			titleMerryXmas = new TitleString();
		}

		titleMerryXmas.mString.clear();
		titleMerryXmas.mStringLength.clear();
		titleMerryXmas.mString.add("MERRY XMAS");
		titleMerryXmas.mStringLength.add(10);
		titleMerryXmas.mCanEdit = true;
		titleMerryXmas.mFontType = 9;
		// Size 171 sits between the 60 of the small lines and the 400 of the large words and
		// digits.
		titleMerryXmas.mFontSize = 171;
		titleMerryXmas.mAlign = 54;
		// This red {204, 4, 0} differs from the {204, 2, 51} used by the other red titles.
		titleMerryXmas.mStringColor = new int[] { 204, 4, 0 };

		// Appending happens only on the first pass. The order of these adds defines indices 0–11,
		// which both the get calls above and the String effects in InitialScripts rely on, so
		// reordering them shifts every reference.
		if (!mIsStringInitial) {
			mTitleString.add(titleYear);
			mTitleString.add(titleMerry);
			mTitleString.add(titleXmas);
			mTitleString.add(title3);
			mTitleString.add(title2);
			mTitleString.add(title1);
			mTitleString.add(titleGoRed);
			mTitleString.add(titleGoWhite);
			mTitleString.add(titleSubtitle);
			mTitleString.add(titleBeReady);
			mTitleString.add(titleHaveFun);
			mTitleString.add(titleMerryXmas);
			// The flag is set only after all twelve entries exist, so a later call always finds a
			// complete list to reuse.
			mIsStringInitial = true;
		}
	}

	@Override
	public void InitialScripts(ProcessGL GL) {
		// The parent setup runs before the effect list is rebuilt, and only then is the
		// initialized flag raised.
		super.InitialScripts(GL);
		mIsInitial = true;

		// Clearing first means a repeat call rebuilds the list rather than appending a second copy
		// of every effect.
		if (mEffects.size() != 0) mEffects.clear();

		// The value just before mTitleString is -1 here. In the later String effects it is 0
		// through 11, matching title positions, such as 0 for the year and 3 for "3". This first
		// call also carries two timing segments, {900, 100}.
		mEffects.add(EffectLib.String(GL, new int[] { 900, 100 }, 900, new boolean[] { true, true }, 2011,
				-1, mTitleString, new boolean[] { false, false }, new int[] {	0, 0 },
				0, 0, new float[] { 0, 0 }, new float[] { 0, 0 }, new float[] { 0, 0 },
				new float[] { 0, 0 }, new float[] { 1, 1 }, new float[] { 1, 1 }, new float[] { 1, 1 },
				new float[] { 1, 1 }, 1, 1, new int[] { 123, 100 }, new int[] { 1, 1 }, false, false,
				new float[][] { { 0, 0, 0, 1 }, { 0, 0, 0, 1 } }));

		mEffects.add(EffectLib.String(GL, new int[] { 1300 }, 100, null, 2011, 0, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0 }, new float[] { 0 },
				new float[] { 0 }, new float[] { 0 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 1200 }, 1200, 2001, new boolean[] { false },
				new boolean[] { true }, new int[] { 0 }, 0, 0, true,
				new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 },
				new float[] { 1 }, new float[] { 1.1f }, new float[] { 1 }, new float[] { 1 },
				1, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, new float[][] { { 0, 0, 0, 1 } }));

		mEffects.add(EffectLib.String(GL, new int[] { 2400 }, 0, null, 2011, 1, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0 }, new float[] { 0 },
				new float[] { 0 }, new float[] { 0 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 1300 }, 1300, 2001, new boolean[] { false },
				new boolean[] { true }, new int[] { 0 }, 0, 0, true,
				new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 },
				new float[] { 1 }, new float[] { 1.1f }, new float[] { 1 }, new float[] { 1 },
				1, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, new float[][] { { 0, 0, 0, 1 } }));

		// These two Scale_Fade effects mirror each other: first floats -0.5 against 0.5 and
		// third/fourth floats 0.05/-0.05 against -0.05/0.05, with the same 0.4546 factor.
		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 2400 }, 0, 2001, new boolean[] { false },
				new boolean[] { true }, new int[] { 0 }, 0, 0, true,
				new float[] { -0.5f }, new float[] { -0.5f }, new float[] { 0.05f }, new float[] { -0.05f },
				new float[] { 1.1f }, new float[] { 1.1f }, new float[] { 1 }, new float[] { 1 },
				0.4546f, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, new float[][] { { 0, 0, 0, 1 } }));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 2400 }, 1100, 2001, new boolean[] { false },
				new boolean[] { true }, new int[] { 0 }, 0, 0, true,
				new float[] { 0.5f }, new float[] { 0.5f }, new float[] { -0.05f }, new float[] { 0.05f },
				new float[] { 1.1f }, new float[] { 1.1f }, new float[] { 1 }, new float[] { 1 },
				0.4546f, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, new float[][] { { 0, 0, 0, 1 } }));

		// Index 2 is "XMAS"; it is the only String effect here passing 121 in its int array.
		mEffects.add(EffectLib.String(GL, new int[] { 1200 }, 1200, null, 2011, 2, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0 }, new float[] { 0 },
				new float[] { 0 }, new float[] { 0 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 121 }, new int[] { 1 }, false, true, null));

		mEffects.add(EffectLib.String(GL, new int[] { 2200 }, 0, null, 2011, 0, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0 }, new float[] { 0 },
				new float[] { 0 }, new float[] { 0 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));

		// Two segments of 1000 and 300 total 1300. The second segment's second float is -2.1, the
		// same value that ends the third segment of the next effect, along with the 1.045 scale
		// pair.
		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 1000, 300 }, 1000, 2001,
				new boolean[] { false, false }, new boolean[] { true, true }, new int[] { 0, 0 }, 0, 0, true,
				new float[] { 0, 0 }, new float[] { 0, -2.1f }, new float[] { 0, 0 }, new float[] { 0, 0 },
				new float[] { 1, 1.045f }, new float[] { 1.045f, 1.045f }, new float[] { 1, 1 }, new float[] { 1, 1 },
				1, 1, new int[] { 0, 0 }, new int[] { 0, 0 }, new int[] { 1, 1 },
				new float[][] { { 0, 0, 0, 1 }, { 0, 0, 0, 1 } }));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 300, 900, 300 }, 1200, 2001,
				new boolean[] { false, false, false }, null, new int[] { 0, 0, 0 }, 0, 0, true,
				new float[] { 2, 0, 0 }, new float[] { 0, 0, -2.1f }, new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 },
				new float[] { 1, 1, 1.045f }, new float[] { 1, 1.045f, 1.045f }, new float[] { 1, 1, 1 }, new float[] { 1, 1, 1 },
				1, 1, new int[] { 0, 0, 0 }, new int[] { 0, 0, 0 }, new int[] { 1, 1, 1 }, null));


		// The last segment of this effect ends with 0 in the eighth float array, where the earlier
		// segments hold 1.
		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 300, 1500, 500 }, 400, 2001,
				new boolean[] { false, false, false }, null, new int[] { 0, 0, 0 }, 0, 0, true,
				new float[] { 2, 0, 0 }, new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 },
				new float[] { 1, 1, 1.075f }, new float[] { 1, 1.075f, 1.1f }, new float[] { 1, 1, 1 }, new float[] { 1, 1, 0 },
				1, 1, new int[] { 0, 0, 0 }, new int[] { 0, 0, 0 }, new int[] { 1, 1, 1 }, null));

		mEffects.add(EffectLib.Filter(GL, new int[] { 600 }, 0, 2060,
				new float[] { 1 }, new float[] { 1 }, new float[] { 0.2f }, new float[] { 0.2f },
				new int[] { 1 }, new float[][] { { 0.094f, 1, 1, 1 } }, true));

		mEffects.add(EffectLib.String(GL, new int[] { 600 }, 600, null, 2011, 3, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0 }, new float[] { 0 },
				new float[] { 0 }, new float[] { 0 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));
		
		mEffects.add(EffectLib.Filter(GL, new int[] { 600 }, 0, 2060,
				new float[] { 1 }, new float[] { 1 }, new float[] { 0.2f }, new float[] { 0.2f },
				new int[] { 1 }, new float[][] { { 0.094f, 1, 0.352f, 1 } }, true));

		mEffects.add(EffectLib.String(GL, new int[] { 600 }, 600, null, 2011, 4, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0 }, new float[] { 0 },
				new float[] { 0 }, new float[] { 0 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));

		// Index 5 is the "1" title over two segments, 400 then 300. The sixth float array ends at
		// 8, and the next String effect starts its fifth float array at 8, so these two values
		// line up.
		mEffects.add(EffectLib.String(GL, new int[] { 400, 300 }, 700, null, 2011, 5, mTitleString,
				new boolean[] { false, false }, new int[] { 0, 0 }, 0, 0, new float[] { 0, 0 }, new float[] { 0, 0 },
				new float[] { 0, 0 }, new float[] { 0, 0 }, new float[] { 1, 1 }, new float[] { 1, 8 }, new float[] { 1, 1 },
				new float[] { 1, 1 }, 1, 1, new int[] { 101, 101 }, new int[] { 1, 1 }, false, true, null));

		mEffects.add(EffectLib.String(GL, new int[] { 300 }, 0, null, 2011, 6, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0 }, new float[] { 0 },
				new float[] { 0 }, new float[] { 0 }, new float[] { 8 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));

		// Three segments total 500 + 20100 + 500 = 21100. Read in step, the two float arrays pair
		// as 0/1, 1/1 and 1/0.
		mEffects.add(EffectLib.Frames(GL, new int[] { 500, 20100, 500 }, 0, new float[] { 0, 1, 1 },
				new float[] { 1, 1, 0 }, mActivity.mFramesManage.getFrames(100000001)));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 500, 2500 }, 400, 2001,
				new boolean[] { false, false }, null, new int[] { 0, 0 }, 0, 0, true,
				new float[] { 0, 0 }, new float[] { 0, 0 }, new float[] { -0.05f, -0.05f }, new float[] { -0.05f, 0.05f },
				new float[] { 1, 1 }, new float[] { 1, 1 }, new float[] { 0, 1 }, new float[] { 1, 1 },
				1, 1, new int[] { 0, 0 }, new int[] { 0, 0 }, new int[] { 1, 1 }, null));

		mEffects.add(EffectLib.String(GL, new int[] { 400 }, 2600, null, 2011, 7, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0 }, new float[] { 0 },
				new float[] { 0 }, new float[] { 0 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 2500 }, 2500, 2001,
				new boolean[] { false }, null, new int[] { 0 }, 0, 0, true,
				new float[] { 0 }, new float[] { 0 }, new float[] { 0.05f }, new float[] { -0.05f },
				new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				1, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, null));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 2400 }, 2400, 2001,
				new boolean[] { false }, null, new int[] { 0 }, 0, 0, true,
				new float[] { 0 }, new float[] { 0 }, new float[] { -0.05f }, new float[] { 0.05f },
				new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				1, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, null));

		// Only the first of the two segments uses the easeInOutBack curve; the second passes 0.
		mEffects.add(EffectLib.Sticker(GL, new int[] { 500, 1900 }, 0,
				mActivity.mStickerManage.getSticker(100000001), true, new float[] { 0, 0.6f },
				new float[] { 0.6f, 0.6f }, new float[] { 1, 1 }, new float[] { 1, 1 },
				new int[] { 0, 0 }, new int[] { Easing.easeInOutBack, 0 }));

		// Index 8 is the long joined subtitle; its first two float arrays are both -0.04 and its
		// int array holds 120, unlike the 101 used by most String effects.
		mEffects.add(EffectLib.String(GL, new int[] { 2400 }, 0, null, 2011, 8, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { -0.04f }, new float[] { -0.04f },
				new float[] { 0 }, new float[] { 0 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 120 }, new int[] { 1 }, false, true, null));

		// The four Bound effects use -1..0 or 0..1 as their plain float pair, with first floats of
		// ±0.5. Their third/fourth floats average ±0.4 in every case: 0.35 + 0.45 = 0.8, 0.439615
		// + 0.360385 = 0.8, and the negative pairs sum to -0.8.
		mEffects.add(EffectLib.Bound(GL, new int[] { 2400 }, 500, 2001, 0, 0,
				new float[] { -0.5f }, new float[] { -0.5f }, new float[] { 0.35f }, new float[] { 0.45f },
				-1, 0, new float[] { 0.6f }, new float[] { 0.6f }, new float[] { 1 }, new float[] { 1 },
				0.8334f, 1, new boolean[] { false }, null, new int[] { 603 }, new int[] { 2 }, null));

		mEffects.add(EffectLib.Bound(GL, new int[] { 1900 }, 500, 2001, 0, 0,
				new float[] { 0.5f }, new float[] { 0.5f }, new float[] { 0.439615f }, new float[] { 0.360385f },
				-1, 0, new float[] { 0.6f }, new float[] { 0.6f }, new float[] { 1 }, new float[] { 1 },
				0.8334f, 1, new boolean[] { false }, null, new int[] { 603 }, new int[] { 2 }, null));

		mEffects.add(EffectLib.Bound(GL, new int[] { 1400 }, 500, 2001, 0, 0,
				new float[] { -0.5f }, new float[] { -0.5f }, new float[] { -0.42917f }, new float[] { -0.37083f },
				0, 1, new float[] { 0.6f }, new float[] { 0.6f }, new float[] { 1 }, new float[] { 1 },
				0.8334f, 1, new boolean[] { false }, null, new int[] { 603 }, new int[] { 2 }, null));

		mEffects.add(EffectLib.Bound(GL, new int[] { 900 }, 900, 2001, 0, 0,
				new float[] { 0.5f }, new float[] { 0.5f }, new float[] { -0.38125f }, new float[] { -0.41875f },
				0, 1, new float[] { 0.6f }, new float[] { 0.6f }, new float[] { 1 }, new float[] { 1 },
				0.8334f, 1, new boolean[] { false }, null, new int[] { 603 }, new int[] { 2 }, null));

		mEffects.add(EffectLib.String(GL, new int[] { 2600 }, 0, null, 2011, 9, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { -0.7f }, new float[] { -0.7f },
				new float[] { -0.75f }, new float[] { -0.75f }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 2600 }, 2600, 2001,
				new boolean[] { false }, 
				null, new int[] { 0 }, 0, 0, true,
				new float[] { 0 }, new float[] { 0 }, new float[] { -0.05f }, new float[] { 0.05f },
				new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				1, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, null));	

		mEffects.add(EffectLib.String(GL, new int[] { 2300 }, 0, null, 2011, 10, mTitleString,
				new boolean[] { false }, new int[] { 0 }, 0, 0, new float[] { 0.7f }, new float[] { 0.7f },
				new float[] { 0.75f }, new float[] { 0.75f }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				new float[] { 1 }, 1, 1, new int[] { 101 }, new int[] { 1 }, false, true, null));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 2300 }, 0, 2001,
				new boolean[] { false }, 
				null, new int[] { 0 }, 0, 0, true,
				new float[] { -0.5f }, new float[] { -0.5f }, new float[] { 0.05f }, new float[] { -0.05f },
				new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				0.5f, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, null));

		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 2300 }, 2300, 2001,
				new boolean[] { false }, 
				null, new int[] { 0 }, 0, 0, true,
				new float[] { 0.5f }, new float[] { 0.5f }, new float[] { -0.05f }, new float[] { 0.05f },
				new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				0.5f, 1, new int[] { 0 }, new int[] { 0 }, new int[] { 1 }, null));

		// These three Bound effects split -1..1 into thirds by their plain float pairs: -1/3..1/3
		// here, 1/3..1 next and -1..-1/3 last. Their first floats, 0, 0.6667 and -0.6667, are the
		// midpoints of those bands.
		mEffects.add(EffectLib.Bound(GL, new int[] { 4300 }, 600, 2001, 0, 0,
				new float[] { 0 }, new float[] { 0 }, new float[] { -0.05f }, new float[] { 0.05f },
				-0.33333334f, 0.33333334f, new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				0.33333334f, 1, new boolean[] { false }, null, new int[] { 602 }, new int[] { 2 }, null));
		
		mEffects.add(EffectLib.Bound(GL, new int[] { 3700 }, 500, 2001, 0, 0,
				new float[] { 0.6666667f }, new float[] { 0.6666667f }, new float[] { 0.043f }, new float[] { -0.043f },
				0.33333334f, 1, new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 },
				0.33333334f, 1, new boolean[] { false }, null, new int[] { 602 }, new int[] { 2 }, null));	
		
		// The only Bound with two segments: a short 100 step whose ninth and tenth float arrays
		// start at 0, followed by 3100 at 1.
		mEffects.add(EffectLib.Bound(GL, new int[] { 100, 3100 }, 3200, 2001, 0, 0,
				new float[] { -0.6666667f, -0.6666667f }, new float[] { -0.6666667f, -0.6666667f }, new float[] { 0.03604f, 0.03604f }, new float[] { -0.03604f, -0.03604f },
				-1, -0.33333334f, new float[] { 1, 1 }, new float[] { 1, 1 }, new float[] { 0, 1 }, new float[] { 0, 1 },
				0.33333334f, 1, new boolean[] { false, false }, null, new int[] { 602, 602 }, new int[] { 2, 2 }, null));	

		// Three segments of 500, 800 and 500; the seventh/eighth float arrays pair as 0/1, 1/1 and
		// 1/0 across them.
		mEffects.add(EffectLib.Scale_Fade(GL, new int[] { 500, 800, 500 }, 1300, 2001,
				new boolean[] { false, false, false }, null, new int[] { 0, 0, 0 }, 0, 0, true,
				new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 },
				new float[] { 1, 1, 1 }, new float[] { 1, 1, 1 }, new float[] { 0, 1, 1 }, new float[] { 1, 1, 0 },
				1, 1, new int[] { 0, 0, 0 }, new int[] { 0, 0, 0 }, new int[] { 1, 1, 1 }, null));		

		// The last three effects share the timing {500, 3400} and the 0-then-1 pattern in their
		// paired float arrays. Changing one segment length alone puts them out of step.
		mEffects.add(EffectLib.Frames(GL, new int[] { 500, 3400 }, 0, new float[] { 0, 1 },
				new float[] { 1, 1 }, mActivity.mFramesManage.getFrames(100000002)));

		// Index 11 is the editable closing line; its seventh and eighth float arrays pair as 0/1
		// and 1/1, matching the Frames effect above.
		mEffects.add(EffectLib.String(GL, new int[] { 500, 3400 }, 0, null, 2011, 11, mTitleString,
				new boolean[] { false, false }, new int[] { 0, 0 }, 0, 0, new float[] { 0, 0 }, new float[] { 0, 0 },
				new float[] { 0.05f, 0.05f }, new float[] { 0.05f, 0.05f }, new float[] { 1, 1 }, new float[] { 1, 1 }, new float[] { 0, 1 },
				new float[] { 1, 1 }, 1, 1, new int[] { 101, 101 }, new int[] { 1, 1 }, false, true, null));

		// Both segments request the same slogan kind, Slogan.SLOGAN_TEXT.
		mEffects.add(EffectLib.Slogan(GL, new int[] { 500, 3400 }, 3800, 2065,
				new float[] { 0, 1 }, new float[] { 1, 1 }, new int[] { Slogan.SLOGAN_TEXT, Slogan.SLOGAN_TEXT },
				new boolean[] { false, false }));

		// init runs only after every effect has been added, so it sees the complete list.
		this.init();
	}

	@Override
	public int getThemeId() {
		return mThemeId;
	}

	@Override
	public int getThemeNameRes() {
		// Same string resource that getThemeName resolves through the activity.
		return R.string.xmas;
	}

	@Override
	public String getThemeName() {
		// Resolved on each call through the activity, so the result follows the current locale's
		// resources.
		return mActivity.getString(R.string.xmas);
	}

	@Override
	public Drawable getThemeImage() {
		// Loads the theme's preview image from resources through the activity on each call.
		return mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_10);
	}

	@Override
	public int getMusicId() {
		// Fixed value shared by every instance; no field backs it.
		return 8;
	}

	@Override
	public int getThemeFrame() {
		return 17000000;
	}

	@Override
	public int GetSloganType() {
		// Constant slogan type, separate from the Slogan.SLOGAN_TEXT values passed to the Slogan
		// effect.
		return 7;
	}
}
