/*
 * Abstract base for a registry of scripts. Entries are ScriptMap records keyed by theme id in
 * mScriptList, and mIndexList holds those ids in positional order. Nothing in this class adds
 * entries: loading (InitialScript, PrepareScript, updateScript) and building Script objects
 * through the getScript overloads are left to subclasses. The base class gives lookups by position
 * or by id, all under one lock. It also clears an entry's new-icon flag both in memory and in the
 * contentbox table.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.script.Script;

import java.util.ArrayList;

public abstract class ScriptManager {
    private final String TAG = "ScriptManager";
    /**
     * Guards mScriptList and mIndexList. Every accessor here locks on it, so a subclass writing
     * either collection needs to hold it too.
     */
    protected final Object mObjectLock = new Object();
    protected Activity mActivity;
    protected LongSparseArray<ScriptMap> mScriptList = new LongSparseArray<ScriptMap>();
    /**
     * Gives the position of each theme id. Position-based accessors go from index to id to entry.
     */
    protected ArrayList<Long> mIndexList = new ArrayList<Long>();
    /**
     * These three flags are only reported through IsUpdate, IsOnlyRemove and IsPrePared; no method
     * here changes them.
     */
    protected boolean mIsUpdate = false;
    protected boolean mIsOnlyRemove = true;
    protected boolean mIsPrepared = false;

    /**
     * One record per theme. It is an inner class so that DisableNewIcon can reach the manager's
     * activity to open the database.
     */
    class ScriptMap {
        public long mID;
        public long mContentID;
        public boolean mIsContent = false;
        public String mMusicPath;
        public String mMusicPatternPath;
        public int mShowIndex = -1;
        public long mAddTime = 0;
        public boolean mShowNewIcon = false;
        protected int mMainRatio = 0;
        protected int mShowRatio = 0;

        public ScriptMap(long Id) {
            mID = Id;
        }

        public int getShowRatio() {
            return mShowRatio;
        }

        /**
         * The database row is updated only for a content entry that is currently showing the icon.
         * The in-memory flag is cleared either way, so repeated calls write to the database at
         * most once.
         */
        public void DisableNewIcon() {
            if (mIsContent && mShowNewIcon) {
                ContentDB mContentDB = new ContentDB(mActivity);
                SQLiteDatabase mDatabase = mContentDB.getWritableDatabase();
                mDatabase.execSQL("UPDATE contentbox SET newicon = 0 WHERE id = '" + mContentID + "'");
                mDatabase.close();
                mContentDB.close();
            }

            mShowNewIcon = false;
        }
    }

    public ScriptManager(Activity activity) {
        mActivity = activity;
    }

    public abstract void InitialScript();

    public abstract void PrepareScript();

    public abstract void updateScript();

    public boolean IsPrePared() {
        return mIsPrepared;
    }

    public boolean IsUpdate() {
        return mIsUpdate;
    }

    public boolean IsOnlyRemove() {
        return mIsOnlyRemove;
    }

    public void setScript(Object mObject) {

    }

    public abstract Script getScript(int type);

    public abstract Script getScript(long mScriptID);

    public abstract Script getScript(int type, int id);

    public abstract Script getScript(long type, int id);

    public int getScriptSize() {
        int mRunTimeSize = 0;
        synchronized (mObjectLock) {
            mRunTimeSize = mScriptList.size();
        }
        return mRunTimeSize;
    }

    /**
     * Position-based methods throw IndexOutOfBoundsException for an index outside mIndexList. An
     * id that is in the list but not in the map returns false or null instead.
     */
    public long getThemeID(int index) {
        synchronized (mObjectLock) {
            return mIndexList.get(index);
        }
    }

    public boolean getIsContent(int index) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(mIndexList.get(index));
            return mScriptMap != null ? mScriptList.get(mIndexList.get(index)).mIsContent : false;
        }
    }

    public boolean getIsShowNewIcon(int index) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(mIndexList.get(index));
            return mScriptMap != null ? mScriptList.get(mIndexList.get(index)).mShowNewIcon : false;
        }
    }

    public boolean getIsContent(long ThemeID) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(ThemeID);
            return mScriptMap != null ? mScriptList.get(ThemeID).mIsContent : false;
        }
    }

    public String getMusicPath(long ThemeID) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(ThemeID);
            return mScriptMap != null ? mScriptList.get(ThemeID).mMusicPath : null;
        }
    }

    public String getMusicPath(int index) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(mIndexList.get(index));
            return mScriptMap != null ? mScriptList.get(mIndexList.get(index)).mMusicPath : null;
        }
    }

    public String getMusicPatternPath(int index) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(mIndexList.get(index));
            return mScriptMap != null ? mScriptList.get(mIndexList.get(index)).mMusicPatternPath : null;
        }
    }

    public String getMusicPatternPath(long ThemeID) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(ThemeID);
            return mScriptMap != null ? mScriptList.get(ThemeID).mMusicPatternPath : null;
        }
    }

    /**
     * The manager lock is held during the database write, so other lookups wait until it finishes.
     */
    public void DisableNewIcon(int index) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(mIndexList.get(index));
            if (mScriptMap != null) {
                mScriptMap.DisableNewIcon();
            }
        }
    }

    /**
     * Returns 0 for an unknown id, the same as a new record's initial value.
     */
    public int getThemeShowRatio(long ThemeID) {
        synchronized (mObjectLock) {
            ScriptMap mScriptMap = mScriptList.get(ThemeID);
            return mScriptMap != null ? mScriptMap.getShowRatio() : 0;
        }
    }

    /**
     * Clears both collections together under the lock. The prepared, update and remove flags stay
     * as they were.
     */
    public void destroy() {
        synchronized (mObjectLock) {
            mScriptList.clear();
            mIndexList.clear();
        }
    }
}
