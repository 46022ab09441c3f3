/*
 * Abstract base activity for the preview screen: it holds the editor callbacks and resource
 * managers that subclasses share, keeps a per-theme "no music" flag list, and writes the state of
 * the two editing action modes to a Bundle and reads it back when the activity is rebuilt. Each
 * save method has a matching restore method that uses the same Bundle keys, so renaming a key on
 * one side means renaming it on the other. The restore methods expect a Bundle written by the save
 * side. Subclasses supply the abstract operations such as saving work, dialogs, pausing, theme
 * switching and view reset. isFileInDb is a standalone static lookup of a bare file name in the
 * content database.
 */
package com.teltario.microfilm.preview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.edit.AdvanceEditCallback;
import com.teltario.microfilm.edit.EditTextCallback;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.util.BorderManager;
import com.teltario.microfilm.util.FontManager;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.StickerManager;

import java.util.ArrayList;

public abstract class PreviewContext extends Activity {

    /**
     * Static, so the value is shared by every instance and outlives recreation of the activity
     * within the same process. It is read and written only through the static accessors below.
     */
    private static String mModeThemeName;
    /**
     * Single title view reused for every action mode. setActionModeTitle creates it lazily and
     * detaches it from its previous parent before reuse.
     */
    private ActionModeTitleView mActionView;
    /**
     * Both callbacks are built with this activity when the field initializers run, so each
     * activity instance owns its own pair; the save and restore methods below read and write their
     * state.
     */
    public EditTextCallback mSubTitleCallback = new EditTextCallback(this);
    public AdvanceEditCallback mAdvanceEditCallback = new AdvanceEditCallback(this);
    public BorderManager mBorderManager;
    public boolean mIsConfigChange;
    public String mInDraftSha1 = "";
    public String mOutDraftSha1 = "";
    public Configuration mConfiguration;
    public boolean mIsConfigChangePause;
    public MusicManager mMusicManager;
    public StickerManager mStickerManager;
    public FontManager mFontManager;
    /**
     * One entry per theme name, as setIsNoneMusic maintains it; lookups are linear scans that
     * compare names with equals.
     */
    protected ArrayList<NoneMusic> mNoneMusicList = new ArrayList<NoneMusic>();

    /**
     * Non-static inner class pairing a theme name with its flag. The flag is a boxed Boolean, so
     * it can hold null.
     */
    protected class NoneMusic {
        NoneMusic(String currentModeThemeName, Boolean currentIsNoneMusic) {
            modeThemeName = currentModeThemeName;
            isNone = currentIsNoneMusic;
        }
        String modeThemeName;
        Boolean isNone;
    }

    /**
     * Returns the flag of the first entry whose name equals the argument, and false when the theme
     * was never recorded. The return unboxes the stored Boolean, so a null flag stored through
     * setIsNoneMusic would throw NullPointerException here.
     */
    public boolean getNoneMusic(String currentModeThemeName) {
        for (NoneMusic noneMusic : mNoneMusicList) {
            if (noneMusic.modeThemeName.equals(currentModeThemeName)) {
                return noneMusic.isNone;
            }
        }
        return false;
    }

    public static String getModeThemeName() {
        return mModeThemeName;
    }

    public static void setModeThemeName(String currentModeThemeName) {
        mModeThemeName = currentModeThemeName;
    }


    /**
     * Update-or-insert. For example, with the list [A:true], calling (B,false) visits A, sets
     * isNewTheme to true and appends B. Calling (A,false) instead matches the first entry,
     * overwrites its flag, clears isNewTheme and breaks, so nothing is appended. isNewTheme is
     * true after the loop only when no entry matched.
     */
    protected void setIsNoneMusic(String currentModeThemeName, Boolean currentIsNoneMusic) {
        if(!mNoneMusicList.isEmpty()) {
            Boolean isNewTheme = false;
            for (NoneMusic noneMusic : mNoneMusicList) {
                if (noneMusic.modeThemeName.equals(currentModeThemeName)) {
                    isNewTheme = false;
                    noneMusic.isNone = currentIsNoneMusic;

                    break;
                } else {
                    isNewTheme = true;
                }
            }

            if (isNewTheme) {
                mNoneMusicList.add(new NoneMusic(currentModeThemeName, currentIsNoneMusic));
            }

        } else {
            // An empty list cannot contain the theme, so the entry is appended without scanning.
            mNoneMusicList.add(new NoneMusic(currentModeThemeName, currentIsNoneMusic));
        }
    }

