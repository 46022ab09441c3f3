/*
 * Picks combinations of mixable themes whose summed item counts cover a requested item count, for
 * building a mixed-theme script list. The constructor resets state, stores the script manager and
 * target count, then runs initialItemCountOptimizeTable. That method gathers each mixable script's
 * theme id and item count, sorts them by count from largest to smallest and asks
 * OptimizeCountOfTheme for candidate id lists. That dynamic-programming pass records, for each
 * theme prefix and each target count, the total it settles on and the themes giving it, then keeps
 * near-best, de-duplicated combinations in mMixThemeIDListTable. getItemCountOptimizeMixThemeList
 * turns one stored combination into scripts, either the first in order or a random one in shuffled
 * order.
 */
package com.teltario.microfilm.mixtheme;

import android.util.Log;

import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.ScriptManager;

import java.util.ArrayList;

public class MixThemeOrder {
    private static String TAG = "MixThemeOrder";
    /**
     * Mixable themes in descending count order; row i of the optimizer tables covers the first i+1
     * entries of this list.
     */
    private ArrayList<ThemeData> mThemeDataList = new ArrayList<ThemeData>();
    /**
     * Candidate combinations as theme id lists; a list may hold a theme id more than once when
     * themes have to repeat to reach the target.
     */
    private ArrayList<ArrayList<Long>> mMixThemeIDListTable = new ArrayList<ArrayList<Long>>();

    private ScriptManager mScriptManager;

    /**
     * Sum of item counts over all mixable themes; it decides whether candidates must repeat
     * themes.
     */
    private int mAllThemePhotoNum = 0;
    /**
     * -1 means no target is set; the optimizer only runs for a positive value.
     */
    private int mItemCount = -1;


    public MixThemeOrder(ScriptManager scriptmanager, int count) {


        // Reset runs first because it sets mItemCount back to -1; calling it after setItemCount
        // would switch the optimization off.
        Reset();

        setScriptManager(scriptmanager);

        setItemCount(count);

        initialItemCountOptimizeTable();
    }

    /**
     * Empties the theme list and candidate table and zeroes the counters;
     * initialItemCountOptimizeTable appends to mThemeDataList, which is why the constructor calls
     * this before it.
     */
    public void Reset() {

        mThemeDataList.clear();
        for (int i = 0; i < mMixThemeIDListTable.size(); ++i) {
            mMixThemeIDListTable.get(i).clear();
        }
        mMixThemeIDListTable.clear();

        mItemCount = -1;
        mAllThemePhotoNum = 0;
    }

    public void setItemCount(int count) {
        mItemCount = count;
    }

    public void setScriptManager(ScriptManager scriptmanager) {
        mScriptManager = scriptmanager;

    }

    public void initialItemCountOptimizeTable() {

        Log.i(TAG, "initial Optimization Table(number of themes="
                + mScriptManager.getScriptSize() + ")");

        mAllThemePhotoNum = 0;
        // Null scripts and scripts not marked mixable are skipped, so only the remaining ones
        // count toward mAllThemePhotoNum.
        for (int i = 0; i < mScriptManager.getScriptSize(); ++i) {
            Script mScript = mScriptManager.getScript(i, 0);
            if (mScript == null) {
                continue;
            }
            if (mScript.IsCanMix() == false) {
                continue;
            }

            ThemeData mThemeData = new ThemeData();
            mThemeData.id = mScript.getThemeId();
            mThemeData.count = mScript.getItemCount();
            mThemeDataList.add(mThemeData);

            mAllThemePhotoNum += mThemeData.count;

        }
        //reordering scripts by item count (bubble method)
        boolean bExchange = true;
        // Bubble sort into descending count order; the outer loop stops early once a pass makes no
        // swap. Example: counts [3,8,5] become [8,3,5], then [8,5,3], and the second pass swaps
        // nothing and ends the loop.
        for (int i = 0; i < (mThemeDataList.size() - 1) && bExchange; ++i) {
            bExchange = false;
            for (int j = 0; j < (mThemeDataList.size() - i - 1); ++j) {

                if ( mThemeDataList.get(j + 1).count > mThemeDataList.get(j).count )
                {
                    // Copies the later entry before its slot is overwritten, then writes the copy
                    // into the earlier slot to finish the swap.
                    ThemeData mThemeData = new ThemeData();
                    mThemeData.id = mThemeDataList.get(j + 1).id;
                    mThemeData.count = mThemeDataList.get(j + 1).count;
                    mThemeDataList.set(j+1, mThemeDataList.get(j));
                    mThemeDataList.set(j, mThemeData);
                    bExchange = true;
                }
            }
        }

        // With no target, no mixable theme or a zero total, the table stays empty and
        // getItemCountOptimizeMixThemeList returns an empty list.
        if (mItemCount > 0 && (mThemeDataList.size() > 0) && mAllThemePhotoNum > 0) {

            mMixThemeIDListTable = OptimizeCountOfTheme(mItemCount);
        }

    }

