/*
 * Merges several theme scripts into one ordered effect list. setScript stores the chosen scripts
 * and takes blend settings from them: the first script's settings when there is one script or all
 * scripts share a theme id, and fixed defaults otherwise. InitialMuxScript then walks the scripts
 * in order. It puts a Grounding background ahead of each theme's effects, joins consecutive themes
 * with a 1000 ms Filter, and closes each theme with a boundary or, for the last one, its slogan.
 * Along the way it records per-theme music ids, paths and total times plus a ThemeListData
 * snapshot. UpdateMixThemeBoundary and SaveMixThemeData rebuild from those snapshots and set
 * IsUseSaveData, so the next InitialTheme uses the prebuilt list once.
 */
package com.teltario.microfilm.script.Theme;

import android.app.Activity;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.script.BasicScript;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.MusicManager;

import java.util.ArrayList;

public class MuxTheme extends BasicScript {
    private static String TAG = "MuxTheme";
    /**
     * Fixed id reported by getThemeId for the mixed theme; it differs from GetMore's id.
     */
    private long mThemeId = 9999999999999L;
    private float mRed = 255.0f;
    private float mGreen = 255.0f;
    private float mBlue = 255.0f;
    /**
     * Default blend colours; the constructor and setBlendMode(null) both install them.
     */
    private int[] mLeft = new int[] { 168, 129, 91 };
    private int[] mRight = new int[] { 168, 129, 91 };

    /**
     * One snapshot per script position, refilled by every InitialMuxScript run and read by
     * getSaveMixThemeData and getThemeIDList.
     */
    private ArrayList<ThemeListData> mSaveThemeListData = new ArrayList<ThemeListData>();
    /**
     * Effect list prebuilt by UpdateMixThemeBoundary or SaveMixThemeData; InitialTheme consumes it
     * only while IsUseSaveData is set.
     */
    private ArrayList<Effect> mSaveEffect = new ArrayList<Effect>();

    //Global Value
    private ArrayList<Script> mthemeScriptList = new ArrayList<Script>();
    /**
     * The three music lists are parallel to mthemeScriptList: entry i belongs to script i after
     * InitialMuxScript.
     */
    private ArrayList<Integer> mMusicTotalTimeList = new ArrayList<Integer>();
    private ArrayList<Integer> mMusicIDList = new ArrayList<Integer>();
    private ArrayList<String> mMusicPathList = new ArrayList<String>();
    /**
     * Starts at -1. Until setAverageSleepTime is called, any sleep time of 0 or more takes the "2
     * or 3" branch of getBoundaryType.
     */
    private int mAverageSleepTime = -1;
    /**
     * Set by the two rebuild methods; InitialTheme clears it after using mSaveEffect once.
     * InitialMuxScript reuses saved effects only while it is true.
     */
    private boolean IsUseSaveData = false;
    /**
     * True only when more than one script is set and all share a theme id; it selects the zeroed
     * Grounding variant.
     */
    private boolean IsSameThemes = false;

    public MuxTheme(Activity activity) {
        super(activity);
        mBGColor = new float[]{mRed, mGreen, mBlue};
        mBlendColorA = mLeft;
        mBlendColorB = mRight;
        // Same values as the null branch of setBlendMode.
        mBlendModeType = 2;
        mBlendColorType = 1;
        mBlendDrawType = 1;
        mCanMix = false;

        mThemeIcon.IsResources = true;
        mThemeIcon.ThumbNailResources = R.drawable.asus_micromovie_theme_00;
    }

    public void setAverageSleepTime(int AverageSleepTime){
        mAverageSleepTime = AverageSleepTime;
    }

    /**
     * A null or empty list only logs, leaving the script list empty and the blend settings
     * unchanged. IsSameThemes is reset first, so a single script leaves it false.
     */
    public void setScript(ArrayList<Script> mScriptList){
        mthemeScriptList.clear();

        IsSameThemes = false;

        if(mScriptList == null){
            Log.e(TAG, "ScriptList = null");
        }else if(mScriptList.size()==0){
            Log.e(TAG, "ScriptList Size = 0");
        }else if(mScriptList.size() > 0){
            mthemeScriptList.addAll(mScriptList);

            // The loop starts at index 0, which just compares the first id with itself. Ids
            // [5,5,7] break at index 2, so IsSame is false and the defaults are used.
            if(mthemeScriptList.size() != 1){
                boolean IsSame = true;
                long themeId = mthemeScriptList.get(0).getThemeId();
                for(int i=0;i<mthemeScriptList.size();i++){
                    if(themeId != mthemeScriptList.get(i).getThemeId()){
                        IsSame =false;
                        break;
                    }
                }

                if(IsSame){
                    setBlendMode(mthemeScriptList.get(0));
                    IsSameThemes = IsSame;
                }else
                    setBlendMode(null);
            }else{
                setBlendMode(mthemeScriptList.get(0));
            }

        }
    }

