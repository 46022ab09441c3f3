package com.teltario.microfilm.preview;
import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.VideoManager;
import com.teltario.microfilm.videotrimmer.TrimActivity;
import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoShowActivity extends PreviewContext implements
        Player.PlayerCallBack,
        VideoShow.OnVideoScriptListener {
    private boolean isPause;
    private ActionMode mActionMode;
    private String mChosenAccountName;
    public ScriptManager mScriptManager;
    private VideoShowControlPanel mControlPanel;
    private int mEditState;
    private VideoShowSurfaceView mMicroView;
    private VideoAdapter mVideoAdapter;
    private Player mPlayer;
    private Script mScript;
    private long mScriptSelectID;
    private boolean mIsFirstTrimDone;
    private ArrayList<String> mUserInputVideoPath = new ArrayList<String>();
    private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo;
    private boolean mIsInTrimActivity;
    private boolean mIsNeedPlay;
    private boolean mFileLost;
    private Thread mInitialThread;
    private Thread mUpdateThread;
    private int mShareActionIndex;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private GoogleAccountCredential mCredential;
    public boolean isSecondRequestContactPermission = false;
    public boolean isPlaying = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handled only after mInitialThread has finished. The join blocks the UI
        // thread for as long as that thread runs. An interrupt is only logged, and handling goes
        // on anyway.
        if (mInitialThread != null && mInitialThread.isAlive()) {
            try {
                mInitialThread.join();
            } catch (InterruptedException Ex) {
                Ex.printStackTrace();
            }
        }

        switch (requestCode) {
            // music picked
            case 0:
                switch (resultCode) {
                    case RESULT_OK:
                        // Unfinished playback is stopped and both play flags are cleared before
                        // the music changes.
                        if (!mMicroView.mIsPlayFin) {
                            mMicroView.cancelPlay();
                            mControlPanel.finishPlay();
                            // The chained assignment clears both the playing and paused flags.
                            isPlaying = isPause = false;
                        }
                        // Music settings apply only in mode 1003. They are keyed by the theme id
                        // of script 0, and the name key takes the form "mode-themeId", e.g.
                        // "1003-7".
                        if (getMode() == 1003) {
                            Script temp_script = mScriptManager.getScript(0);
                            mMusicManager.setMusicPath(temp_script.getThemeId(), data.getExtras().getString("filename"));
                            mMusicManager.setMusicPattern(temp_script.getThemeId(), data.getExtras().getString("pattern"));
                            mMusicManager.setMusicStartTime(temp_script.getThemeId(), data.getExtras().getInt("starttime"));
                            mMusicManager.setMusicEndTime(temp_script.getThemeId(), data.getExtras().getInt("endtime"));
                            mMusicManager.setIsUserSelectMusic(temp_script.getThemeId(), data.getExtras().getBoolean("isuserselectmusic", false));
                            setIsNoneMusic(getMode() + "-" + temp_script.getThemeId(), data.getExtras().getBoolean("ispositionzero", false));
                            setModeThemeName(getMode() + "-" + temp_script.getThemeId());
                        }
                        // Reset to -1 on every successful music pick, trim and refresh.
                        mScriptSelectID = -1;
                        break;
                    default:
                        break;
                }
                // Set whether the music pick succeeded or not.
                mIsNeedPlay = true;
                break;
            // video picked: open the trimmer on the first one
            case 2:
                if (resultCode == RESULT_OK) {
                    String[] addSelectPath = data.getStringArrayExtra("FilePath");
                    ArrayList<String> userInputVideoPath = new ArrayList<String>();
                    for (String path : addSelectPath) {
                        userInputVideoPath.add(path);
                    }
                    mUserInputVideoPath = userInputVideoPath;
                    // Only the first chosen path goes to the trimmer. An empty selection starts
                    // nothing and does not exit.
                    if (mUserInputVideoPath.size() > 0) {
                        Intent intent = new Intent(VideoShowActivity.this, TrimActivity.class);
                        intent.putExtra("Trim_Video_Path", mUserInputVideoPath.get(0));
                        startActivityForResult(intent, 1);
                    }
                } else if (!mIsFirstTrimDone) {
                    exitMicroMovieActivity();
                }
                break;
            // video trimmed
            case 1:
                // mIsInTrimActivity is cleared only on success.
                if (resultCode == RESULT_OK) {
                    mIsInTrimActivity = false;
                    // The preview is made visible only on the first successful trim.
                    if (!mIsFirstTrimDone) {
                        mIsFirstTrimDone = true;
                        setPreviewVisibility(true);
                    }
                    VideoShow.UserVideoInfo userVideoInfo = new VideoShow.UserVideoInfo();
                    userVideoInfo.path = data.getStringExtra("Trim_Video_Path");
                    userVideoInfo.scaleType = data.getIntExtra("Trim_Scale_Type", 0);
                    // The float extras are truncated toward zero, e.g. 1234.9 becomes 1234 ms. A
                    // missing extra gives 0.
                    userVideoInfo.trimStartTimeMs = (long) data.getFloatExtra(
                            "Trim_Start_Time", 0);
                    userVideoInfo.trimEndTimeMs = (long) data.getFloatExtra(
                            "Trim_End_Time", 0);
                    userVideoInfo.volume = data.getFloatExtra(
                            "Trim_Volume", 0);
                    // mUserVideoInfo holds at most one clip here. The first trim adds it, and
                    // later trims replace slot 0.
                    if (mUserVideoInfo.size() == 0) {
                        mUserVideoInfo.add(userVideoInfo);
                    } else {
                        // A retrim overwrites the earlier clip's path, scale, range and volume.
                        mUserVideoInfo.set(0, userVideoInfo);
                    }
                    mScriptSelectID = -1;
                    // switchTheme runs about 10 ms later, posted through mMicroView, so it runs
                    // after this callback returns.
                    mMicroView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "run (L:3187): " + "REQUEST_TRIM_VIDEO " + "switchTheme()", null);
                            switchTheme();
                        }
                    }, 10);
                } else {
                    // The trim was cancelled before any trim has succeeded, so the picker is
                    // reopened with the last chosen paths and single selection. Picker and trimmer
                    // alternate until a trim succeeds, or until the picker is cancelled, which
                    // exits the activity.
                    if (!mIsFirstTrimDone) {
                        Intent intent = new Intent(VideoShowActivity.this, PickerActivity.class);
                        int Limit = ((MicroFilmImpl) getApplication()).mPickerPhotosNumberVideoshow;
                        intent.putExtra("MaxLimit", Limit);
                        intent.putExtra("AllowMultiSelect", false);
                        intent.putExtra("FilePath", mUserInputVideoPath);
                        intent.putExtra("AppName", getString(R.string.micromovie_title));
                        intent.putExtra("MiniMovieMode", 1003);
                        intent.putExtra("Videoshow", true);
                        startActivityForResult(intent, 2);
                    }
                }
                break;
            // Any unfinished playback is stopped before fonts, scripts and the adapter are
            // refreshed.
            case 5:
                if (!mMicroView.mIsPlayFin) {
                    mMicroView.cancelPlay();
                    mControlPanel.finishPlay();
                    isPlaying = isPause = false;
                }
                mFontManager.sync();
                mScriptManager.updateScript();
                mVideoAdapter.UpdateAdapter();
                MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugCdn) ", "onActivityResult (L:3076): mScriptManager.IsUpdate() = " + mScriptManager.IsUpdate(), null);
                mScriptSelectID = -1;
                if (mScriptManager.IsUpdate()) {
                    // Reads as (only removals AND current show gone) OR (not only removals). The
                    // selection jumps to the start position unless the update only removed entries
                    // and the current show survived.
                    if (mScriptManager.IsOnlyRemove() && ((VideoManager) mScriptManager).getVideoShow(((VideoScript) mScript).getVideoThemeId()) == null
                                    || !mScriptManager.IsOnlyRemove()) {
                        mVideoAdapter.setSelectedID(((VideoManager) mScriptManager).getVideoShow(VideoAdapter.getStartPosition()).getVideoThemeId());
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.refreshed), Toast.LENGTH_SHORT).show();
                }
                // This takes the selection made just above, but any non-null data overrides it. If
                // that data lacks the extra, the selection becomes -1.
                long selectedIdFromGetMore = mVideoAdapter.getSelectedID();
                if (data != null) {
                    // The default of -1 applies when the extra is absent.
                    selectedIdFromGetMore = data.getLongExtra("selected_id_from_inspiration", -1);
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugCdn) ", "onActivityResult (L:3090): selectedIdFromGetMore = " + selectedIdFromGetMore, null);
                }
                mVideoAdapter.setSelectedID(selectedIdFromGetMore);
                mVideoAdapter.notifyDataSetChanged();
                // Playback is requested after the refresh, whatever the result code.
                mIsNeedPlay = true;
                if (mScriptManager.IsUpdate()) {
                    // The spinner only shows that something changed. It is cleared after 500 ms.
                    mSwipeRefreshLayout.setRefreshing(true);
                    mSwipeRefreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }, 500);
                }
                break;
            case 22:
                try {
                    if (resultCode == RESULT_OK) {
                        haveGooglePlayServices();
                    } else {
                        // A failed result from the services dialog triggers the availability check
                        // again.
                        checkGooglePlayServicesAvailable();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 21:
                try {
                    // Anything other than RESULT_OK with extras leaves the credential unchanged.
                    if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                        String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            mChosenAccountName = accountName;
                            // The credential is built once, with exponential back-off, and then
                            // reused. Later picks only change its account. A null account name
                            // leaves everything unchanged.
                            if (mCredential == null) {
                                mCredential = GoogleAccountCredential.usingOAuth2(VideoShowActivity.this, Arrays.asList(YouTubeConstants.SCOPES));
                                mCredential.setBackOff(new ExponentialBackOff());
                            }
                            mCredential.setSelectedAccountName(accountName);
                            // The account is saved before the upload starts.
                            this.saveAccount();
                            this.uploadVideoToYouTube();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // Handled the same way as request 21.
            case 20:
                try {
                    if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                        String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            mChosenAccountName = accountName;
                            if (mCredential == null) {
                                mCredential = GoogleAccountCredential.usingOAuth2(VideoShowActivity.this, Arrays.asList(YouTubeConstants.SCOPES));
                                mCredential.setBackOff(new ExponentialBackOff());
                            }
                            mCredential.setSelectedAccountName(accountName);
                            this.saveAccount();
                            this.uploadVideoToYouTube();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 52314:
                try {
                    Log.d("VideoShowActivity", "request from contacts permission check");
                    // Contacts permission is checked only on API 23 and up. Below that, the result
                    // does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(VideoShowActivity.this,
                                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            Log.d("VideoShowActivity", "contacts is PERMISSION_GRANTED");
                            // The pending share is retried only when this was the second
                            // permission request and the permission check agrees.
                            if (isSecondRequestContactPermission && PermissionCheck.HasContactPermission(VideoShowActivity.this)) {
                                VideoShowActivity.this.shareAction(mShareActionIndex);
                            }
                        } else if (ContextCompat.checkSelfPermission(VideoShowActivity.this,
                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            Log.d("VideoShowActivity", "contacts is not PERMISSION_GRANTED");
                            String toastMessage = getString(R.string.permission_contacts_deny_toast, getString(R.string.contacts));
                            Toast.makeText(VideoShowActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    public void startRefresh() {
        MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debug) ", "startRefresh (L:3197): ", null);

        // Only one update thread may run at a time. updateScript and UpdateAdapter run off the UI
        // thread, and only the UI work is posted back.
        if(mUpdateThread == null || !mUpdateThread.isAlive()) {
            mSwipeRefreshLayout.setRefreshing(true);
            mUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mScriptManager.updateScript();
                    mVideoAdapter.UpdateAdapter();

                    // Skips the UI work once the activity is destroyed, so no views or toasts are
                    // touched after that.
                    if(!isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mVideoAdapter.notifyDataSetChanged();
                                        Toast.makeText(getApplicationContext(), getString(R.string.refreshed), Toast.LENGTH_SHORT).show();
                                    }
                                }, 500);
                                // This is cleared at once, not after the 500 ms delay, so another
                                // refresh can start while the spinner is still showing. If the
                                // activity was destroyed, this never runs, but isAlive() turns
                                // false once the thread ends, so the guard still lets a new
                                // refresh through.
                                mUpdateThread = null;
                            }
                        });
                    }
                }
            });
            mUpdateThread.start();
        }
    }



    private void startEditText() {
        // Editing can start only from state 0. State 1 is subtitle edit, and state 2 (set below)
        // is the advanced editor. Playback is paused before the action mode opens.
        if (mScript != null && mControlPanel != null && mEditState == 0) {
            mEditState = 1;
            if (isPlaying) mControlPanel.ControlPause(true);
            mSubTitleCallback.setVideoShowSubtitle((VideoScript) mScript, mPlayer);
            mSubTitleCallback.setControl(mControlPanel);
            mSubTitleCallback.setIsInActionMode(true);
            mActionMode = startActionMode(mSubTitleCallback);
            setActionModeTitle(mActionMode, getString(R.string.titleedit_activity_name));
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action-Videoshow", "Edit Subtitle", null);

        }
    }

    private void startAdvanceEdit() {
        if (mScript != null && mControlPanel != null && mEditState == 0) {
            mEditState = 2;
            // A running playback is paused before the advanced editor opens.
            if (isPlaying) mControlPanel.ControlPause(true);
            mAdvanceEditCallback.setScript(mScript);
            mAdvanceEditCallback.setControl(mControlPanel);
            mAdvanceEditCallback.setIsInActionMode(true);
            mActionMode = startActionMode(mAdvanceEditCallback);
            setActionModeTitle(mActionMode, getString(R.string.adv_pro_editor));
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action-Videoshow", "Pro Editor", null);
        }
    }

    @Override
    public void clearEditState() {
        // Resets to 0 so that either editor can be started again.
        mEditState = 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on the release of BACK. Returning true consumes the key, so the action mode
        // stays open. Otherwise the event goes on to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "dispatchKeyEvent (L:3277): " + "KEYCODE_BACK & ACTION_UP", null);

            if (mSubTitleCallback.getIsInActionMode()) {
                if (mSubTitleCallback.getIsChange()) {
                    showSaveExitDialog(mActionMode);
                    return true;
                } else {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Subtitle", "Cancel", null);
                }

            } else if (mAdvanceEditCallback.getIsInActionMode()) {
                // In the advanced editor, an open editing step is closed first. A later BACK then
                // asks about unsaved changes.
                if (mAdvanceEditCallback.getIsEditing()) {
                    mAdvanceEditCallback.exitEditing();
                    return true;
                } else if (mAdvanceEditCallback.getHasModify()) {
                    showSaveExitDialog(mActionMode);
                    return true;
                } else {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Pro Editor", "Cancel", null);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }



    @Override
    public void showSaveExitDialog(final ActionMode mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);

        TextView tv = new TextView(this);
        tv.setText(getResources().getString(R.string.save_changes));
        tv.setPadding(30, 30, 30, 30);
        builder.setMessage(tv.getText()).setTitle(getResources().getString(R.string.photoeditor_dialog_title_save));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                if (mSubTitleCallback.getIsInActionMode()) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Edit Subtitle", "Save_ok", null);

                } else if (mAdvanceEditCallback.getIsInActionMode()) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Pro Editor", "Save_ok", null);
                }
                MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "onClick (L:3334): " + "SaveExitDialog(YES) " + "switchTheme()", null);
                // Both answers rebuild the theme and then end the action mode. Only NO restores
                // the earlier content.
                switchTheme();
                mode.finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mSubTitleCallback.getIsInActionMode()) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Edit Subtitle", "Save_cancel", null);
                    // The backup is restored before switchTheme, so the theme is rebuilt from the
                    // restored content rather than the edited one.
                    mSubTitleCallback.writeBackUpStrings();
                } else if (mAdvanceEditCallback.getIsInActionMode()) {
                    mAdvanceEditCallback.restoreAdv();
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Pro Editor", "Save_cancel", null);

                }
                MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "onClick (L:3349): " + "SaveExitDialog(NO) " + "switchTheme()", null);
                switchTheme();
                mode.finish();
            }
        });
        builder.show();
    }

    @Override
    public void musicFileNotFoundError() {
        mFileLost = true;
        // Music is reset to the default first. Content themes use the manager's path with end -1,
        // and built-in themes use the default music and its duration.
        if (mScriptManager.getIsContent(((VideoScript) mScript).getVideoThemeId())) {
            mMusicManager.putMusicElement(mScript.getThemeId(), mScriptManager.getMusicPath(((VideoScript) mScript).getVideoThemeId()), null, 0, -1, false, true);
        } else {
            mMusicManager.putMusicElement(mScript.getThemeId(), MusicManager.getFilePath(mScript.getMusicId()), null, 0, MusicManager.getDefaultMusicDuration(mScript.getMusicId()), false, true);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);

        TextView tv = new TextView(this);
        tv.setText(getResources().getText(R.string.music_lost_dialog_msg) + "\n\n" + getResources().getText(R.string.file_lost_dialog_note_msg) + "\n"
                + getResources().getText(R.string.music_lost_dialog_r1_msg) + "\n" + getResources().getText(R.string.music_lost_dialog_r2_msg));
        tv.setPadding(30, 30, 30, 30);
        // The dialog can't be dismissed without OK, so mFileLost stays true until OK clears it and
        // playback restarts.
        builder.setCancelable(false);
        builder.setMessage(tv.getText()).setTitle(getResources().getText(R.string.file_lost_dialog_title));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                mFileLost = false;
                MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ", "onClick (L:3394): " + "DoPlay", null);
                DoPlay();
                Toast.makeText(VideoShowActivity.this,
                        getResources().getText(R.string.resume_music_as_default), Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    @Override
    public void clearUserItem(Object mObject) {
        if (mObject instanceof SubTitle) {
            MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "clearUserItem (L:3516): " + "destroyScriptUserAdvSubtitle ALL", null);
            SparseArray<SubTitle> userSubtitle = mScript.getUserSubTitle();
            // Each user subtitle is destroyed while the script still holds it, and only then is
            // the list cleared.
            for (int i = 0; i < userSubtitle.size(); i++)
                destroyScriptUserAdvSubtitle(userSubtitle.valueAt(i));
            mScript.clearSubTitle(null);
            MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugSurfaceView) ", "clearUserItem (L:3404): mMicroView.requestRender()", null);
            // A re-render is requested after clearing, so the removed subtitles disappear from the
            // preview.
            mMicroView.requestRender();
        }
    }

    @Override
    public void setUserItemUpdate(Object object, boolean isRemove, int index) {
        if (object instanceof SubTitle) {
            SubTitle subTitle = (SubTitle) object;
            MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "setUserItemUpdate (L:3425): " + (subTitle.mTextDrawable == null ? "new instance" : "old instance"), null);

            if (isRemove) {
                // The subtitle is removed from the script by index first, and then its drawing
                // resources are destroyed.
                mScript.removeUserItem(index, null);
                MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "setUserItemUpdate (L:3536): " + "destroyScriptUserAdvSubtitle ONE", null);
                destroyScriptUserAdvSubtitle(subTitle);
            } else {
                // The subtitle is added to the script before it is handed to the renderer. A
                // re-render is requested only on add.
                mScript.addUserSubTitle(subTitle, null);
                MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugAdvEdit) ", "setUserItemUpdate (L:3541): " + "addUserAdvSubtitleToScript ONE", null);
                // The same SubTitle object now belongs to both the script and the renderer.
                addUserAdvSubtitleToScript(subTitle, mPlayer);
                MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugSurfaceView) ", "setUserItemUpdate (L:3426): mMicroView.requestRender()", null);
                mMicroView.requestRender();
            }
        }
    }


}
