/*
 * Builds one movie theme: a white background, a two-corner tint, five editable title texts and a
 * timed list of drawing effects made by EffectLib. The constructor sets the colours, calls
 * calcFilterColor, then calls InitialTitle to fill the inherited mTitleString list. InitialScripts
 * later rebuilds mEffects from scratch; its String effects pick titles by position 0 to 4 in
 * mTitleString, so those positions must match the order in which InitialTitle first appends them.
 * The remaining methods return fixed theme values: id, name, thumbnail, music number, frame value,
 * filter count and slogan type.
 */
package com.teltario.microfilm.script;

import android.graphics.drawable.Drawable;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.Slogan;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.effects.EffectLib;
import com.teltario.microfilm.util.TitleString;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Only the colours, the titles and the effect list are set here; everything else comes from
 * BasicScript. A caller must run the constructor before InitialScripts, because the String effects
 * read mTitleString entries that InitialTitle creates.
 */
public class Thanks extends BasicScript {
	
	// theme ID
	private int mThemeId = 114120002;
	
	// background color [0~255]
	private float mRed = 255;
	private float mGreen = 255;
	private float mBlue = 255;
	
	// filter color [0~255]
	private float[] mLL = {213, 213, 137, 255};
	/**
	 * Both corners use the same RGBA values, so the tint is uniform across them.
	 */
	private float[] mLR = {213, 213, 137, 255};
	/**
	 * Copied into mCFilterAlpha once, in the constructor; the tint starts fully transparent.
	 */
	private float mFAlpha = 0.0f;

	// constructor
	public Thanks(MicroMovieActivity activity) {
		super(activity);
		
		// Replaces any background array set by the superclass with this theme's white.
		mBGColor = new float[]{mRed, mGreen, mBlue};
		
		// Clearing first means the list ends up holding exactly these two corner colours, whatever
		// BasicScript put there.
		mCFilterColor.clear();
		mCFilterColor.add(mLL);
		mCFilterColor.add(mLR);
		mCFilterAlpha = mFAlpha;
		
		// Runs only after the colours and alpha are assigned, so it works from this theme's values
		// rather than the superclass defaults.
		calcFilterColor();
		
		// On this first call mIsStringInitial is still false, so the five titles are created and
		// appended.
		InitialTitle();
	}
	