    /**
     * Copies the background, blend resource, path, two blend colours and three blend type fields
     * from the script, or restores the constructor defaults when given null. Both branches end by
     * calling setBlendBitmap after every field is assigned.
     */
    private void setBlendMode(Script mScript){
        if(mScript != null){
            mBGColor = mScript.BGColor();

            mBlendResID = mScript.getBlendResID();
            mBlendPath = mScript.getBlendPath();

            // Entries 0 and 1 of getBlendColor are cast to int arrays; the list must hold at least
            // two.
            mBlendColorA = (int[]) mScript.getBlendColor().get(0);
            mBlendColorB = (int[]) mScript.getBlendColor().get(1);

            mBlendModeType =  mScript.getBlendModeType();
            mBlendColorType =  mScript.getBlendColorType();
            mBlendDrawType =  mScript.getBlendDrawType();

        }else{
            mBGColor = new float[]{mRed, mGreen, mBlue};
            mBlendResID = -1;
            mBlendPath = null;

            mBlendColorA = mLeft;
            mBlendColorB = mRight;

            mBlendModeType =  2;
            mBlendColorType =  1;
            mBlendDrawType = 1;
        }
        setBlendBitmap();
    }

    /**
     * Clears the music lists and snapshots, then for each script appends an optional Filter, a
     * Grounding, the theme body and its tail to a new list, which it returns. mSaveData is only
     * read, and only when IsUseSaveData is true and its size matches the script count.
     */
    public ArrayList<Effect> InitialMuxScript(ArrayList<ThemeListData> mSaveData){
        mMusicTotalTimeList.clear();
        mMusicIDList.clear();
        mMusicPathList.clear();
        mSaveThemeListData.clear();

        ArrayList<Effect> mMuxEffects = new ArrayList<Effect>();
        ArrayList<Effect> mOneThemeEffects = new ArrayList<Effect>();

        ArrayList<Effect> mTemp;

        for(int i=0;i<mthemeScriptList.size();i++){
            // Stays -1 unless this theme falls back to a generated boundary effect.
            int mBoundaryType = -1;

            // Saved effects are reused only for entries with a nonzero oldNum; entries
            // SaveMixThemeData creates for new themes have oldNum 0, so they are regenerated. The
            // clone copies the list but shares the Effect objects.
            if(IsUseSaveData && mSaveData != null && mSaveData.size() == mthemeScriptList.size() && mSaveData.get(i).oldNum !=0){
                mTemp = (ArrayList<Effect>) mSaveData.get(i).effects.clone();
            }else{
                mTemp = mthemeScriptList.get(i).getNonSloganTheme();
            }

            // Builds a colour transition between themes. mTemp must be non-empty, since its first
            // effect is read without a check.
            if(i>0){
                TransControl mTrans = mTemp.get(0).getTrans(0);

                int duration;
                float mFilterColor[] = new float[3];

                // For effect types 3 and 7, or type 1 with mask type 123, the colour comes from
                // the first transition's background. Otherwise this theme's BGColor is scaled from
                // 0–255 to 0–1.
                if(mTemp.get(0).getEffectType() == 3 || mTemp.get(0).getEffectType() == 7 || (mTemp.get(0).getEffectType() == 1 && mTrans.getMaskType() == 123)){
                    mFilterColor  = mTrans.getBackGroundColor();
                }else{
                    float[] mBGColor = mthemeScriptList.get(i).BGColor();
                    mFilterColor[0] = (float)mBGColor[0] / (float)255;
                    mFilterColor[1] = (float)mBGColor[1] / (float)255;
                    mFilterColor[2] = (float)mBGColor[2] / (float)255;
                }

                // The last effect already in the output gives up 1000 ms of sleep before the
                // Filter is appended, so a sleep of 4000 becomes 3000. The Filter's first timing
                // value is 1100.
                duration = 1000;
                int privSleep = mMuxEffects.get(mMuxEffects.size()-1).getSleep();
                mMuxEffects.get(mMuxEffects.size()-1).setSleep(privSleep - duration);
                mMuxEffects.add(EffectLib.Filter(
                        new int[]{duration + 100},
                        duration,
                        new int[]{2060},
                        new int[]{0},
                        new float[]{0},new float[]{0},
                        new float[]{0},new float[]{0},
                        new float[]{0},new float[]{0},
                        new float[]{1},new float[]{1},
                        new float[]{0},new float[]{1},
                        new int[]{0},new int[]{0},
                        null,
                        null,
                        new float[][]{mFilterColor},
                        true)
                );
            }

            // The body goes into a per-theme buffer so its time can be measured before the
            // Grounding is placed ahead of it.
            mOneThemeEffects.addAll(mTemp);

            ArrayList<Effect> mSloganTemp=null;

            // Only the last theme gets a slogan, and the logo set and colour are taken from that
            // script.
            if(i==mthemeScriptList.size()-1){
                if(IsUseSaveData && mSaveData != null && mSaveData.size() == mthemeScriptList.size() && mSaveData.get(i).mIsSlogan && mSaveData.get(i).oldNum!=0) {
                    mSloganTemp = (ArrayList<Effect>) mSaveData.get(i).slogan_effects.clone();
                }else{
                    mSloganTemp = mthemeScriptList.get(i).InitialSlogan();
                }

                mOneThemeEffects.addAll(mSloganTemp);
                mLogoSet = mthemeScriptList.get(i).getLogoSet();
                mLogoColor = mthemeScriptList.get(i).getLogoColor();
            }else{
                // Earlier themes end with their own boundary effects when InitialBoundary returns
                // any; otherwise they get one generated effect. Its fade-in comes from the
                // slogan's first transition and its length from the slogan's sleep time.
                if(mthemeScriptList.get(i).InitialBoundary().size()>0){
                    mOneThemeEffects.addAll(mthemeScriptList.get(i).InitialBoundary());
                }else{
                    int fadeInTime;
                    int sleepTime;

                    TransControl mTrans = mthemeScriptList.get(i).InitialSlogan().get(0).getTrans(0);
                    fadeInTime = mTrans.getDuration();
                    sleepTime = getScriptSleepTime(mthemeScriptList.get(i).InitialSlogan());

                    // A saved boundary type is kept only when it is set (not -1) and the usual
                    // save-data conditions hold; otherwise a random type is drawn.
                    if(IsUseSaveData && mSaveData != null && mSaveData.size() == mthemeScriptList.size() && mSaveData.get(i).mBoundaryType != -1 && mSaveData.get(i).oldNum!=0){
                        mBoundaryType = mSaveData.get(i).mBoundaryType;
                    }else{
                        mBoundaryType = getBoundaryType(sleepTime);
                    }
                    mOneThemeEffects.add(GenCommonEffect(mBoundaryType, fadeInTime, sleepTime));
                }
            }

            long theme_id = mthemeScriptList.get(i).getThemeId();

            // Counts occurrences of this id up to and including position i. Ids [A,B,A] give 1, 1
            // and 2, which lets SaveMixThemeData tell repeats of one theme apart.
            int oldNum = 0;
            for(int j=0;j<=i;j++){
                if(theme_id == mthemeScriptList.get(j).getThemeId()){
                   oldNum++;
                }
            }

            // mIsEditSubtitle is always 0 here. The slogan flag and slogan list are set only for
            // the last position.
            ThemeListData mData = new ThemeListData(theme_id, oldNum, 0, mBoundaryType, mTemp, (i==mthemeScriptList.size()-1), mSloganTemp);
            mSaveThemeListData.add(mData);


            // The summed sleep of the body plus its tail becomes both the Grounding duration and
            // this theme's music time.
            int themeTotalTime = getScriptSleepTime(mOneThemeEffects);
            mMusicTotalTimeList.add(themeTotalTime);
            mMusicIDList.add(mthemeScriptList.get(i).getMusicId());

            // Music id -1 means the script is a Theme with its own music path, and the cast relies
            // on that; other ids go through MusicManager.
            if(mthemeScriptList.get(i).getMusicId() == -1)
                mMusicPathList.add(((Theme)mthemeScriptList.get(i)).getMusicPath());
            else
            mMusicPathList.add(MusicManager.getFilePath(mthemeScriptList.get(i).getMusicId()));

            float[] mBGColor = mthemeScriptList.get(i).BGColor();
            float[] mFilterColor = new float[3];
            mFilterColor[0] = (float)mBGColor[0] / (float)255;
            mFilterColor[1] = (float)mBGColor[1] / (float)255;
            mFilterColor[2] = (float)mBGColor[2] / (float)255;

            // The two Grounding calls differ only in four float array pairs: 1s for mixed themes
            // and 0s when all themes match.
            if(!IsSameThemes)
                mMuxEffects.add(EffectLib.Grounding(
                    new int[]{themeTotalTime},
                    0,
                    false,
                    new int[]{0},
                    new float[]{0},new float[]{0},
                    new float[]{0},new float[]{0},
                    new float[]{1},new float[]{1},
                    new float[]{1},new float[]{1},
                    new float[]{0},new float[]{0},
                    1,1,
                    new int[]{0},
                    null,
                    null,
                    new float[][]{mFilterColor})
            );
            else
                mMuxEffects.add(EffectLib.Grounding(
                        new int[]{themeTotalTime},
                        0,
                        false,
                        new int[]{0},
                        new float[]{0},new float[]{0},
                        new float[]{0},new float[]{0},
                        new float[]{0},new float[]{0},
                        new float[]{0},new float[]{0},
                        new float[]{0},new float[]{0},
                        1,1,
                        new int[]{0},
                        null,
                        null,
                        new float[][]{mFilterColor})
                );

            // The Grounding precedes the theme's effects; the buffer is cleared for the next
            // theme.
            mMuxEffects.addAll(mOneThemeEffects);
            mOneThemeEffects.clear();
        }

        return mMuxEffects;
    }

