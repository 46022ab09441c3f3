package com.teltario.microfilm.preview;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.Encoder;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.Tutorial;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoShowActivity extends PreviewContext
        implements Player.PlayerCallBack, VideoShow.OnVideoScriptListener {

    // Runs the authorization intent requested by the upload service
    private class RequestAuthBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            if (intent.getAction().equals("com.google.example.yt.RequestAuth")) {
                try {
                    Log.d("VideoShowActivity", "Request auth received - executing the intent");
                    Intent toRun = (Intent) intent.getParcelableExtra("com.google.example.yt.RequestAuth.param");
                    // Resolving first lets an intent that matches no activity, or one that points
                    // back into this app, be dropped before it is started.
                    ComponentName target = toRun.resolveActivity(getPackageManager());
                    if (target == null || getPackageName().equals(target.getPackageName())) {
                        Log.w("VideoShowActivity", "Request auth intent does not resolve to an external activity");
                        return;
                    }
                    // Pinning the resolved component means the activity that was checked is the
                    // one that gets started.
                    toRun.setComponent(target);
                    // Clears every URI grant flag, so the started activity gets no read, write,
                    // persistable or prefix access to this app's content URIs.
                    toRun.setFlags(toRun.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    startActivityForResult(toRun, 21);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Script mScript = null;
    public ScriptManager mScriptManager;

    private Encoder mEncoder;
    private AsyncTask mEncodeTask;
    private Player mPlayer;

    // UI
    private final Object ATTACH_VIEW = new Object();
    private boolean mIsMicroViewSetLayoutListener = false;

    private VideoShowSurfaceView mMicroView;
    private VideoShowControlPanel mControlPanel;
    private Thread mInitialThread;
    private Thread mUpdateThread;
    private int mUpdateAdapterCount;
    private UpdateListener mUpdateListener = new UpdateListener();
    private HashMap<String, String> mScriptVideoMap = new HashMap<>();

    View.OnLayoutChangeListener mPreviewOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Reacts only once the view has a real size and that size differs from the recorded
            // container size, so a zero-size pass or a repeat of the same size does not rebuild
            // the preview.
            if ((v.getWidth() != 0 && v.getHeight() != 0)
                    && (mMicroViewRootContainerWidth != v.getWidth()
                    || mMicroViewRootContainerHeight != v.getHeight())) {
                // Rebuilding happens under ATTACH_VIEW, so it runs one at a time.
                synchronized (ATTACH_VIEW) {
                    try {
                        MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugMicroViewSizeChanged) ",
                                "onLayoutChange (L:397): setupMicroView"
                                        + " view size = " + v.getWidth() + " x " + v.getHeight()
                                        + ", current size = " + mMicroViewRootContainerWidth
                                        + " x " + mMicroViewRootContainerHeight, null);
                        MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugMicroViewSizeChanged) ",
                                "onLayoutChange (L:400): setupMicroView", null);
                        setupMicroView(mPreviewRatio);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };
    public boolean isSecondRequestContactPermission;
    private View mGalleryView;
    private View mMyworkView;
    private boolean isPause;
    private boolean mIsPauseState;
    private boolean mIsNeedPlay;
    private int goDirect;
    private MenuItem mShareItem;
    private MenuItem mResetItem;
    // Initial ActionBar
    private ActionBar mActionBar;
    private ProgressBar mSetupThemeProgressBar;
    private ProgressDialog mSaveProgressDialog;
    private ProgressDialog mRotateProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Share page
    private RecyclerView mShareAppListView;
    private boolean mIsSaveShareMovie;
    private String mShareInfoName = "";
    private String mSharePkgName = "";

    /**
     * Message 100 asks the preview view to lay itself out again; if that view cannot be found,
     * nothing happens.
     */
    private Handler mShareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                View view = findViewById(R.id.asus_micromovie_preview);
                if (view != null) {
                    view.requestLayout();
                }
            }
        }
    };

    // For action mode
    private int mEditState;
    private ActionMode mActionMode;
    AlertDialog mStopSaveDialog = null;

    // Dialogs
    private AlertDialog mCTADialog;
    private AlertDialog mNoticeDialog;
    private AlertDialog mSaveDraftDialog;

    // pro mode
    private ImageButton mEditMusicBtn, mProEditBtn, mTrimBtn, mSubtitleBtn, mPreviewPlayBtn;
    private boolean mBtnDisable = true;

    private VideoAdapter mVideoAdapter;
    private boolean mFBPicking;

    private Tutorial mTutorial;

    // Clears the focus when the user starts scrolling
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Focus is cleared only when a touch scroll starts, not on fling or idle.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            }
        }
    };

    private View.OnClickListener mOnClickShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mGalleryView) {
                // Saving to the gallery happens only while there is no share source URI; otherwise
                // the user is only told the folder name.
                if (mShareSourceUri == null) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "SharePage",
                            "Save my video", null);
                    saveMicroMovie("local_gallery", "local_gallery");
                } else {
                    String s = getString(R.string.save_to) + " \"" + SharePageFragment.mDirectory + "\"";
                    Toast.makeText(VideoShowActivity.this, s, Toast.LENGTH_SHORT).show();
                }
            } else if (v == mMyworkView) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "SharePage",
                        "Save my draft", null);
                // A result of -1 or below leaves the button enabled and the draft state untouched.
                if (saveMywork(true) > -1) {
                    mMyworkView.setEnabled(false);
                    // Copying the outgoing hash into the incoming one marks the saved draft as
                    // matching the current edit.
                    mInDraftSha1 = mOutDraftSha1;
                    SharePageFragment.sEditingString = "";
                }
            }
        }
    };

    // Background
    private Bitmap mDraftThumbnail;
    private Thread mDraftThumbnailTask;

    /**
     * Static, so the saving flag is shared by every instance of this activity.
     */
    private static boolean mIsSaving;
    private boolean mIsShowToast;
    private AlertDialog mDataSaverNoticeDialog;
    SaveCallback mSaveCallback;

    private GoogleAccountCredential mCredential = null;
    private String mChosenAccountName;
    private RequestAuthBroadcastReceiver mRequestAuthBroadcastReceiver;

    // Video name edit event listener
    private EditTextImeBackListener mEditTextImeBackListener;
    private BackEventEditText mDescriptionView;
    private TextWatcher mDescriptionViewWatcher;

    private final BroadcastReceiver sdcardListener = new BroadcastReceiver() {
        private Runnable mRunnable;
        private final Object mObject = new Object();
        private Handler handler = new Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Check that the music file chosen by the user can still be opened
            if (mScript != null
                    && mMusicManager.getMusicElement(mScript.getThemeId()) != null
                    && mMusicManager.IsUserSelectMusic(mScript.getThemeId())
                    && !isSaving()
                    && !mMusicManager.getMusicPath(mScript.getThemeId()).endsWith(".mfim")) {
                FileInputStream musicStream = null;
                try {
                    musicStream = new FileInputStream(mMusicManager.getMusicPath(mScript.getThemeId()));
                    if (musicStream == null) return;
                } catch (Exception e) {
                    Log.e("VideoShowActivity", "BroadcastReceiver: " + intent.getAction());
                    // Cancels any pending report before posting a new one 500 ms later, so a burst
                    // of broadcasts gives a single error.
                    handler.removeCallbacks(mRunnable);
                    mRunnable = createRunnable();
                    handler.postDelayed(mRunnable, 500);
                } finally {
                    if (musicStream != null) {
                        try {
                            musicStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Stops playback and reports the missing music file
        private Runnable createRunnable() {
            return new Runnable() {
                @Override
                public void run() {
                    // Holding mObject keeps two posted reports from resetting the playback flags
                    // at the same time.
                    synchronized (mObject) {
                        if (isPlaying || isPause) {
                            mControlPanel.finishPlay();
                            isPause = false;
                            isPlaying = false;
                        }
                        musicFileNotFoundError();
                    }
                }
            };
        }
    };

    private int mProjectID = -1;

    // Request Code
    private final int REQUEST_CODE_SHARE_TO_MESSENGER = 0x1;

    // Global
    private static int sActivityId;
    /**
     * Static, so one lock is shared by all instances.
     */
    private static final Object SWITCH_THEME_LOCK = new Object();

    private boolean mIsSharingTipsShowing;

    // Preview mode
    private int mPreviewMode;
    /**
     * Ratio passed to setupMicroView on each size change; starts at 0.
     */
    private int mPreviewRatio = 0;

    private GridView mThemeGridView;

    private boolean mIsThisActivitySaving;
    private Uri mShareSourceUri;

    // My work page
    private String mMyWorkName;
    private String mMyWorkTitle;
    private static boolean mIsMyWorkDelete = false;
    private static String mMyWorkEditTextString;
    private boolean mIsInMyWorkPage = false;
    private boolean mIsMyWorkEdit = false;
    private boolean isMyWorkDetailBePressed = false;
    private DateFormat mMyWorkDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private TextView mMyWorkDateTextView;
    private TextView mMyWorkThemeTextView;
    private TextView mMyWorkTitleTextView;
    private ImageView mMyWorkThumbnailView;
    private ImageView mMyWorkEditTitleBtn;
    private EditText mMyWorkEditText;
    private RelativeLayout mMyWorkDeleteButton;
    private RelativeLayout mMyWorkEditButton;
    private RelativeLayout mMyWorkShareButton;
    private AlertDialog mMyWorkDeleteDialog;
    private AlertDialog mMyWorkRenameDialog;

    private int mMicroViewRootContainerWidth, mMicroViewRootContainerHeight;
    private boolean mIsInTrimActivity;
    private boolean mIsFirstTrimDone;

    private boolean mIsOutsideActivty;

    private long mMyWorkDate;

    public boolean mIsPauseAfterSeek;
    private boolean mIsInSharePage;
    public boolean mIsSetupPauseStateDone;
    private boolean mIsMenuEnabled;
    private boolean mFileLost;

    public boolean mIsSeek;

    private int mShareActionIndex;
    private VideoShow lastScript;
    private String mShareThemeEn;
    private SharedPreferences mSharePagePrefs;
    private boolean mIsPrepareManager;

    private boolean mIsFromProject;
    private long mScriptSelectID = -1;

    private ArrayList<String> mUserInputVideoPath = new ArrayList<>();
    private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo = new ArrayList<>();


    public boolean isPlaying;

    /**
     * Static, so every caller sees the same id whichever instance is running.
     */
    public static int getActivityId() {
        return sActivityId;
    }

    @Override
    public boolean checkPause() {
        // Reports the flag that the missing-music handler clears when it stops playback.
        return isPause;
    }

    @Override
    public int getMode() {
        return mPreviewMode;
    }
}