    public ArrayList<Script> getItemCountOptimizeMixThemeList(boolean IsShuffle) {

        ArrayList<Script> mMixThemeScriptList = new ArrayList<Script>();

        if (mMixThemeIDListTable == null || mMixThemeIDListTable.size() == 0) {
            return mMixThemeScriptList;
        }

        if (IsShuffle) {
            // Picks one candidate combination at random; Math.random() is below 1, so the index
            // stays below the table size.
            int mListIndex = (int) (Math.random() * mMixThemeIDListTable.size());

            ArrayList<Boolean> mIDList = new ArrayList<Boolean>();
            for (int i = 0; i < (mMixThemeIDListTable.get(mListIndex).size()); ++i) {
                mIDList.add(false);
            }

            for (int i = 0; i < mMixThemeIDListTable.get(mListIndex).size(); ++i) {

                // Builds a random permutation. A random start index moves forward cyclically to
                // the next unused slot, so each id in the chosen combination is emitted exactly
                // once.
                int mIDIndex = (int) (Math.random()
                        * mMixThemeIDListTable.get(mListIndex).size());

                while (mIDList.get(mIDIndex) == true) {
                    mIDIndex = (mIDIndex + 1) % mMixThemeIDListTable.get(mListIndex).size();
                }
                mMixThemeScriptList.add(mScriptManager.getScript(
                        mMixThemeIDListTable.get(mListIndex).get(mIDIndex).longValue(), 0));
                mIDList.set(mIDIndex, true);
            }

        } else {

            // Without shuffle, the first candidate is returned in its stored order.
            for (int i = 0; i < mMixThemeIDListTable.get(0).size(); ++i) {

                mMixThemeScriptList.add(mScriptManager.getScript(mMixThemeIDListTable.get(0).get(i).longValue(), 0));
            }
        }

        return mMixThemeScriptList;
    }

