/*
 * Builds a Theme object from a JSON script file and then applies fixed per-theme adjustments to
 * it. ReadTheme streams the file's top-level object key by key and hands each known key to a
 * setter, either directly or through a reader helper such as readScript. Keys it does not
 * recognise are skipped. Once parsing ends, checkCustomTheme picks one theme by name and rewrites
 * typefaces, font sizes, text and positions on the parsed subtitles and word cards.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.util.JsonReader;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.Theme.Theme;
import com.teltario.microfilm.script.WordCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Configuration reader whose only state is the activity kept in the inherited mActivity field,
 * which each new Theme receives.
 */
public class ThemeConfig extends Config {
	/**
	 * Log tag used when the requested script file does not exist.
	 */
	private final String TAG = "ThemeConfig";

	/**
	 * Keeps the activity so ReadTheme can pass it to every Theme it creates.
	 */
	public ThemeConfig(Activity activity) {
		super();
		this.mActivity = activity;
	}

	/**
	 * Reads a JSON object whose member values are effects and returns them as a list in file
	 * order. The member name itself is discarded, so an object such as
	 * {"Count":2,"A":{...},"B":{...}} yields a two-element list from A and B. An empty object
	 * yields an empty list.
	 */
	protected ArrayList<SparseArray<Object>> readScript(JsonReader mReader)
			throws IOException {
		ArrayList<SparseArray<Object>> mScript = new ArrayList<SparseArray<Object>>();
		mReader.beginObject();
		while (mReader.hasNext()) {
			// nextName consumes the key, so after this check the reader sits on the value, which
			// is what both skipValue and readEffect expect.
			if (mReader.nextName().equals("Count")) {
				// The Count value is not used, because the list size comes from the number of
				// effect members actually read.
				mReader.skipValue();
				continue;
			}
			mScript.add(readEffect(mReader));
		}
		// Closes the object so the caller's reader is positioned on the next key of the enclosing
		// object.
		mReader.endObject();
		return mScript;
	}