    /**
     * Math.random() is in [0,1). At or above the average sleep time the result is 2 or 3; below
     * it, 1, 2 or 3.
     */
    public int getBoundaryType(int mSleepTime){
        int id;
        if(mSleepTime >= mAverageSleepTime){
            id = (int) (Math.random() * 2) + 2;
        }else {
            id = (int) (Math.random() * 3) + 1;
        }
        return id;
    }

    /**
     * Every case builds two phases, mfadeInTime and the remainder, totalling mSleepTime; a fade of
     * 500 and sleep of 3000 give {500, 2500}. Cases 2 and 3 differ from case 1 only in two float
     * arrays, using 1.15f in place of 1 for some values.
     */
    public Effect GenCommonEffect(int mBoundaryType, int mfadeInTime, int mSleepTime){
        Effect CommonEffect;

        switch (mBoundaryType){
            case 1:
                CommonEffect = EffectLib.Basic(
                        new int[]{mfadeInTime, mSleepTime-mfadeInTime},
                        mSleepTime,
                        new int[]{2001, 2001},
                        new boolean[]{false,false},
                        new int[]{0,0},
                        0,
                        0,
                        true,
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{1,1},
                        new float[]{1,1},
                        new float[]{0,1},
                        new float[]{1,1},
                        1,1,
                        null,
                        new int[]{0,0},
                        new int[]{0,0},
                        new int[]{0,0},
                        null,
                        null,
                        null,
                        null);
                break;

            case 2:
                CommonEffect = EffectLib.Basic(
                        new int[]{mfadeInTime, mSleepTime-mfadeInTime},
                        mSleepTime,
                        new int[]{2001, 2001},
                        new boolean[]{false,false},
                        new int[]{0,0},
                        0,
                        0,
                        true,
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{1,1},
                        new float[]{1,1.15f},
                        new float[]{0,1},
                        new float[]{1,1},
                        1,1,
                        null,
                        new int[]{0,0},
                        new int[]{0,0},
                        new int[]{0,0},
                        null,
                        null,
                        null,
                        null);
                break;

            case 3:
                CommonEffect = EffectLib.Basic(
                        new int[]{mfadeInTime, mSleepTime -mfadeInTime},
                        mSleepTime,
                        new int[]{2001, 2001},
                        new boolean[]{false,false},
                        new int[]{0,0},
                        0,
                        0,
                        true,
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{0,0},
                        new float[]{1.15f,1.15f},
                        new float[]{1.15f,1},
                        new float[]{0,1},
                        new float[]{1,1},
                        1,1,
                        null,
                        new int[]{0,0},
                        new int[]{0,0},
                        new int[]{0,0},
                        null,
                        null,
                        null,
                        null);
                break;

            // Identical to case 1, so -1 or any other value behaves like type 1.
            default:
               CommonEffect = EffectLib.Basic(
                        new int[]{mfadeInTime, mSleepTime-mfadeInTime},
                       mSleepTime,
                       new int[]{2001, 2001},
                       new boolean[]{false,false},
                       new int[]{0,0},
                        0,
                        0,
                       true,
                       new float[]{0,0},
                       new float[]{0,0},
                       new float[]{0,0},
                       new float[]{0,0},
                       new float[]{0,0},
                       new float[]{0,0},
                       new float[]{1,1},
                       new float[]{1,1},
                       new float[]{0,1},
                       new float[]{1,1},
                       1,1,
                       null,
                       new int[]{0,0},
                       new int[]{0,0},
                       new int[]{0,0},
                       null,
                       null,
                       null,
                       null);
                break;
        }

        return CommonEffect;
    }

