package com.teltario.microfilm.preview;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.lite.facebook.Facebook;
import com.teltario.lite.facebook.Listener.VideoPostListener;
import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.about.AboutActivity;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.engine.controller.FloatInterpolator;
import com.teltario.microfilm.engine.drawable.GlDrawable;
import com.teltario.microfilm.engine.drawable.TextureGlDrawable;
import com.teltario.microfilm.engine.texture.TextTexture;
import com.teltario.microfilm.engine.texture.Texture;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.GeoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview screen for a video-show script. It gets player status and seek callbacks, hears from the
 * VideoShow script builder, and drives the share page: the app icons, the gallery and MyWork
 * buttons, and the description field.
 */
public class VideoShowActivity extends PreviewContext implements
        Player.PlayerCallBack,
        VideoShow.OnVideoScriptListener {
    /**
     * Static, so one flag covers every instance of this activity. DoSaveMovie does nothing while
     * it is true.
     */
    private static boolean mIsSaving;
    /**
     * Stays -1 until set. It is sent to the picker as "lostFileMyWorkID".
     */
    private int mProjectID = -1;

    private int mShareActionIndex;
    private SharedPreferences mSharePagePrefs;
    private AlertDialog mNoticeDialog;
    private AlertDialog mDataSaverNoticeDialog;
    private String mShareInfoName;
    private String mSharePkgName;
    private String mMyWorkName;
    private Uri mShareSourceUri;

    /*
     * =============================================================
     *
     * public functions
     *
     * =============================================================
     */

    public boolean checkControlPanelStartTrack() {

        return (mControlPanel != null && mControlPanel.checkStartTrack());
    }

    public void DoSaveMovie() {
        MicroFilmImpl.debugLog('e', "VideoShowActivity", "(debug) ",
                "DoSaveMovie (L:3726): ", null);
        // Guards against starting a second save while one is running.
        if (mIsSaving) {
            return;
        }
        if (mScript != null) {
            // Tracking label, e.g. theme name "Travel" with video theme id 5 gives
            // "VideoShow-Travel-5". The cast assumes mScript is a VideoScript.
            String theme = "VideoShow-" + mScript.getThemeName(true) + "-" + ((VideoScript) mScript).getVideoThemeId();

            // Facebook Messenger picks log the picked photo count from the application path list.
            // Normal picks log the user video count instead.
            if (mFBPicking) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Create movie", theme, null);
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "FB Messenger", "Pick Photo", String.valueOf(((MicroFilmImpl) getApplication()).getPath().size()), null);
            } else {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Create movie", theme, null);
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Pick Video", String.valueOf(mUserVideoInfo.size()), null);
            }
            // runOnUiThread runs the save at once when already on the UI thread, and posts it
            // otherwise.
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

    @Override
    public void onStatusChanged(Player player, final boolean isPause) {
        MicroFilmImpl.debugLog('d', "VideoShowActivity", "(debugPlay) ",
                "onStatusChanged:(L:4017) isPause() = " + isPause, null);
        // Posted to the view so the work runs on the UI thread 10 ms later. Music resumes only
        // when playback is not paused. The render is requested either way so the paused frame is
        // redrawn.
        mMicroView.postDelayed(new Runnable() {
            public void run() {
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
        // Checks visibility first to avoid posting a runnable when the bar already shows. The
        // check runs on the calling thread.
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

    public void setIsOutsideActivty(boolean isOutside) {
        mIsOutsideActivty = isOutside;
    }

    private void addUserAdvSubtitleToScript(SubTitle sub, Player player) {
        TextureHolder tt = sub.mTextTextureHolder;
        TextureGlDrawable td = sub.mTextDrawable;

        // The texture and drawable are built once per subtitle and cached on the SubTitle. Later
        // calls reuse them and only add them to the renderer again, so each player should get a
        // subtitle once.
        if (td == null) {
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
            FloatInterpolator alpha = td.getVisibilityController()
                    .getInterpolator();
            // Keyframes are in seconds and shifted by the show time. For mTimeShow 2000 and
            // durations {500, 3000, 500}: alpha 0 at 2.0 s, 1 at 2.5 s, 1 at 5.5 s, 0 at 6.0 s.
            for (int i = 0; i < alpha_pos.length; i += 2) {
                alpha.add((showTimeMs + alpha_pos[i + 1]) / 1000.0f,
                        alpha_pos[i]);
            }
            FloatInterpolator x = td.getMatrixController().shiftXInterpolator();
            // Only the first start position is used, as a single keyframe at time 0, so the text
            // does not move.
            x.add(0.0f, sub.mStartPosX[0]);
            FloatInterpolator y = td.getMatrixController().shiftYInterpolator();
            y.add(0.0f, sub.mStartPosY[0]);
            sub.mTextTextureHolder = tt;
            sub.mTextDrawable = td;
        }

        player.getRenderer().addTextureHolder(tt);
        player.getRenderer().getDrawableRoot().add(td);
    }

    /**
     * Clears the cached fields after removal so a later add builds fresh objects. It always acts
     * on mPlayer, not on a passed player.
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

    /**
     * Unlike destroyScriptUserAdvSubtitle, this leaves the cached drawable and texture on each
     * SubTitle, so addAllUserAdvSubtitle can re-add them without rebuilding. Null script or player
     * is a no-op.
     */
    private void removeAllUserAdvSubtitle(Player player) {

        if (mScript == null || player == null) {
            return;
        }
        List<GlDrawable> drawableList;
        List<TextureHolder> textureList;

        drawableList = player.getRenderer().getDrawableRoot().getDrawableList();
        textureList = player.getTextureList();

        SparseArray<SubTitle> sub = mScript.getUserSubTitle();
        for (int i = 0; i < (sub.size()); i++) {
            drawableList.remove(sub.valueAt(i).mTextDrawable);
            // The texture list is locked on the list object itself. Other code that touches it
            // must lock the same object.
            synchronized (textureList) {
                textureList.remove(sub.valueAt(i).mTextTextureHolder);
            }
        }
    }

    /**
     * Needs mScript to be non-null. There is no null check here, unlike the remove path.
     */
    private void addAllUserAdvSubtitle(Player player) {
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
        // The index must lie within the player's texture list, or get throws.
        List<TextureHolder> list = mPlayer.getTextureList();
        mPlayer.getRenderer().replaceTexture(list.get(index), texture);
    }

    /**
     * Sends the user back to the media picker, limited to the video-show pick count, and finishes
     * this activity so Back does not return to it.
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

    private ProgressBar mSetupThemeProgressBar;

    private ArrayList<VideoShow.UserVideoInfo> mUserVideoInfo;

    private boolean mIsOutsideActivty;

    private VideoShowControlPanel mControlPanel;

    private Player mPlayer;
    private Script mScript;

    private BackEventEditText mDescriptionView;

    private Handler mShareHandler;

    private View mGalleryView;

    private View mMyworkView;
    private TextWatcher mDescriptionViewWatcher;
    private EditTextImeBackListener mEditTextImeBackListener;
    private View.OnClickListener mOnClickShareListener;

    private RecyclerView mShareAppListView;

    private VideoShowSurfaceView mMicroView;

    private void setupShareIcons() {
        String[] APPS;
        // CN and CTA builds use a separate list of share apps.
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
        // The watcher is removed before the saved name is put in the field. That way the initial
        // text neither enables MyWork nor overwrites the shared editing string. A new watcher is
        // attached below.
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

                // Any edit enables MyWork and copies the text into the static sEditingString,
                // which resetMyWorkState restores later.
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
                    // Ignores the back key when the preview layout is not in this activity's view
                    // tree.
                    if (((View) findViewById(R.id.asus_micromovie_preview)) == null) {
                        return;
                    }
                    // Dropping the pending message first means repeated back presses within 300 ms
                    // yield one message.
                    mShareHandler.removeMessages(100);
                    mShareHandler.sendEmptyMessageDelayed(100, 300);
                }
            };
            mDescriptionView.setOnEditTextImeBackListener(mEditTextImeBackListener);
        }
        // MyWork button
        resetMyWorkState();

    }

    private void shareAction(int position) {
        ShareAppAdapter shareAppAdapter = (ShareAppAdapter) mShareAppListView.getAdapter();
        int count = shareAppAdapter.getItemCount();
        // The last adapter item is "Share via". With no saved file yet, it saves first using
        // "share-via" as both names. Otherwise it opens the system chooser.
        if (position == count - 1) {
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
            // The notice shows until the user agrees once. A missing preference counts as true.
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

    /* FACEBOOK CODE */
    private boolean mFBPicking = false;


    /**
     * Only records the target and starts a save when no file exists yet. Otherwise it does
     * nothing.
     */
    private void saveMicroMovie(String infoName, String pkgName) {
        if (mShareSourceUri == null) {
            MicroFilmImpl.debugLog('i', "VideoShowActivity", "(debug) ",
                    "saveMicroMovie (L:4030): infoName = " + infoName + ", pkgName = " + pkgName, null);
            mShareInfoName = infoName;
            mSharePkgName = pkgName;
            saveActionClicked();
        }
    }

    private void resetMyWorkState() {
        // MyWork stays disabled while the in and out draft hashes match. A non-empty pending edit
        // below overrides this.
        if (mInDraftSha1.equals(mOutDraftSha1)) {
            mMyworkView.setEnabled(false);
        } else {
            mMyworkView.setEnabled(true);
        }

        // sEditingString must not be null here.
        if (!SharePageFragment.sEditingString.isEmpty()) {
            mDescriptionView.setText(SharePageFragment.sEditingString);
            mMyworkView.setEnabled(true);
        }
    }

    private void startShareViaIntent() {
        File Video = new File(mShareSourceUri.getPath());
        Uri videoContentUri = SharePageFragment.getVideoContentUri(this, Video);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, videoContentUri);
        // When no app can handle the chooser, the exception is only logged.
        Intent WorldIntent = Intent.createChooser(intent,
                getString(R.string.share));
        try {
            startActivity(WorldIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private boolean checkIfShowNoticeDialog() {
        mSharePagePrefs = getSharedPreferences(
                "completeandshare-shareprefs", Context.MODE_PRIVATE);
        return mSharePagePrefs
                .getBoolean(
                        "share-ok-completeandshare",
                        true);
    }

    private void showNoticeDialog(final String infoName,
                                  final String pkgName) {
        mShareInfoName = infoName;
        mSharePkgName = pkgName;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.MicroFilmDialog);
        View view = View.inflate(this, R.layout.asus_share_notice, null);
        TextView see_more = (TextView) view.findViewById(R.id.see_more);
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
        // Agreeing runs the pending save or share, then stores false so the notice is never shown
        // again. commit writes synchronously.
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

    public void shareIntent(String infoName, String pkgName) {
        boolean noticeDialog = checkIfShowDataSaverNoticeDialog();
        // Package names are matched by substring. For Facebook and YouTube under Data Saver, only
        // the notice shows and nothing is shared, so the user has to share again.
        if (noticeDialog && (pkgName.contains("facebook.katana") || pkgName.contains("android.youtube"))) {
            showDataSaverNoticeDialog();
        } else {
            // Needs mShareSourceUri to be non-null. Callers reach this only after a file exists.
            File Video = new File(mShareSourceUri.getPath());
            Uri videoContentUri = SharePageFragment.getVideoContentUri(this, Video);
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press-Videoshow", "Share", infoName, null);
            if (pkgName.contains("facebook.katana")) {
                Facebook facebook = new Facebook(this, getString(R.string.facebook_app_id));
                String applicationName = getResources().getString(R.string.micromovie_title);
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
                // Messenger gets nothing when no content URI could be made for the file.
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

                // new Handler() binds to the calling thread's looper, so this must run on a looper
                // thread. The start is deferred until after the current message.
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
        // Data Saver exists from API 24 (N). Older devices never see the notice.
        if (version >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Both conditions are needed: a metered network and background restriction enabled for
            // this app.
            if (cm.isActiveNetworkMetered() && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                return true;
            }
        }
        return false;
    }

    private void showDataSaverNoticeDialog() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is true while the dialog is up and cleared by either button. Closing the dialog
        // any other way leaves it true.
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
        Intent intent = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS");
        // Opens the restriction setting for this app's own package.
        intent.setData(Uri.parse("package:com.teltario.microfilm"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