	/**
	 * Opens mScriptName inside the mThemePath directory and parses it into a new Theme. Returns
	 * null only when the file does not exist. If parsing throws, the theme keeps whatever fields
	 * were set before the failure, still goes through checkCustomTheme, and is returned.
	 */
	public Theme ReadTheme(String mThemePath, String mScriptName) {
		Theme mTheme = new Theme(mActivity);
		FileInputStream fis = null;
		JsonReader reader = null;

		// The two-argument File constructor joins the directory and file name, so mScriptName is
		// resolved relative to mThemePath.
		File mFile = new File(mThemePath, mScriptName);
		if (!mFile.exists()) {
			Log.e(TAG, "File not found!");
			mTheme = null;
		} else {
			try {
				fis = new FileInputStream(mFile);
				reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
				// The root of the script must be a JSON object. Any other root makes beginObject
				// throw, and the catch block below handles it.
				reader.beginObject();
				// Keys may come in any order. Each known key calls its setter once per occurrence,
				// so a repeated key leaves the last value in place.
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("ThemeID")) {
						mTheme.setThemeId(reader.nextLong());
					} else if (name.equals("ThemeName")) {
						mTheme.setThemeName(reader.nextString());
					} else if (name.equals("ThemeFrame")) {
						mTheme.setThemeFrame(reader.nextInt());
					} else if (name.equals("ThemeRatio")) {
						mTheme.setThemeRatio(reader.nextInt());
					} else if (name.equals("ThemeCanMix")) {
						mTheme.setCanMix(reader.nextBoolean());
					} else if (name.equals("ThemeIsInstagram")) {
						mTheme.setIsInstagram(reader.nextBoolean());
					} else if (name.equals("ThemeIsSubTheme")) {
						mTheme.setIsSubTheme(reader.nextBoolean());
					} else if (name.equals("ThemeCategory")) {
						mTheme.setCategory(reader.nextInt());
					} else if (name.equals("BlendColorA")) {
						// Only the first three integers of the array are used, as three colour
						// components. An array with fewer than three entries throws an index
						// exception, which ends parsing through the catch block below.
						int[] mColor = readIntegerArray(reader);
						mTheme.setBlendColorA(mColor[0], mColor[1], mColor[2]);
					} else if (name.equals("BlendColorB")) {
						int[] mColor = readIntegerArray(reader);
						mTheme.setBlendColorB(mColor[0], mColor[1], mColor[2]);
					} else if (name.equals("BlendModeType")) {
						mTheme.setBlendModeType(reader.nextInt());
					} else if (name.equals("BlendColorType")) {
						mTheme.setBlendColorType(reader.nextInt());
					} else if (name.equals("BlendDrawType")) {
						mTheme.setBlendDrawType(reader.nextInt());
					} else if (name.equals("BackGroundColor")) {
						int[] mColor = readIntegerArray(reader);
						mTheme.setBGColor(mColor[0], mColor[1], mColor[2]);
					} else if (name.equals("WordCard")) {
						mTheme.setWordCard(readWordCard(reader));
					} else if (name.equals("SubTitle")) {
						mTheme.setSubTitle(readSubTitle(reader));
					} else if (name.equals("Border")) {
						mTheme.setBorder(readBorder(reader));
					} else if (name.equals("Sticker")) {
						mTheme.setSticker(readSticker(reader));
					} else if (name.equals("Script")) {
						// Main, slogan and boundary sections each have their own word-card,
						// subtitle, sticker, border and script keys, and all of them are read by
						// the same helpers.
						mTheme.setScript(readScript(reader));
					} else if (name.equals("LogoSet")) {
						mTheme.setLogoSet(reader.nextInt());
					} else if (name.equals("LogoColor")) {
						mTheme.setLogoColor(reader.nextInt());
					} else if (name.equals("SloganWordCard")) {
						mTheme.setSloganWordCard(readWordCard(reader));
					} else if (name.equals("SloganSubTitle")) {
						mTheme.setSloganSubTitle(readSubTitle(reader));
					} else if (name.equals("SloganSticker")) {
						mTheme.setSloganSticker(readSticker(reader));
					} else if (name.equals("SloganBorder")) {
						mTheme.setSloganBorder(readBorder(reader));
					} else if (name.equals("SloganInfo")) {
						mTheme.setSloganInfo(readSlogan(reader));
					} else if (name.equals("SloganScript")) {
						mTheme.setSloganScript(readScript(reader));
					} else if (name.equals("BoundaryWordCard")) {
						mTheme.setBoundaryWordCard(readWordCard(reader));
					} else if (name.equals("BoundarySubTitle")) {
						mTheme.setBoundarySubTitle(readSubTitle(reader));
					} else if (name.equals("BoundarySticker")) {
						mTheme.setBoundarySticker(readSticker(reader));
					} else if (name.equals("BoundaryBorder")) {
						mTheme.setBoundaryBorder(readBorder(reader));
					} else if (name.equals("BoundaryScript")) {
						mTheme.setBoundaryScript(readScript(reader));
					} else if (name.equals("MusicID")) {
						mTheme.setMusicID(reader.nextInt());
					} else {
						// Unrecognised keys have their whole value skipped, including nested
						// objects or arrays, so the reader stays aligned on the next key.
						reader.skipValue();
					}
				}
				// endObject checks that the root object was fully consumed before the reader is
				// closed.
				reader.endObject();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing the JsonReader also closes the wrapped InputStreamReader and stream. The
				// stream is closed directly only when the reader was never created.
				try {
					if (reader != null) {
						reader.close();
					} else if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Adjustments run after parsing because they edit the subtitle and word-card objects
			// that parsing created.
			checkCustomTheme(mTheme);
		}
		return mTheme;
	}