    /**
     * Must run on a Bundle filled by saveSubTitleActionMode. It marks the subtitle callback as
     * being in action mode, restores its change flag, rebuilds the nested backup string lists from
     * their flattened form, and then restores the backup date and focus array.
     */
    protected void restoreSubTitleActionMode(Bundle savedInstanceState) {

        mSubTitleCallback.setIsInActionMode(true);
        mSubTitleCallback.setIsChange(savedInstanceState.getBoolean("EditSubTitle_IsChange"));

        ArrayList<ArrayList<String>> mString_BackUp = new ArrayList<ArrayList<String>>();
        // Bundle returns null for a missing key, and the rebuild loop below dereferences both
        // lists, so both keys must have been saved.
        ArrayList<Integer> mString_BackUp_size                      = savedInstanceState.getIntegerArrayList("mString_BackUp_size");
        ArrayList<String> mString_BackUp_all                        = savedInstanceState.getStringArrayList("mString_BackUp_all");
        for(int index = 0 ; index < mString_BackUp.size() ; index ++) {
            mString_BackUp_size.add(mString_BackUp.get(index).size());
            for(int index2 = 0 ; index2 < mString_BackUp.get(index).size() ; index2 ++)
                mString_BackUp_all.add(mString_BackUp.get(index).get(index2));
        }

        // Running cursor into the flattened string list that spans all groups. For example, sizes
        // [2,1] with strings [a,b,c] give index_ 0 and 1 for the group [a,b], then 2 for the group
        // [c].
        int index_ = 0;
        for(int index = 0 ; index < mString_BackUp_size.size() ; index ++) {
            ArrayList<String> mString = new ArrayList<String>();
            for(int index2 = 0 ; index2 < mString_BackUp_size.get(index) ; index2 ++) {
                mString.add(mString_BackUp_all.get(index_));
                index_++;
            }
            mString_BackUp.add(mString);
        }
        // getLong yields 0 when the key is missing.
        mSubTitleCallback.setBackUpDate(savedInstanceState.getLong("mCreateDate_BackUp"));
        mSubTitleCallback.setBackUpStrings(mString_BackUp);

        mSubTitleCallback.setFocus(savedInstanceState.getIntArray("mFocusTextView"));
    }