    /**
     * Returns the live list, not a copy; the next InitialMuxScript clears and refills it.
     */
    public ArrayList<ThemeListData> getSaveMixThemeData(){
        return mSaveThemeListData;
    }

    /**
     * Does nothing when there are no snapshots or the sizes differ. It writes the new boundary
     * types into the snapshots, then rebuilds from a shallow clone. The clone is needed because
     * InitialMuxScript clears mSaveThemeListData first, which would empty the very list it reads.
     */
    public void UpdateMixThemeBoundary(ArrayList<Integer> mBoundaryList){
        if(mSaveThemeListData.size() == 0 || mBoundaryList.size() != mSaveThemeListData.size())
            return;

        Log.i(TAG, "UpdateMixThemeBoundary: mSaveThemeListData size:" + mSaveThemeListData.size());
        for(int i=0;i<mSaveThemeListData.size();i++){
           mSaveThemeListData.get(i).mBoundaryType = mBoundaryList.get(i);
        }

        // The rebuilt list waits in mSaveEffect until the next InitialTheme.
        IsUseSaveData = true;
        ArrayList<ThemeListData> mNewSaveThemeListData = (ArrayList<ThemeListData>) mSaveThemeListData.clone();
        mSaveEffect = InitialMuxScript(mNewSaveThemeListData);
        mNewSaveThemeListData.clear();
    }

