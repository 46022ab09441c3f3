/*
 * Builds and keeps the list of video themes the app offers, where each entry is a ThemeMap that
 * groups one Script per screen ratio under a single theme id. The constructor seeds the GetMore
 * entry. PrepareScript then appends MuxTheme and one entry per type-1 row of the contentbox table:
 * downloaded themes are loaded through ContentLoader, and preloaded ones are built from their
 * classes. updateScript re-reads the same table to rebuild the display order, reload changed
 * entries and drop vanished ones, and it reports the result through mIsUpdate and mIsOnlyRemove.
 * The getters turn a display index into an id through mIndexList and then look the id up in
 * mScriptList, and every access to these shared structures holds mObjectLock.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.ThemeAdapter;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.Theme.GetMore;
import com.teltario.microfilm.script.Theme.Kids;
import com.teltario.microfilm.script.Theme.Leisure;
import com.teltario.microfilm.script.Theme.Life;
import com.teltario.microfilm.script.Theme.Memory;
import com.teltario.microfilm.script.Theme.MuxTheme;
import com.teltario.microfilm.script.Theme.Romance;
import com.teltario.microfilm.script.Theme.Theme;

import java.util.ArrayList;

public class ThemeManager extends ScriptManager {
	private final String TAG = "ThemeManager";
	
	/**
	 * Holds the screen-ratio variants of one theme, with the main and show ratios kept in fields
	 * inherited from ScriptMap.
	 */
	private class ThemeMap extends ScriptMap {
		private SparseArray<Script> mMapping = new SparseArray<Script>();

		public ThemeMap(long Id) {
			super(Id);
		}

		/**
		 * Returns the variant at the ratio recorded by the last inserted script that is not a
		 * sub-theme.
		 */
		public Script getTheme() {
			return mMapping.get(mMainRatio);
		}

		public Script getTheme(int ScreenRatio) {
			return mMapping.get(ScreenRatio);
		}

		/**
		 * Only a main (non-sub) script moves the main and show ratios; a later script with the
		 * same ratio replaces the earlier one in the mapping.
		 */
		public void InsertTheme(Script mScript) {
			if (!mScript.IsSubTheme()) {
				mMainRatio = mScript.getThemeRatio();
				mShowRatio = mScript.getThemeRatio();
			}

			mMapping.put(mScript.getThemeRatio(), mScript);
		}
		
		/**
		 * Scripts that report themselves as already initialised are skipped, so repeated calls do
		 * no extra work.
		 */
		public void InitialTheme(){
			for(int i = 0; i < mMapping.size(); i++){
				Script mScript = mMapping.valueAt(i);
				if(!mScript.IsInitial()){
					mScript.InitialTheme();
				}
			}
		}
	}

	/**
	 * The GetMore entry is added first, so it sits at index 0 ahead of everything PrepareScript
	 * appends.
	 */
	public ThemeManager(Activity activity) {
		super(activity);

		Script mScript = new GetMore(mActivity);
		ThemeMap mScriptMap = new ThemeMap(mScript.getThemeId());
		mScriptMap.InsertTheme(mScript);
		mScriptList.put(mScriptMap.mID, mScriptMap);
		mIndexList.add(mScriptMap.mID);
	}

	@Override
	public void PrepareScript() {
		// Entries are built in local collections and copied into the shared ones only at the end,
		// so readers waiting on the lock never see a half-built list.
		synchronized(mObjectLock){
			LongSparseArray<ThemeMap> mList = new LongSparseArray<ThemeMap>();
			ArrayList<Long> mIndex = new ArrayList<Long>();
	
			// MuxTheme always comes first in this batch, before any database row.
			Script mScript = new MuxTheme(mActivity);
			ThemeMap mScriptMap = new ThemeMap(mScript.getThemeId());
			mScriptMap.InsertTheme(mScript);
			mList.put(mScriptMap.mID, mScriptMap);
			mIndex.add(mScriptMap.mID);
	
			ContentLoader mContent = new ContentLoader(mActivity);
			ContentDB mContentDB = new ContentDB(mActivity);
			SQLiteDatabase db = mContentDB.getWritableDatabase();
			// The sort order here becomes the display order: lowest showindex first, then newest
			// adddate, then highest id.
			String sql = "SELECT * FROM contentbox WHERE type = '1' ORDER BY showindex ASC, adddate DESC, id DESC";
			Cursor mCursor = db.rawQuery(sql, null);
	
			while (mCursor.moveToNext()) {
				long mID = mCursor.getLong(mCursor.getColumnIndex("id"));
				// Only ispreload == 1 marks a built-in theme; any other value is treated as
				// downloaded content.
				boolean mIsContent = mCursor.getInt(mCursor.getColumnIndex("ispreload")) == 1 ? false
						: true;
	
				// When the loader is not ready, a downloaded row falls into the preloaded branch,
				// where it gets no entry unless its id matches one of the fixed ids.
				if (mIsContent && mContent.getIsReady()) {
					ArrayList<Theme> mTheme = mContent.loadTheme(mID);
					// An empty result means the theme's content could not be loaded, so the row's
					// download record is removed instead of adding an entry.
					if(mTheme.size()>0){
						// The map is keyed by the first loaded theme's id, not the row id, and the
						// music paths also come from that first theme.
						mScriptMap = new ThemeMap(mTheme.get(0).getThemeId());
	
						for (int i = 0; i < mTheme.size(); i++) {
							mScriptMap.InsertTheme(mTheme.get(i));
						}
						mScriptMap.mIsContent = true;
						mScriptMap.mContentID = mID;
						mScriptMap.mShowNewIcon = mCursor.getInt(mCursor
								.getColumnIndex("newicon")) > 0 ? true
								: false;
						mScriptMap.mShowIndex = mCursor.getInt(mCursor
								.getColumnIndex("showindex"));
						mScriptMap.mAddTime = mCursor.getLong(mCursor.getColumnIndex("adddate"));
						mScriptMap.mMusicPath = mTheme.get(0).getMusicPath();
						mScriptMap.mMusicPatternPath = mTheme.get(0).getMusicPattern();
						mList.put(mScriptMap.mID, mScriptMap);
						mIndex.add(mScriptMap.mID);
					}else{
						Log.e(TAG, "mID"+ mID+" has been remove, we should delete it!!");
						DownloadUtils.removeDownloadedInfo(mActivity, mCursor.getString(mCursor.getColumnIndex("contentid")));
					}
				} else {
					// Preloaded themes are built in and matched by their fixed content id
					if (mID == 115030001L) {
						mScript = new Kids(mActivity);
						mScriptMap = new ThemeMap(mScript.getThemeId());
						mScriptMap.InsertTheme(mScript);
						mScriptMap.mShowIndex = mCursor.getInt(mCursor
								.getColumnIndex("showindex"));
						mList.put(mScriptMap.mID, mScriptMap);
						mIndex.add(mScriptMap.mID);
					} else if (mID == 114090003L) {
						mScript = new Memory(mActivity);
						mScriptMap = new ThemeMap(mScript.getThemeId());
						mScriptMap.InsertTheme(mScript);
						mScriptMap.mShowIndex = mCursor.getInt(mCursor
								.getColumnIndex("showindex"));
						mList.put(mScriptMap.mID, mScriptMap);
						mIndex.add(mScriptMap.mID);
					} else if (mID == 114090005L) {
						mScript = new Life(mActivity);
						mScriptMap = new ThemeMap(mScript.getThemeId());
						mScriptMap.InsertTheme(mScript);
						mScriptMap.mShowIndex = mCursor.getInt(mCursor
								.getColumnIndex("showindex"));
						mList.put(mScriptMap.mID, mScriptMap);
						mIndex.add(mScriptMap.mID);
					} else if (mID == 115010001L) {
						mScript = new Leisure(mActivity);
						mScriptMap = new ThemeMap(mScript.getThemeId());
						mScriptMap.InsertTheme(mScript);
						mScriptMap.mShowIndex = mCursor.getInt(mCursor
								.getColumnIndex("showindex"));
						mList.put(mScriptMap.mID, mScriptMap);
						mIndex.add(mScriptMap.mID);
					} else if (mID == 115020001L) {
						mScript = new Romance(mActivity);
						mScriptMap = new ThemeMap(mScript.getThemeId());
						mScriptMap.InsertTheme(mScript);
						mScriptMap.mShowIndex = mCursor.getInt(mCursor
								.getColumnIndex("showindex"));
						mList.put(mScriptMap.mID, mScriptMap);
						mIndex.add(mScriptMap.mID);
					}
				}
			}
	
			mCursor.close();
			db.close();
	
			mContentDB.close();
			
			// Copying by key overwrites any existing entry with the same id.
			for (int i = 0; i < mList.size(); i++) {
				mScriptList.put(mList.keyAt(i), mList.valueAt(i));
			}
	
			// New ids are appended after whatever the index list already holds, such as the
			// GetMore entry from the constructor.
			mIndexList.addAll(mIndex);
			mIsPrepared = true;
		}
	}

	@Override
	public void updateScript() {
		synchronized(mObjectLock){
			// mIsUpdate becomes true if anything is removed or loaded; mIsOnlyRemove stays true
			// unless at least one theme is loaded.
			mIsUpdate = false;
			mIsOnlyRemove = true;
			LongSparseArray<ThemeMap> mThemeList = new LongSparseArray<ThemeMap>();
	
			ContentLoader mContent = new ContentLoader(mActivity);
			ContentDB mContentDB = new ContentDB(mActivity);
			SQLiteDatabase db = mContentDB.getWritableDatabase();
			String sql = "SELECT * FROM contentbox WHERE type = '1' ORDER BY showindex ASC, adddate DESC, id DESC";
			Cursor mCursor = db.rawQuery(sql, null);
	
			ArrayList<Long> mList = new ArrayList<Long>();
	
			// Keep the fixed entries shown before the downloadable themes
			for (int i = 0; i < ThemeAdapter.getStartPosition(); i++) {
				mList.add(mIndexList.get(i));
			}
	
			while (mCursor.moveToNext()) {
				long mID = mCursor.getLong(mCursor
						.getColumnIndex("id"));
				long mTime = mCursor.getLong(mCursor
						.getColumnIndex("adddate"));
	
				// The row id joins the new order before the reload decision, so an unchanged entry
				// still takes its new position.
				mList.add(mID);
				// Reloading is skipped when an entry with this id and the same adddate exists, or
				// when the loader is not ready. For example, a stored adddate of 100 against a row
				// value of 200 forces a reload.
				if ((mScriptList.get(mID) != null && mScriptList.get(mID).mAddTime == mTime)
						|| !mContent.getIsReady()) {
					continue;
				} else {
					ArrayList<Theme> mTheme = mContent.loadTheme(mID);
					if(mTheme.size()>0){
						ThemeMap mScriptMap = new ThemeMap(mTheme.get(0)
							.getThemeId());
	
						for (int i = 0; i < mTheme.size(); i++) {
							mScriptMap.InsertTheme(mTheme.get(i));
						}
						mScriptMap.mIsContent = true;
						mScriptMap.mContentID = mID;
						mScriptMap.mShowNewIcon = mCursor.getInt(mCursor
								.getColumnIndex("newicon")) > 0 ? true
								: false;
						mScriptMap.mShowIndex = mCursor.getInt(mCursor
								.getColumnIndex("showindex"));
						mScriptMap.mAddTime = mTime;
						mScriptMap.mMusicPath = mTheme.get(0).getMusicPath();
						mScriptMap.mMusicPatternPath = mTheme.get(0).getMusicPattern();
						mThemeList.put(mScriptMap.mID, mScriptMap);
					}else{
						// Boxing selects remove(Object), which drops the id just appended, so the
						// purge below also removes any old entry for it.
						mList.remove(mID);
						Log.e(TAG, "The new mID"+ mID+" has been remove, we should delete it!!");
						DownloadUtils.removeDownloadedInfo(mActivity, mCursor.getString(mCursor.getColumnIndex("contentid")));
					}
				}
			}
	
			mCursor.close();
			db.close();
	
			mContentDB.close();
	
			// The loop walks backwards because removeAt shifts the later indices down.
			for (int i = mScriptList.size() - 1; i >= 0; i--) {
				if (!(mList.contains(mScriptList.keyAt(i)))) {
					mIsUpdate = true;
					mScriptList.removeAt(i);
				}
			}
	
			for (int i = 0; i < mThemeList.size(); i++) {
				mIsUpdate = true;
				mIsOnlyRemove = false;
				// Before a reloaded theme replaces an existing entry, the activity's order list,
				// mix-theme info and image-editor info for that id are deleted.
				if (mScriptList.get(mThemeList.valueAt(i).mID) != null){
					if(mActivity instanceof MicroMovieActivity){
						((MicroMovieActivity) mActivity).mMicroMovieOrder.removeOrderList(mThemeList.valueAt(i).mID);
						((MicroMovieActivity) mActivity).delMixThemeInfo(mThemeList.valueAt(i).mID);
						((MicroMovieActivity) mActivity).mMicroMovieOrder.removeImageEditorInfo(mThemeList.valueAt(i).mID);
					}
				}
				mScriptList.put(mThemeList.valueAt(i).mID, mThemeList.valueAt(i));
			}
	
	
			// The old list object is emptied before the field is switched to the new one, so any
			// other holder of that old reference sees an empty list.
			mIndexList.clear();
			mIndexList = mList;
	
		}
	}

	@Override
	public Script getScript(int index) {
		synchronized(mObjectLock){
			if (index < mIndexList.size()) {
				ThemeMap tm = (ThemeMap) mScriptList.get(mIndexList.get(index));
				if(tm != null){
					return tm.getTheme();
				}
			}
			return null;
		}

	}

	@Override
	public Script getScript(long ThemeID) {
		synchronized(mObjectLock){
			if(mScriptList.get(ThemeID)!= null){
			    ThemeMap tm = (ThemeMap) mScriptList.get(ThemeID);
			    if(tm != null){
				    return tm.getTheme();
			    }
			}
			return null;
		}
	}

	@Override
	public Script getScript(int index, int ScreenRatio) {
		synchronized(mObjectLock){
			if (index < mIndexList.size()) {
				ThemeMap tm = (ThemeMap) mScriptList.get(mIndexList.get(index));
				if(tm != null){
					return tm.getTheme(ScreenRatio);
				}
			}
			return null;
		}
	}

	@Override
	public Script getScript(long ThemeID, int ScreenRatio) {
		synchronized(mObjectLock){
			if(mScriptList.get(ThemeID)!= null){
			    ThemeMap tm = (ThemeMap) mScriptList.get(ThemeID);
			    if(tm != null){
				    return tm.getTheme(ScreenRatio);
			    }
			}
			return null;
		}
	}

	@Override
	public void setScript(Object mObject) {
		synchronized(mObjectLock){
			if (mObject != null && mObject instanceof Script) {
				Script mScript = (Script) mObject;
				
				if(mScriptList.get(mScript.getThemeId()) != null){
					((ThemeMap) mScriptList.get(mScript.getThemeId())).InsertTheme(mScript);
				}else{
					ThemeMap mScriptMap = new ThemeMap(mScript.getThemeId());
					mScriptMap.InsertTheme(mScript);
					mScriptList.put(mScriptMap.mID, mScriptMap);
					mIndexList.add(mScriptMap.mID);
				}
			}
		}
	}

	@Override
	public void InitialScript() {
		synchronized(mObjectLock){
			for(int i = 0; i < mScriptList.size(); i++){
				((ThemeMap) mScriptList.valueAt(i)).InitialTheme();
			}
		}
	}
}
