/*
 * Maintains the ordered set of video-show themes that ScriptManager holds in mScriptList, keyed by
 * id, and mIndexList, the display order. PrepareScript builds it once: the GetMore template first,
 * then downloaded content rows of type '14' from the contentbox table, then three preloaded
 * templates. updateScript re-reads the table, reloads only rows whose adddate changed, drops
 * entries no longer listed, and sets mIsUpdate and mIsOnlyRemove to describe the change. All of
 * this runs under mObjectLock; every getScript overload returns the same VideoScript, while the
 * per-theme VideoShow objects come from getVideoShow.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.preview.VideoAdapter;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.CdnVideoShow;
import com.teltario.microfilm.script.video.GetMore;
import com.teltario.microfilm.script.video.Nights;
import com.teltario.microfilm.script.video.Sports;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.script.video.YoungParty;

import java.util.ArrayList;

public class VideoManager extends ScriptManager {
    private final String TAG = "VideoManager";

    /**
     * The one Script handed out by every getScript overload and initialised by InitialScript.
     */
    private Script videoScript;
    /**
     * Stays 0 in this class, so getThemeShowRatio returns 0 for every theme.
     */
    private int mShowRatio = 0;

    public VideoManager(Activity activity) {
        super(activity);
        videoScript = new VideoScript(activity);

    }

    @Override
    public void PrepareScript() {
        synchronized (mObjectLock) {
            LongSparseArray<VideoMap> videoShowList = new LongSparseArray<VideoMap>();
            ArrayList<Long> index = new ArrayList<Long>();

            // Added first so the GetMore entry sits at display position 0.
            VideoShow mTemplate = new GetMore(mActivity);
            VideoMap mScriptMap = new VideoMap(mTemplate.getVideoThemeId());
            mScriptMap.InsertTheme(mTemplate);
            videoShowList.put(mScriptMap.mID, mScriptMap);
            index.add(mScriptMap.mID);

            ContentLoader mContent = new ContentLoader(mActivity);
            ContentDB mContentDB = new ContentDB(mActivity);
            SQLiteDatabase db = mContentDB.getWritableDatabase();
            // Rows come back ordered by showindex ascending, then newest adddate and highest id
            // first; this order becomes the display order.
            String sql = "SELECT * FROM contentbox WHERE type = '14' ORDER BY showindex ASC, adddate DESC, id DESC";
            Cursor mCursor = db.rawQuery(sql, null);
            long mID;
            boolean mIsContent;

            while (mCursor.moveToNext()) {
                mID = mCursor.getLong(mCursor.getColumnIndex("id"));
                // Rows whose ispreload is not 1 are downloaded content; preloaded rows are skipped
                // because addPreloadScript adds those themes itself.
                mIsContent = mCursor.getInt(mCursor.getColumnIndex("ispreload")) != 1 ? true : false;
                // When the loader is not ready, no content rows are added at all.
                if (mIsContent && mContent.getIsReady()) {
                    CdnVideoShow videoShow = mContent.loadVideoShow(mID);
                    if (videoShow != null) {
                        mScriptMap = new VideoMap(videoShow.getVideoThemeId());
                        mScriptMap.InsertTheme(videoShow);
                        mScriptMap.mIsContent = true;
                        mScriptMap.mContentID = mID;
                        mScriptMap.mShowNewIcon = mCursor.getInt(mCursor.getColumnIndex("newicon")) > 0 ? true : false;
                        mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));
                        mScriptMap.mAddTime = mCursor.getLong(mCursor.getColumnIndex("adddate"));
                        mScriptMap.mMusicPath = videoShow.getMusicPath();
                        videoShowList.put(mScriptMap.mID, mScriptMap);
                        index.add(mScriptMap.mID);
                    }else{
                        // A null result means the content could not be loaded; its download
                        // record, keyed by the contentid column, is removed, and it is left out of
                        // both lists.
                        MicroFilmImpl.debugLog('w', TAG, "(debugCdn) ", "PrepareScript (L:88): " + "PrepareScript: mID " + mID + " has been remove, we should delete it!", null);
                        DownloadUtils.removeDownloadedInfo(mActivity, mCursor.getString(mCursor.getColumnIndex("contentid")));
                    }
                }
            }
            mCursor.close();
            db.close();
            mContentDB.close();


            addPreloadScript(videoShowList, index);

            // put replaces any existing map with the same key, so a repeated id keeps only the
            // last map.
            for (int i = 0; i < videoShowList.size(); i++) {
                mScriptList.put(videoShowList.keyAt(i), videoShowList.valueAt(i));
            }

            // Appended to whatever mIndexList already holds rather than replacing it.
            mIndexList.addAll(index);

            mIsPrepared = true;
        }
    }


    @Override
    public void updateScript() {
        synchronized (mObjectLock) {
            // Starting state: mIsUpdate becomes true when any entry is removed or added, and
            // mIsOnlyRemove becomes false only when one is added or reloaded; e.g. one deleted
            // theme and no new ones leaves true and true.
            mIsUpdate = false;
            mIsOnlyRemove = true;
            LongSparseArray<VideoMap> videoShowList = new LongSparseArray<VideoMap>();
            ArrayList<Long> index = new ArrayList<Long>();

            ContentLoader mContent = new ContentLoader(mActivity);
            ContentDB mContentDB = new ContentDB(mActivity);
            SQLiteDatabase db = mContentDB.getWritableDatabase();
            String sql = "SELECT * FROM contentbox WHERE type = '14' ORDER BY showindex ASC, adddate DESC, id DESC";
            Cursor mCursor = db.rawQuery(sql, null);
            long mID;
            long mTime;

            // keep the entries before the adapter's start position in their current order
            for (int i = 0; i < VideoAdapter.getStartPosition(); i++) {
                // Requires mIndexList to hold at least getStartPosition entries, so PrepareScript
                // must have run first.
                index.add(mIndexList.get(i));
            }

            while (mCursor.moveToNext()) {
                mID = mCursor.getLong(mCursor.getColumnIndex("id"));
                mTime = mCursor.getLong(mCursor.getColumnIndex("adddate"));
                // Rows with ispreload 1 are skipped; preloaded themes come from addPreloadScript.
                if (mCursor.getInt(mCursor.getColumnIndex("ispreload")) == 1) {
                    continue;
                }

                // Added before the reload check, so unchanged entries keep their place in the new
                // order.
                index.add(mID);

                // Skips the reload when a map with the same adddate exists or the loader is not
                // ready; e.g. stored 100 and row 100 skips, row 200 reloads. An id kept while the
                // loader is not ready may have no map, and getVideoShow then returns null for it.
                if ((mScriptList.get(mID) != null && mScriptList.get(mID).mAddTime == mTime) || !mContent.getIsReady()) {
                    continue;
                }

                CdnVideoShow videoShow = mContent.loadVideoShow(mID);
                if (videoShow != null) {
                    VideoMap mScriptMap = new VideoMap(videoShow.getVideoThemeId());
                    mScriptMap.InsertTheme(videoShow);
                    mScriptMap.mIsContent = true;
                    mScriptMap.mContentID = mID;
                    mScriptMap.mShowNewIcon = mCursor.getInt(mCursor.getColumnIndex("newicon")) > 0 ? true : false;
                    mScriptMap.mShowIndex = mCursor.getInt(mCursor.getColumnIndex("showindex"));
                    mScriptMap.mAddTime = mTime;
                    mScriptMap.mMusicPath = videoShow.getMusicPath();
                    videoShowList.put(mScriptMap.mID, mScriptMap);
                } else {
                    // Removes the id by value, undoing the add above, before the download record
                    // is dropped.
                    index.remove(Long.valueOf(mID));
                    MicroFilmImpl.debugLog('w', TAG, "(debugCdn) ", "updateScript (L:163): " + "updateScript: mID " + mID + " has been remove, we should delete it!", null);
                    DownloadUtils.removeDownloadedInfo(mActivity, mCursor.getString(mCursor.getColumnIndex("contentid")));

                }
            }
            mCursor.close();
            db.close();
            mContentDB.close();

            // With a null list only the preload ids are appended; their existing maps in
            // mScriptList are kept.
            addPreloadScript(null, index);

            // Walks backwards because removeAt shifts later entries down; any key not in the new
            // order is dropped.
            for (int i = mScriptList.size() - 1; i >= 0; i--) {
                if (!index.contains(mScriptList.keyAt(i))) {
                    mIsUpdate = true;
                    mScriptList.removeAt(i);
                }
            }

            // New or reloaded maps replace existing ones and mark the update as more than a
            // removal.
            for (int i = 0; i < videoShowList.size(); i++) {
                mIsUpdate = true;
                mIsOnlyRemove = false;
                mScriptList.put(videoShowList.valueAt(i).mID, videoShowList.valueAt(i));
            }

            // The old list object is emptied and then replaced by the newly built order.
            mIndexList.clear();
            mIndexList = index;
        }
    }


    /**
     * Preloaded themes are appended in this fixed order after the downloaded content.
     */
    private void addPreloadScript(LongSparseArray<VideoMap> list, ArrayList<Long> index) {
        addScript(new Sports(mActivity), list, index);
        addScript(new YoungParty(mActivity), list, index);
        addScript(new Nights(mActivity), list, index);
    }


    /**
     * With a list, a map with showindex -1 is stored; either way the theme id is appended to the
     * order.
     */
    private void addScript(VideoShow mTemplate, LongSparseArray<VideoMap> list, ArrayList<Long> index) {
        if (list != null) {
            VideoMap mScriptMap = new VideoMap(mTemplate.getVideoThemeId());
            mScriptMap.InsertTheme(mTemplate);
            mScriptMap.mShowIndex = -1;
            list.put(mScriptMap.mID, mScriptMap);
        }
        index.add(mTemplate.getVideoThemeId());
    }


    /**
     * Per-theme entry that keeps the loaded VideoShow alongside the ScriptMap fields.
     */
    private class VideoMap extends ScriptManager.ScriptMap {
        private VideoMap(long Id) {
            super(Id);
        }

        private VideoShow mVideoShow;

        private VideoShow getVideoShow() {
            return mVideoShow;
        }

        private void InsertTheme(VideoShow videoShow) {
            mVideoShow = videoShow;
        }

    }

    @Override
    public void InitialScript() {
        synchronized (mObjectLock) {
            videoScript.InitialTheme();
        }
    }

    @Override
    public Script getScript(int index) {
        synchronized (mObjectLock) {
            return videoScript;
        }
    }

    @Override
    public Script getScript(int index, int ScreenRatio) {
        synchronized (mObjectLock) {
            return videoScript;
        }
    }

    @Override
    public Script getScript(long ThemeID) {
        synchronized (mObjectLock) {
            return videoScript;
        }
    }

    @Override
    public Script getScript(long ThemeID, int ScreenRatio) {
        synchronized (mObjectLock) {
            return videoScript;
        }
    }

    /**
     * Maps a display position to its id through mIndexList, then to the stored VideoShow; returns
     * null past the end or when the id has no map, while a negative index throws from get.
     */
    public VideoShow getVideoShow(int index) {
        synchronized (mObjectLock) {
            if(index < mIndexList.size()) {
                VideoMap videoMap = (VideoMap) mScriptList.get(mIndexList.get(index));
                if (videoMap != null) {
                    return videoMap.getVideoShow();
                }
            }
            return null;
        }
    }

    public VideoShow getVideoShow(long videoShowThemeID) {
        synchronized (mObjectLock) {
            if (mScriptList.get(videoShowThemeID) == null){
                return null;
            }
            VideoMap videoMap = (VideoMap) mScriptList.get(videoShowThemeID);
            if (videoMap != null) {
                return videoMap.getVideoShow();
            }
            return null;
        }
    }


    /**
     * Indexes mScriptList directly, whose values are in ascending key order, not display order.
     */
    public VideoShow getVideoShowTemplate(int index) {
        synchronized (mObjectLock) {
            VideoMap videoMap = (VideoMap) mScriptList.valueAt(index);
            return videoMap != null ? videoMap.getVideoShow() : null;
        }
    }

    /**
     * Ignores index and returns the shared script's theme id.
     */
    @Override
    public long getThemeID(int index) {
        return videoScript.getThemeId();
    }

    @Override
    public int getThemeShowRatio(long ThemeID) {
        return mShowRatio;
    }


}