    private ArrayList<ArrayList<Long>> OptimizeCountOfTheme(int item_count) {
        Log.i(TAG, "Optimizae Algorithm by photo size:" + item_count);

        // Targets run up to ten past the requested count, so combinations slightly larger than
        // item_count can be found. Example: item_count 10 gives targets 1 to 20.
        int inputPhotoCount = item_count + 10;

        // Entry [i][j] holds the themes chosen from the first i+1 sorted themes for target j+1;
        // the matching count table holds their summed count, or 9999 when no combination was
        // found.
        ArrayList<ArrayList<ArrayList<ThemeData>>> mMatchIDListTable =
                new ArrayList<ArrayList<ArrayList<ThemeData>>>();

        ArrayList<ArrayList<Integer>> mMatchPhotoCountTable = new ArrayList<ArrayList<Integer>>();

        for (int i = 0; i < mThemeDataList.size(); ++i) {

            ArrayList<ArrayList<ThemeData>> mIDListTemp = new ArrayList<ArrayList<ThemeData>>();
            ArrayList<Integer> mPhotoCountTemp = new ArrayList<Integer>();

            // best theme combination for each photo count j + 1
            for (int j = 0; j < inputPhotoCount; ++j) {

                ArrayList<ThemeData> mIDList = new ArrayList<ThemeData>();


                // The theme alone covers the target, so it is taken by itself with its own count.
                if ((j + 1) <= mThemeDataList.get(i).count) {
                    mIDList.clear();
                    mIDList.add(mThemeDataList.get(i));

                    mPhotoCountTemp.add(mThemeDataList.get(i).count);

                } else {

                    if ((i - 1) >= 0) {
                        // count1 takes this theme and adds the row-above result for the rest of
                        // the target, j+1-count. Its index j-count is at least 0 because j+1
                        // exceeds count here. count2 skips this theme and reuses the row above for
                        // the same target.
                        int count1 = mThemeDataList.get(i).count +
                                mMatchPhotoCountTable.get(i - 1).get((j + 1
                                        - mThemeDataList.get(i).count) - 1);

                        int count2 = mMatchPhotoCountTable.get(i - 1).get(j);

                        //Theme Id List
                        mIDList.clear();

                        int maximum = 9999;
                        // Including the theme wins a tie, and 9999 marks no solution, so sums
                        // built on it are rejected. Example with sorted counts [8,5]: target 6
                        // gets count1 = 5+8 = 13 and count2 = 8, so row 1 keeps [8]. Target 9 has
                        // count2 = 9999, so row 1 takes count1 = 13.
                        if ((count1 <= count2) && count1 < maximum) {

                            mIDList.addAll(mMatchIDListTable.get(i - 1).get(
                                    (j + 1 - mThemeDataList.get(i).count) - 1));
                            mIDList.add(mThemeDataList.get(i));

                            mPhotoCountTemp.add(count1);

                        } else if (count1 > count2 && count2 < maximum) {

                            mIDList.addAll(mMatchIDListTable.get(i - 1).get(j));

                            mPhotoCountTemp.add(count2);

                        } else {
                            // Neither option is valid, so the entry records 9999 with an empty
                            // theme list.
                            mPhotoCountTemp.add(maximum);
                        }
                    } else {
                        // First row: a target larger than the biggest theme cannot be reached with
                        // that theme alone.
                        mPhotoCountTemp.add(9999);
                    }

                }

                mIDListTemp.add(mIDList);


            }
            mMatchIDListTable.add(mIDListTemp);
            mMatchPhotoCountTable.add(mPhotoCountTemp);

        }


        ArrayList<ArrayList<Long>> mMatchThemeIDList = new ArrayList<ArrayList<Long>>();

        ArrayList<ArrayList<Long>> mResultThemeIDList = new ArrayList<ArrayList<Long>>();

        if (mThemeDataList.size() == 0 || mAllThemePhotoNum == 0) {
            Log.e(TAG, "no themes to optimize");
        } else if (mAllThemePhotoNum < inputPhotoCount) {
            Log.i(TAG, "Need to Select repeat theme");

            //NeedMoreThemeNum
            int mDiff = inputPhotoCount - mAllThemePhotoNum;

            // All themes together fall short of the target range. Each candidate starts with the
            // ids stored for the full total in the last row, then adds themes again to cover the
            // shortfall mDiff. Example: total 16 and item_count 10 give 20 targets and mDiff 4.
            if (mMatchPhotoCountTable.get(mThemeDataList.size() - 1).get((mAllThemePhotoNum - 1)) > 0) {

                for (int i = 0; i < mThemeDataList.size(); ++i) {

                    ArrayList<Long> mIDList  = new ArrayList<Long>();

                    //Add All pre theme
                    for (int k = 0; k < mMatchIDListTable.get(mThemeDataList.size() - 1).get(
                            (mAllThemePhotoNum - 1)).size(); ++k) {
                        mIDList.add(mMatchIDListTable.get(mThemeDataList.size() - 1).get(
                                (mAllThemePhotoNum - 1)).get(k).id);
                    }

                    // Row i's combination for target mDiff is appended only when its sum is below
                    // mDiff+10, so the repeated part overshoots by less than ten.
                    if ( (mMatchPhotoCountTable.get(i).get(mDiff -1) > 0) &&
                            mMatchPhotoCountTable.get(i).get(mDiff -1)  < (mDiff + 10))
                    {

                        for ( int k = 0 ; k < mMatchIDListTable.get(i).get(mDiff -1).size(); ++k ) {
                            mIDList.add(mMatchIDListTable.get(i).get(mDiff -1).get(k).id);
                        }

                        mMatchThemeIDList.add(mIDList);
                    }
                }

            }

        } else {

            // opt_photocount is the last row's sum for exactly item_count. Candidates from any row
            // and any target from item_count to item_count+10 are kept while their sum stays below
            // opt_photocount+10.
            int opt_photocount = mMatchPhotoCountTable.get(mThemeDataList.size() - 1)
                    .get((item_count - 1));

            for (int i = 0; i < mThemeDataList.size(); ++i) {

                for (int j = (item_count-1); j < (item_count + 10); ++j) {
                    if (mMatchPhotoCountTable.get(i).get(j) > 0
                            && mMatchPhotoCountTable.get(i).get(j) < (opt_photocount + 10)) {

                        ArrayList<Long> mIDList = new ArrayList<Long>();
                        for ( int k = 0 ; k < mMatchIDListTable.get(i).get(j).size(); ++k ) {
                            mIDList.add(mMatchIDListTable.get(i).get(j).get(k).id);
                        }
                        mMatchThemeIDList.add(mIDList);
                    }
                }
            }
        }

        //remove duplicate IDList
        for (int i = 0; i < mMatchThemeIDList.size(); ++i) {
            // Empty lists are left out of the result, whether they were cleared below as
            // duplicates or were empty to begin with.
            if (mMatchThemeIDList.get(i).size() == 0) {
                continue;
            }

            for (int j = (i + 1); j < mMatchThemeIDList.size(); ++j) {

                // Two lists count as duplicates only when they hold the same ids in the same
                // order; the later copy is cleared so it is skipped when its turn comes.
                if (mMatchThemeIDList.get(i).size() == mMatchThemeIDList.get(j).size() ) {
                    int check_same = 1;
                    for (int k = 0; k < mMatchThemeIDList.get(i).size(); ++k) {
                        long v1 = mMatchThemeIDList.get(i).get(k);
                        long v2 = mMatchThemeIDList.get(j).get(k);
                        if (v1 != v2) {
                            check_same = 0;
                            break;
                        }
                    }
                    if (check_same == 1) {
                        mMatchThemeIDList.get(j).clear();
                    }
                }
            }

            mResultThemeIDList.add(mMatchThemeIDList.get(i));

        }

        // Both working tables are local and are emptied before returning; only the Long id lists
        // in the result are kept.
        mMatchIDListTable.clear();

        mMatchPhotoCountTable.clear();

        return mResultThemeIDList;
    }

    /**
     * Theme id paired with the number of items its script holds.
     */
    private class ThemeData {
        long id = 0;
        int count = 0;

    }
}
