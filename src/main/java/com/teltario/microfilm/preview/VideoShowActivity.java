/*
 * Lets the user choose a video template for the first input video, preview it on a GL surface,
 * edit its music and subtitles, and encode the result to an MP4 that can be saved to the gallery,
 * kept as a draft or shared. onCreate reads the intent, a saved draft or restored state, then
 * starts a background thread that prepares fonts, templates and the template grid before a UI step
 * applies any preselected template. Selecting a template reaches switchTheme, which builds a fresh
 * Player, waits off the UI thread for the surface and then calls DoPlay. Saving runs DoSaveMovie,
 * then SaveMicroMovie, then EncodeTask, and SaveCallback ends it; on success the preview is
 * rebuilt and the file goes to continuePreview and the share flow. Shared state includes mScript,
 * mPlayer, mScriptSelectID, the isPlaying/isPause pair and the static mIsSaving flag. sActivityId
 * is bumped on create and on configuration change so that background work started earlier can tell
 * it is stale.
 */
package com.teltario.microfilm.preview;

import android.Manifest;
import android.accounts.AccountManager;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.lite.facebook.Facebook;
import com.teltario.lite.facebook.Listener.VideoPostListener;
import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.about.AboutActivity;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ProjectConfig;
import com.teltario.microfilm.config.ThemeInfo;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.encode.EncodeAndMux;
import com.teltario.microfilm.engine.Encoder;
import com.teltario.microfilm.engine.MixRenderer;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.engine.controller.FloatInterpolator;
import com.teltario.microfilm.engine.drawable.GlDrawable;
import com.teltario.microfilm.engine.drawable.TextureGlDrawable;
import com.teltario.microfilm.engine.texture.TextTexture;
import com.teltario.microfilm.engine.texture.Texture;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.SourceTexture;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.FontManager;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.LoaderCache;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.Tutorial;
import com.teltario.microfilm.util.Util;
import com.teltario.microfilm.util.VideoManager;
import com.teltario.microfilm.videotrimmer.TrimActivity;
import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.teltario.microfilm.youtube.upload.UploadService;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is registered as the Player's status listener in switchTheme and as the current
 * template's script listener. Fields used here but not declared here, such as mMusicManager,
 * mFontManager, mSubTitleCallback, mAdvanceEditCallback, mConfiguration, mIsConfigChange and the
 * in/out draft sha1 strings, come from PreviewContext.
 */
