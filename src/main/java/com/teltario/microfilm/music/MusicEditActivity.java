/*
 * Lets the user pick a clip of a music track: the audio is drawn as a waveform, start and end
 * markers are dragged with one or two fingers, the clip is previewed through a MediaPlayer with
 * fades, and the chosen path, start and end times go back to the caller. Five parallel string
 * lists hold up to two recent tracks for the spinner, with the selected track moved to index 0,
 * and are saved per theme in shared preferences. Loading runs on the main handler: a spinner
 * selection posts mloadFromFile, then finishOpeningSoundFile places the markers and calls onPlay.
 * Smart match computes a new start on a worker thread, then animates the markers before playing
 * again.
 */
package com.teltario.microfilm.music;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.soundfile.CheapSoundFile;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.TimeFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the MusicEdit Activity
 */
public class MusicEditActivity extends Activity implements
        WaveformMultiTouchView.WaveformMultiTouchListener,
        WaveformView.WaveformListener {
    private String TAG = "MusicEditActivity";
    private Bundle mBundle;
    private String mFilename;
    /**
     * Screen density, passed to the waveform view so its bar heights scale with the display.
     */
    private float mDensity;
    /**
     * Length of the loaded waveform in pixels; the upper bound for both markers and 0 until a file
     * has been opened.
     */
    private int mMaxPos;
    /**
     * Start marker position in waveform pixels; converted to and from milliseconds through the
     * waveform view's zoom level.
     */
    private int mStartPos;
    /**
     * End marker position in waveform pixels, kept at most mMaxPos by the marker traps.
     */
    private int mEndPos;
    /**
     * X of the first finger when the current drag began; moves measure their delta from it.
     */
    private float mTouchStart;
    /**
     * X of the second finger when a two-finger gesture began.
     */
    private float mTouchStartMulti;
    /**
     * End position when the current gesture began; each move adds its delta to this rather than to
     * the live value, so rounding does not build up.
     */
    private int mTouchInitialEndPos;
    private int mTouchInitialStartPos;
    /**
     * True while two fingers are down; single-finger moves are ignored until it clears.
     */
    private boolean mTouchWaveformMulti;
    /**
     * True when the first finger started at or to the right of the second, in which case the
     * second finger drives the start marker and the first drives the end.
     */
    private boolean mTouchWaveformMultiLeft;
    /**
     * Together with mIsPause this gives three states: playing, paused, or stopped when both are
     * false, and onPlay chooses its path from them.
     */
    private boolean mIsPlaying;
    private boolean mIsPause;
    /**
     * Whether the caller's track was picked by the user; it decides which result extras are
     * returned and whether the fallback toast is shown.
     */
    private boolean mIsUserSelectMusic;
    /**
     * Set when the first picker returned cancelled; onResume then cancels this screen as well.
     */
    private boolean mIsRequestFirstSelectResultCancel;
    /**
     * Set once a different track is picked; saved and restored across recreation.
     */
    private boolean mIsDifferentFromPreview;
    private boolean mIsEnterSelectFromEdit; // Click PICK_MUSIC
    private boolean mIsEnterSelectFromSpinner; // Choose one of Spinner
    /**
     * Set by musicFileNotFoundError; afterwards onStop returns result code 4 and finishes, and a
     * configuration change shows the error again.
     */
    private boolean mIsMusicFileNotFoundCalled;
    /**
     * Tells the next onPlay to restore the seek bar and playback line from mPlayerCurrentPosition
     * instead of building a new player.
     */
    private boolean mIsConfigChange;
    /**
     * Set by autoSearchMusic and cleared when the marker animation ends or the activity stops; a
     * reload that finds it set starts smart match again.
     */
    private boolean mIsStartSmartMatch;
    /**
     * True between onStop and onResume; blocks spinner reloads and a restarted smart match while
     * the screen is not shown.
     */
    private boolean mIsActivityPause;
    /**
     * Set from permission results; the activity recreates itself the next time its window gains
     * focus.
     */
    private boolean mNeedRecreate = false;

    private int mMode; // 1001 enables smart match and the total time limit
    /**
     * Track length in milliseconds read from metadata; the smart-match icon shows only when this
     * exceeds mTotalTime.
     */
    private int mMusicDuration;
    /**
     * Preview range in milliseconds set by onPlay; the fade and stop logic in updateDisplay and
     * handlePause measure against it.
     */
    private int mPlayStartMsec;
    private int mPlayEndMsec;
    /**
     * Clip start in milliseconds, the source for mStartPos whenever positions are recomputed.
     */
    private int mStartTime;
    /**
     * Clip end in milliseconds; -1 means the whole track and is replaced by the real duration once
     * the file loads.
     */
    private int mEndTime;
    /**
     * Negative half the width of the marker handle image, applied when marker views are laid out
     * so each marker is centred on its pixel.
     */
    private int mOffset;
    private Handler mHandler;
    private SeekBar mSeekbar = null;
    private SharedPreferences mSharePrefs;
    /**
     * True only while the user drags the seek bar thumb, so that only user drags, not programmatic
     * progress updates, seek the player.
     */
    private boolean isMoveingSeekBar = false;

    /**
     * Fade level from 0 to 100 stepped by the fade timers; updateVolume turns it into the player
     * volume.
     */
    private int iVolume;
    /**
     * Fade lengths in milliseconds; fadeIn and fadeOut split them into 100 steps, 50 ms each at
     * 5000.
     */
    private static int fadeInDuration = 5000;
    private static int fadeOutDuration = 5000;
    /**
     * These two flags make each fade start once per playback pass in updateDisplay; pausing or
     * seeking clears them.
     */
    private boolean mIsFadeOut;
    private boolean mIsFadeIn;

    /**
     * Marker grabbed by the current one-finger drag, picked within 25 pixels of the touch; null
     * means the whole clip moves.
     */
    private ImageView mCurrentTouchMarker;
    private ImageView mStartMarker;
    private ImageView mEndMarker;
    private TextView mMarkStartText;
    private TextView mMarkEndText;
    private TextView mCropTimeText;
    private CheapSoundFile mSoundFile;
    private WaveformView mWaveformView;
    private ImageButton mPlayButton;
    private ImageButton mResetButton;
    private MediaPlayer mPlayer;
    private ProgressDialog mMovingWaveformDialog;
    private Menu mMenu;
    private Activity mActivity;

    /**
     * Spinner adapter over the five lists; rebuilt whenever an entry is added.
     */
    private MyAdapter mMusicArray;
    private Spinner mMusicSelectSpinner;
    /**
     * Position 0 is the current track and reloads it; any other position rotates that entry to the
     * front of all five lists and selects 0, so the chosen track becomes the head. For example
     * lists [A, B] with B chosen become [B, A].
     */
    AdapterView.OnItemSelectedListener mMusicSelectSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            Log.v(TAG, "onItemSelected Position = " + String.valueOf(position));
            // The selected index is used directly as an index into the five parallel lists, which
            // must stay the same length.
            switch (position) {
                case 0:
                    // No reload while the activity is stopped or a recreate is pending.
                    if(!mIsActivityPause && !mNeedRecreate){
                        mWaveformView.setVisibility(View.GONE);
                        // The head entry's path and saved range become current before the waveform
                        // is rebuilt.
                        mFilename = mMusicSpinnerFileNameList.get(position);
                        mStartTime = Integer.valueOf(mMusicSpinnerListStartTime.get(position));
                        mEndTime = Integer.valueOf(mMusicSpinnerListEndTime.get(position));

                        Log.v(TAG, "mStartTime:" + mStartTime);
                        Log.v(TAG, "mEndTime:" + mEndTime);

                        // Refreshes the time labels, which read 00:00 until the waveform view is
                        // initialized.
                        updateMarkerTime();

                        // Stops seek bar polling and clears the playback line so nothing from the
                        // previous track draws during the reload.
                        mHandler.removeCallbacks(updatePositionRunnable);
                        mWaveformView.setPlayback(-1);
                        mSeekbar.setProgress(0);

                        // Only one loading dialog may be up; the old one is dismissed before a new
                        // one replaces the reference.
                        if (mMovingWaveformDialog != null && mMovingWaveformDialog.isShowing()) {
                            mMovingWaveformDialog.dismiss();
                        }
                        // The dialog stays until onPlay or an error path dismisses it.
                        mMovingWaveformDialog = ProgressDialog.show(MusicEditActivity.this, "",
                                MusicEditActivity.this.getString(R.string.loading), true);
                        // Posting the parse with a 100 ms delay lets the dialog appear before the
                        // main thread is busy with the file.
                        mHandler.postDelayed(mloadFromFile, 100);
                    }
                    break;

                default:
                    // Pause the preview before the lists are rotated under it.
                    if (mIsPlaying) {
                        handlePause();
                    }
                    mWaveformView.setVisibility(View.GONE);
                    // All five lists are rotated with the same position so their indices keep
                    // describing the same track.
                    resetList(mMusicSpinnerList, position);
                    resetList(mMusicSpinnerFileNameList, position);
                    resetList(mMusicSpinnerListTotalTime, position);
                    resetList(mMusicSpinnerListStartTime, position);
                    resetList(mMusicSpinnerListEndTime, position);
                    // Selecting 0 makes the head, now the chosen track, the selection; position 0
                    // of this listener does the loading.
                    mMusicSelectSpinner.setSelection(0);

                    // Leave playback in the stopped state so the next onPlay builds a new player.
                    mHandler.removeCallbacks(updatePositionRunnable);
                    mIsPlaying = false;
                    mIsPause = false;
                    // -1 means no resume point, so the next playback starts at mPlayStartMsec with
                    // a fade-in.
                    mPlayerCurrentPosition = -1;
                    mWaveformView.setPlayback(-1);
                    mSeekbar.setProgress(0);
                    // The seek bar stays disabled until onPlay has a player to seek.
                    mSeekbar.setEnabled(false);
                    // Both flags make onCreate restore the edited state from the saved bundle
                    // after recreation.
                    mIsEnterSelectFromSpinner = true;
                    mIsDifferentFromPreview = true;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Drives seek bar polling; updatePosition reposts this every 100 ms until it is removed.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    /**
     * On a media unmount, eject or removal broadcast, checks whether the current file can still be
     * opened. .mfim paths skip the check. If opening fails, all pending animations and polling
     * stop, the player is released, and a runnable drops the head list entry and shows the error.
     */
    private final BroadcastReceiver sdcardListener = new BroadcastReceiver() {
        // Last runnable posted by this receiver, kept so a repeated broadcast can remove it before
        // posting a new one.
        private Runnable mRunnable;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only non-.mfim paths are opened here; .mfim files are not checked.
            if (!mFilename.endsWith(".mfim")) {
                boolean isInputStreamOpened = false;
                FileInputStream mFileInputStream = null;
                try {

                    // Opening the stream is the only test of whether the file is still reachable.
                    mFileInputStream = new FileInputStream(mFilename);

                    if (mFileInputStream == null) {
                        return;
                    }
                } catch (Exception e) {
                    // Reached when the file cannot be opened; everything that would touch the
                    // player or the markers is cancelled first.
                    Log.e(TAG, "BroadcastReceiver: " + intent.getAction().toString());
                    // Removing these four runnables stops the smart-match animation and seek bar
                    // polling.
                    mHandler.removeCallbacks(mMovingToEnd);
                    mHandler.removeCallbacks(mMovingToStart);
                    mHandler.removeCallbacks(mMovingWaveform);
                    mHandler.removeCallbacks(updatePositionRunnable);
                    if (mMovingWaveformDialog != null && mMovingWaveformDialog.isShowing()) {
                        mMovingWaveformDialog.dismiss();
                    }
                    mIsPlaying = false;
                    mIsPause = false;

                    // The player is stopped and released so no callback touches the missing file.
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                        }
                        mPlayer.reset();
                        mPlayer.release();
                        mPlayer = null;
                    }
                    // Removing the previous runnable before posting leaves at most one error
                    // pending however many broadcasts arrive.
                    mHandler.removeCallbacks(mRunnable);
                    mRunnable = createRunnable();
                    mHandler.postDelayed(mRunnable, 0);
                    return;
                } finally {
                    // isInputStreamOpened is not set anywhere in this method, so this branch is
                    // skipped.
                    if (isInputStreamOpened) {
                        try {
                            mFileInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reached only when the open succeeded; the stream was a probe and is closed at
                // once.
                try {
                    mFileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Builds the runnable that drops the head entry of each list, the track that vanished, and
        // then shows the error dialog.
        private Runnable createRunnable() {
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Holds mObject while the five lists are shifted.
                    synchronized (mObject) {
                        // Dropping the head entry removes the current track; for example [A, B]
                        // becomes [B].
                        resetList(mMusicSpinnerList);
                        resetList(mMusicSpinnerFileNameList);
                        resetList(mMusicSpinnerListStartTime);
                        resetList(mMusicSpinnerListEndTime);
                        resetList(mMusicSpinnerListTotalTime);
                        // Sets mIsMusicFileNotFoundCalled, so the following onStop returns result
                        // code 4.
                        musicFileNotFoundError();
                    }
                }
            };
            return mRunnable;
        }
    };

    /**
     * Lock held by the removal runnable while it shifts the lists.
     */
    private Object mObject = new Object();

    /**
     * Parallel lists capped at two entries by pushToList: titles, file paths, total-time labels,
     * and start and end times as millisecond strings. Index i in each describes the same track and
     * index 0 is the current one.
     */
    private ArrayList<String> mMusicSpinnerList = new ArrayList<String>();
    private ArrayList<String> mMusicSpinnerFileNameList = new ArrayList<String>();
    private ArrayList<String> mMusicSpinnerListTotalTime = new ArrayList<String>();
    private ArrayList<String> mMusicSpinnerListStartTime = new ArrayList<String>();
    private ArrayList<String> mMusicSpinnerListEndTime = new ArrayList<String>();
    private String mMusicTitle;
    /**
     * Smart-match pattern path from the caller, read by checkShowSmartMatchIcon and
     * computeSmartMatchPoint and returned in every result.
     */
    private String mMusicPattern;
    /**
     * Static, so it survives across instances; set from the picker's ispositionzero extra, and
     * while it is true a successful pick confirms at once.
     */
    static private Boolean isPositionZero = false;
    /**
     * Maximum clip length in milliseconds from the caller, default 70000; it caps the returned end
     * time in mode 1001 and sets the smart-match clip length.
     */
    private int mTotalTime;
    /**
     * Resume point in milliseconds; -1 makes onPlay start at the clip start with a fade-in.
     */
    private int mPlayerCurrentPosition = -1;

    /**
     * Reads the caller's extras, loads the per-theme saved lists, restores the edited state from
     * the saved bundle when a track was picked before recreation, then builds the layout. Playback
     * state starts stopped.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG,"onCreate");
        // Sets the status bar for the current multi-window state; onMultiWindowModeChanged repeats
        // this on each change.
        MultiWindowUtils.updateStatusBar(this);
        mActivity = this;
        Intent mIntent = getIntent();
        // The extras bundle is kept, since theme id and music id are read from it again when
        // saving and loading.
        mBundle = mIntent.getExtras();

        // Defaults: start 0 ms, end -1 meaning the whole track, total 70000 ms, mode 1001.
        mFilename = mBundle.getString("filename");
        mMusicPattern = mBundle.getString("pattern");
        mStartTime = mBundle.getInt("starttime", 0);
        mEndTime = mBundle.getInt("endtime", -1);
        mIsUserSelectMusic = mBundle.getBoolean("isuserselectmusic");
        mTotalTime = mBundle.getInt("totaltime", 70000);
        mMode = mBundle.getInt("mode", 1001);

        // One preferences file holds the lists of every theme; keys are prefixed with the theme
        // id.
        mSharePrefs = getSharedPreferences("music-shareprefs",
                Activity.MODE_PRIVATE);

        // mIsDifferentFromPreview still holds its field default here, since the saved bundle is
        // read only after this check.
        if (!mIsDifferentFromPreview) {
            loadSharePrefs();
        }

        // The saved bundle replaces the file, offset, times and lists only when a track was picked
        // through the menu or the spinner; otherwise the lists loaded from preferences stand.
        if (icicle != null) {
            mIsEnterSelectFromSpinner = icicle.getBoolean("mIsEnterSelectFromSpinner");
            mIsEnterSelectFromEdit = icicle.getBoolean("mIsEnterSelectFromEdit");
            mIsDifferentFromPreview = icicle.getBoolean("mIsDifferentFromPreview");
            // Non-short-circuit OR on two booleans; the result is the same as with ||.
            if (mIsEnterSelectFromEdit | mIsEnterSelectFromSpinner) {
                mFilename = icicle.getString("com.teltario.microfilm.music.MusicEditActivity.CURRENT_FILE");
                mOffset = icicle.getInt("com.teltario.microfilm.music.MusicEditActivity.CURRENT_OFFSET");
                mStartTime = icicle.getInt("com.teltario.microfilm.music.MusicEditActivity.CURRENT_START_TIME");
                mEndTime = icicle.getInt("com.teltario.microfilm.music.MusicEditActivity.CURRENT_END_TIME");
                // The lists are replaced with the bundle's copies, so saved and live lists must
                // have been written together in onSaveInstanceState.
                mMusicSpinnerList = icicle.getStringArrayList(
                        "com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_LIST");
                mMusicSpinnerFileNameList = icicle.getStringArrayList(
                        "com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_FILENAME_LIST");
                mMusicSpinnerListTotalTime = icicle.getStringArrayList(
                        "com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_LIST_TOTALTIME");
                mMusicSpinnerListStartTime = icicle.getStringArrayList(
                        "com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_LIST_STARTTIME");
                mMusicSpinnerListEndTime = icicle.getStringArrayList(
                        "com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_LIST_ENDTIME");
            }
        }
        // A fresh instance never reuses a player; onPlay creates one on demand.
        mPlayer = null;
        mIsPlaying = false;
        mSoundFile = null;

        // Handler on the main thread; every runnable in this class is posted to it.
        mHandler = new Handler();
        // The action bar hides its home icon when present.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // loadGui must run before updateMarkerTime because the labels it sets are looked up there.
        loadGui();

        updateMarkerTime();
    }

    /**
     * Checks storage permission on API 23 and up, then either cancels after a cancelled first
     * pick, opens the picker, or reselects the current track in the spinner. The media-removal
     * receiver registered here is unregistered in onStop.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");

        // Runtime permissions exist only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            StoragePermissionCheck(this);
        }

        // Cleared so spinner selections may load files again.
        mIsActivityPause = false;

        // The first picker was cancelled, so the caller gets a cancel result as well.
        if (mIsRequestFirstSelectResultCancel) {
            preseCancel();
        } else if ((mIsUserSelectMusic == false && mMusicSpinnerList.size() < 1 && !isPositionZero)
                || (isPositionZero && mIsUserSelectMusic) || (mMusicSpinnerList.size() == 0)) {
            // Request code 2 opens the picker when there is no list entry, when the track was not
            // user-selected and isPositionZero is false with an empty list, or when isPositionZero
            // and a user selection are both set. An empty list always takes this path.
            startMusicSelect(2);
        } else {
            // Selects the list entry whose path is a suffix of mFilename.
            resetSpinnerPosition();
        }

        // Every file-scheme removal broadcast goes to sdcardListener.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry file URIs, so without this scheme the filter would not match
        // them.
        intentFilter.addDataScheme("file");

        registerReceiver(sdcardListener, intentFilter);

        updateMarkerTime();

        // Rebuilds the menu so onPrepareOptionsMenu recomputes the smart-match icon.
        invalidateOptionsMenu();
        super.onResume();
    }

    /**
     * Checks storage permission only when PermissionCheck.ShowAllRequestPermissions returns false,
     * and requests it if missing.
     */
    private void StoragePermissionCheck(final Activity activity) {
        if (!PermissionCheck.ShowAllRequestPermissions(activity)) {
            if (!PermissionCheck.HasStoragePermission(activity)) {
                Log.e(TAG, "Storage permission is deny");
                PermissionCheck.ShowStorageRequestPermissions(activity);
            } else {
                Log.d(TAG, "Storage permission is allow");
            }
        }
    }

    /**
     * Only request code 0 is handled; its result decides mNeedRecreate, which onWindowFocusChanged
     * acts on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 0) {
                mNeedRecreate = PermissionCheck.CheckPermissionResult(mActivity, permissions, grantResults);
            }
        }
    }

    /**
     * Updates the status bar whenever multi-window mode changes.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        MultiWindowUtils.updateStatusBar(this, isInMultiWindowMode);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    /**
     * Pauses an active preview and keeps its position, abandons a running smart match by releasing
     * the player, unregisters the receiver and cancels every posted runnable. After an error it
     * also returns result code 4 and finishes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG,"onStop!!!");
        // Read by the spinner listener and finishOpeningSoundFile to skip loading and smart match
        // while stopped.
        mIsActivityPause = true;

        // A paused player keeps its position, so onPlay can resume later from where it stopped.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mIsPlaying = false;
                mIsPause = true;
                mIsFadeIn = false;
                mIsFadeOut = false;
                // A running fade would keep changing the volume of a paused player, so its timer
                // is cancelled.
                if (mFadeTimer != null) {
                    mFadeTimer.cancel();
                }
                enableDisableButtons();
            }
        }

        // The dialog must not outlive a stopped activity's window.
        if (mMovingWaveformDialog != null && mMovingWaveformDialog.isShowing()) {
            mMovingWaveformDialog.dismiss();
        }

        // A smart match in progress is dropped, and the player is released rather than paused.
        if (mIsStartSmartMatch) {
            mIsStartSmartMatch = false;
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
            mIsPlaying = false;
            mIsPause = false;
            // -1 makes the next preview start at the clip start.
            mPlayerCurrentPosition = -1;
        }

        // Pairs with the registration in onResume; unregistering twice in a row would throw.
        unregisterReceiver(sdcardListener);
        // All four runnables would otherwise keep touching the views and player while stopped.
        mHandler.removeCallbacks(mMovingToEnd);
        mHandler.removeCallbacks(mMovingToStart);
        mHandler.removeCallbacks(mMovingWaveform);
        mHandler.removeCallbacks(updatePositionRunnable);

        if (mIsMusicFileNotFoundCalled) { // ignore it if onstop() isn't called from error
            // The current lists are saved before leaving, like in pressOK.
            updateSharePrefs();
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("pattern", mMusicPattern);
            bundle.putBoolean("isuserselectmusic", mIsUserSelectMusic);
            resultIntent.putExtras(bundle);
            // Same result code 4 that the error dialog's OK button returns.
            setResult(4, resultIntent);
            if (!mIsUserSelectMusic) {
                Toast.makeText(this,
                        getResources().getText(
                                R.string.resume_music_as_default), Toast.LENGTH_SHORT)
                        .show();
            }
            // The activity finishes without waiting for the user to dismiss the dialog.
            finish();
        }
    }

    /**
     * Releases the player, stops the fade timer and posted runnables, and dismisses the dialog
     * before the window goes away.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "OnDestroy");
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (mFadeTimer != null) {
            mFadeTimer.cancel();
        }
        mHandler.removeCallbacks(mMovingToEnd);
        mHandler.removeCallbacks(mMovingToStart);
        mHandler.removeCallbacks(mMovingWaveform);
        mHandler.removeCallbacks(updatePositionRunnable);

        if (mMovingWaveformDialog != null && mMovingWaveformDialog.isShowing()) {
            mMovingWaveformDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Pauses the preview, then asks whether to keep the changes: yes goes to pressOK, no to
     * preseCancel. Each choice sends an analytics event.
     */
    @Override
    public void onBackPressed() {
        // Playback stops while the dialog is shown.
        if (mIsPlaying) {
            handlePause();
        }

        // The message text is copied from a padded TextView, so only the text reaches the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.MicroFilmDialog);
        TextView tv = new TextView(this);
        tv.setText(getResources().getString(R.string.save_changes));
        tv.setPadding(30, 30, 30, 30);
        builder.setMessage(tv.getText())
                .setTitle(
                        getResources().getString(
                                R.string.photoeditor_dialog_title_save));

        // Yes returns the edited clip with RESULT_OK.
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Music",
                                "Save_ok", null);
                        pressOK();
                    }
                });

        // No returns RESULT_CANCELED with the caller's original values when the track was
        // user-selected.
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Music",
                                "Save_cancel", null);
                        preseCancel();
                    }
                });

        builder.show();
    }

    /**
     * Saves the lists, current file, times, offset and selection flags; onCreate reads them back
     * with the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match the ones onCreate reads, or the restored lists come back null.
        outState.putStringArrayList("com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_LIST",
                mMusicSpinnerList);
        outState.putStringArrayList("com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_LIST_TOTALTIME",
                mMusicSpinnerListTotalTime);
        outState.putStringArrayList("com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_LIST_STARTTIME",
                mMusicSpinnerListStartTime);
        outState.putStringArrayList("com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_LIST_ENDTIME",
                mMusicSpinnerListEndTime);
        outState.putStringArrayList("com.teltario.microfilm.music.MusicEditActivity.CURRENT_SPINNER_FILENAME_LIST",
                mMusicSpinnerFileNameList);
        outState.putString("com.teltario.microfilm.music.MusicEditActivity.CURRENT_FILE", mFilename);
        outState.putInt("com.teltario.microfilm.music.MusicEditActivity.CURRENT_START_TIME", mStartTime);
        outState.putInt("com.teltario.microfilm.music.MusicEditActivity.CURRENT_END_TIME", mEndTime);
        outState.putInt("com.teltario.microfilm.music.MusicEditActivity.CURRENT_OFFSET", mOffset);
        // The flags decide in onCreate whether the rest of this bundle is restored.
        outState.putBoolean("mIsEnterSelectFromSpinner", mIsEnterSelectFromSpinner);
        outState.putBoolean("mIsEnterSelectFromEdit", mIsEnterSelectFromEdit);
        outState.putBoolean("mIsDifferentFromPreview", mIsDifferentFromPreview);
    }

    /**
     * Handles the picker results from startMusicSelect and permission results. A successful pick
     * loads the track and resets playback to the stopped state; with isPositionZero set it
     * confirms right away.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent dataIntent) {
        Log.i(TAG, "onActivityResult");
        // Request code 3 comes from the menu's add-music item, 2 from onResume.
        switch (requestCode) {
            // The menu picker ignores cancellation; the current track stays.
            case 3:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Reads the chosen track, adds it to the lists and selects it.
                        loadFromOnActivityResult(dataIntent);
                        mIsPause = false;
                        mIsPlaying = false;
                        // Stopped state with no resume point, so the new track plays from its
                        // start.
                        mPlayerCurrentPosition = -1;
                        mIsEnterSelectFromEdit = true;
                        mIsDifferentFromPreview = true;
                        // A pick with ispositionzero set finishes this screen at once with the
                        // picked track.
                        if (isPositionZero) {
                            pressOK();
                        }
                        break;
                }
                break;
            // Picker opened from onResume.
            case 2:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        loadFromOnActivityResult(dataIntent);
                        mIsPause = false;
                        mIsPlaying = false;
                        mPlayerCurrentPosition = -1;
                        mIsEnterSelectFromEdit = true;
                        mIsDifferentFromPreview = true;
                        if (isPositionZero) {
                            pressOK();
                        }
                        break;
                    // Cancelling this picker cancels the edit when the activity was started with
                    // ACTION_EDIT.
                    case Activity.RESULT_CANCELED:
                        // Throws if the launching intent carries no action, as in the other result
                        // paths.
                        if (getIntent().getAction().equals(Intent.ACTION_EDIT)) {
                            Log.v(TAG, "REQUEST_FIRST_SELECT && RESULT_CANCELED");
                            // Makes the next onResume call preseCancel instead of opening the
                            // picker again.
                            mIsRequestFirstSelectResultCancel = true;
                            Intent resultIntent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("pattern", mMusicPattern);
                            bundle.putBoolean("isuserselectmusic", false);
                            resultIntent.putExtras(bundle);
                            // The result carries only the pattern and a false user-selection flag.
                            setResult(Activity.RESULT_CANCELED, resultIntent);
                            finish();
                        }
                        break;
                }
                break;
            // Request code 52314 is handed to PermissionCheck, unless a recreate is already
            // pending.
            case 52314:
                // Once true, mNeedRecreate is not overwritten here.
                if (!mNeedRecreate) {
                    mNeedRecreate = PermissionCheck.PermissionCheckOnResult(mActivity);
                }
                break;
        }
    }

    /**
     * A pending recreate waits until the window has focus again, for example after a permission
     * dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mNeedRecreate) {
            recreate();
        }
    }

    /**
     * Handles rotation and resizing without a restart: pauses playback, cancels the animations,
     * closes the dialog and rebuilds the layout. mIsConfigChange makes the next onPlay restore the
     * playback line and seek bar instead of restarting.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged:" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        // The player object is kept; only its playback is paused.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
        // Read and cleared in onPlay.
        mIsConfigChange = true;
        // The smart-match marker animation stops here and is not resumed.
        mHandler.removeCallbacks(mMovingToEnd);
        mHandler.removeCallbacks(mMovingToStart);
        mHandler.removeCallbacks(mMovingWaveform);
        mHandler.removeCallbacks(updatePositionRunnable);

        // A dialog tied to the old layout must close before setContentView replaces it.
        if (mMovingWaveformDialog != null && mMovingWaveformDialog.isShowing()) {
            mMovingWaveformDialog.dismiss();
        }
        // After an error only the layout and the error dialog are rebuilt.
        if (mIsMusicFileNotFoundCalled) {
            loadGui();
            musicFileNotFoundError();
        } else {
            // The loading dialog stays until onPlay dismisses it.
            mMovingWaveformDialog = ProgressDialog.show(MusicEditActivity.this, "",
                    MusicEditActivity.this.getString(R.string.loading), true);
            // Hidden so the old waveform does not draw at the old scale during the rebuild.
            mWaveformView.setVisibility(View.INVISIBLE);
            loadGui();
        }
    }

    /**
     * Inflates the edit menu; onPrepareOptionsMenu sets which items are shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_options, menu);
        return true;
    }

    /**
     * Enables all items and hides smart match by default. Smart match is shown only when the
     * bundle exists, mode is 1001, a pattern exists and the track is longer than mTotalTime; for
     * example a 180000 ms track with a 70000 ms limit shows it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mMenu = menu;

        // Smart Search icon
        menu.findItem(R.id.automapping_music).setEnabled(false);
        // The menu is kept in mMenu so finishOpeningSoundFile can toggle the icon after the
        // duration is known.
        menu.findItem(R.id.automapping_music).setVisible(false);
        menu.findItem(R.id.action_add_music).setEnabled(true);
        menu.findItem(R.id.musicedit_cancel).setEnabled(true);
        menu.findItem(R.id.musicedit_ok).setEnabled(true);

        // Full alpha on every icon.
        menu.findItem(R.id.automapping_music).getIcon().setAlpha(255);
        menu.findItem(R.id.action_add_music).getIcon().setAlpha(255);
        menu.findItem(R.id.musicedit_cancel).getIcon().setAlpha(255);
        menu.findItem(R.id.musicedit_ok).getIcon().setAlpha(255);

        // checkShowSmartMatchIcon opens files or assets on each menu preparation.
        if (mBundle != null && checkShowSmartMatchIcon()) {
            // mMusicDuration is 0 until a duration has been read, so before loading the icon stays
            // hidden.
            if (mMusicDuration > mTotalTime) {
                if(mMenu != null) {
                    mMenu.findItem(R.id.automapping_music).setEnabled(true);
                    mMenu.findItem(R.id.automapping_music).setVisible(true);
                }
            } else {
                if(mMenu != null) {
                    mMenu.findItem(R.id.automapping_music).setEnabled(false);
                    mMenu.findItem(R.id.automapping_music).setVisible(false);
                }
            }
        }
        return true;
    }

    /**
     * Dispatches menu actions; returns false for unknown items so the framework handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every handled item and becomes false only in the default case.
        boolean isControlItemSelect = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.automapping_music:
                // A second press while smart match is running is ignored.
                if (!mIsStartSmartMatch) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Music",
                            "Smart Match", null);
                    autoSearchMusic();
                }
                break;
            // Any failure while starting the picker is logged, not raised.
            case R.id.action_add_music: {
                try {
                    AsusTracker.sendEvents(
                            MicroFilmImpl.getAppContext(), "Button Press", "Edit Music", "Select Music", null);

                    // Pause first so the preview does not keep playing behind the picker.
                    if (mIsPlaying) {
                        handlePause();
                    }
                    // Request code 3 brings the result back to onActivityResult's first branch.
                    startMusicSelect(3);
                } catch (Exception e) {
                    Log.e("MusicEdit", "Couldn't start music select");
                }
                break;
            }
            case R.id.musicedit_cancel:
                onBackPressed();
                break;
            case R.id.musicedit_ok:
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Edit Music",
                        "OK", null);
                pressOK();
                break;
            // Unhandled ids return false so the framework or the super class can handle them.
            default:
                isControlItemSelect = false;
                break;
        }
        return isControlItemSelect;
    }

    /**
     * Space toggles playback from the start marker like the play button; other keys go to the
     * super class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            onPlay(mStartPos);
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * WaveformView calls this after drawing; while playing it advances the playback line and
     * markers, so the display keeps moving as long as the view redraws.
     */
    @Override
    public void waveformDraw() {
        if (mIsPlaying) {
            updateDisplay();
        }
    }

    /**
     * Sets the layout for the current multi-window ratio, reads the density and rebinds every view
     * and listener. mMaxPos is reset to 0, so a file load must follow before markers can move.
     */
    private void loadGui() {
        // Ratio 0 uses the 3/4 layout, 1 and 6 the 1/2 layout, 2 the 1/4 layout, and anything else
        // the full layout.
        switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
            case 0:
                setContentView(R.layout.music_editor_multiwindow_3_4);
                break;
            case 1:
            case 6:
                setContentView(R.layout.music_editor_multiwindow_1_2);
                break;
            case 2:
                setContentView(R.layout.music_editor_multiwindow_1_4);
                break;
            case 3:
                setContentView(R.layout.music_editor);
                break;
            default:
                setContentView(R.layout.music_editor);
                break;
        }
        // setContentView resets the views, so the title is set again each time.
        setTitle(getResources().getString(R.string.musicedit_activity_name));

        // Density feeds recomputeHeights in finishOpeningSoundFile; the width sets the dropdown
        // width below.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;

        // Both buttons get new listeners because setContentView created new views.
        mResetButton = (ImageButton) findViewById(R.id.reset);
        mResetButton.setOnClickListener(mResetListener);
        mPlayButton = (ImageButton) findViewById(R.id.play);
        mPlayButton.setOnClickListener(mPlayListener);
        // API 21 and up get a ripple background; older versions are transparent.
        if (Build.VERSION.SDK_INT >= 21) {
            mPlayButton.setBackground(getResources().getDrawable(R.drawable.button_ripple_selector));
            mResetButton.setBackground(getResources().getDrawable(R.drawable.button_ripple_selector));
        } else {
            mPlayButton.setBackground(getResources().getDrawable(android.R.color.transparent));
            mResetButton.setBackground(getResources().getDrawable(android.R.color.transparent));
        }

        // The seek bar stays disabled until onPlay has a player to seek.
        mSeekbar = (SeekBar) findViewById(R.id.seekbar);
        mSeekbar.setVisibility(View.VISIBLE);
        mSeekbar.setEnabled(false);
        // Rotated 180 degrees in right-to-left layouts so it runs the same way as in left-to-right
        // ones.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mSeekbar.setRotation(180);
        }

        // The dropdown is narrower than the screen by twice the width of the down icon.
        int padding = getResources().getDrawable(
                R.drawable.asus_micromovie_icon_down).getIntrinsicWidth();

        // A new adapter is created over the same lists, so the spinner shows the current entries
        // after a rebuild.
        mMusicSelectSpinner = (Spinner) findViewById(R.id.music_select_spinner);
        mMusicArray = new MyAdapter();
        mMusicSelectSpinner.setAdapter(mMusicArray);
        mMusicSelectSpinner.setOnItemSelectedListener(mMusicSelectSpinnerListener);
        mMusicSelectSpinner.setDropDownWidth(metrics.widthPixels - padding * 2);

        // Sets the play icon for the current playing flag.
        enableDisableButtons();

        // Both waveform views report back to this activity through their listener interfaces.
        mWaveformView = (WaveformView) findViewById(R.id.waveform);
        mWaveformView.setListener(this);
        // The multi-touch view delivers the finger gestures handled by the waveformMultiTouch
        // methods.
        WaveformMultiTouchView mWaveformMultiTouchView = (WaveformMultiTouchView)
                findViewById(R.id.waveformmultitouch);
        mWaveformMultiTouchView.setListener(this);

        // Start, end and clip-length labels; updateMarkerTime and resetCroptimeInfo keep them in
        // step with the markers.
        mMarkStartText = (TextView) findViewById(R.id.mark_start);
        mMarkEndText = (TextView) findViewById(R.id.mark_end);
        mCropTimeText = (TextView) findViewById(R.id.crop_time);

        // Markers stay hidden until updateDisplay has placed them.
        mStartMarker = (ImageView) findViewById(R.id.startmarker);
        mStartMarker.setVisibility(View.INVISIBLE);
        mEndMarker = (ImageView) findViewById(R.id.endmarker);
        mEndMarker.setVisibility(View.INVISIBLE);

        // Zero until finishOpeningSoundFile reads the waveform length.
        mMaxPos = 0;
    }

    /**
     * Parses the file on the main thread. A parse failure or a null result for an unsupported type
     * drops the head entry and raises the error.
     */
    private void loadFromFile() {
        // CheapSoundFile.create reads and parses the whole file before returning.
        try {
            // Returns true for every report; no progress is shown.
            CheapSoundFile.ProgressListener progressListener = new CheapSoundFile.ProgressListener() {
                @Override
                public boolean reportProgress(double fractionComplete) {
                    return true;
                }
            };

            // A null result is treated the same way as an exception.
            mSoundFile = CheapSoundFile.create(mFilename, progressListener, this);
            if (mSoundFile == null) {
                Log.e("UnsupportedExtension", "Sorry, it is not yet able to edit files of type");
                // The loading dialog is closed before the error dialog opens.
                if (mMovingWaveformDialog != null && mMovingWaveformDialog.isShowing()) {
                    mMovingWaveformDialog.dismiss();
                }
                // All five lists drop their head entry so they stay aligned; [A, B] becomes [B].
                resetList(mMusicSpinnerList);
                resetList(mMusicSpinnerFileNameList);
                resetList(mMusicSpinnerListStartTime);
                resetList(mMusicSpinnerListEndTime);
                resetList(mMusicSpinnerListTotalTime);
                musicFileNotFoundError();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ReadError Soundfile",
                    "Error reading file");
            resetList(mMusicSpinnerList);
            resetList(mMusicSpinnerFileNameList);
            resetList(mMusicSpinnerListStartTime);
            resetList(mMusicSpinnerListEndTime);
            resetList(mMusicSpinnerListTotalTime);
            musicFileNotFoundError();
            return;
        }

        // Reached only after a successful parse.
        finishOpeningSoundFile();
    }

    /**
     * Hands the parsed file to the waveform, reads the real duration from metadata, trims the
     * waveform to it, fits the zoom to the screen width and converts the millisecond range to
     * marker pixels. Then it either restarts smart match or starts the preview, and updates the
     * smart-match icon.
     */
    private void finishOpeningSoundFile() {
        // The waveform view needs the sound file before any pixel and millisecond conversion
        // below.
        mWaveformView.setSoundFile(mSoundFile);
        mWaveformView.recomputeHeights(mDensity);
        // The music id from the caller is passed as well; -1 elsewhere means a pattern file path
        // rather than an asset.
        mWaveformView.setMusicID(mBundle.getInt("musicid"), this);

        // Length at the initial zoom; it is read again after the auto-scale below.
        mMaxPos = mWaveformView.maxPos();

        // Fallback duration if metadata cannot be read.
        int durationFromWaveformView = mWaveformView.pixelsToMillisecs(mMaxPos);

        // get duration from MediaMetadataRetriever, if fails, use
        // durationFromWaveformView instead.
        int durationFromMetaData = durationFromWaveformView;
        // A path is tried first, then the same name as an asset.
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        // On the asset-failure return below, the outer finally still releases the retriever.
        if (mediaRetriever != null) {
            try {
                try {
                    // setDataSource with a path throws for names that exist only as assets.
                    mediaRetriever.setDataSource(mFilename);
                }
                catch (Exception e) {
                    Log.v(TAG, "" + e.toString());
                    AssetFileDescriptor mSrcFd = null;
                    try {
                        // Asset names such as default tracks are opened through a file descriptor
                        // with offset and length.
                        mSrcFd = this.getAssets().openFd(mFilename);
                        mediaRetriever.setDataSource(mSrcFd.getFileDescriptor(), mSrcFd.getStartOffset(), mSrcFd.getLength());
                    } catch (Exception ne) {
                        Log.v(TAG,""+ne.toString());
                        // The track cannot be read at all: error dialog, no markers placed.
                        musicFileNotFoundError();
                        return;
                    } finally {
                        if(mSrcFd != null) {
                            try {
                                mSrcFd.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                }
                // A missing duration or a non-number throws, leaving the waveform-based value and
                // mMusicDuration unchanged.
                durationFromMetaData = Integer.valueOf(mediaRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // Stored for the smart-match icon check.
                mMusicDuration = durationFromMetaData;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The retriever is released on every path through this block.
                if (mediaRetriever != null) {
                    try {
                        mediaRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // waveform longer than the real track: cut it back to the track duration
        if (mWaveformView.pixelsToMillisecs(mMaxPos) > durationFromMetaData + 1000) {
            // For example a waveform of 185000 ms against metadata of 180000 ms exceeds 181000, so
            // the waveform is cut to the pixels of 180000 ms.
            mWaveformView.resetMaxPos(mWaveformView.millisecsToPixels(durationFromMetaData));
            mMaxPos = mWaveformView.maxPos();
        }

        // no end time given: use the whole track
        if (mEndTime == -1) {
            // An end of -1 from the caller or the picker becomes the full duration here.
            mEndTime = durationFromMetaData;
        }

        // Converts mStartTime and mEndTime to pixels at the current zoom.
        resetPositions();

        // An end time past the trimmed waveform is pulled back to its end.
        if (mEndPos > mMaxPos) {
            mEndPos = mMaxPos;
        }

        // Screen width is the budget for fitting the whole waveform.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The zoom is fitted only when the view has no heights at this zoom level yet.
        if (mWaveformView.mHeightsAtThisZoomLevel == null) {
            Configuration config = getResources().getConfiguration();
            // The waveform height comes from an orientation-specific integer resource, and the
            // width is the screen minus one marker handle.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mWaveformView
                        .computeIntsForThisZoomLevelAutoScale(
                                metrics.widthPixels
                                        - getResources()
                                        .getDrawable(
                                                R.drawable.asus_microfilm_music_edit01)
                                        .getIntrinsicWidth(),
                                mMaxPos,
                                getResources()
                                        .getInteger(
                                                R.integer.musicedit_waveform_value_height_landscape),
                                durationFromMetaData);
            } else {
                mWaveformView
                        .computeIntsForThisZoomLevelAutoScale(
                                metrics.widthPixels
                                        - getResources()
                                        .getDrawable(
                                                R.drawable.asus_microfilm_music_edit01)
                                        .getIntrinsicWidth(),
                                mMaxPos,
                                getResources()
                                        .getInteger(
                                                R.integer.musicedit_waveform_value_height_portrait),
                                durationFromMetaData);
            }
        }

        // Half the handle width, negative; with a 40-pixel handle and marker, a marker at pixel
        // 100 is laid out at 100 + 20 - 20 = 100.
        mOffset = -(getResources().getDrawable(
                R.drawable.asus_microfilm_music_edit01).getIntrinsicWidth() / 2);
        // Auto-scale changes pixels per millisecond, so the length and the marker pixels are read
        // again.
        mMaxPos = mWaveformView.maxPos();
        if (mEndPos > mMaxPos) {
            mEndPos = mMaxPos;
        }
        // Converts the millisecond range again at the final zoom.
        resetPositions();

        // Places the markers and makes the waveform visible.
        updateDisplay();
        // Replaces the total-time label of the current entry, "00:00" for a freshly picked track,
        // with the real duration.
        resetListTotalTime(TimeFormat.msecToTimeFormat(durationFromMetaData));
        // The adapter rebuilds its rows from the lists on this call.
        mMusicArray.notifyDataSetChanged();
        // A smart match pending across a reload restarts once the waveform exists, unless the
        // activity is stopped.
        if (mIsStartSmartMatch && !mIsActivityPause) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoSearchMusic();
                }
            }, 0);
        } else {
            // The normal path: preview from the start marker; onPlay also dismisses the loading
            // dialog.
            onPlay(mStartPos);
        }

        // Smart Search
        if (mBundle != null && checkShowSmartMatchIcon()){
            // mMenu is null before the first onPrepareOptionsMenu; this then has no effect and
            // that method sets the icon itself.
            if (mMusicDuration > mTotalTime) {
                if( mMenu != null && mMenu.findItem(R.id.automapping_music) != null) {
                    mMenu.findItem(R.id.automapping_music).setEnabled(true);
                    mMenu.findItem(R.id.automapping_music).setVisible(true);
                }
            } else {
                if( mMenu != null && mMenu.findItem(R.id.automapping_music) != null) {
                    mMenu.findItem(R.id.automapping_music).setEnabled(false);
                    mMenu.findItem(R.id.automapping_music).setVisible(false);
                }
            }
        }

    }

    /**
     * Returns true only in mode 1001 when a pattern can be opened: with music id -1 the pattern is
     * a file path, otherwise MusicManager names an asset for the id. The file is only opened and
     * closed to test that it exists.
     */
    private boolean checkShowSmartMatchIcon() {
        boolean showSmartMatchIcon = false;
        // Any other mode returns false.
        if(mMode == 1001){
            // getInt returns 0 when the key is missing, which takes the asset branch.
            if(mBundle.getInt("musicid") == -1) {
                try {
                    // A missing or unreadable file throws, and the flag stays false.
                    FileReader fr = new FileReader(mMusicPattern);
                    fr.close();
                /* set smartSearchIcon true if mMusicPattern is a real file. */
                showSmartMatchIcon = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    // A missing asset throws here as well.
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            getAssets().open(MusicManager.getMusicPattern(mBundle.getInt("musicid")))));
                    in.close();
                /* set smartSearchIcon true if mMusicPattern exist in assets. */
                showSmartMatchIcon = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return showSmartMatchIcon;
    }

    /**
     * While playing, moves the playback line, starts a fade on entering the first or last five
     * seconds of the range and stops at the range end. In every state it then lays out the markers
     * and refreshes the time labels. Called from the draw callback, the touch handlers and the
     * animations.
     */
    private synchronized void updateDisplay() {
        // mPlayer is assumed non-null whenever mIsPlaying is true.
        if (mIsPlaying) {
            // Saved as the resume point, for example after a configuration change.
            int now = mPlayer.getCurrentPosition();
            mPlayerCurrentPosition = now;

            // The playback line is drawn in waveform pixels.
            int pixels = mWaveformView.millisecsToPixels(now);
            mWaveformView.setPlayback(pixels);

            // Entering the last 5000 ms: with an end of 60000 and now 56000, fadeOut starts at
            // 4000 / 5000 * 100 = 80 and reaches 0 about at the end.
            if (now >= mPlayEndMsec - fadeOutDuration
                    && mIsFadeOut == false) {

                // Starting from the remaining fraction keeps the volume continuous when the fade
                // begins late, for example after a seek.
                fadeOut(fadeOutDuration, (int) ((float) (mPlayEndMsec - now)
                        / fadeOutDuration * 100));
                mIsFadeOut = true;

            } else if (now <= mPlayStartMsec + fadeInDuration
                    && mIsFadeIn == false) {
                // With a start of 10000 and now 12000 the fade-in starts at 40 rather than 0.
                fadeIn(fadeInDuration, (int) ((float) (now - mPlayStartMsec)
                        / fadeInDuration * 100));
                mIsFadeIn = true;
            }

            // The player's position passed the range end, which may lie before the track end.
            if (now >= mPlayEndMsec) {
                // handlePause pauses and sets a static volume; the assignments below then turn
                // that into the stopped state.
                handlePause();
                mIsPlaying = false;
                mIsPause = false;
                mWaveformView.setPlayback(-1);
                mSeekbar.setProgress(0);
                mSeekbar.setEnabled(false);

                // Next onPlay seeks to the clip start rather than using -1, so it starts without a
                // fade-in.
                mPlayerCurrentPosition = mWaveformView.pixelsToMillisecs(mStartPos);
                enableDisableButtons();
                updateDisplay();
                mHandler.removeCallbacks(updatePositionRunnable);
            }
        }

        // The view needs the markers and offset to shade the selected range.
        mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
        mWaveformView.invalidate();

        // Marker x in the absolute layout: pixel minus offset minus half the marker image width.
        int startX = mStartPos - mOffset - mStartMarker.getWidth() / 2;
        int endX = mEndPos - mOffset - mEndMarker.getWidth() / 2;

        // AbsoluteLayout params carry the x position directly; y is 0 and height fills the parent.
        mStartMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, startX, 0));
        mEndMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, endX, 0));

        // The markers were hidden by loadGui until this first placement.
        mStartMarker.setVisibility(View.VISIBLE);
        mEndMarker.setVisibility(View.VISIBLE);
        mWaveformView.setVisibility(View.VISIBLE);

        updateMarkerTime();
    }

    /**
     * Shows the marker times as formatted milliseconds, or 00:00 for both before the waveform view
     * is initialized.
     */
    private void updateMarkerTime() {

        // Conversions are meaningful only once the view has a sound file and zoom.
        if (mWaveformView != null && mWaveformView.isInitialized()) {
            mMarkStartText.setText(TimeFormat.msecToTimeFormat(
                    mWaveformView.pixelsToMillisecs(mStartPos)));

            // The end label converts mEndPos + 1, one pixel past the marker.
            mMarkEndText.setText(TimeFormat.msecToTimeFormat(
                    mWaveformView.pixelsToMillisecs(mEndPos + 1)));
        } else {
            // Also covers calls from onCreate and onResume before any file has loaded.
            mMarkStartText.setText("00:00");
            mMarkEndText.setText("00:00");
        }
    }

    /**
     * Only swaps the play button image: the pressed icon while playing, the play icon otherwise.
     */
    private void enableDisableButtons() {
        if (mIsPlaying) {
            mPlayButton.setImageResource(R.drawable.asus_micromovie_press_icon);
        } else {
            mPlayButton.setImageResource(R.drawable.asus_micromovie_play_icon);
        }
    }

    /**
     * Converts mStartTime and mEndTime to pixels at the current zoom; callers clamp the end
     * afterwards.
     */
    private void resetPositions() {
        mStartPos = mWaveformView.millisecsToPixels(mStartTime);
        mEndPos = mWaveformView.millisecsToPixels(mEndTime);
        Log.v(TAG, "START:" + mStartPos + "END:" + mEndPos + "Max:" + mWaveformView.maxPos());
    }

    /**
     * Clamps a start position to between 0 and the waveform end minus 20 seconds, keeping a
     * minimum 20-second clip. With mMaxPos 1000 and 20 seconds equal to 200 pixels, 900 becomes
     * 800.
     */
    private int markerStartTrap(int pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos > mMaxPos - mWaveformView.millisecsToPixels(20000)) {
            pos = mMaxPos - mWaveformView.millisecsToPixels(20000);

        }
        return pos;
    }

    /**
     * Clamps an end position to between 20 seconds and mMaxPos; with 20 seconds equal to 200
     * pixels, 50 becomes 200.
     */
    private int markerEndTrap(int pos) {
        if (pos < mWaveformView.millisecsToPixels(20000)) {
            pos = mWaveformView.millisecsToPixels(20000);
        } else if (pos > mMaxPos) {
            pos = mMaxPos;
        }
        return pos;
    }

    /**
     * Like markerStartTrap with a caller-supplied minimum width in pixels; moving the whole clip
     * passes its own width so it cannot leave the waveform.
     */
    private int waveformStartCropTrap(int pos, int minCropPixel) {
        if (pos < 0) {
            pos = 0;
        } else if (pos > mMaxPos - minCropPixel) {
            pos = mMaxPos - minCropPixel;
        }
        return pos;
    }

    /**
     * Like markerEndTrap with a caller-supplied minimum width.
     */
    private int waveformEndCropTrap(int pos, int minCropPixel) {
        if (pos < minCropPixel) {
            pos = minCropPixel;
        } else if (pos > mMaxPos) {
            pos = mMaxPos;
        }
        return pos;
    }

    /**
     * Toggles playback. When playing it pauses, clears the fade flags, cancels the fade timer and
     * sets a volume matching the fade curve so resuming does not jump in loudness. Otherwise it
     * starts the player and restarts display updates and polling.
     */
    private synchronized void handlePause() {

        // The else branch below is the resume path.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mIsPlaying = false;
            mIsPause = true;
            mIsFadeIn = false;
            mIsFadeOut = false;
            // Volume is adjusted only for positions strictly inside the preview range.
            if (mPlayer.getCurrentPosition() < mPlayEndMsec
                    && mPlayer.getCurrentPosition() > mPlayStartMsec) {
                // The paused position's volume is set directly, so the running fade stops.
                if (mFadeTimer != null) {
                    mFadeTimer.cancel();
                }
                // Past the fade-in, the volume follows the fade-out curve.
                if (mPlayer.getCurrentPosition() > mPlayStartMsec
                        + fadeInDuration) {
                    // With an end of 60000 and position 58000, volume is 2000 / 5000 = 0.4; far
                    // from the end the value is capped at 1.
                    float initialVolume = (float) (mPlayEndMsec - mPlayer
                            .getCurrentPosition()) / (float) fadeInDuration;
                    if (initialVolume > 1) {
                        initialVolume = 1;
                    }
                    mPlayer.setVolume(initialVolume, initialVolume);
                } else {
                    // Inside the fade-in, position 2000 after the start gives 2000 / 5000 = 0.4.
                    float initialVolume = (float) (mPlayer
                            .getCurrentPosition() - mPlayStartMsec)
                            / (float) fadeInDuration;
                    mPlayer.setVolume(initialVolume, initialVolume);
                }
            }

        } else {
            // Resume: starts the player and restarts the label, marker and polling updates.
            mPlayer.start();
            mIsPlaying = true;
            mIsPause = false;
            updateDisplay();
            updatePosition();
        }
        // Updates the play icon for the new state in both branches.
        enableDisableButtons();
    }

    /**
     * Starts, restores or toggles the preview. After a configuration change it restores the seek
     * bar and playback line and stays put if paused. When stopped it builds a new player for the
     * range that startPosition selects and starts it. When playing or paused it hands over to
     * handlePause.
     */
    private synchronized void onPlay(int startPosition) {

        // Every call closes the loading dialog; this is how the dialogs from the spinner and
        // configuration paths end.
        if (mMovingWaveformDialog != null && mMovingWaveformDialog.isShowing()) {
            mMovingWaveformDialog.dismiss();
        }

        // Restores the state saved before the configuration change instead of building a new
        // player.
        if (mIsConfigChange) {
            mIsConfigChange = false;
            mSeekbar.setOnSeekBarChangeListener(seekBarChanged);
            mSeekbar.setEnabled(true);
            // Seek bar units are waveform pixels from the start marker, so the range is the clip
            // width.
            mSeekbar.setMax(mEndPos - mStartPos);
            // Progress and the playback line come from the last saved position.
            if (mPlayer != null) {
                /* restore the last playing position */
                mSeekbar.setProgress(mWaveformView
                        .millisecsToPixels(mPlayerCurrentPosition) - mStartPos);
                mWaveformView.setPlayback(mWaveformView
                        .millisecsToPixels(mPlayerCurrentPosition));
                mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
                mWaveformView.invalidate();
            }
            // A paused preview stays paused; otherwise the call falls through and the stopped or
            // toggle branches below run.
            if (mIsPause) {
                return;
            }
        }

        // Stopped: any previous player is released and a new one is built.
        if (mIsPlaying == false && mIsPause == false) {
            // Releasing before reuse means at most one player exists at a time.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }

            try {
                // The end depends on where playback starts: before the start marker plays up to
                // it, after the end marker plays to the track end, otherwise to the end marker.
                mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
                // A start of 100 pixels with mStartPos 300 plays 100 to 300.
                if (startPosition < mStartPos) {
                    mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
                } else if (startPosition > mEndPos) {
                    mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
                } else {
                    mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
                }
                // Only files that PreviewContext reports in its database are played; any other
                // path gives the error dialog.
                if(PreviewContext.isFileInDb(mFilename, this)) {
                    try {
                        // The player is built from scratch for each stopped-to-playing change.
                        mPlayer = new MediaPlayer();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        AssetFileDescriptor mSrcFd = null;
                        try {
                            // The asset is tried first here, the reverse of the retriever's order
                            // elsewhere.
                            mSrcFd = this.getAssets().openFd(mFilename);
                            mPlayer.setDataSource(mSrcFd.getFileDescriptor(), mSrcFd.getStartOffset(), mSrcFd.getLength());
                        } catch (Exception e) {
                            Log.v(TAG, "" + e.toString());
                            try {
                                // Fallback for ordinary file paths.
                                mPlayer.setDataSource(mFilename);
                            } catch (Exception ne) {
                                Log.v(TAG, "" + ne.toString());
                                // Neither source worked; the finally still closes any descriptor.
                                musicFileNotFoundError();
                                return;
                            }
                        }
                        finally {
                            if(mSrcFd != null) {
                                try {
                                    mSrcFd.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Synchronous prepare; it blocks until the player can seek.
                        mPlayer.prepare();
                    } catch(Exception e){
                        e.printStackTrace();
                        // A prepare failure drops the head entry of all five lists before the
                        // error dialog.
                        resetList(mMusicSpinnerList);
                        resetList(mMusicSpinnerFileNameList);
                        resetList(mMusicSpinnerListStartTime);
                        resetList(mMusicSpinnerListEndTime);
                        resetList(mMusicSpinnerListTotalTime);
                        musicFileNotFoundError();
                        return;
                    }
                    // The listener is attached only once a player exists to seek.
                    mSeekbar.setOnSeekBarChangeListener(seekBarChanged);

                    // Playing to the end of the file resets the same state as reaching the range
                    // end in updateDisplay.
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public synchronized void onCompletion(MediaPlayer arg0) {
                            mIsPlaying = false;
                            mIsPause = false;
                            mIsFadeIn = false;
                            mIsFadeOut = false;
                            mWaveformView.setPlayback(-1);
                            mSeekbar.setProgress(0);
                            mSeekbar.setEnabled(false);

                            // The next onPlay seeks to the clip start without a fade-in.
                            mPlayerCurrentPosition =
                                    mWaveformView.pixelsToMillisecs(mStartPos);
                            enableDisableButtons();
                            updateDisplay();
                            // Polling stops until the next start.
                            mHandler.removeCallbacks(updatePositionRunnable);
                        }
                    });

                    // Set before start so the first updateDisplay treats the player as playing.
                    mIsPlaying = true;

                    // A fresh start seeks to the range start with a fade-in from 0; a saved resume
                    // point is used without a fade.
                    if (mPlayerCurrentPosition == -1) {
                        mPlayer.seekTo(mPlayStartMsec);
                        mPlayer.start();
                        // Initial volume 0 with duration 5000 rises one step every 50 ms.
                        fadeIn(fadeInDuration, 0);
                    } else {
                        // Resumes at the saved position, for example after reaching the end or a
                        // configuration change.
                        mPlayer.seekTo(mPlayerCurrentPosition);
                        mPlayer.start();
                    }
                    // Max is reset here because the markers may have moved since the last preview.
                    mSeekbar.setEnabled(true);
                    mSeekbar.setMax(mEndPos - mStartPos);

                    // Starts the 100 ms seek bar polling.
                    updatePosition();
                    updateDisplay();
                    enableDisableButtons();
                } else {
                    // Files unknown to PreviewContext are treated as missing: the head entry is
                    // dropped and the error shown.
                    resetList(mMusicSpinnerList);
                    resetList(mMusicSpinnerFileNameList);
                    resetList(mMusicSpinnerListStartTime);
                    resetList(mMusicSpinnerListEndTime);
                    resetList(mMusicSpinnerListTotalTime);
                    musicFileNotFoundError();
                }
            } catch (Exception e) {
                // Any other failure shows an error dialog whose OK button finishes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        R.style.MicroFilmDialog);
                TextView tv = new TextView(this);
                tv.setText(getResources().getText(R.string.music_cannot_play));
                tv.setPadding(30, 30, 30, 30);
                builder.setMessage(tv.getText()).setTitle(
                        getResources().getText(R.string.error));

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Finishes without setting a result.
                                finish();
                            }
                        });

                builder.show();
            }
        } else {
            // Playing or paused with no configuration change: toggle.
            handlePause();
        }
    }

    /**
     * Moves the seek bar to the player's position relative to the start marker and reposts itself
     * every 100 ms in every state; only removeCallbacks stops it.
     */
    private void updatePosition() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                // Progress is in pixels from the start marker, matching setMax(mEndPos -
                // mStartPos).
                mSeekbar.setProgress(mWaveformView.millisecsToPixels(mPlayer
                        .getCurrentPosition()) - mStartPos);
            }
        }

        // Reposting runs even when the player is null or paused.
        mHandler.postDelayed(updatePositionRunnable, 100);
    }

    /**
     * Returns the part between the last '/' and last '.', for example "song" from
     * "/music/song.mp3". Without an extension after the last '/', it looks the path up in the
     * content database and falls back to everything after the last '/'.
     */
    private String getMusicTitle(String filename) {
        // Also true when there is no '/' at all and a '.' exists, since lastIndexOf then returns
        // -1.
        if(filename.lastIndexOf('/') < filename.lastIndexOf('.')){
            return filename.substring(filename.lastIndexOf('/') + 1,
                    filename.lastIndexOf('.'));
        } else {
            ContentLoader mContent;
            ContentDB mContentDB;
            SQLiteDatabase db;
            String sql;
            Cursor mCursor;
            String mMusicName = null;
            try {
                // ContentLoader builds each music model from an id.
                mContent = new ContentLoader(this);
                mContentDB = new ContentDB(this);

                db = mContentDB.getWritableDatabase();

                // Only rows of type '3' are searched, newest first.
                sql = "SELECT * FROM contentbox WHERE type = '3' ORDER BY adddate DESC";
                mCursor = db.rawQuery(sql, null);
                // Every row is compared, so when several match, the last one in this order, the
                // oldest, supplies the name.
                if (mCursor.moveToFirst()) {
                    do
                    {
                        long mID = mCursor.getLong(mCursor.getColumnIndex("id"));
                        // Rows are skipped while the loader reports it is not ready.
                        if(mContent.getIsReady()) {
                            Model temp = mContent.LoadMusic(mID);
                            // Paths must match exactly; a null path or name leaves the result
                            // unchanged.
                            if(temp.getPath() != null && temp.getPath().equals(filename)) {
                                if(temp.getName() != null)
                                    mMusicName = temp.getName();
                            }
                        }
                    } while (mCursor.moveToNext());
                }
                mCursor.close();
                db.close();
                mContentDB.close();
                // No matching row: use the text after the last '/'.
                if(mMusicName == null) {
                    mMusicName = filename.substring(filename.lastIndexOf('/') + 1,
                            filename.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any database failure falls back the same way.
                mMusicName = filename.substring(filename.lastIndexOf('/') + 1,
                        filename.length());
            }
            return mMusicName;
        }
    }

    /**
     * Selects the spinner entry for mFilename; getIndex returns -1 when there is none.
     */
    private void resetSpinnerPosition() {
        mMusicSelectSpinner
                .setSelection(getIndex(mMusicSpinnerFileNameList, mFilename));
    }

    /**
     * Returns the last index whose entry is a suffix of myString, or -1. For example ["a/b.mp3"]
     * matches "x/a/b.mp3" at 0.
     */
    private int getIndex(ArrayList<String> list, String myString) {
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            // A suffix match, not equality, so a shorter stored path can match a longer current
            // one.
            if (myString.endsWith(list.get(i))) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Opens the picker activity for a result with the given request code; onActivityResult
     * branches on 2 and 3.
     */
    private void startMusicSelect(int requestArg) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The picker is addressed by explicit package and class name.
        intent.setClassName("com.teltario.microfilm",
                "com.teltario.microfilm.music.MusicSelectViewPagerActivity");
        Bundle bundle = new Bundle();
        // The picker receives 20000 as totalduration, the current path and the user-selection
        // flag.
        bundle.putInt("totalduration", 20000);
        bundle.putString("key_music_path", mFilename);
        bundle.putBoolean("key_is_user_select", mIsUserSelectMusic);
        intent.putExtras(bundle);

        startActivityForResult(intent, requestArg);
    }

    /**
     * Reads the picked track: a position-zero pick uses the given path and title; a file pick
     * takes its title from the file name when it has an extension; otherwise the filename extra is
     * a number turned into a path by MusicManager. A track already in the lists is only selected;
     * a new one is measured and pushed to the front of all five lists.
     */
    private void loadFromOnActivityResult(Intent dataIntent) {
        mWaveformView.setVisibility(View.GONE);
        // Stored in the static field, so it also drives onResume and pressOK in later instances.
        isPositionZero = dataIntent.getExtras().getBoolean("ispositionzero");
        boolean isFile = dataIntent.getExtras().getBoolean("isfile");
        String musicName;
        // Position-zero picks are never added to the lists.
        if (isPositionZero) {// position 0 music select
            mFilename = dataIntent.getExtras().getString("filename");
            mMusicTitle = dataIntent.getExtras().getString("title");
            musicName = mMusicTitle;
        } else if (isFile) { // music has extracted
            // A file pick always carries a real path.
            mFilename = dataIntent.getExtras().getString("filename");
            mMusicTitle = dataIntent.getExtras().getString("title");
            // With an extension after the last '/', the title comes from the file name; otherwise
            // the picker's title is used.
            if (mFilename.lastIndexOf('/') < mFilename.lastIndexOf('.')) {
                musicName = mFilename.substring(mFilename.lastIndexOf('/') + 1,
                        mFilename.lastIndexOf('.'));
            } else {
                musicName = mMusicTitle;
            }
        } else { // using default music in asset
            // Here the filename extra is a decimal number parsed with Integer.valueOf, so a
            // non-number throws.
            mFilename = MusicManager.getFilePath(Integer.valueOf(dataIntent
                    .getExtras().getString("filename"))); // convert to file name
            mMusicTitle = dataIntent.getExtras().getString("title");
            musicName = mMusicTitle;
        }
        // Already in the lists: select it; the lists stay as they are.
        if (getIndex(mMusicSpinnerFileNameList, mFilename) >= 0) {// duplicate
            // music
            resetSpinnerPosition();
            updateDisplay();
        } else {
            // A new track starts its clip at 0 ms.
            mStartTime = 0;
            Log.i(TAG, "loadFromOnActivityResult mStartTime:" + String.valueOf(mStartTime));

            // The duration read here becomes the entry's end time.
            MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            // For position-zero picks the retriever is only released.
            if (!dataIntent.getExtras().getBoolean("ispositionzero")) {
                try{
                    mediaRetriever.setDataSource(mFilename);
                } catch (Exception e) {
                    Log.v(TAG, "" + e.toString());
                    AssetFileDescriptor mSrcFd = null;
                    try {
                        mSrcFd = this.getAssets().openFd(mFilename);
                        mediaRetriever.setDataSource(
                                mSrcFd.getFileDescriptor(),
                                mSrcFd.getStartOffset(),
                                mSrcFd.getLength());
                    } catch (Exception ne) {
                        Log.v(TAG, "" + ne.toString());
                        // The retriever is released before the early return.
                        releaseRetriever(mediaRetriever);
                        musicFileNotFoundError();
                        return;
                    } finally {
                        if(mSrcFd != null) {
                            try {
                                mSrcFd.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                }

                // -1 as the end time means the whole track, filled in once the file is loaded.
                int duration = -1;
                try {
                    // The duration stays -1 when the metadata is not a number, and
                    // finishOpeningSoundFile then uses the whole track.
                    duration = Integer.valueOf(
                            mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    mMusicDuration = duration;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Release in the normal path.
                if (mediaRetriever != null) {
                    try {
                        mediaRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // All five lists get the new head together; "00:00" is a placeholder that
                // resetListTotalTime overwrites after loading.
                pushToList(mMusicSpinnerList, musicName);
                pushToList(mMusicSpinnerFileNameList, mFilename);
                pushToList(mMusicSpinnerListTotalTime, "00:00");
                pushToList(mMusicSpinnerListStartTime, "0");
                pushToList(mMusicSpinnerListEndTime, String.valueOf(duration));
            } else {
                // Position-zero pick: nothing to read.
                releaseRetriever(mediaRetriever);
            }
            // A fresh adapter makes the spinner re-read the changed lists.
            mMusicArray = new MyAdapter();
            mMusicSelectSpinner.setAdapter(mMusicArray);
            resetSpinnerPosition();
            updateDisplay();
        }
    }

    /**
     * Releases the retriever, logging the checked IOException instead of throwing it.
     */
    private void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts at the front of a list capped at two entries. ["A"] becomes ["C", "A"]; ["A", "B"]
     * becomes ["C", "A"], and the last entry drops off.
     */
    private void pushToList(ArrayList<String> list, String str) {
        final int maxListSize = 2;

        // An empty list takes the new entry as its only element.
        if (list.isEmpty()) {
            list.add(str);
        } else if (list.size() < maxListSize) {
            // Below capacity the list grows by a placeholder slot, then entries shift right one
            // place.
            list.add("");

            // Shifting runs from the end so no entry is overwritten before it is copied.
            for (int i = list.size() - 1; i > 0; i--) {
                list.set(i, list.get(i - 1));
            }
            list.set(0, str);
        } else {
            // At capacity the size stays the same and the last entry is overwritten by the shift.
            for (int i = list.size() - 1; i > 0; i--) {
                list.set(i, list.get(i - 1));
            }
            list.set(0, str);
        }
    }

    /**
     * Moves the entry at position to the front and shifts the ones before it down by one; [A, B]
     * with position 1 becomes [B, A]. The size stays the same.
     */
    private void resetList(ArrayList<String> list, int position) {
        String first = list.get(position);

        for (int i = position; i > 0; i--) {
            list.set(i, list.get(i - 1));
        }

        list.set(0, first);

    }

    /**
     * Drops the head entry and shifts the rest up; [A, B] becomes [B], and a list of zero or one
     * entry becomes empty.
     */
    private void resetList(ArrayList<String> list) {
        // Clearing also covers the empty list, where the loop below would have nothing to shift.
        if (list.size() <= 1) {
            list.clear();
        } else {
            for (int i = 0; i < list.size() - 1; i++) {
                list.set(i, list.get(i + 1));
            }
            list.remove(list.size() - 1);
        }
    }

    /**
     * Writes the formatted duration into the total-time label of the entry matching mFilename.
     */
    private void resetListTotalTime(String mTotalTime) {
        mMusicSpinnerListTotalTime.set(getIndex(mMusicSpinnerFileNameList, mFilename), mTotalTime);
        mMusicSelectSpinner.invalidate();
    }

    /**
     * Spinner adapter reading the title and total-time lists; a new row is inflated for each call,
     * ignoring convertView.
     */
    public class MyAdapter extends BaseAdapter {
        // Music title adapter for Spinner

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // The dropdown row reads both lists at position without a size check.
            LinearLayout mySpinner = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.music_editor_spinner_dropdown_item, parent, false);

            TextView main_text = (TextView) mySpinner
                    .findViewById(R.id.music_title);
            main_text.setText(mMusicSpinnerList.get(position));

            TextView subSpinner = (TextView) mySpinner
                    .findViewById(R.id.music_total_time);
            subSpinner.setText(mMusicSpinnerListTotalTime.get(position));

            return mySpinner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner row shows empty text when an index is beyond either list.
            LinearLayout mySpinner = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.music_editor_spinner_item, parent, false);

            TextView main_text = (TextView) mySpinner.findViewById(R.id.music_title);
            // The title list may be shorter than the position while the lists are being rotated.
            if (mMusicSpinnerList.size() > position) {
                main_text.setText(mMusicSpinnerList.get(position));
            } else {
                main_text.setText("");
            }

            TextView subSpinner = (TextView) mySpinner.findViewById(R.id.music_total_time);
            if (mMusicSpinnerListTotalTime.size() > position) {
                subSpinner.setText(mMusicSpinnerListTotalTime.get(position));
            } else {
                subSpinner.setText("");
            }

            return mySpinner;
        }

        /**
         * The count follows the title list alone.
         */
        @Override
        public int getCount() {
            return mMusicSpinnerList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMusicSpinnerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Leaves without applying the edit, only when launched with ACTION_EDIT. A user-selected track
     * returns the caller's original file and start time with the current offset; otherwise only
     * the pattern and a false selection flag.
     */
    private void preseCancel() {
        if (mIsPlaying) {
            handlePause();
        }
        // Both branches return RESULT_CANCELED with different extras.
        if (mIsUserSelectMusic) {
            // Throws if the launching intent carries no action.
            if (getIntent().getAction().equals(Intent.ACTION_EDIT)) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("filename", mBundle.getString("filename"));
                bundle.putInt("starttime", mBundle.getInt("starttime"));
                bundle.putInt("offset", mOffset);
                bundle.putString("pattern", mMusicPattern);
                bundle.putBoolean("isuserselectmusic", true);
                resultIntent.putExtras(bundle);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        } else {
            // No file or times are returned in this branch.
            if (getIntent().getAction().equals(Intent.ACTION_EDIT)) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("pattern", mMusicPattern);
                bundle.putBoolean("isuserselectmusic", false);
                resultIntent.putExtras(bundle);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        }
    }

    /**
     * Confirms the edit under ACTION_EDIT: pauses, saves the lists, and returns the file, theme id
     * and clip times in milliseconds with RESULT_OK. In mode 1001 the end is capped at start plus
     * mTotalTime.
     */
    private void pressOK() {
        if (mIsPlaying) {
            handlePause();
        }
        // With any other action the activity stays open and no result is set.
        if (getIntent().getAction().equals(Intent.ACTION_EDIT)) {
            // The lists are saved per theme so the next session offers the same recent tracks.
            updateSharePrefs();
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("filename", mFilename);
            // The theme id is passed through unchanged.
            bundle.putLong("themeid", mBundle.getLong("themeid"));
            // The start is derived from the marker pixel at the current zoom, not from mStartTime.
            bundle.putInt("starttime",
                    mWaveformView.pixelsToMillisecs(mStartPos));
            // With start 30000, end 130000 and a limit of 70000, the returned end is 100000.
            if (mMode == 1001
                    && mWaveformView.pixelsToMillisecs(mEndPos - mStartPos) > mTotalTime) {
                bundle.putInt(
                        "endtime",
                        mWaveformView.pixelsToMillisecs(mStartPos)
                                + mTotalTime);
            } else {
                bundle.putInt("endtime",
                        mWaveformView.pixelsToMillisecs(mEndPos));
            }
            bundle.putString("pattern", mMusicPattern);
            bundle.putBoolean("isuserselectmusic", true);
            bundle.putBoolean("ispositionzero", isPositionZero);
            resultIntent.putExtras(bundle);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Marks the error, then shows a dialog that cannot be cancelled. Under ACTION_EDIT its OK
     * saves the lists, returns result code 4 with the pattern and selection flag, shows the
     * fallback toast when the track was not user-selected, and finishes.
     */
    public void musicFileNotFoundError() {
        // Set before the dialog so onStop and onConfigurationChanged follow the error paths even
        // if the dialog is never answered.
        mIsMusicFileNotFoundCalled = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);
        TextView tv = new TextView(this);
        tv.setText(getResources().getText(R.string.music_cannot_play));
        tv.setPadding(30, 30, 30, 30);
        // Back and outside touches do not close it; OK is the only way out.
        builder.setCancelable(false);
        builder.setMessage(tv.getText()).setTitle(
                getResources().getText(R.string.error));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // With another action OK only dismisses the dialog.
                if (getIntent().getAction().equals(Intent.ACTION_EDIT)) {

                    updateSharePrefs();

                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("pattern",
                            mMusicPattern);
                    bundle.putBoolean(
                            "isuserselectmusic",
                            mIsUserSelectMusic);
                    resultIntent.putExtras(bundle);
                    // Result code 4 matches the one onStop sends after an error.
                    setResult(4, resultIntent);
                    if (!mIsUserSelectMusic) {
                        Toast.makeText(
                                MusicEditActivity.this,
                                getResources()
                                        .getText(
                                                R.string.resume_music_as_default),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    finish();
                }
            }
        });

        builder.show();
    }

    /**
     * Play button: toggles or starts the preview from the start marker.
     */
    private View.OnClickListener mPlayListener = new View.OnClickListener() {

        @Override
        public void onClick(View sender) {
            onPlay(mStartPos);
        }

    };

    /**
     * Reset button: pauses, stops the fade and polling, clears the resume point and starts again.
     * Since the state is now stopped, onPlay rebuilds the player and plays from the start marker
     * with a fade-in.
     */
    private View.OnClickListener mResetListener = new View.OnClickListener() {

        @Override
        public void onClick(View sender) {
            // Only a playing player is paused; onPlay releases it anyway.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
            if (mFadeTimer != null) {
                mFadeTimer.cancel();
            }
            mHandler.removeCallbacks(updatePositionRunnable);
            mIsPlaying = false;
            mIsPause = false;
            // Without a resume point onPlay seeks to the range start.
            mPlayerCurrentPosition = -1;
            onPlay(mStartPos);
        }

    };

    /**
     * Dragging the thumb pauses the preview and seeks the player; releasing resumes a paused
     * preview and sets the volume for the new position along the fade curve.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {

        // Runs after onProgressChanged has moved the player to the new position.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isMoveingSeekBar = false;
            // Resumes only a preview that is paused; a stopped one stays stopped.
            if (mIsPlaying == false && mIsPause) {
                handlePause();
            }
            // Thumb range and position are in pixels and converted to milliseconds.
            int maxtime = mWaveformView.pixelsToMillisecs(seekBar.getMax());
            int progresstime = mWaveformView.pixelsToMillisecs(seekBar
                    .getProgress());

            // For a clip over 5000 ms the volume follows the fade-out: max 60000 and progress
            // 57000 give 3000 / 5000 = 0.6, and values over 1 are capped.
            if (maxtime > fadeInDuration) {
                float initialVolume = ((float) (maxtime - progresstime) / (float) fadeOutDuration);
                if (initialVolume > 1) {
                    initialVolume = 1;
                }
                if (mPlayer != null) {
                    mPlayer.setVolume(initialVolume, initialVolume);
                }

            } else {
                // For a clip of 5000 ms or less, volume rises with progress; 2500 gives 0.5.
                float initialVolume = (float) (progresstime) / (float) fadeInDuration;
                if (mPlayer != null) {
                    mPlayer.setVolume(initialVolume, initialVolume);
                }
            }

        }

        // Starting a drag resets the fade level, stops any fade and pauses playback.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isMoveingSeekBar = true;
            // The fade flags are cleared too, so updateDisplay starts fades afresh after resuming.
            iVolume = 0;
            if (mFadeTimer != null) {
                mFadeTimer.cancel();
            }
            mIsFadeIn = false;
            mIsFadeOut = false;
            // handlePause here only pauses, since the preview is playing.
            if (mIsPlaying == true) {
                handlePause();
            }
        }

        // Seeks only during a user drag; progress set by updatePosition is ignored.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Programmatic setProgress calls also arrive here and are filtered by this flag.
            if (isMoveingSeekBar) {

                // Progress is relative to the start marker, so the start pixel is added before
                // converting.
                int pixels = progress + mStartPos;
                if (mPlayer != null) {
                    mPlayer.seekTo(mWaveformView.pixelsToMillisecs(pixels));
                }
            }

        }
    };

    /**
     * Posted by the spinner listener so parsing runs after the loading dialog is shown.
     */
    private Runnable mloadFromFile = new Runnable() {
        @Override
        public void run() {
            loadFromFile();

        }
    };

    /**
     * Pauses the preview, shows a bottom-anchored dialog that cannot be cancelled and runs the
     * pattern search on a worker thread. The worker sets the target positions and posts
     * mMovingToStart back to the handler, which animates the markers to the match.
     */
    private Runnable mComputeSmartMatch = new Runnable() {

        @Override
        public void run() {

            // The preview stops while the search runs.
            if (mIsPlaying) {
                handlePause();
            }

            if (mMovingWaveformDialog != null
                    && mMovingWaveformDialog.isShowing()) {
                mMovingWaveformDialog.dismiss();
            }
            // A plain ProgressDialog is built so its window position can be changed before
            // showing.
            mMovingWaveformDialog = new ProgressDialog(MusicEditActivity.this);
            mMovingWaveformDialog.setCancelable(false);
            mMovingWaveformDialog.setCanceledOnTouchOutside(false);

            // Anchored to the bottom and lifted by one ninth of the screen height.
            mMovingWaveformDialog.getWindow().setGravity(Gravity.BOTTOM);
            mMovingWaveformDialog.setMessage(MusicEditActivity.this
                    .getString(R.string.search_music_part));

            DisplayMetrics metrics = new DisplayMetrics();
            MusicEditActivity.this.getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);

            WindowManager.LayoutParams wmlp = mMovingWaveformDialog.getWindow()
                    .getAttributes();
            wmlp.y = metrics.heightPixels / 9;
            mMovingWaveformDialog.getWindow().setAttributes(wmlp);

            mMovingWaveformDialog.show();

            // computeSmartMatchPoint runs off the main thread; only the handler-posted runnable
            // touches the markers' display.
            Thread smartMatchThread = new Thread() {

                @Override
                public void run() {

                    DisplayMetrics metrics = new DisplayMetrics();
                    MusicEditActivity.this.getWindowManager().getDefaultDisplay()
                            .getMetrics(metrics);

                    // Passes the pattern path, the seek bar width minus its thumb, the current
                    // clip width in pixels, a quarter of the screen height and the target length
                    // in milliseconds.
                    mWaveformView.computeSmartMatchPoint(mMusicPattern,
                            mSeekbar.getWidth()
                                    - mSeekbar.getThumb().getIntrinsicWidth(),
                            mEndPos - mStartPos, metrics.heightPixels / 4, mTotalTime);
                    // The match start is read from the waveform view's mComparePosition after the
                    // computation.
                    newStartPos = mWaveformView.mComparePosition;
                    // The target end is the start plus mTotalTime in pixels.
                    newEndPos = newStartPos
                            + mWaveformView.millisecsToPixels(mTotalTime);
                    // continue on the handler thread
                    mHandler.postDelayed(mMovingToStart, 0);
                }
            };
            smartMatchThread.start();
        }

    };

    /**
     * Target marker positions for mMovingWaveform, written by the smart-match worker.
     */
    private int newStartPos;
    private int newEndPos;

    /**
     * Moves the end marker toward the waveform end in shrinking steps, one step per handler turn,
     * then hands over to mMovingWaveform. With mMaxPos 3000 and end 1500: +500 to 2000, +50 to
     * 2900, +10 to 2980, +1 to 2990, then stop.
     */
    private Runnable mMovingToEnd = new Runnable() {
        @Override
        public void run() {
            // Each band stops at its distance from the end, so the smaller steps take over close
            // to the end.
            if (mEndPos < mMaxPos - 1000) {
                mEndPos += 500;
                updateDisplay();
                mHandler.postDelayed(mMovingToEnd, 0);
            } else if (mEndPos < mMaxPos - 100) {
                mEndPos += 50;
                updateDisplay();
                mHandler.postDelayed(mMovingToEnd, 0);
            } else if (mEndPos < mMaxPos - 20) {
                mEndPos += 10;
                updateDisplay();
                mHandler.postDelayed(mMovingToEnd, 0);
            } else if (mEndPos < mMaxPos - 10) {
                mEndPos += 1;
                updateDisplay();
                mHandler.postDelayed(mMovingToEnd, 0);
            } else {
                // Ends within 10 pixels of mMaxPos.
                mHandler.postDelayed(mMovingWaveform, 0);
            }
        }
    };

    /**
     * Moves the start marker toward 0 in steps of 500, 50, 10 and 1 until it is at most 10 pixels,
     * then starts mMovingToEnd. The markers first open to the full width, then settle on the
     * match.
     */
    private Runnable mMovingToStart = new Runnable() {
        @Override
        public void run() {

            // Each step redraws before the next post, so the marker visibly slides.
            if (mStartPos > 1000) {
                mStartPos -= 500;
                updateDisplay();
                mHandler.postDelayed(mMovingToStart, 0);
            } else if (mStartPos > 100) {
                mStartPos -= 50;
                updateDisplay();
                mHandler.postDelayed(mMovingToStart, 0);
            } else if (mStartPos > 20) {
                mStartPos -= 10;
                updateDisplay();
                mHandler.postDelayed(mMovingToStart, 0);
            } else if (mStartPos > 10) {
                mStartPos -= 1;
                updateDisplay();
                mHandler.postDelayed(mMovingToStart, 0);
            } else {
                // Chains to the end marker sweep.
                mHandler.postDelayed(mMovingToEnd, 0);
            }
        }
    };

    /**
     * Moves the start marker to newStartPos, then the end marker to newEndPos, with steps of 100,
     * 50, 10 and 1 by distance. When both match, it dismisses the dialog, stores the new times in
     * the head entries and plays the new clip.
     */
    private Runnable mMovingWaveform = new Runnable() {
        @Override
        public void run() {

            // The start marker is fully settled before the end marker moves.
            if (mStartPos < newStartPos) {
                if (newStartPos - mStartPos > 1000) {
                    mStartPos += 100;
                    updateDisplay();
                } else if (newStartPos - mStartPos > 100) {
                    mStartPos += 50;
                    updateDisplay();
                } else if (newStartPos - mStartPos > 20) {
                    mStartPos += 10;
                    updateDisplay();
                } else {
                    mStartPos += 1;
                    updateDisplay();
                }
                // Reposts itself until the start marker reaches its target.
                mHandler.postDelayed(mMovingWaveform, 0);
            } else if (mStartPos > newStartPos) {
                if (mStartPos - newStartPos > 1000) {
                    mStartPos -= 100;
                    updateDisplay();
                } else if (mStartPos - newStartPos > 100) {
                    mStartPos -= 50;
                    updateDisplay();
                } else if (mStartPos - newStartPos > 20) {
                    mStartPos -= 10;
                    updateDisplay();
                } else {
                    mStartPos -= 1;
                    updateDisplay();
                }

                mHandler.postDelayed(mMovingWaveform, 0);

            } else if (mEndPos > newEndPos) {
                if (mEndPos - newEndPos > 100) {
                    mEndPos -= 50;
                    updateDisplay();
                } else if (mEndPos - newEndPos > 20) {
                    mEndPos -= 10;
                    updateDisplay();
                } else {
                    mEndPos -= 1;
                    updateDisplay();
                }

                mHandler.postDelayed(mMovingWaveform, 0);

            } else if (mEndPos < newEndPos) {
                if (newEndPos - mEndPos > 100) {
                    mEndPos += 50;
                    updateDisplay();
                } else if (newEndPos - mEndPos > 20) {
                    mEndPos += 10;
                    updateDisplay();
                } else {
                    mEndPos += 1;
                    updateDisplay();
                }
                mHandler.postDelayed(mMovingWaveform, 0);

            } else {
                // Both markers are on target.
                mMovingWaveformDialog.dismiss();
                updateDisplay();
                mIsPause = false;
                mIsPlaying = false;
                mIsStartSmartMatch = false;
                mPlayerCurrentPosition = -1;
                // The head entries keep the new range so a later reload or save uses it.
                mMusicSpinnerListStartTime.set(0,
                        String.valueOf(mWaveformView.pixelsToMillisecs(mStartPos)));
                mMusicSpinnerListEndTime
                        .set(0, String.valueOf(mWaveformView
                                .pixelsToMillisecs(mEndPos)));
                // Starts a fresh preview of the matched clip; the playing flags were cleared just
                // above.
                onPlay(mStartPos);
            }
        }
    };

    /**
     * Adds change to the fade level, clamps it to 0 to 100 and sets the player volume to level /
     * 100; 37 becomes 0.37. Called from the fade timer thread.
     */
    private void updateVolume(int change) {
        iVolume = iVolume + change;

        if (iVolume < 0) {
            iVolume = 0;
        } else if (iVolume > 100) {
            iVolume = 100;
        }

        // Equivalent to iVolume / 100; the clamp that follows keeps it within 0 to 1.
        float fVolume = 1 - ((float) (100 - iVolume) / 100);
        if (fVolume < 0) {
            fVolume = 0;
        } else if (fVolume > 1) {
            fVolume = 1;
        }

        try {
            if (mPlayer != null) {
                mPlayer.setVolume(fVolume, fVolume);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Daemon timer for the current fade; each fade replaces it with a new timer, so starting a
     * fade cancels the previous one.
     */
    private Timer mFadeTimer = new Timer(true);

    /**
     * Raises the volume from its start value to 100 in one-point steps every duration / 100
     * milliseconds, at least 1. With 5000 ms and initialVolume 40, 60 steps of 50 ms take 3000 ms.
     */
    public void fadeIn(int duration, int initialVolume) {

        // A duration of 0 or less means full volume at once.
        if (duration > 0) {
            iVolume = 0;
        } else {
            iVolume = 100;
        }

        // A positive start value overrides the default, as when a fade begins partway through.
        if (initialVolume > 0) {
            iVolume = initialVolume;
        }
        // Applies the starting level before the first tick.
        updateVolume(0);

        if (duration > 0) {
            if(mFadeTimer!=null){
                mFadeTimer.cancel();
            }
            // A cancelled Timer cannot schedule again, so a new one is created.
            mFadeTimer = new Timer(true);

            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer thread and stops its own timer at 100.
                    updateVolume(1);
                    if (iVolume == 100) {
                        if(mFadeTimer!=null){
                            mFadeTimer.cancel();
                        }
                    }

                }
            };

            // 100 steps over the duration; durations below 100 ms use a 1 ms step.
            int delay = duration / 100;
            if (delay == 0) {
                delay = 1;
            }

            mFadeTimer.schedule(timerTask, delay, delay);
        }
    }

    /**
     * Lowers the volume from 100, or from a positive initialVolume, by one point every duration /
     * 100 milliseconds until 0. With 5000 ms and 80, 80 steps of 50 ms reach silence in 4000 ms.
     */
    public void fadeOut(int duration, int initialVolume) {
        if (duration > 0) {
            iVolume = 100;
        } else {
            iVolume = 0;
        }

        if (initialVolume > 0) {
            iVolume = initialVolume;
        }
        updateVolume(0);

        // A duration of 0 or less sets the level without a timer; by default that is 0.
        if (duration > 0) {
            if(mFadeTimer!=null){
                mFadeTimer.cancel();
                mFadeTimer = null;
            }

            mFadeTimer = new Timer(true);

            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer thread; the timer stops itself at 0.
                    updateVolume(-1);
                    if (iVolume == 0 && mFadeTimer!=null) {
                        mFadeTimer.cancel();
                    }
                }
            };

            int delay = duration / 100;
            if (delay == 0) {
                delay = 1;
            }
            mFadeTimer.schedule(timerTask, delay, delay);
        }
    }

    /**
     * Saves a flag and the five lists under keys prefixed with the caller's theme id, so each
     * theme keeps its own recent tracks.
     */
    private void updateSharePrefs() {

        // The flag tells loadSharePrefs that saved lists exist for this theme.
        mSharePrefs.edit()
                .putBoolean(
                        String.valueOf(mBundle.getLong("themeid"))
                                + "music-shareprefs-initial", true).commit();

        // Each list is saved as a count key plus one key per entry.
        putSharePrefStringList(
                mMusicSpinnerList,
                String.valueOf(mBundle.getLong("themeid"))
                        + "music-shareprefs-spinnerlist");
        putSharePrefStringList(
                mMusicSpinnerFileNameList,
                String.valueOf(mBundle.getLong("themeid"))
                        + "music-shareprefs-filenamelist");
        putSharePrefStringList(
                mMusicSpinnerListStartTime,
                String.valueOf(mBundle.getLong("themeid"))
                        + "music-shareprefs-starttime");
        putSharePrefStringList(
                mMusicSpinnerListEndTime,
                String.valueOf(mBundle.getLong("themeid"))
                        + "music-shareprefs-endtime");
        putSharePrefStringList(
                mMusicSpinnerListTotalTime,
                String.valueOf(mBundle.getLong("themeid"))
                        + "music-shareprefs-totaltime");
    }

    /**
     * Appends the saved lists for this theme when its flag is set. If the caller's user-selected
     * file differs from the saved head, that file is moved to the front when present, or pushed as
     * a new entry; otherwise the saved head path becomes mFilename.
     */
    private void loadSharePrefs() {
        // Without the flag the lists stay as they are.
        Boolean mSharePrefsInitial = mSharePrefs.getBoolean(String.valueOf(mBundle.getLong("themeid")) + "music-shareprefs-initial", false);
        if (mSharePrefsInitial) {
            // Items are appended, so this expects empty lists.
            getSharePrefStringList(
                    mMusicSpinnerList,
                    String.valueOf(mBundle.getLong("themeid"))
                            + "music-shareprefs-spinnerlist");
            getSharePrefStringList(
                    mMusicSpinnerFileNameList,
                    String.valueOf(mBundle.getLong("themeid"))
                            + "music-shareprefs-filenamelist");
            getSharePrefStringList(
                    mMusicSpinnerListStartTime,
                    String.valueOf(mBundle.getLong("themeid"))
                            + "music-shareprefs-starttime");
            getSharePrefStringList(
                    mMusicSpinnerListEndTime,
                    String.valueOf(mBundle.getLong("themeid"))
                            + "music-shareprefs-endtime");
            getSharePrefStringList(
                    mMusicSpinnerListTotalTime,
                    String.valueOf(mBundle.getLong("themeid"))
                            + "music-shareprefs-totaltime");
            // The caller's track takes priority over the saved head only when it was
            // user-selected.
            if (mIsUserSelectMusic && mMusicSpinnerFileNameList.size() > 0
                    && !mFilename.equals(mMusicSpinnerFileNameList.get(0))) {

                boolean isFileInTheList = false;
                int theListPosition = 0;
                for (int i = 0; i < mMusicSpinnerFileNameList.size(); i++) {
                    if (mFilename.equals(mMusicSpinnerFileNameList.get(i))) {
                        theListPosition = i;
                        isFileInTheList = true;
                    }
                }
                // A known file is rotated to the front in all five lists.
                if (isFileInTheList) {
                    resetList(mMusicSpinnerList, theListPosition);
                    resetList(mMusicSpinnerFileNameList, theListPosition);
                    resetList(mMusicSpinnerListTotalTime, theListPosition);
                    resetList(mMusicSpinnerListStartTime, theListPosition);
                    resetList(mMusicSpinnerListEndTime, theListPosition);
                } else if (!mFilename.isEmpty()) {
                    // An unknown, non-empty file gets a title from its name or the content
                    // database.
                    mMusicTitle = getMusicTitle(mFilename);
                    pushToList(mMusicSpinnerList, mMusicTitle);
                    pushToList(mMusicSpinnerFileNameList, mFilename);
                    // Its total-time label is mTotalTime, and its range is the caller's start and
                    // end, with -1 left for the loader to fill.
                    pushToList(mMusicSpinnerListTotalTime, TimeFormat.msecToTimeFormat(mTotalTime));
                    pushToList(mMusicSpinnerListStartTime, String.valueOf(mStartTime));
                    pushToList(mMusicSpinnerListEndTime, String.valueOf(mEndTime));
                }
            } else {
                // No user selection, or the same file: the saved head path becomes current.
                if (mMusicSpinnerFileNameList.size() > 0) {
                    mFilename = mMusicSpinnerFileNameList.get(0);
                }
            }
        }
    }

    /**
     * Writes a list under prefix_0 as its size, then prefix_1 to prefix_n as entries; ["A", "B"]
     * under P gives P_0 = "2", P_1 = "A", P_2 = "B".
     */
    private void putSharePrefStringList(ArrayList<String> arrList,
                                        String destSharePref) {
        // Each key is committed separately, one write per entry.
        mSharePrefs
                .edit()
                .putString(destSharePref + "_" + String.valueOf(0),
                        String.valueOf(arrList.size())).commit();
        // Keys beyond the new size from a longer earlier save stay behind but are not read, since
        // the count bounds reading.
        for (int i = 1; i <= arrList.size(); i++) {
            mSharePrefs
                    .edit()
                    .putString(destSharePref + "_" + String.valueOf(i),
                            arrList.get(i - 1)).commit();
            Log.v(TAG, "putSharePrefStringList:" + arrList.get(i - 1));
        }
    }

    /**
     * Reads prefix_0 as the count, default "0", and appends prefix_1 to prefix_n; a missing item
     * reads as "".
     */
    private void getSharePrefStringList(ArrayList<String> arrList,
                                        String destSharePref) {
        // A count that is not a number throws here.
        int theMax = Integer.valueOf(mSharePrefs.getString(destSharePref
                + "_" + String.valueOf(0), "0"));
        // A count of 0 leaves the list unchanged.
        if (theMax != 0) {
            for (int i = 1; i <= theMax; i++) {
                arrList.add(mSharePrefs.getString(
                        destSharePref + "_" + String.valueOf(i), ""));
                Log.v(TAG, "getSharePrefStringList:" + arrList.get(i - 1));
            }
        }
    }

    /**
     * Flags smart match as running and posts the search on the main handler; the flag also lets a
     * reload restart it.
     */
    private void autoSearchMusic() {
        mIsStartSmartMatch = true;
        mHandler.postDelayed(mComputeSmartMatch, 0);

    }

    /**
     * Starts a one-finger drag: a touch within 25 pixels of the start marker grabs it, else one
     * near the end marker grabs that, else both move together. It records the starting positions,
     * stops playback and fades in the clip-length label.
     */
    @Override
    public void waveformMultiTouchStart(float x) {
        // Touches are ignored before a file has loaded.
        if (mWaveformView.isInitialized()) {

            // Touch x plus mOffset gives the waveform pixel; when both markers are within 25
            // pixels the start marker wins.
            if (mOffset + x >= mStartPos - 25
                    && mOffset + x <= mStartPos + 25) {
                mCurrentTouchMarker = mStartMarker;
            } else if (mOffset + x >= mEndPos - 25
                    && mOffset + x <= mEndPos + 25) {
                mCurrentTouchMarker = mEndMarker;
            }

            // Highlights the grabbed marker, or both when the clip moves as a whole.
            if (mCurrentTouchMarker == mStartMarker) {
                mWaveformView.setShowMarker(true, false);
            } else if (mCurrentTouchMarker == mEndMarker) {
                mWaveformView.setShowMarker(false, true);
            } else {

                mWaveformView.setShowMarker(true, true);

            }

            // Moves are measured from these values.
            mTouchStart = x;
            mTouchInitialStartPos = mStartPos;
            mTouchInitialEndPos = mEndPos;

            // Dragging always stops the preview and clears the playback line.
            if (mIsPlaying) {
                handlePause();
                mWaveformView.setPlayback(-1);
                mSeekbar.setProgress(0);
                mHandler.removeCallbacks(updatePositionRunnable);
            }

            // Places and fades in the clip-length label above the clip.
            resetCroptimeInfo();
            startCroptimeAnimation(true);
        }
    }

    /**
     * Applies a one-finger move. A start drag pushes the end marker out to keep 20 seconds between
     * them, an end drag pulls the start marker back, and a drag outside both moves the clip
     * keeping its width. Each move updates the head list entries.
     */
    @Override
    public void waveformMultiTouchMove(float x) {

        // Ignored while a two-finger gesture is active.
        if (!mTouchWaveformMulti && mWaveformView.isInitialized()) {
            float delta = x - mTouchStart;

            // The delta is added to the starting positions, not the current ones.
            if (mCurrentTouchMarker == mStartMarker) {
                // With 20 seconds equal to 200 pixels and the end at 900, a start up to 699 moves
                // alone; 750 pushes the end to 950, clamped to mMaxPos.
                if ((markerStartTrap((int) (mTouchInitialStartPos + delta)) + mWaveformView
                        .millisecsToPixels(20000)) < mEndPos) {
                    mWaveformView.setShowMarker(true, false);
                    mStartPos = markerStartTrap((int) (mTouchInitialStartPos + delta));
                } else {
                    mWaveformView.setShowMarker(true, true);
                    mStartPos = markerStartTrap((int) (mTouchInitialStartPos + delta));
                    // The end follows the start to keep the 20-second minimum.
                    mEndPos = markerEndTrap(mStartPos + mWaveformView.millisecsToPixels(20000));
                }
                // The head entry mirrors the live range so a reload or save keeps it.
                mMusicSpinnerListStartTime.set(0, String.valueOf(mWaveformView
                        .pixelsToMillisecs(mStartPos)));
                mMusicSpinnerListEndTime
                        .set(0, String.valueOf(mWaveformView
                                .pixelsToMillisecs(mEndPos)));

                resetCroptimeInfo();
                updateDisplay();

            } else if (mCurrentTouchMarker == mEndMarker) {
                // An end that would come within 20 seconds of the start drags the start back with
                // it.
                if (markerEndTrap((int) (mTouchInitialEndPos + delta)) > mStartPos
                        + mWaveformView.millisecsToPixels(20000)) {
                    mWaveformView.setShowMarker(false, true);
                    mEndPos = markerEndTrap((int) (mTouchInitialEndPos + delta));
                } else {
                    mWaveformView.setShowMarker(true, true);
                    mEndPos = markerEndTrap((int) (mTouchInitialEndPos + delta));
                    // The start is clamped at 0, so near the waveform start the gap may fall below
                    // 20 seconds.
                    mStartPos = markerStartTrap((mEndPos - mWaveformView
                            .millisecsToPixels(20000)));
                }

                mMusicSpinnerListStartTime.set(0, String.valueOf(mWaveformView
                        .pixelsToMillisecs(mStartPos)));
                mMusicSpinnerListEndTime
                        .set(0, String.valueOf(mWaveformView
                                .pixelsToMillisecs(mEndPos)));
                // This sets the label text, which resetCroptimeInfo then sets again along with its
                // position.
                mCropTimeText.setText(TimeFormat
                        .msecToTimeFormat(mWaveformView.pixelsToMillisecs(mEndPos
                                - mStartPos)));

                resetCroptimeInfo();
                updateDisplay();

            } else {
                // The whole clip moves, clamped with its own starting width so it stays inside the
                // waveform at the same length.
                if (markerStartTrap((int) (mTouchInitialStartPos + delta)) >= 0
                        && markerEndTrap((int) (mTouchInitialEndPos + delta)) <= mMaxPos) {
                    mWaveformView.setShowMarker(true, true);
                    // With a 300-pixel clip and mMaxPos 1000, a start of 800 is clamped to 700.
                    mStartPos = waveformStartCropTrap(((int) (mTouchInitialStartPos + delta)),
                            mTouchInitialEndPos - mTouchInitialStartPos);
                    mEndPos = waveformEndCropTrap(((int) (mTouchInitialEndPos + delta)),
                            mTouchInitialEndPos - mTouchInitialStartPos);
                    mMusicSpinnerListStartTime.set(0, String.valueOf(mWaveformView
                            .pixelsToMillisecs(mStartPos)));
                    mMusicSpinnerListEndTime.set(0, String.valueOf(mWaveformView
                            .pixelsToMillisecs(mEndPos)));
                    updateDisplay();
                    resetCroptimeInfo();
                }
            }
        }
    }

    @Override
    public void waveformMultiTouchEnd() {
        Log.i("waveformTouchEnd", "waveformTouchEnd");
        // A cancelled two-finger touch ends here without its pointer-up.
        mTouchWaveformMulti = false;
        if (mWaveformView.isInitialized()) {
            mCurrentTouchMarker = null;
            mWaveformView.setShowMarker(false, false);

            startCroptimeAnimation(false);

            // The final range is stored in milliseconds in the fields and the head entries.
            mStartTime = mWaveformView.pixelsToMillisecs(mStartPos);
            mEndTime = mWaveformView.pixelsToMillisecs(mEndPos);
            mMusicSpinnerListStartTime.set(0, String.valueOf(mStartTime));
            mMusicSpinnerListEndTime.set(0, String.valueOf(mEndTime));
            mIsPause = false;
            mIsPlaying = false;
            mPlayerCurrentPosition = -1;
            // Each touch ends with a fresh preview of the new clip from its start.
            onPlay(mStartPos);
        }
    }

    /**
     * Starts a two-finger gesture: records both finger positions and the current range and
     * highlights both markers. mTouchWaveformMultiLeft decides which finger drives which marker in
     * the moves.
     */
    @Override
    public void waveformMultiTouchStartMulti(float x1, float x2) {
        Log.i("waveformTouchStartMulti", "waveformTouchStartMulti");
        mTouchWaveformMulti = true;
        mTouchStart = x1;
        mTouchStartMulti = x2;
        // A first finger left of the second drives the start marker; otherwise the second finger
        // does.
        if (x1 < x2) {
            mTouchWaveformMultiLeft = false;
        } else {
            mTouchWaveformMultiLeft = true;
        }
        mTouchInitialEndPos = mEndPos;
        mTouchInitialStartPos = mStartPos;
        mWaveformView.setShowMarker(true, true);
    }

    /**
     * Moves each marker with its own finger while the clip stays longer than 20 seconds. Otherwise
     * the clip is pinned at exactly 20 seconds and the gesture rebases on the current fingers, so
     * further movement is measured from there.
     */
    @Override
    public void waveformMultiTouchMoveMulti(float x1, float x2) {
        Log.i("waveformTouchMoveMulti", "waveformTouchMoveMulti");

        // Kept true so one-finger moves stay ignored during the gesture.
        mTouchWaveformMulti = true;

        // In this branch the second finger drives the start and the first the end.
        if (mTouchWaveformMultiLeft) {
            float delta2 = x2 - mTouchStartMulti;
            float delta1 = x1 - mTouchStart;

            // Accepted only when the clamped width is still over 20 seconds.
            if (markerStartTrap((int) (mTouchInitialStartPos + delta2)) >= 0
                    && markerEndTrap((int) (mTouchInitialEndPos + delta1)) <= mMaxPos
                    && markerEndTrap((int) (mTouchInitialEndPos + delta1))
                    - markerStartTrap((int) (mTouchInitialStartPos + delta2)) > mWaveformView
                    .millisecsToPixels(20000)) {

                // Both traps use 20 seconds as the minimum width.
                mStartPos = waveformStartCropTrap(((int) (mTouchInitialStartPos + delta2)), mWaveformView
                        .millisecsToPixels(20000));
                mEndPos = waveformEndCropTrap(((int) (mTouchInitialEndPos + delta1)),
                        mWaveformView.millisecsToPixels(20000));
                mMusicSpinnerListStartTime.set(0, String.valueOf(mWaveformView
                        .pixelsToMillisecs(mStartPos)));
                mMusicSpinnerListEndTime.set(0, String.valueOf(mWaveformView
                        .pixelsToMillisecs(mEndPos)));

                updateDisplay();
                resetCroptimeInfo();
            } else {
                // Too narrow: the start is set 20 seconds before the end, if that is not before 0.
                if (mEndPos - mWaveformView.millisecsToPixels(20000) >= 0) {
                    mStartPos = mEndPos - mWaveformView.millisecsToPixels(20000);
                    mTouchInitialStartPos = mStartPos;
                    mTouchInitialEndPos = mEndPos;
                    mTouchStart = x1;
                    mTouchStartMulti = x2;

                    mMusicSpinnerListStartTime.set(0, String.valueOf(mWaveformView
                            .pixelsToMillisecs(mStartPos)));
                    mMusicSpinnerListEndTime.set(0, String.valueOf(mWaveformView
                            .pixelsToMillisecs(mEndPos)));
                    updateDisplay();
                    resetCroptimeInfo();

                }
            }

        } else {
            // Here the first finger drives the start and the second the end.
            float delta1 = x1 - mTouchStart;
            float delta2 = x2 - mTouchStartMulti;
            if (markerStartTrap((int) (mTouchInitialStartPos + delta1)) >= 0
                    && markerEndTrap((int) (mTouchInitialEndPos + delta2)) <= mMaxPos
                    && markerEndTrap((int) (mTouchInitialEndPos + delta2))
                    - markerStartTrap((int) (mTouchInitialStartPos + delta1)) > mWaveformView
                    .millisecsToPixels(20000)) {
                mStartPos = waveformStartCropTrap(((int) (mTouchInitialStartPos + delta1)), mWaveformView
                        .millisecsToPixels(20000));
                mEndPos = waveformEndCropTrap(((int) (mTouchInitialEndPos + delta2)),
                        mWaveformView.millisecsToPixels(20000));

                mMusicSpinnerListStartTime.set(0, String.valueOf(mWaveformView
                        .pixelsToMillisecs(mStartPos)));
                mMusicSpinnerListEndTime.set(0, String.valueOf(mWaveformView
                        .pixelsToMillisecs(mEndPos)));
                updateDisplay();
                resetCroptimeInfo();
            } else {
                // Too narrow: the end is set 20 seconds after the start, if that fits within
                // mMaxPos.
                if (mStartPos + mWaveformView.millisecsToPixels(20000) <= mMaxPos) {
                    mEndPos = mStartPos + mWaveformView.millisecsToPixels(20000);
                    mTouchInitialStartPos = mStartPos;
                    mTouchInitialEndPos = mEndPos;
                    mTouchStart = x1;
                    mTouchStartMulti = x2;

                    mMusicSpinnerListStartTime.set(0, String.valueOf(mWaveformView
                            .pixelsToMillisecs(mStartPos)));
                    mMusicSpinnerListEndTime.set(0, String.valueOf(mWaveformView
                            .pixelsToMillisecs(mEndPos)));
                    updateDisplay();
                    resetCroptimeInfo();
                }
            }
        }
    }

    /**
     * One of two fingers lifted: the remaining finger at x continues as a one-finger drag. The
     * grabbed marker is picked again near x, with null moving both, and the drag is rebased on the
     * current range.
     */
    @Override
    public void waveformMultiTouchEndMulti(float x) {
        // Same 25-pixel grab area as waveformMultiTouchStart; the start marker is checked first.
        if (mOffset + x >= mStartPos - 25 && mOffset + x <= mStartPos + 25) {
            mCurrentTouchMarker = mStartMarker;
        } else if (mOffset + x >= mEndPos - 25
                && mOffset + x <= mEndPos + 25) {
            mCurrentTouchMarker = mEndMarker;
        } else {
            mCurrentTouchMarker = null;
        }

        if (mCurrentTouchMarker == mStartMarker) {
            mWaveformView.setShowMarker(true, false);
        } else if (mCurrentTouchMarker == mEndMarker) {
            mWaveformView.setShowMarker(false, true);
        } else {

            mWaveformView.setShowMarker(true, true);

        }

        // Clearing the flag lets single-finger moves resume from this position.
        mTouchWaveformMulti = false;
        mTouchStart = x;
        mTouchInitialStartPos = mStartPos;
        mTouchInitialEndPos = mEndPos;
    }

    /**
     * Fades the clip-length label in or out over 250 ms.
     */
    private void startCroptimeAnimation(boolean isFadein) {
        if (isFadein) {
            Animation fadein = new AlphaAnimation(0, 1);
            fadein.setDuration(250);
            // setFillAfter keeps the final alpha, so after a fade-out the label stays transparent
            // though still VISIBLE.
            fadein.setFillAfter(true);
            mCropTimeText.startAnimation(fadein);
            mCropTimeText.setVisibility(View.VISIBLE);
        } else {
            Animation fadeout = new AlphaAnimation(1, 0);
            fadeout.setDuration(250);
            fadeout.setFillAfter(true);
            mCropTimeText.startAnimation(fadeout);
        }
    }

    /**
     * Shows the clip length in the label and places it at the clip's middle pixel minus 5; a clip
     * from 100 to 500 puts it at x 295.
     */
    private void resetCroptimeInfo() {
        mCropTimeText.setText(TimeFormat
                .msecToTimeFormat(mWaveformView.pixelsToMillisecs(mEndPos
                        - mStartPos)));
        // The x is in waveform pixels without mOffset, unlike the marker layout in updateDisplay.
        mCropTimeText.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                mStartPos + (mEndPos - mStartPos) / 2 - 5, 0));
    }
}