	/**
	 * Resets all five titles to their default text and style. On a later call it reuses the
	 * existing objects, so any text edits are overwritten and the list keeps the same references.
	 * The reuse branch needs mTitleString to hold at least five entries, or get(4) fails.
	 */
	public void InitialTitle() {
		// Locale.ENGLISH keeps the four-digit year in Western digits whatever the device language
		// is.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy", Locale.ENGLISH);
		
		// January to March still shows the previous year
		Calendar ca = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so months 0 to 2 are January to March. For example, a
		// date in February of year Y shows Y-1, while a date in April shows Y.
		if (ca.get(Calendar.MONTH) <= 2) {
			ca.add(Calendar.YEAR, -1);
		}
		
		// year, Our Journals
		TitleString mString_1;
		// Reuses the first list entry so that repeated calls edit it in place instead of adding a
		// sixth title.
		if (mIsStringInitial) {
			mString_1 = mTitleString.get(0);
		} else {
			mString_1 = new TitleString();
		}
			

		// Both lists are cleared before filling so repeated calls do not stack duplicate lines.
		mString_1.mString.clear();
		mString_1.mStringLength.clear();
		// Both year lines are formatted from the same adjusted calendar, so title 0 and title 4
		// always show the same year.
		mString_1.mString.add(formater.format(ca.getTime()));
		mString_1.mString.add("Our Journals");
		
		// Each value pairs by index with the mString entry added in the same order: 10 goes with
		// the year line and 12 with the next line.
		mString_1.mStringLength.add(10);
		mString_1.mStringLength.add(12);

		mString_1.mCanEdit = true;
		mString_1.mFontType = 7;
		mString_1.mFontSize = 100;
		mString_1.mAlign = 54;
		mString_1.mStringColor = new int[]{255, 255, 255};
			
		// Full Of Memories
		TitleString mString_2;
		// Position 1 is the single-line title shown alone on the first page.
		if (mIsStringInitial) {
			mString_2 = mTitleString.get(1);
		} else {
			mString_2 = new TitleString();
		}

		mString_2.mString.clear();
		mString_2.mStringLength.clear();
		mString_2.mString.add("Full of Memories");
		mString_2.mStringLength.add(16);
			
		mString_2.mCanEdit = true;
		mString_2.mFontType = 11;
		mString_2.mFontSize = 100;
		mString_2.mAlign = 54;
		mString_2.mStringColor = new int[]{255, 255, 255};
		
		// SURPRISES & LOVES
		TitleString mString_3;
		// Position 2 has three lines, and the three length values below follow the same order.
		if (mIsStringInitial) {
			mString_3 = mTitleString.get(2);
		} else {
			mString_3 = new TitleString();
		}

		mString_3.mString.clear();
		mString_3.mStringLength.clear();
		mString_3.mString.add("SURPRISES");
		mString_3.mString.add("&");
		mString_3.mString.add("LOVES");
		mString_3.mStringLength.add(9);
		mString_3.mStringLength.add(8);
		mString_3.mStringLength.add(8);
		
		mString_3.mCanEdit = true;
		mString_3.mFontType = 11;
		mString_3.mFontSize = 70;
		// The 0.92 horizontal scale is also used by title 3, so the two second-page titles match
		// in width.
		mString_3.mScaleX = 0.92f;
		mString_3.mAlign = 54;
		mString_3.mStringColor = new int[]{255, 255, 255};
		
		
		// BECAUSE OF YOU
		TitleString mString_4;
		// Position 3 mirrors title 2 in font, size and scale, so the pair looks alike on screen.
		if (mIsStringInitial) {
			mString_4 = mTitleString.get(3);
		} else {
			mString_4 = new TitleString();
		}
			
		mString_4.mString.clear();
		mString_4.mStringLength.clear();
		mString_4.mString.add("BECAUSE");
		mString_4.mString.add("OF");
		mString_4.mString.add("YOU");
		mString_4.mStringLength.add(8);
		mString_4.mStringLength.add(8);
		mString_4.mStringLength.add(8);
			
		mString_4.mCanEdit = true;
		mString_4.mFontType = 11;
		mString_4.mFontSize = 70;
		mString_4.mScaleX = 0.92f;
		mString_4.mAlign = 54;
		mString_4.mStringColor = new int[]{255, 255, 255};
		
		// year, THANK YOU
		TitleString mString_5;
		// Position 4 reuses the year and is the largest text at size 150, for the closing page.
		if (mIsStringInitial) {
			mString_5 = mTitleString.get(4);
		} else {
			mString_5 = new TitleString();
		}
		

		mString_5.mString.clear();
		mString_5.mStringLength.clear();
		mString_5.mString.add(formater.format(ca.getTime()));
		mString_5.mString.add("THANK YOU");
		mString_5.mStringLength.add(12);
		mString_5.mStringLength.add(12);
			
		mString_5.mCanEdit = true;
		mString_5.mFontType = 9;
		mString_5.mFontSize = 150;
		mString_5.mAlign = 54;
		mString_5.mStringColor = new int[]{255, 255, 255};
					
		// Only the first call appends, and it does so in order 0 to 4; these positions are what
		// the String effects' index arguments select. Setting the flag here sends every later call
		// down the reuse branch.
		if (!mIsStringInitial) {
			mTitleString.add(mString_1);
			mTitleString.add(mString_2);
			mTitleString.add(mString_3);
			mTitleString.add(mString_4);
			mTitleString.add(mString_5);
			mIsStringInitial = true;
		}
	}
	