    /**
     * Mirror of saveAdvanceEditActionMode. Flags and progress are always read. The current
     * subtitle fields are read only when the saved edit mode is 2 and the select mode is above -1,
     * which are the same conditions under which the save side wrote them.
     */
    protected void restoreAdvanceEditActionMode(Bundle savedInstanceState) {
        int AdvTextEditSelectMode;
        mAdvanceEditCallback.setIsInActionMode(true);
        mAdvanceEditCallback.setisDDS();
        mAdvanceEditCallback.setCurrentProgress(savedInstanceState.getInt("AdvCurrentProgress"));
        mAdvanceEditCallback.setIsEditing(savedInstanceState.getBoolean("AdvIsEditing"));
        mAdvanceEditCallback.setHasModify(savedInstanceState.getBoolean("AdvhasModify"));

        // getInt yields 0 when the key is missing, so an incomplete Bundle restores edit mode 0
        // and skips the subtitle block.
        int AdvEditMode = savedInstanceState.getInt("AdvEditMode");
        mAdvanceEditCallback.setEditMode(AdvEditMode);
        if (AdvEditMode == 2) {
            AdvTextEditSelectMode = savedInstanceState.getInt("AdvTextEditSelectMode");
            mAdvanceEditCallback.setTextEditSelectMode(AdvTextEditSelectMode);
            if (AdvTextEditSelectMode > -1) {
                UserSubtitle mUserSubtitle = new UserSubtitle();
                mUserSubtitle.mUserString = savedInstanceState.getStringArrayList("AdvEdit_TextString");
                mUserSubtitle.mTypeface = savedInstanceState.getLong("AdvEdit_TextFont");
                mUserSubtitle.mFontColor = savedInstanceState.getInt("AdvEdit_Color");
                mUserSubtitle.mFontSize = savedInstanceState.getInt("AdvEdit_TextSize");
                mUserSubtitle.mPosX = savedInstanceState.getFloat("AdvEdit_PosX");
                mUserSubtitle.mPosY = savedInstanceState.getFloat("AdvEdit_PosY");
                mUserSubtitle.mStartTime = savedInstanceState.getInt("AdvEdit_StartTime");
                mUserSubtitle.mDuration = savedInstanceState.getInt("AdvEdit_DurationTime");
                mUserSubtitle.mAngle = savedInstanceState.getFloat("AdvEdit_Angle");

                SubTitle BackupUserSubtitle = null;
                // getBoolean defaults to false, so a missing flag is treated as "backup present"
                // and the backup fields are then read as defaults.
                if (!savedInstanceState.getBoolean("AdvEditBackupNull")) {
                    UserSubtitle mBackupUserSubtitle = new UserSubtitle();
                    mBackupUserSubtitle.mUserString = savedInstanceState.getStringArrayList("AdvEditBackup_TextString");
                    mBackupUserSubtitle.mTypeface = savedInstanceState.getLong("AdvEditBackup_TextFont");
                    mBackupUserSubtitle.mFontColor = savedInstanceState.getInt("AdvEditBackup_Color");
                    mBackupUserSubtitle.mFontSize = savedInstanceState.getInt("AdvEditBackup_TextSize");
                    mBackupUserSubtitle.mPosX = savedInstanceState.getFloat("AdvEditBackup_PosX");
                    mBackupUserSubtitle.mPosY = savedInstanceState.getFloat("AdvEditBackup_PosY");
                    mBackupUserSubtitle.mStartTime = savedInstanceState.getInt("AdvEditBackup_StartTime");
                    mBackupUserSubtitle.mDuration = savedInstanceState.getInt("AdvEditBackup_DurationTime");
                    mBackupUserSubtitle.mAngle = savedInstanceState.getFloat("AdvEditBackup_Angle");
                    // The backup is converted with UserSubtitle2SubTitle before it is handed over,
                    // while the current subtitle goes to setDDSData as a raw UserSubtitle.
                    BackupUserSubtitle = mAdvanceEditCallback.UserSubtitle2SubTitle(mBackupUserSubtitle);
                }
                mAdvanceEditCallback.setDDSData(mUserSubtitle, BackupUserSubtitle);
            }
        }

        // A missing count reads as 0, which still passes the check, so the callback then receives
        // an empty SparseArray.
        int mBackupSubtitleCount = savedInstanceState.getInt("BackupUserSubtitleCount");
        if (mBackupSubtitleCount >= 0) {
            SparseArray<SubTitle> mBackupSubtitle = new SparseArray<SubTitle>();
            for (int i = 0; i < mBackupSubtitleCount; i ++) {
                // i is only the position in saved order. The stored key restores the original
                // sparse-array key, so saved keys {3,7} come back as 3 and 7, not 0 and 1.
                int key = savedInstanceState.getInt("BackupUserSubtitleKey_" + String.valueOf(i));
                UserSubtitle mUserSubtitle = new UserSubtitle();
                mUserSubtitle.mUserString = savedInstanceState.getStringArrayList("BackupUserSubtitleString_" + String.valueOf(i));
                mUserSubtitle.mTypeface = savedInstanceState.getLong("BackupUserSubtitleTypeFace_" + String.valueOf(i));
                mUserSubtitle.mFontSize = savedInstanceState.getInt("BackupUserSubtitleFontSize_" + String.valueOf(i));
                mUserSubtitle.mFontColor = savedInstanceState.getInt("BackupUserSubtitleFontColor_" + String.valueOf(i));
                mUserSubtitle.mStartTime = savedInstanceState.getInt("BackupUserSubtitleStartTime_" + String.valueOf(i));
                mUserSubtitle.mDuration = savedInstanceState.getInt("BackupUserSubtitleDuration_" + String.valueOf(i));
                mUserSubtitle.mPosX = savedInstanceState.getFloat("BackupUserSubtitlePosX_" + String.valueOf(i));
                mUserSubtitle.mPosY = savedInstanceState.getFloat("BackupUserSubtitlePosY_" + String.valueOf(i));
                mUserSubtitle.mAngle = savedInstanceState.getFloat("BackupUserSubtitleAngle_" + String.valueOf(i));
                mBackupSubtitle.put(key, mAdvanceEditCallback.UserSubtitle2SubTitle(mUserSubtitle));
            }
            mAdvanceEditCallback.setBackupSubtitle(mBackupSubtitle);
        }
    }