    /**
     * Reorders snapshots to match the new id list, pairing each entry by theme id and oldNum;
     * oldNum 0 marks a new theme that gets a placeholder. An unmatched pair is skipped, so the
     * list comes up short and every theme is regenerated. InitialMuxScript pairs snapshots with
     * mthemeScriptList by index, so the scripts should already be in the new order.
     */
    public void SaveMixThemeData(ArrayList<ThemeListData> mSaveData, ArrayList<Long> mNewThemeIdList, ArrayList<Integer> mNewThemeOldNumList){
        //Change Order
        IsUseSaveData = true;
        ArrayList<ThemeListData> mNewSaveThemeListData = new ArrayList<ThemeListData>();

        for(int i=0;i<mNewThemeIdList.size();i++){
            if(mNewThemeOldNumList.get(i) != 0){
                for(int j=0;j<mSaveData.size();j++){
                    if(mNewThemeIdList.get(i) == mSaveData.get(j).theme_id && mNewThemeOldNumList.get(i) == mSaveData.get(j).oldNum){
                        mNewSaveThemeListData.add(mSaveData.get(j));
                        break;
                    }
                }
            }else{
                // Placeholder with oldNum 0 and boundary -1, which forces full regeneration for
                // this position.
                ThemeListData mData = new ThemeListData(mNewThemeIdList.get(i), 0, 0, -1, null, (i==mNewThemeIdList.size()-1), null);
                mNewSaveThemeListData.add(mData);
            }
        }

        mSaveEffect = InitialMuxScript(mNewSaveThemeListData);
        // Clearing the temporary list leaves mSaveThemeListData intact, since InitialMuxScript
        // refilled it with new snapshot objects.
        mNewSaveThemeListData.clear();
    }

