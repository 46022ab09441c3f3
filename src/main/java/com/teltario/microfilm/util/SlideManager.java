/*
 * Builds and keeps the ordered set of slide-show themes from rows of type 13 in the contentbox
 * table, while handing out one shared SlideScript for every getScript call. PrepareScript fills
 * mScriptList (entries by id) and mIndexList (display order) once, starting with the GetMore
 * entry. updateScript later re-reads the table and reconciles both, reporting through mIsUpdate
 * and mIsOnlyRemove whether anything was removed or added. getSlide turns a position or an id into
 * its SlideShow. Every read and write of the shared list and map happens under mObjectLock.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.LongSparseArray;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.preview.ThemeAdapter;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.Slide.GetMore;
import com.teltario.microfilm.script.Slide.Graceful;
import com.teltario.microfilm.script.Slide.Happy;
import com.teltario.microfilm.script.Slide.Jazz;
import com.teltario.microfilm.script.Slide.Lyric;
import com.teltario.microfilm.script.Slide.Romance;
import com.teltario.microfilm.script.Slide.Slide;
import com.teltario.microfilm.script.Slide.SlideShow;
import com.teltario.microfilm.script.SlideScript;

import java.util.ArrayList;

public class SlideManager extends ScriptManager{

    private final String TAG = "SlideManager";

    /**
     * The single script returned by every getScript overload, whatever index, id or ratio is
     * passed.
     */
    private Script SlideScript;
    /**
     * Never assigned after construction in this class, so getThemeShowRatio reports 0.
     */
    private int mShowRatio = 0;

    public SlideManager(Activity activity) {
        super(activity);

        SlideScript = new SlideScript(activity);
    }

    @Override
    public void PrepareScript() {

        synchronized (mObjectLock) {

            // Collected locally first: mList holds entries by slide id, and mIndex keeps the
            // display order with the GetMore entry at its position 0.
            LongSparseArray<SlideMap> mList = new LongSparseArray<SlideMap>();
            ArrayList<Long> mIndex = new ArrayList<Long>();

            SlideShow mTemplate;
            SlideMap mScriptMap;

            mTemplate = new GetMore(mActivity);
            mScriptMap = new SlideMap(mTemplate.getSlideId());
            mScriptMap.InsertTheme(mTemplate);

            mList.put(mScriptMap.mID, mScriptMap);
            mIndex.add(mScriptMap.mID);

            ContentLoader mContent = new ContentLoader(mActivity);

            ContentDB mContentDB = new ContentDB(mActivity);
            SQLiteDatabase db = mContentDB.getWritableDatabase();

            // The ORDER BY sets display position: lower showindex first, then newer adddate, then
            // higher id. For example, two rows with showindex 0 added at times 200 and 100 appear
            // as 200, then 100.
            String sql = "SELECT * FROM contentbox WHERE type = '13' ORDER BY showindex ASC, adddate DESC, id DESC";
            Cursor mCursor = db.rawQuery(sql, null);
            while(mCursor.moveToNext()){

                long mID = mCursor.getLong(mCursor.getColumnIndex("id"));
                boolean mIsContent = true;

                if (mCursor.getInt(mCursor.getColumnIndex("ispreload")) == 1)
                    mIsContent = false;

                // Preloaded rows, and every row while the content loader is not ready, are matched
                // only against the built-in ids below. A row that matches none of them is skipped
                // without an entry.
                if (!mIsContent || !mContent.getIsReady()) {

                    // Built-in slide themes identified by their fixed content ids
                    if (mID == 615110001L) {

                        mTemplate = new Romance(mActivity);
                        mScriptMap = new SlideMap(mTemplate.getSlideId());
                        mScriptMap.InsertTheme(mTemplate);
                        mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));

                        mList.put(mScriptMap.mID, mScriptMap);
                        mIndex.add(mScriptMap.mID);

                    } else if (mID == 615110002L) {

                        mTemplate = new Lyric(mActivity);
                        mScriptMap = new SlideMap(mTemplate.getSlideId());
                        mScriptMap.InsertTheme(mTemplate);
                        mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));

                        mList.put(mScriptMap.mID, mScriptMap);
                        mIndex.add(mScriptMap.mID);

                    } else if (mID == 615110003L) {

                        mTemplate = new Jazz(mActivity);
                        mScriptMap = new SlideMap(mTemplate.getSlideId());
                        mScriptMap.InsertTheme(mTemplate);
                        mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));

                        mList.put(mScriptMap.mID, mScriptMap);
                        mIndex.add(mScriptMap.mID);

                    } else if (mID == 615110004L) {

                        mTemplate = new Happy(mActivity);
                        mScriptMap = new SlideMap(mTemplate.getSlideId());
                        mScriptMap.InsertTheme(mTemplate);
                        mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));

                        mList.put(mScriptMap.mID, mScriptMap);
                        mIndex.add(mScriptMap.mID);

                    } else if (mID == 615110005L) {

                        mTemplate = new Graceful(mActivity);
                        mScriptMap = new SlideMap(mTemplate.getSlideId());
                        mScriptMap.InsertTheme(mTemplate);
                        mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));

                        mList.put(mScriptMap.mID, mScriptMap);
                        mIndex.add(mScriptMap.mID);

                    }

                } else {

                    // Downloaded content gets its SlideShow from the loader. adddate is stored so
                    // that updateScript can later tell whether the row changed.
                    Slide mSlideShow = mContent.loadSlide(mID);
                    if (mSlideShow != null) {

                        mScriptMap = new SlideMap(mSlideShow.getSlideId());
                        mScriptMap.InsertTheme(mSlideShow);
                        mScriptMap.mIsContent = true;
                        mScriptMap.mContentID = mID;
                        mScriptMap.mShowNewIcon = (mCursor.getInt(mCursor.getColumnIndex("newicon")) > 0 ? true : false);
                        mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));
                        mScriptMap.mAddTime = mCursor.getLong(mCursor.getColumnIndex("adddate"));
                        mScriptMap.mMusicPath = mSlideShow.getMusicPath();

                        mList.put(mScriptMap.mID, mScriptMap);
                        mIndex.add(mScriptMap.mID);

                    } else {
                        // A row whose slide can no longer be loaded has its download record
                        // removed by contentid and gets no entry.
                        Log.e(TAG, "mID" + mID + " has been remove, we should delete it!!");
                        DownloadUtils.removeDownloadedInfo(mActivity, mCursor.getString(mCursor.getColumnIndex("contentid")));
                    }

                }

            }

            mCursor.close();
            db.close();
            mContentDB.close();

            // Entries are copied by key into mScriptList. The order is appended to mIndexList
            // rather than replacing it.
            for(int i = 0; i < mList.size(); i++){
                mScriptList.put(mList.keyAt(i), mList.valueAt(i));
            }

            mIndexList.addAll(mIndex);

            mIsPrepared = true;
        }
    }

    @Override
    public void updateScript() {
        synchronized (mObjectLock) {
            // Both flags start at "nothing changed". mIsUpdate turns true on any removal or
            // addition, and mIsOnlyRemove turns false as soon as one entry is added.
            mIsUpdate = false;
            mIsOnlyRemove = true;

            ContentLoader mContent = new ContentLoader(mActivity);
            LongSparseArray<SlideMap> mSlideList = new LongSparseArray<SlideMap>();

            ContentDB mContentDB = new ContentDB(mActivity);
            SQLiteDatabase db = mContentDB.getWritableDatabase();

            String sql = "SELECT * FROM contentbox WHERE type = '13' ORDER BY showindex ASC, adddate DESC, id DESC";
            Cursor mCursor = db.rawQuery(sql, null);

            ArrayList<Long> mList = new ArrayList<Long>();

            // The leading ThemeAdapter.getStartPosition() positions of the old order are carried
            // over unchanged. mIndexList must already hold at least that many ids, or get throws.
            for(int i = 0; i < ThemeAdapter.getStartPosition(); i++){
                mList.add(mIndexList.get(i));
            }

            while(mCursor.moveToNext()){

                long mID = mCursor.getLong(mCursor.getColumnIndex("id"));
                long mTime = mCursor.getLong(mCursor.getColumnIndex("adddate"));

                // Every row id joins the new order, even when its slide is not reloaded below or
                // the loader is not ready.
                mList.add(mID);

                // Reloads only rows that are new or whose adddate changed since they were loaded.
                // Preloaded rows that already have an entry keep their built-in theme.
                if (mScriptList.get(mID) == null || (mCursor.getInt(mCursor.getColumnIndex("ispreload")) != 1
                        && mScriptList.get(mID).mAddTime != mTime)) {

                    // While the loader is not ready, new or changed rows get no entry, although
                    // their ids stay in mList.
                    if (mContent.getIsReady()) {

                        Slide mSlideShow = mContent.loadSlide(mID);
                        if (mSlideShow != null) {

                            SlideMap mScriptMap = new SlideMap(mSlideShow.getSlideId());
                            mScriptMap.InsertTheme(mSlideShow);
                            mScriptMap.mIsContent = true;
                            mScriptMap.mContentID = mID;
                            mScriptMap.mShowNewIcon = (mCursor.getInt(mCursor.getColumnIndex("newicon")) > 0 ? true : false);
                            mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));
                            mScriptMap.mAddTime = mTime;
                            mScriptMap.mMusicPath = mSlideShow.getMusicPath();

                            mSlideList.put(mScriptMap.mID, mScriptMap);

                        } else {
                            // Removes the matching value, not the element at that position, so the
                            // failed id leaves the new order.
                            mList.remove(Long.valueOf(mID));

                            Log.e(TAG, "The new mID" + mID + " has been remove, we should delete it!!");
                            DownloadUtils.removeDownloadedInfo(mActivity, mCursor.getString(mCursor.getColumnIndex("contentid")));
                        }

                    }

                }
            }

            mCursor.close();
            db.close();
            mContentDB.close();

            // Walks backwards so that removeAt does not shift entries still to be visited; any key
            // missing from the new order is dropped. Example: old order [A, 1, 2] with start
            // position 1 and rows 1 and 3 gives mList [A, 1, 3]. Entry 2 is removed and mIsUpdate
            // becomes true.
            for (int i = mScriptList.size() - 1; i >= 0; i--) {
                if (!mList.contains(mScriptList.keyAt(i))) {
                    mIsUpdate = true;
                    mScriptList.removeAt(i);
                }
            }

            // Newly loaded entries are added after the removal pass. In the example, loading entry
            // 3 sets mIsOnlyRemove to false.
            for (int i = 0; i < mSlideList.size(); i++) {
                mIsUpdate = true;
                mIsOnlyRemove = false;
                mScriptList.put(mSlideList.valueAt(i).mID, mSlideList.valueAt(i));
            }

            mIndexList.clear();
            // The new list replaces the old one outright, and the old list is emptied by clear(),
            // so anyone still holding it sees it empty.
            mIndexList = mList;
        }
    }

    @Override
    public void InitialScript() {

        synchronized (mObjectLock) {
            // Initialises the shared script's theme, which is the same object every getScript
            // overload returns.
            SlideScript.InitialTheme();
        }
    }

    @Override
    public Script getScript(int index) {

        synchronized (mObjectLock) {
            return this.SlideScript;
        }
    }

    @Override
    public Script getScript(int index, int ScreenRatio) {

        synchronized (mObjectLock) {
            return this.SlideScript;
        }
    }

    @Override
    public Script getScript(long ThemeID) {

        synchronized (mObjectLock) {
            return this.SlideScript;
        }
    }

    @Override
    public Script getScript(long ThemeID, int ScreenRatio) {

        synchronized (mObjectLock) {
            return this.SlideScript;
        }
    }

    public SlideShow getSlide(int index) {
        SlideShow mSlideShow;

        synchronized (mObjectLock) {

            // Returns null for a position past the end of the order. It also returns null for an
            // id with no entry, such as one kept in the order while the loader was not ready.
            if (index < mIndexList.size()) {
                SlideMap sm = (SlideMap) mScriptList.get(mIndexList.get(index));
                if (sm != null) {
                    mSlideShow = sm.getSlide();
                } else
                    mSlideShow = null;
            } else {
                mSlideShow = null;
            }

            return mSlideShow;
        }
    }

    public SlideShow getSlide(long SlideID) {
        SlideShow mSlideShow;

        synchronized (mObjectLock) {
            // Looks the id up directly in mScriptList, bypassing the display order.
            if (mScriptList.get(SlideID) != null) {
                SlideMap sm = (SlideMap) mScriptList.get(SlideID);
                if (sm != null) {
                    mSlideShow = sm.getSlide();
                } else
                    mSlideShow = null;
            } else {
                mSlideShow = null;
            }
            return mSlideShow;
        }
    }

    @Override
    public long getThemeID(int index) {
        // The index is ignored; the id always comes from the single shared script.
        return this.SlideScript.getThemeId();
    }

    @Override
    public int getThemeShowRatio(long ThemeID) {
        return this.mShowRatio;
    }

    /**
     * Adds one SlideShow to the base entry. InsertTheme sets it after construction, and getSlide
     * returns null until then.
     */
    private class SlideMap extends ScriptManager.ScriptMap{

        private SlideShow mSlideShow;

        public SlideMap(long Id) {
            super(Id);
        }

        public SlideShow getSlide(){
            return this.mSlideShow;
        }

        public void InsertTheme(SlideShow mSlide){
            this.mSlideShow = mSlide;
        }
    }
}