    /**
     * Nested string lists cannot be put into a Bundle directly, so they are flattened into a list
     * of group sizes plus one list of all strings. For example, [[a,b],[c]] becomes sizes [2,1]
     * and strings [a,b,c]. restoreSubTitleActionMode reverses this.
     */
    protected void saveSubTitleActionMode(Bundle outState) {
        outState.putBoolean("EditSubTitle_IsChange", mSubTitleCallback.getIsChange());

        ArrayList<ArrayList<String>> mString_BackUp                 = mSubTitleCallback.getBackUpStrings();
        ArrayList<Integer> mString_BackUp_size = new ArrayList<Integer>();
        ArrayList<String> mString_BackUp_all = new ArrayList<String>();
        for(int index = 0 ; index < mString_BackUp.size() ; index ++) {
            mString_BackUp_size.add(mString_BackUp.get(index).size());
            for(int index2 = 0 ; index2 < mString_BackUp.get(index).size() ; index2 ++)
                mString_BackUp_all.add(mString_BackUp.get(index).get(index2));
        }

        outState.putIntegerArrayList("mString_BackUp_size", mString_BackUp_size);
        outState.putStringArrayList("mString_BackUp_all", mString_BackUp_all);

        outState.putIntArray("mFocusTextView", mSubTitleCallback.getFocus());

        outState.putLong("mCreateDate_BackUp", mSubTitleCallback.getBackUpDate());

    }

