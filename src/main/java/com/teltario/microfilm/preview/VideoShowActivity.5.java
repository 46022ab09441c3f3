package com.teltario.microfilm.preview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.config.ProjectConfig;
import com.teltario.microfilm.encode.EncodeAndMux;
import com.teltario.microfilm.engine.Encoder;
import com.teltario.microfilm.engine.MixRenderer;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.SourceTexture;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.LoaderCache;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.Tutorial;
import com.teltario.microfilm.util.VideoManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class VideoShowActivity extends PreviewContext implements
        Player.PlayerCallBack, VideoShow.OnVideoScriptListener {

    private Script mScript;
    private VideoAdapter mVideoAdapter;
    private VideoShowControlPanel mControlPanel;
    private VideoShowSurfaceView mMicroView;
    private Player mPlayer;
    private boolean isPause ;
    private AsyncTask mEncodeTask;
    private Encoder mEncoder;
    private boolean mIsFirstTrimDone;
    private ArrayList<String> mUserInputVideoPath;
    private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo;
    public boolean isPlaying;
    private boolean mIsNeedPlay;
    private long mScriptSelectID;
    private boolean mIsInTrimActivity;
    private boolean mIsShowToast;
    /**
     * Static, so it is shared by all instances of this activity.
     */
    private static boolean mIsSaving;
    /**
     * -1 means this project has not been saved yet.
     */
    private int mProjectID = -1;
    private boolean mIsInSharePage = false;
    private String mMyWorkName;
    private boolean mIsInMyWorkPage = false;
    public ScriptManager mScriptManager;
    private ProgressDialog mSaveProgressDialog, mRotateProgressDialog;
    private boolean mIsThisActivitySaving;
    private int goDirect;
    private AlertDialog mSaveDraftDialog;
    private AlertDialog mCTADialog;
    private boolean mFBPicking;
    private Tutorial mTutorial;
    private Thread mInitialThread;
    private BackEventEditText mDescriptionView;

    /**
     * Maps a draft hash to the video URI saved for it.
     */
    private HashMap<String, String> mScriptVideoMap = new HashMap<String, String>();
    private VideoShow lastScript;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.w("VideoShowActivity", "(debugLifeCycle) onSaveInstanceState: ");

        // Waits for the initialization thread first, because the state below reads the script
        // manager and the templates that thread fills in. This can block the UI thread until
        // initialization finishes.
        if(mInitialThread != null && mInitialThread.isAlive()){
            try {
                mInitialThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(mTutorial != null){
            mTutorial.dismiss();
        }

        outState.putBoolean("IsSaving", mIsThisActivitySaving);

        // record the sha1 of the project to detect later changes
        outState.putString("key-in-draft-sha1", mInDraftSha1);
        outState.putString("key-out-draft-sha1", mOutDraftSha1);
        // The map is keyed by draft hash, so this is the video for the current out hash, or null
        // if none was recorded.
        outState.putString("key-draft-video-uri", mScriptVideoMap.get(mOutDraftSha1));
        outState.putString("key-draft-current-title", SharePageFragment.sEditingString);

        outState.putBoolean("mIsInSharePage", mIsInSharePage);

        // Music settings are stored per theme id, so they are read for the script's current theme.
        if (mScript != null) {
            long key = mScript.getThemeId();
            outState.putBoolean("mIsUserSelectMusic", mMusicManager.IsUserSelectMusic(key));

            outState.putString("filename", mMusicManager.getMusicPath(key));
            outState.putInt("starttime", mMusicManager.getMusicStartTime(key));
            outState.putInt("endtime", mMusicManager.getMusicEndTime(key));
            outState.putString("pattern", mMusicManager.getMusicPattern(key));

            SparseArray<SubTitle> userSubtitle = mScript.getUserSubTitle();
            outState.putInt("userSubTitleNumber",userSubtitle.size());
            // Bundle keys use the position i, not the SparseArray key, so "userSubTitle-0" is the
            // first entry by order. The restore side must loop from 0 to "userSubTitleNumber"
            // minus one.
            for(int i = 0;i < userSubtitle.size();i++){
                outState.putStringArrayList("userSubTitle-"+i, userSubtitle.valueAt(i).mUserSubtitle.mUserString);
                outState.putInt("userStartTime-"+i, userSubtitle.valueAt(i).mUserSubtitle.mStartTime);
                outState.putInt("userDuration-"+i, userSubtitle.valueAt(i).mUserSubtitle.mDuration);
                outState.putLong("userFontType-"+i, userSubtitle.valueAt(i).mUserSubtitle.mTypeface);
                outState.putInt("userFontSize-"+i, userSubtitle.valueAt(i).mUserSubtitle.mFontSize);
                outState.putInt("userColor-"+i, userSubtitle.valueAt(i).mUserSubtitle.mFontColor);
                outState.putFloat("userPosX-"+i, userSubtitle.valueAt(i).mUserSubtitle.mPosX);
                outState.putFloat("userPosY-"+i, userSubtitle.valueAt(i).mUserSubtitle.mPosY);
                outState.putFloat("userAngle-"+i, userSubtitle.valueAt(i).mUserSubtitle.mAngle);
            }
        }
        outState.putBoolean("key-is-in-trim-activity", mIsInTrimActivity);
        outState.putBoolean("key-is-first-trim-done", mIsFirstTrimDone);
        outState.putStringArrayList("key-user-input-video-path-list", mUserInputVideoPath);
        outState.putLong("key-script-select-id", mScriptSelectID);
        outState.putBoolean("key_is-need-play", mIsNeedPlay);
        outState.putBoolean("key-is-playing", isPlaying);
        outState.putBoolean("key-is-pause", isPause);
        // Only the first user video's info is saved, and nothing is saved for an empty list.
        // mUserVideoInfo must be non-null here.
        if(mUserVideoInfo.size() != 0){
            outState.putString("key-video-info-path", mUserVideoInfo.get(0).path);
            outState.putInt("key-video-info-path-scale-type", mUserVideoInfo.get(0).scaleType);
            outState.putLong("key-video-info-start-time", mUserVideoInfo.get(0).trimStartTimeMs);
            outState.putLong("key-video-info-path-end-time", mUserVideoInfo.get(0).trimEndTimeMs);
            outState.putFloat("key-video-info-volume", mUserVideoInfo.get(0).volume);
        }
        // user custom subtitles of every theme
        ArrayList <String> saveUSerSubtitleThemeId = new ArrayList<String>();
        final int videoShowThemeSize = mScriptManager.getScriptSize();
        for (int i = 0; i < videoShowThemeSize; i++) {
            long themeId = ((VideoManager) mScriptManager).getVideoShowTemplate(i).getVideoThemeId();
            VideoShow videoShow = ((VideoManager) mScriptManager).getVideoShow(themeId);
            SparseArray<String> userSubtitle= videoShow.getUserCustomSubtitleList();
            ArrayList <String> userSubtitleList = new ArrayList<String>();
            ArrayList <Integer> userSubtitleIndexList = new ArrayList<Integer>();
            // Two parallel lists: the subtitle text and its subtitle index sit at the same
            // position. The restore side pairs them by position, so both must be written together
            // and keep equal length.
            for (int j = 0;  j < userSubtitle.size(); j++) {
                    userSubtitleList.add(userSubtitle.valueAt(j));
                    userSubtitleIndexList.add(userSubtitle.keyAt(j));
            }
            // Only themes with at least one custom subtitle get keys. Their ids go into the id
            // list as decimal strings, which the restore side parses with Long.parseLong.
            if (userSubtitleList.size() > 0) {
                outState.putStringArrayList("key-user-custom-subtitle-" + themeId, userSubtitleList);
                outState.putIntegerArrayList("key-user-custom-subtitle-index-" + themeId, userSubtitleIndexList);
                saveUSerSubtitleThemeId.add(""+themeId);
            }
        }
        outState.putStringArrayList("key-save-user-subtitle-theme-id", saveUSerSubtitleThemeId);
        outState.putBoolean("isEditSubTitleInActionMode",
                mSubTitleCallback.getIsInActionMode());
        outState.putBoolean("isAdvanceEditInActionMode",
                mAdvanceEditCallback.getIsInActionMode());
        // Subtitle action mode takes priority: its dialog is dismissed before its state is saved.
        // Advanced edit state is saved only when subtitle mode is not active.
        if (mSubTitleCallback.getIsInActionMode()) {
            mSubTitleCallback.dismissDialog();
            saveSubTitleActionMode(outState);
        } else if (mAdvanceEditCallback.getIsInActionMode()) {
            saveAdvanceEditActionMode(outState);
        }
        outState.putBoolean("IsInMyWorkPage", mIsInMyWorkPage);
        // True while the encode task is pending or running, and false when there is no task.
        outState.putBoolean("key-is-encoding", (mEncodeTask != null && mEncodeTask.getStatus()
                != AsyncTask.Status.FINISHED));
    }

    private void restoreUserCustomSubtitle(Bundle savedInstanceState) {
        // Expects the list written by onSaveInstanceState. A bundle without that key would make
        // the loop throw.
        ArrayList<String> saveUSerSubtitleThemeId = savedInstanceState
                .getStringArrayList("key-save-user-subtitle-theme-id");
        for (int i = 0; i < saveUSerSubtitleThemeId.size(); i++) {
            long themeId = Long.parseLong(saveUSerSubtitleThemeId.get(i));
            VideoShow videoShow = ((VideoManager)mScriptManager).getVideoShow(themeId);
            if(videoShow != null) {
                SparseArray<String> userSubtitle =
                        videoShow.getUserCustomSubtitleList();
                // Clears the theme's current subtitles before refilling them, so the restored set
                // replaces the old one rather than merging with it.
                userSubtitle.clear();
                ArrayList<String> userSubtitleList = savedInstanceState
                        .getStringArrayList("key-user-custom-subtitle-" + themeId);
                ArrayList<Integer> userSubtitleIndexList = savedInstanceState
                        .getIntegerArrayList("key-user-custom-subtitle-index-" + themeId);
                for (int j = 0; j < userSubtitleList.size(); j++) {
                    int subtitleIndex = userSubtitleIndexList.get(j);
                    String subtitle = userSubtitleList.get(j);
                    userSubtitle.put(subtitleIndex, subtitle);
                    // Each subtitle index maps to a source texture index, and the text is also
                    // copied onto that SourceTexture. The SparseArray and the texture then show
                    // the same string.
                    int sourceTextureIndex = (Integer) videoShow.getSubtitleSourceTextureIndexList()
                            .get(subtitleIndex);
                    SourceTexture sourceTexture = (SourceTexture) videoShow.getSrcTextureList().get(
                            sourceTextureIndex);
                    sourceTexture.userCustomSubtitle = subtitle;
                }
            }
        }
    }

    /**
     * Reads per-theme custom subtitles from a draft map keyed by theme id. A null map changes
     * nothing. Themes missing from the map keep their current subtitles, unlike
     * restoreUserCustomSubtitle, which clears them first.
     */
    private void readUserCustomSubtitle(HashMap<String, Object> draftInfo) {
        LongSparseArray<SparseArray<String>> themeSubtitleMap = (LongSparseArray<SparseArray<String>>) draftInfo
                .get("ThemeSubtitleMap");
        if (themeSubtitleMap != null) {
            final int videoShowThemeSize = mScriptManager.getScriptSize();
            for (int i = 0; i < videoShowThemeSize; i++) {
                long themeId = ((VideoManager) mScriptManager).getVideoShowTemplate(i)
                        .getVideoThemeId();
                VideoShow videoShow = ((VideoManager) mScriptManager).getVideoShow(themeId);
                SparseArray<String> userCustomSubtitleList = themeSubtitleMap.get(themeId);
                if (userCustomSubtitleList != null) {
                    videoShow.setUserCustomSubtitleList(userCustomSubtitleList);
                    for (int j = 0; j < userCustomSubtitleList.size(); j++) {
                        int subtitleIndex = userCustomSubtitleList.keyAt(j);
                        String subtitle = userCustomSubtitleList.valueAt(j);
                        int sourceTextureIndex = (Integer) videoShow.getSubtitleSourceTextureIndexList().get(
                                subtitleIndex);
                        SourceTexture sourceTexture = (SourceTexture) videoShow.getSrcTextureList().get(
                                sourceTextureIndex);
                        sourceTexture.userCustomSubtitle = subtitle;
                    }
                }
            }
        }
    }

    @Override
    public void exitMicroMovieActivity() {
        ((MicroFilmImpl) getApplication()).InApp = false;
        finish();
    }

    public void setMyWorkName (String myWorkName) {
        mMyWorkName = myWorkName;
    }

    @Override
    public void onBackPressed() {
        // On the share page, back returns to action bar mode 0 after hiding the keyboard, unless
        // goDirect is 1, which exits. Elsewhere it compares the draft hash taken on entry with the
        // current one.
        boolean draftChanged = true;
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "onBackPressed (L:1892): ", null);
        if (mIsInSharePage) {
            SharePageFragment.resetShowNoticePrefs(this);
            if (goDirect == 1) {
                exitMicroMovieActivity();
            } else {
                if(mDescriptionView!= null){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    mDescriptionView.requestFocus();
                    imm.hideSoftInputFromWindow(mDescriptionView.getWindowToken(), 0);
                }
                setupActionBar(0);
            }
        } else {
            if (isPlaying) {
                mControlPanel.ControlPause(true);
            }

            // check whether the project has changed
            ProjectConfig mProject = new ProjectConfig(this, false);
            mOutDraftSha1 = mProject.getTempDraftSha1("drafttemp", getSaveInstanceState());
            // mInDraftSha1 must be set before back is pressed. Equal hashes mean nothing changed,
            // so the activity exits without asking.
            if (mInDraftSha1.equals(mOutDraftSha1)) draftChanged = false;

            if (draftChanged) showConfirmExitDialog(false);
            else exitMicroMovieActivity(); // exit directly when the draft is unchanged
        }
    }

    @Override
    public void showConfirmExitDialog(final boolean fromSharePage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);
        final TextView tv = new TextView(this);
        tv.setText(getResources().getString(R.string.exit_without_saving_changes));
        tv.setPadding(30, 30, 30, 30);
        builder.setMessage(tv.getText()).setTitle(R.string.exit);
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When picking for the messenger, its activity is finished and the reference
                // cleared before exiting.
                if (mFBPicking) {
                    if (((MicroFilmImpl) getApplication()).mFbMessengerActivity != null) {
                        ((MicroFilmImpl) getApplication()).mFbMessengerActivity.finish();
                        ((MicroFilmImpl) getApplication()).mFbMessengerActivity = null;
                    }

                }
                if (fromSharePage) {
                    exitMicroMovieActivity();
                } else {
                    ((MicroFilmImpl) getApplication()).InApp = false;
                    // Calls the superclass handler directly. Calling this class's onBackPressed
                    // would run the draft hash check again and show this same dialog a second
                    // time.
                    VideoShowActivity.super.onBackPressed();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.show();
    }

    @Override
    public int saveMywork(boolean showToast) {
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "saveMywork (L:1960): showToast = "
                + showToast, null);

        ProjectConfig mProject = new ProjectConfig(this, false);
        int type = 14;
        mIsShowToast = showToast;
        int mID = mProject.SaveProject(type, mProjectID, getSaveInstanceState());
        if (mID > -1) {
            mProjectID = mID;
        }else if(showToast) {
            Toast.makeText(this, getString(R.string.storage_full_work_fail), Toast.LENGTH_SHORT).show();
        }
        return mID;

    }

    @Override
    protected void onDestroy() {
        Log.i("VideoShowActivity", "(debugLifeCycle) onDestroy: ");
        if (mPlayer != null) {
            mPlayer.unregisterListener(this);
            final MixRenderer finalOldRenderer = mPlayer.getRenderer();
            // The renderer's GL resources are released on the GL thread through queueEvent. The
            // event is queued before the view's onDestroy so it can still run there.
            mMicroView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (finalOldRenderer != null) {
                        finalOldRenderer.destroyGL();
                    }
                }
            });
            // make sure the GLSurfaceView is destroyed with the activity
            mMicroView.onDestroy();
        }

        // Detaches the player from the last bound template so it no longer refers to this
        // activity's player.
        if(lastScript != null){
            lastScript.setPlayer(null, mUserVideoInfo);
        }
        if(mControlPanel != null) {
            mControlPanel.destroy();
        }
        // mIsSaving is static, so it is shared by every instance of this activity. Only the
        // instance that started the encode (mIsThisActivitySaving) cancels the encoder and resets
        // the flag, so another instance's save is left alone.
        if (isSaving()) {//if still encoding, need to dismiss progressDialog and cancel encode
            if (mSaveProgressDialog != null && mSaveProgressDialog.isShowing()) {
                mSaveProgressDialog.dismiss();
                mSaveProgressDialog = null;
            }
            if (mIsThisActivitySaving) {
                if (mEncoder != null) {
                    mEncoder.cancelDecode();
                }
                mIsSaving = false;
                mIsThisActivitySaving = false;
            }

        }
        // App-wide teardown runs only when this activity's task is the one recorded in
        // MicroFilmID. Other tasks leave the shared application state and loader cache in place.
        if (((MicroFilmImpl) getApplication()).MicroFilmID == getTaskId()) {
            ((MicroFilmImpl) getApplicationContext()).onDestroy();
            ((MicroFilmImpl) getApplication()).MicroFilmID = -1;
            ((MicroFilmImpl) getApplication()).InApp = false;
            LoaderCache.destroy();
        }

        mScriptManager.destroy();

        mFontManager.destroy();

        mMusicManager.destroy();

        isPause = false;
        isPlaying = false;

        if(mVideoAdapter != null) {
            mVideoAdapter.onDestroy();
            mVideoAdapter.notifyDataSetChanged();
        }
        if (mRotateProgressDialog != null && mRotateProgressDialog.isShowing()) {
            mRotateProgressDialog.dismiss();
            mRotateProgressDialog = null;
        }

        if(mCTADialog != null){
            mCTADialog.dismiss();
            mCTADialog = null;
        }
        if(mSaveDraftDialog != null){
            mSaveDraftDialog.dismiss();
            mSaveDraftDialog = null;
        }

        if(mTutorial != null){
            try {
                mTutorial.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mTutorial.clearTutorialView();
            mTutorial = null;
        }
        SharePageFragment.sEditingString = "";

        if(((MicroFilmImpl) getApplication()).mCompleteBitmap != null){
            ((MicroFilmImpl) getApplication()).mCompleteBitmap.recycle();
            ((MicroFilmImpl) getApplication()).mCompleteBitmap = null;
        }
        super.onDestroy();
    }

    private void SaveMicroMovie() {
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "SaveMicroMovie (L:2156): ", null);
        // Skips everything once the activity is destroyed. The static and per-activity saving
        // flags are set only after this check.
        if(isDestroyed()){return;}
        mIsSaving = true;
        mIsThisActivitySaving = true;
        SpannableStringBuilder SpanBuilder = new SpannableStringBuilder();
        SpannableString Span = new SpannableString(getResources().getString(R.string.create_video));
        Span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, Span.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpanBuilder.append(Span);

        mSaveProgressDialog = new ProgressDialog(this);
        mSaveProgressDialog.setMessage(SpanBuilder);
        mSaveProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mSaveProgressDialog.setProgressNumberFormat(null);
        mSaveProgressDialog.setCanceledOnTouchOutside(false);
        mSaveProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes both down and up events of the back key so the dialog never closes from
                // it. The cancel prompt appears only on the up event, once per press.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        showCancelSaveDialog();
                    }
                    return true;
                }
                return false;
            }
        });
        mSaveProgressDialog.show();

        if(isPlaying) {
            mControlPanel.ControlPause(true);
        }

        // The date part is six digits, year then month then day. Spaces are stripped from the
        // theme name before it becomes part of the file name.
        SimpleDateFormat f = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        String d = f.format(Calendar.getInstance().getTime());
        String mThemeName = mScript.getThemeName(true);
        mThemeName = mThemeName.replace(" ","");
        String name = MicroFilmImpl.mSavePath + "MiniMovie_" + mThemeName + "_" + d;
        String path = EncodeAndMux.getOutputPath(name) + ".mp4";
        // hidden file name (leading dot)
        path = path.replace("/MiniMovie_" + mThemeName, "/." + "MiniMovie_" + mThemeName);
        final String pathGallery = path;

        mPlayer.cancel();
        mScript.setIsEncode(true);

        if (mScript != null) {
            MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "doInBackground (L:2152): destroyScriptUserAdvSubtitle ALL", null);
            SparseArray<SubTitle> userSubtitle = mScript.getUserSubTitle();
            for(int i = 0;i < userSubtitle.size();i++){
                destroyScriptUserAdvSubtitle(userSubtitle.valueAt(i));
            }
        }
        if (mPlayer != null) {
            mPlayer.unregisterListener(this);
            final MixRenderer finalOldRenderer = mPlayer.getRenderer();
            // The id from readyDestroyGl is handed back to finishDestroyGl on the GL thread once
            // the old renderer is destroyed, pairing the two calls.
            final int destroyId = mMicroView.readyDestroyGl();
            mMicroView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (finalOldRenderer != null) {
                        MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugVideoTexture) ", "run (L:2230): SaveMicroMovie destroyGL", null);
                        finalOldRenderer.destroyGL();
                    }
                    mMicroView.finishDestroyGl(destroyId);
                }
            });
            mPlayer = null;
        }
        mMicroView.setPlayer(null);
        // Encoding uses a new Player with a new MixRenderer. The template is bound to it, and
        // advanced subtitles that were removed from the preview player are added to it.
        Player newPlayer = new Player(new MixRenderer());
        VideoShow script = ((VideoScript) mScript).getVideoTemplate();

        script.setPlayer(newPlayer, mUserVideoInfo);

        MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugAdvEdit) ", "doInBackground (L:2155): addAllUserAdvSubtitle", null);
        addAllUserAdvSubtitle(newPlayer);
        mEncoder = new Encoder(VideoShow.outputVideoWidth, VideoShow.outputVideoHeight, this, mMicroView,
                mScript, newPlayer, mSaveProgressDialog);
        // The range runs from 0 to the total time in microseconds: a 30000 ms template becomes
        // 30,000,000.
        mEncodeTask = new EncodeTask(mEncoder, pathGallery, mSaveProgressDialog).execute(0L,
                ((VideoScript) mScript).getVideoTemplate().getVideoTotalTimeMs() * 1000L);
        
        // Keeps the screen on while encoding runs. The flag is not cleared in this method.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
