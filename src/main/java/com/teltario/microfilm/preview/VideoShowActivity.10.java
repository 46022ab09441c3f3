package com.teltario.microfilm.preview;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.encode.EncodeAndMux;
import com.teltario.microfilm.engine.Encoder;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.videotrimmer.TrimActivity;
import java.util.ArrayList;

public class VideoShowActivity extends PreviewContext implements Player.PlayerCallBack , VideoShow.OnVideoScriptListener {
    private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo;
    private ArrayList<String> mUserInputVideoPath;
    private VideoShowSurfaceView mMicroView;
    /**
     * Static, so it is shared by every instance; mIsThisActivitySaving tracks only this activity.
     */
    private static boolean mIsSaving;

    private boolean mIsNeedPlay;
    public boolean isPlaying;
    private boolean mFileLost;
    private boolean mIsInTrimActivity;
    private boolean mIsFirstTrimDone = false;
    private boolean mFBPicking;
    private long mScriptSelectID;
    private ImageButton mPreviewPlayBtn;
    public ScriptManager mScriptManager;
    private Script mScript;
    SaveCallback mSaveCallback;
    private TextView mMyWorkThemeTextView;
    private ImageView mMyWorkThumbnailView;
    private int mUpdateAdapterCount = 0;
    private VideoAdapter mVideoAdapter;
    private VideoShowControlPanel mControlPanel;
    private boolean mIsThisActivitySaving;
    // for draft
    private Thread mDraftThumbnailTask;
    private Bitmap mDraftThumbnail;
    /**
     * Non-null and not FINISHED means an encode is pending or running.
     */
    private AsyncTask mEncodeTask;
    private ProgressDialog mSaveProgressDialog;
    private ProgressDialog mRotateProgressDialog;

