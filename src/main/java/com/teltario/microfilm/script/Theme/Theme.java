/*
 * Holds one theme's settings and three effect scripts (main, slogan and boundary), and turns each
 * script into a list of Effect objects on demand. Each script is a list of integer-keyed
 * SparseArray entries. The Initial* methods copy the matching WordCard, SubTitle, Sticker and
 * Border lists and pass them, with a script, to getScript. getScript reads each entry's type and
 * hands the entry's slots to the matching EffectLib builder. getThemeName picks a display name
 * from the per-locale map and falls back to the stored name.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;
import android.util.SparseArray;

import com.teltario.microfilm.R;
import com.teltario.microfilm.script.BasicScript;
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

/**
 * Many setters below write fields inherited from BasicScript rather than fields declared here:
 * mThemeRatio, mCanMix, mIsInstagram, mIsSubTheme, mCategory, mThemeIcon, mBGColor, and the blend
 * and logo fields.
 */
public class Theme extends BasicScript {
  private long mThemeId;
  private String mThemeName;
  private int mThemeFrame;
  /**
   * Stays -1 until setMusicID is called, and getMusicId returns it unchanged.
   */
  private int mMusicID = -1;
  private String mMusicPath;
  private String mMusicPatternPath;
  /**
   * getThemeName looks this map up by the full locale string, then by the bare language code, then
   * by language_country. When it is null, every lookup is skipped and the stored name is used.
   */
  private HashMap<String, String> mMulti; // Theme names keyed by locale

  /**
   * These three are only written, by setBGColor; the copy that reaches the base class is the
   * mBGColor array.
   */
  private float mRed;
  private float mGreen;
  private float mBlue;

  /**
   * Each entry describes one effect. Key 0 holds an Integer type from 0 to 7, read by getScript,
   * and the other integer keys hold that effect's parameters.
   */
  private ArrayList<SparseArray<Object>> mThemeScript = new ArrayList<SparseArray<Object>>();
  private ArrayList<SparseArray<Object>> mBoundaryScript =
      new ArrayList<SparseArray<Object>>();
  private ArrayList<SparseArray<Object>> mSloganScript =
      new ArrayList<SparseArray<Object>>();

  private ArrayList<WordCard> mThemeWordCard = new ArrayList<WordCard>();
  private ArrayList<SubTitle> mThemeSubTitle = new ArrayList<SubTitle>();
  private ArrayList<Border> mThemeBorder = new ArrayList<Border>();
  private ArrayList<Sticker> mThemeSticker = new ArrayList<Sticker>();

  private ArrayList<WordCard> mBoundaryWordCard = new ArrayList<WordCard>();
  private ArrayList<SubTitle> mBoundarySubTitle = new ArrayList<SubTitle>();
  private ArrayList<Border> mBoundaryBorder = new ArrayList<Border>();
  private ArrayList<Sticker> mBoundarySticker = new ArrayList<Sticker>();

  /**
   * Used only by InitialSlogan, which copies each of these lists before passing it to getScript.
   */
  private ArrayList<WordCard> mSloganWordCard = new ArrayList<WordCard>();
  private ArrayList<SubTitle> mSloganSubTitle = new ArrayList<SubTitle>();
  private ArrayList<Border> mSloganBorder = new ArrayList<Border>();
  private ArrayList<Sticker> mSloganSticker = new ArrayList<Sticker>();
  /**
   * Passed to getScript without copying, unlike the other slogan lists, so EffectLib.Slogan
   * receives the stored Slogan objects themselves.
   */
  private ArrayList<Slogan> mSloganInfo = new ArrayList<Slogan>();

  public Theme(Activity activity) {
    super(activity);
    // Inherited flag, set to true for every Theme.
    mIsContent = true;
  }

  public void setThemeId(long Id) {
    mThemeId = Id;
  }

  public void setThemeName(String name) {
    mThemeName = name;
  }