    /**
     * Resets and clears every snapshot, the prebuilt effects, the scripts and the music lists.
     */
    public void destroy()
    {
        for (int i = 0; i < mSaveThemeListData.size(); i++) {
            mSaveThemeListData.get(i).ResetData();
        }
        mSaveThemeListData.clear();
        mSaveEffect.clear();
        mthemeScriptList.clear();
        mMusicTotalTimeList.clear();
        mMusicIDList.clear();
        mMusicPathList.clear();

    }

    /**
     * Ids in snapshot order from the latest InitialMuxScript; the list is empty before the first
     * run or after destroy.
     */
    public ArrayList<Long> getThemeIDList(){
        ArrayList<Long> mThemeIdList = new ArrayList<Long>();
        for(int i=0;i<mSaveThemeListData.size();i++){
            mThemeIdList.add(mSaveThemeListData.get(i).theme_id);
        }
        return mThemeIdList;
    }

    /**
     * Resets the base counters, then either consumes the prebuilt mSaveEffect once or builds
     * fresh. It passes any literal text to setDateLiteral and finally calls init().
     */
    @Override
    public void InitialTheme(){
        mEffects.clear();
        totalDuration = 0;
        totalSleep = 0;
        mNoItem = 0;
        mNoCount = 0;
        mIsInitial =true;

        // Passing null makes InitialMuxScript regenerate every theme from its script.
        if(!IsUseSaveData)
            mEffects.addAll(InitialMuxScript(null));
        else{
            mEffects.addAll(mSaveEffect);
            IsUseSaveData = false;
        }

        for (int i = 0; i < mEffects.size(); i++) {
            if (mEffects.get(i).getLiteral() != null) {
                setDateLiteral(mEffects.get(i).getLiteral());
            }
        }
        init();
    }

    @Override
    public long getThemeId() {
        return mThemeId;
    }

    @Override
    public String getThemeName(boolean IsEncode) {
        return IsEncode ? getENString(R.string.mix_theme) : mActivity.getString(R.string.mix_theme);
    }
    /**
     * Uses the first script's frame value, or 6000000 when no script is set.
     */
    @Override
    public int getThemeFrame(){
        int frames = 6000000;
        if(mthemeScriptList.size()>0 && mthemeScriptList.get(0) != null){
            frames = mthemeScriptList.get(0).getThemeFrame();
        }
        return frames;
    }

    public ArrayList<Integer> GetMusicIDList(){
        return mMusicIDList;
    }

    public ArrayList<String> GetMusicPathList(){
        return mMusicPathList;
    }

    public ArrayList<Integer> GetMusicTotalTimeList(){
        return mMusicTotalTimeList;
    }

    public ArrayList<Script> GetThemeScriptListList(){
        return mthemeScriptList;
    }

    /**
     * Snapshot of one position in the mix. theme_id with oldNum identifies it among repeats, and
     * mBoundaryType -1 means no generated boundary.
     */
    public class ThemeListData{
        public long theme_id;
        public int oldNum;
        public int mIsEditSubtitle;
        public int mBoundaryType;
        public ArrayList<Effect> effects;
        public ArrayList<Effect> slogan_effects;
        public boolean mIsSlogan;

        public ThemeListData(long theme_id, int oldNum,int mIsEditSubtitle, int mBoundaryType, ArrayList<Effect> effects, boolean mIsSlogan, ArrayList<Effect> slogan_effects) {
            this.theme_id=theme_id;
            this.oldNum=oldNum;
            this.mIsEditSubtitle=mIsEditSubtitle;
            this.mBoundaryType = mBoundaryType;
            this.effects=effects;
            this.slogan_effects=slogan_effects;
            this.mIsSlogan = mIsSlogan;
        }

        /**
         * Marks the numeric fields -1 and empties the effect lists in place, so any other holder
         * of those same lists sees them emptied too.
         */
        public void ResetData(){
            this.theme_id=-1;
            this.oldNum=-1;
            this.mIsEditSubtitle=-1;
            this.mBoundaryType=-1;
            if(this.effects != null)
                this.effects.clear();
            if(this.slogan_effects != null)
                this.slogan_effects.clear();
            mIsSlogan=false;
        }
    }
}