    /**
     * Edit mode, select mode, flags and progress are always written. The current subtitle and its
     * backup are written only for edit mode 2 with a select mode above -1, and the restore side
     * checks the same conditions.
     */
    protected void saveAdvanceEditActionMode(Bundle outState) {
        int mEditorEditMode = mAdvanceEditCallback.getEditMode();
        int mEditorSelectMode = mAdvanceEditCallback.getTextEditSelectMode();
        outState.putInt("AdvEditMode", mEditorEditMode);
        outState.putInt("AdvTextEditSelectMode", mEditorSelectMode);
        outState.putBoolean("AdvIsEditing", mAdvanceEditCallback.getIsEditing());
        outState.putBoolean("AdvhasModify", mAdvanceEditCallback.getHasModify());
        outState.putInt("AdvCurrentProgress", mAdvanceEditCallback.getCurrentProgress());
        if (mEditorEditMode == 2) {
            if (mEditorSelectMode > -1) {
                UserSubtitle mUserSubtitle = mAdvanceEditCallback.getUserSubtitle();
                outState.putStringArrayList("AdvEdit_TextString", mUserSubtitle.mUserString);
                outState.putLong("AdvEdit_TextFont", mUserSubtitle.mTypeface);
                outState.putInt("AdvEdit_Color", mUserSubtitle.mFontColor);
                outState.putInt("AdvEdit_TextSize", mUserSubtitle.mFontSize);
                outState.putFloat("AdvEdit_PosX", mUserSubtitle.mPosX);
                outState.putFloat("AdvEdit_PosY", mUserSubtitle.mPosY);
                outState.putInt("AdvEdit_StartTime", mUserSubtitle.mStartTime);
                outState.putInt("AdvEdit_DurationTime", mUserSubtitle.mDuration);
                outState.putFloat("AdvEdit_Angle", mUserSubtitle.mAngle);
                // The variable is reused for the backup subtitle. AdvEditBackupNull tells the
                // restore side whether the backup keys below exist.
                mUserSubtitle = mAdvanceEditCallback.getBackupSubtitle();
                if (mUserSubtitle != null) {
                    outState.putBoolean("AdvEditBackupNull", false);
                    outState.putStringArrayList("AdvEditBackup_TextString", mUserSubtitle.mUserString);
                    outState.putLong("AdvEditBackup_TextFont", mUserSubtitle.mTypeface);
                    outState.putInt("AdvEditBackup_Color", mUserSubtitle.mFontColor);
                    outState.putInt("AdvEditBackup_TextSize", mUserSubtitle.mFontSize);
                    outState.putFloat("AdvEditBackup_PosX", mUserSubtitle.mPosX);
                    outState.putFloat("AdvEditBackup_PosY", mUserSubtitle.mPosY);
                    outState.putInt("AdvEditBackup_StartTime", mUserSubtitle.mStartTime);
                    outState.putInt("AdvEditBackup_DurationTime", mUserSubtitle.mDuration);
                    outState.putFloat("AdvEditBackup_Angle", mUserSubtitle.mAngle);
                } else {
                    // if no backup subtitle, set true for AdvEditBackupNull
                    outState.putBoolean("AdvEditBackupNull", true);
                }
            }
        }

        // Each entry is written under keys suffixed with its index, together with its own sparse
        // key. The count is written first so the restore side knows how many suffixes to read.
        // Each SubTitle value and its mUserSubtitle are dereferenced, so neither may be null.
        SparseArray<SubTitle> mBackupSubtitle = mAdvanceEditCallback.getBackupSparseArraySubTitle();
        if (mBackupSubtitle.size() >= 0) {
            outState.putInt("BackupUserSubtitleCount", mBackupSubtitle.size());
            for (int i = 0; i < mBackupSubtitle.size(); i ++) {
                outState.putInt("BackupUserSubtitleKey_" + String.valueOf(i), mBackupSubtitle.keyAt(i));
                outState.putStringArrayList("BackupUserSubtitleString_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mUserString);
                outState.putLong("BackupUserSubtitleTypeFace_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mTypeface);
                outState.putInt("BackupUserSubtitleFontSize_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mFontSize);
                outState.putInt("BackupUserSubtitleFontColor_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mFontColor);
                outState.putInt("BackupUserSubtitleStartTime_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mStartTime);
                outState.putInt("BackupUserSubtitleDuration_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mDuration);
                outState.putFloat("BackupUserSubtitlePosX_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mPosX);
                outState.putFloat("BackupUserSubtitlePosY_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mPosY);
                outState.putFloat("BackupUserSubtitleAngle_" + String.valueOf(i), mBackupSubtitle.valueAt(i).mUserSubtitle.mAngle);
            }
        }
    }

    /**
     * A View can have only one parent, and attaching one that still has a parent throws
     * IllegalStateException. The reused view is therefore detached from the previous action mode's
     * container before it is given to the new one.
     */
    protected void setActionModeTitle(ActionMode actionMode, String title) {
        if (mActionView == null) {
            mActionView = new ActionModeTitleView(this);
        } else {
            ViewParent parent = mActionView.getParent();
            if ((parent != null) && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mActionView);
            }
        }

        mActionView.setTitle(title);
        actionMode.setCustomView(mActionView);
    }

    /**
     * Subclass contract: the shared helpers above rely on these operations being implemented by
     * the concrete preview activity.
     */
    public abstract int saveMywork(boolean saveDraft);

    public abstract boolean checkPause();

    public abstract void exitMicroMovieActivity();

    public abstract void showSaveExitDialog(ActionMode mode);

    public abstract void showConfirmExitDialog(boolean saveDraft);

    public abstract void clearEditState();

    public abstract void resetActivityView(Configuration config, boolean force_update);

    public abstract void EnableTouchEvent(boolean enable);

    public abstract void switchTheme();

    public abstract void setPause(boolean isPause);

    public abstract void musicFileNotFoundError();

    public abstract int getMode();

    public abstract Point getPreviewPoint();

    public abstract void setUserItemUpdate(Object userItem, boolean isUpdate, int selectId);

    public abstract void clearUserItem(Object userItem);

    public abstract void updateElementInfo(long elementId);

    /**
     * Static helper that needs only a Context. Paths with an extension in the last segment return
     * true without any query; other paths are checked by file name against the content database.
     */
    public static boolean isFileInDb(String path, Context mContext) {
        // Example: "/sdcard/a.mp4" has its last '/' at 7 and its last '.' at 9, so it returns true
        // at once. "/data/clip" has no '.', giving -1, so it falls through to the query.
        if (path.lastIndexOf('/') < path.lastIndexOf('.')) {
            return true;
        } else {
            boolean isExist = false;
            int splitIndex = path.lastIndexOf('/');
            // Everything after the last '/' is kept, so "/data/clip" queries "clip"; a path
            // without '/' gives splitIndex -1 and keeps the whole string.
            String filename = path.substring(splitIndex + 1, path.length());

            // A new helper built on the application context is opened for each call, and it is
            // closed below together with the cursor and database, so no connection outlives the
            // call.
            ContentDB contentDB = new ContentDB(mContext.getApplicationContext());
            SQLiteDatabase db = contentDB.getReadableDatabase();
            // The file name is bound as a parameter. Only rows whose id equals their refid count
            // as a match.
            String sql = "SELECT * FROM contentelement WHERE path = ? AND id = refid";
            Cursor cur = db.rawQuery(sql, new String[] { filename });
            if (cur.getCount() > 0) {
                isExist = true;
            }
            cur.close();
            db.close();
            contentDB.close();

            return isExist;
        }
    }
}