  public void setThemeImage(String Path) {
    // Writes into the inherited mThemeIcon object, which must already exist when this runs, or the
    // call throws NullPointerException.
    mThemeIcon.ThumbNailPath = Path;
  }

  public void setThemeFrame(int frame) {
    mThemeFrame = frame;
  }

  @Override
  public void setThemeRatio(int ratio) {
    mThemeRatio = ratio;
  }

  public void setCanMix(boolean mix) {
    mCanMix = mix;
  }

  public void setIsInstagram(boolean instagram) {
    mIsInstagram = instagram;
  }

  public void setIsSubTheme(boolean subtheme) {
    mIsSubTheme = subtheme;
  }

  public void setMulti(HashMap<String, String> mMap) {
    mMulti = mMap;
  }

  public void setCategory(int category) {
    mCategory = category;
  }

  public void setMusicPath(String path) {
    mMusicPath = path;
  }

  public void setMusicPatternPath(String path) {
    mMusicPatternPath = path;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes the caller makes show up here.
   * The setters for the other item lists and scripts below behave the same way.
   */
  public void setSticker(ArrayList<Sticker> sticker) {
    mThemeSticker = sticker;
  }

  public void setBorder(ArrayList<Border> border) {
    mThemeBorder = border;
  }

  public void setWordCard(ArrayList<WordCard> wordcard) {
    mThemeWordCard = wordcard;
  }

  public void setSubTitle(ArrayList<SubTitle> subtitle) {
    mThemeSubTitle = subtitle;
  }

  public void setBoundaryWordCard(ArrayList<WordCard> wordcard) {
    mBoundaryWordCard = wordcard;
  }

  public void setBoundarySubTitle(ArrayList<SubTitle> subtitle) {
    mBoundarySubTitle = subtitle;
  }

  public void setBoundarySticker(ArrayList<Sticker> sticker) {
    mBoundarySticker = sticker;
  }

  public void setBoundaryBorder(ArrayList<Border> border) {
    mBoundaryBorder = border;
  }

  public void setMusicID(int Id) {
    mMusicID = Id;
  }

  public void setSloganWordCard(ArrayList<WordCard> wordcard) {
    mSloganWordCard = wordcard;
  }

  public void setSloganSubTitle(ArrayList<SubTitle> subtitle) {
    mSloganSubTitle = subtitle;
  }

  public void setSloganSticker(ArrayList<Sticker> sticker) {
    mSloganSticker = sticker;
  }

  public void setSloganBorder(ArrayList<Border> border) {
    mSloganBorder = border;
  }

  public void setSloganInfo(ArrayList<Slogan> slogan) {
    mSloganInfo = slogan;
  }

  public void setBGColor(float Red, float Green, float Blue) {
    mRed = Red;
    mGreen = Green;
    mBlue = Blue;
    // Builds a new array on each call, so an array read from mBGColor earlier keeps the old
    // values.
    mBGColor = new float[] { mRed, mGreen, mBlue };
  }

  public void setBlendColorA(int Red, int Green, int Blue) {
    mBlendColorA = new int[] { Red, Green, Blue };
  }

  public void setBlendColorB(int Red, int Green, int Blue) {
    mBlendColorB = new int[] { Red, Green, Blue };
  }

  public void setBlendPath(String path) {
    mBlendPath = path;
  }

  public void setBlendModeType(int type) {
    mBlendModeType = type;
  }

  public void setBlendColorType(int type) {
    mBlendColorType = type;
  }

  public void setBlendDrawType(int type) {
    mBlendDrawType = type;
  }

  public void setLogoSet(int set) {
    mLogoSet = set;
  }

  public void setLogoColor(int color) {
    mLogoColor = color;
  }

  /**
   * Entries are not checked here; a missing or non-Integer key 0 only fails later, inside
   * getScript.
   */
  public void setScript(ArrayList<SparseArray<Object>> script) {
    mThemeScript = script;
  }

  public void setSloganScript(ArrayList<SparseArray<Object>> script) {
    mSloganScript = script;
  }

  public void setBoundaryScript(ArrayList<SparseArray<Object>> script) {
    mBoundaryScript = script;
  }

  /**
   * Reads the keys EffectLib.String takes, in that method's argument order, which is not
   * ascending: 22 and 23 come before 18 to 21, and 7 comes near the end. A missing key passes
   * null, and a value of another type throws ClassCastException. The whole word-card list is
   * passed, so every type-0 entry in one script receives the same list.
   */
  private Effect StringEffect(
      SparseArray<Object> mSparse,
      ArrayList<WordCard> mWordCard) {
    return EffectLib.String(
        (int[])mSparse.get((Integer)1),
        (Integer)mSparse.get((Integer)2),
        (int[])mSparse.get((Integer)4),
        (Integer)mSparse.get((Integer)5),
        mWordCard,
        (boolean[])mSparse.get((Integer)6),
        (int[])mSparse.get((Integer)8),
        (Integer)mSparse.get((Integer)9),
        (Integer)mSparse.get((Integer)10),
        (float[])mSparse.get((Integer)12),
        (float[])mSparse.get((Integer)13),
        (float[])mSparse.get((Integer)14),
        (float[])mSparse.get((Integer)15),
        (float[])mSparse.get((Integer)22),
        (float[])mSparse.get((Integer)23),
        (float[])mSparse.get((Integer)18),
        (float[])mSparse.get((Integer)19),
        (float[])mSparse.get((Integer)20),
        (float[])mSparse.get((Integer)21),
        (Float)mSparse.get((Integer)24),
        (Float)mSparse.get((Integer)25),
        (int[])mSparse.get((Integer)26),
        (Boolean)mSparse.get((Integer)30),
        (Boolean)mSparse.get((Integer)34),
        (int[])mSparse.get((Integer)27),
        (float[][])mSparse.get((Integer)35),
        (float[][])mSparse.get((Integer)36),
        (boolean[])mSparse.get((Integer)7),
        (float[][])mSparse.get((Integer)32));
  }

  /**
   * Same pattern as StringEffect but without word cards. It also reads keys 11, 16 and 29, which
   * StringEffect does not, and it skips keys 5, 30 and 34.
   */
  private Effect BasicEffect(SparseArray<Object> mSparse) {
    return EffectLib.Basic(
        (int[])mSparse.get((Integer)1),
        (Integer)mSparse.get((Integer)2),
        (int[])mSparse.get((Integer)4),
        (boolean[])mSparse.get((Integer)6),
        (int[])mSparse.get((Integer)8),
        (Integer)mSparse.get((Integer)9),
        (Integer)mSparse.get((Integer)10),
        (Boolean)mSparse.get((Integer)11),
        (float[])mSparse.get((Integer)12),
        (float[])mSparse.get((Integer)13),
        (float[])mSparse.get((Integer)14),
        (float[])mSparse.get((Integer)15),
        (float[])mSparse.get((Integer)22),
        (float[])mSparse.get((Integer)23),
        (float[])mSparse.get((Integer)18),
        (float[])mSparse.get((Integer)19),
        (float[])mSparse.get((Integer)20),
        (float[])mSparse.get((Integer)21),
        (Float)mSparse.get((Integer)24),
        (Float)mSparse.get((Integer)25),
        (float[][])mSparse.get((Integer)16),
        (int[])mSparse.get((Integer)26),
        (int[])mSparse.get((Integer)29),
        (int[])mSparse.get((Integer)27),
        (float[][])mSparse.get((Integer)35),
        (float[][])mSparse.get((Integer)36),
        (boolean[])mSparse.get((Integer)7),
        (float[][])mSparse.get((Integer)32)
        );
  }

  /**
   * The only builder here that reads key 31. It takes none of keys 6, 7, 9, 10, 24, 25 or 32.
   */
  private Effect FilterEffect(SparseArray<Object> mSparse) {
    return EffectLib.Filter(
        (int[])mSparse.get((Integer)1),
        (Integer)mSparse.get((Integer)2),
        (int[])mSparse.get((Integer)4),
        (int[])mSparse.get((Integer)8),
        (float[])mSparse.get((Integer)12),
        (float[])mSparse.get((Integer)13),
        (float[])mSparse.get((Integer)14),
        (float[])mSparse.get((Integer)15),
        (float[])mSparse.get((Integer)22),
        (float[])mSparse.get((Integer)23),
        (float[])mSparse.get((Integer)18),
        (float[])mSparse.get((Integer)19),
        (float[])mSparse.get((Integer)20),
        (float[])mSparse.get((Integer)21),
        (int[])mSparse.get((Integer)26),
        (int[])mSparse.get((Integer)27),
        (float[][])mSparse.get((Integer)35),
        (float[][])mSparse.get((Integer)36),
        (float[][])mSparse.get((Integer)31),
        (Boolean)mSparse.get((Integer)34));
  }

  /**
   * Reads key 37 in the position where the other builders read key 4. It passes keys 18 to 21
   * ahead of 22 and 23, the reverse of the order used by the other builders.
   */
  private Effect GroundingEffect(SparseArray<Object> mSparse) {
    return EffectLib.Grounding(
        (int[])mSparse.get((Integer)1),
        (Integer)mSparse.get((Integer)2),
        (Boolean)mSparse.get((Integer)37),
        (int[])mSparse.get((Integer)8),
        (float[])mSparse.get((Integer)12),
        (float[])mSparse.get((Integer)13),
        (float[])mSparse.get((Integer)14),
        (float[])mSparse.get((Integer)15),
        (float[])mSparse.get((Integer)18),
        (float[])mSparse.get((Integer)19),
        (float[])mSparse.get((Integer)20),
        (float[])mSparse.get((Integer)21),
        (float[])mSparse.get((Integer)22),
        (float[])mSparse.get((Integer)23),
        (Float)mSparse.get((Integer)24),
        (Float)mSparse.get((Integer)25),
        (int[])mSparse.get((Integer)27),
        (float[][])mSparse.get((Integer)35),
        (float[][])mSparse.get((Integer)36),
        (float[][])mSparse.get((Integer)32));
  }

  /**
   * The four item builders read only key 2 from the entry; everything else comes from the item
   * that getScript pairs with the entry.
   */
  private Effect SubTitleEffect(SparseArray<Object> mSparse,
      SubTitle mSubTitle) {
    return EffectLib.SubTitle((Integer)mSparse.get((Integer)2), mSubTitle);
  }

  private Effect StickerEffect(SparseArray<Object> mSparse, Sticker mSticker) {
    return EffectLib.Sticker((Integer)mSparse.get((Integer)2), mSticker);
  }

  private Effect BorderEffect(SparseArray<Object> mSparse, Border mBorder) {
    return EffectLib.Border((Integer)mSparse.get((Integer)2), mBorder);
  }

  private Effect SloganEffect(SparseArray<Object> mSparse, Slogan mSlogan) {
    return EffectLib.Slogan((Integer)mSparse.get((Integer)2), mSlogan);
  }

  private ArrayList<Effect> getScript(ArrayList<SparseArray<Object>> script,
      ArrayList<WordCard> wordcard, ArrayList<SubTitle> subtitle,
      ArrayList<Sticker> sticker, ArrayList<Border> border,
      ArrayList<Slogan> slogan) {
    ArrayList<Effect> mScripts = new ArrayList<Effect>();

    // Keeps one cursor per item list. Each type 3, 5, 6 or 7 entry takes the item at its cursor
    // and advances it, so the n-th sticker entry gets sticker.get(n-1). Example: types [6, 1, 6]
    // use sticker 0, then build a basic effect, then use sticker 1. More such entries than items
    // throws IndexOutOfBoundsException, and extra items are left unused.
    int SubTitleCount = 0;
    int StickerCount = 0;
    int BorderCount = 0;
    int SloganCount = 0;
    for (int i = 0; i < script.size(); i++) {
      // Unboxes the type, so key 0 must hold an Integer; an absent key throws NullPointerException
      // here.
      int mType = (Integer)script.get(i).get((Integer)0);

      // Types outside 0 to 7 match no case and add nothing, so the result can be shorter than the
      // script.
      switch (mType) {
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
   * Returns a new list holding each element's clone(), in the same order. Adding to or removing
   * from the result leaves the stored list untouched. A null list throws NullPointerException at
   * size(). The three helpers below follow the same pattern.
   */
  private ArrayList<Border> BorderClone(ArrayList<Border> mOrigBorder) {
    ArrayList<Border> mBorder = new ArrayList<Border>();

    for (int i = 0; i < mOrigBorder.size(); i++) {
      mBorder.add(mOrigBorder.get(i).clone());
    }

    return mBorder;
  }

  private ArrayList<Sticker> StickerClone(ArrayList<Sticker> mOrigSticker) {
    ArrayList<Sticker> mSticker = new ArrayList<Sticker>();

    for (int i = 0; i < mOrigSticker.size(); i++) {
      mSticker.add(mOrigSticker.get(i).clone());
    }

    return mSticker;
  }

  private ArrayList<SubTitle> SubTitleClone(ArrayList<SubTitle> mOrigSubTitle) {
    ArrayList<SubTitle> mSubTitle = new ArrayList<SubTitle>();

    for (int i = 0; i < mOrigSubTitle.size(); i++) {
      mSubTitle.add(mOrigSubTitle.get(i).clone());
    }

    return mSubTitle;
  }

  private ArrayList<WordCard> WordCardClone(ArrayList<WordCard> mOrigWordCard) {
    ArrayList<WordCard> mWordCard = new ArrayList<WordCard>();

    for (int i = 0; i < mOrigWordCard.size(); i++) {
      mWordCard.add(mOrigWordCard.get(i).clone());
    }

    return mWordCard;
  }

  @Override
  public ArrayList<Border> InitialBorder() {
    // Each call builds a new list from the stored theme items.
    return BorderClone(mThemeBorder);
  }

  @Override
  public ArrayList<Sticker> InitialSticker() {
    return StickerClone(mThemeSticker);
  }

  @Override
  public ArrayList<SubTitle> InitialSubTitle() {
    return SubTitleClone(mThemeSubTitle);
  }

  @Override
  public ArrayList<WordCard> InitialWordCard() {
    return WordCardClone(mThemeWordCard);
  }

  @Override
  public ArrayList<Effect> InitialScript() {
    // Word cards are copied through InitialWordCard, so each call gets its own list. The subtitle,
    // sticker, border and slogan arguments are null, so this script must hold only types 0, 1, 2
    // and 4.
    return getScript(mThemeScript, InitialWordCard(), null, null, null, null);
  }

  @Override
  public ArrayList<Effect> InitialSlogan() {
    // The only script given all five item lists, so the only one that can use type 3 entries.
    return getScript(mSloganScript, WordCardClone(mSloganWordCard),
        SubTitleClone(mSloganSubTitle), StickerClone(mSloganSticker),
        BorderClone(mSloganBorder), mSloganInfo);
  }

  @Override
  public ArrayList<Effect> InitialBoundary() {
    // slogan is null here, so a boundary script may use types 5, 6 and 7 but not type 3.
    return getScript(mBoundaryScript, WordCardClone(mBoundaryWordCard),
        SubTitleClone(mBoundarySubTitle), StickerClone(mBoundarySticker),
        BorderClone(mBoundaryBorder), null);
  }

  @Override
  public long getThemeId() {
    return mThemeId;
  }

  @Override
  public String getThemeName(boolean IsEncode) {
    // This local shadows the field; the stored name is reached through this.mThemeName.
    String mThemeName = "";
    Locale mLocale = Locale.getDefault();

    // When IsEncode is true, the stored name is returned as is and locale and fa_IR handling are
    // skipped.
    if (IsEncode) {
      mThemeName = this.mThemeName;
    } else {
      // localeName comes from Locale.toString(), which can carry script or extension parts, while
      // locale is built from language and country only. For a plain locale such as en_US the two
      // are equal, so the third branch finds a match only when toString has extra parts.
      String localeName = mLocale.toString();
      String locale = Locale.getDefault().getLanguage() + "_"
          + Locale.getDefault().getCountry();

      // Example: with a default locale of en_GB and map keys {en, fr}, the first check misses
      // en_GB and the second returns the en entry.
      if ((mMulti != null) && (mMulti.containsKey(mLocale.toString()))) {
        mThemeName = mMulti.get(mLocale.toString());
      } else if ((mMulti != null)
          && (mMulti.containsKey(mLocale.getLanguage().toString()))) {
        mThemeName = mMulti.get(mLocale.getLanguage().toString());

      } else if ((mMulti != null) && (mMulti.containsKey(locale))) {
        // For "zh_HK_#Hans" the split gives "zh", "HK", "#Hans". "#Hans" minus "#Han" leaves "s",
        // so the lookup is redirected to "zh_CN" when the map has that key.
        String[] localeArray = Locale.getDefault().toString().split("_|-");
        // Reached only when the map holds the language_country key, such as zh_HK, so the zh_CN
        // redirect needs both keys to be present. The split is on underscore or hyphen.
        for (String mLocaleSplit : localeArray) {
          if ((mLocaleSplit.contains("#Han"))
              && (mLocaleSplit.replace("#Han", "").equalsIgnoreCase("s"))
              && (mMulti.containsKey("zh_CN"))) {
            locale = "zh_CN";
          }
        }

        // Reads zh_CN if the redirect matched; otherwise reads the language_country key confirmed
        // by the branch test.
        mThemeName = mMulti.get(locale);
      } else {
        // With no map match, only the exact fa_IR locale string gets a resource translation; any
        // other locale keeps the stored name.
        if (localeName.equals("fa_IR")) {
          mThemeName = getFA_IRString(this.mThemeName);
        } else {
          mThemeName = this.mThemeName;
        }
      }
    }
    return mThemeName;
  }

  // Maps a built-in theme name to its fa_IR string resource
  protected String getFA_IRString(String themeName) {
    // The default comes from the field, not the parameter; the only caller passes the field, so
    // the two agree. A name not listed falls through unchanged. A null name throws
    // NullPointerException at the switch on String.
    String themeNameFaIR = mThemeName;
    switch (themeName) {
      case "City":
        themeNameFaIR = mActivity.getString(R.string.city);
        break;
      case "Carnival 1":
        themeNameFaIR = mActivity.getString(R.string.carnival_1);
        break;
      case "Friends":
        themeNameFaIR = mActivity.getString(R.string.friends);
        break;
      case "Friends 1":
        themeNameFaIR = mActivity.getString(R.string.friend_1);
        break;
      case "Romance 1":
        themeNameFaIR = mActivity.getString(R.string.romance_1);
        break;
      case "Birthday":
        themeNameFaIR = mActivity.getString(R.string.birthday_1);
        break;
      case "Dear Mom":
        themeNameFaIR = mActivity.getString(R.string.dear_mom);
        break;
      case "For Mom":
        themeNameFaIR = mActivity.getString(R.string.for_mom);
        break;
      case "Family":
        themeNameFaIR = mActivity.getString(R.string.family);
        break;
      case "For Dad":
        themeNameFaIR = mActivity.getString(R.string.for_dad);
        break;
      case "Kids 1":
        themeNameFaIR = mActivity.getString(R.string.kids_1);
        break;
      case "Carnival":
        themeNameFaIR = mActivity.getString(R.string.carnival);
        break;
      case "Graduation":
        themeNameFaIR = mActivity.getString(R.string.graduation);
        break;
      case "Wedding":
        themeNameFaIR = mActivity.getString(R.string.wedding);
        break;
      case "Halloween":
        themeNameFaIR = mActivity.getString(R.string.halloween);
        break;
      case "Xmas":
        themeNameFaIR = mActivity.getString(R.string.xmas);
        break;
      case "Xmas 1":
        themeNameFaIR = mActivity.getString(R.string.xmas_1);
        break;
      case "Xmas 2":
        themeNameFaIR = mActivity.getString(R.string.xmas_2);
        break;
      case "Xmas 3 (Zenny)":
        themeNameFaIR = mActivity.getString(R.string.xmas_3_zenny);
        break;
      case "New Year":
        themeNameFaIR = mActivity.getString(R.string.new_year);
        break;
      case "New Year 1":
        themeNameFaIR = mActivity.getString(R.string.new_year_1);
        break;
      case "New Year 2":
        themeNameFaIR = mActivity.getString(R.string.new_year_2);
        break;
      case "Sports":
        themeNameFaIR = mActivity.getString(R.string.sports);
        break;
      case "Sports 1":
        themeNameFaIR = mActivity.getString(R.string.sports1);
        break;
      case "Country":
        themeNameFaIR = mActivity.getString(R.string.country);
        break;
      case "Tracks":
        themeNameFaIR = mActivity.getString(R.string.tracks);
        break;
      case "Thanks":
        themeNameFaIR = mActivity.getString(R.string.thanks);
        break;
      case "BD-Aries":
        themeNameFaIR = mActivity.getString(R.string.bd_aries);
        break;
      case "BD-Taurus":
        themeNameFaIR = mActivity.getString(R.string.bd_taurus);
        break;
      case "BD-Gemini":
        themeNameFaIR = mActivity.getString(R.string.bd_gemini);
        break;
      case "BD-Cancer":
        themeNameFaIR = mActivity.getString(R.string.bd_cancer);
        break;
      case "BD-Leo":
        themeNameFaIR = mActivity.getString(R.string.bd_leo);
        break;
      case "BD-Virgo":
        themeNameFaIR = mActivity.getString(R.string.bd_virgo);
        break;
      case "BD-Libra":
        themeNameFaIR = mActivity.getString(R.string.bd_libra);
        break;
      case "BD-Scorpio":
        themeNameFaIR = mActivity.getString(R.string.bd_scorpio);
        break;
      case "BD-Sagittarius":
        themeNameFaIR = mActivity.getString(R.string.bd_sagittarius);
        break;
      case "BD-Capricorn":
        themeNameFaIR = mActivity.getString(R.string.bd_capricorn);
        break;
      case "BD-Aquarius":
        themeNameFaIR = mActivity.getString(R.string.bd_aquarius);
        break;
      case "BD-Pisces":
        themeNameFaIR = mActivity.getString(R.string.bd_pisces);
        break;
    }
    return themeNameFaIR;
  }

  @Override
  public int getThemeFrame() {
    return mThemeFrame;
  }

  /**
   * These getters return the stored lists themselves, not copies. Changes made through them alter
   * what later Initial* calls copy.
   */
  public ArrayList<SubTitle> getSloganSubTitle() {
    return mSloganSubTitle;
  }

  public ArrayList<SubTitle> getSubTitle() {
    return mThemeSubTitle;
  }

  public ArrayList<WordCard> getWordCard() {
    return mThemeWordCard;
  }

  public ArrayList<WordCard> getSloganWordCard() {
    return mSloganWordCard;
  }

  public String getMusicPath() {
    return mMusicPath;
  }

  public String getMusicPattern() {
    return mMusicPatternPath;
  }

  @Override
  public int getMusicId() {
    return mMusicID;
  }
}