    /**
     * Uses the resource icon if there is one, then the script's theme image, then the downloaded
     * theme thumbnail whose default name matches. If nothing matches, the thumbnail view is left
     * unchanged.
     */
    private void setThemeDetail() {
        if (mScript != null) {

            mMyWorkThemeTextView.setText(mScript.getThemeName(false));

            if (mScript.getThemeIcon().IsResources) {
                if (mMyWorkThumbnailView != null) {
                    mMyWorkThumbnailView.setImageDrawable(getResources().getDrawable(mScript.getThemeIcon().ThumbNailResources));
                }

            } else {
                if (mScript.getThemeImage(this) == null) {
                    final String ASSET_TYPE_THEME = "VideoShow";
                    ArrayList<DownloadedInfo> listDownloadedInfo = new  ArrayList<DownloadedInfo>();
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

    public Thread createDraftThumbnail() {
        // A thread that is still running is reused so two retrievals never run at once; a finished
        // one is replaced.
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
                    // Midpoint of the trimmed range in microseconds, e.g. trim 2000 ms to 8000 ms
                    // gives (2000+8000)*500 = 5,000,000 us, which is 5 s.
                    long time = (mUserVideoInfo.get(0).trimStartTimeMs + mUserVideoInfo.get(0).trimEndTimeMs) * 500L; //500 = 1000 (ms to us) / 2 (Center)
                    // Zero only when start and end trim times sum to zero, so untrimmed clips take
                    // their frame at 10 s instead.
                    if (time == 0) {
                        time = 10000000; //10 s (Normal Case)
                    }
                    // OPTION_NEXT_SYNC takes the first sync frame at or after the time; a null
                    // result leaves mDraftThumbnail as it was.
                    Bitmap bitmap = retr.getFrameAtTime(time, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                    if (bitmap != null) {
                        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                        int maxSideLength = ((MicroFilmImpl)getApplication()).ImagemaxEdge;
                        if (longSide > maxSideLength) {
                            // Scales so the long side equals ImagemaxEdge and keeps the aspect
                            // ratio, e.g. 1920x1080 with a max of 1280 gives scale 0.667 and
                            // 1280x720.
                            float scale = (float) maxSideLength / (float)longSide; //take lower resolution for scale factor
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        // Set from the worker thread, so getDraftThumbnail returns null or the
                        // previous bitmap until this thread ends; callers can join on the returned
                        // Thread.
                        mDraftThumbnail = bitmap;
                    }
                } catch (Exception ex) {
                    // Any failure, including an empty video list, is only logged and leaves the
                    // previous thumbnail in place.
                    Log.w("VideoShowActivity", "createDraftThumbnail() Error: ", ex);
                }
                retr.release();
            }
        };
        mDraftThumbnailTask.start();
        return mDraftThumbnailTask;
    }

    /**
     * Listens for the auth-request action and starts the intent it carries.
     */
    private class RequestAuthBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.google.example.yt.RequestAuth")) {
                try {
                    // Get the explicit request auth intent from the intent and execute it
                    Log.d("VideoShowActivity", "Request auth received - executing the intent");
                    Intent requestAuthIntent = intent.getParcelableExtra("com.google.example.yt.RequestAuth.param");
                    if (requestAuthIntent != null) {
                        ComponentName target = requestAuthIntent.resolveActivity(getPackageManager());
                        // The nested intent is started only when it resolves to an activity in
                        // another package; if it resolves to nothing or to this app, it is dropped
                        // with a warning.
                        if (target != null && !getPackageName().equals(target.getPackageName())) {
                            requestAuthIntent.setComponent(target);
                            // The read and write URI grant flags are cleared, so the forwarded
                            // intent cannot carry this app's URI permissions to the resolved
                            // target.
                            requestAuthIntent.setFlags(requestAuthIntent.getFlags()
                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                            // Request code 21 identifies the auth result.
                            startActivityForResult(requestAuthIntent, 21);
                        } else {
                            Log.w("VideoShowActivity", "Request auth intent not started");
                        }
                    }
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }


    /**
     * Handles player messages: 2 for a surface change, 3 for end of playback, 4 for a theme
     * change, 6 for pause and 7 for an adapter update. Other codes are ignored.
     */
    private class UpdateListener implements MicroMovieListener {
        @Override
        public void doUpdate(int msg) {
            switch (msg){
                case 4: // UPDATE_THEME
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2600): UPDATE_THEME", null);
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2601): UPDATE_THEME switchTheme()", null);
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
                    mControlPanel.finishPlay();
                    mControlPanel.setSeekBarEnable(false);
                    mPreviewPlayBtn.setEnabled(true);
                    isPlaying = false;
                    break;
                case 2: // FINISH_CHANGESURFACE
                    MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "doUpdate (L:2517): FINISH_CHANGESURFACE", null);
                    // Read before posting to the UI thread. An encode task counts as running
                    // unless it is null or FINISHED, so a pending task also blocks the replay
                    // below.
                    final boolean isEncoding = (mEncodeTask == null || mEncodeTask.getStatus() ==  AsyncTask.Status.FINISHED) ? false : true;
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            if(mIsFirstTrimDone) {
                                mIsNeedPlay = true;
                                if (mIsNeedPlay && !mIsConfigChange) {
                                    mIsNeedPlay = false;
                                    if (!isEncoding) {
                                        // The 10 ms post lets the surface change settle before
                                        // switchTheme runs on the view's queue.
                                        mMicroView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ", "run (L:2544): FINISH_CHANGESURFACE-1 switchTheme()", null);
                                                switchTheme();
                                            }
                                        }, 10L);
                                    }
                                } else if (mIsConfigChange) {
                                    mIsConfigChange = false;

                                    if (mRotateProgressDialog!= null && mRotateProgressDialog.isShowing()) {
                                        mRotateProgressDialog.dismiss();
                                        mRotateProgressDialog = null;
                                    }

                                    if(mIsNeedPlay) {
                                        mIsNeedPlay = false;
                                        mScriptSelectID = -1; // re-render
                                        if(!isEncoding) {
                                            if (mScript != null) {
                                                MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debugAdvEdit) ", "run (L:2688): destroyScriptUserAdvSubtitle ALL",null);
                                                SparseArray<SubTitle> subArray = mScript.getUserSubTitle();
                                                // Every user subtitle is destroyed before the
                                                // re-render after a configuration change, so none of
                                                // them carry over into the new surface.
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
                                        // Without a replay, a finished or lost-file preview is
                                        // left alone; a paused one is resumed, otherwise the
                                        // current frame is redrawn.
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
                                    mIsInTrimActivity = true;
                                    Intent intent = new Intent(VideoShowActivity.this,  TrimActivity.class);
                                    intent.putExtra("Trim_Video_Path", mUserInputVideoPath.get(0));

                                    startActivityForResult(intent, 1);
                                    overridePendingTransition(0, 0);

                                    // The cast requires the script stored under mScriptSelectID to
                                    // be a VideoScript; anything else throws ClassCastException
                                    // here.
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
                    // The trimmer opens automatically on the second adapter update, and only once,
                    // because mIsInTrimActivity blocks later launches. It is skipped when no input
                    // path exists.
                    if(!mIsInTrimActivity && !mIsFirstTrimDone && mUserInputVideoPath.size() > 0) {
                        mUpdateAdapterCount++;
                        if(mUpdateAdapterCount >= 2){
                            mIsInTrimActivity = true;
                            Intent intent = new Intent(VideoShowActivity.this,  TrimActivity.class);
                            intent.putExtra("Trim_Video_Path", mUserInputVideoPath.get(0));

                            // Request code 1 marks the trim result; the zero transition hides the
                            // activity switch.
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
     * Expects params as start and end; the dialog closes in onPostExecute.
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
            final String ModeThemeName = getModeThemeName();
            mIsNonMusic = getNoneMusic(ModeThemeName);
        }

        @Override
        protected Void doInBackground(Long... params) {
            mEncoder.setListener(new Encoder.CallBack() {
                @Override
                public void updateProgress(long time) {
                    // Scaled by 1000 so it shares units with mStart and mEnd in the percentage
                    // below.
                    publishProgress(time * 1000);
                }
            });
            // Without both a start and an end, mStart and mEnd keep their previous values, which
            // are 0 on a fresh task.
            if (params != null && params.length >= 2) {
                mStart = params[0];
                mEnd = params[1];
            }
            mEncoder.generateMovie(mPath, mStart, mEnd, mSaveCallback);

            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (mProgressDialog != null) {
                // Percentage of the encoded range, e.g. start 0, end 10,000,000 and value
                // 2,500,000 give 25.
                int p = (int) ((values[0] - mStart) * 100 / (mEnd - mStart));
                // Logs only at multiples of ten, and once per value.
                if (p % 10 == 0 && p !=  mLastPercentage) {
                    mLastPercentage =  p;
                    MicroFilmImpl.debugLog('d', "VideoShowActivity EncodeTask", "(debugEncode) ", "onProgressUpdate:(L:2195) percentage = " + p, null);
                }

                if (mIsNonMusic) {
                    mProgressDialog.setProgress(Math.max(mProgressDialog.getProgress(), p));
                } else {
                    // With music, encode progress is squeezed into the 77 to 100 band: p=50 gives
                    // 11.5+77=88 and p=100 gives 100, while p=0 stays 0 instead of jumping to 77.
                    // Taking the larger of old and new keeps the bar from moving backwards.
                    p = (int)(p * 0.23000002f + (p > 0 ? 77f : 0f));
                    mProgressDialog.setProgress(p < mProgressDialog.getProgress() ? mProgressDialog.getProgress() : p);
                }

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

        }
    }

    /**
     * Encoder callbacks may come on a worker thread, so all UI and tracking work is posted with
     * runOnUiThread.
     */
    public class SaveCallback implements EncodeAndMux.ISaveCallback {
        @Override
        public void onSaveDone(String saveUri) {
            MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "onSaveDone (L:431): saveUri = " + saveUri, null);
            // Runs on the callback's own thread, before the UI update below.
            exportToGallery(saveUri);
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ", "onSaveDone run:(L:446) reSwitchTheme(-1)", null);
                    reSwitchTheme(-1);

                    // Both save flags are cleared before the dialog closes and the preview
                    // continues.
                    mIsSaving = false;
                    mIsThisActivitySaving = false;
                    if (mSaveProgressDialog != null && mSaveProgressDialog.isShowing()) {
                        mSaveProgressDialog.dismiss();
                        mSaveProgressDialog = null;
                    }
                    // Event label in the form VideoShow-<theme name>-<theme id>.
                    String mTheme = "VideoShow-"+mScript.getThemeName(true)+"-"+mScript.getThemeId();
                    // Messenger picks report the application's path list size instead of the
                    // number of videos.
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

                    showEncodeExceptionDialog();
                }
            });
        }

        @Override
        public void onDDSSave() {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){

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
                    // After a cancelled save, preview state is restored through resumeFromSave.
                    resumeFromSave();
                }
            });
        }
    }
}
