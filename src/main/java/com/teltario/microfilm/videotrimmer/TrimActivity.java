/*
 * Runs a video trim screen: a GL surface previews the clip, and below it a sideways-scrolling
 * strip of thumbnails sits under two draggable handles whose span is the marked range handed back
 * to the caller. init builds the views and a TrimVideoController, whose callbacks report size,
 * duration and readiness. Only when both layout and controller are ready does closeProcessDialog
 * post the message that applies Intent extras. Scroll offset and handle pixels become milliseconds
 * through mScreenDurationMs, and each change is pushed to the shared Timer and the controller.
 * Playback runs the Timer between the marked times while a 10 ms Handler loop moves TrimCanvas's
 * playing line.
 */
package com.teltario.microfilm.videotrimmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.mydraft.DraftUtils;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.videotrimmer.shader.CropShader;
import com.teltario.microfilm.videotrimmer.shader.DefaultShader;

import java.io.File;

public class TrimActivity extends Activity implements View.OnClickListener,
        TrimSurfaceView.TrimSurfaceCallback, TrimVideoController.ControllerCallback {

    // Customer seek bar
    private ImageView mLeftBtn;
    /**
     * Handle images are positioned with setX, so their x is the marker pixel minus mLeftBtnOffset
     * or mRightBtnOffset rather than a layout margin.
     */
    private ImageView mRightBtn;
    private TrimCanvas mCanvas;
    private TextView mTrimTimeTextView;
    private TextView mTrimSecView;

    // Customer seek bar changed source
    private int m9PngBtnLeftMargin;
    /**
     * Margins of the stretchable bar drawn between the handles: left margin equals the left marker
     * pixel, right margin is mSeekBarWidth minus the right marker pixel, so the bar spans exactly
     * the marked range.
     */
    private int m9PngBtnRightMargin;

    // GUI
    private RelativeLayout mVideoAreaLayout;
    private RelativeLayout mGlSurfaceViewLayout;
    private ImageView mPlayBtn;
    private ImageView mSwitchModeBtn;
    private ImageView mVolumeBtn;
    private RelativeLayout mCanvasLayout;
    private RelativeLayout mSeekBarLayout;
    private ImageView m9PngSeekBar;
    private RelativeLayout.LayoutParams m9PngSeekBarParams;
    private RelativeLayout mOtherAreaLayout;
    private LinearLayout mTimeAreaLayout;
    private LinearLayout mSeekBarAreaLayout;
    private LinearLayout mToolsArea;
    private View mToolsRightPaddingView;
    private View mToolsLeftPaddingView;
    private ImageView mTimeAreaLeftLine;
    private ImageView mTimeAreaRightLine;
    private ProgressBar mProgressBar;
    /**
     * Loading dialog opened at the start of init; closeProcessDialog dismisses it only once both
     * the layout and the controller report done.
     */
    private ProgressDialog mDialog;

    //Control
    private TrimSurfaceView mSurfaceView;
    private TrimVideoController mController;

    // Shader
    private DefaultShader mCurrentShader;

    // Timer
    private Timer mTimer;
    private Handler mTimerHandler;
    /**
     * Delay between playing-line refreshes; the update runnable reposts itself at this interval
     * while playback runs.
     */
    private final int mTimerDelayMS = 10;

    // Screenshot
    private ScreenshotAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private int mImageWidth;
    /**
     * Thumbnail count: the number of whole 10-second frames in the video, but never fewer than
     * showInScreen (6).
     */
    private float mLoadImgNum;

    private String mFilePath;
    /**
     * Time, in ms, scrolled past on the thumbnail strip; marker times are the handle pixel
     * converted to ms plus this offset.
     */
    private float mCurrentMoveTimeMs;
    private int mSeekBarAreaHeight;
    /**
     * Width in pixels of the trim bar, set by resetLayout from the screen size and orientation;
     * every pixel/ms conversion depends on it.
     */
    private int mSeekBarWidth;
    /**
     * Pixel width and height given to each handle ImageView when it is added to the seek bar
     * layout.
     */
    private int mSeekBtnWidth = 80;

    // Marked
    private int mTouchStart;
    /**
     * Handle positions and raw touch x captured at ACTION_DOWN; drag moves add the finger's raw-x
     * delta to these starting positions.
     */
    private int mInitLeftPos;
    private int mInitRightPos;
    private int mLeftPos;
    private int mRightPos;
    /**
     * Marked range in ms within the whole video; these are the values saved, restored and returned
     * as Trim_Start_Time and Trim_End_Time.
     */
    private float mMarkedStartTimeMs, mMarkedEndTimeMs;
    /**
     * Which handle is being dragged; updateDisplay only moves the handle whose flag is set.
     */
    private boolean mShowStartMarker = false;
    private boolean mShowEndMarker = false;
    /**
     * Pixel offsets subtracted from the marker position when placing a handle; resetSeekBar
     * switches the right one between 60 in landscape and 40 in portrait.
     */
    private int mRightBtnOffset = 40;
    private int mLeftBtnOffset = 20;

    // Video
    private double mScreenDurationMs;
    /**
     * Pixel span the handles may cover; resetVideoParams leaves it equal to mSeekBarWidth in both
     * of its branches.
     */
    private int mMaxSeekBarLength;
    private long mDurationMs;
    private int mVideoWidth;
    private int mVideoHeight;

    // Trim Time
    private float mTrimTime;
    /**
     * Number of thumbnail images that fit across the trim bar at once; used to size each image and
     * to set the minimum thumbnail count.
     */
    private float showInScreen = 6.0f;

    private int mVideoMinTimeMS = 3000;
    private int mVideoMaxTime = 60; // second
    /**
     * Longest allowed trim, 60 s, in ms; also the time a full-width bar covers when the video is
     * at least that long.
     */
    private int mVideoMaxTimeMS = mVideoMaxTime * 1000;
    /**
     * Time covered by one thumbnail: (60 / 6) * 1000 = 10000 ms.
     */
    private float frameTrimInterval = ((float) mVideoMaxTime / showInScreen) * 1000;  // ms
    /**
     * Two readiness flags that must both be true before the loading dialog closes and Intent data
     * are applied.
     */
    private boolean mIsVideoControllerDone = false;
    private boolean mIsInitDone = false;
    /**
     * Stays true once the file-not-found dialog is shown; it blocks a second dialog, layout
     * refreshes on configuration change and the tutorial.
     */
    private boolean mIsFileNotFindDialogShowing = false;

    // Tutorial
    private SharedPreferences mTrimPreference;
    private final String TRIM_PREFERENCE = "TrimPreference";
    private final String NEED_TO_SHOW_TUTORIAL = "need_to_show_tutorial";
    private boolean mIsShowTutorialNow = false;

    // status and action
    private boolean showToastFlag = true;
    private boolean mIsTouching = false;
    /**
     * These are static, so their values carry over to any later instance of this activity in the
     * same process.
     */
    private static boolean isPlaying = false;
    /**
     * When true, the next startToPlay restarts the Timer at the marked start instead of resuming
     * from the paused time.
     */
    private static boolean isNeedToResetTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getResources().getString(R.string.trim_title));

        // A restored instance takes the path from the saved Bundle; a fresh launch takes it from
        // the Intent extra of the same key.
        if(savedInstanceState != null) {
            mFilePath = savedInstanceState.getString("Trim_Video_Path");
        } else {
            mFilePath = getIntent().getStringExtra("Trim_Video_Path");
        }

        Log.e("TrimActivity", "onCreate");

        // A missing or null path skips all setup and only shows the error dialog, whose button
        // finishes the activity.
        if(checkFile(mFilePath)) {
            init();
            if(savedInstanceState != null) {
                // Saved values are applied after init so the views, controller and Timer they
                // touch already exist.
                getDataFromBundle(savedInstanceState);
            }
        } else {
            showFileNotFindDialog();
        }
    }

    /**
     * Non-cancelable error dialog whose only button finishes the activity; the flag stops
     * duplicate dialogs when several code paths report a missing file.
     */
    private void showFileNotFindDialog() {
        if (!mIsFileNotFindDialogShowing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.preview_no_image);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            mIsFileNotFindDialogShowing = true;
        }
    }

    /**
     * Setup order matters: views are found first, then the surface, controller and Timer are
     * created, then resetLayout fixes mSeekBarWidth. initVideoInfo derives the ms-per-pixel scale
     * from that width and mDurationMs, which the controller reports through setVideoInfo. The
     * marker and thumbnail setup that follow need that scale and image width.
     */
    private void init() {
        mDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true);
        mTrimPreference = getSharedPreferences(TRIM_PREFERENCE, MODE_PRIVATE);

        setContentView(R.layout.video_trimmer_view); // setLayout
        try {
            initGUI();
            initSetGUI();
            resetLayout();
            initVideoInfo();

            initCustomerSeekBar();
            initScreenshot();

            // close process dialog
            mIsInitDone = true;
            // Only dismisses if the controller has already called notifyInitDone; otherwise
            // notifyInitDone closes the dialog later.
            closeProcessDialog();
        } catch (Exception e) {
            e.printStackTrace();

            mIsInitDone = false;
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            showFileNotFindDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("TrimActivity", "onConfigurationChanged");

        // Recomputes everything that depends on screen size, in dependency order: layout sets the
        // bar width, resetVideoParams rebuilds the ms-per-pixel scale and image width, and the
        // thumbnails and handles are then redrawn with it.
        if(!mIsFileNotFindDialogShowing) {
            // Shows the error dialog if the file has disappeared since launch.
            checkFile();
            resetLayout();
            resetVideoParams();
            resetScreenshot();
            resetSeekBar(false);
            showTutorial();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("TrimActivity", "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before init finishes, so a restore after a failed start falls back to
        // defaults.
        if(mIsInitDone) {
            outState.putString("Trim_Video_Path", mFilePath);

            // Scale type 1 means the crop shader is active and 0 means any other shader;
            // getDataFromBundle and getDataFromIntent map the same numbers back.
            int scaleType = 0;
            if (mCurrentShader.getName().equals("CropShader")) {
                scaleType = 1;
            }
            outState.putInt("Trim_Scale_Type", scaleType);

            outState.putFloat("Trim_Volume", mController.getVolume());
            outState.putFloat(
                    "Trim_Start_Time",
                    mMarkedStartTimeMs);
            outState.putFloat(
                    "Trim_End_Time",
                    mMarkedEndTimeMs);
        }
    }

    /**
     * Applies the settings the caller passed in, once and only after the dialog has closed, when
     * it runs from handler message 2. Scale type picks the shader and toggle icon. A volume of
     * exactly 0 or 1 sets mute or full, and other values are ignored. Start and end times replace
     * the markers. The extras are then removed so that a later call applies nothing.
     */
    private void getDataFromIntent() {
        if(mIsInitDone) {
            Intent intent = getIntent();
            int scaleType = intent.getIntExtra("Trim_Scale_Type", -1);
            if (scaleType != -1) {
                switch (scaleType) {
                    case 0:
                        mCurrentShader = new DefaultShader(this);
                        mSwitchModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_fill));
                        break;
                    case 1:
                        mCurrentShader = new CropShader(this);
                        mSwitchModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_fit));
                        break;
                    default:
                        break;
                }
                mSurfaceView.setFilter(mCurrentShader);
            }

            float intentVolume = intent.getFloatExtra("Trim_Volume", -1);
            if (intentVolume != -1) {
                if (intentVolume == 0) {
                    mController.changeVolumeValue(false);
                    mVolumeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_voice_n));
                }
                if (intentVolume == 1) {
                    mController.changeVolumeValue(true);
                    mVolumeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_voice_p));
                }
            }

            // Missing extras read as -1, which leaves the default marker from initCustomerSeekBar
            // in place.
            long intentStartTime = intent.getLongExtra("Trim_Start_Time", -1);
            if (intentStartTime != -1) {
                mMarkedStartTimeMs = intentStartTime;
                mTimer.setSeekStartTime((long) mMarkedStartTimeMs);
            }

            long intentEndTime = intent.getLongExtra("Trim_End_Time", -1);
            if (intentEndTime != -1) {
                mMarkedEndTimeMs = intentEndTime;
                mTimer.setSeekEndTime((long) mMarkedEndTimeMs);
            }

            intent.removeExtra("Trim_Video_Path");
            intent.removeExtra("Trim_Scale_Type");
            intent.removeExtra("Trim_Volume");
            intent.removeExtra("Trim_Start_Time");
            intent.removeExtra("Trim_End_Time");

            // true makes resetSeekBar scroll the strip so the restored end marker is visible and
            // seek the video to the restored start.
            resetSeekBar(true);
            showTutorial();
        }
    }

    /**
     * Same mapping as getDataFromIntent, but reading the float values written by
     * onSaveInstanceState; called from onCreate right after init.
     */
    private void getDataFromBundle(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            int scaleType = savedInstanceState.getInt("Trim_Scale_Type", -1);
            if (scaleType != -1) {
                switch (scaleType) {
                    case 0:
                        mCurrentShader = new DefaultShader(this);
                        mSwitchModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_fill));
                        break;
                    case 1:
                        mCurrentShader = new CropShader(this);
                        mSwitchModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_fit));
                        break;
                    default:
                        break;
                }
                mSurfaceView.setFilter(mCurrentShader);
            }

            // Only exactly 0 or 1 changes the volume and icon; any other stored value leaves the
            // controller's default.
            float intentVolume = savedInstanceState.getFloat("Trim_Volume", -1);
            if (intentVolume != -1) {
                if (intentVolume == 0) {
                    mController.changeVolumeValue(false);
                    mVolumeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_voice_n));
                }
                if (intentVolume == 1) {
                    mController.changeVolumeValue(true);
                    mVolumeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_voice_p));
                }
            }

            float intentStartTime = savedInstanceState.getFloat("Trim_Start_Time", -1);
            if (intentStartTime != -1) {
                mMarkedStartTimeMs = intentStartTime;
                mTimer.setSeekStartTime((long) mMarkedStartTimeMs);
            }

            float intentEndTime = savedInstanceState.getFloat("Trim_End_Time", -1);
            if (intentEndTime != -1) {
                mMarkedEndTimeMs = intentEndTime;
                mTimer.setSeekEndTime((long) mMarkedEndTimeMs);
            }

            resetSeekBar(true);
            showTutorial();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trim_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Cancel returns RESULT_CANCELED with no data, then logs a tracking event.
            case R.id.trimmer_cancel:
                setResult(RESULT_CANCELED);
                finish();
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                        "Button Press-Videoshow",
                        "Trim Video",
                        "Cancel",
                        null);
                break;
            case R.id.trimmer_ok:
                // OK returns the path, scale type (1 for crop, else 0), current volume and the
                // marked start and end ms as floats, but only while the file still exists;
                // otherwise checkFile shows the error dialog and the screen stays open.
                if(checkFile()) {
                    Intent intent = new Intent();
                    intent.putExtra("Trim_Video_Path", mFilePath);

                    int scaleType = 0;
                    // Tracking label for the scale mode: "Fit" unless the crop shader is active,
                    // which reports "Fill".
                    String scaleTypeGA = "Fit";
                    if (mCurrentShader.getName().equals("CropShader")) {
                        scaleType = 1;
                        scaleTypeGA = "Fill";
                    }
                    intent.putExtra("Trim_Scale_Type", scaleType);
                    intent.putExtra("Trim_Volume", mController.getVolume());
                    intent.putExtra("Trim_Start_Time",
                            mMarkedStartTimeMs);
                    intent.putExtra("Trim_End_Time",
                            mMarkedEndTimeMs);
                    setResult(RESULT_OK, intent);
                    finish();

                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                            "Button Press-Videoshow",
                            "Trim Video", "OK",
                            null);
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                            "Button Press-Videoshow",
                            "Trim Video", scaleTypeGA,
                            null);
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                            "Button Press-Videoshow",
                            "Trim Video",
                            "Volume "
                                    + mController.getVolume(), null);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void setVideoInfo(int width, int height, int rotateDegree, long duration) {
        mVideoWidth = width;
        mVideoHeight = height;
        if(mSurfaceView != null) {
            mSurfaceView.setVideoSize(width, height);
            mSurfaceView.setVideoRotateInfo(rotateDegree);
        }
        mDurationMs = duration;

        // A video shorter than 60 s already fits the whole bar, so the strip's touch and scroll
        // listeners are removed and scrolling no longer moves the marked range.
        if (mDurationMs < mVideoMaxTime * 1000) {
            Log.d("TrimActivity", "getVideoInfo remove listener");
            mRecyclerView.removeOnItemTouchListener(mSeekBarListener);
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }

        switch (rotateDegree) {
            case 90:
            case 270:
                int temp = mVideoHeight;
                mVideoHeight = mVideoWidth;
                mVideoWidth = temp;
                break;
            default:
                break;
        }
    }

    @Override
    public void setVideoInfoFromDecoder(final int width, final int height) {
        if(mSurfaceView != null) {
            Log.d("TrimActivity", "setVideoInfoFromDecoder, width: "+width+", height: "+height);
            mSurfaceView.setVideoSizeFromDecoder(width, height);
        }
    }

    @Override
    public void notifyInitDone() {
        mIsVideoControllerDone = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeProcessDialog();

                if(mProgressBar != null) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void notifyControllerReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void notifySeekDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mSurfaceView != null) {
                    mSurfaceView.requestRender();
                }
            }
        });
    }

    @Override
    public void notifyPlayerStop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mController != null) {
                    if(mCanvas != null) {
                        stopToPlay(isNeedToResetTime);
                    }
                }
            }
        });
    }

    @Override
    public void notifyFileNotFound() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        showFileNotFindDialog();
    }

    @Override
    public void needToLetToolShow(final boolean isVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isVisible) {
                    mSwitchModeBtn.setVisibility(View.VISIBLE);
                } else {
                    mCurrentShader = new CropShader(getApplicationContext());
                    mSurfaceView.setFilter(mCurrentShader);
                    mSwitchModeBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Main-thread message handler: 1 shows a minimum-length toast once until updateMarkerTimer
     * re-arms showToastFlag, 2 applies Intent data after loading, 3 shows the file-not-found
     * dialog, and 4 tears everything down and retries init after a layout failure.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    mHandler.removeMessages(1);
                    if (showToastFlag) {
                        showToastFlag = false;
                        Toast.makeText(TrimActivity.this.getApplicationContext(), "Trimmer need at least " + mVideoMinTimeMS + " seconds.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    getDataFromIntent();
                    break;
                case 3:
                    showFileNotFindDialog();
                    break;
                case 4:
                    releaseResource();
                    init();
                    break;
                default:
                    break;
            }
        }
    };

    private void initScreenshot() {
        // The adapter gets the thumbnail count, the path, whether the video exceeds 60 s, and
        // whether count x 10 s is shorter than the video. For a 95000 ms video: 9 thumbnails,
        // true, and 90000 < 95000, true.
        mAdapter = new ScreenshotAdapter(this,
                (int)mLoadImgNum, mFilePath, mDurationMs > (mVideoMaxTime * 1000),
                ((mLoadImgNum * mTrimTime * 1000)) < mDurationMs);
        mAdapter.setViewSize(mImageWidth, mSeekBarAreaHeight);
        mAdapter.setVideoSize(mVideoWidth, mVideoHeight);
        mAdapter.setTrimTime(mTrimTime);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    private void resetScreenshot() {
        if(mRecyclerView != null) {
            // Old thumbnail views are dropped so they are rebuilt at the new image width.
            mRecyclerView.removeAllViews();
        }

        if(mAdapter != null) {
            mAdapter.setViewSize(mImageWidth, mSeekBarAreaHeight);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the duration to the Timer and derives the thumbnail count and time per image. For
     * 95000 ms, floor(95000 / 10000) = 9 images; for 30000 ms, floor gives 3, which is raised to
     * 6. mTrimTime is 10000 / 1000 = 10 s.
     */
    private void initVideoInfo() {
        if(mTimer != null) {
            mTimer.setDuration(mDurationMs);

            mLoadImgNum = (float) Math.floor(mDurationMs / frameTrimInterval) < showInScreen ? showInScreen : (float) Math.floor(mDurationMs / frameTrimInterval);
            mTrimTime = frameTrimInterval / 1000;
            resetVideoParams();
        }
    }

    /**
     * Rebuilds the pixel/time scale from the current bar width. With a 1000 px bar, each image is
     * 166 px and one pixel is 60 ms. A video under 60 s instead spreads its whole length over the
     * bar: 30000 ms over 1000 px gives 30 ms per pixel, so the full bar always equals either 60 s
     * or the whole shorter video.
     */
    private void resetVideoParams() {
        mImageWidth = (int) (mSeekBarWidth / showInScreen);

        mScreenDurationMs = mVideoMaxTimeMS / (double)mSeekBarWidth;

        long videoRealDuration = Math.min(mVideoMaxTimeMS, mDurationMs);

        mMaxSeekBarLength =  videoRealDuration / 1000 < mVideoMaxTime ? millisecondsToPixels((int) videoRealDuration) : mSeekBarWidth;
        if (videoRealDuration / 1000 < mVideoMaxTime) {
            mMaxSeekBarLength = mSeekBarWidth;
            mScreenDurationMs = mDurationMs / (double)mSeekBarWidth;
        }
    }

    private void initCustomerSeekBar() {
        // Resets to an unscrolled strip with the markers at both ends of the bar. The end time is
        // the bar length in ms, e.g. 1000 px x 60 ms = 60000 ms, or 30000 ms for a 30 s clip.
        mCurrentMoveTimeMs = 0;
        mMarkedStartTimeMs = 0;
        mMarkedEndTimeMs = (float) pixelsToMilliseconds(mMaxSeekBarLength);

        if(mTimer != null) {
            mTimer.setSeekStartTime((long) mMarkedStartTimeMs);
            mTimer.setSeekEndTime((long) mMarkedEndTimeMs);
        }

        mRightPos = mMaxSeekBarLength;
        mLeftPos = 0;

        if(mCanvas != null) {
            mCanvas.init();
            mCanvas.setStartPos(mLeftPos);
            mCanvas.setEndPos(mRightPos);
        }

        if(mLeftBtn != null) {
            mLeftBtn.setX(mLeftPos - mLeftBtnOffset);
        }

        if(mRightBtn != null) {
            mRightBtn.setX(mRightPos - mRightBtnOffset);
        }

        m9PngBtnLeftMargin = mLeftPos;
        // Right margin is zero here because mMaxSeekBarLength equals mSeekBarWidth.
        m9PngBtnRightMargin = mSeekBarWidth - mMaxSeekBarLength;

        m9PngSeekBarParams.rightMargin = m9PngBtnRightMargin;
        m9PngSeekBarParams.leftMargin = m9PngBtnLeftMargin;
        if(m9PngSeekBar != null) {
            m9PngSeekBar.setLayoutParams(m9PngSeekBarParams);
        }

        updateMarkerTimer();
    }

    public void initGUI() {
        mVideoAreaLayout = (RelativeLayout) findViewById(R.id.Trim_SurfaceView_Layout);
        mOtherAreaLayout = (RelativeLayout) findViewById(R.id.Trim_SecondAndTime_Area_Layout);
        mTimeAreaLayout = (LinearLayout) findViewById(R.id.Trim_Second_Layout);
        mSeekBarAreaLayout = (LinearLayout) findViewById(R.id.Trim_SeekBar_Area_Layout);

        mGlSurfaceViewLayout = (RelativeLayout) findViewById(R.id.Trim_Video_View_Layout);
        mPlayBtn = (ImageView) findViewById(R.id.Trim_Video_Play_Btn);
        mSwitchModeBtn = (ImageView) findViewById(R.id.Trim_Video_Switch_Scale_Btn);
        mVolumeBtn = (ImageView) findViewById(R.id.Trim_Video_Volume_Btn);

        mCanvasLayout = (RelativeLayout) findViewById(R.id.Trim_Canvas_Layout);
        mSeekBarLayout = (RelativeLayout) findViewById(R.id.Trim_SeekBar_Layout);
        mTrimTimeTextView = (TextView) findViewById(R.id.Trim_Time_TextView);
        mTrimSecView = (TextView) findViewById(R.id.Trim_Time_Sec_View);
        m9PngSeekBar = (ImageView) findViewById(R.id.RealSeekBar);

        // The seek bar's layout params are kept and mutated in place; later margin changes take
        // effect only once setLayoutParams is called with them.
        m9PngSeekBarParams = (RelativeLayout.LayoutParams) m9PngSeekBar.getLayoutParams();

        mSeekBarAreaHeight = (int) getResources().getDimension(R.dimen.Trim_SeekBar_Layout_Height);
        mToolsArea = (LinearLayout) findViewById(R.id.Trim_Tools_Area);
        mToolsRightPaddingView = (View) findViewById(R.id.Trim_Tools_Area_Right_Padding_View);
        mToolsLeftPaddingView = (View) findViewById(R.id.Trim_Tools_Area_Left_Padding_View);
        mTimeAreaLeftLine = (ImageView) findViewById(R.id.Trim_Time_Area_Left_Line);
        mTimeAreaRightLine = (ImageView) findViewById(R.id.Trim_Time_Area_Right_Line);

        mRecyclerView = (RecyclerView) findViewById(R.id.trim_recycle_view);
        mProgressBar = (ProgressBar) findViewById(R.id.Trim_ProgressBar);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void initSetGUI() {
        // The GL surface is created in code and added to its placeholder layout; it and the
        // controller receive this activity as callback target.
        mSurfaceView = new TrimSurfaceView(this);
        mSurfaceView.setCallback(this);
        mGlSurfaceViewLayout.addView(mSurfaceView);

        mController = new TrimVideoController(this);
        mController.setVideoFilePath(mFilePath);

        // A shader chosen earlier is kept if one already exists; otherwise the default shader is
        // used.
        if(mCurrentShader == null) {
            mCurrentShader = new DefaultShader(this);
        }

        mPlayBtn.setOnClickListener(this);
        mGlSurfaceViewLayout.setOnClickListener(this);
        mSwitchModeBtn.setOnClickListener(this);
        mVolumeBtn.setOnClickListener(this);
        // Scroll and touch listeners on the thumbnail strip turn its scroll offset into marker
        // times; setVideoInfo removes both for videos under 60 s.
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecyclerView.addOnItemTouchListener(mSeekBarListener);

        mSurfaceView.setFilter(mCurrentShader);
        mSurfaceView.setController(mController);

        mTimerHandler = new Handler();

        // The canvas that draws the marker region and playing line is sized to the full display
        // width and the seek area height.
        mCanvas = new TrimCanvas(this, mSeekBarAreaHeight,
                Resources.getSystem().getDisplayMetrics().widthPixels);
        mCanvasLayout.addView(mCanvas);

        mLeftBtn = new ImageView(this);
        mLeftBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams leftParams = new  RelativeLayout.LayoutParams(mSeekBtnWidth, mSeekBarAreaHeight);
        mLeftBtn.setOnTouchListener(leftBtnListener);

        mRightBtn = new ImageView(this);
        mRightBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mRightBtn.setOnTouchListener(rightBtnListener);
        RelativeLayout.LayoutParams rightBtnParams = new  RelativeLayout.LayoutParams(mSeekBtnWidth, mSeekBarAreaHeight);
        mSeekBarLayout.addView(mLeftBtn, leftParams);
        mSeekBarLayout.addView(mRightBtn, rightBtnParams);

        // The Timer comes from a static accessor rather than a constructor, and releaseResource
        // calls onDestroy on it.
        mTimer = Timer.getInstance();
    }

    /**
     * Repositions the handles and bar from the stored marker times after a layout change or
     * restore. Each marker pixel is (marker ms - scroll offset ms) / ms-per-pixel, rounded up.
     */
    private void resetSeekBar(boolean isFromIntent) {
        if(DraftUtils.isLandscape(this)) {
            mRightBtnOffset = 60;
        } else {
            mRightBtnOffset = 40;
        }

        mLeftPos = millisecondsToPixels((int) (mMarkedStartTimeMs - mCurrentMoveTimeMs));
        mRightPos = millisecondsToPixels((int) (mMarkedEndTimeMs - mCurrentMoveTimeMs));
        
        // On restore, if the end marker lies past the bar, the strip is scrolled so the end lands
        // at the right edge. With end 80000 ms on a 1000 px bar at 60 ms/px, the offset is 80000 -
        // 60000 = 20000 ms, the scroll is ceil(333.3) = 334 px, and the markers are recomputed
        // against that offset.
        if(mRightPos > mSeekBarWidth && isFromIntent) {
            mCurrentMoveTimeMs = (float) (mMarkedEndTimeMs - pixelsToMilliseconds(mSeekBarWidth));
            mRecyclerView.scrollBy(millisecondsToPixels((int) mCurrentMoveTimeMs), 0);
            mLeftPos = millisecondsToPixels((int) (mMarkedStartTimeMs - mCurrentMoveTimeMs));
            mRightPos = millisecondsToPixels((int) (mMarkedEndTimeMs - mCurrentMoveTimeMs));
        }

        mLeftBtn.setX(mLeftPos - mLeftBtnOffset);
        mRightBtn.setX(mRightPos - mRightBtnOffset);

        if(mCanvas != null) {
            mCanvas.setStartPos(mLeftPos);
            mCanvas.setEndPos(mRightPos);
        }

        m9PngBtnLeftMargin = mLeftPos;
        m9PngBtnRightMargin = mSeekBarWidth - mRightPos;
        m9PngSeekBarParams.rightMargin = m9PngBtnRightMargin;
        m9PngSeekBarParams.leftMargin = m9PngBtnLeftMargin;
        m9PngSeekBar.setLayoutParams(m9PngSeekBarParams);

        // After a configuration change the thumbnail views were cleared, so the existing offset is
        // scrolled to again to realign the strip with mCurrentMoveTimeMs.
        if(!isFromIntent) {
            if(mRecyclerView != null) {
                mRecyclerView.scrollBy(millisecondsToPixels((int) mCurrentMoveTimeMs), 0);
            }
        }

        if(isFromIntent) {
            // Only restored data move the preview to the start marker; a layout change keeps the
            // current frame.
            mController.seekTo((long) mMarkedStartTimeMs, true);
        }

        updateMarkerTimer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Trim_Video_View_Layout:
                // Taps on the video or play button are ignored while a handle or the strip is
                // being dragged.
                if(!mIsTouching) {
                    updatePlayBtn();
                }
                break;
            case R.id.Trim_Video_Play_Btn:
                if(!mIsTouching) {
                    startToPlay();
                }
                break;
            case R.id.Trim_Video_Switch_Scale_Btn:
                switchModeToShow();
                break;
            case R.id.Trim_Video_Volume_Btn:
                changeVolume();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles between exactly mute (0) and full volume (1), swapping the icon; any other volume
     * value leaves both unchanged.
     */
    private void changeVolume() {
        float curVolume = mController.getVolume();
        if (curVolume == 0.0f) {
            mController.changeVolumeValue(true);
            mVolumeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_voice_p));
        }

        if (curVolume == 1.0f) {
            mController.changeVolumeValue(false);
            mVolumeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_voice_n));
        }
    }

    /**
     * Swaps shader by the name the current one reports: "CenterInsideShader" switches to crop with
     * the fit icon, "CropShader" switches to the default shader with the fill icon, and any other
     * name keeps the shader but still reapplies it.
     */
    private void switchModeToShow() {
        switch (mCurrentShader.getName()) {
            case "CenterInsideShader":
                mSwitchModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_fit));
                mCurrentShader = new CropShader(getApplicationContext());
                break;
            case "CropShader":
                mSwitchModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.minimovie_videoshow_btn_fill));
                mCurrentShader = new DefaultShader(getApplicationContext());
                break;
            default:
                break;
        }
        mSurfaceView.setFilter(mCurrentShader);
    }

    private void closeProcessDialog() {
        // Needs both the layout and the controller ready. The first of init and notifyInitDone to
        // run does nothing, and the second dismisses the dialog and posts message 2. The isShowing
        // check makes this fire once.
        if (mDialog != null && mDialog.isShowing() && mIsVideoControllerDone && mIsInitDone) {
            mDialog.dismiss();
            Log.d("TrimActivity", "send msg: check intent");
            Message msg = new Message();
            msg.what = 2;
            mHandler.sendMessage(msg);
        }
    }

    private void updatePlayBtn() {
        // The tap on the video toggles play and pause; pausing here keeps the Timer position so
        // the next play resumes.
        if(!isPlaying) {
            startToPlay();
        } else {
            stopToPlay(false);
        }
    }

    /**
     * Sizes the video area, tool bar, seek bar and text for the current orientation and window,
     * and sets mSeekBarWidth, which every pixel/time conversion uses.
     */
    private void resetLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;
        float dimenFactor = 1;
        float sizeFactor = 1;
        float layoutFactor = 1;
        float textFactor = 1;
        float toolBarBtnFactor = 1;

        // On API 24 and later, the scale factors come from the window-ratio code MultiWindowUtils
        // returns; any code without a case keeps every factor at 1. Text is then reduced by 0.8 or
        // 0.9 for the two listed font-size levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MultiWindowUtils.updateStatusBar(this);
            Log.d("TrimActivity", "resetLayout: " + MultiWindowUtils.calculateMultiWindowRatio(this));
            switch (MultiWindowUtils.calculateMultiWindowRatio(this)) {
                case 0:
                    dimenFactor = 0.5f;
                    sizeFactor = 0.5f;
                    layoutFactor = 0.8f;
                    textFactor = 1f;
                    break;
                case 2:
                    dimenFactor = 0.5f;
                    sizeFactor = 0.9f;
                    layoutFactor = 0.8f;
                    textFactor = 1f;
                    break;
                case 1:
                    dimenFactor = 0.7f;
                    sizeFactor = 0.7f;
                    layoutFactor = 0.8f;
                    textFactor = 1f;
                    break;
                case 6:
                    dimenFactor = 0f;
                    sizeFactor = 0.4f;
                    layoutFactor = 0.5f;
                    textFactor = 0.5f;
                    toolBarBtnFactor = 0.4f;
                    break;
                default:
                    sizeFactor = 1f;
                    dimenFactor = 1f;
                    layoutFactor = 1f;
                    textFactor = 1f;
                    break;
            }

            // scale text further by the system font size level
            switch (MultiWindowUtils.calculateFontSize(this)) {
                case 3:
                    textFactor *= 0.8f;
                    break;
                case 2:
                    textFactor *= 0.9f;
                    break;
            }
        }

        try {
            RelativeLayout.LayoutParams params;
            float mVideoAreaSize;
            float mVideoAreaWidth;
            float mVideoAreaHeight;
            if(DraftUtils.isLandscape(this)){
                Log.d("TrimActivity", "resetLayout: landscape");
                // screen shot & seek bar
                removeRelativeLayoutRule(mOtherAreaLayout, RelativeLayout.BELOW);
                params = (RelativeLayout.LayoutParams) mOtherAreaLayout.getLayoutParams();
                // Landscape puts the thumbnail and time area to the right of the video instead of
                // below it; the BELOW rule is removed first because RelativeLayout keeps earlier
                // rules.
                params.leftMargin = (int) getResources().getDimension(R.dimen.Trim_Second_ScreenShot_Area_Left_margin);
                params.bottomMargin = (int) getResources().getDimension(R.dimen.Trim_Other_Margin_Bottom);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.Trim_SurfaceView_Layout);
                mOtherAreaLayout.setLayoutParams(params);

                // space for middle 00:00 & seek bar
                params = (RelativeLayout.LayoutParams) mTimeAreaLayout.getLayoutParams();
                params.topMargin = (int) (getResources().getDimension(R.dimen.Trim_Time_Area_Top_Margin)*dimenFactor);
                mTimeAreaLayout.setLayoutParams(params);

                // top tool area
                params = (RelativeLayout.LayoutParams) mToolsArea.getLayoutParams();
                params.height = (int) (getResources().getDimension(R.dimen.Trim_Tools_Area_Layout_Height)*layoutFactor);
                mToolsArea.setLayoutParams(params);

                // right tool bar
                LinearLayout.LayoutParams paddingParams = (LinearLayout.LayoutParams) mToolsRightPaddingView.getLayoutParams();
                paddingParams.weight = 1.0f;
                mToolsRightPaddingView.setLayoutParams(paddingParams);

                //left tool bar
                LinearLayout.LayoutParams leftPaddingParams = (LinearLayout.LayoutParams) mToolsLeftPaddingView.getLayoutParams();
                leftPaddingParams.weight = 1.0f;
                mToolsLeftPaddingView.setLayoutParams(leftPaddingParams);

                //button layer
                mSeekBarAreaHeight = (int) (getResources().getDimension(R.dimen.Trim_SeekBar_Layout_Height)*layoutFactor);
                params = (RelativeLayout.LayoutParams) mSeekBarAreaLayout.getLayoutParams();
                params.height = (int) (mSeekBarAreaHeight);
                mSeekBarAreaLayout.setLayoutParams(params);

                //left & right line in View
                LinearLayout.LayoutParams timeLineParams = (LinearLayout.LayoutParams) mTimeAreaLeftLine.getLayoutParams();
                timeLineParams.leftMargin = (int) (getResources().getDimension(R.dimen.Trim_horizontal_margin)*dimenFactor);
                mTimeAreaLeftLine.setLayoutParams(timeLineParams);

                LinearLayout.LayoutParams timeRightLineParams = (LinearLayout.LayoutParams) mTimeAreaRightLine.getLayoutParams();
                timeRightLineParams.rightMargin = (int) (getResources().getDimension(R.dimen.Trim_horizontal_margin)*dimenFactor);
                mTimeAreaRightLine.setLayoutParams(timeRightLineParams);

                //num & sec textSize
                mTrimTimeTextView.setTextSize(getResources().getDimension(R.dimen.Trim_Number_Text_Size) / getResources().getDisplayMetrics().density * textFactor);
                mTrimSecView.setTextSize(getResources().getDimension(R.dimen.Trim_Second_Text_Size) / getResources().getDisplayMetrics().density * textFactor);

                // surfaceView
                removeRelativeLayoutRule(mVideoAreaLayout, RelativeLayout.CENTER_HORIZONTAL);
                removeRelativeLayoutRule(mGlSurfaceViewLayout, RelativeLayout.CENTER_VERTICAL);

                //function btn padding
                int padding = (int) (getResources().getDimensionPixelSize(R.dimen.roi_function_button_padding)*toolBarBtnFactor);
                mSwitchModeBtn.setPadding(padding, padding, padding, padding);
                mVolumeBtn.setPadding(padding, padding, padding, padding);

                // resetVideoSize
                int margin = (int) getResources().getDimension(R.dimen.Trim_Video_Margin_Bottom);
                // Landscape video area is a square as tall as the screen minus the bottom margin,
                // scaled by sizeFactor. The GL view inside it is 16:9: height = width x 0.5625,
                // e.g. 800 px wide gives 450 px tall.
                mVideoAreaSize = (screenHeight - margin) * sizeFactor;
                mVideoAreaWidth = mVideoAreaSize;
                mVideoAreaHeight = mVideoAreaWidth * 0.5625f;
                int mHorizontalMargin = (int) getResources().getDimension(R.dimen.Trim_Second_ScreenShot_Area_Left_margin);
                int mHorizontalBlankMargin = (int) getResources().getDimension(R.dimen.Trim_horizontal_margin);
                params = (RelativeLayout.LayoutParams) mVideoAreaLayout.getLayoutParams();
                params.leftMargin = (int) getResources().getDimension(R.dimen.Trim_horizontal_margin);
                params.rightMargin = 0;
                params.bottomMargin = (int) getResources().getDimension(R.dimen.Trim_Video_Margin_Bottom);
                params.width = (int) mVideoAreaSize;
                params.height = (int) mVideoAreaSize;
                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);

                mVideoAreaLayout.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) mGlSurfaceViewLayout.getLayoutParams();
                params.width = (int) mVideoAreaWidth;
                params.height = (int) mVideoAreaHeight;
                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                mGlSurfaceViewLayout.setLayoutParams(params);

                // Landscape bar width is what is left of the screen after the square video area,
                // both side margins and the text margin on each side.
                mSeekBarWidth = (int) (screenWidth - mVideoAreaSize -
                        mHorizontalMargin - mHorizontalBlankMargin - getResources().getDimension(R.dimen.Trim_Second_Text_Margin)*2);
            } else {
                Log.d("TrimActivity", "resetLayout: portrait");
                // screen shot & seek bar
                removeRelativeLayoutRule(mOtherAreaLayout, RelativeLayout.RIGHT_OF);
                params = (RelativeLayout.LayoutParams) mOtherAreaLayout.getLayoutParams();
                params.bottomMargin = 0;
                params.leftMargin = 0;
                params.addRule(RelativeLayout.BELOW, R.id.Trim_SurfaceView_Layout);
                mOtherAreaLayout.setLayoutParams(params);

                // space for middle 00:00 & seek bar
                params = (RelativeLayout.LayoutParams) mTimeAreaLayout.getLayoutParams();
                params.topMargin = (int) (getResources().getDimension(R.dimen.Trim_Time_Area_Top_Margin)*dimenFactor);
                mTimeAreaLayout.setLayoutParams(params);

                // top tool area
                params = (RelativeLayout.LayoutParams) mToolsArea.getLayoutParams();
                params.height = (int) (getResources().getDimension(R.dimen.Trim_Tools_Area_Layout_Height)*layoutFactor);
                mToolsArea.setLayoutParams(params);

                // right tool bar
                LinearLayout.LayoutParams paddingParams = (LinearLayout.LayoutParams) mToolsRightPaddingView.getLayoutParams();
                paddingParams.weight = 2.0f;
                mToolsRightPaddingView.setLayoutParams(paddingParams);

                // left tool bar
                LinearLayout.LayoutParams leftPaddingParams = (LinearLayout.LayoutParams) mToolsLeftPaddingView.getLayoutParams();
                leftPaddingParams.weight = 2.0f;
                mToolsLeftPaddingView.setLayoutParams(leftPaddingParams);

                // button layer
                mSeekBarAreaHeight = (int) (getResources().getDimension(R.dimen.Trim_SeekBar_Layout_Height)*layoutFactor);
                params = (RelativeLayout.LayoutParams) mSeekBarAreaLayout.getLayoutParams();
                params.height = (int) (mSeekBarAreaHeight);
                mSeekBarAreaLayout.setLayoutParams(params);

                // left & right line in View
                LinearLayout.LayoutParams timeLineParams = (LinearLayout.LayoutParams) mTimeAreaLeftLine.getLayoutParams();
                timeLineParams.leftMargin = (int) getResources().getDimension(R.dimen.Trim_horizontal_margin);
                mTimeAreaLeftLine.setLayoutParams(timeLineParams);

                LinearLayout.LayoutParams timeRightLineParams = (LinearLayout.LayoutParams) mTimeAreaRightLine.getLayoutParams();
                timeRightLineParams.rightMargin = (int) getResources().getDimension(R.dimen.Trim_horizontal_margin);
                mTimeAreaRightLine.setLayoutParams(timeRightLineParams);

                //num & sec textSize
                mTrimTimeTextView.setTextSize(getResources().getDimension(R.dimen.Trim_Number_Text_Size) / getResources().getDisplayMetrics().density * textFactor);
                mTrimSecView.setTextSize(getResources().getDimension(R.dimen.Trim_Second_Text_Size) / getResources().getDisplayMetrics().density * textFactor);

                //function btn padding
                int padding = (int) (getResources().getDimensionPixelSize(R.dimen.roi_function_button_padding)*toolBarBtnFactor);
                mSwitchModeBtn.setPadding(padding, padding, padding, padding);
                mVolumeBtn.setPadding(padding, padding, padding, padding);

                removeRelativeLayoutRule(mVideoAreaLayout, RelativeLayout.CENTER_VERTICAL);
                removeRelativeLayoutRule(mGlSurfaceViewLayout, RelativeLayout.CENTER_VERTICAL);
                int margn = (int) getResources().getDimension(R.dimen.Trim_horizontal_margin);
                // Portrait video width is the screen width minus a margin on each side, scaled by
                // sizeFactor; the bar keeps the unscaled width, e.g. 1080 - 2 x 40 = 1000 px.
                mVideoAreaWidth = (screenWidth - margn * 2) * sizeFactor;
                mVideoAreaHeight = mVideoAreaWidth * 0.5625f;
                mVideoAreaSize = mVideoAreaWidth;

                mSeekBarWidth = screenWidth - margn * 2;

                params = (RelativeLayout.LayoutParams) mVideoAreaLayout.getLayoutParams();
                params.leftMargin = (int) getResources().getDimension(R.dimen.Trim_horizontal_margin);
                params.rightMargin = (int) getResources().getDimension(R.dimen.Trim_horizontal_margin);
                params.bottomMargin = 0;
                params.width = (int) mVideoAreaSize;
                params.height = (int) mVideoAreaSize;
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                mVideoAreaLayout.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) mGlSurfaceViewLayout.getLayoutParams();
                params.width = (int) mVideoAreaWidth;
                params.height = (int) mVideoAreaHeight;
                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                mGlSurfaceViewLayout.setLayoutParams(params);
            }

            // The surface view learns the new GL view size so it can fit the video frame with the
            // current shader.
            if(mSurfaceView != null) {
                mSurfaceView.setVideoViewSize(mVideoAreaWidth, mVideoAreaHeight);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A layout failure during first setup schedules message 4, which releases everything
            // and reruns init 500 ms later; after init succeeds the failure is only logged.
            if(!mIsInitDone) {
                Message msg = new Message();
                msg.what = 4;
                mHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /**
     * Converts the strip's scroll offset to ms and rebuilds both marker times on top of it. Offset
     * 200 px at 60 ms/px is 12000 ms; a left handle at 50 px gives start 3000 + 12000 = 15000 ms.
     * The preview is then sought to the new start.
     */
    private void updateCurrentTime(float movePixel) {
        mCurrentMoveTimeMs = (float) pixelsToMilliseconds(movePixel);
        mMarkedStartTimeMs = (float) (pixelsToMilliseconds(mLeftPos) + mCurrentMoveTimeMs);
        mMarkedEndTimeMs = (float) (pixelsToMilliseconds(mRightPos) + mCurrentMoveTimeMs);
        mController.seekTo((long) mMarkedStartTimeMs, true);

        mTimer.setSeekStartTime((long) mMarkedStartTimeMs);
        mTimer.setSeekEndTime((long) mMarkedEndTimeMs);

        mCanvas.setStartPos(mLeftPos);
        updateMarkerTimer();
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                // When a fling or drag settles, the final offset is applied so the markers match
                // where the strip stopped.
                case RecyclerView.SCROLL_STATE_IDLE:
                    updateCurrentTime(recyclerView.computeHorizontalScrollOffset());
                    mIsTouching = false;
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    mIsTouching = true;
                    break;
            }
        }
    };

    private RecyclerView.OnItemTouchListener mSeekBarListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Touching the strip stops playback with a time reset, so the next play begins
                    // at the new start marker.
                    mIsTouching = true;
                    stopToPlay(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are applied only while the visible window stays inside the video:
                    // offset ms plus the bar's ms must not exceed mDurationMs.
                    if (pixelsToMilliseconds(rv.computeHorizontalScrollOffset())
                            + pixelsToMilliseconds(mSeekBarWidth) <= mDurationMs) {
                        updateCurrentTime(rv.computeHorizontalScrollOffset());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mIsTouching = false;
                    break;
            }
            // Returning false leaves the touch to the RecyclerView, so the strip keeps scrolling
            // normally.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    };

    /**
     * Begins a handle drag. Playback is stopped, with a time reset only for the left handle, the
     * dragged handle's flag is set, and the start positions and raw x are recorded for delta math.
     * Continuous rendering is turned on for the drag.
     */
    private void touchStart(int pos, boolean isLeft) {
        if (isPlaying) {
            stopToPlay(isLeft);
        }

        mIsTouching = true;
        if (isLeft) {
            setShowMarker(true, false);
        } else {
            setShowMarker(false, true);
        }
        mInitLeftPos = mLeftPos;
        mInitRightPos = mRightPos;
        mTouchStart = pos;
        mSurfaceView.needToRequestRender(true);
    }

    private void touchEnd() {
        mShowEndMarker = false;
        mShowStartMarker = false;
        mIsTouching = false;
        // Tells the Timer to reset after the drag and turns continuous rendering off.
        mTimer.needToReset();
        mSurfaceView.needToRequestRender(false);
    }

    private View.OnTouchListener leftBtnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart((int) motionEvent.getRawX(), true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Drag delta is raw screen x since ACTION_DOWN, so the handle follows the
                    // finger even though the view itself moves.
                    float position = motionEvent.getRawX() - mTouchStart;
                    // The clamped left position is accepted only if it stays at least the minimum
                    // trim length, in pixels, before the right handle. At 60 ms/px that gap is
                    // 3000 / 60 = 50 px.
                    if (markStart((int) (mInitLeftPos + position)) + millisecondsToPixels(mVideoMinTimeMS) <= mRightPos) {
                        setShowMarker(true, false);
                        mLeftPos = markStart((int) (mInitLeftPos + position));
                    }
                    updateDisplay();
                    // The preview seeks to the new start on every move so the user sees the frame
                    // at the left handle.
                    mController.seekTo((long) mMarkedStartTimeMs, true);
                    break;
                case MotionEvent.ACTION_UP:
                    touchEnd();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private View.OnTouchListener rightBtnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart((int) motionEvent.getRawX(), false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float position = motionEvent.getRawX() - mTouchStart;
                    // The right handle is accepted only after passing three checks against the
                    // clamped candidate: a minimum-length gap after the left handle, a span no
                    // longer than 60 s in pixels after the left handle, and a comparison with
                    // mDurationMs.
                    if (markEnd((int) (mInitRightPos + position)) >= mLeftPos
                            + millisecondsToPixels(mVideoMinTimeMS)
                            && markEnd((int) (mInitRightPos + position)) <= mLeftPos
                            + millisecondsToPixels(mVideoMaxTimeMS)
                            && markEnd((int) (mInitRightPos + position)) <= mDurationMs) {
                        setShowMarker(false, true);
                        mRightPos = markEnd((int) (mInitRightPos + position));
                    }
                    updateDisplay();
                    mController.seekTo((long) mMarkedEndTimeMs, false);
                    break;
                case MotionEvent.ACTION_UP:
                    touchEnd();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Clamps a left-handle pixel to [0, max bar length - minimum trim pixels], e.g. with a 1000 px
     * bar and a 50 px minimum, the range is [0, 950].
     */
    private int markStart(int pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos > mMaxSeekBarLength - millisecondsToPixels(mVideoMinTimeMS)) {
            pos = mMaxSeekBarLength - millisecondsToPixels(mVideoMinTimeMS);
        }
        return pos;
    }

    /**
     * Clamps a right-handle pixel to [minimum trim pixels, max bar length], e.g. [50, 1000] for a
     * 1000 px bar at 60 ms/px.
     */
    private int markEnd(int pos) {
        if (pos < millisecondsToPixels(mVideoMinTimeMS)) {
            pos = millisecondsToPixels(mVideoMinTimeMS);
        } else if (pos >= mMaxSeekBarLength) {
            pos = mMaxSeekBarLength;
        }
        return pos;
    }

    /**
     * Applies the dragged handle's pixel position to the handle view, the marker time, the canvas
     * and the bar margins. With a 1000 px bar and the right handle at 800, the bar's right margin
     * becomes 200.
     */
    private synchronized void updateDisplay() {
        if (mShowStartMarker) {
            if (mLeftPos < 0) {
                mLeftPos = 0;
            }
            mLeftBtn.setX(mLeftPos - mLeftBtnOffset);

            mMarkedStartTimeMs = (float) (pixelsToMilliseconds(mLeftPos) + mCurrentMoveTimeMs);

            mCanvas.setStartPos(mLeftPos);
            m9PngSeekBarParams.leftMargin = mLeftPos;
        }

        if (mShowEndMarker) {
            if (mRightPos >= mMaxSeekBarLength) {
                mRightPos = mMaxSeekBarLength;
            }
            m9PngSeekBarParams.rightMargin = mSeekBarWidth - mRightPos;
            mRightBtn.setX(mRightPos - mRightBtnOffset);

            mMarkedEndTimeMs = (float) (pixelsToMilliseconds(mRightPos) + mCurrentMoveTimeMs);
            mCanvas.setEndPos(mRightPos);
        }
        // Layout params are reapplied even when neither flag is set, so this also refreshes the
        // bar and time text.
        m9PngSeekBar.setLayoutParams(m9PngSeekBarParams);
        updateMarkerTimer();
    }

    private void setShowMarker(boolean startMarker, boolean endMarker) {
        mShowStartMarker = startMarker;
        mShowEndMarker = endMarker;
    }

    /**
     * Pushes the marker times to the Timer, re-arms the one-shot toast flag, and shows the trimmed
     * length as seconds plus tenths. For 12345 ms: 12 seconds, then 345 / 100 in integer
     * arithmetic gives 3, so the text reads "12.3".
     */
    private void updateMarkerTimer() {
        if(mTimer != null) {
            mTimer.setSeekStartTime((long) mMarkedStartTimeMs);
            mTimer.setSeekEndTime((long) mMarkedEndTimeMs);
        }

        if (!showToastFlag) {
            showToastFlag = true;
        }

        long temp = ((long)mMarkedEndTimeMs - (long)mMarkedStartTimeMs);

        long second = temp / 1000;
        long millisecond = (long) Math.ceil((temp - (1000 * second)) / 100);
        String time = String.valueOf(second) + "." +String.valueOf(millisecond);

        if(mTrimTimeTextView != null) {
            mTrimTimeTextView.setText(time);
        }

        if(mSurfaceView != null) {
            mSurfaceView.needToRequestRender(true);
        }
    }

    /**
     * Starts preview playback between the markers. The Timer is reset to the start marker when a
     * reset was requested or the paused time lies outside the marked range; otherwise playback
     * resumes where it paused. The UI loop is then posted and the controller started.
     */
    private synchronized void startToPlay() {
        if (checkFile()) {
            mSurfaceView.needToRequestRender(true);
            isPlaying = true;
            mPlayBtn.setVisibility(View.GONE);
            m9PngSeekBar.setVisibility(View.INVISIBLE);
            mCanvas.setPlayingLineVisibility(true);
            if (isNeedToResetTime || mTimer.getPlayingTime() < mTimer.getSeekStartTime() || mTimer.getPlayingTime() > mTimer.getSeekEndTime()) {
                Log.e("TrimActivity", "startToPlay reset");
                mCanvas.setPlayingLinePos(mLeftPos);
                mTimer.setSeekStartTime((long) mMarkedStartTimeMs);
                mTimer.setSeekEndTime((long) mMarkedEndTimeMs);
                mTimer.refresh();
                // The controller is told where its next frame should come from so video and Timer
                // begin together.
                mController.setNextFrameTime(mTimer.getPlayingTime());
            }

            mTimerHandler.post(updateTimerRunnable);
            mController.play();
        }
    }

    /**
     * Stops playback only when the file exists and init finished. Hides the playing line, shows
     * the play button and bar again, cancels the UI loop and pauses the Timer. The argument is
     * stored as isNeedToResetTime for the next startToPlay.
     */
    private synchronized void stopToPlay(boolean isNeedToRest) {
        if (checkFile() && mIsInitDone) {
            isPlaying = false;
            isNeedToResetTime = isNeedToRest;
            if(mSurfaceView != null) {
                mSurfaceView.needToRequestRender(false);
            }

            if(mController != null) {
                mController.stop();
            }

            if(mPlayBtn != null) {
                mPlayBtn.setVisibility(View.VISIBLE);
            }

            if(m9PngSeekBar != null) {
                m9PngSeekBar.setVisibility(View.VISIBLE);
            }

            if(mCanvas != null) {
                mCanvas.setPlayingLineVisibility(false);
            }

            if(mTimerHandler != null) {
                mTimerHandler.removeCallbacks(updateTimerRunnable);
            }

            if(mTimer != null) {
                mTimer.pause();
            }
        }
    }

    private Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick maps Timer time to a bar pixel relative to the scrolled window. At 15600
            // ms with a 12000 ms offset and 60 ms/px, the line sits at 60 px; negative positions,
            // before the visible window, are skipped.
            if (checkFile(mFilePath)) {
                if (mTimer != null && mCanvas != null && mTimerHandler != null) {
                    int shouldMoveTo = millisecondsToPixels((int)(mTimer.getPlayingTime() - mCurrentMoveTimeMs));
                    if(shouldMoveTo >= 0) {
                        mCanvas.playingLineMove(shouldMoveTo);
                    }
                    mTimerHandler.postDelayed(this, mTimerDelayMS);
                }
            } else {
                Log.e("TrimActivity", "run not File");
                Message msg = new Message();
                msg.what = 3;
                mTimerHandler.removeCallbacks(this);
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Drops one RelativeLayout rule and reapplies the params so the change takes effect in the
     * next layout pass.
     */
    public static void removeRelativeLayoutRule (View view, int rule) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.removeRule(rule);
        view.setLayoutParams(params);
    }

    /**
     * Converts ms to pixels with the current scale, rounding up: 3000 ms at 60 ms/px gives 50 px,
     * and 20000 ms gives ceil(333.3) = 334 px.
     */
    private int millisecondsToPixels(int millisecond) {
        return (int) Math.ceil((double) (millisecond / mScreenDurationMs));
    }

    /**
     * Inverse of millisecondsToPixels without rounding: pixels x ms-per-pixel, e.g. 50 px x 60 =
     * 3000 ms.
     */
    private double pixelsToMilliseconds(float pixel) {
        return mScreenDurationMs * pixel;
    }

    /**
     * Checks the current path and shows the error dialog when the file is missing. A null path
     * throws inside new File, is caught, and yields false without a dialog.
     */
    private boolean checkFile() {
        boolean isFile = false;

        try {
            File file = new File(mFilePath);
            isFile = file.exists();
            if(!isFile) {
                showFileNotFindDialog();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return isFile;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.e("TrimActivity", "onPause");
        stopToPlay(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e("TrimActivity", "onDestroy");
        releaseResource();
    }

    /**
     * Releases everything this activity created and nulls the fields, so onDestroy and the retry
     * in message 4 can both call it; each null check makes a second call do nothing.
     */
    private void releaseResource() {
        if(mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView.removeAllViews();
            mRecyclerView = null;
        }

        if(mAdapter != null) {
            Log.e("TrimActivity", "onDestroy mAdapter");
            mAdapter.onDestroy();
            mAdapter = null;
        }

        if(mCanvas != null) {
            Log.e("TrimActivity", "onDestroy mCanvas");
            mCanvas.onDestroy();
            mCanvas = null;
        }

        if(mController != null) {
            Log.e("TrimActivity", "onDestroy mController");
            mController.onDestroy();
            mController = null;
        }

        if(mTimer != null) {
            mTimer.onDestroy();
            mTimer = null;
        }

        if(mSurfaceView != null) {
            // Pauses the GL surface before dropping the reference; the view itself stays in its
            // layout.
            mSurfaceView.onPause();
            mSurfaceView = null;
        }
        if(mTrimPreference != null) {
            mTrimPreference = null;
        }
    }

    /**
     * Silent existence check used where no dialog is wanted, such as onCreate and the playback
     * loop; a null path is caught and returns false.
     */
    private boolean checkFile(String path) {
        boolean isFile = false;

        try {
            File file = new File(path);
            isFile = file.exists();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return isFile;
    }

    /**
     * Shows the tutorial fragment once per activity instance, while the stored preference is
     * false. It is skipped before init finishes or while the error dialog is up.
     */
    private void showTutorial() {
        if(mIsInitDone && !mIsFileNotFindDialogShowing && mTrimPreference != null) {
            boolean isShowTutorial = mTrimPreference.getBoolean(NEED_TO_SHOW_TUTORIAL, false);
            if (!isShowTutorial && !mIsShowTutorialNow) {
                mIsShowTutorialNow = true;
                FragmentManager fm = getFragmentManager();
                TrimTutorial.newInstance(this).show(fm, "TrimTutorial");
            }
        }
    }
}