	// initialization
	public void InitialScripts(ProcessGL processgl) {
	
		// The superclass runs first; everything after it builds this theme's timeline on top.
		super.InitialScripts(processgl);
		mIsInitial = true;
		
		// Clearing stops a second initialization from doubling every effect.
		if (mEffects.size() != 0) mEffects.clear();
		
		// ============= initialize all effects ================
		mEffects.add(EffectLib.Filter(processgl, 
						new int[]{3000}, 
						200, 
						2060,
						new float[]{1.0f},
						new float[]{1.0f},
						new float[]{1.0f},
						new float[]{1.0f},
						new int[]{1},
						new float[][]{{0.0f, 0.0f, 0.0f, 1.0f}},
						false
						));
		
		// frames
		mEffects.add(EffectLib.Frames(processgl, 
				new int[]{4300}, 
				0,
				new float[]{1.0f},
				new float[]{1.0f},
				mActivity.mFramesManage.getFrames(100000003)
				));
		
		// first page
		// ------------- year ----------------		
		mEffects.add(EffectLib.String(processgl, 
				new int[]{2000, 2300}, 
				0, 
				null, 
				2011, 
				0, 
				mTitleString,
				new boolean[]{false, false},
				new int[]{0, 0, 0},
				0, 
				0, 
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{1.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				1.0f, 
				1.0f,
				new int[]{101, 101},  
				new int[]{1, 1},
				false,
				true,
				null
				));
		
		// Its first int pair matches the year String effect's pair, and its third argument equals
		// their sum, 2000+2300=4300. The scale runs 1.0→1.028125 and then 1.028125→1.10; each
		// segment starts where the last one ended, so the zoom has no jump.
		mEffects.add(EffectLib.Scale_Fade(processgl,
						new int[]{2000, 2300},
						4300, 
						2001,
						new boolean[]{false, false}, 
						new boolean[]{false, false}, 
						new int[]{0, 0}, 
						0,  
						0, 
						true, 
						new float[]{0.00f, 0.00f},
						new float[]{0.00f, 0.00f},
						new float[]{0.00f, 0.00f},
						new float[]{0.00f, 0.00f},
						new float[]{1.00f, 1.028125f},
						new float[]{1.028125f, 1.10f},
						new float[]{0.00f, 1.00f},
						new float[]{1.00f, 1.00f},
						1.0f, 
						1.0f, 
						new int[]{0, 0}, 
						new int[]{0, 0}, 
						new int[]{1, 1}, 
						null
						));
		
		// Sits at x -0.5 with a 0.4546 factor. The next effect uses the same timing at x +0.5,
		// with its y values negated, so the two move in opposite directions.
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{1000, 3300}, 
				0, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{-0.5f, -0.5f},
				new float[]{-0.5f, -0.5f},
				new float[]{-0.075f, -0.007f},
				new float[]{-0.007f, 0.075f},
				new float[]{1.10f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.4546f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				));
		
		
		// The mirror of the previous effect, and it closes the group: its third argument is
		// 1000+3300=4300.
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{1000, 3300}, 
				4300, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{0.5f, 0.5f},
				new float[]{0.5f, 0.5f},
				new float[]{0.075f, 0.007f},
				new float[]{0.007f, -0.075f},
				new float[]{1.10f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.4546f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				));
		
