package com.teltario.microfilm.preview;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.config.ProjectConfig;
import com.teltario.microfilm.config.ThemeInfo;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.SourceTexture;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.Tutorial;
import com.teltario.microfilm.util.Util;
import com.teltario.microfilm.util.VideoManager;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoShowActivity extends PreviewContext implements
    Player.PlayerCallBack, VideoShow.OnVideoScriptListener {

    private ActionBar mActionBar;
    private MenuItem mShareItem;
    private MenuItem mResetItem;
    private Script mScript = null;
    private Player mPlayer;
    private View mMyworkView;
    private BackEventEditText mDescriptionView;
    public ScriptManager mScriptManager;
    public boolean isPlaying = false;
    private VideoShowControlPanel mControlPanel;
    private VideoShowSurfaceView mMicroView;
    private VideoAdapter mVideoAdapter;
    private int goDirect;
    private boolean isPause = false;
    private boolean mFileLost = false;
    private boolean mIsPrepareManager = false;
    private HashMap<String, String> mScriptVideoMap = new HashMap<>();
    private Bitmap mDraftThumbnail;
    private String mMyWorkName;
    private String mShareThemeEn;
    private boolean mIsPauseState;
    private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo;
    private long mScriptSelectID;
    private Tutorial mTutorial;
    private boolean mFBPicking;
    private boolean mIsFirstTrimDone;
    private boolean mIsSaveShareMovie = false;
    private RequestAuthBroadcastReceiver mRequestAuthBroadcastReceiver;
    private AlertDialog mSaveDraftDialog;
    private AlertDialog mCTADialog;
    private SharedPreferences mSharePagePrefs;
    private Uri mShareSourceUri;
    private boolean mIsInSharePage;
    private int mShareActionIndex = 0;
    private boolean mIsInMyWorkPage = false;
    private boolean mIsSharingTipsShowing;
    private boolean mIsMenuEnabled = false;
    private boolean mIsNeedPlay = false;
    private boolean mIsOutsideActivty = false;

    private class RequestAuthBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.google.example.yt.RequestAuth")) {
                try {
                    Log.d("VideoShowActivity", "Request auth received - executing the intent");
                    Intent toRun = intent.getParcelableExtra("com.google.example.yt.RequestAuth.param");
                    // Runs the auth intent carried in the local broadcast with request code 21. A
                    // missing extra or a failed launch is caught and only logged.
                    startActivityForResult(toRun, 21);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.w("VideoShowActivity", "(debugLifeCycle) onCreateOptionsMenu: ");
        MenuInflater inflater = getMenuInflater();
        if (mIsInSharePage) {
            inflater.inflate(R.menu.share_page_menu, menu);
        } else if (!mIsInMyWorkPage) {
            inflater.inflate(R.menu.asus_videoshow_menu, menu);
            mShareItem = menu.findItem(R.id.next_to_share);
            mResetItem = menu.findItem(R.id.asus_microfilm_reset_button);
            if (mFBPicking) {
                mShareItem.setIcon(R.drawable.messenger_button_blue_bg_round);
            } else {
                mShareItem.setIcon(R.drawable.menu_icon_next_to_share);
            }

            // Without a loaded script the edit menu items start disabled.
            if (mScript == null) {
                disableMenuItem();
            }
        }
        // The preview stays hidden on every menu rebuild until the first trim has finished.
        if (!mIsFirstTrimDone) {
            setPreviewVisibility(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.asus_microfilm_reset_button:
                // Menu actions are ignored until mIsMenuEnabled is set, even though the items may
                // be visible.
                if (!mIsMenuEnabled) {
                    return true;
                }
                // Playback is paused before the reset so the theme switch below starts from a
                // stopped player.
                if (!isPause) {
                    mControlPanel.ControlPause(true);
                }
                // Content themes take their music path from the script manager with end time -1;
                // built-in themes use the default track and its default duration as end time.
                if (mScriptManager.getIsContent(((VideoScript)mScript).getVideoThemeId())) {
                    mMusicManager.putMusicElement(mScript.getThemeId(),
                            mScriptManager.getMusicPath(((VideoScript)mScript)
                            .getVideoThemeId()), null, 0, -1, false, true);
                } else {
                    mMusicManager.putMusicElement(mScript.getThemeId(),
                            MusicManager.getFilePath(mScript.getMusicId()), null, 0, MusicManager
                                    .getDefaultMusicDuration(mScript.getMusicId()), false, true);
                }
                // The key is the mode and the first script's theme id joined by "-", e.g. mode 3
                // and theme 7 give "3-7".
                setIsNoneMusic(String.valueOf(getMode() + "-"
                        + mScriptManager.getScript(0).getThemeId()), false);
                int videoShowThemeSize = mScriptManager.getScriptSize();
                // Custom subtitles are cleared for every theme, both the list and the per-texture
                // field, so no theme keeps old text after reset.
                for (int i = 0 ; i < videoShowThemeSize ; i++) {
                    long themeId = ((VideoManager)mScriptManager).getVideoShowTemplate(i).getVideoThemeId();
                    VideoShow videoShow = ((VideoManager)mScriptManager).getVideoShow(themeId);
                    videoShow.getUserCustomSubtitleList().clear();
                    ArrayList<Integer> indexList = videoShow.getSubtitleSourceTextureIndexList();
                    for (Integer integer : indexList) {
                        SourceTexture tex = (SourceTexture) videoShow.getSrcTextureList().get(integer);
                        tex.userCustomSubtitle = null;
                    }
                }

                clearUserItem(new SubTitle(this));
                // Selection returns to the theme at VideoAdapter.mStartPosition before switchTheme
                // reloads it.
                long firstThemeId = ((VideoManager)mScriptManager).getVideoShow(VideoAdapter.mStartPosition).getVideoThemeId();
                mVideoAdapter.setSelectedID(firstThemeId);
                mVideoAdapter.notifyDataSetChanged();
                mScriptSelectID = -1;
                MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "onOptionsItemSelected (L:1398): reset switchTheme()", null);
                switchTheme();
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action-Videoshow", "Reset Edit", null);
                return true;
            case R.id.next_to_share:
                if (!mIsMenuEnabled) {
                    return true;
                }
                // In Messenger picking mode this item saves the movie directly instead of opening
                // the share page; its icon changes to match.
                if (mFBPicking) {
                    DoSaveMovie();
                } else {
                    showSharePage(true);
                }
                return true;
            case R.id.share_done:
                SharePageFragment.resetShowNoticePrefs(this);
                // When the current draft has no saved video (mShareSourceUri null) and the My Work
                // view is enabled, the user is asked to confirm before leaving; otherwise the
                // activity exits directly.
                if (mShareSourceUri == null && mMyworkView.isEnabled()) {
                    showConfirmExitDialog(true);
                } else {
                    exitMicroMovieActivity();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveActionClicked() {
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "saveActionClicked (L:1430): ", null);
        // Saving needs at least 209715200 bytes free, which is 200 × 1024 × 1024 (200 MiB); below
        // that the storage dialog is shown and nothing is saved.
        if (Util.getAvailableSpace() < 209715200L) {
            showStorageNotEnoughDialog();
        } else {
            mIsSaveShareMovie = true;
            DoSaveMovie();
        }
    }

    private void showSharePage(boolean isRunAnimation) {
        if (mIsInSharePage) {
            return;
        }

        // The share page opens only once the script manager is prepared; otherwise the call does
        // nothing.
        if (mIsPrepareManager) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Videoshow-SharePage");

            mActionBar = setupActionBar(1);

            boolean firstEnter = mSharePagePrefs.getBoolean("first-enter-completeandshare", true);
            // The sharing tip is shown once, and never on CN SKUs. The preference is cleared only
            // on dismiss, so an interrupted tip shows again. mIsSharingTipsShowing stops a second
            // dialog from stacking while one is open.
            if (firstEnter && !GeoInfo.isCNSku() && !mIsSharingTipsShowing) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this,
                        R.style.MicroFilmDialog);
                builder.setTitle(R.string.tips);
                builder.setMessage(getResources().getString(R.string.tips_sharing));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSharePagePrefs.edit().putBoolean("first-enter-completeandshare", false).commit();
                        mIsSharingTipsShowing = false;
                    }
                });
                builder.show();
                mIsSharingTipsShowing = true;
            }

            ProjectConfig mProject = new ProjectConfig(this, false);
            // The draft hash is computed from the same state snapshot used for saving, so it keys
            // mScriptVideoMap to find a video already saved for exactly this edit.
            mOutDraftSha1 = mProject.getTempDraftSha1("drafttemp", getSaveInstanceState());

            String uri = mScriptVideoMap.get(mOutDraftSha1);
            if (mScript != null) {
                mShareThemeEn = mScript.getThemeName(true);
            }

            // Cleared first so a uri from an earlier draft never carries over; it stays null when
            // the map has no entry or an empty one.
            mShareSourceUri = null;
            if (uri != null && !uri.isEmpty()) {
                mShareSourceUri = Uri.parse(uri);
            }

            setupShareIcons();

            mAdvanceEditCallback.cancelView();

            // Hide the preview and draft panels
            findViewById(R.id.asus_micromovie_frame_panel).setVisibility(View.GONE);
            findViewById(R.id.asus_video_show_draft_panel_root).setVisibility(View.GONE);

            // A ratio of 2 keeps the share panel hidden; any other ratio shows it.
            if (MultiWindowUtils.calculateMultiWindowRatio(this) != 2){
                findViewById(R.id.asus_video_show_share_panel_root).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.asus_video_show_share_panel_root).setVisibility(View.GONE);
            }

            if (isRunAnimation) {
                AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                        R.animator.activity_open_enter);
                anim.setTarget(findViewById(R.id.asus_video_show_share_panel));
                anim.start();
            }
            loadAccount();
            checkIfShowNotice();
        }
    }

    private void showMyWorkDetailPage(boolean animation) {
        Log.d("VideoShowActivity", "showMyWorkDetailPage");
        mActionBar = setupActionBar(2);
        if (animation) {
            AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                    R.animator.activity_open_enter);
            anim.setTarget(findViewById(R.id.asus_video_show_draft_panel));
            anim.start();
        }

        findViewById(R.id.asus_micromovie_frame_panel).setVisibility(View.GONE);
        findViewById(R.id.asus_video_show_share_panel_root).setVisibility(View.GONE);

        // Same rule as the share page: the draft panel is hidden when the ratio is 2.
        if (MultiWindowUtils.calculateMultiWindowRatio(this) != 2){
            findViewById(R.id.asus_video_show_draft_panel_root).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.asus_video_show_draft_panel_root).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("VideoShowActivity", "(debugLifeCycle) onResume: ");

        mIsPauseState = false;
        mIsOutsideActivty = false;
        // A different task id means this activity is not the one the application tracks, so it
        // finishes, closing the Messenger activity first when picking. finish() does not return
        // early, so the rest of onResume still runs.
        if (((MicroFilmImpl) getApplication()).MicroFilmID != getTaskId()) {
            if (mFBPicking && ((MicroFilmImpl) getApplication()).mFbMessengerActivity != null) {
                ((MicroFilmImpl) getApplication()).mFbMessengerActivity.finish();
                ((MicroFilmImpl) getApplication()).mFbMessengerActivity = null;
            }
            this.finish();
        }

        storagePermissionCheck();
        if (goDirect == 0 && !mIsInSharePage) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Videoshow-PreviewPage");
        }

        checkSaveWhenLaunch();

        mActionBar.show();

        // Deferred 10 ms onto the surface view's queue, and skipped on configuration changes so a
        // rotation does not restart the theme.
        if (!mIsConfigChange && mIsNeedPlay) {
            mIsNeedPlay = false;
            mMicroView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "run (L:1589): onResume switchTheme()", null);
                    switchTheme();
                }
            }, 10);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addDataScheme("file");
        // Registered here and unregistered in onPause; the two calls must stay paired or
        // unregisterReceiver throws.
        registerReceiver(sdcardListener, intentFilter);

        mSharePagePrefs = getSharedPreferences("completeandshare-shareprefs", Context.MODE_PRIVATE);

        // One receiver instance is reused across resumes. It is registered on every resume and
        // removed on every pause.
        if (mRequestAuthBroadcastReceiver == null) {
            mRequestAuthBroadcastReceiver = new RequestAuthBroadcastReceiver();
        }
        IntentFilter intentFilter2 = new IntentFilter("com.google.example.yt.RequestAuth");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mRequestAuthBroadcastReceiver, intentFilter2);

        handleTutorial();

        // The thumbnail is created once and kept across later resumes.
        if (mDraftThumbnail == null) {
            createDraftThumbnail();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Log.w("VideoShowActivity", "(debugLifeCycle) onMultiWindowModeChanged: " + "isInMultiMode = " + isInMultiWindowMode);
    }

    public void storagePermissionCheck() {
        // Runtime permissions exist only from Android M; older versions grant storage at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionCheck.ShowAllRequestPermissions(this) && !PermissionCheck.HasStoragePermission(this)) {
                PermissionCheck.ShowStorageRequestPermissions(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // Runtime permission results only exist from Android M onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        // Only request code 0 is handled. A denied READ_CONTACTS returns without sharing, and it
        // escalates to the compulsory prompt once the rationale can no longer be shown. Other
        // denied permissions do not block shareAction.
        if (requestCode == 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                            PermissionCheck.ShowContactRequestPermissionsCompulsively(this);
                            return;
                        }
                        return;
                    }
                }
            }
            shareAction(mShareActionIndex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("VideoShowActivity", "(debugLifeCycle) onPause: ");

        mIsPauseState = true;
        if (mRequestAuthBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestAuthBroadcastReceiver);
        }
        // Playback is paused only when it is running, the source file is present and a player
        // exists.
        if (isPlaying && !mFileLost && mPlayer != null) {
            mControlPanel.ControlPause(true);
        }

        // Dialogs are dismissed and nulled so a later resume does not hold a reference to a
        // dismissed dialog.
        if (mCTADialog != null) {
            mCTADialog.dismiss();
            mCTADialog = null;
        }

        if (mSaveDraftDialog != null) {
            mSaveDraftDialog.dismiss();
            mSaveDraftDialog = null;
        }

        if (mTutorial != null) {
            mTutorial.dismiss();
        }

        unregisterReceiver(sdcardListener);
    }

    /**
     * Slots written: 0 selected ID, 1 ThemeInfo (only with a script), 10 saved uri (only when
     * non-empty), 11 description (only on the share page), 12 theme name, 13 user video info, 14
     * subtitle map. Slot 14 is always present, even when empty.
     */
    private SparseArray<Object> getSaveInstanceState() {
        SparseArray<Object> saveObject = new SparseArray<>();
        saveObject.put(13, mUserVideoInfo);

        saveObject.put(0, mVideoAdapter.getSelectedID());
        if (mScript != null) {
            saveObject.put(12, mScript.getThemeName(true));
            long key = mScript.getThemeId();
            ThemeInfo themeInfo = new ThemeInfo();
            themeInfo.mIsUserSelectMusic = mMusicManager.IsUserSelectMusic(key);
            themeInfo.mMusicPath = mMusicManager.getMusicPath(key);
            themeInfo.mMusicStartTime = mMusicManager.getMusicStartTime(key);
            themeInfo.mMusicEndTime = mMusicManager.getMusicEndTime(key);
            themeInfo.mUserSubtitle = mScript.getUserSubTitle();
            saveObject.put(1, themeInfo);
        }

        if (mDescriptionView != null && mIsInSharePage) {
            saveObject.put(11, getDescription());
            // Side effect: building the snapshot also updates mMyWorkName from the description
            // field.
            mMyWorkName = getDescription();
        }

        String uri = mScriptVideoMap.get(mOutDraftSha1);
        if (uri != null && !uri.isEmpty()) {
            saveObject.put(10, uri);
        }

        // For user customized subtitle
        LongSparseArray<SparseArray<String>> themeSubtitleMap = new LongSparseArray<>();
        int videoShowThemeSize = mScriptManager.getScriptSize();
        for (int i = 0 ; i < videoShowThemeSize ; i++) {
            long themeId = ((VideoManager)mScriptManager).getVideoShowTemplate(i).getVideoThemeId();
            VideoShow videoShow = ((VideoManager)mScriptManager).getVideoShow(themeId);
            SparseArray<String> userSubtitle = videoShow.getUserCustomSubtitleList();
            // Themes without custom subtitles are left out of the map, so an untouched project
            // stores an empty map.
            if (userSubtitle.size() > 0) {
                themeSubtitleMap.put(themeId, userSubtitle);
            }
        }
        saveObject.put(14, themeSubtitleMap);

        return saveObject;
    }

}
