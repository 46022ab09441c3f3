/*
 * Converts a project stored as a string-keyed HashMap into a SparseArray keyed 0 to 7, rebuilding
 * each theme as a ThemeInfo. Callers construct it with the old map and call updateProject. That
 * method copies the plain values and remaps theme IDs through newKeyMapping. It then calls
 * updateThemeData for each ordinary theme and updateMixTheme once for the combined theme, and both
 * append to the shared mNewThemeInfo list. Clip order arrays are resized to counts held in the
 * lazily built getMixMapTable table, with new slots padded with -1 and 0.5 centres; the combined
 * theme's single old array is cut into per-theme slices, adjusted, and joined again.
 */
package com.teltario.microfilm.projectupdate;

import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.teltario.microfilm.config.ThemeInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the state for a conversion: mNewThemeInfo is replaced on each updateProject call, while
 * mSparsrMixMapTable is filled once and then reused.
 */
public class Version_0_1
{
    private final String  TAG = "Version_0_1";

    /**
     * Old project map read by every method; per-theme values are found by appending the decimal
     * theme ID to a prefix, e.g. "CreateDate" + 1140900_01L gives "CreateDate114090001".
     */
    private HashMap <String,Object> mOldObject;
    /**
     * Result list, created afresh in updateProject before any theme is converted; ordinary themes
     * are appended in ThemeId order and the combined theme last.
     */
    private ArrayList<ThemeInfo> mNewThemeInfo;

    /**
     * Per-theme slot counts keyed by old theme ID; empty until the first getMixMapTable call fills
     * it.
     */
    private LongSparseArray<MixMapTable> mSparsrMixMapTable = new LongSparseArray<MixMapTable>();
    /**
     * ID of the combined theme in the old map: its ThemeId entry is skipped by the per-theme loop,
     * its keys use this number as suffix, and it stays unchanged as the new ThemeInfo's ID.
     */
    private long mMixThemeKey = 9999999999999L; // for mapping used

    /**
     * Keeps a reference to the caller's map; nothing is read until updateProject runs.
     */
    public Version_0_1(HashMap<String, Object> mObject)
    {
        mOldObject = mObject;
    }

    /**
     * Slots written: 0 mapped selected theme (only when present), 1 theme list, 2 file paths, 3
     * and 4 ROI arrays, 5 sort flag, 6 mapped combined-theme IDs, 7 boundary list. "DefaultSort",
     * "MIXThemeIdList" and "ThemeId" must be present, since they are unboxed or iterated without a
     * null check.
     */
    public SparseArray<Object> updateProject()
    {
        SparseArray<Object> mNewObject = new SparseArray<>();
        if (mOldObject.get("SelectThemeID") != null)
            mNewObject.put(0, newKeyMapping((long) mOldObject.get("SelectThemeID")));
        // The boolean cast unboxes, so an absent "DefaultSort" throws NullPointerException here.
        mNewObject.put(5, (boolean) mOldObject.get("DefaultSort"));

        ArrayList<Long> mNewIdList = updateMixThemeIdList();
        mNewObject.put(6, mNewIdList);
        // The boundary list, paths and ROI arrays go through as the same objects; the casts only
        // change the static type.
        mNewObject.put(7, (ArrayList<Integer>)mOldObject.get("MIXThemeBoundaryList"));
        mNewObject.put(2, (ArrayList<String>)mOldObject.get("FilePath"));
        mNewObject.put(3, (float[])mOldObject.get("ROI_X"));
        mNewObject.put(4, (float[])mOldObject.get("ROI_Y"));

        ArrayList<Long> mOldThemeId = (ArrayList<Long>)mOldObject.get("ThemeId");
        // Must exist before updateThemeData and updateMixTheme run, because both append to it.
        mNewThemeInfo = new ArrayList<ThemeInfo>();
        for (int i = 0; i < mOldThemeId.size(); i++) {
            // The Long is unboxed and compared by value; the combined theme is left to
            // updateMixTheme so it is produced once, after the ordinary themes.
            if (mOldThemeId.get(i) != mMixThemeKey)
                updateThemeData(mOldThemeId.get(i));
        }
        // Runs even when ThemeId holds no combined-theme entry, so slot 1 always ends with one
        // combined ThemeInfo.
        updateMixTheme();
        mNewObject.put(1, mNewThemeInfo);
        return mNewObject;
    }
    /**
     * Maps each combined-theme ID through newKeyMapping, keeping list order; IDs with no mapping
     * come through unchanged.
     */
    private ArrayList<Long> updateMixThemeIdList()
    {
        ArrayList<Long> mOldMixThemeIdList =  (ArrayList<Long>)mOldObject.get("MIXThemeIdList");
        ArrayList<Long> mNewMixThemeIdList = new ArrayList<Long>();
        for (int i = 0; i < mOldMixThemeIdList.size(); i++) {
            mNewMixThemeIdList.add(newKeyMapping(mOldMixThemeIdList.get(i)));
        }
        return mNewMixThemeIdList;
    }