		// Index 1 selects "Full of Memories", which InitialTitle placed second.
		mEffects.add(EffectLib.String(processgl, 
				new int[]{1000, 3500}, 
				0, 
				null, 
				2011, 
				1, 
				mTitleString,
				new boolean[]{false, false},
				new int[]{0, 0, 0},
				0, 
				0, 
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{1.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				1.0f, 
				1.0f,
				new int[]{101, 101},  
				new int[]{1, 1},
				false,
				true,
				null
				));
		
		// Uses the same zoom curve as the year block, timed to the title above; 1000+3500=4500
		// gives its third argument.
		mEffects.add(EffectLib.Scale_Fade(processgl,
				new int[]{1000, 3500},
				4500, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{1.00f, 1.028125f},
				new float[]{1.028125f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				1.0f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				));
		
		// Uses the same ±0.5 split as the earlier pair, but with the y directions swapped. Here
		// the left side starts at +0.075.
		mEffects.add(EffectLib.Scale_Fade(processgl,
				new int[]{2000, 2900},
				0, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{-0.5f, -0.5f},
				new float[]{-0.5f, -0.5f},
				new float[]{0.075f, 0.007f},
				new float[]{0.007f, -0.075f},
				new float[]{1.10f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.4546f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				));
		
		// Right-hand partner of the previous effect, and the end of the first page:
		// 2000+2900=4900.
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{2000, 2900}, 
				4900, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{0.5f, 0.5f},
				new float[]{0.5f, 0.5f},
				new float[]{-0.075f, -0.007f},
				new float[]{-0.007f, 0.075f},
				new float[]{1.10f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.4546f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				)); 
		
		// second page  ================ SURPRISES & LOVES, BECAUSE OF YOU =================
		
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{1400, 3000}, 
				0, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				false, 
				new float[]{-0.3f, -0.3f},
				new float[]{-0.3f, -0.3f},
				new float[]{0.1f, 0.0096f},
				new float[]{0.0096f, -0.1f},
				new float[]{1.1f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.65f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				)); 
		
		// Index 2 selects the "SURPRISES & LOVES" title. It is placed top-right at (0.7, -0.6) and
		// tinted by the two identical RGBA rows.
		mEffects.add(EffectLib.String(processgl, 
						new int[]{1400, 3000}, 
						4400, 
						new boolean[]{true, true}, 
						2011, 
						2, 
						mTitleString,
						new boolean[]{true, false},
						new int[]{0, 0},
						0, 
						0, 
						new float[]{0.7f, 0.7f},
						new float[]{0.7f, 0.7f},
						new float[]{-0.6f, -0.6f},
						new float[]{-0.6f, -0.6f},
						new float[]{1.00f, 1.00f},
						new float[]{1.00f, 1.00f},
						new float[]{0.00f, 1.00f},
						new float[]{1.00f, 1.00f},
						1.0f,
						1.0f,
						new int[]{101, 101}, 
						new int[]{1, 1},
						false,
						false,
						new float[][]{{1.0f, 0.435f, 0.058f, 1.0f}, {1.0f, 0.435f, 0.058f, 1.0f}}
						));
	
		// Three panels at x -2/3, 0 and +2/3 space the screen evenly. The outer two come from y
		// -2.1 while the middle one (next) comes from +2.1, so adjacent panels slide in from
		// opposite sides. Their alpha starts at 1.0, not 0.
		mEffects.add(EffectLib.Scale_Fade(processgl,
				new int[]{200, 4200},
				0, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{-0.6666667f, -0.6666667f},
				new float[]{-0.6666667f, -0.6666667f},
				new float[]{-2.1f, -0.075f},
				new float[]{-0.075f, 0.075f},
				new float[]{1.1f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{1.0f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.303f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				)); 
		
		// The centre panel, with its y path negated from the outer panels.
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{200, 4200},
				0, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{2.1f, 0.075f},
				new float[]{0.075f, -0.075f},
				new float[]{1.1f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{1.0f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.303f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				)); 
		
		// The right panel; 200+4200=4400 matches the String effects' third argument on this page.
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{200, 4200},
				4400, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{0.6666667f, 0.6666667f},
				new float[]{0.6666667f, 0.6666667f},
				new float[]{-2.1f, -0.075f},
				new float[]{-0.075f, 0.075f},
				new float[]{1.1f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{1.0f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.303f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				)); 
		
		// Mirror of the -0.3 panel with the same timing, at x +0.3.
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{1400, 3000}, 
				0, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				false, 
				new float[]{0.3f, 0.3f},
				new float[]{0.3f, 0.3f},
				new float[]{0.1f, 0.0096f},
				new float[]{0.0096f, -0.1f},
				new float[]{1.1f, 1.10f},
				new float[]{1.10f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				0.65f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				)); 
		
		// Index 3 selects "BECAUSE OF YOU". It sits at (-0.7, 0.6), the point reflection of title
		// 2's position, and uses the same tint.
		mEffects.add(EffectLib.String(processgl, 
				new int[]{1400, 3000}, 
				4400, 
				new boolean[]{true, true}, 
				2011, 
				3, 
				mTitleString,
				new boolean[]{true, false},
				new int[]{0, 0},
				0, 
				0, 
				new float[]{-0.7f, -0.7f},
				new float[]{-0.7f, -0.7f},
				new float[]{0.6f, 0.6f},
				new float[]{0.6f, 0.6f},
				new float[]{1.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				1.0f,
				1.0f,
				new int[]{101, 101}, 
				new int[]{1, 1},
				false,
				false,
				new float[][]{{1.0f, 0.435f, 0.058f, 1.0f}, {1.0f, 0.435f, 0.058f, 1.0f}}
				));
		
		// The first of four Bound effects that move from x ±1.5 to ±0.55 and then to ±0.5. Their y
		// values of ±0.5 cover all four corner combinations.
		mEffects.add(EffectLib.Bound(processgl, 
				new int[]{200, 4100}, 
				0, 
				2001, 
				0, 
				0, 
				new float[]{-1.5f, -0.55f},
				new float[]{-0.55f, -0.5f},
				new float[]{0.5f, 0.5f},
				new float[]{0.5f, 0.5f},
				-1.0f, 
				0.0f, 
				new float[]{0.6f, 0.6f},
				new float[]{0.6f, 0.6f},
				new float[]{1.0f, 1.0f},
				new float[]{1.0f, 1.0f},
				1.0f, 
				0.8334f,
				new boolean[]{false, false}, 
				null, 
				new int[]{602, 602}, 
				new int[]{2, 2},
				null
				));
		
		// Enters from the right at the top row; its fourth-from-last pair (0, 1) differs from the
		// left entries' (-1, 0).
		mEffects.add(EffectLib.Bound(processgl, 
				new int[]{200, 4100}, 
				0, 
				2001, 
				0, 
				0, 
				new float[]{1.5f, 0.55f},
				new float[]{0.55f, 0.5f},
				new float[]{0.5f, 0.5f},
				new float[]{0.5f, 0.5f},
				0.f, 
				1.0f, 
				new float[]{0.6f, 0.6f},
				new float[]{0.6f, 0.6f},
				new float[]{1.0f, 1.0f},
				new float[]{1.0f, 1.0f},
				1.0f, 
				0.8334f,
				new boolean[]{false, false}, 
				null, 
				new int[]{602, 602}, 
				new int[]{2, 2},
				null
				));
		
		// Bottom-left partner of the first Bound, with the same x path and y negated.
		mEffects.add(EffectLib.Bound(processgl, 
				new int[]{200, 4100}, 
				0, 
				2001, 
				0, 
				0, 
				new float[]{-1.5f, -0.55f},
				new float[]{-0.55f, -0.5f},
				new float[]{-0.5f, -0.5f},
				new float[]{-0.5f, -0.5f},
				-1.0f, 
				0.0f, 
				new float[]{0.6f, 0.6f},
				new float[]{0.6f, 0.6f},
				new float[]{1.0f, 1.0f},
				new float[]{1.0f, 1.0f},
				1.0f, 
				0.8334f,
				new boolean[]{false, false}, 
				null, 
				new int[]{602, 602}, 
				new int[]{2, 2},
				null
				));
		
		// The last corner piece; 200+4100=4300 gives its third argument.
		mEffects.add(EffectLib.Bound(processgl, 
				new int[]{200, 4100}, 
				4300, 
				2001,
				0, 
				0, 
				new float[]{1.5f, 0.55f},
				new float[]{0.55f, 0.5f},
				new float[]{-0.5f, -0.5f},
				new float[]{-0.5f, -0.5f},
				0.f, 
				1.0f, 
				new float[]{0.6f, 0.6f},
				new float[]{0.6f, 0.6f},
				new float[]{1.0f, 1.0f},
				new float[]{1.0f, 1.0f},
				1.0f, 
				0.8334f,
				new boolean[]{false, false}, 
				null, 
				new int[]{602, 602}, 
				new int[]{2, 2},
				null
				));
		
		// Another centred 1.0→1.10 zoom; its values equal the earlier one timed 1000/3500.
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{1000, 3500}, 
				4500, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.000f},
				new float[]{0.000f, 0.00f},
				new float[]{1.00f, 1.028125f},
				new float[]{1.028125f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				1.0f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				));
		
		// A shorter zoom of the same shape; 1000+3200=4200.
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{1000, 3200}, 
				4200, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.000f},
				new float[]{0.000f, 0.00f},
				new float[]{1.00f, 1.028125f},
				new float[]{1.028125f, 1.10f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				1.0f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				));
		
		// ============= FILTER ================
		
		mEffects.add(EffectLib.Scale_Fade(processgl, 
				new int[]{3300, 2800}, 
				0, 
				2001,
				new boolean[]{false, false}, 
				new boolean[]{false, false}, 
				new int[]{0, 0}, 
				0,  
				0, 
				true, 
				new float[]{0.0f, 0.0f},
				new float[]{0.0f, 0.0f},
				new float[]{0.000f, 0.00f},
				new float[]{0.000f, 0.00f},
				new float[]{1.10f, 1.00f},
				new float[]{1.00f, 1.00f},
				new float[]{1.00f, 0.50f},
				new float[]{0.50f, 0.50f},
				1.0f, 
				1.0f, 
				new int[]{0, 0}, 
				new int[]{0, 0}, 
				new int[]{1, 1}, 
				null
				));
		
		// Shares its {3300, 2800} timing with the preceding Scale_Fade. That effect drops alpha
		// from 1.0 to 0.5 while this grey filter rises from 0 to 0.4, so the picture dims under
		// the final title.
		mEffects.add(EffectLib.Filter(processgl, 
				new int[]{3300, 2800}, 
				0, 
				2060,
				new float[]{1.0f, 1.0f},
				new float[]{1.0f, 1.0f},
				new float[]{0.0f, 0.4f}, 
				new float[]{0.4f, 0.4f},
				new int[]{1, 1},
				new float[][]{{0.5f, 0.5f, 0.5f, 1.0f}, {0.5f, 0.5f, 0.5f, 1.0f}},
				false
				));
		
		// ============ UI title 4(last page) ====================
	
		mEffects.add(EffectLib.String(processgl, 
				new int[]{2300, 3800}, 
				0, 
				null, 
				2011, 
				4, 
				mTitleString,
				new boolean[]{false, false},
				new int[]{0, 0},
				0, 
				0, 
				new float[]{0.00f, 0.00f},
				new float[]{0.00f, 0.00f},
				new float[]{0.05f, 0.05f},
				new float[]{0.05f, 0.05f},
				new float[]{1.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
				1.0f, 
				1.0f,
				new int[]{101, 101},  
				new int[]{1, 1},
				false,
				true,
				null
				));
		
		// ============= Logo ================
		mEffects.add(EffectLib.Slogan(processgl,
				new int[]{2300, 3800},
				6000,
				2065, 
				new float[]{0.00f, 1.00f},
				new float[]{1.00f, 1.00f},
	        	new int[]{Slogan.SLOGAN_TEXT, Slogan.SLOGAN_TEXT_A}, 
	        	new boolean[]{false, false}
				));
		
		// Called only after every effect has been added, so it works on the complete list.
		init();
	}
	
	/**
	 * The value set in the field initializer.
	 */
	public int getThemeId() {
		return mThemeId;
	}
	
	/**
	 * Uses the same string resource as getThemeName, so the id and the text always name the same
	 * thing.
	 */
	public int getThemeNameRes() {
		return R.string.thanks;
	}
	
	/**
	 * Resolves the name through the activity, so it follows the device's current language.
	 */
	public String getThemeName() {
		return mActivity.getString(R.string.thanks);
	}
	
	/**
	 * Loads the thumbnail through the activity's resources each time it is called.
	 */
	public Drawable getThemeImage() {
		return mActivity.getResources().getDrawable(R.drawable.asus_micromovie_theme_11);
	}
	
	/**
	 * Returns a fixed number, 11, with no lookup.
	 */
	public int getMusicId() {
		return 11;
	}
	
	/**
	 * Returns a fixed value that no field in this class uses.
	 */
	public int getThemeFrame() {
		return 6000000;
	}
	
	/**
	 * Fixed at 2; it is not computed from mCFilterColor or from the Filter effects added above.
	 */
	public int getFilterNumber() {
		return 2;
	}

	/**
	 * Returns the fixed slogan type 8.
	 */
	public int GetSloganType() {
		return 8;
	}

}
