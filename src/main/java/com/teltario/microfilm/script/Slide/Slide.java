/*
 * Holds one slideshow theme whose settings are all filled in through setters and then read back by
 * getters here and in SlideShow. Effect scripts are kept as lists of SparseArray records keyed by
 * small integers, with key 0 holding a type code. getSlideEffect and InitialSlogan both feed
 * records to getScript, which picks an EffectLib builder by type and, for slogan, subtitle,
 * sticker and border records, takes the next entry from the matching list in order. The setters
 * must therefore run before the getters, and the record lists and asset lists must agree in count
 * and order. getSlideName resolves a display name from the per-locale map.
 */
package com.teltario.microfilm.script.Slide;

import android.app.Activity;
import android.util.SparseArray;

import com.teltario.microfilm.R;
import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.WordCard;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Slide extends SlideShow
{
	private long mSlideId;
	/**
	 * Name returned for encoded requests and as the fallback when no map entry matches the locale.
	 */
	private String mSlideName;
	/**
	 * Maps locale strings such as zh_CN or a bare language such as fr to a display name; may stay
	 * null, and each map lookup in getSlideName checks for that.
	 */
	private HashMap<String, String> mMulti;
	private int mMusicID = -1;
	private String mMusicPath;
	private String mMusicPatternPath;
	/**
	 * Kept alongside mBGColor, which setBGColor rebuilds from the same three values.
	 */
	private float mRed, mGreen, mBlue;

	/**
	 * The outer index is the slide index used by getSlideEffect; each inner list holds that
	 * slide's effect records.
	 */
	private ArrayList<ArrayList<SparseArray<Object>>> mSlideScript = new ArrayList<>();

	/**
	 * Slogan records; types 3, 5, 6 and 7 each consume the next entry of the slogan, subtitle,
	 * sticker or border list below, so those lists must hold at least as many entries as there are
	 * records of each type.
	 */
	private ArrayList<SparseArray<Object>> mSloganScript = new ArrayList<>();

	private ArrayList<WordCard> mSloganWordCard = new ArrayList<>();
	private ArrayList<SubTitle> mSloganSubTitle = new ArrayList<>();
	private ArrayList<Border> mSloganBorder = new ArrayList<>();
	private ArrayList<Sticker> mSloganSticker = new ArrayList<>();
	private ArrayList<Slogan> mSloganInfo = new ArrayList<>();

	public Slide(Activity Activity)
	{
		super(Activity);

		// Marks this theme as content, so IsContent returns true here while the base default stays
		// false.
		mIsContent = true;
	}

	public void setSlideID(long Id)
	{
		mSlideId = Id;
	}

	public void setSlideName(String name)
	{
		mSlideName = name;
	}

	public void setSlideImage(String Path)
	{
		mThemeIcon.ThumbNailPath = Path;
	}
	
	public void setMulti(HashMap<String, String> mMap)
	{
		mMulti = mMap;
	}

	public void setCategory(int category)
	{
		mCategory = category;
	}
	
	public void setMinSpeedTime(int time)
	{
		mMinSpeedTime = time;
	}

	public void setNormalSpeedTime(int time)
	{
		mNormalSpeedTime = time;
	}

	public void setMaxSpeedTime(int time)
	{
		mMaxSpeedTime = time;
	}

	public void setMusicPath(String path)
	{
		mMusicPath = path;
	}

	public void setMusicPatternPath(String path)
	{
		mMusicPatternPath = path;
	}
	
	public void setSloganWordCard(ArrayList<WordCard> wordcard)
	{
		mSloganWordCard = wordcard;
	}

	public void setSloganSubTitle(ArrayList<SubTitle> subtitle)
	{
		mSloganSubTitle = subtitle;
	}
	
	public void setSloganSticker(ArrayList<Sticker> sticker)
	{
		mSloganSticker = sticker;
	}
	
	public void setSloganBorder(ArrayList<Border> border)
	{
		mSloganBorder = border;
	}

	public void setSloganInfo(ArrayList<Slogan> slogan)
	{
		mSloganInfo = slogan;
	}
	
	public void setBGColor(float Red, float Green, float Blue)
	{
		mRed = Red;
		mGreen = Green;
		mBlue = Blue;

		// A new array is built on every call, so an array obtained earlier from BGColor keeps the
		// old values.
		mBGColor = new float[] { mRed, mGreen, mBlue };
	}

	public void setBlendColorA(int Red, int Green, int Blue)
	{
		mBlendColorA = new int[] { Red, Green, Blue };
	}

	public void setBlendColorB(int Red, int Green, int Blue)
	{
		mBlendColorB = new int[] { Red, Green, Blue };
	}
	
	public void setBlendPath(String path)
	{
		mBlendPath = path;
	}

	public void setBlendModeType(int type)
	{
		mBlendModeType = type;
	}

	public void setBlendColorType(int type)
	{
		mBlendColorType = type;
	}

	public void setBlendDrawType(int type)
	{
		mBlendDrawType = type;
	}

	public void setLogoSet(int set)
	{
		mLogoSet = set;
	}
	
	public void setLogoColor(int color)
	{
		mLogoColor = color;
	}
	
	public void setScript(ArrayList<ArrayList<SparseArray<Object>>> script)
	{
		mSlideScript = script;
	}

	public void setSloganScript(ArrayList<SparseArray<Object>> script)
	{
		mSloganScript = script;
	}

	public void setMusicID(int Id)
	{
		mMusicID = Id;
	}

	/**
	 * The argument order, not the key numbers, decides which record value reaches which EffectLib
	 * parameter; for example keys 22 and 23 are passed before 18 to 21. A key holding a value of
	 * another type throws ClassCastException at its cast. The whole word card list goes to every
	 * string record rather than one entry per record.
	 */
	private Effect StringEffect(SparseArray<Object> mSparse, ArrayList<WordCard> mWordCard)
	{
		return EffectLib.String((int[]) mSparse.get(1), (Integer) mSparse.get(2), (int[]) mSparse.get(4), (Integer) mSparse.get(5), mWordCard, (boolean[]) mSparse.get(6), (int[]) mSparse.get(8),
				(Integer) mSparse.get(9), (Integer) mSparse.get(10), (float[]) mSparse.get(12), (float[]) mSparse.get(13), (float[]) mSparse.get(14), (float[]) mSparse.get(15),
				(float[]) mSparse.get(22), (float[]) mSparse.get(23), (float[]) mSparse.get(18), (float[]) mSparse.get(19), (float[]) mSparse.get(20), (float[]) mSparse.get(21), (Float) mSparse.get(24),
				(Float) mSparse.get(25), (int[]) mSparse.get(26), (Boolean) mSparse.get(30), (Boolean) mSparse.get(34), (int[]) mSparse.get(27), (float[][]) mSparse.get(35), (float[][]) mSparse.get(36),
				(boolean[]) mSparse.get(7), (float[][]) mSparse.get(32));
	}

	/**
	 * Differs from the string builder in that it reads keys 11, 16 and 29 and takes no word cards.
	 */
	private Effect BasicEffect(SparseArray<Object> mSparse)
	{
		return EffectLib.Basic((int[]) mSparse.get(1), (Integer) mSparse.get(2), (int[]) mSparse.get(4), (boolean[]) mSparse.get(6), (int[]) mSparse.get(8), (Integer) mSparse.get(9), (Integer) mSparse.get(10),
				(Boolean) mSparse.get(11), (float[]) mSparse.get(12), (float[]) mSparse.get(13), (float[]) mSparse.get(14), (float[]) mSparse.get(15), (float[]) mSparse.get(22), (float[]) mSparse.get(23),
				(float[]) mSparse.get(18), (float[]) mSparse.get(19), (float[]) mSparse.get(20), (float[]) mSparse.get(21), (Float) mSparse.get(24), (Float) mSparse.get(25), (float[][]) mSparse.get(16),
				(int[]) mSparse.get(26), (int[]) mSparse.get(29), (int[]) mSparse.get(27), (float[][]) mSparse.get(35), (float[][]) mSparse.get(36), (boolean[]) mSparse.get(7),
				(float[][]) mSparse.get(32));
	}

	/**
	 * Reads keys 31 and 34 and skips the timing values under keys 24 and 25 that the other
	 * builders use.
	 */
	private Effect FilterEffect(SparseArray<Object> mSparse)
	{
		return EffectLib.Filter((int[]) mSparse.get(1), (Integer) mSparse.get(2), (int[]) mSparse.get(4), (int[]) mSparse.get(8), (float[]) mSparse.get(12), (float[]) mSparse.get(13),
				(float[]) mSparse.get(14), (float[]) mSparse.get(15), (float[]) mSparse.get(22), (float[]) mSparse.get(23), (float[]) mSparse.get(18), (float[]) mSparse.get(19), (float[]) mSparse.get(20),
				(float[]) mSparse.get(21), (int[]) mSparse.get(26), (int[]) mSparse.get(27), (float[][]) mSparse.get(35), (float[][]) mSparse.get(36), (float[][]) mSparse.get(31),
				(Boolean) mSparse.get(34));
	}

	/**
	 * The only builder that reads key 37.
	 */
	private Effect GroundingEffect(SparseArray<Object> mSparse)
	{
		return EffectLib.Grounding((int[]) mSparse.get(1), (Integer) mSparse.get(2), (Boolean) mSparse.get(37), (int[]) mSparse.get(8), (float[]) mSparse.get(12), (float[]) mSparse.get(13),
				(float[]) mSparse.get(14), (float[]) mSparse.get(15), (float[]) mSparse.get(18), (float[]) mSparse.get(19), (float[]) mSparse.get(20), (float[]) mSparse.get(21), (float[]) mSparse.get(22),
				(float[]) mSparse.get(23), (Float) mSparse.get(24), (Float) mSparse.get(25), (int[]) mSparse.get(27), (float[][]) mSparse.get(35), (float[][]) mSparse.get(36),
				(float[][]) mSparse.get(32));
	}

	/**
	 * The asset builders below read only key 2 from the record; everything else comes from the
	 * matched asset object.
	 */
	private Effect SubTitleEffect(SparseArray<Object> mSparse, SubTitle mSubTitle)
	{
		return EffectLib.SubTitle((Integer) mSparse.get(2), mSubTitle);
	}

	private Effect StickerEffect(SparseArray<Object> mSparse, Sticker mSticker)
	{
		return EffectLib.Sticker((Integer) mSparse.get(2), mSticker);
	}

	private Effect BorderEffect(SparseArray<Object> mSparse, Border mBorder)
	{
		return EffectLib.Border((Integer) mSparse.get(2), mBorder);
	}

	private Effect SloganEffect(SparseArray<Object> mSparse, Slogan mSlogan)
	{
		return EffectLib.Slogan((Integer) mSparse.get(2), mSlogan);
	}
	
	/**
	 * Walks the records in order and adds one Effect per known type. Each asset list has its own
	 * counter, so for record types 5, 0, 5, 3 it uses subtitle 0, the whole word card list,
	 * subtitle 1 and slogan 0. Types other than 0 to 7 add nothing. Running out of entries in an
	 * asset list throws IndexOutOfBoundsException, and a null list throws NullPointerException
	 * when a record of that type is reached.
	 */
	private ArrayList<Effect> getScript(ArrayList<SparseArray<Object>> script, ArrayList<WordCard> wordcard, ArrayList<SubTitle> subtitle, ArrayList<Sticker> sticker, ArrayList<Border> border,
			ArrayList<Slogan> slogan)
	{
		ArrayList<Effect> mScripts = new ArrayList<>();

		int SubTitleCount = 0;
		int StickerCount = 0;
		int BorderCount = 0;
		int SloganCount = 0;

		for(int i = 0; i < script.size(); i++)
		{
			// Key 0 must hold an Integer; if the key is absent, unboxing null throws
			// NullPointerException.
			int mType = (Integer) script.get(i).get(0);

			switch(mType)
			{
				case 0:
					mScripts.add(StringEffect(script.get(i), wordcard));
					break;
				case 1:
					mScripts.add(BasicEffect(script.get(i)));
					break;
				case 2:
					mScripts.add(FilterEffect(script.get(i)));
					break;
				case 3:
					mScripts.add(SloganEffect(script.get(i), slogan.get(SloganCount)));
					SloganCount++;
					break;
				case 4:
					mScripts.add(GroundingEffect(script.get(i)));
					break;
				case 5:
					mScripts.add(SubTitleEffect(script.get(i), subtitle.get(SubTitleCount)));
					SubTitleCount++;
					break;
				case 6:
					mScripts.add(StickerEffect(script.get(i), sticker.get(StickerCount)));
					StickerCount++;
					break;
				case 7:
					mScripts.add(BorderEffect(script.get(i), border.get(BorderCount)));
					BorderCount++;
					break;
			}
		}

		return mScripts;
	}

	/**
	 * Builds a new list from each element's clone(); an empty list gives an empty list. The three
	 * methods below work the same way.
	 */
	private ArrayList<Border> BorderClone(ArrayList<Border> mOrigBorder)
	{
		ArrayList<Border> mBorder = new ArrayList<Border>();

		for(int i = 0; i < mOrigBorder.size(); i++)
		{
			mBorder.add(mOrigBorder.get(i).clone());
		}

		return mBorder;
	}
	
	private ArrayList<Sticker> StickerClone(ArrayList<Sticker> mOrigSticker)
	{
		ArrayList<Sticker> mSticker = new ArrayList<Sticker>();

		for(int i = 0; i < mOrigSticker.size(); i++)
		{
			mSticker.add(mOrigSticker.get(i).clone());
		}

		return mSticker;
	}
	
	private ArrayList<SubTitle> SubTitleClone(ArrayList<SubTitle> mOrigSubTitle)
	{
		ArrayList<SubTitle> mSubTitle = new ArrayList<SubTitle>();

		for(int i = 0; i < mOrigSubTitle.size(); i++)
		{
			mSubTitle.add(mOrigSubTitle.get(i).clone());
		}

		return mSubTitle;
	}
	
	private ArrayList<WordCard> WordCardClone(ArrayList<WordCard> mOrigWordCard)
	{
		ArrayList<WordCard> mWordCard = new ArrayList<WordCard>();

		for(int i = 0; i < mOrigWordCard.size(); i++)
		{
			mWordCard.add(mOrigWordCard.get(i).clone());
		}

		return mWordCard;
	}
	
	/**
	 * Counts slides, not effects: each slide may hold many effect records.
	 */
	public int getSlideEffectCount()
	{
		return mSlideScript.size();
	}

	/**
	 * An index at or past the end gives an empty list, but a negative index passes the size check
	 * and makes get throw.
	 */
	public ArrayList<Effect> getSlideEffect(int index)
	{
		ArrayList<Effect> mEffect = new ArrayList<>();

		if(mSlideScript.size() > index)
		{
			// No asset lists are passed, so slide records may use only types 0, 1, 2 and 4, and
			// type 0 receives a null word card list.
			mEffect = getScript(mSlideScript.get(index), null, null, null, null, null);
		}

		return mEffect;
	}

	public ArrayList<Effect> InitialSlogan()
	{
		// Clones are made on each call, so every call builds its effects on separate copies of the
		// word cards, subtitles, stickers and borders; the slogan list itself is passed as stored.
		return getScript(mSloganScript, WordCardClone(mSloganWordCard), SubTitleClone(mSloganSubTitle), StickerClone(mSloganSticker), BorderClone(mSloganBorder), mSloganInfo);
	}

	public long getSlideId()
	{
		return mSlideId;
	}

	/**
	 * Lookup order for the localized name is the full locale string, then the bare language, then
	 * language_country, then the fa_IR resource table, and finally the stored name. For example,
	 * with a default locale of zh_HK_#Hans the keys tried are zh_HK_#Hans, zh and then zh_HK.
	 */
	public String getSlideName(boolean IsEncode)
	{
		String mSlideName;
		
		Locale mLocale = Locale.getDefault();
		
		if(IsEncode)
		{
			mSlideName = this.mSlideName;
		}
		else
		{
			String localeName = mLocale.toString();
			// Leaves out any script or variant part, so a zh_HK_#Hans locale becomes zh_HK and a
			// locale with no country such as en becomes en_.
			String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
			
			// When mMulti is null, all three map branches are skipped.
			if((mMulti != null) && mMulti.containsKey(mLocale.toString()))
			{
				mSlideName = mMulti.get(mLocale.toString());
			}
			else if((mMulti != null) && mMulti.containsKey(mLocale.getLanguage().toString()))
			{
				mSlideName = mMulti.get(mLocale.getLanguage().toString());
			}
			else if((mMulti != null) && mMulti.containsKey(locale))
			{
				// Simplified Han script maps to zh_CN
				String df = Locale.getDefault().toString();
				// For example, zh_HK_#Hans splits into zh, HK and #Hans. Removing #Han leaves s,
				// so the key becomes zh_CN when that key is also in the map.
				String[] sa = df.split("_|-");
				// Only a part that contains #Han is examined, and only when it reduces to s does
				// the key switch to zh_CN; #Hant reduces to t, so the key stays zh_HK.
				for(String s:sa){
					if (s.contains("#Han")){
						s=s.replace("#Han","");
						if (s.equalsIgnoreCase("s") && mMulti.containsKey("zh_CN"))
							locale = "zh_CN";
					}
				}
				mSlideName = mMulti.get(locale);
				
			}
			else if(localeName.equals("fa_IR")) {
				mSlideName = getFA_IRString(this.mSlideName);
			}
			else {
				mSlideName = this.mSlideName;
			}
		}
		return mSlideName;
	}

	/**
	 * Maps the known English theme names to string resources; switching on a null name throws
	 * NullPointerException. The default returns the field, which in the call from getSlideName is
	 * the same value as the argument.
	 */
	protected String getFA_IRString(String slideName) {
		String slideNameFaIR;

		switch (slideName) {
			case "Motivational":
				slideNameFaIR = mActivity.getString(R.string.motivational);
				break;
			case "Groovy 1":
				slideNameFaIR = mActivity.getString(R.string.groovy_1);
				break;
			case "Comedy":
				slideNameFaIR = mActivity.getString(R.string.comedy);
				break;
			case "Sentimental":
				slideNameFaIR = mActivity.getString(R.string.sentimental);
				break;
			case "Groovy":
				slideNameFaIR = mActivity.getString(R.string.groovy);
				break;
			case "Romance 1":
				slideNameFaIR = mActivity.getString(R.string.romance_1_Slideshow);
				break;
			case "Brightness":
				slideNameFaIR = mActivity.getString(R.string.brightness);
				break;
			case "Brisk":
				slideNameFaIR = mActivity.getString(R.string.brisk);
				break;
			case "Joyful":
				slideNameFaIR = mActivity.getString(R.string.joyful);
				break;
			case "Tender":
				slideNameFaIR = mActivity.getString(R.string.tender);
				break;
			case "Young":
				slideNameFaIR = mActivity.getString(R.string.young);
				break;
			default:
				slideNameFaIR = mSlideName;
		}
		return slideNameFaIR;
	}
	
	/**
	 * Null until setMusicPath is called.
	 */
	public String getMusicPath()
	{
		return mMusicPath;
	}

	public int getMusicId()
	{
		return mMusicID;
	}
}