	/**
	 * Compares the theme name with a fixed set of names and applies at most one branch, since the
	 * checks form a single else-if chain. Themes with other names are left unchanged. Each branch
	 * edits SubTitle and WordCard objects in place through the lists fetched at the top. Branches
	 * that index into a list expect it to be long enough: "For Dad", for example, reads subtitle
	 * index 7, so it needs at least eight subtitles, or get throws IndexOutOfBoundsException.
	 */
	private void checkCustomTheme(Theme mTheme) {
		ArrayList<SubTitle> sloganSubTitles = mTheme.getSloganSubTitle();
		ArrayList<SubTitle> subtitles = mTheme.getSubTitle();
		ArrayList<WordCard> wordcards = mTheme.getWordCard();
		ArrayList<WordCard> sloganWords = mTheme.getSloganWordCard();
		// handle the typeface.
		if (mTheme.getThemeName(true).equals("Thanks")) {
			// Targets the last slogan subtitle. Setting start and end Y to the same value for both
			// entries gives it the same vertical position at start and end.
			SubTitle temp = sloganSubTitles.get(sloganSubTitles.size() - 1);
			temp.mStartPosY[0] = 0.18f;
			temp.mStartPosY[1] = 0.18f;
			temp.mEndPosY[0] = 0.18f;
			temp.mEndPosY[1] = 0.18f;
			sloganSubTitles.get(0).mTypeface = 5114090157014L;
			subtitles.get(1).mTypeface = 5114090157014L;
			subtitles.get(2).mTypeface = 5114090114754L;
			subtitles.get(3).mTypeface = 5114090114754L;
		} else if (mTheme.getThemeName(true).equals("Romance 1")) {
			SubTitle temp = subtitles.get(0);
			// Font sizes are scaled in float and truncated back to int. For example, 40 * 0.8
			// gives 32, and 45 * 0.7 gives 31.5, which becomes 31.
			temp.mFontSize = (int) ((float) temp.mFontSize * 0.8f);
			SubTitle temp1 = subtitles.get(1);
			temp1.mFontSize = (int) ((float) temp1.mFontSize * 0.8f);
			SubTitle temp2 = subtitles.get(2);
			// Shifts both start and end X of subtitle 2 by the same 0.05, so every entry moves
			// right by that amount, for example 0.30 to 0.35.
			for (int i = 0; i < temp2.mStartPosY.length; i++) {
				temp2.mStartPosX[i] += 0.05f;
				temp2.mEndPosX[i] += 0.05f;
			}
			// Typeface swaps match by exact id and change only entries carrying that id. Subtitles
			// with any other typeface are untouched. Two different source ids can map to the same
			// target.
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116012115161L) {
					mSub.mTypeface = 5114090108532L;
				}
				else if (mSub.mTypeface == 5116012109992L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("Dear Mom")) {
			// The same id replacement is applied separately to word cards, subtitles and slogan
			// subtitles, because each collection holds its own typeface values.
			for (WordCard mWord : wordcards) {
				if (mWord.mTypeface == 5115122926903L) {
					mWord.mTypeface = 5114090114754L;
				}
			}
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5115122926903L) {
					mSub.mTypeface = 5114090114754L;
				}
			}
			for (SubTitle mSub : sloganSubTitles) {
				if (mSub.mTypeface == 5115122926903L) {
					mSub.mTypeface = 5114090114754L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("Travel")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116091213491L) {
					mSub.mTypeface = 5114090157014L;
				}
			}
			for (WordCard mWord : sloganWords) {
				if (mWord.mTypeface == 5116091213491L) {
					mWord.mTypeface = 5114090157014L;
				}
			}
			for (WordCard mWord : wordcards) {
				if (mWord.mTypeface == 5116091213491L) {
					mWord.mTypeface = 5114090157014L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("New Year")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5115122923143L) {
					mSub.mTypeface = 5114090158587L;
				} else if (mSub.mTypeface == 5115122945223L) {
					mSub.mTypeface = 5114090157014L;
				}
			}
			for (SubTitle mSub : sloganSubTitles) {
				if (mSub.mTypeface == 5115122923143L) {
					mSub.mTypeface = 5114090158587L;
				} else if (mSub.mTypeface == 5115122945223L) {
					mSub.mTypeface = 5114090157014L;
				}
			}
			for (WordCard mWord : wordcards) {
				if (mWord.mTypeface == 5115122923143L) {
					mWord.mTypeface = 5114090157014L;
				} else if (mWord.mTypeface == 5114090158587L) {
					mWord.mTypeface = 5114090158587L;
				}
			}
			// Replaces the whole text list of subtitle 2 with a fresh one-entry list, discarding
			// whatever text the script supplied.
			SubTitle temp = subtitles.get(2);
			ArrayList<String> replaceArrayList = new ArrayList<String>();
			replaceArrayList.add("OUR NEW JOURNEY");
			temp.mString = replaceArrayList;