public class VideoShowActivity extends PreviewContext
        implements Player.PlayerCallBack, VideoShow.OnVideoScriptListener {

    // Runs the authorization intent requested by the upload service
    private class RequestAuthBroadcastReceiver extends BroadcastReceiver {
        /**
         * Handles the local broadcast registered in onResume and unregistered in onPause. The
         * extra holds an Intent for choosing or authorizing an account; its result returns to
         * onActivityResult under request code 21.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, so any other action reaching it is
            // ignored.
            if (intent.getAction().equals("com.google.example.yt.RequestAuth")) {
                try {
                    Log.d("VideoShowActivity", "Request auth received - executing the intent");
                    // The nested Intent is read from the extra; a missing extra makes toRun null,
                    // and the resulting exception is caught and logged below.
                    Intent toRun = (Intent) intent.getParcelableExtra("com.google.example.yt.RequestAuth.param");
                    // resolveActivity returns null when no activity can handle the intent, and
                    // then nothing is launched.
                    ComponentName target = toRun.resolveActivity(getPackageManager());
                    // The nested intent is launched only when it resolves to an activity in a
                    // different package; one resolving to this app's own activities is logged and
                    // dropped.
                    if (target == null || getPackageName().equals(target.getPackageName())) {
                        Log.w("VideoShowActivity", "Request auth intent does not resolve to an external activity");
                        return;
                    }
                    // Pinning the resolved component means startActivityForResult launches exactly
                    // the activity checked above rather than resolving the intent again.
                    toRun.setComponent(target);
                    // Clearing all four URI-grant flags means the launched activity receives no
                    // read, write, persistable or prefix access to any URI carried in the intent.
                    toRun.setFlags(toRun.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    // Request code 21 is handled in onActivityResult: on success it stores the
                    // chosen account name, builds the credential if needed, saves the account and
                    // retries the YouTube upload.
                    startActivityForResult(toRun, 21);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Template script currently applied; it stays null until switchTheme or the UI step of
     * onCreate assigns it, and menus, saving and the draft page test it before use.
     */
    private Script mScript = null;
    /**
     * Created in onCreate as a VideoManager; the many casts to VideoManager below depend on that.
     */
    public ScriptManager mScriptManager;

    /**
     * Being static, it is shared by every instance of this activity, so cancleEncodeTask in a new
     * instance can cancel an encode that an earlier instance started.
     */
    private static Encoder mEncoder;
    /**
     * The EncodeTask currently running; its status decides whether "key-is-encoding" is saved and
     * whether FINISH_CHANGESURFACE restarts the template.
     */
    private AsyncTask mEncodeTask;
    /**
     * Player attached to mMicroView; switchTheme replaces it with a new one on every template
     * build, and SaveMicroMovie sets it to null for the length of an encode.
     */
    private Player mPlayer;

    // UI
    private final Object ATTACH_VIEW = new Object();
    /**
     * Makes setupMicroView add the layout listener to the preview root only once;
     * resetActivityView clears it because setContentView creates a new root view.
     */
    private boolean mIsMicroViewSetLayoutListener = false;

    /**
     * GL surface that draws the Player; it is created once in onCreate and moved into the new
     * container on configuration change instead of being recreated.
     */
    private VideoShowSurfaceView mMicroView;
    private VideoShowControlPanel mControlPanel;
    /**
     * Background preparation thread started in onCreate; onSaveInstanceState and onActivityResult
     * join it so they never read the managers before PrepareScript and InitialAdapter have
     * finished.
     */
    private Thread mInitialThread;
    /**
     * Thread run by startRefresh; a new refresh starts only when this is null or no longer alive.
     */
    private Thread mUpdateThread;
    /**
     * Counts UPDATE_ADAPTER messages while no trim has been done yet; the trimmer is opened once
     * the count reaches two.
     */
    private int mUpdateAdapterCount;
    private UpdateListener mUpdateListener = new UpdateListener();
    /**
     * Maps a draft fingerprint from getTempDraftSha1 to the file URI encoded for exactly that
     * state, so the share page can reuse the file instead of encoding again when nothing has
     * changed.
     */
    private HashMap<String, String> mScriptVideoMap = new HashMap<>();

    /**
     * Re-fits the preview whenever the root container's laid-out size differs from the last size
     * setupMicroView used; passes with a zero width or height are ignored.
     */
    View.OnLayoutChangeListener mPreviewOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Both sides must be non-zero and at least one must differ from the cached size;
            // otherwise setupMicroView would return early anyway.
            if ((v.getWidth() != 0 && v.getHeight() != 0)
                    && (mMicroViewRootContainerWidth != v.getWidth()
                    || mMicroViewRootContainerHeight != v.getHeight())) {
                // Shares the ATTACH_VIEW lock with onWindowFocusChanged, so the two entry points
                // into setupMicroView never overlap.
                synchronized (ATTACH_VIEW) {
                    try {
                        MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugMicroViewSizeChanged) ",
                                "onLayoutChange (L:397): setupMicroView"
                                        + " view size = " + v.getWidth() + " x " + v.getHeight()
                                        + ", current size = " + mMicroViewRootContainerWidth
                                        + " x " + mMicroViewRootContainerHeight, null);
                        MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugMicroViewSizeChanged) ",
                                "onLayoutChange (L:400): setupMicroView", null);
                        // The current ratio is passed so the aspect mode stays the same; only the
                        // container size has changed.
                        setupMicroView(mPreviewRatio);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };
    /**
     * Set when uploadVideoToYouTube asks for the contacts permission, so that the result under
     * request code 52314 retries the share only after such a request.
     */
    public boolean isSecondRequestContactPermission;
    private View mGalleryView;
    private View mMyworkView;
    /**
     * True while playback has started but is paused; checkPause reads it and the control panel
     * changes it through setPause.
     */
    private boolean isPause;
    /**
     * True between onPause and onResume; DoPlay pauses right after starting while it is set.
     */
    private boolean mIsPauseState;
    /**
     * Asks for switchTheme to run once the activity is back or the surface is ready; saved as
     * "key_is-need-play" so it survives recreation.
     */
    private boolean mIsNeedPlay;
    /**
     * Intent extra "go-direct": 1 opens the share page at start and makes back on it exit, 2 opens
     * the draft detail page; 0 is the plain preview.
     */
    private int goDirect;
    /**
     * Both items exist only after onCreateOptionsMenu has inflated the preview menu;
     * enableMenuItem and disableMenuItem test mResetItem for null before touching either.
     */
    private MenuItem mShareItem;
    private MenuItem mResetItem;
    // Initial ActionBar
    private ActionBar mActionBar;
    /**
     * Made visible by switchTheme and onSeekStart while a template or seek is being prepared, and
     * hidden by onSeekDone.
     */
    private ProgressBar mSetupThemeProgressBar;
    /**
     * Horizontal progress dialog shown during encoding; EncodeTask.onProgressUpdate drives its
     * value.
     */
    private ProgressDialog mSaveProgressDialog;
    /**
     * Used for two messages: "preparing" after a multi-window change and the saving text in
     * showDialog; FINISH_CHANGESURFACE and closeDialog dismiss it.
     */
    private ProgressDialog mRotateProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Share page
    private RecyclerView mShareAppListView;
    /**
     * Set by saveActionClicked; after an encode, continuePreview uses it to choose the share path
     * (TurntoSharePage) over the Messenger-picking path.
     */
    private boolean mIsSaveShareMovie;
    /**
     * Component chosen for the pending share; the value "share-via" opens the system chooser and
     * "local_gallery" means save only, as onSaved checks.
     */
    private String mShareInfoName = "";
    /**
     * Package paired with mShareInfoName; both are set before an encode starts so onSaved can
     * finish the share once the file exists.
     */
    private String mSharePkgName = "";

    /**
     * Message 100 re-lays out the preview root after the keyboard is closed with back; onImeBack
     * removes any earlier message 100 and posts a new one 300 ms later.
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
    /**
     * Action mode of the subtitle or pro editor; showSaveExitDialog receives it and both of its
     * buttons finish it.
     */
    private ActionMode mActionMode;
    /**
     * Non-null while the stop-another-transcoding dialog exists; checkSaveWhenLaunch tests it so
     * only one is built, and DoPlay pauses while it is showing.
     */
    AlertDialog mStopSaveDialog = null;

    // Dialogs
    private AlertDialog mCTADialog;
    /**
     * Only assigned in showNoticeDialog; kept so the dialog is held while shown.
     */
    private AlertDialog mNoticeDialog;
    /**
     * Dismissed and cleared in onPause and onDestroy so it never outlives the window.
     */
    private AlertDialog mSaveDraftDialog;

    // pro mode
    private ImageButton mEditMusicBtn, mProEditBtn, mTrimBtn, mSubtitleBtn, mPreviewPlayBtn;
    /**
     * Starts true, so the play, music, pro-edit, trim and subtitle handlers ignore taps until
     * enableButton runs after the first template is ready; switchTheme sets it again for each
     * rebuild.
     */
    private boolean mBtnDisable = true;

    /**
     * Grid adapter whose selected ID drives switchTheme; it and the surface view post their events
     * to mUpdateListener.
     */
    private VideoAdapter mVideoAdapter;
    /**
     * Intent extra "fb-messenger-picking-flag": the activity was opened to produce a video for
     * Messenger, so the next item encodes at once and the result is handed back there.
     */
    private boolean mFBPicking;

    private Tutorial mTutorial;

    // Clears the focus when the user starts scrolling
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        // Only a touch-driven scroll clears focus; flings and the idle state leave the focused
        // view alone.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            }
        }
    };

    /**
     * Handles the two save buttons on the share page: save to gallery and save as draft.
     */
    private View.OnClickListener mOnClickShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mGalleryView) {
                // With no file encoded for the current draft state, saving to the gallery starts
                // an encode tagged "local_gallery"; when a file exists it is already saved, so
                // only the destination toast is shown.
                if (mShareSourceUri == null) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "SharePage",
                            "Save my video", null);
                    saveMicroMovie("local_gallery", "local_gallery");
                } else {
                    // The toast names SharePageFragment.mDirectory, the folder the encoded file
                    // was saved to.
                    String s = getString(R.string.save_to) + " \"" + SharePageFragment.mDirectory + "\"";
                    Toast.makeText(VideoShowActivity.this, s, Toast.LENGTH_SHORT).show();
                }
            } else if (v == mMyworkView) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "SharePage",
                        "Save my draft", null);
                // saveMywork returns the project ID, or -1 on failure; only on success is the
                // button disabled and the in-fingerprint set to the out-fingerprint, which marks
                // the draft unchanged for onBackPressed and resetMyWorkState.
                if (saveMywork(true) > -1) {
                    mMyworkView.setEnabled(false);
                    mInDraftSha1 = mOutDraftSha1;
                    // Clearing the pending title stops resetMyWorkState from re-enabling the draft
                    // button with stale text.
                    SharePageFragment.sEditingString = "";
                }
            }
        }
    };

    // Background
    private Bitmap mDraftThumbnail;
    /**
     * Thread started by createDraftThumbnail; while it is alive, another call returns it instead
     * of starting a second one.
     */
    private Thread mDraftThumbnailTask;

    /**
     * Static, so every instance sees it: a new instance can learn that an earlier one is still
     * encoding, while mIsThisActivitySaving tells whether the encode belongs to this instance.
     */
    private static boolean mIsSaving;
    /**
     * Set from the showToast argument of saveMywork and read by closeDialog to decide on the
     * completion toast.
     */
    private boolean mIsShowToast;
    private AlertDialog mDataSaverNoticeDialog;
    /**
     * Created in onCreate, handed to the Encoder and to the control panel; it receives the done,
     * failure, restart and interrupt events of an encode.
     */
    SaveCallback mSaveCallback;

    /**
     * Built lazily with the YouTube scopes and exponential back-off; its selected account decides
     * whether an upload starts or the account picker opens.
     */
    private GoogleAccountCredential mCredential = null;
    /**
     * Read from and written to the default SharedPreferences under "accountName" by loadAccount
     * and saveAccount.
     */
    private String mChosenAccountName;
    /**
     * Created once in onResume and reused for every later registration.
     */
    private RequestAuthBroadcastReceiver mRequestAuthBroadcastReceiver;

    // Video name edit event listener
    private EditTextImeBackListener mEditTextImeBackListener;
    /**
     * Title field on the share page; its text becomes the draft name in getSaveInstanceState and
     * the upload title for YouTube.
     */
    private BackEventEditText mDescriptionView;
    /**
     * Kept so setupShareIcons can remove it before writing mMyWorkName into the field; otherwise
     * that setText would run afterTextChanged and enable the draft button.
     */
    private TextWatcher mDescriptionViewWatcher;

    /**
     * Registered in onResume for media unmount, eject, removal and bad removal on "file" URIs.
     * When the user's own music file can no longer be opened, a delayed runnable stops playback
     * and shows the missing-music dialog.
     */
    private final BroadcastReceiver sdcardListener = new BroadcastReceiver() {
        // Kept so a burst of storage broadcasts cancels the runnable already pending; only the
        // last failure leads to a dialog, 500 ms after it.
        private Runnable mRunnable;
        // Lock held while the runnable changes the playback flags and shows the dialog.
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
                // Paths ending in ".mfim" are excluded by the condition above; DoPlay opens those
                // through the asset manager instead of as files, and no check is made while
                // saving.
                FileInputStream musicStream = null;
                try {
                    // Opening the stream is the existence and readability test; failure of any
                    // kind lands in the catch below.
                    musicStream = new FileInputStream(mMusicManager.getMusicPath(mScript.getThemeId()));
                    if (musicStream == null) return;
                } catch (Exception e) {
                    Log.e("VideoShowActivity", "BroadcastReceiver: " + intent.getAction());
                    // Removing the pending runnable before posting a new one collapses several
                    // failed broadcasts into one error dialog.
                    handler.removeCallbacks(mRunnable);
                    mRunnable = createRunnable();
                    handler.postDelayed(mRunnable, 500);
                } finally {
                    // The stream is only opened, never read, and is closed here whether or not the
                    // check passed.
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
                    synchronized (mObject) {
                        // Playing or paused both count as started; the panel is finished and both
                        // flags cleared before the dialog, so DoPlay can start afresh when the
                        // user presses OK.
                        if (isPlaying || isPause) {
                            mControlPanel.finishPlay();
                            isPause = false;
                            isPlaying = false;
                        }
                        // musicFileNotFoundError puts the template's default music back and shows
                        // a dialog whose OK button calls DoPlay.
                        musicFileNotFoundError();
                    }
                }
            };
        }
    };

    /**
     * -1 means this project has not been saved yet. It is sent to the picker as "lostFileMyWorkID".
     */
    private int mProjectID = -1;

    // Request Code
    private final int REQUEST_CODE_SHARE_TO_MESSENGER = 0x1;
    /**
     * Request code passed to MessengerUtils.shareToMessenger in continuePreview.
     */
    private static final int MESSENGER_REQUEST_CODE = 1;

    // Global
    private static int sActivityId;
    /**
     * Shared by the switchTheme worker threads of every instance; each one runs its whole body
     * while holding it, so they proceed one at a time.
     */
    private static final Object SWITCH_THEME_LOCK = new Object();

    private boolean mIsSharingTipsShowing;

    // Preview mode
    private int mPreviewMode;
    /**
     * Aspect mode used by setupMicroView: 0 fits 16:9, 1 fits 4:3, 2 fits a square, and any other
     * value keeps the container size.
     */
    private int mPreviewRatio = 0;

    /**
     * Template grid; resetActivityView notifies its adapter after initView binds the new one.
     */
    private GridView mThemeGridView;

    /**
     * True when this instance started the encode now running; mIsSaving alone cannot tell that.
     */
    private boolean mIsThisActivitySaving;
    /**
     * URI of the file encoded for the current draft state, or null when none exists; share actions
     * encode first when it is null and share at once otherwise.
     */
    private Uri mShareSourceUri;

    // My work page
    private String mMyWorkName;
    /**
     * Title read from the "myrecommend" table for mProjectID; it is also the starting text of the
     * rename dialog.
     */
    private String mMyWorkTitle;
    /**
     * Static, so a delete dialog that was open before recreation is built again by
     * setupMyWorkDetailPage.
     */
    private static boolean mIsMyWorkDelete = false;
    /**
     * Static holder for the text of an open rename dialog, captured in onConfigurationChanged and
     * used by setupMyWorkDetailPage to rebuild that dialog.
     */
    private static String mMyWorkEditTextString;
    /**
     * Set by setupActionBar; type 2 sets it, types 0 and 1 clear it.
     */
    private boolean mIsInMyWorkPage = false;
    /**
     * Keeps a second rename dialog from opening while one is up; both rename buttons clear it.
     */
    private boolean mIsMyWorkEdit = false;
    /**
     * Guards the four draft-page buttons so only one action runs at a time; the cancel, done and
     * back paths of the dialogs reset it.
     */
    private boolean isMyWorkDetailBePressed = false;
    /**
     * Medium date format applied to mMyWorkDate, the stored "lmdfytime" value.
     */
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

    /**
     * Root container size last used by setupMicroView; when size and ratio both match, it returns
     * at once.
     */
    private int mMicroViewRootContainerWidth, mMicroViewRootContainerHeight;
    /**
     * True while TrimActivity is open, so UPDATE_ADAPTER does not launch it a second time.
     */
    private boolean mIsInTrimActivity;
    /**
     * False until the first trim succeeds; until then the preview and menu items stay hidden, and
     * cancelling the trimmer returns to the picker.
     */
    private boolean mIsFirstTrimDone;

    /**
     * Set through setIsOutsideActivty; while true, a finished switchTheme does not start playback.
     */
    private boolean mIsOutsideActivty;

    /**
     * Zero until loadMyWorkDetailDataFromDb finds the row, so an unsaved draft shows the epoch
     * date.
     */
    private long mMyWorkDate;

    /**
     * Pause state to restore after a restart from a position; resetActivityView captures it and
     * DoPlay uses it to pause again.
     */
    public boolean mIsPauseAfterSeek;
    private boolean mIsInSharePage;
    /**
     * True once DoPlay has completed a start; resetActivityView copies isPause into
     * mIsPauseAfterSeek only while it is set.
     */
    public boolean mIsSetupPauseStateDone;
    /**
     * Cleared while a template is being built; the reset and next items return without effect
     * while it is false.
     */
    private boolean mIsMenuEnabled;
    /**
     * True while the missing-music dialog is up; DoPlay, onPause and resetActivityView then leave
     * playback alone.
     */
    private boolean mFileLost;

    /**
     * Marks the next DoPlay as a restart from a position instead of a fresh start; DoPlay picks
     * its start point from it and then clears it.
     */
    public boolean mIsSeek;

    /**
     * Position of the last tapped share app; shareAction is called again with it after a
     * permission grant.
     */
    private int mShareActionIndex;
    /**
     * Template that holds this activity as its script listener; switchTheme detaches the previous
     * one, and onDestroy unbinds its player.
     */
    private VideoShow lastScript;
    /**
     * English theme name sent with a YouTube upload.
     */
    private String mShareThemeEn;
    /**
     * The "completeandshare-shareprefs" file, opened in onResume; it stores the first-visit tips
     * flag and the share notice flag.
     */
    private SharedPreferences mSharePagePrefs;
    /**
     * Set by the preparation thread once managers and adapter are ready; showSharePage does
     * nothing before then.
     */
    private boolean mIsPrepareManager;

    /**
     * Intent extra "FromProject": the activity is reopening a saved draft, whose settings onCreate
     * loads through ProjectConfig.
     */
    private boolean mIsFromProject;
    /**
     * ID of the template last built by switchTheme; setting it to -1 makes the next switchTheme
     * rebuild even when the grid selection is unchanged.
     */
    private long mScriptSelectID = -1;

    /**
     * Input video paths from the intent, the picker or the draft; only the first one is trimmed
     * and used.
     */
    private ArrayList<String> mUserInputVideoPath = new ArrayList<>();
    /**
     * Trim settings per input video; only index 0 is created and updated here, and its path, scale
     * type, trim range and volume are saved across recreation.
     */
    private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo = new ArrayList<>();


    /**
     * True from DoPlay until FINISH_PLAY or a cancel; with isPause it gives three states: stopped,
     * playing, paused.
     */
    public boolean isPlaying;

    /**
     * Incremented in onCreate and onConfigurationChanged; switchTheme workers compare it with the
     * value they captured and stop when it has changed.
     */
    public static int getActivityId() {
        return sActivityId;
    }

    @Override
    public boolean checkPause() {
        return isPause;
    }

    /**
     * Returns the "MiniMovieMode" intent extra, 1003 when absent; joined with a theme ID it forms
     * keys such as "1003-" plus the theme ID for the no-music setting.
     */
    @Override
    public int getMode() {
        return mPreviewMode;
    }

    /**
     * Layout, managers, adapter and control panel are created on the UI thread; template data is
     * prepared on mInitialThread, whose final UI runnable applies the saved selection and may open
     * the share or draft page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Incremented before any switchTheme worker of this instance exists, so workers left from
        // an earlier instance see a different ID and stop.
        sActivityId++;
        Log.i("VideoShowActivity", "(debugLifeCycle) onCreate: ");

        try {
            // Builds on the current policy and only adds permission for disk reads and writes on
            // this thread; any failure is just logged.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites()
                    .permitDiskReads()
                    .build();
            StrictMode.setThreadPolicy(newPolicy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps the screen on while previewing; SaveMicroMovie adds the flag again and the
        // end-of-save paths clear it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MultiWindowUtils.updateStatusBar(this);

        // Media state left in the application by an earlier session is cleared before this one
        // starts.
        if (((MicroFilmImpl) getApplication()).getMediaInfo().size() > 0) {
            ((MicroFilmImpl) getApplication()).onDestroy();
        }

        ((MicroFilmImpl) getApplication()).MicroFilmID = this.getTaskId();
        ((MicroFilmImpl) getApplication()).InApp = getIntent().getBooleanExtra("InActivity", false) && !mFBPicking;

        // The layout depends on MultiWindowUtils' ratio value: 2 gets one split-screen layout, 1
        // and 6 another, anything else the full layout; setContentView is overridden below to size
        // the player in portrait.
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

        // Type 0 is the preview page; it also hides the share and draft panels and shows the frame
        // panel.
        mActionBar = setupActionBar(0);

        mFontManager = new FontManager(this);
        mMusicManager = new MusicManager(this);
        // Must exist before mInitialThread calls PrepareScript on it.
        mScriptManager = new VideoManager(this);

        mVideoAdapter = new VideoAdapter(this);
        // The grid adapter and the surface view below post their events to the same
        // UpdateListener.
        mVideoAdapter.setUpdateLintener(mUpdateListener);
        // Init Micro View
        mMicroView = new VideoShowSurfaceView(this);
        mMicroView.setUpdateListener(mUpdateListener);

        // Installs the tap-to-play, pause or resume listener on the surface.
        EnableTouchEvent(true);
        // 1003 is used when the launching intent does not set a mode.
        mPreviewMode = getIntent().getIntExtra("MiniMovieMode", 1003);
        goDirect = getIntent().getIntExtra("go-direct", 0);
        // getExtras() is used directly, so the launching intent is expected to carry an extras
        // bundle.
        mFBPicking = getIntent().getExtras().getBoolean("fb-messenger-picking-flag", false);
        mIsFromProject = getIntent().getBooleanExtra("FromProject", false);

        mProjectID = getIntent().getIntExtra("MyWorkID", -1);
        // "lostFileMyWorkID" wins over "MyWorkID" when both are present; startNewPreviewActivity
        // sends it when the picker is reopened after a failed template.
        mProjectID = getIntent().getIntExtra("lostFileMyWorkID", mProjectID);
        // Draft name written into the share page's title field by setupShareIcons.
        mMyWorkName = getIntent().getStringExtra("MyWork_Name");

        long draftThemeId = -1;
        HashMap<String, Object> draftInfo = null;
        // Template to preselect; -1 means none, and restored state overrides it below.
        draftThemeId = getIntent().getLongExtra("selected_id_from_inspiration", -1);
        MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debug) ", "onCreate (L:584): draftThemeId = " + draftThemeId, null);
        // Three sources in order: restored instance state, then a saved draft, then video paths
        // from the launching intent.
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
            // Only index 0 is restored; on a fresh instance the list is empty, so the add branch
            // runs.
            if (mUserVideoInfo.size() == 0) {
                mUserVideoInfo.add(userVideoInfo);
            } else {
                mUserVideoInfo.set(0, userVideoInfo);
            }

            // Load draft
            draftThemeId = savedInstanceState.getLong("key-script-select-id");
            // Restores the title the user was typing on the share page.
            SharePageFragment.sEditingString = savedInstanceState.getString("key-draft-current-title");
        } else if (mIsFromProject) {
            ProjectConfig projectConfig = new ProjectConfig(this, false);
            draftInfo = projectConfig.readVideoShowDraft(String.valueOf(mProjectID));
            // When the draft cannot be read, onCreate returns here, before mInitialThread, the
            // control panel and initView are set up.
            if (draftInfo == null) {
                return;
            }

            // Load draft info
            if (mProjectID != -1) {
                // Reads the thumbnail saved with the draft under Recommend/<id>/thumbnail.jpg in
                // the app's external files folder; decodeFile gives null when it is missing, and
                // onResume then makes one from the video.
                mDraftThumbnail = BitmapFactory.decodeFile(
                        getExternalFilesDir(null).toString() + "/Recommend/"
                                + mProjectID + "/thumbnail.jpg");
            }
            // A saved draft already holds a trimmed video, so the preview is shown without opening
            // the trimmer.
            mIsFirstTrimDone = true;
            draftThemeId = (Long) draftInfo.get("SelectThemeID");
            // Trim info comes from the draft and the path list is rebuilt from it, keeping both
            // lists in the same order.
            mUserVideoInfo = (ArrayList<VideoShow.UserVideoInfo>) draftInfo.get("UserVideoInfo");

            for (int i = 0; i < mUserVideoInfo.size(); i++) {
                mUserInputVideoPath.add(mUserVideoInfo.get(i).path);
            }
        } else {
            // load edit video for other Activity
            Bundle b = getIntent().getExtras();
            // "FilePath" may arrive as an ArrayList or a String array; both are accepted, and any
            // other type leaves the list empty.
            if (b.containsKey("FilePath")) {
                Object editVideo = b.get("FilePath");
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

        // Checked once on the UI thread and captured for the preparation thread's final step.
        final boolean hasStoragePermission = PermissionCheck.HasStoragePermission(VideoShowActivity.this);
        final long finalDraftThemeId = draftThemeId;
        final HashMap<String, Object> finalDraftInfo = draftInfo;
        MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "onCreate (L:652): finalDraftThemeId = " + finalDraftThemeId, null);
        // Initial needed resource
        mInitialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Fonts and templates must be prepared before the adapter reads them, and
                // mIsPrepareManager is set only after all three steps.
                mFontManager.PrepareFonts();
                mScriptManager.PrepareScript();
                mVideoAdapter.InitialAdapter();
                mIsPrepareManager = true;

                // Music settings are stored under the theme ID of script 0, whichever template
                // ends up selected; the save and reset paths use the same key.
                long savedThemeId = mScriptManager.getScript(0).getThemeId();// init music
                // Settings come from the bundle when recreating, else from the draft; the keys
                // match those written in onSaveInstanceState and stored by ProjectConfig.
                if (savedInstanceState != null) {
                    // UserSubtitle
                    restoreUserCustomSubtitle(savedInstanceState);

                    // A null path means no music was saved, and the theme keeps its default music.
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
                        // An empty music path marks the theme as having no music.
                        setIsNoneMusic(getMode() + "-" + savedThemeId, musicPath.equals(""));
                        PreviewContext.setModeThemeName(getMode() + "-" + savedThemeId);
                    }
                    // Each saved user subtitle is rebuilt from its indexed keys and converted by
                    // UserSubtitle2SubTitle before it is added to the script.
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
                    // Custom subtitle text is restored per template before the music and user
                    // subtitles of the draft.
                    readUserCustomSubtitle(finalDraftInfo);

                    // Draft keys mirror the ThemeInfo fields written by getSaveInstanceState.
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

                    // Same rebuild as the bundle branch, read from the draft map.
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

                // Waits 10 ms before handing over to the UI thread; an interrupt is only logged.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A preselected template is applied to the adapter; the script is fetched
                        // only when storage permission was held at start and a trim already
                        // exists.
                        if (finalDraftThemeId != -1) {
                            mVideoAdapter.setSelectedID(finalDraftThemeId);

                            if (hasStoragePermission && mIsFirstTrimDone) {
                                mScript = mScriptManager.getScript(mScriptSelectID);
                            }
                        }
                        // The templates were read on this thread, so the grid is told of them
                        // whatever the selection; its thumbnails then open the trimmer.
                        mVideoAdapter.notifyDataSetChanged();

                        if (savedInstanceState != null) {
                            // Restores both fingerprints so the unchanged-draft check in
                            // onBackPressed still works after recreation.
                            mInDraftSha1 = savedInstanceState.getString("key-in-draft-sha1");
                            mOutDraftSha1 = savedInstanceState.getString("key-out-draft-sha1");
                            String filePath = savedInstanceState.getString("key-draft-video-uri");
                            // Links the restored encoded file back to the draft state it was made
                            // from.
                            if (filePath != null && !filePath.isEmpty()) {
                                mScriptVideoMap.put(mOutDraftSha1, filePath);
                            }
                            // Subtitle editing is restored in preference to pro editing when both
                            // flags were saved.
                            if (savedInstanceState.getBoolean("isEditSubTitleInActionMode")) {
                                restoreSubTitleActionMode(savedInstanceState);
                            } else if (savedInstanceState.getBoolean("isAdvanceEditInActionMode")) {
                                restoreAdvanceEditActionMode(savedInstanceState);
                            }
                            // The draft page is rebuilt without animation.
                            if (savedInstanceState.getBoolean("IsInMyWorkPage")) {
                                showMyWorkDetailPage(false);
                            }
                        } else if (mIsFromProject) {
                            ProjectConfig projectConfig = new ProjectConfig(VideoShowActivity.this, false);
                            // For an opened draft the starting fingerprint is computed from the
                            // loaded state, so backing out with no changes exits without the
                            // confirm dialog.
                            mInDraftSha1 = projectConfig.getTempDraftSha1("drafttemp",
                                    getSaveInstanceState());

                            // goDirect 2 opens the draft detail page straight away.
                            if (goDirect == 2) {
                                showMyWorkDetailPage(false);
                                AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Videoshow-MyDraftPage");
                            }
                            String filePath = getIntent().getStringExtra("video_uri");
                            // A file passed with the draft is mapped to its fingerprint, so the
                            // share page can skip encoding.
                            if (filePath != null && !filePath.isEmpty()) {
                                mScriptVideoMap.put(mInDraftSha1, filePath);
                            }
                        }

                        // goDirect 1 or a restored share page opens the share page without
                        // animation; the flag is cleared first because showSharePage returns at
                        // once while it is set.
                        if (goDirect == 1 || mIsInSharePage) {
                            mIsInSharePage = false;
                            showSharePage(false);

                            // When an encode was running at save time, the save callback is handed
                            // to the control panel again.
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

        // Must exist before any encode starts; setDDSSave above also receives it.
        mSaveCallback = new SaveCallback();
        // Panel bound to the current layout; resetActivityView rebinds it after each
        // setContentView.
        mControlPanel = new VideoShowControlPanel(this, mMicroView,
                (RelativeLayout) findViewById(R.id.micromovie_control_panel));
        // Runs while mInitialThread may still be preparing; the grid shows the data once
        // notifyDataSetChanged is called.
        initView();

        // Fall back to the first input video when no video info is set
        if (mUserVideoInfo.size() == 0 && mUserInputVideoPath != null && mUserInputVideoPath.size() > 0) {
            VideoShow.UserVideoInfo userVideoInfo = new VideoShow.UserVideoInfo();
            // For example, launched with "/a.mp4" and "/b.mp4", the list gets one entry with path
            // "/a.mp4" and default trim values.
            userVideoInfo.path = mUserInputVideoPath.get(0);
            mUserVideoInfo.add(userVideoInfo);
        }
    }

    /**
     * Before the first trim, the preview frame is made INVISIBLE, keeping its layout space, and
     * the bar shows the trim title; mResetItem and mShareItem must already be inflated.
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
	
	/**
	 * Binds controls in the current content view; it runs from onCreate and after each
	 * setContentView in resetActivityView, so listeners attach to the new views.
	 */
	private void initView() {
		mSetupThemeProgressBar = (ProgressBar) findViewById(R.id.setupThemeProgressBar);
		
		// The shuffle button is shrunk to 1 by 1 pixels and hidden, and its badge takes no layout
		// space.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1,1);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		View view = findViewById(R.id.microMovie_shuffle_button);
		view.setLayoutParams(layoutParams);
		view.setVisibility(View.INVISIBLE);
		
		view = findViewById(R.id.new_shuffle_badge);
		view.setVisibility(View.GONE);
		//For set micromovie play button
		mPreviewPlayBtn = (ImageButton) findViewById(R.id.micromovie_control_btn);
		mPreviewPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored while mBtnDisable is set; otherwise a tap resumes, pauses, or
				// starts playback depending on isPlaying and isPause.
				if (!mBtnDisable) {
					if (isPlaying) {
						if (isPause) {
							MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ",
									"onClick (L:868): ControlResume(true)", null);
	                        mControlPanel.ControlResume(true);
						} else {
	                        mControlPanel.ControlPause(true);
						}
					} else {
						MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ",
								"onClick (L:877): DoPlay", null);
	                    DoPlay();
	                }
	            }
			}
		});
		View view2 = findViewById(R.id.asus_micromovie_editslector_video_show);
		mEditMusicBtn = (ImageButton) view2
				.findViewById(R.id.asus_micromovie_editselector_music);
		mEditMusicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBtnDisable) {
					// Playback is paused before leaving for the music editor.
					if (isPlaying)
						mControlPanel.ControlPause(true);
					AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action-Videoshow", "Edit Music", null);
					startEditMusicActivity();
				}
			}
		});
		mProEditBtn = (ImageButton) view2
				.findViewById(R.id.asus_micromovie_editselector_advance);
		mProEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBtnDisable) {
					startAdvanceEdit();
				}
			}
		});
		mTrimBtn = (ImageButton) view2
				.findViewById(R.id.asus_micromovie_editselector_trim);
		mTrimBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBtnDisable) {
					// Reopens TrimActivity with the first video's current trim settings under
					// request code 1; the result updates mUserVideoInfo.
					if (mUserInputVideoPath.size() > 0) {
						//In videoShow,we just want to trim first video
						VideoShow.UserVideoInfo info = mUserVideoInfo.get(0);
						Intent i = new Intent(VideoShowActivity.this,
								TrimActivity.class);
						i.putExtra("Trim_Video_Path",
								info.path);
						i.putExtra("Trim_Scale_Type",
								info.scaleType);
						i.putExtra("Trim_Start_Time",
								info.trimStartTimeMs);
						i.putExtra("Trim_End_Time",
								info.trimEndTimeMs);
						i.putExtra("Trim_Volume",
								info.volume);
						startActivityForResult(i, 1);
					}
				}
				// The event is sent on every tap, even when the buttons are disabled.
				AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
						"DropDown Menu", "Select Action-Videoshow",
						"Trim Video", null);
			}
		});
		mSubtitleBtn = (ImageButton) view2
				.findViewById(R.id.asus_micromovie_editselector_subtitle);
		mSubtitleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBtnDisable) {
					startEditText();
				}
			}
		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.asus_micromovie_themeselector);
		// Pull-to-refresh reloads templates through startRefresh.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				startRefresh();
			}
		});

		mThemeGridView = (GridView) findViewById(R.id.asus_micromovie_theme_gridview);
		mThemeGridView.setAdapter(mVideoAdapter);
		mThemeGridView.setOnScrollListener(mScrollListener);

		// Set up GridView layout.
		int themeList_ImageWidth = 0;
		// Ratio value 1 uses the narrower multi-window thumbnail width.
		switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
		case 1:
			themeList_ImageWidth = getResources().getDimensionPixelSize(R.dimen.multi_window_micromovie_theme_select_width);
			break;
		default:
			themeList_ImageWidth = getResources().getDimensionPixelSize(R.dimen.asus_micromovie_theme_select_width);
			break;
		}
		
		// A negative column count from resources means the count is derived: from screen width in
		// portrait, or a single column sized to the thumbnail in landscape.
		int numcols = getResources().getInteger(R.integer.micromovie_theme_columns);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			if (numcols < 0)
				numcols = dm.widthPixels / themeList_ImageWidth;
			Log.e("VideoShowActivity", "columnNums: " + numcols);
			mThemeGridView.setNumColumns(numcols);

		} else {
			LinearLayout.LayoutParams mLayoutParams;
			
			if (numcols < 0) {
				// Landscape with derived columns: the strip is one thumbnail wide plus the side
				// margin on each side.
				themeList_ImageWidth += getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape) * 2;
				mLayoutParams = new LinearLayout.LayoutParams(
						themeList_ImageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				mThemeGridView.setLayoutParams(mLayoutParams);
				mSwipeRefreshLayout.setLayoutParams(mLayoutParams);
			} else {
				// Landscape with a fixed count: the strip is 2.2 thumbnails plus one margin and
				// centered, e.g. 300-pixel thumbnails give 660 pixels plus the margin.
				themeList_ImageWidth = (int) (themeList_ImageWidth * 2.2f);
				themeList_ImageWidth += getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape);
				mLayoutParams = new LinearLayout.LayoutParams(
						themeList_ImageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				mLayoutParams.gravity = Gravity.CENTER;
				mThemeGridView.setLayoutParams(mLayoutParams);
				mSwipeRefreshLayout.setLayoutParams(mLayoutParams);
			}
			
			// Landscape always uses one column, whatever width was computed.
			mThemeGridView.setNumColumns(1);
		}
	}
	/**
	 * Inserts a MediaStore video row for the file path and asks the media scanner to scan it;
	 * returns the content URI from the insert, which may be null.
	 */
	private Uri exportToGallery(String output) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, output);
        Uri uri = getContentResolver().insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + output)));
        return uri;
	}

	/**
	 * Same play, pause and resume logic as the play button; disabling removes the listener
	 * entirely.
	 */
	@Override
	public void EnableTouchEvent(boolean enable) {
		if (enable) {
			mMicroView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mBtnDisable) {
						if (isPlaying) {
							if (isPause) {
								MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ",
										"onClick (L:1030): ControlResume(true)", null);
								mControlPanel.ControlResume(true);
							} else {
								mControlPanel.ControlPause(true);
							}
						} else {
							MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ",
									"onClick (L:1046): DoPlay", null);
							DoPlay();
						}
					}
				}
			});
		} else {
			mMicroView.setOnClickListener(null);
		}
	}
	
	/**
	 * When another instance is encoding, this one offers to stop that encode; the null check keeps
	 * it to one dialog.
	 */
	private void checkSaveWhenLaunch() {
		if (mIsSaving && !mIsThisActivitySaving) {
			if (mStopSaveDialog == null) {
				showStopAnotherTranscodingDialog();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.w("VideoShowActivity",
				"(debugLifeCycle) onConfigurationChanged: orientation = "
						+ ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait"));
		// Stored for the base class; resetActivityView below rebuilds the views.
		mConfiguration = newConfig;
		// Bumping the ID makes switchTheme workers started before the change stop.
		sActivityId++;
		// Only on the draft page opened with goDirect 2: the rename text is kept in a static field
		// and the dialog closed, and setupMyWorkDetailPage rebuilds it.
		if (mMyWorkRenameDialog != null && goDirect == 2) {
			if (mMyWorkEditText != null) {
				mMyWorkEditTextString = mMyWorkEditText.getText().toString();
			}
			mMyWorkRenameDialog.dismiss();
		}
		MultiWindowUtils.updateStatusBar(this);
		// false means this call did not come from the multi-window listener, so no "preparing"
		// dialog is shown.
		this.resetActivityView(newConfig, false);
	}

	/**
	 * Stops playback, swaps in the layout for the new window shape, rebinds views and reattaches
	 * the same surface; FINISH_CHANGESURFACE later resumes or rebuilds playback.
	 */
	@Override
	public void resetActivityView(Configuration newConfig, boolean isFromAsusMultiWindowChangeListener) {
		
		if (mPlayer != null) {
			// The player is stopped before its surface is moved.
			mPlayer.cancel();
		}
		// Tells onResume and FINISH_CHANGESURFACE that a layout change is in progress.
		mIsConfigChange = true;
		mIsSeek = true;
		// The pause state is kept only when the last start completed; otherwise the stored value
		// is left as it was.
		if (mIsSetupPauseStateDone) {
			mIsPauseAfterSeek = isPause;
		}
		mIsSetupPauseStateDone = false;
		if (mTutorial != null)
			mTutorial.dismiss();
		// Records whether this code paused playback so FINISH_CHANGESURFACE can resume it; already
		// paused, finished or missing-music states stay as they are.
		if ((!isPause) && !mMicroView.mIsPlayFin && !mFileLost) {
			mIsConfigChangePause = true;
			mControlPanel.ControlPause(true);
		} else {
			mIsConfigChangePause = false;
		}
		// Detaches the player from the surface before the view is removed.
		mMicroView.setPlayer(null);
		
		handleTutorial();
		// Only the multi-window path shows the "preparing" dialog, and never a second one.
		if (isFromAsusMultiWindowChangeListener && (mRotateProgressDialog == null || !mRotateProgressDialog.isShowing())) {
			mRotateProgressDialog = new ProgressDialog(VideoShowActivity.this);
			mRotateProgressDialog.setMessage(getString(R.string.preparing));
			mRotateProgressDialog.show();
		}
		
		// This local is the player container layout; it shadows the mPlayer field inside this
		// method.
		RelativeLayout mPlayer = (RelativeLayout) findViewById(R.id.micromovie_player);
		if (mPlayer != null) {
			// The surface must leave its old parent before setContentView, since a view can have
			// only one parent when setupMicroView adds it to the new container.
			mPlayer.removeView(mMicroView);
		}
		
		//Re-set content View
		switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
		case 1:
		case 6:
			setContentView(R.layout.asus_micromovie_videoshow_main_multiwindow_1_2);
			break;
		case 2:
			setContentView(R.layout.asus_micromovie_videoshow_main_multiwindow_1_4);
			// The ratio-2 layout also hides the frame panel.
			findViewById(R.id.asus_micromovie_frame_panel).setVisibility(View.GONE);
			break;
		default:
			setContentView(R.layout.asus_micromovie_videoshow_main);
			break;
		}
	
		// The control panel rebinds to the new layout's panel.
		mControlPanel.resetControlView((RelativeLayout) findViewById(R.id.micromovie_control_panel)); 
		
		initView();
		((BaseAdapter) mThemeGridView.getAdapter()).notifyDataSetChanged();

		final RelativeLayout mRootContainer = (RelativeLayout) findViewById(R.id.asus_micromovie_preview);
		// The root is a new view, so the layout listener must be added to it again.
		mIsMicroViewSetLayoutListener = false;
		// post runs after the new views are attached, so restored editing modes bind to them.
		mRootContainer.post(new Runnable() {
			@Override
			public void run() {
				onPrepareFinish();
			}
		});
		
		// The flag is cleared first because showSharePage returns at once while it is set.
		if (mIsInSharePage) {
			mIsInSharePage = false;
			showSharePage(false);
		}

		if (mIsInMyWorkPage) {
			showMyWorkDetailPage(false);
		}
		MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugMicroViewSizeChanged) ", "resetActivityView (L:1165): setupMicroView", null);
		// The container may still have zero size here; setupMicroView then returns, and the layout
		// listener or a focus change sizes it later.
		setupMicroView(mPreviewRatio);
		
	}
	
	/**
	 * Rebinds whichever editing action mode is active to the new control panel and views; subtitle
	 * editing is checked first.
	 */
	public void onPrepareFinish() {
		if (mSubTitleCallback.getIsInActionMode()) {
			MicroFilmImpl.debugLog('i' ,"VideoShowActivity","(debugSubtitle) ","onPrepareFinish (L:1161): Restore subtitle", null );
			mSubTitleCallback.setControl(mControlPanel);
			mSubTitleCallback.setView();
		} else if (mAdvanceEditCallback.getIsInActionMode()) {
			MicroFilmImpl.debugLog('i' ,"VideoShowActivity","(debugAdvEdit) ","onPrepareFinish (L:1170): Restore AdvanceEdit", null );
			mAdvanceEditCallback.setControl(mControlPanel);
			mAdvanceEditCallback.setView();
		}
	}

	public void showDialog() {
		if (isPlaying) {
			// Pauses through a simulated tap on the surface, which reaches the same handler as the
			// user's tap.
			mMicroView.callOnClick();
		}
		// Shows a non-cancelable saving dialog unless one is already showing.
		if (mRotateProgressDialog == null || !mRotateProgressDialog.isShowing()) {
			mRotateProgressDialog = new ProgressDialog(VideoShowActivity.this);
			mRotateProgressDialog.setMessage(getString(R.string.photoeditor_dialog_title_save) + "...");
			mRotateProgressDialog.setCancelable(false);
			mRotateProgressDialog.show();
		}
	}

	public void closeDialog(boolean isSuccessful) {
		if (mRotateProgressDialog != null && mRotateProgressDialog.isShowing()) {
			mRotateProgressDialog.dismiss();
			mRotateProgressDialog = null;
		}
		// The completion toast appears only on success and when the last saveMywork asked for it.
		if (isSuccessful && mIsShowToast) {
			Toast.makeText(this, getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
		} 
	}

	/**
	 * In portrait the player container is sized here: ratio values 0 and 6 use fixed heights,
	 * others a 16:9 height from the screen width minus padding.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		Log.w("VideoShowActivity", "(debugLifeCycle) setContentView: ");
		
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			View mView = findViewById(R.id.micromovie_player);
			switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
			case 0:
				int mHeight = (int) getResources().getDimension(R.dimen.multi_widow_preview_height_3_4);
				mView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
				break;
			case 6:
				mHeight = (int) getResources().getDimension(R.dimen.multi_widow_preview_height_1_2_portrait);
				mView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
				break;
			default:
				// For example a 1080-pixel width with 24-pixel padding gives (1080 - 48) / 16 * 9
				// = 580.5, rounded to 581.
				mView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, Math.round((size.x - getResources().getDimension(R.dimen.preview_portrait_padding) * 2) / 16 * 9)));
				break;
			}
		}
	}

	/**
	 * Size of the surface view in pixels; both are zero before layout.
	 */
	@Override
	public Point getPreviewPoint() {
		Point point = new Point();
		point.x = mMicroView.getWidth();
		point.y = mMicroView.getHeight();
		return point;
	}

	/**
	 * Fits the surface inside the preview root, above the control bar, at the ratio's aspect, with
	 * even sides, centered; layout changes, focus changes and resetActivityView call it.
	 */
	private void setupMicroView(int ratio) {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.asus_micromovie_preview);
		// The content view may lack this root, in which case nothing happens.
		if (root == null) {
			return;
		}
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The listener is added once per root; the flag is reset when the root is replaced.
		if (!mIsMicroViewSetLayoutListener){
			mIsMicroViewSetLayoutListener = true;
			root.addOnLayoutChangeListener(mPreviewOnLayoutChangeListener);
		}
		int width = root.getWidth();
		int height = root.getHeight();
		MicroFilmImpl.debugLog('i',"VideoShowActivity","(debugMicroViewSizeChanged) ","setupMicroView-1 (L:1249): size = " + width + " x " + height + 
				", mPreviewRatio : ratio = " + mPreviewRatio + " : " + ratio, null );
		
		// Not laid out yet; the layout listener calls again once the size is known.
		if (width == 0 || height == 0)
			return;
		
		// Nothing has changed since the last fit.
		if (width == mMicroViewRootContainerWidth && height == mMicroViewRootContainerHeight && mPreviewRatio == ratio)
			return;
		
		if (mPreviewRatio != ratio) {
			mPreviewRatio = ratio;
		}
		mMicroViewRootContainerWidth = width;
		mMicroViewRootContainerHeight = height;

		RelativeLayout videoContainer = (RelativeLayout) findViewById(R.id.micromovie_player);

		// In landscape the width is capped at the player container's width when that is narrower
		// than the root.
		if (isLandscape) {
			int screenWidth = videoContainer.getWidth();
			if (0 < screenWidth && screenWidth < width)
				width = screenWidth;
		}

		// Leave room for the preview controls.
		height -= findViewById(R.id.micromovie_preview_control_layout).getHeight();

		// From here the height excludes the control bar.
		MicroFilmImpl.debugLog('i',"VideoShowActivity","(debugMicroViewSizeChanged) ","setupMicroView-2 (L:1270): size = " + width + " x " + height, null );
		// Fit the preview into the container keeping the aspect ratio (16:9, 4:3, 1:1).
		switch (ratio) {
		case 0:
			// Integer division compares how many 16:9 units fit: 1000 by 500 gives 62 against 55,
			// so width becomes round(500 * 16 / 9) = 889; 800 by 600 gives 50 against 66, so
			// height becomes 450.
			if (width / 16 > height / 9) {
				width = Math.round(height * 16 / 9.0f);
			} else {
				height = Math.round(width * 9 / 16.0f);
			}
			break;
		case 1:
			// For example 1000 by 600 gives 250 against 200, so width becomes 800 and height stays
			// 600.
			if (width / 4 > height / 3) {
				width = Math.round(height * 4 / 3.0f);
			} else {
				height = Math.round(width * 3 / 4.0f);
			}
			break;
		case 2:
			// The square uses the shorter side for both.
			if (width > height) {
				width = height;
			} else {
				height = width;
			}
			break;
		default:
			break;
		}
		
		// Keep both dimensions even.
		if (width % 2 != 0) {
			// For example 889 by 500 becomes 888 by 500.
			width = width - 1;
		}
		if (height % 2 != 0) {
			height = height - 1;
		}

		MicroFilmImpl.debugLog('i',"VideoShowActivity","(debugMicroViewSizeChanged) ","setupMicroView-3 (L:1298):  size = " + width + " x " + height, null );
		// An existing child just gets new centered params; otherwise the surface is added, but
		// only when it has no parent yet.
		if (videoContainer.getChildCount() > 0) {
			RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(
					width, height);
			layout_param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			layout_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			videoContainer.getChildAt(0).setLayoutParams(layout_param);
		} else {
			RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams(
					width, height);
			layout_param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			layout_param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			if (videoContainer.getChildCount() == 0) {
				videoContainer.removeAllViews();
				// Add the surface view only if it is not attached yet.
				if (mMicroView.getParent() == null) {
					videoContainer.addView(mMicroView, layout_param);
				}
			} else {
				videoContainer.getChildAt(0).setLayoutParams(layout_param);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.w("VideoShowActivity", "(debugLifeCycle) onWindowFocusChanged: " + hasFocus);

		// Focus change is another point at which layout sizes are non-zero, so the fit is tried
		// again under ATTACH_VIEW.
		synchronized(ATTACH_VIEW) {
			MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugMicroViewSizeChanged) ",
					"onWindowFocusChanged (L:1331): setupMicroView", null);
			setupMicroView(mPreviewRatio);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.w("VideoShowActivity", "(debugLifeCycle) onCreateOptionsMenu: ");
        MenuInflater inflater = getMenuInflater();
        // The share page gets its own menu, the draft page none, and the preview page the reset
        // and next items.
        if (mIsInSharePage) {
            inflater.inflate(R.menu.share_page_menu, menu);
        } else if (!mIsInMyWorkPage) {
            inflater.inflate(R.menu.asus_videoshow_menu, menu);
            mShareItem = menu.findItem(R.id.next_to_share);
            mResetItem = menu.findItem(R.id.asus_microfilm_reset_button);
            // In Messenger-picking mode the next item shows the Messenger icon, since it encodes
            // and returns directly.
            if (mFBPicking) {
                mShareItem.setIcon(R.drawable.messenger_button_blue_bg_round);
            } else {
                mShareItem.setIcon(R.drawable.menu_icon_next_to_share);
            }

            // Until a template is applied, both items are dimmed and disabled.
            if (mScript == null) {
                disableMenuItem();
            }
        }
        // Before the first trim, the preview frame and its items are hidden.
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
            // Reset puts back the default music, clears custom text of every template and all user
            // subtitles, selects the template at the start position and rebuilds it.
            case R.id.asus_microfilm_reset_button:
                // Ignored while a template is being built.
                if (!mIsMenuEnabled) {
                    return true;
                }
                if (!isPause) {
                    mControlPanel.ControlPause(true);
                }
                // Downloaded content themes take their music path from the script manager with end
                // -1; others use the file and default duration of the script's music ID.
                if (mScriptManager.getIsContent(((VideoScript)mScript).getVideoThemeId())) {
                    mMusicManager.putMusicElement(mScript.getThemeId(),
                            mScriptManager.getMusicPath(((VideoScript)mScript)
                            .getVideoThemeId()), null, 0, -1, false, true);
                } else {
                    mMusicManager.putMusicElement(mScript.getThemeId(),
                            MusicManager.getFilePath(mScript.getMusicId()), null, 0, MusicManager
                                    .getDefaultMusicDuration(mScript.getMusicId()), false, true);
                }
                // The no-music mark is cleared under script 0's theme key.
                setIsNoneMusic(String.valueOf(getMode() + "-"
                        + mScriptManager.getScript(0).getThemeId()), false);
                int videoShowThemeSize = mScriptManager.getScriptSize();
                for (int i = 0 ; i < videoShowThemeSize ; i++) {
                    long themeId = ((VideoManager)mScriptManager).getVideoShowTemplate(i).getVideoThemeId();
                    VideoShow videoShow = ((VideoManager)mScriptManager).getVideoShow(themeId);
                    // Clears the stored custom text and the source textures that render it, for
                    // every template.
                    videoShow.getUserCustomSubtitleList().clear();
                    ArrayList<Integer> indexList = videoShow.getSubtitleSourceTextureIndexList();
                    for (Integer integer : indexList) {
                        SourceTexture tex = (SourceTexture) videoShow.getSrcTextureList().get(integer);
                        tex.userCustomSubtitle = null;
                    }
                }

                // clearUserItem only checks the argument's type; a new SubTitle selects its
                // subtitle branch.
                clearUserItem(new SubTitle(this));
                long firstThemeId = ((VideoManager)mScriptManager).getVideoShow(VideoAdapter.mStartPosition).getVideoThemeId();
                mVideoAdapter.setSelectedID(firstThemeId);
                mVideoAdapter.notifyDataSetChanged();
                // -1 makes switchTheme rebuild even when the start template was already selected.
                mScriptSelectID = -1;
                MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "onOptionsItemSelected (L:1398): reset switchTheme()", null);
                switchTheme();
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action-Videoshow", "Reset Edit", null);
                return true;
            case R.id.next_to_share:
                if (!mIsMenuEnabled) {
                    return true;
                }
                // Messenger picking encodes at once; otherwise the share page opens.
                if (mFBPicking) {
                    DoSaveMovie();
                } else {
                    showSharePage(true);
                }
                return true;
            case R.id.share_done:
                SharePageFragment.resetShowNoticePrefs(this);
                // Done with no encoded file and an enabled draft button means unsaved changes, so
                // the user is asked first.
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
        // Needs 209715200 bytes (200 MiB) free, the same threshold the restart dialog uses; the
        // flag makes continuePreview go on to the share result.
        if (Util.getAvailableSpace() < 209715200L) {
            showStorageNotEnoughDialog();
        } else {
            mIsSaveShareMovie = true;
            DoSaveMovie();
        }
    }

    /**
     * Builds the share page: computes the draft fingerprint, reuses a file encoded for the same
     * fingerprint, binds the share icons and swaps panels.
     */
    private void showSharePage(boolean isRunAnimation) {
        if (mIsInSharePage) {
            return;
        }

        // Until preparation finishes the page cannot be built and the call does nothing.
        if (mIsPrepareManager) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Videoshow-SharePage");

            mActionBar = setupActionBar(1);

            // The first visit shows a tips dialog, except when GeoInfo.isCNSku() is true; the flag
            // is written false when it is dismissed.
            boolean firstEnter = mSharePagePrefs.getBoolean("first-enter-completeandshare", true);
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
            // Fingerprint of the current state from getSaveInstanceState; it matches a key in
            // mScriptVideoMap only if a file was encoded for exactly this state.
            mOutDraftSha1 = mProject.getTempDraftSha1("drafttemp", getSaveInstanceState());

            String uri = mScriptVideoMap.get(mOutDraftSha1);
            if (mScript != null) {
                mShareThemeEn = mScript.getThemeName(true);
            }

            // Cleared first so a file made for a different state is never shared.
            mShareSourceUri = null;
            if (uri != null && !uri.isEmpty()) {
                mShareSourceUri = Uri.parse(uri);
            }

            // Also rebinds the draft button and title field, whose state depends on the
            // fingerprints set above.
            setupShareIcons();

            // Pro-edit views are closed before the preview panel is hidden.
            mAdvanceEditCallback.cancelView();

            // Hide the preview and draft panels
            findViewById(R.id.asus_micromovie_frame_panel).setVisibility(View.GONE);
            findViewById(R.id.asus_video_show_draft_panel_root).setVisibility(View.GONE);

            // In the ratio-2 layout the share panel stays hidden as well.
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
            // Loads the saved account and may reopen a notice left pending.
            loadAccount();
            checkIfShowNotice();
        }
    }

    /**
     * Draft detail page: setupActionBar type 2 fills its views; the slide animation is optional.
     */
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

        // Cleared here and set in onPause.
        mIsPauseState = false;
        mIsOutsideActivty = false;
        // When the application belongs to another task, this instance finishes, closing the
        // waiting Messenger activity first in picking mode.
        if (((MicroFilmImpl) getApplication()).MicroFilmID != getTaskId()) {
            if (mFBPicking && ((MicroFilmImpl) getApplication()).mFbMessengerActivity != null) {
                ((MicroFilmImpl) getApplication()).mFbMessengerActivity.finish();
                ((MicroFilmImpl) getApplication()).mFbMessengerActivity = null;
            }
            this.finish();
        }

        // Asks for storage permission when it is not held and the full request was not shown.
        storagePermissionCheck();
        if (goDirect == 0 && !mIsInSharePage) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Videoshow-PreviewPage");
        }

        checkSaveWhenLaunch();

        mActionBar.show();

        // After returning from another screen, a pending rebuild runs 10 ms later, unless a layout
        // change is still in progress.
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
        // The media actions carry "file" URIs, so the filter needs that scheme to match them.
        intentFilter.addDataScheme("file");
        // Balanced by unregisterReceiver in onPause.
        registerReceiver(sdcardListener, intentFilter);

        mSharePagePrefs = getSharedPreferences("completeandshare-shareprefs", Context.MODE_PRIVATE);

        if (mRequestAuthBroadcastReceiver == null) {
            mRequestAuthBroadcastReceiver = new RequestAuthBroadcastReceiver();
        }
        // Registered with LocalBroadcastManager, so it only receives broadcasts sent inside this
        // app.
        IntentFilter intentFilter2 = new IntentFilter("com.google.example.yt.RequestAuth");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mRequestAuthBroadcastReceiver, intentFilter2);

        handleTutorial();

        // Builds a thumbnail from the first video when the draft gave none.
        if (mDraftThumbnail == null) {
            createDraftThumbnail();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Log.w("VideoShowActivity", "(debugLifeCycle) onMultiWindowModeChanged: " + "isInMultiMode = " + isInMultiWindowMode);
    }

    public void storagePermissionCheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and later only.
            if (!PermissionCheck.ShowAllRequestPermissions(this) && !PermissionCheck.HasStoragePermission(this)) {
                PermissionCheck.ShowStorageRequestPermissions(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        // Request code 0: a denied contacts permission asks again compulsively unless a rationale
        // would be shown, and stops; other denials do not stop the loop, and the last share is
        // retried.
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
            // Reached when no contacts denial was found in the results.
            shareAction(mShareActionIndex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("VideoShowActivity", "(debugLifeCycle) onPause: ");

        // Marks the activity paused, so a DoPlay started later by a worker pauses at once.
        mIsPauseState = true;
        if (mRequestAuthBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestAuthBroadcastReceiver);
        }
        // Skipped while the missing-music dialog is up or no player exists.
        if (isPlaying && !mFileLost && mPlayer != null) {
            mControlPanel.ControlPause(true);
        }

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

        // Balances registerReceiver in onResume.
        unregisterReceiver(sdcardListener);
    }

    /**
     * Builds the sparse array that ProjectConfig saves as a draft and hashes into a fingerprint: 0
     * selected template, 1 ThemeInfo, 10 encoded URI, 11 title, 12 theme name, 13 video info, 14
     * custom subtitle text per template.
     */
    private SparseArray<Object> getSaveInstanceState() {
        SparseArray<Object> saveObject = new SparseArray<>();
        saveObject.put(13, mUserVideoInfo);

        saveObject.put(0, mVideoAdapter.getSelectedID());
        // Music and subtitle info are present only once a template is applied.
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

        // The title is stored only while on the share page, and then also copied into mMyWorkName.
        if (mDescriptionView != null && mIsInSharePage) {
            saveObject.put(11, getDescription());
            mMyWorkName = getDescription();
        }

        // Encoded file linked to the last computed out-fingerprint, if any.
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
            // Only templates with custom text are stored.
            if (userSubtitle.size() > 0) {
                themeSubtitleMap.put(themeId, userSubtitle);
            }
        }
        saveObject.put(14, themeSubtitleMap);

        return saveObject;
    }

    /**
     * Waits for preparation, then saves page, music, subtitle, trim and editing state under the
     * keys read back by onCreate and its preparation thread.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.w("VideoShowActivity", "(debugLifeCycle) onSaveInstanceState: ");

        // join blocks the UI thread until preparation ends, so the managers read below are ready.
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
        // Null when no file was encoded for the current fingerprint.
        outState.putString("key-draft-video-uri", mScriptVideoMap.get(mOutDraftSha1));
        outState.putString("key-draft-current-title", SharePageFragment.sEditingString);

        outState.putBoolean("mIsInSharePage", mIsInSharePage);

        if (mScript != null) {
            long key = mScript.getThemeId();
            outState.putBoolean("mIsUserSelectMusic", mMusicManager.IsUserSelectMusic(key));

            outState.putString("filename", mMusicManager.getMusicPath(key));
            outState.putInt("starttime", mMusicManager.getMusicStartTime(key));
            outState.putInt("endtime", mMusicManager.getMusicEndTime(key));
            outState.putString("pattern", mMusicManager.getMusicPattern(key));

            // User subtitles are stored flat as "userSubTitle-0", "userStartTime-0" and so on,
            // with the count under "userSubTitleNumber"; restore reads the same keys by index.
            SparseArray<SubTitle> userSubtitle = mScript.getUserSubTitle();
            outState.putInt("userSubTitleNumber",userSubtitle.size());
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
        // Only the first video's trim info is stored, which is what onCreate restores.
        if(mUserVideoInfo.size() != 0){
            outState.putString("key-video-info-path", mUserVideoInfo.get(0).path);
            outState.putInt("key-video-info-path-scale-type", mUserVideoInfo.get(0).scaleType);
            outState.putLong("key-video-info-start-time", mUserVideoInfo.get(0).trimStartTimeMs);
            outState.putLong("key-video-info-path-end-time", mUserVideoInfo.get(0).trimEndTimeMs);
            outState.putFloat("key-video-info-volume", mUserVideoInfo.get(0).volume);
        }
        // user custom subtitles of every theme
        ArrayList <String> saveUSerSubtitleThemeId = new ArrayList<String>();
        // For each template with custom text, the texts and their indices go into two parallel
        // lists keyed by theme ID, and the IDs are listed under "key-save-user-subtitle-theme-id".
        final int videoShowThemeSize = mScriptManager.getScriptSize();
        for (int i = 0; i < videoShowThemeSize; i++) {
            long themeId = ((VideoManager) mScriptManager).getVideoShowTemplate(i).getVideoThemeId();
            VideoShow videoShow = ((VideoManager) mScriptManager).getVideoShow(themeId);
            SparseArray<String> userSubtitle= videoShow.getUserCustomSubtitleList();
            ArrayList <String> userSubtitleList = new ArrayList<String>();
            ArrayList <Integer> userSubtitleIndexList = new ArrayList<Integer>();
            for (int j = 0;  j < userSubtitle.size(); j++) {
                    userSubtitleList.add(userSubtitle.valueAt(j));
                    userSubtitleIndexList.add(userSubtitle.keyAt(j));
            }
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
        // The subtitle dialog is dismissed before saving; its state is rebuilt on restore.
        if (mSubTitleCallback.getIsInActionMode()) {
            mSubTitleCallback.dismissDialog();
            saveSubTitleActionMode(outState);
        } else if (mAdvanceEditCallback.getIsInActionMode()) {
            saveAdvanceEditActionMode(outState);
        }
        outState.putBoolean("IsInMyWorkPage", mIsInMyWorkPage);
        // True while an encode task exists and has not finished.
        outState.putBoolean("key-is-encoding", (mEncodeTask != null && mEncodeTask.getStatus()
                != AsyncTask.Status.FINISHED));
    }

    /**
     * Reverses the per-template loop of onSaveInstanceState: for each stored theme ID it replaces
     * the custom text and writes each text into the source texture mapped from its subtitle index.
     */
    private void restoreUserCustomSubtitle(Bundle savedInstanceState) {
        ArrayList<String> saveUSerSubtitleThemeId = savedInstanceState
                .getStringArrayList("key-save-user-subtitle-theme-id");
        for (int i = 0; i < saveUSerSubtitleThemeId.size(); i++) {
            long themeId = Long.parseLong(saveUSerSubtitleThemeId.get(i));
            VideoShow videoShow = ((VideoManager)mScriptManager).getVideoShow(themeId);
            // A template no longer present is skipped.
            if(videoShow != null) {
                SparseArray<String> userSubtitle =
                        videoShow.getUserCustomSubtitleList();
                // Cleared first so only the saved entries remain.
                userSubtitle.clear();
                ArrayList<String> userSubtitleList = savedInstanceState
                        .getStringArrayList("key-user-custom-subtitle-" + themeId);
                ArrayList<Integer> userSubtitleIndexList = savedInstanceState
                        .getIntegerArrayList("key-user-custom-subtitle-index-" + themeId);
                for (int j = 0; j < userSubtitleList.size(); j++) {
                    int subtitleIndex = userSubtitleIndexList.get(j);
                    String subtitle = userSubtitleList.get(j);
                    userSubtitle.put(subtitleIndex, subtitle);
                    // Subtitle index maps to a source texture index through
                    // getSubtitleSourceTextureIndexList; e.g. subtitle 1 mapped to texture 4 sets
                    // texture 4's text.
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
     * Draft version of the restore: reads "ThemeSubtitleMap", the map stored from key 14, hands
     * each template its list object and updates its textures.
     */
    private void readUserCustomSubtitle(HashMap<String, Object> draftInfo) {
        LongSparseArray<SparseArray<String>> themeSubtitleMap = (LongSparseArray<SparseArray<String>>) draftInfo
                .get("ThemeSubtitleMap");
        // A draft without custom text has no map, and nothing changes.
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

    /**
     * On the share page, back returns to the preview, or exits when goDirect is 1; elsewhere it
     * pauses and compares fingerprints, asking for confirmation only when the draft changed.
     */
    @Override
    public void onBackPressed() {
        boolean draftChanged = true;
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "onBackPressed (L:1892): ", null);
        if (mIsInSharePage) {
            SharePageFragment.resetShowNoticePrefs(this);
            if (goDirect == 1) {
                exitMicroMovieActivity();
            } else {
                // Focus is requested before hiding so the keyboard closes with the right window
                // token.
                if(mDescriptionView!= null){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    mDescriptionView.requestFocus();
                    imm.hideSoftInputFromWindow(mDescriptionView.getWindowToken(), 0);
                }
                // Back to the preview page without rebuilding the player.
                setupActionBar(0);
            }
        } else {
            if (isPlaying) {
                mControlPanel.ControlPause(true);
            }

            // check whether the project has changed
            ProjectConfig mProject = new ProjectConfig(this, false);
            mOutDraftSha1 = mProject.getTempDraftSha1("drafttemp", getSaveInstanceState());
            // For example, an opened draft left untouched gives the same sha1 as at load time and
            // exits without the dialog.
            if (mInDraftSha1.equals(mOutDraftSha1)) draftChanged = false;

            if (draftChanged) showConfirmExitDialog(false);
            else exitMicroMovieActivity(); // exit directly when the draft is unchanged
        }
    }

    /**
     * From the share page, Exit finishes; otherwise the default back behaviour runs with InApp
     * cleared.
     */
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
                // In Messenger-picking mode the waiting Messenger activity is finished as well.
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
                    // Calls Activity's own onBackPressed, skipping this class's override, which
                    // would check the draft and show this dialog again.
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

    /**
     * Saves the draft through ProjectConfig under type 14 and the current project ID; a returned
     * ID is kept so later saves update the same entry, and -1 means failure.
     */
    @Override
    public int saveMywork(boolean showToast) {
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "saveMywork (L:1960): showToast = "
                + showToast, null);

        ProjectConfig mProject = new ProjectConfig(this, false);
        // 14 is the project type passed to SaveProject for this screen.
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
        // Unregistered first so the player stops calling back during teardown.
        if (mPlayer != null) {
            mPlayer.unregisterListener(this);
            // GL objects must be destroyed on the GL thread, so destroyGL is queued on the
            // surface's render thread.
            final MixRenderer finalOldRenderer = mPlayer.getRenderer();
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

        // Unbinds the last template from its player and video list.
        if(lastScript != null){
            lastScript.setPlayer(null, mUserVideoInfo);
        }
        if(mControlPanel != null) {
            mControlPanel.destroy();
        }
        // Still encoding: the progress dialog is closed, and only the instance that started the
        // encode cancels it and clears the static flag.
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
        // Application-wide cleanup runs only when this task is the one recorded in MicroFilmID.
        if (((MicroFilmImpl) getApplication()).MicroFilmID == getTaskId()) {
            ((MicroFilmImpl) getApplicationContext()).onDestroy();
            ((MicroFilmImpl) getApplication()).MicroFilmID = -1;
            ((MicroFilmImpl) getApplication()).InApp = false;
            LoaderCache.destroy();
        }

        // Managers release their resources after playback and encoding have stopped.
        mScriptManager.destroy();

        mFontManager.destroy();

        mMusicManager.destroy();

        // Cleared so no late callback sees a playing state.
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

        // The application's shared completion bitmap is recycled and released.
        if(((MicroFilmImpl) getApplication()).mCompleteBitmap != null){
            ((MicroFilmImpl) getApplication()).mCompleteBitmap.recycle();
            ((MicroFilmImpl) getApplication()).mCompleteBitmap = null;
        }
        // The base class is destroyed last, after all the work above.
        super.onDestroy();
    }

    /**
     * Sets the save flags, shows a back-aware progress dialog, tears down the preview renderer,
     * binds the template to a new Player with the user subtitles, and runs EncodeTask over the
     * template's full length.
     */
    private void SaveMicroMovie() {
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "SaveMicroMovie (L:2156): ", null);
        // Does nothing once the activity is destroyed.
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
        // Back is always consumed; on key-up it asks whether to cancel, so back alone never closes
        // the progress dialog.
        mSaveProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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

        // For example theme "Sunny Day" gives "MiniMovie_SunnyDay_" followed by the six-digit
        // yyMMdd date, under mSavePath.
        SimpleDateFormat f = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        String d = f.format(Calendar.getInstance().getTime());
        String mThemeName = mScript.getThemeName(true);
        mThemeName = mThemeName.replace(" ","");
        // Spaces are removed from the theme name above so the file name has none.
        String name = MicroFilmImpl.mSavePath + "MiniMovie_" + mThemeName + "_" + d;
        // getOutputPath may change the base name; ".mp4" is appended after it.
        String path = EncodeAndMux.getOutputPath(name) + ".mp4";
        // hidden file name (leading dot)
        path = path.replace("/MiniMovie_" + mThemeName, "/." + "MiniMovie_" + mThemeName);
        // The dot prefix added above makes the output a hidden file.
        final String pathGallery = path;

        // Preview playback stops before its renderer is destroyed.
        mPlayer.cancel();
        mScript.setIsEncode(true);

        // User subtitle GL objects belong to the preview renderer; they are destroyed here and
        // rebuilt on the encoding player by addAllUserAdvSubtitle.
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
            // readyDestroyGl gives an ID that finishDestroyGl receives once the GL thread has
            // destroyed the old renderer.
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
            // mPlayer stays null during the encode; reSwitchTheme afterwards builds a new preview
            // player.
            mPlayer = null;
        }
        // The surface no longer draws any player while encoding.
        mMicroView.setPlayer(null);
        Player newPlayer = new Player(new MixRenderer());
        VideoShow script = ((VideoScript) mScript).getVideoTemplate();

        // Binds the template to the encoding player with the trimmed video settings.
        script.setPlayer(newPlayer, mUserVideoInfo);

        MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugAdvEdit) ", "doInBackground (L:2155): addAllUserAdvSubtitle", null);
        addAllUserAdvSubtitle(newPlayer);
        // Output size comes from VideoShow's fixed output width and height, not from the preview
        // size.
        mEncoder = new Encoder(VideoShow.outputVideoWidth, VideoShow.outputVideoHeight, this, mMicroView,
                mScript, newPlayer, mSaveProgressDialog);
        // The range runs from 0 to the template length in microseconds; e.g. 15000 ms gives an end
        // of 15,000,000.
        mEncodeTask = new EncodeTask(mEncoder, pathGallery, mSaveProgressDialog).execute(0L,
                ((VideoScript) mScript).getVideoTemplate().getVideoTotalTimeMs() * 1000L);
        
        // Keeps the screen on for the whole encode; every end path clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	/**
	 * Starts the current player when the surface holds it: picks the start point, checks the
	 * user's music file, starts the panel, and pauses at once when required.
	 */
	private void DoPlay() {
		if (mScript != null && mPlayer != null && mMicroView.getPlayer() != null) {
			// Nothing starts while the missing-music dialog is up.
			if(!mFileLost) {
				int seekTo = 0;
				boolean seekEndRender = false;
				
				// A restart from a stopped state starts from the end position (the total
				// progress); from a running state it uses the pause time; otherwise it starts at
				// 0.
				if (mIsSeek) {
					if(!isPlaying) {
						seekEndRender = true;
					} 
				}
				
				if (seekEndRender) {
					seekTo = mControlPanel.getTotalProgress();
				} else if (mIsSeek) {
					seekTo = mControlPanel.getPauseTime();
				}
				
				// A running playback is cancelled first; the panel is finished only for a fresh
				// start.
				if (isPlaying) {
					mMicroView.cancelPlay();

					if (!mIsSeek) {
						mControlPanel.finishPlay();
					}
				}

				isPause = false;
				isPlaying = true;
	
				// User music must exist and be listed in the media database; ".mfim" paths are
				// asset files, checked by opening them.
				if(mMusicManager.IsUserSelectMusic(mScript.getThemeId())) {
					if(!mMusicManager.getMusicPath(mScript.getThemeId()).endsWith(".mfim") && !getNoneMusic(getModeThemeName())){
						File file = new File(mMusicManager.getMusicPath(mScript.getThemeId()));
						if(!file.exists() || !isFileInDb(file.getPath(), this)){
							musicFileNotFoundError();
							return;
						}
					} else if(mMusicManager.getMusicPath(mScript.getThemeId()).endsWith(".mfim")){
						try {
							AssetFileDescriptor mSrcFd = getAssets().openFd(mMusicManager.getMusicPath(mScript.getThemeId()));
							try {
								mSrcFd.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// When the theme is set to no music, a missing asset just stops the
							// start without a dialog.
							if(!getNoneMusic(getModeThemeName())){
								musicFileNotFoundError();
							}
							return;
						}
					}
				}
				
				mControlPanel.startPlay(mScript, seekTo, mIsSeek);

				// Pauses at once while the stop-save dialog is showing, when restoring a paused
				// state after a restart from a position, or while the activity itself is paused.
				if (mStopSaveDialog != null && mStopSaveDialog.isShowing() || 
						mIsSeek && mIsPauseAfterSeek && !seekEndRender || mIsPauseState) {
					mControlPanel.ControlPause(true);
				}
		
				// From now on resetActivityView may capture isPause.
				mIsSetupPauseStateDone = true;
				mIsSeek = false;
				mControlPanel.setSeekBarEnable(true);
			}
		}
	}
	
	/**
	 * Selects themeID only when it is positive, then forces a full rebuild through switchTheme.
	 */
	public void reSwitchTheme(long themeID) {
		if (themeID > 0) {
			mVideoAdapter.setSelectedID(themeID);
		}
		
		mVideoAdapter.notifyDataSetChanged();
		
		mScriptSelectID = -1;
		switchTheme();
	}
	
	@Override
	public void switchTheme() {
		MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "switchTheme (L:2336): " + 
				"switchTheme(mVideoAdapter.getSelectedID(): " + mVideoAdapter.getSelectedID() +
				"), mScriptSelectID = " + mScriptSelectID, null);
		
		// Nothing selected, or this ID is already built and mScriptSelectID was not reset to -1.
		if (mVideoAdapter.getSelectedID() == -1 || mVideoAdapter.getSelectedID() == mScriptSelectID)
			return;
		
		// The previous template's playback is paused; the first build skips it.
		if (mScriptSelectID != -1) {
			mControlPanel.ControlPause(false);
		}

		mScriptSelectID = mVideoAdapter.getSelectedID();
		// The returned script's template ID can differ from the requested ID; the adapter is then
		// corrected so the grid and the preview agree.
		mScript = mScriptManager.getScript(mScriptSelectID);
		
		final VideoShow script = ((VideoScript) mScript).getVideoTemplate();
		
		if(mScriptSelectID != script.getVideoThemeId()) {
			mVideoAdapter.setSelectedID(script.getVideoThemeId());
			mVideoAdapter.notifyDataSetChanged();
			mScriptSelectID = script.getVideoThemeId();
		}
		
		// Controls stay disabled until the worker's final runnable calls enableButton.
		mBtnDisable = true;
		mControlPanel.setSeekBarEnable(false);

		// Show processbar
		mSetupThemeProgressBar.setVisibility(View.VISIBLE);

		// The subtitle editor is offered only for templates that have subtitles.
		if(((VideoScript) mScript).getVideoTemplate().hasSubtitle()){
			mSubtitleBtn.setEnabled(true);
		} else { 
			mSubtitleBtn.setEnabled(false);
		}

		disableMenuItem();
		if (mPlayer != null ) {
			mPlayer.unregisterListener(this);
			MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugAdvEdit) ", "switchTheme (L:2419): " + 
				"removeAllUserAdvSubtitle", null);
			// User subtitle drawables leave the old player's lists before it is dropped;
			// addAllUserAdvSubtitle puts them on the new one.
			removeAllUserAdvSubtitle(mPlayer);
			final MixRenderer finalOldRenderer = mPlayer.getRenderer();
			// The old renderer is destroyed on the GL thread; the ID pairs readyDestroyGl with
			// finishDestroyGl.
			final int destroyId = mMicroView.readyDestroyGl();
			mMicroView.queueEvent(new Runnable() {

				@Override
				public void run() {
					if(finalOldRenderer != null) {
						MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugVideoTexture) ", "run (L:2377): " + 
								"switchTheme destroyGL", null);
						finalOldRenderer.destroyGL();
					}
					mMicroView.finishDestroyGl(destroyId);
				}
			});
		}
		// A new player per build; the final local lets the worker compare against it in isInvalid.
		final Player newPlayer =  new Player(new MixRenderer());
		mPlayer = newPlayer;
		mPlayer.registerListener(VideoShowActivity.this);
		
		// Setting null first makes the surface drop the old player before taking the new one.
		mMicroView.setPlayer(null);
		mMicroView.setPlayer(mPlayer);
		if (lastScript != null) {
			lastScript.setOnVideoScriptListener(null);
		}
		// Only the newest template keeps this activity as its listener.
		lastScript = script;
		script.setOnVideoScriptListener(this);

		script.setPlayer(mPlayer, mUserVideoInfo);
		
		// Captured so the worker can tell when a recreation or rotation has bumped sActivityId.
		final int ACTIVITY_ID = sActivityId;
		// Waits in the background until the surface is ready, then resets the script and starts playback on the UI thread
		new Thread() {
			@Override
			public void run() {
				// Workers run one at a time under the lock; wait(100) releases it while waiting.
				synchronized(SWITCH_THEME_LOCK) {
				if(isInvalid()) {
					return;
				}
				try {
					SWITCH_THEME_LOCK.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					if(isInvalid()) {
						return;
					}
					// Polls every 10 ms until the surface can reset the script, checking validity
					// on every pass.
					while(true) {
						if(mMicroView.isReadyResetScript()) {
							MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugVideoTexture) ", "run (L:2425): " + 
								"switchTheme: isReadyResetScript", null);
							// resetScript and the subtitle additions run on this worker;
							// requestRender then asks the GL thread to draw.
							script.resetScript(newPlayer);
							MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugAdvEdit) ", "run (L:2464): " + 
									"addAllUserAdvSubtitle", null);
							addAllUserAdvSubtitle(newPlayer);
							
							MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugSurfaceView) ", "run (L:2430): " + 
									"mMicroView.requestRender()", null);
							mMicroView.requestRender();
						
							List<TextureHolder> textureList = newPlayer.getTextureList();
							
							for (TextureHolder holder : textureList) {
								if (holder.isVideo() && holder.getVideoTexture().isInitialized()) {
									while (!holder.getVideoTexture().isInitialized()) {
										try {
											if(!isInvalid()) {
												SWITCH_THEME_LOCK.wait(25);
											} else {
												return;
											}
										} catch (InterruptedException ignore) {
											Log.i("VideoShowActivity", "run: ignore InterruptedException", ignore);
										}
									}
								}
							}
							if(isInvalid()) {
								return;
							}
							break;
						}
						
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(isInvalid()) {
							return;
						}
					}
					// Playback starts on the UI thread unless the user is in another screen; an
					// open editor is restarted 10 ms later, since it was bound to the replaced
					// player.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(isInvalid()) {
								return;
							}
							if(!mIsOutsideActivty) {
								MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ", "run (L:2471): " + 
									"DoPlay", null);
								
								DoPlay();
							}
							
							if(mSubTitleCallback.getIsInActionMode() || mAdvanceEditCallback.getIsInActionMode()) {
								mMicroView.postDelayed(new Runnable() {

									@Override
									public void run() {
										if(mSubTitleCallback.getIsInActionMode()) {
											startEditText();
										} else {
											startAdvanceEdit();
										}

									}
								}, 10);
							}

							// Controls are enabled even when playback did not start.
							enableButton();
						}
					});
					
				}
			
			}
			
			// The worker is stale when the template was given a different player or the activity
			// ID has changed.
			private boolean isInvalid() {
				return  ((VideoScript)mScript).getVideoTemplate().isInvalidPlayer(newPlayer) || ACTIVITY_ID != sActivityId;
			};
		}.start();
		
	}

	/**
	 * Ends the disabled period started by switchTheme.
	 */
	private void enableButton() {
		mBtnDisable = false;
		mControlPanel.setSeekBarEnable(true);
		enableMenuItem();
	}

	private void enableMenuItem() {
		mIsMenuEnabled = true;
		if(mResetItem != null ) {
			mResetItem.setEnabled(true);
			mShareItem.setEnabled(true);
			// Alpha 255 is fully opaque.
			mResetItem.getIcon().setAlpha(255);
			mShareItem.getIcon().setAlpha(255);	
		}
	}

	private void disableMenuItem() {
		mIsMenuEnabled = false;
		if(mResetItem != null) {
			mResetItem.setEnabled(false);
			mShareItem.setEnabled(false);
			// Alpha 128 draws both icons at about half opacity.
			mResetItem.getIcon().setAlpha(128);
			mShareItem.getIcon().setAlpha(128);		
		}
	}
	
	/**
	 * Reads the static flag, so it is true while any instance is encoding.
	 */
	public boolean isSaving() {
		return mIsSaving;
	}
	
	@Override
	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	/**
	 * Yes cancels the encoder and task and changes the progress text to the cancel title; the
	 * progress dialog stays open here and resumeFromSave, reached from onInterrupted, closes it.
	 */
	private void showCancelSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
		builder.setTitle(R.string.discard);
		builder.setMessage(getString(R.string.cancel_creatte_video) + "\n" + getString(R.string.leave_dialog_content));
		// Only the buttons close this dialog.
		builder.setCancelable(false);
		
		DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				cancleEncodeTask();
		        SpannableStringBuilder SpanBuilder = new SpannableStringBuilder();
		        SpannableString Span = new SpannableString(getString(R.string.micromovie_cancel_save_title));
		        Span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, Span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		        SpanBuilder.append(Span);
				mSaveProgressDialog.setMessage(SpanBuilder);
			}
		};
		builder.setPositiveButton(android.R.string.yes, pListener);
		
		DialogInterface.OnClickListener nListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		builder.setNegativeButton(android.R.string.no, nListener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showEncodeExceptionDialog() {
		try {
			// Skipped once the activity is finishing or gone; any error while building is only
			// logged.
			if (!isFinishing() && !isDestroyed()) {
				// Screen-on is released because the encode has ended.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this,R.style.MicroFilmDialog);
				builder.setMessage(getString(R.string.transcoding_fail));
				builder.setCancelable(false);
	
				DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { resumeFromSave(); }
				};
				// Yes leads to resumeFromSave, which rebuilds the preview.
				builder.setPositiveButton(android.R.string.yes, pListener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses and shows a notice whose only button just closes it.
	 */
	private void showStorageNotEnoughDialog() {
		if(isPlaying){
			mControlPanel.ControlPause(true);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
		builder.setTitle(R.string.not_compelete);
		builder.setMessage(getString(R.string.no_storage_save_microfilm)
				+ "\n" + getString(R.string.delete_redundant_content));

		builder.setCancelable(false);
		DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		};
		builder.setPositiveButton(android.R.string.yes, pListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Both steps run: the encoder stops decoding, and cancel(true) also interrupts the task's
	 * worker thread if it is running.
	 */
	private void cancleEncodeTask() {
		if (mEncoder != null) {
			mEncoder.cancelDecode();
			mEncoder = null;
		}

		if (mEncodeTask != null) {
			mEncodeTask.cancel(true);
			mEncodeTask = null;
		}

	}

	/**
	 * Shared end of a cancelled or failed save: clears the flags, builds a new preview player
	 * through reSwitchTheme, closes progress and clears the script's encode mark.
	 */
	private void resumeFromSave() {
		MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "resumeFromSave (L:2718): ", null);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		cancleEncodeTask();
		mIsSaveShareMovie = false;
		mIsSaving = false;
		mIsThisActivitySaving = false;
		MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "(L:2844) resumeFromSave reSwitchTheme(-1)", null);

		// -1 keeps the current selection and only forces the rebuild.
		reSwitchTheme(-1);

		if (mSaveProgressDialog != null && mSaveProgressDialog.isShowing()) {
			mSaveProgressDialog.dismiss();
			mSaveProgressDialog = null;
		}

		if (mScript.getIsEncode()) {
			mScript.setIsEncode(false);
		}
	}
	
	/**
	 * The template could not load its media; OK reopens the picker and finishes this instance.
	 */
	private void showNoImageDialog() {
		
		try {
			if (!isDestroyed()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.preview_no_image);
				builder.setCancelable(false);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startNewPreviewActivity();
					}
				};
			
				builder.setPositiveButton(android.R.string.ok, listener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Offered after the encoder's onDDSSave; Yes checks free space again and starts SaveMicroMovie
	 * anew.
	 */
	private void showRestartSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
		builder.setTitle(R.string.not_compelete);
		builder.setMessage(R.string.cancel_and_restart);

		builder.setCancelable(false);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// at least 200 MB of free storage is needed to save
				if (Util.getAvailableSpace() < 209715200L) {
					showStorageNotEnoughDialog();
				} else {
					SaveMicroMovie();
				}
			}
		};
		builder.setPositiveButton(android.R.string.yes, listener);

		DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		builder.setNegativeButton(android.R.string.no, listener_no);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Yes cancels the encode held in the static mEncoder and clears the static flag; No finishes
	 * this instance.
	 */
	private void showStopAnotherTranscodingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoShowActivity.this, R.style.MicroFilmDialog);
		builder.setTitle(R.string.micromovie_cancel_save_title);
		builder.setMessage(R.string.stop_another_transcoding);
		builder.setCancelable(false);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancleEncodeTask();
				mIsSaving = false;
				mStopSaveDialog = null;
			}
		};
		builder.setPositiveButton(android.R.string.yes, listener);
		
		DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		builder.setNegativeButton(android.R.string.no, listener_no);
		mStopSaveDialog = builder.create();
		mStopSaveDialog.show();
	}
	
	private void TurntoSharePage(String in_uri) {
		// Links the new file to the current fingerprint so the share page reuses it.
		mScriptVideoMap.put(mOutDraftSha1, in_uri);
		onSaved(Uri.parse(in_uri), mScript.getThemeName(true));
	}
	
	
	/**
	 * Shows where the file was saved, updates the stored draft when it was already saved, then
	 * completes the share chosen before encoding.
	 */
	public void onSaved(Uri sourceUri, String themeEn) {
		MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "onSaved (L:2900): " + 
				"themeEn = " + themeEn + ", sourceUri = " + sourceUri, null);
		
		mShareSourceUri = sourceUri;
		mShareThemeEn = themeEn;
		
		if(mShareSourceUri != null){
			String successslogan = getString(R.string.save_to) + " \"" + SharePageFragment.mDirectory + "\"";
			Toast.makeText(this, successslogan, Toast.LENGTH_SHORT).show();
			
			// A disabled draft button means the draft was saved for this state, so it is saved
			// again to store the new file URI.
			if (!mMyworkView.isEnabled()) {
				Log.i("VideoShowActivity", "already save mywork, we need to update the video uri in DB");
				saveMywork(false);
			}
		}
		
		// "share-via" opens the system chooser, "local_gallery" stops here, and any other pair
		// targets that component.
		if (mShareInfoName != null && mSharePkgName != null) {
			if (mShareInfoName.equals("share-via") && mSharePkgName.equals("share-via")) {
				startShareViaIntent();
			} else if (mShareInfoName.equals("local_gallery") && mSharePkgName.equals("local_gallery")) {
				// saved to the local gallery only, nothing to share
			} else {
				shareIntent(mShareInfoName, mSharePkgName);
			}
		}
		
	}
	
	/**
	 * After a successful encode the share path goes to TurntoSharePage; Messenger picking hands
	 * the file to the waiting Messenger activity or to Messenger directly, then finishes.
	 */
	private void continuePreview(String in_uri) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		if (mIsSaveShareMovie) {
			TurntoSharePage(in_uri);
			
		} else {
			if(mFBPicking) {
				if(in_uri != null) {
					if(((MicroFilmImpl) getApplication()).mFbMessengerActivity != null) {
						((MicroFilmImpl) getApplication()).mFbMessengerActivity.setSendedData(false, in_uri);
					} else {
						Uri intentUri = Uri.parse(in_uri);
						String mimeType = "video/mp4";
						String metaData = "{ \"video\" : \"MiniMovie\" }";
						
						ShareToMessengerParams shareToMessengerParams =
							      ShareToMessengerParams.newBuilder(intentUri, mimeType)
							        .setMetaData(metaData)
							        .build();
						
						// Used when no Messenger activity is waiting in the application.
						MessengerUtils.shareToMessenger(this, MESSENGER_REQUEST_CODE, shareToMessengerParams);
					}
				}
				
				finish();
			}
		}
		
	}
	
	public int getPreviewRatio() {
		return mPreviewRatio;
	}
	
	/**
	 * Opens the music editor by explicit class name with request code 0; a user-chosen music file
	 * is passed so the editor starts from it.
	 */
	private void startEditMusicActivity() {
		if (mScript != null) {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			Bundle bundle = new Bundle();
			if(mMusicManager.IsUserSelectMusic(mScript.getThemeId())) {
				bundle.putString("filename", mMusicManager.getMusicPath(mScript.getThemeId()));
				bundle.putInt("starttime", mMusicManager.getMusicStartTime(
						mScript.getThemeId()));
				bundle.putInt("endtime", mMusicManager.getMusicEndTime(mScript.getThemeId()));
				bundle.putBoolean("isuserselectmusic", true);
			}
			bundle.putInt("musicid", mScript.getMusicId());
			bundle.putLong("themeid", mScript.getThemeId());
			// Script length is passed so the editor can fit the music to it.
			bundle.putInt("totaltime", mScript.getScriptTime());
			bundle.putInt("mode", getMode());
			intent.putExtras(bundle);

			intent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.music.MusicEditActivity");
			startActivityForResult(intent, 0);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results use the managers, so preparation must finish first.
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
                // Code 0 (music editor): OK stops playback and stores the returned music under
                // script 0's theme ID, in mode 1003 only; either way a rebuild is requested for
                // onResume.
                switch (resultCode) {
                    case RESULT_OK:
                        if (!mMicroView.mIsPlayFin) {
                            mMicroView.cancelPlay();
                            mControlPanel.finishPlay();
                            isPlaying = isPause = false;
                        }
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
                        // -1 makes the pending switchTheme rebuild with the new music.
                        mScriptSelectID = -1;
                        break;
                    default:
                        break;
                }
                // Set for every result, so onResume rebuilds the template.
                mIsNeedPlay = true;
                break;
            // video picked: open the trimmer on the first one
            case 2:
                // Code 2 (picker): the selection replaces the input list and the trimmer opens on
                // the first path; a cancel before any trim exits.
                if (resultCode == RESULT_OK) {
                    String[] addSelectPath = data.getStringArrayExtra("FilePath");
                    ArrayList<String> userInputVideoPath = new ArrayList<String>();
                    for (String path : addSelectPath) {
                        userInputVideoPath.add(path);
                    }
                    mUserInputVideoPath = userInputVideoPath;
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
                // Code 1 (trimmer): the first success reveals the preview; trim times come as
                // floats in ms and are cut to whole ms, e.g. 1234.9 becomes 1234.
                if (resultCode == RESULT_OK) {
                    mIsInTrimActivity = false;
                    if (!mIsFirstTrimDone) {
                        mIsFirstTrimDone = true;
                        setPreviewVisibility(true);
                    }
                    VideoShow.UserVideoInfo userVideoInfo = new VideoShow.UserVideoInfo();
                    userVideoInfo.path = data.getStringExtra("Trim_Video_Path");
                    userVideoInfo.scaleType = data.getIntExtra("Trim_Scale_Type", 0);
                    userVideoInfo.trimStartTimeMs = (long) data.getFloatExtra(
                            "Trim_Start_Time", 0);
                    userVideoInfo.trimEndTimeMs = (long) data.getFloatExtra(
                            "Trim_End_Time", 0);
                    userVideoInfo.volume = data.getFloatExtra(
                            "Trim_Volume", 0);
                    // Only index 0 is created or replaced.
                    if (mUserVideoInfo.size() == 0) {
                        mUserVideoInfo.add(userVideoInfo);
                    } else {
                        mUserVideoInfo.set(0, userVideoInfo);
                    }
                    mScriptSelectID = -1;
                    // The rebuild is posted 10 ms later through the surface view's handler.
                    mMicroView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "run (L:3187): " + "REQUEST_TRIM_VIDEO " + "switchTheme()", null);
                            switchTheme();
                        }
                    }, 10);
                } else {
                    // Cancelling the first trim returns to the picker in single-select mode under
                    // request code 2.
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
            // Code 5: fonts, templates and the grid are reloaded; after a change the selection
            // falls back to the start position unless only removals happened and the current
            // template still exists.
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
                    if (mScriptManager.IsOnlyRemove() && ((VideoManager) mScriptManager).getVideoShow(((VideoScript) mScript).getVideoThemeId()) == null
                                    || !mScriptManager.IsOnlyRemove()) {
                        mVideoAdapter.setSelectedID(((VideoManager) mScriptManager).getVideoShow(VideoAdapter.getStartPosition()).getVideoThemeId());
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.refreshed), Toast.LENGTH_SHORT).show();
                }
                long selectedIdFromGetMore = mVideoAdapter.getSelectedID();
                // An ID returned by the called screen replaces the selection, -1 included.
                if (data != null) {
                    selectedIdFromGetMore = data.getLongExtra("selected_id_from_inspiration", -1);
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugCdn) ", "onActivityResult (L:3090): selectedIdFromGetMore = " + selectedIdFromGetMore, null);
                }
                mVideoAdapter.setSelectedID(selectedIdFromGetMore);
                mVideoAdapter.notifyDataSetChanged();
                mIsNeedPlay = true;
                // After a change, the refresh indicator shows for 500 ms.
                if (mScriptManager.IsUpdate()) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    mSwipeRefreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }, 500);
                }
                break;
            // Code 22: result of the Play Services error dialog; OK continues with account setup,
            // anything else checks again.
            case 22:
                try {
                    if (resultCode == RESULT_OK) {
                        haveGooglePlayServices();
                    } else {
                        checkGooglePlayServicesAvailable();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // Code 21: result of the authorization intent launched by the receiver; handled like
            // the account picker below.
            case 21:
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
            // Code 20: account picker result; the name is saved and the upload retried.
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
            // Return from the contacts permission path; a share is retried only when the grant
            // followed the upload's own request.
            case 52314:
                try {
                    Log.d("VideoShowActivity", "request from contacts permission check");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(VideoShowActivity.this,
                                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            Log.d("VideoShowActivity", "contacts is PERMISSION_GRANTED");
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

    /**
     * Runs one refresh at a time: reload on a worker, then on the UI thread clear the handle and,
     * 500 ms later, stop the indicator and show the toast.
     */
    public void startRefresh() {
        MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debug) ", "startRefresh (L:3197): ", null);

        if(mUpdateThread == null || !mUpdateThread.isAlive()) {
            mSwipeRefreshLayout.setRefreshing(true);
            mUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mScriptManager.updateScript();
                    mVideoAdapter.UpdateAdapter();

                    // No UI work once the activity is destroyed.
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
                                // Cleared on the UI thread, before the delayed toast runs.
                                mUpdateThread = null;
                            }
                        });
                    }
                }
            });
            mUpdateThread.start();
        }
    }



    /**
     * mEditState 0 means no editor is open; 1 is subtitle editing and 2 pro editing, and
     * clearEditState resets it.
     */
    private void startEditText() {
        if (mScript != null && mControlPanel != null && mEditState == 0) {
            mEditState = 1;
            if (isPlaying) mControlPanel.ControlPause(true);
            mSubTitleCallback.setVideoShowSubtitle((VideoScript) mScript, mPlayer);
            mSubTitleCallback.setControl(mControlPanel);
            mSubTitleCallback.setIsInActionMode(true);
            // The callback is bound to the current script and player before its action mode
            // starts.
            mActionMode = startActionMode(mSubTitleCallback);
            setActionModeTitle(mActionMode, getString(R.string.titleedit_activity_name));
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "Select Action-Videoshow", "Edit Subtitle", null);

        }
    }

    /**
     * Same gate as subtitle editing; the callback receives the script and panel.
     */
    private void startAdvanceEdit() {
        if (mScript != null && mControlPanel != null && mEditState == 0) {
            mEditState = 2;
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
        mEditState = 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-up in an editor: unsaved changes open the save dialog and consume the key;
        // the pro editor first leaves an editing step.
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



    /**
     * Yes and No both rebuild through switchTheme before finishing the mode; No first restores the
     * editor's backups.
     */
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
                switchTheme();
                mode.finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mSubTitleCallback.getIsInActionMode()) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Edit Subtitle", "Save_cancel", null);
                    // Writes the backed-up strings back, dropping the edits.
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

    /**
     * Marks the music lost, restores the theme's default music as reset does, and shows a dialog
     * whose OK clears the mark and restarts playback.
     */
    @Override
    public void musicFileNotFoundError() {
        mFileLost = true;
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
        // The dialog can only close through OK.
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
        // Destroys the GL objects of every user subtitle, then clears them from the script, and
        // redraws.
        if (mObject instanceof SubTitle) {
            MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "clearUserItem (L:3516): " + "destroyScriptUserAdvSubtitle ALL", null);
            SparseArray<SubTitle> userSubtitle = mScript.getUserSubTitle();
            for (int i = 0; i < userSubtitle.size(); i++)
                destroyScriptUserAdvSubtitle(userSubtitle.valueAt(i));
            mScript.clearSubTitle(null);
            MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugSurfaceView) ", "clearUserItem (L:3404): mMicroView.requestRender()", null);
            mMicroView.requestRender();
        }
    }

    @Override
    public void setUserItemUpdate(Object object, boolean isRemove, int index) {
        if (object instanceof SubTitle) {
            SubTitle subTitle = (SubTitle) object;
            MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "setUserItemUpdate (L:3425): " + (subTitle.mTextDrawable == null ? "new instance" : "old instance"), null);

            if (isRemove) {
                mScript.removeUserItem(index, null);
                MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "setUserItemUpdate (L:3536): " + "destroyScriptUserAdvSubtitle ONE", null);
                destroyScriptUserAdvSubtitle(subTitle);
            } else {
                mScript.addUserSubTitle(subTitle, null);
                MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debugAdvEdit) ", "setUserItemUpdate (L:3541): " + "addUserAdvSubtitleToScript ONE", null);
                addUserAdvSubtitleToScript(subTitle, mPlayer);
                MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugSurfaceView) ", "setUserItemUpdate (L:3426): mMicroView.requestRender()", null);
                mMicroView.requestRender();
            }
        }
    }

    /*
     * =============================================================
     *
     * public functions
     *
     * =============================================================
     */

    public boolean checkControlPanelStartTrack() {

        // False when there is no panel.
        return (mControlPanel != null && mControlPanel.checkStartTrack());
    }

    /**
     * Ignored while any instance is saving; the events carry the theme and the number of inputs,
     * and SaveMicroMovie runs on the UI thread.
     */
    public void DoSaveMovie() {
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ",
                "DoSaveMovie (L:3726): ", null);
        if (mIsSaving) {
            return;
        }
        if (mScript != null) {
            String theme = "VideoShow-" + mScript.getThemeName(true) + "-" + ((VideoScript) mScript).getVideoThemeId();

            if (mFBPicking) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Create movie", theme, null);
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Pick Photo", String.valueOf(((MicroFilmImpl) getApplication()).getPath().size()), null);
            } else {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Create movie", theme, null);
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Pick Video", String.valueOf(mUserVideoInfo.size()), null);
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    SaveMicroMovie();
                }
            });
        }
    }

    @Override
    public void updateElementInfo(long themeID) {
    }

    /**
     * The work is posted to the surface view 10 ms later, so it runs on the UI thread.
     */
    @Override
    public void onStatusChanged(Player player, final boolean isPause) {
        MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ",
                "onStatusChanged:(L:4017) isPause() = " + isPause, null);
        mMicroView.postDelayed(new Runnable() {
            public void run() {
                // Background music starts only when the player is not paused.
                if (!isPause) {
                    mControlPanel.playBackgroundMusic();
                }
                MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debugSurfaceView) ",
                        "run (L:3804): mMicroView.requestRender()", null);
                mMicroView.requestRender();
            }
        }, 10);
    }

    @Override
    public void onTimeChanged(long ms, long total) {

    }

    @Override
    public void onSeekStart() {
        // Skips posting when the bar is already visible.
        if (mSetupThemeProgressBar.getVisibility() != View.VISIBLE) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mSetupThemeProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onSeekDone() {
        runOnUiThread(new Runnable() {
            public void run() {
                mSetupThemeProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void scriptReady(VideoShow script, Player newPlayer) {
        MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debug) ",
                "scriptReady (L:3832): ", null);
    }

    /**
     * The dialog is shown on the UI thread, since this callback may come from another thread.
     */
    @Override
    public void scriptFail(String path) {
        MicroFilmImpl.debugLog('w', "VideoShowActivity", "(debug) ",
                "scriptFail (L:3837): path = " + path, null);
        runOnUiThread(new Runnable() {
            public void run() {
                showNoImageDialog();
            }
        });
    }

    /**
     * Set by other code; switchTheme's final runnable reads it before starting playback.
     */
    public void setIsOutsideActivty(boolean isOutside) {
        mIsOutsideActivty = isOutside;
    }

    /**
     * On first use builds the text texture, holder and drawable and stores them on the subtitle,
     * so later calls add the same objects again.
     */
    private void addUserAdvSubtitleToScript(SubTitle sub, Player player) {
        TextureHolder tt = sub.mTextTextureHolder;
        TextureGlDrawable td = sub.mTextDrawable;

        if (td == null) {
            // Show time is the texture's time and also the base of the fade keyframes.
            int showTimeMs = sub.mTimeShow;
            TextTexture texture = new TextTexture(this, sub.mString.get(0), showTimeMs, sub.mUserSubtitle.mFontColor, sub.mFontSize, sub.mTypeface,
                    sub.mAlign, 0.0f, 0, 0.0f, 0.0f);
            tt = new TextureHolder(texture);
            td = new TextureGlDrawable(tt);
            td.setScaleType(GlDrawable.ScaleType.NONE);

            // Alpha Interpolate: pairs of (alpha, time offset in ms)
            float[] alpha_pos = {
                    0.0f, 0,
                    1, sub.mDuration[0],
                    1, sub.mDuration[0] + sub.mDuration[1],
                    0, sub.mDuration[0] + sub.mDuration[1] + sub.mDuration[2]};
            // For example, shown at 2000 ms with durations 500, 3000 and 500, keyframes are (2.0
            // s, 0), (2.5 s, 1), (5.5 s, 1) and (6.0 s, 0): fade in, hold, fade out.
            FloatInterpolator alpha = td.getVisibilityController()
                    .getInterpolator();
            for (int i = 0; i < alpha_pos.length; i += 2) {
                alpha.add((showTimeMs + alpha_pos[i + 1]) / 1000.0f,
                        alpha_pos[i]);
            }
            // One keyframe at time 0 fixes the position at the start x and y.
            FloatInterpolator x = td.getMatrixController().shiftXInterpolator();
            x.add(0.0f, sub.mStartPosX[0]);
            FloatInterpolator y = td.getMatrixController().shiftYInterpolator();
            y.add(0.0f, sub.mStartPosY[0]);
            sub.mTextTextureHolder = tt;
            sub.mTextDrawable = td;
        }

        // Added to the given player's renderer on every call.
        player.getRenderer().addTextureHolder(tt);
        player.getRenderer().getDrawableRoot().add(td);
    }

    /**
     * Works on mPlayer, not a passed player; clearing the fields makes the next add build new
     * objects.
     */
    private void destroyScriptUserAdvSubtitle(SubTitle sub) {
        if (sub.mTextDrawable != null) {
            mPlayer.getRenderer().getDrawableRoot()
                    .remove(sub.mTextDrawable);
            sub.mTextDrawable = null;
        }

        if (sub.mTextTextureHolder != null) {
            mPlayer.getRenderer().deleteTexture(sub.mTextTextureHolder);
            sub.mTextTextureHolder = null;
        }
    }

    private void removeAllUserAdvSubtitle(Player player) {

        // Nothing to do without a script or player.
        if (mScript == null || player == null) {
            return;
        }
        List<GlDrawable> drawableList;
        List<TextureHolder> textureList;

        // Only removes entries from the lists; the objects stay on each subtitle for reuse.
        drawableList = player.getRenderer().getDrawableRoot().getDrawableList();
        textureList = player.getTextureList();

        SparseArray<SubTitle> sub = mScript.getUserSubTitle();
        for (int i = 0; i < (sub.size()); i++) {
            drawableList.remove(sub.valueAt(i).mTextDrawable);
            // Removal from the texture list is synchronized on the list itself.
            synchronized (textureList) {
                textureList.remove(sub.valueAt(i).mTextTextureHolder);
            }
        }
    }

    private void addAllUserAdvSubtitle(Player player) {
        // Expects mScript to be non-null.
        SparseArray<SubTitle> sub = mScript.getUserSubTitle();
        for (int i = 0; i < (sub.size()); i++) {
            addUserAdvSubtitleToScript(sub.valueAt(i), player);
        }
    }

    private void handleTutorial() {
    }

    /*
     * =============================================================
     *
     * replace texture; startNewPreviewActivity; share action dialog; data save
     * dialog; data saver dialog;
     *
     * =============================================================
     */

    public void replaceTexture(int index, Texture texture) {
        // index selects the texture in the player's list.
        List<TextureHolder> list = mPlayer.getTextureList();
        mPlayer.getRenderer().replaceTexture(list.get(index), texture);
    }

    /**
     * Reopens the picker with "lostFileMyWorkID" so the same draft can be edited with new media,
     * then finishes.
     */
    private void startNewPreviewActivity() {
        Intent mIntent = new Intent();
        mIntent.setClass(getApplicationContext(), PickerActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putBoolean("NextIntent",
                true);
        mBundle.putString("ClassName",
                "com.teltario.microfilm");

        /* videoshow: for media picker */
        mBundle.putString("ActivityName",
                "com.teltario.microfilm.preview.VideoShowActivity");
        mBundle.putInt("lostFileMyWorkID", mProjectID);
        mBundle.putInt("MaxLimit", ((MicroFilmImpl) getApplication()).mPickerPhotosNumberVideoshow);
        mBundle.putString("AppName", getResources().getString(R.string.micromovie_title));

        mIntent.putExtras(mBundle);
        mIntent.putExtra("AllowMultiSelect", false);
        mIntent.putExtra("MiniMovieMode", 1003);
        mIntent.putExtra("Videoshow", true);

        startActivity(mIntent);
        finish();
    }

    private String getDescription() {
        return mDescriptionView.getText().toString();
    }

    private void setupShareIcons() {
        String[] APPS;
        // A different app list is used when GeoInfo reports a CN SKU or CTA.
        if ((GeoInfo.isCNSku()) || (GeoInfo.isCTA())) {
            APPS = SharePageFragment.APPS_CN;
        } else {
            APPS = SharePageFragment.APPS;
        }
        mShareAppListView = (RecyclerView) findViewById(R.id.share_app_list);
        final ShareAppAdapter shareAppAdapter = new ShareAppAdapter(this, mShareAppListView, APPS);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mShareAppListView.setLayoutManager(linearLayoutManager);
        mShareAppListView.setAdapter(shareAppAdapter);

        // The last adapter item is "share via", as shareAction checks.
        mShareActionIndex = 0;
        shareAppAdapter.setOnItemClickListener(new ShareAppAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mShareActionIndex = position;
                shareAction(position);
            }
        });

        mGalleryView = findViewById(R.id.save_gallery_icon);
        mMyworkView = findViewById(R.id.save_mywork_icon);

        mGalleryView.setOnClickListener(mOnClickShareListener);
        mMyworkView.setOnClickListener(mOnClickShareListener);
        mDescriptionView = (BackEventEditText) findViewById(R.id.description_edit);
        // The watcher is removed before setText, so writing the stored name does not count as a
        // user edit.
        if (mMyWorkName != null && !mMyWorkName.isEmpty()) {
            if (mDescriptionViewWatcher != null) {
                mDescriptionView.removeTextChangedListener(mDescriptionViewWatcher);
                mDescriptionViewWatcher = null;
            }
            mDescriptionView.setText(mMyWorkName);
        }

        if (mDescriptionViewWatcher == null) {
            mDescriptionViewWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Any edit enables the draft button and keeps the text in the static
                // sEditingString for restore.
                public void afterTextChanged(Editable s) {
                    mMyworkView.setEnabled(true);
                    SharePageFragment.sEditingString = s.toString();
                }
            };
            mDescriptionView.addTextChangedListener(mDescriptionViewWatcher);
        }

        if (mEditTextImeBackListener == null) {
            mEditTextImeBackListener = new EditTextImeBackListener() {

                public void onImeBack(BackEventEditText ctrl, String text) {
                    Log.d("VideoShowActivity", "onImeBack");
                    // No re-layout when the preview root is not in this layout.
                    if (((View) findViewById(R.id.asus_micromovie_preview)) == null) {
                        return;
                    }
                    mShareHandler.removeMessages(100);
                    mShareHandler.sendEmptyMessageDelayed(100, 300);
                }
            };
            mDescriptionView.setOnEditTextImeBackListener(mEditTextImeBackListener);
        }
        // MyWork button
        resetMyWorkState();

    }

    /**
     * The last position shares through the system chooser; other apps may first show a one-time
     * notice, and each path encodes first when no file exists.
     */
    private void shareAction(int position) {
        ShareAppAdapter shareAppAdapter = (ShareAppAdapter) mShareAppListView.getAdapter();
        int count = shareAppAdapter.getItemCount();
        if (position == count - 1) {
            // No file yet: encode first, and onSaved opens the chooser.
            if (mShareSourceUri == null) {
                String infoName = "share-via";
                String pkgName = "share-via";
                saveMicroMovie(infoName, pkgName);
            } else {
                startShareViaIntent();
            }
        } else {
            // Except for "Share via" (the last one), there are other apps
            ResolveInfo item = shareAppAdapter.getItem(position);
            Boolean doShow = checkIfShowNoticeDialog();
            if (doShow) {
                showNoticeDialog(item.activityInfo.name,
                        item.activityInfo.packageName);
            } else {
                if (mShareSourceUri == null) {
                    saveMicroMovie(item.activityInfo.name,
                            item.activityInfo.packageName);
                } else {
                    shareIntent(item.activityInfo.name,
                            item.activityInfo.packageName);
                }
            }
        }

    }


    private void saveMicroMovie(String infoName, String pkgName) {
        // Only when no file exists: stores the target, then encodes; onSaved finishes the share.
        if (mShareSourceUri == null) {
            MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ",
                    "saveMicroMovie (L:4030): infoName = " + infoName + ", pkgName = " + pkgName, null);
            mShareInfoName = infoName;
            mSharePkgName = pkgName;
            saveActionClicked();
        }
    }

    private void resetMyWorkState() {
        // The draft button is enabled only when the state differs from the last save, or when a
        // title edit is pending.
        if (mInDraftSha1.equals(mOutDraftSha1)) {
            mMyworkView.setEnabled(false);
        } else {
            mMyworkView.setEnabled(true);
        }

        if (!SharePageFragment.sEditingString.isEmpty()) {
            mDescriptionView.setText(SharePageFragment.sEditingString);
            mMyworkView.setEnabled(true);
        }
    }

    /**
     * Converts the file path to a content URI through SharePageFragment and opens a chooser; a
     * missing activity is only logged.
     */
    private void startShareViaIntent() {
        File Video = new File(mShareSourceUri.getPath());
        Uri videoContentUri = SharePageFragment.getVideoContentUri(this, Video);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, videoContentUri);
        Intent chooser = Intent.createChooser(intent,
                getString(R.string.share));
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True until the user agrees once in showNoticeDialog.
     */
    private boolean checkIfShowNoticeDialog() {
        mSharePagePrefs = getSharedPreferences(
                "completeandshare-shareprefs", Context.MODE_PRIVATE);
        return mSharePagePrefs
                .getBoolean(
                        "share-ok-completeandshare",
                        true);
    }

    /**
     * Stores the target, then on agree either encodes or shares, and records that the notice was
     * accepted.
     */
    private void showNoticeDialog(final String infoName,
                                  final String pkgName) {
        mShareInfoName = infoName;
        mSharePkgName = pkgName;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.MicroFilmDialog);
        View view = View.inflate(this, R.layout.asus_share_notice, null);
        TextView see_more = (TextView) view.findViewById(R.id.see_more);
        // The link has an empty href, so it is only styled; the click listener opens the about
        // screen.
        see_more.setText(Html.fromHtml("<a href=>"
                + getString(R.string.about_see_more) + "</a>"));
        see_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent mIntent = new Intent();
                mIntent.setClass(getApplicationContext(),
                        AboutActivity.class);
                startActivity(mIntent);
            }
        });
        view.setPadding(30, 30, 30, 30);
        builder.setTitle(getString(R.string.important));
        builder.setView(view);
        builder.setPositiveButton(R.string.reply_choice_i_agree,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (mShareSourceUri == null) {
                            saveMicroMovie(infoName, pkgName);
                        } else {
                            shareIntent(infoName, pkgName);
                        }

                        mSharePagePrefs
                                .edit()
                                .putBoolean(
                                        "share-ok-completeandshare",
                                        false).commit();
                        dialog.dismiss();
                    }
                });
        mNoticeDialog = builder.create();
        mNoticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        mNoticeDialog.show();

    }

    /**
     * When data saver restricts a metered network, Facebook and YouTube targets show a notice
     * instead; otherwise each target is shared its own way.
     */
    public void shareIntent(String infoName, String pkgName) {
        boolean noticeDialog = checkIfShowDataSaverNoticeDialog();
        // For example a metered network with background data restricted and a YouTube package
        // shows the notice and shares nothing.
        if (noticeDialog && (pkgName.contains("facebook.katana") || pkgName.contains("android.youtube"))) {
            showDataSaverNoticeDialog();
        } else {
            File Video = new File(mShareSourceUri.getPath());
            Uri videoContentUri = SharePageFragment.getVideoContentUri(this, Video);
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Share", infoName, null);
            if (pkgName.contains("facebook.katana")) {
                Facebook facebook = new Facebook(this, getString(R.string.facebook_app_id));
                String applicationName = getResources().getString(R.string.micromovie_title);
                // The path passed is the file URI string, not the content URI.
                String filepath = mShareSourceUri.toString();
                String source = null;
                String caption = getString(R.string.share_via_minimovie_tag);
                String description = getDescription();
                try {
                    facebook.postVideo(applicationName, filepath, source, caption, description,
                            new VideoPostListener() {
                                @Override
                                public void onPostVideo(String string, String message, String mVideoUrl) {
                                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Facebook Post", "Publish", null);
                                }

                                @Override
                                public void onLoginSuccess(int source) {

                                }

                                @Override
                                public void onLoginFail(int source, int result, String message) {

                                }
                            });
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (pkgName.contains("facebook.orca")) {
                if (videoContentUri != null) {
                    shareMessenger(videoContentUri.toString());
                }
            } else if (pkgName.contains("android.youtube")) {
                uploadVideoToYouTube();
            } else {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, videoContentUri);
                ComponentName comp = new ComponentName(pkgName, infoName);
                intent.setComponent(comp);

                // The launch is posted to run on a later turn of the main loop; a missing activity
                // is only logged.
                new Handler().post(new Runnable() {

                    public void run() {
                        try {
                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private boolean checkIfShowDataSaverNoticeDialog() {
        int version = Build.VERSION.SDK_INT;
        // API 24 and later only; older versions always return false.
        if (version >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.isActiveNetworkMetered() && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                return true;
            }
        }
        return false;
    }

    private void showDataSaverNoticeDialog() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored true while the dialog may be shown and set false by either button, so
        // checkIfShowNotice can show it again if the activity ended first.
        sp.edit().putBoolean("showDataSaverNotice", true).commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);
        builder.setTitle(R.string.notice_data_saver_title);
        builder.setMessage(Html.fromHtml(getString(R.string.notice_data_saver_content)));
        builder.setPositiveButton(R.string.notice_data_saver_go_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sp.edit().putBoolean("showDataSaverNotice", false).commit();

                startDataSaverSettingActivity();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sp.edit().putBoolean("showDataSaverNotice", false).commit();
            }
        });
        mDataSaverNoticeDialog = builder.create();
        mDataSaverNoticeDialog.show();
    }

    private void startDataSaverSettingActivity() {
        // Opens the data-saver exception settings for this app's package.
        Intent intent = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS");
        intent.setData(Uri.parse("package:com.teltario.microfilm"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same metadata as continuePreview; request code 1.
     */
    private void shareMessenger(String source){
        Uri sourceUri = Uri.parse(source);
        String shareLinkText = "{ \"video\" : \"MiniMovie\" }";
        ShareToMessengerParams params = ShareToMessengerParams.newBuilder(sourceUri,
                "video/mp4")
                .setMetaData(shareLinkText).build();
        MessengerUtils.shareToMessenger(this, 1, params);
    }

    /**
     * Checks network, then on API 23+ the contacts permission, then Play Services and the account,
     * and finally starts UploadService with the content URI and title.
     */
    private void uploadVideoToYouTube() {
        try {
            Log.d("VideoShowActivity", "uploadVideoToYouTube()");
            if (!ContentManagerUtils.isConnected(this)) {
                Toast.makeText(this, R.string.youtube_video_no_network_connection, Toast.LENGTH_LONG).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!PermissionCheck.ShowAllRequestPermissions(this)) {
                        if (!PermissionCheck.HasContactPermission(this)) {
                            Log.e("VideoShowActivity", "contacts permission is deny");
                            PermissionCheck.ShowContactRequestPermissions(this);
                            // The flag lets the permission result retry this share.
                            isSecondRequestContactPermission = true;
                            return;
                        } else {
                            Log.d("VideoShowActivity", "contacts permission is allow");
                        }
                    }
                }
                if (checkGooglePlayServicesAvailable()) {
                    if (mCredential == null) {
                        mCredential = GoogleAccountCredential.usingOAuth2(
                                this, Arrays.asList(YouTubeConstants.SCOPES));
                        //backoff: a wait interval, in milliseconds, bewteen blocked request, for choose correct wait intertval between attempts to query/update GAPI if it's busy.
                        mCredential.setBackOff(new ExponentialBackOff());
                    }
                    // The account name is reloaded before use.
                    loadAccount();
                    mCredential.setSelectedAccountName(mChosenAccountName);
                    if (mCredential.getSelectedAccountName() == null) {
                        Log.e("VideoShowActivity", "credential.getSelectedAccountName() is null, return");
                        chooseAccount();
                    } else {
                        final File mediaFile = new File(mShareSourceUri.getPath());
                        Uri uri = SharePageFragment.getVideoContentUri(VideoShowActivity.this, mediaFile);
                        Intent intent = new Intent(this, UploadService.class);
                        intent.setData(uri);
                        intent.putExtra("accountName", mChosenAccountName);
                        // With an empty description, the current date in the default format
                        // becomes the title.
                        String defaultTitle = DateFormat.getDateInstance().format(new Date());
                        String latestDescription = null;

                        try
                        {
                            latestDescription = getDescription();
                        }
                        catch (Exception ee)
                        {
                            ee.printStackTrace();
                        }

                        if (latestDescription == null || latestDescription.isEmpty()) {
                            latestDescription = defaultTitle;
                        }

                        intent.putExtra("upload_title_key", latestDescription);
                        intent.putExtra("upload_mode_key", getMode());
                        intent.putExtra("upload_theme_en_key", mShareThemeEn);
                        this.startService(intent);
                        Toast.makeText(this, R.string.upload_toast, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Check if the device's Google Play Services is available.
     */
    private boolean checkGooglePlayServicesAvailable()
    {
        // Returns false only for a user-recoverable error, after showing its dialog.
        Log.d("VideoShowActivity", "checkGooglePlayServicesAvailable()");
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    /**
     * Shows the Google Play Services error dialog for the given status code.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(
        final int connectionStatusCode)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built only while the activity is alive; its result returns under
                // code 22.
                if (!( isFinishing() || isDestroyed())){
                    try {
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
                                VideoShowActivity.this, 22);
                        dialog.show();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Makes sure a credential exists and asks the user to pick an account
     * if none is selected yet.
     */
    private void haveGooglePlayServices(){
        Log.d("VideoShowActivity", "haveGooglePlayServices()");
        if (mCredential == null) {
            mCredential = GoogleAccountCredential.usingOAuth2(
                    this, Arrays.asList(YouTubeConstants.SCOPES));
            //backoff: a wait interval, in milliseconds, bewteen blocked request, for choose correct wait intertval between attempts to query/update GAPI if it's busy.
            mCredential.setBackOff(new ExponentialBackOff());
        }
        // With no account selected, the picker opens.
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    private void chooseAccount() {
        // Skipped once finishing or destroyed.
        if (!(isFinishing() || isDestroyed())) {
            // 20: account picker request code
            startActivityForResult(mCredential.newChooseAccountIntent(), 20);
        }
    }

    /**
     * load accountName from preference
    */
    private void loadAccount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mChosenAccountName = sp.getString("accountName", null);
    }

    /**
     * save accountName to preference
     */
    private void saveAccount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("accountName", mChosenAccountName).apply();
    }

    private void checkIfShowNotice()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Pending share target and notice flags come from default SharedPreferences; the share
        // fields are overwritten with the stored values.
        boolean showNotice = sp.getBoolean("showNotice", false);
        mShareInfoName = sp.getString("shareInfoName", "");
        mSharePkgName = sp.getString("sharePkgName", "");

        boolean showDataSaverWarningNotice = sp.getBoolean("showDataSaverNotice", false);

        // A pending share notice wins over the data-saver notice.
        if (showNotice && !mShareInfoName.isEmpty() && !mSharePkgName.isEmpty()) {
            boolean checkIfShow = checkIfShowNoticeDialog();
            if(checkIfShow){
                showNoticeDialog(mShareInfoName, mSharePkgName);
            }
        }else if(showDataSaverWarningNotice) {
            boolean checkIfShow = checkIfShowDataSaverNoticeDialog();
            if(checkIfShow){
                showDataSaverNoticeDialog();
            }
        }
    }

    // type: 0 = preview, 1 = share, 2 = my draft
    private ActionBar setupActionBar(int type) {
        // Each type sets the page flags, title and Up button; invalidateOptionsMenu then rebuilds
        // the menu for the new page. Without an action bar nothing changes, flags included.
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            if (type == 0) {
                mIsInSharePage = false;
                mIsInMyWorkPage = false;
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(getText(R.string.preview));
                // remove share panel
                findViewById(R.id.asus_video_show_share_panel_root).setVisibility(View.GONE);
                findViewById(R.id.asus_video_show_draft_panel_root).setVisibility(View.GONE);
                if (MultiWindowUtils.calculateMultiWindowRatio(this) != 2) {
                    // show frame
                    findViewById(R.id.asus_micromovie_frame_panel).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.asus_micromovie_frame_panel).setVisibility(View.GONE);
                }
            } else if (type == 1) {
                mIsInSharePage = true;
                mIsInMyWorkPage = false;
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getText(R.string.share));
            } else if (type == 2) {
                mIsInMyWorkPage = true;
                mIsInSharePage = false;
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getText(R.string.mydraft_title));
                // The draft page's views are filled each time it is shown.
                setupMyWorkDetailPage();
            }
            invalidateOptionsMenu();
        }
        return actionBar;
    }

    /**
     * Binds the draft page views, enables its buttons only when a template is applied, loads the
     * row and theme details, and rebuilds any rename or delete dialog open before recreation.
     */
    private void setupMyWorkDetailPage() {
        mMyWorkEditButton = (RelativeLayout) findViewById(R.id.edit_button);
        mMyWorkShareButton = (RelativeLayout) findViewById(R.id.share_button);
        mMyWorkDeleteButton = (RelativeLayout) findViewById(R.id.delete_button);

        mMyWorkEditTitleBtn = (ImageView) findViewById(R.id.mywork_edit_icon);

        mMyWorkTitleTextView = (TextView) findViewById(R.id.mywork_title);
        mMyWorkTitleTextView.setSelected(true);
        mMyWorkDateTextView = (TextView) findViewById(R.id.mywork_date);
        mMyWorkDateTextView.setSelected(true);
        mMyWorkThumbnailView = (ImageView) findViewById(R.id.theme_thumbnail);
        mMyWorkThumbnailView.setImageResource(R.drawable.asus_micromovie_theme_theme);

        mMyWorkThemeTextView = (TextView) findViewById(R.id.mywork_theme);
        mMyWorkThemeTextView.setSelected(true);

        // Ripple backgrounds are used on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMyWorkEditButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
            mMyWorkShareButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
            mMyWorkDeleteButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
        } else {
            mMyWorkEditButton.setBackgroundResource(R.drawable.my_work_round_button);
            mMyWorkShareButton.setBackgroundResource(R.drawable.my_work_round_button);
            mMyWorkDeleteButton.setBackgroundResource(R.drawable.my_work_round_button);
        }

        if (mScript == null) {
            setButtonEnabled(false);
        } else {
            setButtonEnabled(true);
        }

        setupMyWorkListener();
        loadMyWorkDetailDataFromDb();
        setThemeDetail();

        if (mMyWorkEditTextString != null) {
            buildRenameDialog(mMyWorkEditTextString);
        }

        if (mIsMyWorkDelete) {
            buildDeleteDialog();
        }
    }

    private void loadMyWorkDetailDataFromDb() {
        ContentDB contentDB = new ContentDB(getApplicationContext());
        SQLiteDatabase db = contentDB.getWritableDatabase();
        // The int project ID is concatenated into the query; -1 matches no row.
        String selectQuery = "SELECT * FROM myrecommend WHERE id = " + mProjectID;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Without a row, the title and date keep their old values.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            mMyWorkTitle = cursor.getString(cursor.getColumnIndex("title"));
            mMyWorkDate = cursor.getLong(cursor.getColumnIndex("lmdfytime"));
        }

        cursor.close();
        db.close();
        contentDB.close();

        if(null != mMyWorkTitle) {
            mMyWorkTitleTextView.setText(mMyWorkTitle);
        }

        // A zero date formats as the epoch.
        mMyWorkDateTextView.setText(mMyWorkDateFormat.format(mMyWorkDate));
    }

    private void setupMyWorkListener() {
        mMyWorkEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button sets the shared flag so a second tap is ignored.
                if (!isMyWorkDetailBePressed) {
                    isMyWorkDetailBePressed = true;
                    mActionBar = setupActionBar(0);
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft",
                            "Load Videoshow Draft", null);
                }
            }
        });

        mMyWorkShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMyWorkDetailBePressed) {
                    isMyWorkDetailBePressed = true;
                    showSharePage(true);
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft",
                            "Share Videoshow Draft", null);
                }
            }
        });
        mMyWorkDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMyWorkDetailBePressed) {
                    isMyWorkDetailBePressed = true;
                    buildDeleteDialog();
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "My Draft",
                            "Delete Videoshow Draft", null);
                }
            }
        });

        mMyWorkEditTitleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMyWorkDetailBePressed) {
                    isMyWorkDetailBePressed = true;
                    if (mIsMyWorkEdit == false) {
                        mIsMyWorkEdit = true;
                        buildRenameDialog(null);
                    }
                }
            }
        });
    }


    /**
     * Done writes the title to the row and views; both buttons clear the pending rename state.
     */
    private void buildRenameDialog(String textFromOuter) {
        mMyWorkEditText = new EditText(this);
        mMyWorkEditText.setSingleLine(true);
        AlertDialog.Builder mRenameBuilder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);

        // Use the pending text if one was passed in, otherwise start from the stored title.
        if (null != textFromOuter ) {
            // The pending text is used in preference to the stored title.
            mMyWorkEditText.setText(textFromOuter);
        } else {
            mMyWorkEditText.setText(mMyWorkTitle);
        }
        mRenameBuilder.setView(mMyWorkEditText);
        mMyWorkEditText.setPadding(30, 30, 30, 30);
        mRenameBuilder.setTitle(getResources().getString(R.string.rename));
        mRenameBuilder.setCancelable(false);
        mRenameBuilder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String myWorkTitle = mMyWorkEditText.getText().toString();
                ContentValues updateValues = new ContentValues();
                ContentDB contentDB = new ContentDB(getApplicationContext());
                SQLiteDatabase db = contentDB.getWritableDatabase();
                mMyWorkTitleTextView.setText(myWorkTitle);
                setMyWorkName(myWorkTitle);
                mMyWorkTitle = myWorkTitle;
                String selectQuery = "SELECT * FROM myrecommend WHERE id = " + mProjectID;
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    updateValues.put("title", myWorkTitle);
                    // Updates by the found row's first column value.
                    db.update("myrecommend", updateValues, "id = " + cursor.getString(0), null);
                }

                // Clearing both lets onConfigurationChanged and setupMyWorkDetailPage know no
                // rename is pending.
                mMyWorkEditText = null;
                mMyWorkEditTextString = null;
                cursor.close();
                db.close();
                contentDB.close();

                mIsMyWorkEdit = false;
                isMyWorkDetailBePressed = false;
            }
        });
        mRenameBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMyWorkEditText = null;
                mMyWorkEditTextString = null;
                mIsMyWorkEdit = false;
                isMyWorkDetailBePressed = false;
            }
        });
        mMyWorkRenameDialog = mRenameBuilder.create();
        mMyWorkRenameDialog.show();
    }

    private void buildDeleteDialog() {
        // Set so the dialog is rebuilt after recreation.
        mIsMyWorkDelete = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);
        TextView tv = new TextView(this);
        tv.setText(getResources().getString(R.string.delete_this_item));
        tv.setPadding(30, 30, 30, 30);
        builder.setMessage(tv.getText()).setTitle(getResources().getString(R.string.delete_mywork));
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.delete_mywork), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsMyWorkDelete = false;
                removeDataFromDb(mProjectID);
                // onBackPressed then runs its usual fingerprint check.
                onBackPressed();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsMyWorkDelete = false;
                isMyWorkDetailBePressed = false;
            }
        });
        // Back also resets the flags; returning false lets the dialog handle back normally.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mIsMyWorkDelete = false;
                    isMyWorkDetailBePressed = false;
                }
                return false;
            }
        });
        mMyWorkDeleteDialog = builder.create();
        mMyWorkDeleteDialog.show();
    }

    private void removeDataFromDb(int id) {
        Log.e("VideoShowActivity", "removeDataFromDb ID: " + id);
        // Only when external storage is mounted.
        if (storageStateCheck()) {
            String path = getExternalFilesDir(null).toString();
            ContentDB contentDB = new ContentDB(getApplicationContext());
            SQLiteDatabase db = contentDB.getWritableDatabase();
            // Deletes the row; in the draft folder only describe.json is removed.
            db.delete("myrecommend", "id = " + id, null);
            try {
                File delMWFile = new File(path + "/Recommend/" + id + "/", "describe.json");
                Log.e("VideoShowActivity", "removeDataFromDb File: " + delMWFile.toString());
                if (delMWFile.exists()) {
                    delMWFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
            contentDB.close();
        }
    }

    private boolean storageStateCheck() {
        boolean storageState = false;
        try {
            // True when storage is mounted and the app's external folder is available; errors give
            // false.
            if (!Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED) || (getExternalFilesDir(null) == null)) {
                Log.e("VideoShowActivity", "External Storage get failed, State:" + Environment.getExternalStorageState());
            } else {
                storageState = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storageState;
    }

    /**
     * Expects the draft page buttons to be bound.
     */
    public void setButtonEnabled (boolean setEnabled) {
        mMyWorkEditButton.setEnabled(setEnabled);
        mMyWorkShareButton.setEnabled(setEnabled);
        mMyWorkDeleteButton.setEnabled(setEnabled);
    }

    private void setThemeDetail() {
        if (mScript != null) {

            mMyWorkThemeTextView.setText(mScript.getThemeName(false));

            // Resource icon first, then the theme's drawable, else a downloaded thumbnail whose
            // name matches the theme.
            if (mScript.getThemeIcon().IsResources) {
                if (mMyWorkThumbnailView != null) {
                    mMyWorkThumbnailView.setImageDrawable(getResources().getDrawable(mScript.getThemeIcon().ThumbNailResources));
                }

            } else {
                if (mScript.getThemeImage(this) == null) {
                    final String ASSET_TYPE_THEME = "VideoShow";
                    ArrayList<DownloadedInfo> listDownloadedInfo = new  ArrayList<DownloadedInfo>();
                    // Each entry's thumbnail is decoded at the detail size; the first name match
                    // is shown.
                    listDownloadedInfo = DownloadUtils.queryDownloadList(this, ASSET_TYPE_THEME, null);

                    for (DownloadedInfo downloadInfo : listDownloadedInfo) {
                        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(downloadInfo.getThumbnailPath(),
                                getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_theme_thumbnail_width),
                                getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_theme_thumbnail_height));
                        if (mMyWorkThumbnailView != null && mScript.getThemeName(true).equals(downloadInfo.getDefaultName())) {
                            mMyWorkThumbnailView.setImageBitmap(bitmap);
                            return ;
                        }
                    }
                } else {
                    if (mMyWorkThumbnailView != null) {
                        mMyWorkThumbnailView.setImageDrawable(mScript.getThemeImage(this));
                    }

                }

            }
        }
    }

    public ArrayList<VideoShow.UserVideoInfo> getUserVideoInfo() {
        return mUserVideoInfo;
    }

    public Bitmap getDraftThumbnail() {
        return mDraftThumbnail;
    }

    /**
     * Grabs a frame from the middle of the first video's trim range on a worker, scales it to the
     * application's maximum edge and stores it.
     */
    public Thread createDraftThumbnail() {
        if (mDraftThumbnailTask != null && mDraftThumbnailTask.isAlive()) {
            return mDraftThumbnailTask;
        }
        mDraftThumbnailTask = new Thread() {
            @Override
            public void run() {
                MediaMetadataRetriever retr = null;
                try {
                    retr = new MediaMetadataRetriever();
                    retr.setDataSource(mUserVideoInfo.get(0).path);
                    // For example a trim from 2000 to 8000 ms gives 10000 * 500 = 5,000,000
                    // microseconds, the midpoint.
                    long time = (mUserVideoInfo.get(0).trimStartTimeMs + mUserVideoInfo.get(0).trimEndTimeMs) * 500L; //500 = 1000 (ms to us) / 2 (Center)
                    // With no trim both times are 0, so 10 seconds is used.
                    if (time == 0) {
                        time = 10000000; //10 s (Normal Case)
                    }
                    // OPTION_NEXT_SYNC takes the next sync frame at or after that time.
                    Bitmap bitmap = retr.getFrameAtTime(time, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                    if (bitmap != null) {
                        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                        int maxSideLength = ((MicroFilmImpl)getApplication()).ImagemaxEdge;
                        // For example 1920 by 1080 with a 1024 maximum gives scale 0.533 and a
                        // 1024 by 576 result.
                        if (longSide > maxSideLength) {
                            float scale = (float) maxSideLength / (float)longSide; //take lower resolution for scale factor
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        mDraftThumbnail = bitmap;
                    }
                } catch (Exception ex) {
                    Log.w("VideoShowActivity", "createDraftThumbnail() Error: ", ex);
                }
                // Runs even after a failure, since the retriever was created first.
                try {
                    retr.release();
                } catch (IOException e) {
                    Log.w("VideoShowActivity", "createDraftThumbnail() release: ", e);
                }
            }
        };
        mDraftThumbnailTask.start();
        return mDraftThumbnailTask;
    }


    /**
     * Handles messages 2, 3, 4, 6 and 7 from the grid adapter and the surface view.
     */
    private class UpdateListener implements MicroMovieListener {
        @Override
        public void doUpdate(int msg) {
            switch (msg){
                case 4: // UPDATE_THEME
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2600): UPDATE_THEME", null);
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2601): UPDATE_THEME switchTheme()", null);
                    // A template tap rebuilds the preview for the new selection.
                    switchTheme();
                    break;
                case 6: // PAUSE
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2605): PAUSE", null);
                    if (isPlaying) {
                        mControlPanel.ControlPause(true);
                    }
                    break;
                case 3: // FINISH_PLAY
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2593): FINISH_PLAY", null);
                    // Playback ended: the panel resets, the seek bar locks and isPlaying clears.
                    mControlPanel.finishPlay();
                    mControlPanel.setSeekBarEnable(false);
                    mPreviewPlayBtn.setEnabled(true);
                    isPlaying = false;
                    break;
                case 2: // FINISH_CHANGESURFACE
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2517): FINISH_CHANGESURFACE", null);
                    // Whether an encode is running is read before posting to the UI thread.
                    final boolean isEncoding = (mEncodeTask == null || mEncodeTask.getStatus() ==  AsyncTask.Status.FINISHED) ? false : true;
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // Before the first trim, only the ratio-2 layout opens the trimmer
                            // here.
                            if(mIsFirstTrimDone) {
                                // Set just before the test, so outside a layout change the
                                // template is always rebuilt unless encoding; the else branch runs
                                // only during a layout change.
                                mIsNeedPlay = true;
                                if (mIsNeedPlay && !mIsConfigChange) {
                                    mIsNeedPlay = false;
                                    if (!isEncoding) {
                                        mMicroView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "run (L:2544): FINISH_CHANGESURFACE-1 switchTheme()", null);
                                                switchTheme();
                                            }
                                        }, 10L);
                                    }
                                } else if (mIsConfigChange) {
                                    // The layout change is over; the "preparing" dialog closes.
                                    mIsConfigChange = false;

                                    if (mRotateProgressDialog!= null && mRotateProgressDialog.isShowing()) {
                                        mRotateProgressDialog.dismiss();
                                        mRotateProgressDialog = null;
                                    }

                                    // A rebuild pending during a layout change first destroys the
                                    // user subtitle GL objects, since their renderer is being
                                    // replaced.
                                    if(mIsNeedPlay) {
                                        mIsNeedPlay = false;
                                        mScriptSelectID = -1; // re-render
                                        if(!isEncoding) {
                                            if (mScript != null) {
                                                MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "run (L:2688): destroyScriptUserAdvSubtitle ALL",null);
                                                SparseArray<SubTitle> subArray = mScript.getUserSubTitle();
                                                for (int i=0; i< subArray.size(); i++) {
                                                    destroyScriptUserAdvSubtitle(subArray.valueAt(i));
                                                }
                                            }
                                            mMicroView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "run (L:2573): FINISH_CHANGESURFACE-2 switchTheme()", null);
                                                    switchTheme();
                                                }
                                            }, 10L);

                                        }
                                    } else {
                                        // Otherwise resumes if resetActivityView paused it, or
                                        // redraws the current frame.
                                        if (!mMicroView.mIsPlayFin && !mFileLost) {
                                            if(mIsConfigChangePause){
                                                MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "run (L:2579): ControlResume(true)", null);
                                                mControlPanel.ControlResume(true);
                                            } else {
                                                mControlPanel.drawScreenByTime(-1);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // split screen at 50%
                                if(MultiWindowUtils.calculateMultiWindowRatio(VideoShowActivity.this) == 2) {
                                    // Trimmer opened without a transition; the adapter selects the
                                    // script's template.
                                    mIsInTrimActivity = true;
                                    Intent intent = new Intent(VideoShowActivity.this,  TrimActivity.class);
                                    intent.putExtra("Trim_Video_Path", mUserInputVideoPath.get(0));

                                    startActivityForResult(intent, 1);
                                    overridePendingTransition(0, 0);

                                    Script local_script = mScriptManager.getScript(mScriptSelectID);
                                    VideoShow script  = ((VideoScript)local_script).getVideoTemplate();
                                    mVideoAdapter.setSelectedID(script.getVideoThemeId());
                                }
                            }
                        }
                    });
                    break;

                case 7: // UPDATE_ADAPTER
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2611): UPDATE_ADAPTER", null);
                    mVideoAdapter.notifyDataSetChanged();
                    // Before the first trim, the second such message opens the trimmer on the
                    // first input.
                    if(!mIsInTrimActivity && !mIsFirstTrimDone && mUserInputVideoPath.size() > 0) {
                        mUpdateAdapterCount++;
                        if(mUpdateAdapterCount >= 2){
                            mIsInTrimActivity = true;
                            Intent intent = new Intent(VideoShowActivity.this,  TrimActivity.class);
                            intent.putExtra("Trim_Video_Path", mUserInputVideoPath.get(0));

                            startActivityForResult(intent, 1);
                            overridePendingTransition(0, 0);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs generateMovie off the UI thread; the Encoder reports progress through its callback.
     */
    private class EncodeTask extends AsyncTask<Long, Long, Void> {

        private Encoder mEncoder;
        private String mPath;
        private long mStart, mEnd;
        private int mLastPercentage;
        private ProgressDialog mProgressDialog;
        private boolean mIsNonMusic;

        EncodeTask(Encoder encoder, String path, ProgressDialog progressDialog) {
            mEncoder = encoder;
            mPath = path;
            mProgressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before the background work starts.
            final String ModeThemeName = getModeThemeName();
            mIsNonMusic = getNoneMusic(ModeThemeName);
        }

        @Override
        protected Void doInBackground(Long... params) {
            mEncoder.setListener(new Encoder.CallBack() {
                @Override
                public void updateProgress(long time) {
                    // Encoder times are in ms; times 1000 matches mStart and mEnd in microseconds.
                    publishProgress(time * 1000);
                }
            });
            if (params != null && params.length >= 2) {
                mStart = params[0];
                mEnd = params[1];
            }
            // Runs until the encode ends; results arrive through mSaveCallback.
            mEncoder.generateMovie(mPath, mStart, mEnd, mSaveCallback);

            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (mProgressDialog != null) {
                // For example 7,500,000 of 15,000,000 microseconds gives 50.
                int p = (int) ((values[0] - mStart) * 100 / (mEnd - mStart));
                // Logs each new 10 percent step once.
                if (p % 10 == 0 && p !=  mLastPercentage) {
                    mLastPercentage =  p;
                    MicroFilmImpl.debugLog('d', "VideoShowActivity EncodeTask", "(debugEncode) ", "onProgressUpdate:(L:2195) percentage = " + p, null);
                }

                // Without music, progress maps directly and never goes backwards.
                if (mIsNonMusic) {
                    mProgressDialog.setProgress(Math.max(mProgressDialog.getProgress(), p));
                } else {
                    // With music, encoder progress maps into 77 to 100: p=50 gives 50 * 0.23 + 77
                    // = 88.5, cut to 88; p=0 stays 0; p=100 gives 100.
                    p = (int)(p * 0.23000002f + (p > 0 ? 77f : 0f));
                    mProgressDialog.setProgress(p < mProgressDialog.getProgress() ? mProgressDialog.getProgress() : p);
                }

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closes the dialog passed in; onSaveDone also dismisses the field's dialog.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

        }
    }

    /**
     * Encoder callbacks; each posts its UI work through runOnUiThread.
     */
    public class SaveCallback implements EncodeAndMux.ISaveCallback {
        @Override
        public void onSaveDone(String saveUri) {
            MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "onSaveDone (L:431): saveUri = " + saveUri, null);
            // MediaStore insert and scan happen on the calling thread.
            exportToGallery(saveUri);
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "onSaveDone run:(L:446) reSwitchTheme(-1)", null);
                    // Builds a new preview player in place of the one dropped for encoding.
                    reSwitchTheme(-1);

                    mEncoder = null;
                    mIsSaving = false;
                    mIsThisActivitySaving = false;
                    if (mSaveProgressDialog != null && mSaveProgressDialog.isShowing()) {
                        mSaveProgressDialog.dismiss();
                        mSaveProgressDialog = null;
                    }
                    String mTheme = "VideoShow-"+mScript.getThemeName(true)+"-"+mScript.getThemeId();
                    if(mFBPicking) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Create movie_success", mTheme, null);
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Pick Photo_success", String.valueOf(((MicroFilmImpl)getApplication()).getPath().size()), null);
                    }
                    else{
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Create movie_success", mTheme, null);
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Pick Video_success", String.valueOf(mUserVideoInfo.size()), null);
                    }

                    continuePreview("file://"+saveUri);
                }
            });
        }

        @Override
        public void onException() {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    Log.e("VideoShowActivity", "showEncodeExceptionDialog");
                    String mTheme = "VideoShow-"+mScript.getThemeName(true)+"-"+mScript.getThemeId();
                    if(mFBPicking) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Create movie_fail", mTheme, null);
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Pick Photo_fail", String.valueOf(((MicroFilmImpl)getApplication()).getPath().size()), null);
                    }
                    else{
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Create movie_fail", mTheme, null);
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Pick Video_fail", String.valueOf(mUserVideoInfo.size()), null);
                    }

                    // OK in this dialog leads to resumeFromSave.
                    showEncodeExceptionDialog();
                }
            });
        }

        @Override
        public void onDDSSave() {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){

                    // Pauses preview before offering to restart the save.
                    mControlPanel.ControlPause(true);
                    showRestartSaveDialog();

                }
            });
        }

        @Override
        public void onInterrupted() {
            Log.w("VideoShowActivity", "SaveCallback onInterrupted");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String mTheme = "VideoShow-" + mScript.getThemeName(true) + "-" + mScript.getThemeId();
                    if(mFBPicking) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Create movie_cancel", mTheme, null);
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Pick Photo_cancel", String.valueOf(((MicroFilmImpl)getApplication()).getPath().size()), null);
                    }
                    else{
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Create movie_cancel", mTheme, null);
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Pick Video_cancel", String.valueOf(mUserVideoInfo.size()), null);
                    }
                    // Cancel ends the same way as a failed save.
                    resumeFromSave();
                }
            });
        }
    }
}
