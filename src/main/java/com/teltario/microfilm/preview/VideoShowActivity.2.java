package com.teltario.microfilm.preview;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.config.ProjectConfig;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.FontManager;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.VideoManager;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoShowActivity extends PreviewContext implements Player.PlayerCallBack, VideoShow.OnVideoScriptListener {
    public boolean isPlaying;
    private VideoShowSurfaceView mMicroView;
    private VideoShowControlPanel mControlPanel;

    private MenuItem mShareItem;
    private MenuItem mResetItem;
    private ActionBar mActionBar;
    private boolean mIsFirstTrimDone;
    private UpdateListener mUpdateListener = new UpdateListener();
    private boolean mIsPrepareManager;
    private boolean mIsFromProject;
    private Script mScript;

    private int mPreviewMode;
    private static int sActivityId;
    private int goDirect;
    private boolean mIsInSharePage;
    private boolean mIsInTrimActivity;
    private boolean mFBPicking;
    private boolean mIsNeedPlay;
    private boolean isPause;
    private boolean mIsThisActivitySaving;

    public ScriptManager mScriptManager;
    SaveCallback mSaveCallback;

    private VideoAdapter mVideoAdapter;
    private HashMap<String, String> mScriptVideoMap = new HashMap<String, String>();
    private long mScriptSelectID;
    private int mProjectID = -1;
    private String mMyWorkName;

    private ArrayList<String> mUserInputVideoPath;
    private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo;

    private Bitmap mDraftThumbnail;
    private Thread mInitialThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a static counter, so it counts creations across every instance in the process.
        sActivityId++;
        Log.i("VideoShowActivity", "(debugLifeCycle) onCreate: ");

        // Disk reads and writes are allowed on this thread because onCreate reads draft files and
        // decodes a thumbnail. The builder starts from the current policy, so the other checks
        // stay. Any failure is only printed and creation continues.
        try {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites()
                    .permitDiskReads()
                    .build();
            StrictMode.setThreadPolicy(newPolicy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MultiWindowUtils.updateStatusBar(this);

        // When the application still holds media info, its onDestroy runs before this task's id
        // and InApp flag are stored.
        if (((MicroFilmImpl) getApplication()).getMediaInfo().size() > 0) {
            ((MicroFilmImpl) getApplication()).onDestroy();
        }

        ((MicroFilmImpl) getApplication()).MicroFilmID = this.getTaskId();
        ((MicroFilmImpl) getApplication()).InApp = getIntent().getBooleanExtra("InActivity", false) && !mFBPicking;

        // Picks the layout from the multi-window ratio: 2 uses the 1/4 layout, 1 and 6 use the 1/2
        // layout, and any other value uses the full-screen layout.
        switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
            case 2:
                setContentView(R.layout.asus_micromovie_videoshow_main_multiwindow_1_4);
                break;
            case 1:
            case 6:
                setContentView(R.layout.asus_micromovie_videoshow_main_multiwindow_1_2);
                break;
            default:
                setContentView(R.layout.asus_micromovie_videoshow_main);
                break;
        }

        mActionBar = setupActionBar(0);

        mFontManager = new FontManager(this);
        mMusicManager = new MusicManager(this);
        mScriptManager = new VideoManager(this);

        mVideoAdapter = new VideoAdapter(this);
        mVideoAdapter.setUpdateLintener(mUpdateListener);
        // Init Micro View
        mMicroView = new VideoShowSurfaceView(this);
        mMicroView.setUpdateListener(mUpdateListener);

        EnableTouchEvent(true);
        // The mode is 1003 when the intent has no MiniMovieMode extra.
        mPreviewMode = getIntent().getIntExtra("MiniMovieMode", 1003);
        goDirect = getIntent().getIntExtra("go-direct", 0);
        mFBPicking = getIntent().getExtras().getBoolean("fb-messenger-picking-flag", false);
        mIsFromProject = getIntent().getBooleanExtra("FromProject", false);

        mProjectID = getIntent().getIntExtra("MyWorkID", -1);
        // "lostFileMyWorkID" wins over "MyWorkID" when both are present. For example, MyWorkID=5
        // with no lost-file extra gives 5, and MyWorkID=5 with lostFileMyWorkID=9 gives 9. -1
        // means no project.
        mProjectID = getIntent().getIntExtra("lostFileMyWorkID", mProjectID);
        mMyWorkName = getIntent().getStringExtra("MyWork_Name");

        long draftThemeId = -1;
        HashMap<String, Object> draftInfo = null;
        // -1 means no theme. Saved state overwrites it later in this method, and so does the
        // draft's SelectThemeID.
        draftThemeId = getIntent().getLongExtra("selected_id_from_inspiration", -1);
        MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debug) ", "onCreate (L:584): draftThemeId = " + draftThemeId, null);
        // State comes from one of three sources, in this priority: saved instance state, then the
        // project draft, then the intent's FilePath extra.
        if (savedInstanceState != null) {
            mIsInSharePage = savedInstanceState.getBoolean("mIsInSharePage");
            mIsInTrimActivity = savedInstanceState.getBoolean("key-is-in-trim-activity");
            mIsFirstTrimDone = savedInstanceState.getBoolean("key-is-first-trim-done");
            mUserInputVideoPath = savedInstanceState.getStringArrayList("key-user-input-video-path-list");
            mIsNeedPlay = savedInstanceState.getBoolean("key_is-need-play");
            isPlaying = savedInstanceState.getBoolean("key-is-playing");
            isPause = savedInstanceState.getBoolean("key-is-pause");
            mIsThisActivitySaving = savedInstanceState.getBoolean("IsSaving");

            VideoShow.UserVideoInfo userVideoInfo = new VideoShow.UserVideoInfo();
            userVideoInfo.path = savedInstanceState.getString("key-video-info-path");
            userVideoInfo.scaleType = savedInstanceState.getInt("key-video-info-path-scale-type");
            userVideoInfo.trimStartTimeMs = savedInstanceState.getLong("key-video-info-start-time");
            userVideoInfo.trimEndTimeMs = savedInstanceState.getLong("key-video-info-path-end-time");
            userVideoInfo.volume = savedInstanceState.getFloat("key-video-info-volume");
            // Only index 0 is restored. The entry is added when the list is empty and replaced
            // otherwise, so at most one video info comes back from saved state.
            if (mUserVideoInfo.size() == 0) {
                mUserVideoInfo.add(userVideoInfo);
            } else {
                mUserVideoInfo.set(0, userVideoInfo);
            }

            // Load draft
            draftThemeId = savedInstanceState.getLong("key-script-select-id");
            SharePageFragment.sEditingString = savedInstanceState.getString("key-draft-current-title");
        } else if (mIsFromProject) {
            ProjectConfig projectConfig = new ProjectConfig(this, false);
            draftInfo = projectConfig.readVideoShowDraft(String.valueOf(mProjectID));
            // Without a draft, onCreate returns here after the content view is set. No init thread
            // starts and no control panel or views are built.
            if (draftInfo == null) {
                return;
            }

            // Load draft info
            if (mProjectID != -1) {
                // Only for a real project id. For example, id 7 reads <external
                // files>/Recommend/7/thumbnail.jpg.
                mDraftThumbnail = BitmapFactory.decodeFile(
                        getExternalFilesDir(null).toString() + "/Recommend/"
                                + mProjectID + "/thumbnail.jpg");
            }
            // A draft counts as already trimmed, so the UI step below fetches the script for it.
            mIsFirstTrimDone = true;
            // The draft must hold SelectThemeID as a non-null Long. Otherwise the cast or the
            // unboxing throws.
            draftThemeId = (Long) draftInfo.get("SelectThemeID");
            mUserVideoInfo = (ArrayList<VideoShow.UserVideoInfo>) draftInfo.get("UserVideoInfo");

            // Input paths are rebuilt from the draft's video infos, in the same order.
            for (int i = 0; i < mUserVideoInfo.size(); i++) {
                mUserInputVideoPath.add(mUserVideoInfo.get(i).path);
            }
        } else {
            // load edit video for other Activity
            Bundle b = getIntent().getExtras();
            if (b.containsKey("FilePath")) {
                Object editVideo = b.get("FilePath");
                // An ArrayList replaces the path list, while a String[] is appended element by
                // element. Any other type of FilePath value is ignored.
                if (editVideo instanceof ArrayList<?>) {
                    mUserInputVideoPath = getIntent().getStringArrayListExtra("FilePath");
                } else if (editVideo instanceof String[]) {
                    String[] editVideoArray = (String[]) editVideo;
                    for (String videoPath : editVideoArray) {
                        mUserInputVideoPath.add(videoPath);
                    }
                }
            }
        }

        final boolean hasStoragePermission = PermissionCheck.HasStoragePermission(VideoShowActivity.this);
        // These are copied into finals so the anonymous Runnables can capture them. Permission is
        // checked once here, on the main thread.
        final long finalDraftThemeId = draftThemeId;
        final HashMap<String, Object> finalDraftInfo = draftInfo;
        MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "onCreate (L:652): finalDraftThemeId = " + finalDraftThemeId, null);
        // Initial needed resource
        mInitialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mFontManager.PrepareFonts();
                mScriptManager.PrepareScript();
                mVideoAdapter.InitialAdapter();
                mIsPrepareManager = true;

                // The theme id of script 0 is the key for every music setting restored below.
                long savedThemeId = mScriptManager.getScript(0).getThemeId();// init music
                if (savedInstanceState != null) {
                    // UserSubtitle
                    restoreUserCustomSubtitle(savedInstanceState);

                    String musicPath = savedInstanceState.getString("filename");
                    if (musicPath != null) {
                        mMusicManager.setMusicPath(savedThemeId, musicPath);
                        mMusicManager.setMusicPattern(savedThemeId,
                                savedInstanceState.getString("pattern"));
                        mMusicManager.setMusicStartTime(savedThemeId,
                                savedInstanceState.getInt("starttime"));
                        mMusicManager.setMusicEndTime(savedThemeId,
                                savedInstanceState.getInt("endtime"));
                        mMusicManager.setIsUserSelectMusic(savedThemeId, savedInstanceState.getBoolean(
                                "mIsUserSelectMusic", false));
                        // The key is the mode, a dash and the theme id. An empty music path marks
                        // that key as having no music.
                        setIsNoneMusic(getMode() + "-" + savedThemeId, musicPath.equals(""));
                        PreviewContext.setModeThemeName(getMode() + "-" + savedThemeId);
                    }
                    // The count defaults to 0 when absent. Keys are read as "<name>-0" up to
                    // count-1, and each must hold the type it is cast to.
                    int userSubTitleNumebr = 0;
                    if (savedInstanceState.get("userSubTitleNumber") != null) {
                        userSubTitleNumebr = (Integer) savedInstanceState.get("userSubTitleNumber");
                    }
                    for (int i = 0; i < userSubTitleNumebr; i++) {
                        UserSubtitle userSubTitle = new UserSubtitle();
                        userSubTitle.mUserString = (ArrayList<String>) savedInstanceState
                                .get("userSubTitle-" + i);
                        userSubTitle.mTypeface = (Long) savedInstanceState.get("userFontType-" + i);
                        userSubTitle.mFontSize = (Integer) savedInstanceState
                                .get("userFontSize-" + i);
                        userSubTitle.mFontColor = (Integer) savedInstanceState.get("userColor-" + i);
                        userSubTitle.mStartTime = (Integer) savedInstanceState
                                .get("userStartTime-" + i);
                        userSubTitle.mDuration = (Integer) savedInstanceState.get("userDuration-" + i);
                        userSubTitle.mPosX = (Float) savedInstanceState.get("userPosX-" + i);
                        userSubTitle.mPosY = (Float) savedInstanceState.get("userPosY-" + i);
                        userSubTitle.mAngle = (Float) savedInstanceState.get("userAngle-" + i);

                        Script script = mScriptManager.getScript(mScriptSelectID);
                        script.addUserSubTitle(mAdvanceEditCallback.UserSubtitle2SubTitle(userSubTitle), null);
                    }
                } else if (mIsFromProject) { // Load the settings from the project
                    readUserCustomSubtitle(finalDraftInfo);

                    String musicPath = (String) finalDraftInfo.get("mMusicPath");
                    if (musicPath != null) {
                        mMusicManager.setMusicPath(savedThemeId, musicPath);
                        mMusicManager.setMusicStartTime(savedThemeId,
                                (Integer) finalDraftInfo.get("mMusicStartTime"));
                        mMusicManager.setMusicEndTime(savedThemeId,
                                (Integer) finalDraftInfo.get("mMusicEndTime"));
                        mMusicManager.setIsUserSelectMusic(savedThemeId,
                                (Boolean) finalDraftInfo.get("mIsUserSelectMusic"));
                        setIsNoneMusic(getMode() + "-" + savedThemeId, musicPath.equals(""));
                        PreviewContext.setModeThemeName(getMode() + "-" + savedThemeId);
                    }

                    // This is the same indexed-key scheme as the saved-state branch, read from the
                    // draft map.
                    int userSubTitleNumebr = 0;
                    if (finalDraftInfo.get("userSubTitleNumber") != null) {
                        userSubTitleNumebr = (Integer) finalDraftInfo.get("userSubTitleNumber");
                    }
                    for (int i = 0; i < userSubTitleNumebr; i++) {
                        UserSubtitle userSubTitle = new UserSubtitle();
                        userSubTitle.mUserString = (ArrayList<String>) finalDraftInfo
                                .get("userSubTitle-" + i);
                        userSubTitle.mTypeface = (Long) finalDraftInfo.get("userFontType-" + i);
                        userSubTitle.mFontSize = (Integer) finalDraftInfo.get("userFontSize-" + i);
                        userSubTitle.mFontColor = (Integer) finalDraftInfo.get("userColor-" + i);
                        userSubTitle.mStartTime = (Integer) finalDraftInfo.get("userStartTime-" + i);
                        userSubTitle.mDuration = (Integer) finalDraftInfo.get("userDuration-" + i);
                        userSubTitle.mPosX = (Float) finalDraftInfo.get("userPosX-" + i);
                        userSubTitle.mPosY = (Float) finalDraftInfo.get("userPosY-" + i);
                        userSubTitle.mAngle = (Float) finalDraftInfo.get("userAngle-" + i);

                        Script script = mScriptManager.getScript(mScriptSelectID);
                        script.addUserSubTitle(mAdvanceEditCallback.UserSubtitle2SubTitle(userSubTitle), null);
                    }
                }

                try {
                    // An interrupt only prints the stack trace; the main-thread step is still
                    // posted.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // runOnUiThread from this worker thread posts the block to the main thread. It
                // cannot run before onCreate returns, so mControlPanel and mSaveCallback are
                // already assigned when it uses them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter selection is applied only when a theme id came from the
                        // intent, saved state or draft.
                        if (finalDraftThemeId != -1) {
                            mVideoAdapter.setSelectedID(finalDraftThemeId);
                            mVideoAdapter.notifyDataSetChanged();

                            if (hasStoragePermission && mIsFirstTrimDone) {
                                mScript = mScriptManager.getScript(mScriptSelectID);
                            }
                        }

                        if (savedInstanceState != null) {
                            mInDraftSha1 = savedInstanceState.getString("key-in-draft-sha1");
                            mOutDraftSha1 = savedInstanceState.getString("key-out-draft-sha1");
                            String filePath = savedInstanceState.getString("key-draft-video-uri");
                            // The draft video path is keyed by its sha1. Null or empty paths are
                            // not stored.
                            if (filePath != null && !filePath.isEmpty()) {
                                mScriptVideoMap.put(mOutDraftSha1, filePath);
                            }
                            // Subtitle action mode is checked first, so it takes precedence over
                            // advance-edit action mode.
                            if (savedInstanceState.getBoolean("isEditSubTitleInActionMode")) {
                                restoreSubTitleActionMode(savedInstanceState);
                            } else if (savedInstanceState.getBoolean("isAdvanceEditInActionMode")) {
                                restoreAdvanceEditActionMode(savedInstanceState);
                            }
                            if (savedInstanceState.getBoolean("IsInMyWorkPage")) {
                                showMyWorkDetailPage(false);
                            }
                        } else if (mIsFromProject) {
                            ProjectConfig projectConfig = new ProjectConfig(VideoShowActivity.this, false);
                            mInDraftSha1 = projectConfig.getTempDraftSha1("drafttemp",
                                    getSaveInstanceState());

                            // A goDirect value of 2 opens the my-work detail page. A value of 1,
                            // or a restored share-page flag, opens the share page below.
                            if (goDirect == 2) {
                                showMyWorkDetailPage(false);
                                AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Videoshow-MyDraftPage");
                            }
                            String filePath = getIntent().getStringExtra("video_uri");
                            if (filePath != null && !filePath.isEmpty()) {
                                mScriptVideoMap.put(mInDraftSha1, filePath);
                            }
                        }

                        if (goDirect == 1 || mIsInSharePage) {
                            mIsInSharePage = false;
                            showSharePage(false);

                            // If encoding was running when state was saved, the save callback is
                            // reattached to the control panel.
                            if (savedInstanceState != null
                                    && savedInstanceState.getBoolean("key-is-encoding")) {
                                mControlPanel.setDDSSave(mSaveCallback);
                            }
                        }
                    }
                });
            }
        });

        mInitialThread.start();

        // This must be set before the posted main-thread block runs, because that block passes it
        // to the control panel.
        mSaveCallback = new SaveCallback();
        mControlPanel = new VideoShowControlPanel(this, mMicroView,
                (RelativeLayout) findViewById(R.id.micromovie_control_panel));
        initView();

        // Fall back to the first input video when no video info is set
        if (mUserVideoInfo.size() == 0 && mUserInputVideoPath != null && mUserInputVideoPath.size() > 0) {
            VideoShow.UserVideoInfo userVideoInfo = new VideoShow.UserVideoInfo();
            userVideoInfo.path = mUserInputVideoPath.get(0);
            mUserVideoInfo.add(userVideoInfo);
        }
    }

    /**
     * Toggles between the preview state and the trim state. Visible shows the frame, reset and
     * share items and the preview title. Hidden shows the trim title. Both menu items are
     * dereferenced, so call this only after they are assigned. The action bar null check guards
     * only the title.
     */
    private void setPreviewVisibility(boolean isVisible) {
        ActionBar actionBar = getActionBar();
        if (isVisible) {
            findViewById(R.id.micromovie_main_frame_layout).setVisibility(View.VISIBLE);
            mResetItem.setVisible(true);
            mShareItem.setVisible(true);
            if (actionBar != null) {
                getActionBar().setTitle(getText(R.string.preview));
            }
        } else {
            findViewById(R.id.micromovie_main_frame_layout).setVisibility(View.INVISIBLE);
            mResetItem.setVisible(false);
            mShareItem.setVisible(false);
            if (actionBar != null) {
                actionBar.setTitle(getText(R.string.trim_title));
            }
        }
    }

}