    /**
     * The old map stores the combined theme's order and centre arrays as one run covering every
     * theme in "MIXThemeIdList". mCounter walks that run while each theme takes a slice sized by
     * its position; a few IDs drop an entry, the last slice is padded, and all slices are joined.
     * Literals follow the same pattern with their own counter. Each listed ID must be a
     * getMixMapTable key, as its counts are read without a null check.
     */
    private void updateMixTheme()
    {
        ArrayList<Long> mMixThemeIdList =  (ArrayList<Long>)mOldObject.get("MIXThemeIdList");
        ThemeInfo mNewInfo = new ThemeInfo();
        mNewInfo.mThemeID = mMixThemeKey;
        mNewInfo.mCreateDate = (Long)mOldObject.get("CreateDate" + mMixThemeKey);

        ArrayList<int[]> mOrderList = new ArrayList<int[]>();
        ArrayList<float[]> mOrderCenterX = new ArrayList<float[]>();
        ArrayList<float[]> mOrderCenterY = new ArrayList<float[]>();
        int[] mList;
        float[] CenterX , CenterY;
        // The centre arrays are indexed with the same counter as the order array, so they must be
        // at least as long as the part of it consumed.
        int[] mOrigList = (int[])mOldObject.get("OrderList_" + mMixThemeKey);
        float[] mOrigCenterX = (float[])mOldObject.get("CenterX_" + mMixThemeKey);
        float[] mOrigCenterY = (float[])mOldObject.get("CenterY_" + mMixThemeKey);
        // With no stored order array, the order fields stay as ThemeInfo constructs them and only
        // music and literals are filled.
        if (mOrigList != null) {
            int mCounter = 0;
            for (int i = 0; i < mMixThemeIdList.size(); i++) {
                long key = mMixThemeIdList.get(i);

                MixMapTable mTable = getMixMapTable(key);
                int mSizeofArray = mTable.mOrigEffectCount;
                // Slice size: the first theme takes effect + 1 + boundary, a middle theme effect +
                // boundary + 2, the last total + 2. For 1140900_02 (effect 19, boundary 2, total
                // 21) that is 22, 23 and 23. A one-theme list takes the first-position size but is
                // still padded as last below.
                if (i == 0)
                    mSizeofArray = mTable.mOrigEffectCount + 1 + mTable.mOrigBoundaryCount;
                else if (i == mMixThemeIdList.size() - 1)
                    mSizeofArray = mTable.mOrigTotalCount + 2;
                else
                    mSizeofArray += mTable.mOrigBoundaryCount + 2;

                mList = new int[mSizeofArray];
                CenterX = new float[mSizeofArray];
                CenterY = new float[mSizeofArray];

                // 115020001 is 1150200_01: one entry is dropped from its slice, 7 from the end
                // when it is the last theme and 5 from the end otherwise, and the counter still
                // moves past it. As a middle theme (effect 42, default boundary 1) it reads 45
                // entries, skips index 39 and keeps 44.
                if (key == 115020001L) {
                    mList = new int[mSizeofArray - 1];
                    CenterX = new float[mSizeofArray - 1];
                    CenterY = new float[mSizeofArray - 1];
                    int k = 0;
                    for (int j = 0; j < mSizeofArray; j++) {
                        if (i == mMixThemeIdList.size() - 1) { // At end , need tralling slogan
                            if (j == mSizeofArray - 1 - 7) {
                                mCounter++;
                                continue;
                            }
                        } else {
                            if (j == mSizeofArray - 1 - 5) {
                                mCounter++;
                                continue;
                            }
                        }
                        mList[k] = mOrigList[mCounter];
                        CenterX[k] = mOrigCenterX[mCounter];
                        CenterY[k] = mOrigCenterY[mCounter];

                        k++;
                        mCounter++;
                    }
                }
                else if (key == 114120001L) {
                    // 114120001 is 1141200_01: unless it is the last theme, the second-to-last
                    // entry of its slice is skipped. As the first theme (effect 40, default
                    // boundary 1) it reads 42 and keeps 41; as the last it copies all 44.
                    if (i != mMixThemeIdList.size() - 1) {
                        mList = new int[mSizeofArray - 1];
                        CenterX = new float[mSizeofArray - 1];
                        CenterY = new float[mSizeofArray - 1];
                    }
                    int k = 0;
                    for (int j = 0; j < mSizeofArray; j++) {
                        if (i != mMixThemeIdList.size() - 1 && j == mSizeofArray - 1 - 1) { // -1 for trailling boundary
                            mCounter++;
                        }
                        else {
                            mList[k] = mOrigList[mCounter];
                            CenterX[k] = mOrigCenterX[mCounter];
                            CenterY[k] = mOrigCenterY[mCounter];

                            k++;
                            mCounter++;
                        }
                    }
                }
                else {
                    // Every other theme copies its slice unchanged.
                    for (int j = 0; j < mSizeofArray; j++) {
                        mList[j] = mOrigList[mCounter];
                        CenterX[j] = mOrigCenterX[mCounter];
                        CenterY[j] = mOrigCenterY[mCounter];

                        mCounter++;
                    }
                }

                if (i == mMixThemeIdList.size() - 1) { // Last one theme , need trailing (slogan clip)
                    // The last slice is sized to mNewTotalCount + 2: missing tail entries become
                    // -1 with 0.5 centres, and entries beyond that size are not copied. For
                    // 1140900_01 as last, the 16 entries read become 18, the final two being -1.
                    int[] mNewList = new int[mTable.mNewTotalCount + 2];
                    float[] mNewCenterX = new float[mTable.mNewTotalCount + 2];
                    float[] mNewCenterY = new float[mTable.mNewTotalCount + 2];
                    for (int j = 0; j < mNewList.length; j++) {

                        if (j < mList.length) {
                            mNewList[j] = mList[j];
                            mNewCenterX[j] = CenterX[j];
                            mNewCenterY[j] = CenterY[j];
                        }
                        else {
                            mNewList[j] = -1; // image null
                            mNewCenterX[j] = 0.5f; // default center
                            mNewCenterY[j] = 0.5f;
                        }
                    }
                    mOrderList.add(mNewList);
                    mOrderCenterX.add(mNewCenterX);
                    mOrderCenterY.add(mNewCenterY);
                }
                else {
                    mOrderList.add(mList);
                    mOrderCenterX.add(CenterX);
                    mOrderCenterY.add(CenterY);
                }
            }

            // Reuses mCounter to total the slice lengths, then copies the slices back to back, in
            // list order, into the new arrays.
            mCounter = 0;
            for (int i = 0; i < mOrderList.size(); i++) {
                mCounter += mOrderList.get(i).length;
            }
            mNewInfo.mOrderList = new int[mCounter];
            mNewInfo.mOrderCenterX = new float[mCounter];
            mNewInfo.mOrderCenterY = new float[mCounter];

            int j = 0;
            for (int i = 0; i < mOrderList.size(); i++) {
                for (int k = 0; k < mOrderList.get(i).length; k++) {
                    mNewInfo.mOrderList[j] = mOrderList.get(i)[k];
                    mNewInfo.mOrderCenterX[j] = mOrderCenterX.get(i)[k];
                    mNewInfo.mOrderCenterY[j] = mOrderCenterY.get(i)[k];
                    j++;
                }
            }
        }

        if (mOldObject.get("mIsUserSelectMusic" + mMixThemeKey) != null) { // Set Music
            // The remaining four music values are read only when this flag key exists, all under
            // the combined-theme suffix.
            mNewInfo.mIsUserSelectMusic = (Boolean) mOldObject.get("mIsUserSelectMusic" + mMixThemeKey);
            mNewInfo.mMusicPath = (String)mOldObject.get("filename" + mMixThemeKey);
            mNewInfo.mMusicPattern = (String)mOldObject.get("pattern"+ mMixThemeKey);
            mNewInfo.mMusicStartTime = (Integer)mOldObject.get("starttime" + mMixThemeKey);
            mNewInfo.mMusicEndTime = (Integer)mOldObject.get("endtime" + mMixThemeKey);
        }

        // Literals sit under "userString" + combined ID + a running index that continues across
        // themes. Each theme reads mOrigEffectLiteralCount entries and the last theme
        // mOrigTotalLiteralCount. An absent key adds a null entry, as HashMap.get returns null.
        ArrayList<ArrayList<String>> mLiteral = new ArrayList<ArrayList<String>>();
        int mCounter = 0;
        for (int i = 0; i < mMixThemeIdList.size(); i++) {
            long key = mMixThemeIdList.get(i);
            MixMapTable mTable = getMixMapTable(key);

            int mSizeofArray = mTable.mOrigEffectLiteralCount;
            if (i == mMixThemeIdList.size() - 1)
                mSizeofArray = mTable.mOrigTotalLiteralCount;

            // 114120003 is 1141200_03: an empty list goes in before its fifth literal, so 13 read
            // entries become 14, matching its mNewEffectLiteralCount.
            if (key == 114120003L) {
                for (int j = 0; j < mSizeofArray; j++) {
                    if (j == 4) { // insert an empty literal at this position
                        mLiteral.add(new ArrayList<String>());
                    }
                    mLiteral.add((ArrayList<String>)mOldObject.get("userString" + mMixThemeKey + String.valueOf(mCounter)));
                    mCounter++;
                }
            }
            else if (key == 115030001L) {
                // 115030001 is 1150300_01: its third literal is skipped while the index still
                // advances. As the last theme 3 entries are read and 2 kept; as any other theme
                // only 1 is read, so nothing is dropped.
                for (int j = 0; j < mSizeofArray; j++) {
                    if (j == 2) { // drop the literal at this position
                        mCounter++;
                    }
                    else {
                        mLiteral.add((ArrayList<String>) mOldObject.get("userString" + mMixThemeKey + String.valueOf(mCounter)));
                        mCounter++;
                    }
                }
            }
            else {
                for (int j = 0; j < mSizeofArray; j++) {
                    mLiteral.add((ArrayList<String>)mOldObject.get("userString" + mMixThemeKey + String.valueOf(mCounter)));
                    mCounter++;
                }
            }
        }
        mNewInfo.mLiteral = mLiteral;
        // Added after the ordinary themes appended by updateProject's loop.
        mNewThemeInfo.add(mNewInfo);
    }
    /**
     * Returns the count entry for an old theme ID, or null when the ID is not a registered key.
     * The table is filled on the first call; because every block adds an entry, the size check
     * sends later calls straight to the lookup.
     */
    private MixMapTable getMixMapTable(long ThemeID)
    {
        if (mSparsrMixMapTable.size() == 0) { // init table
            MixMapTable mMixMapTable;
            {
                // Fields not set keep the MixMapTable defaults; here mOrigBoundaryCount stays 1,
                // so as the first combined theme this entry reads 13 + 1 + 1 = 15 entries.
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 14;
                mMixMapTable.mOrigEffectCount = 13;
                mMixMapTable.mOrigSloganCount = 1;
                mMixMapTable.mNewTotalCount = 16;
                mMixMapTable.mNewEffectCount = 13;
                mMixMapTable.mNewSloganCount = 3;

                mMixMapTable.mOrigTotalLiteralCount = 1;
                mMixMapTable.mOrigEffectLiteralCount = 1;
                mMixMapTable.mNewTotalLiteralCount = 1;
                mMixMapTable.mNewEffectLiteralCount = 1;
                mSparsrMixMapTable.put(1140900_01L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 21;
                mMixMapTable.mOrigEffectCount = 19;
                mMixMapTable.mOrigSloganCount = 2;
                mMixMapTable.mOrigBoundaryCount = 2;
                mMixMapTable.mNewTotalCount = 22;
                mMixMapTable.mNewEffectCount = 19;
                mMixMapTable.mNewSloganCount = 3;
                mMixMapTable.mNewBoundaryCount = 2;
                mMixMapTable.mOrigTotalLiteralCount = 3;
                mMixMapTable.mOrigEffectLiteralCount = 3;
                mMixMapTable.mNewTotalLiteralCount = 3;
                mMixMapTable.mNewEffectLiteralCount = 3;
                mSparsrMixMapTable.put(1140900_02L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 17;
                mMixMapTable.mOrigEffectCount = 16;
                mMixMapTable.mOrigSloganCount = 1;
                mMixMapTable.mOrigBoundaryCount = 1;
                mMixMapTable.mNewTotalCount = 19;
                mMixMapTable.mNewEffectCount = 16;
                mMixMapTable.mNewSloganCount = 3;
                mMixMapTable.mNewBoundaryCount = 1;
                mMixMapTable.mOrigTotalLiteralCount = 2;
                mMixMapTable.mOrigEffectLiteralCount = 2;
                mMixMapTable.mNewTotalLiteralCount = 2;
                mMixMapTable.mNewEffectLiteralCount = 2;
                mSparsrMixMapTable.put(1140900_03L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 30;
                mMixMapTable.mOrigEffectCount = 29;
                mMixMapTable.mOrigSloganCount = 1;
                mMixMapTable.mNewTotalCount = 32;
                mMixMapTable.mNewEffectCount = 29;
                mMixMapTable.mNewSloganCount = 3;
                mMixMapTable.mOrigTotalLiteralCount = 3;
                mMixMapTable.mOrigEffectLiteralCount = 3;
                mMixMapTable.mNewTotalLiteralCount = 3;
                mMixMapTable.mNewEffectLiteralCount = 3;
                mSparsrMixMapTable.put(1140900_04L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 17;
                mMixMapTable.mOrigEffectCount = 16;
                mMixMapTable.mOrigSloganCount = 1;
                mMixMapTable.mNewTotalCount = 19;
                mMixMapTable.mNewEffectCount = 16;
                mMixMapTable.mNewSloganCount = 3;

                mMixMapTable.mOrigTotalLiteralCount = 1;
                mMixMapTable.mOrigEffectLiteralCount = 1;
                mMixMapTable.mNewTotalLiteralCount = 1;
                mMixMapTable.mNewEffectLiteralCount = 1;

                mSparsrMixMapTable.put(1140900_05L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 27;
                mMixMapTable.mOrigEffectCount = 26;
                mMixMapTable.mOrigSloganCount = 1;
                mMixMapTable.mNewTotalCount = 29;
                mMixMapTable.mNewEffectCount = 26;
                mMixMapTable.mNewSloganCount = 3;
                mMixMapTable.mOrigTotalLiteralCount = 3;
                mMixMapTable.mOrigEffectLiteralCount = 3;
                mMixMapTable.mNewTotalLiteralCount = 3;
                mMixMapTable.mNewEffectLiteralCount = 3;

                mSparsrMixMapTable.put(1141000_01L, mMixMapTable);
            }
            {
                // updateMixTheme also removes one entry from this ID's slice whenever it is not
                // the last theme.
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 42;
                mMixMapTable.mOrigEffectCount = 40;
                mMixMapTable.mOrigSloganCount = 2;
                mMixMapTable.mNewTotalCount = 42;
                mMixMapTable.mNewEffectCount = 39;
                mMixMapTable.mNewSloganCount = 3;
                mMixMapTable.mOrigTotalLiteralCount = 14;
                mMixMapTable.mOrigEffectLiteralCount = 13;
                mMixMapTable.mOrigSloganLiteralCount = 1;
                mMixMapTable.mNewTotalLiteralCount = 14;
                mMixMapTable.mNewEffectLiteralCount = 13;
                mMixMapTable.mNewSloganLiteralCount = 1;


                mSparsrMixMapTable.put(1141200_01L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 29;
                mMixMapTable.mOrigEffectCount = 25;
                mMixMapTable.mOrigSloganCount = 4;
                mMixMapTable.mNewTotalCount = 29;
                mMixMapTable.mNewEffectCount = 25;
                mMixMapTable.mNewSloganCount = 4;
                mMixMapTable.mOrigTotalLiteralCount = 5;
                mMixMapTable.mOrigEffectLiteralCount = 4;
                mMixMapTable.mOrigSloganLiteralCount = 1;
                mMixMapTable.mNewTotalLiteralCount = 5;
                mMixMapTable.mNewEffectLiteralCount = 4;
                mMixMapTable.mNewSloganLiteralCount = 1;

                mSparsrMixMapTable.put(1141200_02L, mMixMapTable);
            }
            {
                // The new effect literal count 14 is one above the original 13, matching the empty
                // literal inserted for this theme in both conversion paths.
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 46;
                mMixMapTable.mOrigEffectCount = 42;
                mMixMapTable.mOrigSloganCount = 4;
                mMixMapTable.mNewTotalCount = 46;
                mMixMapTable.mNewEffectCount = 42;
                mMixMapTable.mNewSloganCount = 4;
                mMixMapTable.mOrigTotalLiteralCount = 14;
                mMixMapTable.mOrigEffectLiteralCount = 13;
                mMixMapTable.mOrigSloganLiteralCount = 1;
                mMixMapTable.mNewTotalLiteralCount = 15;
                mMixMapTable.mNewEffectLiteralCount = 14;
                mMixMapTable.mNewSloganLiteralCount = 1;


                mSparsrMixMapTable.put(1141200_03L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 21;
                mMixMapTable.mOrigEffectCount = 17;
                mMixMapTable.mOrigSloganCount = 4;
                mMixMapTable.mNewTotalCount = 21;
                mMixMapTable.mNewEffectCount = 17;
                mMixMapTable.mNewSloganCount = 4;
                mMixMapTable.mOrigTotalLiteralCount = 2;
                mMixMapTable.mOrigEffectLiteralCount = 1;
                mMixMapTable.mOrigSloganLiteralCount = 1;
                mMixMapTable.mNewTotalLiteralCount = 2;
                mMixMapTable.mNewEffectLiteralCount = 1;
                mMixMapTable.mNewSloganLiteralCount = 1;

                mSparsrMixMapTable.put(1150100_01L, mMixMapTable);
            }
            {
                // The new total of 44 is one below the original 45, matching the single entry
                // removed for this ID in updateThemeData.
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 45;
                mMixMapTable.mOrigEffectCount = 42;
                mMixMapTable.mOrigSloganCount = 3;
                mMixMapTable.mNewTotalCount = 44;
                mMixMapTable.mNewEffectCount = 41;
                mMixMapTable.mNewSloganCount = 3;
                mMixMapTable.mOrigTotalLiteralCount = 8;
                mMixMapTable.mOrigEffectLiteralCount = 8;
                mMixMapTable.mNewTotalLiteralCount = 8;
                mMixMapTable.mNewEffectLiteralCount = 8;

                mSparsrMixMapTable.put(1150200_01L, mMixMapTable);
            }
            {
                // The new total literal count of 2 is one below 3, matching the literal
                // updateMixTheme drops for this ID when it is last.
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 24;
                mMixMapTable.mOrigEffectCount = 21;
                mMixMapTable.mOrigSloganCount = 3;
                mMixMapTable.mOrigBoundaryCount = 2;
                mMixMapTable.mNewTotalCount = 26;
                mMixMapTable.mNewEffectCount = 21;
                mMixMapTable.mNewSloganCount = 5;
                mMixMapTable.mNewBoundaryCount = 2;
                mMixMapTable.mOrigTotalLiteralCount = 3;
                mMixMapTable.mOrigEffectLiteralCount = 1;
                mMixMapTable.mOrigSloganLiteralCount = 2;
                mMixMapTable.mNewTotalLiteralCount = 2;
                mMixMapTable.mNewEffectLiteralCount = 1;
                mMixMapTable.mNewSloganLiteralCount = 1;

                mSparsrMixMapTable.put(1150300_01L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 18;
                mMixMapTable.mOrigEffectCount = 17;
                mMixMapTable.mOrigSloganCount = 1;
                mMixMapTable.mNewTotalCount = 20;
                mMixMapTable.mNewEffectCount = 17;
                mMixMapTable.mNewSloganCount = 3;
                mMixMapTable.mOrigTotalLiteralCount = 1;
                mMixMapTable.mOrigEffectLiteralCount = 1;
                mMixMapTable.mNewTotalLiteralCount = 1;
                mMixMapTable.mNewEffectLiteralCount = 1;

                mSparsrMixMapTable.put(1150400_01L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 27;
                mMixMapTable.mOrigEffectCount = 23;
                mMixMapTable.mOrigSloganCount = 4;
                mMixMapTable.mNewTotalCount = 27;
                mMixMapTable.mNewEffectCount = 23;
                mMixMapTable.mNewSloganCount = 4;
                mMixMapTable.mOrigTotalLiteralCount = 2;
                mMixMapTable.mOrigEffectLiteralCount = 1;
                mMixMapTable.mOrigSloganLiteralCount = 1;
                mMixMapTable.mNewTotalLiteralCount = 2;
                mMixMapTable.mNewEffectLiteralCount = 1;
                mMixMapTable.mNewSloganLiteralCount = 1;

                mSparsrMixMapTable.put(1150400_02L, mMixMapTable);
            }
            {
                mMixMapTable = new MixMapTable();
                mMixMapTable.mOrigTotalCount = 27;
                mMixMapTable.mOrigEffectCount = 26;
                mMixMapTable.mOrigSloganCount = 1;
                mMixMapTable.mNewTotalCount = 28;
                mMixMapTable.mNewEffectCount = 26;
                mMixMapTable.mNewSloganCount = 2;
                mMixMapTable.mOrigTotalLiteralCount = 7;
                mMixMapTable.mOrigEffectLiteralCount = 7;
                mMixMapTable.mNewTotalLiteralCount = 7;
                mMixMapTable.mNewEffectLiteralCount = 7;

                mSparsrMixMapTable.put(1150500_01L, mMixMapTable);
            }
        }
        return mSparsrMixMapTable.get(ThemeID);
    }

    /**
     * Copies creation date, order and centre arrays, and music fields from keys suffixed with the
     * old ID into a ThemeInfo under the mapped ID. It then removes one entry for 1150200_01,
     * resizes the order arrays to mNewTotalCount and collects literals. The old ID must be a
     * getMixMapTable key, since the resize reads its count without a null check.
     */
    private void updateThemeData(long key)
    {
        long newKey = newKeyMapping(key);
        Log.d("updateThemeId", "Update key:" + key +" to " + newKey);

        ThemeInfo mNewInfo = new ThemeInfo();
        mNewInfo.mThemeID = newKey;
        mNewInfo.mCreateDate = (Long)mOldObject.get("CreateDate" + key);
        if (mOldObject.get("OrderList_" + key) != null) { // Set Theme

            // Taken by reference here; the resize below swaps in newly allocated arrays.
            mNewInfo.mOrderList = (int[]) mOldObject.get("OrderList_" + key);
            mNewInfo.mOrderCenterX = (float[]) mOldObject.get("CenterX_" + key);
            mNewInfo.mOrderCenterY = (float[]) mOldObject.get("CenterY_" + key);
        }
        if (mOldObject.get("mIsUserSelectMusic" + key) != null) { // Set Music
            mNewInfo.mIsUserSelectMusic = (Boolean) mOldObject.get("mIsUserSelectMusic" + key);
            mNewInfo.mMusicPath = (String)mOldObject.get("filename" + key);
            mNewInfo.mMusicPattern = (String)mOldObject.get("pattern"+ key);
            mNewInfo.mMusicStartTime = (Integer)mOldObject.get("starttime" + key);
            mNewInfo.mMusicEndTime = (Integer)mOldObject.get("endtime" + key);
        }


        // Drop one clip near the end of the order list
        if (key == 1150200_01L && mNewInfo.mOrderList != null) {
            // Skips the entry 7 from the end: a 45-entry list loses index 37 and keeps 44, equal
            // to this ID's mNewTotalCount. Both centre arrays must be present and at least as long
            // as the order list.
            int[] mList = new int[mNewInfo.mOrderList.length - 1];
            float[] CenterX = new float[mNewInfo.mOrderList.length - 1];
            float[] CenterY = new float[mNewInfo.mOrderList.length - 1];
            int j = 0;
            for (int i = 0; i < mNewInfo.mOrderList.length; i++) {
                if (i != mNewInfo.mOrderList.length - 1 - 7) {

                    mList[j] = mNewInfo.mOrderList[i];
                    CenterX[j] = mNewInfo.mOrderCenterX[i];
                    CenterY[j] = mNewInfo.mOrderCenterY[i];
                    j++;
                }
            }
            mNewInfo.mOrderList = mList;
            mNewInfo.mOrderCenterX = CenterX;
            mNewInfo.mOrderCenterY = CenterY;
        }

        MixMapTable mTable = getMixMapTable(key);
        // Resizes to mNewTotalCount: shorter lists are padded with -1 and 0.5 centres, longer ones
        // are cut off. For example, 1140900_04 stored with 30 entries becomes 32, the last two
        // being -1. Without an order list these arrays are built but not used.
        int[] mNewList = new int[mTable.mNewTotalCount];
        float[] mNewCenterX = new float[mTable.mNewTotalCount];
        float[] mNewCenterY = new float[mTable.mNewTotalCount];
        if (mNewInfo.mOrderList != null) {
            for (int i = 0; i < mNewList.length; i++) {
                if (i < mNewInfo.mOrderList.length) {
                    mNewList[i] = mNewInfo.mOrderList[i];
                    // A missing or shorter centre array yields 0.5 for the positions it lacks
                    // rather than failing.
                    mNewCenterX[i] = (mNewInfo.mOrderCenterX != null && i < mNewInfo.mOrderCenterX.length)
                            ? mNewInfo.mOrderCenterX[i] : 0.5f;
                    mNewCenterY[i] = (mNewInfo.mOrderCenterY != null && i < mNewInfo.mOrderCenterY.length)
                            ? mNewInfo.mOrderCenterY[i] : 0.5f;
                } else {
                    mNewList[i] = -1; // image null
                    mNewCenterX[i] = 0.5f; // default center
                    mNewCenterY[i] = 0.5f;
                }
            }
            mNewInfo.mOrderList = mNewList;
            mNewInfo.mOrderCenterX = mNewCenterX;
            mNewInfo.mOrderCenterY = mNewCenterY;
        }

        ArrayList<ArrayList<String>> mLiteral = new ArrayList<ArrayList<String>>();
        // Reads "userString" + old ID + 0, 1, 2 and so on until the first absent or null entry, so
        // a gap ends the list.
        for (int i = 0; mOldObject.get("userString" + key + String.valueOf(i)) != null; i++) {
            // Compared against the mapped ID: 1141200_03 maps to this value, so that theme gets an
            // empty list before its fifth literal.
            if (newKey == 1115072807038L) {
                if (i == 4) { // insert an empty literal at this position
                    mLiteral.add(new ArrayList<String>());
                }
            }
            mLiteral.add((ArrayList<String>)mOldObject.get("userString" + key + String.valueOf(i)));
        }
        mNewInfo.mLiteral = mLiteral;
        mNewThemeInfo.add(mNewInfo);
    }

    /**
     * Returns a new ID for ten old IDs and the input unchanged when no case matches. The switch
     * tests only the low 32 bits of oldKey, which hold these old IDs whole; 1140900_03,
     * 1140900_05, 1150100_01, 1150200_01 and 1150300_01 are table keys with no case and keep their
     * old IDs.
     */
    private long newKeyMapping(long oldKey)
    {
        long newKey = oldKey;
        switch ((int)oldKey)
        {
            case 1140900_01:
                newKey = 1115072841173L;
                break;
            case 1140900_02:
                newKey = 1115072835820L;
                break;
            case 1140900_04:
                newKey = 1115072829420L;
                break;
            case 1141000_01:
                newKey = 1115072825268L;
                break;
            case 1141200_01:
                newKey = 1115072807029L;
                break;
            case 1141200_02:
                newKey = 1115072849618L;
                break;
            case 1141200_03:
                newKey = 1115072807038L;
                break;
            case 1150400_01:
                newKey = 1115072818223L;
                break;
            case 1150400_02:
                newKey = 1115072833538L;
                break;
            case 1150500_01:
                newKey = 1115072833868L;
                break;
        }
        return newKey;
    }

    /**
     * Slot counts for one theme before and after conversion. Slice sizes come from the mOrig
     * counts and padding from mNewTotalCount; any field not set in getMixMapTable keeps the
     * default below.
     */
    private class MixMapTable
    {
        private int mOrigEffectCount = 0;
        private int mOrigSloganCount = 0;
        /**
         * Defaults to 1, which most table entries keep, giving one boundary slot in a first or
         * middle combined-theme slice.
         */
        private int mOrigBoundaryCount = 1;
        private int mOrigTotalCount = 0;
        private int mOrigTotalLiteralCount = 0;
        private int mOrigEffectLiteralCount = 0;
        private int mOrigBoundaryLiteralCount = 0;
        private int mOrigSloganLiteralCount = 0;
        private int mNewEffectCount = -1;
        private int mNewSloganCount = 1;
        private int mNewBoundaryCount = -1;
        private int mNewTotalCount = 0;
        private int mNewTotalLiteralCount = 0;
        private int mNewEffectLiteralCount = 0;
        private int mNewSloganLiteralCount = 0;
    }
}