			// Word card 0 gets a two-entry text list and word card 2 gets a one-entry list, so
			// this branch needs at least three word cards.
			WordCard tempWord = wordcards.get(0);
			ArrayList<String> replaceArrayList1 = new ArrayList<String>();
			replaceArrayList1.add("IT'S NEW");
			replaceArrayList1.add("JOURNEY");
			tempWord.mString = replaceArrayList1;
			
			WordCard tempWord1 = wordcards.get(2);
			ArrayList<String> replaceArrayList2 = new ArrayList<String>();
			replaceArrayList2.add("FRESH UP");
			tempWord1.mString = replaceArrayList2;

			// Pins every start and end Y entry of the first slogan subtitle to 0.15.
			SubTitle temp1 = sloganSubTitles.get(0);
			for (int i = 0; i < temp1.mStartPosY.length; i++) {
				temp1.mStartPosY[i] = 0.15f;
				temp1.mEndPosY[i] = 0.15f;
			}
		} else if (mTheme.getThemeName(true).equals("BD-Leo")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116091313491L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Libra")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116080345953L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Capricorn")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116080364061L) {
					mSub.mTypeface = 5114090108532L;
				} else if (mSub.mTypeface == 5116080305927L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("Birthday")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5115122958300L) {
					mSub.mTypeface = 5114120110297L;
				} else if (mSub.mTypeface == 5115122913491L) {
					mSub.mTypeface = 5114090108532L;
				} else if (mSub.mTypeface == 5115122926459L) {
					mSub.mTypeface = 5114090108532L;
				} else if (mSub.mTypeface == 5115122931364L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
			for (SubTitle mSub : sloganSubTitles) {
				if (mSub.mTypeface == 5115122958300L) {
					mSub.mTypeface = 5114120110297L;
				} else if (mSub.mTypeface == 5115122913491L) {
					mSub.mTypeface = 5114090108532L;
				} else if (mSub.mTypeface == 5115122926459L) {
					mSub.mTypeface = 5114090108532L;
				} else if (mSub.mTypeface == 5115122931364L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Scorpio")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116080315161L) {
					mSub.mTypeface = 5114120110297L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Aquarius")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116080315161L) { 
					mSub.mTypeface = 5114120110297L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("For Mom")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116042505927L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
			for (WordCard mWord : wordcards) {
				if (mWord.mTypeface == 5116042505927L) {
					mWord.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("Kids 1")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116030258300L) {
					mSub.mTypeface = 5114120110297L;
				}
			}
			for (SubTitle mSub : sloganSubTitles) {
				if (mSub.mTypeface == 5116030258300L) {
					mSub.mTypeface = 5114120110297L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Taurus")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116091351103L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
			// Subtitle 2 is scaled by 0.9 and subtitle 3 by 0.75, for example 40 becomes 36 and 30
			// respectively.
			SubTitle temp = subtitles.get(2);
			temp.mFontSize = (int) ((float) temp.mFontSize * 0.9f);
			SubTitle temp1 = subtitles.get(3);
			temp1.mFontSize = (int) ((float) temp1.mFontSize * 0.75f);
		} else if (mTheme.getThemeName(true).equals("Halloween")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5115122945953L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
			for (SubTitle mSub : sloganSubTitles) {
				if (mSub.mTypeface == 5115122945953L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Pisces")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116080345953L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Sagittarius")) {
			// Indices 0 to 2 receive the new typeface unconditionally, whatever id the script gave
			// them. Index 3 only has its size reduced.
			SubTitle temp = subtitles.get(0);
			SubTitle temp1 = subtitles.get(1);
			temp.mTypeface = 5114090108532L;
			temp1.mTypeface = 5114090108532L;
			SubTitle temp2 = subtitles.get(2);
			temp2.mTypeface = 5114090108532L;
			temp2.mFontSize = (int) ((float) temp2.mFontSize * 0.75f);
			SubTitle temp3 = subtitles.get(3);
			temp3.mFontSize = (int) ((float) temp3.mFontSize * 0.75f);
		} else if (mTheme.getThemeName(true).equals("Xmas")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5115122945223L) {
					mSub.mTypeface = 5114090157014L;
				}
			}
			for (SubTitle mSub : sloganSubTitles) {
				if (mSub.mTypeface == 5115122945223L) {
					mSub.mTypeface = 5114090157014L;
				}
			}
			for (WordCard mWord : wordcards) {
				if (mWord.mTypeface == 5115122945223L) {
					mWord.mTypeface = 5114090157014L;
				}
			}
			// Subtitles 4 and 5 and slogan subtitle 0 are assigned a typeface directly. This runs
			// after the id-matching loops above, so it overrides their result for those entries.
			SubTitle temp3 = subtitles.get(4);
			temp3.mTypeface = 5114090108532L;
			SubTitle temp2 = subtitles.get(5);
			temp2.mTypeface = 5114090108532L;
			SubTitle temp1 = sloganSubTitles.get(0);
			temp1.mTypeface = 5114090108532L;
			SubTitle temp = subtitles.get(1);
			temp.mFontSize = (int) ((float) temp.mFontSize * 0.7f);
			SubTitle temp6 = subtitles.get(2);
			temp6.mFontSize = (int) ((float) temp6.mFontSize * 0.7f);
			// temp5 refers to the same slogan subtitle as temp1, so it gets both the typeface
			// change and this Y shift. Each start and end Y value grows by 0.07, for example 0.20
			// becomes 0.27.
			SubTitle temp5 = sloganSubTitles.get(0);
			for (int i = 0; i < temp5.mStartPosY.length; i++) {
				temp5.mStartPosY[i] += 0.07f;
				temp5.mEndPosY[i] += 0.07f;
			}
		} else if (mTheme.getThemeName(true).equals("BD-Gemini")) {
			// Needs at least four subtitles. Subtitle 3 is scaled to 70% before the typeface loop,
			// and subtitle 2 to 90% after it. The loop does not change sizes, so the order has no
			// effect.
			SubTitle temp3 = subtitles.get(3);
			temp3.mFontSize = (int) ((float) temp3.mFontSize * 0.7f);
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116091305927L) { 
					mSub.mTypeface = 5114090108532L;
				}
			}
			SubTitle temp4 = subtitles.get(2);
			temp4.mFontSize = (int) ((float) temp4.mFontSize * 0.9f);
		} else if (mTheme.getThemeName(true).equals("BD-Virgo")) {
			// The first three subtitles are each scaled to 70%. The loop then maps two source ids
			// to two different target typefaces.
			SubTitle temp3 = subtitles.get(0);
			temp3.mFontSize = (int) ((float) temp3.mFontSize * 0.7f);
			SubTitle temp4 = subtitles.get(1);
			temp4.mFontSize = (int) ((float) temp4.mFontSize * 0.7f);
			SubTitle temp5 = subtitles.get(2);
			temp5.mFontSize = (int) ((float) temp5.mFontSize * 0.7f);
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116091315161L) { 
					mSub.mTypeface = 5114120110297L; 
				} else if (mSub.mTypeface == 5116091309992L) {
					mSub.mTypeface = 5114090114754L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("Graduation")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116050915161L) {
					mSub.mTypeface = 5114090135389L;
				} else if (mSub.mTypeface == 5116050955441L) {
					mSub.mTypeface = 5114090135389L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("Wedding")) {
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116062809992L) {
					mSub.mTypeface = 5114090108532L;
				} else if (mSub.mTypeface == 5116062805927L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Aries")) {
			// Subtitle 3 gets a fixed two-entry text list before the typeface loop runs over all
			// subtitles.
			SubTitle temp = subtitles.get(3);
			ArrayList<String> replaceArrayList = new ArrayList<String>();
			replaceArrayList.add("IT'S YOUR BIG DAY!");
			replaceArrayList.add("GO MAKE A WISH.");
			temp.mString = replaceArrayList;
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116091313491L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("BD-Cancer")) {
			SubTitle temp3 = subtitles.get(2);
			temp3.mFontSize = (int) ((float) temp3.mFontSize * 0.8f);
			SubTitle temp = subtitles.get(3);
			temp.mFontSize = (int) ((float) temp.mFontSize * 0.7f);
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116091305927L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("Sports 1")) {
			// Subtitles 0, 1 and 3 get alignment value 2, and every start and end X is set to one
			// fixed value each: 0.6 for subtitle 0 and 0.65 for the others. Subtitle 2 keeps its
			// script layout.
			SubTitle temp2 = subtitles.get(0);
			temp2.mAlign = 2;
			for (int j = 0; j < temp2.mStartPosX.length; j++) {
				temp2.mStartPosX[j] = 0.6f;
				temp2.mEndPosX[j] = 0.6f;
			}
			SubTitle temp3 = subtitles.get(1);
			temp3.mAlign = 2;
			for (int j = 0; j < temp3.mStartPosX.length; j++) {
				temp3.mStartPosX[j] = 0.65f;
				temp3.mEndPosX[j] = 0.65f;
			}
			SubTitle temp4 = subtitles.get(3);
			temp4.mAlign = 2;
			for (int j = 0; j < temp4.mStartPosX.length; j++) {
				temp4.mStartPosX[j] = 0.65f;
				temp4.mEndPosX[j] = 0.65f;
			}
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116080213491L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
			for (SubTitle mSub : sloganSubTitles) {
				if (mSub.mTypeface == 5116080213491L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		} else if (mTheme.getThemeName(true).equals("For Dad")) {
			// Subtitle 6 gets both new text and a typeface through two separate lookups of the
			// same object. Subtitles 0 and 4 share one typeface, and 1, 2, 3, 5 and 6 share
			// another. Index 7 only has its size scaled by 0.9.
			SubTitle temp7 = subtitles.get(6);
			ArrayList<String> replaceArrayList = new ArrayList<String>();
			replaceArrayList.add("I'm so lucky to have a Dad like you.");
			temp7.mString = replaceArrayList;
			SubTitle temp = subtitles.get(0);
			temp.mTypeface = 5114090135389L;
			SubTitle temp9 = subtitles.get(4);
			temp9.mTypeface = 5114090135389L;

			SubTitle temp2 = subtitles.get(1);
			temp2.mTypeface = 5114090108532L;
			SubTitle temp3 = subtitles.get(2);
			temp3.mTypeface = 5114090108532L;
			SubTitle temp4 = subtitles.get(3);
			temp4.mTypeface = 5114090108532L;
			SubTitle temp5 = subtitles.get(5);
			temp5.mTypeface = 5114090108532L;
			SubTitle temp6 = subtitles.get(6);
			temp6.mTypeface = 5114090108532L;
			SubTitle temp1 = subtitles.get(7);
			temp1.mFontSize = (int) ((float) temp1.mFontSize * 0.9f);
		} else if (mTheme.getThemeName(true).equals("Family")) {
			// Subtitle 3 gets a three-entry text list and is scaled to 85% before the typeface
			// loop.
			SubTitle temp1 = subtitles.get(3);
			ArrayList<String> replaceArrayList = new ArrayList<String>();
			replaceArrayList.add("The joyful moments");
			replaceArrayList.add("The sweet love");
			replaceArrayList.add("to my family.");
			temp1.mString = replaceArrayList;
			temp1.mFontSize = (int) ((float) temp1.mFontSize * 0.85f);
			for (SubTitle mSub : subtitles) {
				if (mSub.mTypeface == 5116041410023L) {
					mSub.mTypeface = 5114090108532L;
				} else if (mSub.mTypeface == 5116041439435L) {
					mSub.mTypeface = 5114090108532L;
				}
			}
		}
		// Stores the edited subtitle and slogan-subtitle lists on the theme once the selected
		// branch, if any, has finished.
		mTheme.setSubTitle(subtitles);
		mTheme.setSloganSubTitle(sloganSubTitles);
	}

}
