/*
 * Shows the details of one downloadable content item: its name, size, publish date, thumbnail,
 * HTML description and an embedded preview video. One action button is moved through download
 * states. initWebViewRelated picks the starting state from the downloaded-records query, the
 * incentive record and the shared vendor and callback manager. Clicks and the registered content
 * callback then change the state through setDownloadStatus. onResume and onConfigurationChanged
 * rebuild every view by calling initView before initWebViewRelated, because the second relies on
 * the fields the first sets.
 */
package com.teltario.microfilm.contentmanager.app;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.lib.cv.CVResult;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.data.ContentCallbackManager;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.data.IncentiveInfo;
import com.teltario.microfilm.contentmanager.ui.ContentWebView;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.contentmanager.util.IncentiveUtils;
import com.teltario.microfilm.util.FacebookInviteFriends;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.youtube.ui.YouTubeVideoDetailActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;

/**
 * onCreate only reads the caller flags and sets up the action bar and the invite helper; the
 * layout, content info and web views are created on each onResume, so fields that hold views are
 * valid only after the first resume.
 */
public class ThemeDetailActivity extends Activity {
    private static final String TAG = "ThemeDetailActivity";
    /**
     * Shared manager taken from ContentCenterActivity; a callback is registered on it per content
     * item, which lets downloads that outlive this screen report back when it is reopened.
     */
    private ContentCallbackManager mContentCallbackManager;
    private FacebookInviteFriends mFbInviteFriends;

    private Context mContext;
    private TextView mProcessingText;
    private TextView mDescription;
    private TextView mDownloadPercentage;
    protected TextView mDownloadText;
    private TextView mDownloadingText;

    private TextView mAPPSize;
    private TextView mPublishDate;
    private TextView mThemeName;
    private ProgressBar mProcessingBar;
    private ProgressBar mProgressBar;
    private ProgressBar mWebviewProgressBar;
    private ImageView mThumbnail;
    private ImageView mInstagram;
    private ImageView mWebViewReload;
    private WebView mWebView;
    /**
     * Caller flags read from the launch intent; they decide whether a downloaded item offers apply
     * or a disabled "downloaded" label, and whether a fresh item starts downloading at once.
     */
    private boolean isFromThemePreview = false;
    private boolean isFromSlideshowPreview = false;
    private boolean isFromMusicSelector = false;
    private boolean isFromInspiration = false;
    private boolean isFromMyDraft = false;
    private boolean isFromVideoshowPreview = false;
    /**
     * Used instead of mWebView when isSDKSupport is false; the two previews are never both shown.
     */
    private ContentWebView mContentWebView;
    /**
     * The item shown, read from the "content_info" parcelable extra in initView; nearly every
     * method dereferences it, so the launch intent must carry it.
     */
    protected ContentInfo mContentInfo;
    private ActionBar mActionBar;
    private RelativeLayout mCancelButton;
    /**
     * mDownloadText and mDownloadButton are looked up again on every setDownloadButtonEnabled
     * call, so they always refer to the current inflated layout.
     */
    protected RelativeLayout mDownloadButton;
    private RelativeLayout mWebViewLayout;
    private FrameLayout mContentWebViewLayout;
    private RelativeLayout mThemeWebLayout;
    /**
     * Private preferences file; the invite paths set the "first-enter-inivite-friends" flag to
     * false in it.
     */
    private SharedPreferences mSharePrefs;

    /**
     * Creates only non-view state, since the content view is inflated later in onResume through
     * initView.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle icicle) {
        Log.d(TAG, "onCreate");
        super.onCreate(icicle);
        try {
            // Builds a new thread policy from the current one with disk reads and writes
            // permitted, so main-thread disk work here, such as decoding the thumbnail file, is
            // not flagged; any failure is only printed.
            StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskWrites().permitDiskReads().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        MultiWindowUtils.updateStatusBar(this);
        mActionBar = this.getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(R.string.themes);
        }

        // Each flag defaults to false when the extra is absent, and a null intent leaves all of
        // them false.
        Intent intent = getIntent();
        if (intent != null) {
            isFromThemePreview = intent.getBooleanExtra("extra_from_theme_preview", false);
            isFromSlideshowPreview = intent.getBooleanExtra("extra_from_slideshow_preview", false);
            isFromMusicSelector = intent.getBooleanExtra("extra_from_music_selecot", false);
            isFromInspiration = intent.getBooleanExtra("extra_from_inspiration", false);
            isFromMyDraft = intent.getBooleanExtra("extra_from_my_draft", false);
            isFromVideoshowPreview = intent.getBooleanExtra("extra_from_videoshow_preview", false);
        }
        // Created once here and not on each resume, so onActivityResult can hand the invite result
        // to the same helper that started it.
        mFbInviteFriends  = new FacebookInviteFriends(this);
    }

    /**
     * Inflates the layout and fills the static fields; calling it again replaces every view, which
     * is how orientation changes and resumes get a fresh layout.
     */
    private void initView() {
        setContentView(R.layout.asus_cmcloud_theme_detail_activity);
        // Also sets mContext and mContentInfo, which initWebViewRelated and setDownloadStatus use,
        // so this must run before them.
        mContentCallbackManager = ContentCenterActivity.getContentCallback();
        mContext = this;
        mContentInfo = getIntent().getParcelableExtra("content_info");
        mSharePrefs = getSharedPreferences("edit-shareprefs", Context.MODE_PRIVATE);

        mThemeName = (TextView) findViewById(R.id.theme_name);
        mThemeName.setText(mContentInfo.getContentDataItem().getName());
        // A marquee scrolls only while the TextView is selected; a repeat limit of 1 scrolls the
        // long name once and then stops.
        mThemeName.setSelected(true);
        mThemeName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mThemeName.setMarqueeRepeatLimit(1);

        mAPPSize = (TextView) findViewById(R.id.theme_app_size);
        mAPPSize.setSelected(true);
        mAPPSize.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mAPPSize.setMarqueeRepeatLimit(1);
        setAPPSize();

        Log.d(TAG, "ContentInfo: " + mContentInfo.toString());
        mPublishDate = (TextView) findViewById(R.id.theme_publish_date);
        mPublishDate.setText(getResources().getString(R.string.publish_date) + " " + mContentInfo.getPublishDate());
        mPublishDate.setSelected(true);
        mPublishDate.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mPublishDate.setMarqueeRepeatLimit(1);

        mThumbnail = (ImageView) findViewById(R.id.theme_thumbnail);

        // Decodes the local thumbnail file sampled down for a 280 by 280 target, so a large image
        // is not loaded at full size.
        Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(
                    mContentInfo.getContentDataItem().getThumbnail().getLocalPath(),
                    280,
                    280);
        mThumbnail.setImageBitmap(bm);

        mInstagram = (ImageView) findViewById(R.id.theme_icon_instagram);
        // The icon is made INVISIBLE rather than GONE when the flag is false, so the header layout
        // keeps the same spacing.
        if (mContentInfo.getInstagram()) {
            showInstagram(true);
        } else {
            showInstagram(false);
        }

        mDescription = (TextView) findViewById(R.id.theme_description);
        // Measures the sample text "AB" with an unspecified measure spec to get the natural height
        // of one line; that height sizes the inline icons in the description.
        mDescription.setText("AB");
        mDescription.measure(0, 0);
        mDescription.getMeasuredWidth();
        int fontSizeH = mDescription.getMeasuredHeight();
        // Html.fromHtml calls the ImageGetter for each img tag, so the one known icon shows at
        // text height, e.g. a 40 px line gives a 40 by 40 icon.
        Spanned description = Html.fromHtml(mContentInfo.getContentDataItem().getDescription(), new ImageGetter(fontSizeH), null);
        mDescription.setText(description);

        mProcessingBar = (ProgressBar) findViewById(R.id.theme_processing_bar);
        // Processing bar and text stay hidden until setDownloadStatus(4) shows them for the unzip
        // phase.
        mProcessingBar.setVisibility(View.GONE);

        mProcessingText = (TextView) findViewById(R.id.theme_processing_text);
        mProcessingText.setText(R.string.processing);
        mProcessingText.setVisibility(View.GONE);
    }

    /**
     * Picks the starting button state, then builds a fresh preview web view. The states are 3
     * update, 2 downloaded, 5 locked, 1 downloading, 4 unzipping and 0 not downloaded. Without a
     * network, this path may load the page from the web view cache.
     */
    private void initWebViewRelated() throws PackageManager.NameNotFoundException {
        // Only the first downloaded record for this type and id is used; an empty or null list
        // means the item is not on the device.
        ArrayList<DownloadedInfo> downloadList = DownloadUtils.queryDownloadList(mContext, mContentInfo.getType(), mContentInfo.getContentDataItem().getID());

        DownloadedInfo downloadedInfo = null;
        if (downloadList != null && downloadList.size() > 0) {
            downloadedInfo = downloadList.get(0);
        }
        if (downloadedInfo != null) {
            // A newer server publish date than the stored one gives the update state 3; otherwise
            // the item is shown as downloaded, state 2.
            if (ContentUtils.isContentUpdate(mContentInfo.getPublishDate(), downloadedInfo.getPublishDate())) {
                Log.d(TAG, "Content id=" + mContentInfo.getContentDataItem().getID() + ", name=" + mContentInfo.getContentDataItem().getName() + " isContentUpdate");
                setDownloadStatus(3);
            } else {
                setDownloadStatus(2);
            }
        } else {
            boolean regularDownload = true;
            if (mContentInfo.getIncentive()) { // Before show unlock button or processing bar, check incentive queue.
                                               // If incentive info exists, serve it as regular download, otherwise just show unlock button.
                IncentiveInfo incentiveInfo = IncentiveUtils.queryIncentiveInfo(mContext, mContentInfo.getContentDataItem().getID());
                if (incentiveInfo != null) {
                    String id = incentiveInfo.getId();
                    boolean invite = incentiveInfo.getInvite();
                    boolean autoDownload = incentiveInfo.getAutoDownload();
                    Log.i(TAG, "incentive id=" + id + ", invite=" + invite + ", autoDownload=" + autoDownload);
                    // The auto-download flag is set after a completed invite; it is cleared before
                    // startDownload so later resumes do not request the same download again.
                    if (autoDownload) {
                        // restart after invite friends, complete auto download
                        IncentiveUtils.setIncentiveAutoDownload(mContext, mContentInfo.getContentDataItem().getID(), false);
                        startDownload();
                        regularDownload = false; // postpone regular download, cause getContent() has been called just now
                    }
                } else {
                    regularDownload = false; // replace regular download with unlock button, cause no incentive info found
                    setDownloadStatus(5);
                }
            }

            if (regularDownload) {
                // Three sources are checked because a download may be active in the vendor, queued
                // in the callback manager, or already past download and unzipping.
                boolean isDownloading = ContentCenterActivity.getContentVendor().isContentDownloading(mContentInfo.getContentDataItem());
                boolean isInQueue = mContentCallbackManager.isContentDownloading(mContentInfo.getContentDataItem());
                boolean isUnziping = mContentCallbackManager.isContentUnZip(mContentInfo.getContentDataItem());
                // Unzipping takes precedence: an item that is both downloading and unzipping shows
                // state 4, with no cancel button.
                if ((isDownloading || isInQueue) && !isUnziping) {
                    setDownloadStatus(1);
                    // Re-registers this screen's callback so progress and completion for a
                    // download begun earlier reach the new views.
                    mContentCallbackManager.setOnContentCallback(mContentInfo.getContentDataItem(), mOnContentCallback);
                } else if (isUnziping) {
                    setDownloadStatus(4);
                    mContentCallbackManager.setOnContentCallback(mContentInfo.getContentDataItem(), mOnContentCallback);
                } else {
                    setDownloadStatus(0);
                    // Coming from inspiration or a draft, start the download right away
                    if (isFromInspiration || isFromMyDraft) {
                        // Callers from inspiration or a draft skip the click; the cancel listener
                        // clears these flags so a later resume does not restart a cancelled
                        // download.
                        startDownload();
                    }
                }
            }
        }

        // On a rebuild the old WebView is detached and destroyed before a new one replaces it, so
        // the previous instance is not left attached and loading.
        if (mWebView != null) {
            mWebViewLayout.removeAllViews();
            mWebView.destroy();
        }
        // A WebView is created and attached even below API 19; in that case it is only made
        // invisible and the ContentWebView plays the preview.
        mWebView = new WebView(this);
        mWebViewLayout = (RelativeLayout) findViewById(R.id.theme_webview);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWebView.setLayoutParams(relativeLayoutParams);
        mWebViewLayout.setVisibility(View.VISIBLE);
        mWebViewLayout.addView(mWebView);

        mContentWebViewLayout = (FrameLayout) findViewById(R.id.theme_content_webview_layout);

        mThemeWebLayout = (RelativeLayout) findViewById(R.id.theme_webview_layout);
        // The container is sized from the current orientation by getWebviewLayoutParams, giving a
        // 4:3 box.
        mThemeWebLayout.setLayoutParams(getWebviewLayoutParams());
        mWebViewReload = (ImageView) findViewById(R.id.theme_ic_reload);
        mContentWebViewLayout.setVisibility(View.VISIBLE);

        mContentWebViewLayout.removeAllViews();
        // Below API 19 the preview uses ContentWebView inside its own frame layout; otherwise the
        // plain WebView is configured by initWebView.
        if (!isSDKSupport()) {
            mContentWebViewLayout.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
            mContentWebViewLayout.removeAllViews();

            if (mContentWebView != null) {
                mContentWebView.removeAllViews();
            }

            // initContentWebView posts its load, so it runs after the addView on the next lines
            // has attached the layout.
            mContentWebView = new ContentWebView(this);
            initContentWebView();

            mContentWebViewLayout.addView(mContentWebView.getLayout());
            // The reload icon is bound to whichever preview is active in this branch.
            mWebViewReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentWebView != null) {
                        mContentWebView.reload();
                    }
                }
            });
        } else {
            mWebView.setVisibility(View.VISIBLE);
            mContentWebViewLayout.setVisibility(View.INVISIBLE);
            initWebView();
            mWebViewReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView != null) {
                        mWebView.reload();
                    }
                }
            });
        }
        // Assigned after the page load is posted, so the field is already set when
        // MyWebViewClient's page callbacks run.
        mWebviewProgressBar = (ProgressBar) findViewById(R.id.webview_progress_loading);
    }

    /**
     * Supplies drawables for img tags in the description HTML, sized to the measured text line
     * height.
     */
    private class ImageGetter implements Html.ImageGetter {

        private int mFontSize = 0;

        public ImageGetter(int fontSize) {
            mFontSize = fontSize;
        }

        /**
         * Obtain internal icon
         */
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            int id = 0;
            // Only the source name "evilicon_48x48" maps to a bundled drawable, with square bounds
            // of mFontSize; any other source gets an empty BitmapDrawable with no bitmap.
            if (source.equals("evilicon_48x48")) {
                id = R.drawable.evilicon_48x48;
                drawable = getResources().getDrawable(id);
                drawable.setBounds(0, 0, mFontSize, mFontSize);
            } else {
                drawable = new BitmapDrawable();
            }
            return drawable;
        }
    }

    /**
     * Single entry point for state changes: it switches the progress row and the action button,
     * and shows the processing bar only in state 4. Any other value leaves the views as they are.
     */
    private void setDownloadStatus(int status) {
        switch (status) {
            case 0:
                setDownloadingButtonEnabled(false);
                setDownloadButtonEnabled(0);
                mProcessingBar.setVisibility(View.GONE);
                mProcessingText.setVisibility(View.GONE);
                break;
            case 1:
                // State 1 shows progress and cancel and hides the action button.
                setDownloadingButtonEnabled(true);
                setDownloadButtonEnabled(1);
                mProcessingBar.setVisibility(View.GONE);
                mProcessingText.setVisibility(View.GONE);
                break;
            case 2:
                setDownloadingButtonEnabled(false);
                setDownloadButtonEnabled(2);
                mProcessingBar.setVisibility(View.GONE);
                mProcessingText.setVisibility(View.GONE);
                break;
            case 3:
                setDownloadingButtonEnabled(false);
                setDownloadButtonEnabled(3);
                mProcessingBar.setVisibility(View.GONE);
                mProcessingText.setVisibility(View.GONE);
                break;
            case 4:
                setDownloadingButtonEnabled(false);
                setDownloadButtonEnabled(4);
                mProcessingBar.setVisibility(View.VISIBLE);
                mProcessingText.setVisibility(View.VISIBLE);
                break;
            case 5:
                setDownloadingButtonEnabled(false);
                setDownloadButtonEnabled(5);
                mProcessingBar.setVisibility(View.GONE);
                mProcessingText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the unit and trims to two decimals; e.g. 2560 becomes 2.5 with the MB label, and 512
     * keeps the KB label and shows 512.0.
     */
    private void setAPPSize() {
        double size = mContentInfo.getContentDataItem().getSize();
        String unitStr;
        if (size > 1024) {
            size = size / 1024;
            unitStr = getResources().getString(R.string.app_size_unit_mb);
        } else {
            unitStr = getResources().getString(R.string.app_size_unit_kb);
        }

        // Truncates rather than rounds: 1.2399 becomes 123.99, then 123, then 1.23.
        int newSize = (int) (size * 100); // xxx.yy
        size = (double) newSize / 100;
        mAPPSize.setText(getResources().getString(R.string.app_size) + " " + String.valueOf(size) + " " + unitStr);
    }

    /**
     * Shared by the download click, auto-download and the inspiration and draft path; an existing
     * record gives state 2, no network only shows a toast, otherwise the download starts.
     */
    private void startDownload() {
        if (DownloadUtils.isDwonloaded(mContext, mContentInfo.getContentDataItem().getID())) {
            Log.d(TAG, "Download click, content already exists " + mContentInfo.getContentDataItem().getID());
            setDownloadStatus(2);
        } else if (!ContentManagerUtils.isConnected(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
        } else {
            // The state and callback are set before getContent, so any callback the manager
            // forwards for this item finds this screen registered.
            setDownloadStatus(1);
            mContentCallbackManager.setOnContentCallback(mContentInfo.getContentDataItem(), mOnContentCallback);
            ContentCenterActivity.getContentVendor().getContent(mContentInfo.getContentDataItem(), mContentCallbackManager);
        }
    }

    /**
     * Bound in states 0 by setDownloadButtonEnabled.
     */
    private View.OnClickListener mDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startDownload();
        }
    };

    /**
     * Bound in state 5. Shows the unlock dialog, whose invite button starts the share or Facebook
     * path that later sets the incentive auto-download flag.
     */
    private View.OnClickListener mUnlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "Unlock click: " + mContentInfo.getContentDataItem().getID());
            View incentiveView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.asus_microfilm_incentive_unlock_dialog, null);

            TextView mIncentiveMsg = (TextView) incentiveView.findViewById(R.id.unlock_dialog_description);
            // The type label is lowercased in the message; the plural themes label is swapped for
            // the singular form first.
            String content_type = ContentUtils.getStringByType(mContext, mContentInfo.getType());

            if (content_type.equalsIgnoreCase(getResources().getString(R.string.themes))) {
                content_type = getResources().getString(R.string.theme);
            }
            String unlock_msg = getResources().getString(R.string.incentive_dialog_message_context, content_type.toLowerCase());
            mIncentiveMsg.setText(unlock_msg);

            AlertDialog.Builder alarmDialogBuilder = new AlertDialog.Builder(mContext, R.style.MiniMovieAlertDialogStyle);
            alarmDialogBuilder.setView(incentiveView);
            alarmDialogBuilder.setTitle(getResources().getString(R.string.incentive_unlock_title));
            alarmDialogBuilder.setCancelable(true);

            // The positive slot holds the cancel label and the negative slot holds invite; the
            // button1 and button2 lookups below style them in that order.
            alarmDialogBuilder
                    .setPositiveButton(getResources().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Do nothing
                                }

                            });

            alarmDialogBuilder
                    .setNegativeButton(getResources().getString(R.string.invite_friends),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // A plain text share is used when the build is a CN or CTA
                                    // build or has no market; that path sets auto-download at
                                    // once, because a share chooser gives no result.
                                    if (GeoInfo.isCNSku() || GeoInfo.isCTA() || !GeoInfo.hasMarket(mContext)) {
                                        String sendMsg = null;
                                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        sendMsg = getResources().getString(
                                                R.string.tell_friends_content, getResources().getString(R.string.micromovie_title));
                                        sendMsg = sendMsg + getResources().getString(
                                                R.string.invite_friends_url);
                                        intent.putExtra(Intent.EXTRA_TEXT, sendMsg);
                                        try {
                                            mContext.startActivity(Intent.createChooser(intent, getResources().getString(R.string.invite_friends)));
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Treasure Box", "Gift Tell Friends", null);
                                        // invite friends done, set SharePF
                                        mSharePrefs.edit().putBoolean("first-enter-inivite-friends", false).commit();
                                        // then auto download
                                        IncentiveUtils.setIncentiveAutoDownload(mContext, mContentInfo.getContentDataItem().getID(), true);
                                    } else {
                                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Treasure Box", "Gift Invite FB Friends", null);
                                        // On the Facebook path the auto-download flag is set only
                                        // in mFbCallback.onSuccess, so a cancelled invite leaves
                                        // the item locked.
                                        mFbInviteFriends.onClickFacebookInviteWithCallBack("TreasureBox", mFbCallback);
                                        mSharePrefs.edit().putBoolean("first-enter-inivite-friends", false).commit();
                                    }
                                }
                            });

            // The buttons and divider are looked up after show(), because the dialog installs its
            // layout only when it is shown.
            AlertDialog alertDialog = alarmDialogBuilder.create();
            alertDialog.show();
            alertDialog.getWindow().setGravity(Gravity.CENTER);
            Button button = (Button) alertDialog.findViewById(android.R.id.button1);//cancel
            if (null != button.getLayoutParams()) {
                // The cast expects the dialog's button bar to be a LinearLayout; margins are raw
                // pixels, not dp.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                params.setMargins(25, 15, 25, 15);
                params.gravity = Gravity.CENTER;
                params.weight = 1;
                button.setLayoutParams(params);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    button.setBackground(getResources().getDrawable(R.drawable.incentive_gift_cancel_btn_ripple_selector));
                }
                button.setTextColor(button.getResources().getColor(R.color.ad_keep_it_btn));
                button.setTextSize(18);
            }

            Button negButton = (Button) alertDialog.findViewById(android.R.id.button2);//invite friends
            if (null != negButton.getLayoutParams()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) negButton.getLayoutParams();
                params.setMargins(25, 15, 25, 15);
                params.gravity = Gravity.CENTER;
                params.weight = 1;
                negButton.setLayoutParams(params);
                negButton.setMinHeight(0);
                negButton.setPadding(0, 0, 0, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    negButton.setBackground(getResources().getDrawable(R.drawable.round_button_ripple_selector));
                } else {
                    negButton.setBackgroundResource(R.drawable.round_button);
                }
                negButton.setTextColor(Color.WHITE);
                negButton.setTextSize(18);
            }

            // The title divider is found by its framework id name; if the id or view does not
            // exist the null check skips the recolouring.
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android"); //set divider
            View divider = alertDialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.default_title_indicator_footer_line_color));
            }
        }
    };

    /**
     * Result of the Facebook invite started from the unlock dialog; success sets the auto-download
     * flag that initWebViewRelated acts on at the next resume.
     */
    private FacebookCallback<AppInviteDialog.Result> mFbCallback = new FacebookCallback<AppInviteDialog.Result>() {
        @Override
        public void onSuccess(AppInviteDialog.Result result) {
            String output = result.getData().toString();
            Log.v(TAG, "AppInviteDialog Callback onSuccess() result: " + output);
            // Only the flag is set here; the download itself starts when initWebViewRelated next
            // runs on resume.
            IncentiveUtils.setIncentiveAutoDownload(mContext, mContentInfo.getContentDataItem().getID(), true);
            AsusTracker.sendEvents( MicroFilmImpl.getAppContext(), "Button Press", "Treasure Box", "Gift Invite FB friends success", null);
        }

        @Override
        public void onCancel() {
            Log.v(TAG, "AppInviteDialog Callback onCancel()");
            AsusTracker.sendEvents( MicroFilmImpl.getAppContext(), "Button Press", "Treasure Box", "Gift Invite FB friends failed", null);
        }

        @Override
        public void onError(FacebookException error) {
            Log.v(TAG, "AppInviteDialog Callback onError() error: " + error.toString());
            // The error toast names Facebook and asks the user to log in again; the item stays
            // locked.
            String errorMessenger = getString(R.string.occur_error_do_relogin, getResources().getString(R.string.facebook));
            Toast.makeText(mContext, errorMessenger, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Update path: without a network only a toast is shown and the downloaded record stays.
     * Otherwise the old record is removed first, and then the same checks as startDownload run.
     */
    private View.OnClickListener mUpdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ContentManagerUtils.isConnected(mContext)) {
                Toast.makeText(mContext, mContext.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
                return;
            }
            // The old record is removed first, so the following check normally sees the item as
            // not downloaded and goes on to request the new version.
            DownloadUtils.removeDownloadedInfo(mContext, mContentInfo.getContentDataItem().getID());
            if (DownloadUtils.isDwonloaded(mContext, mContentInfo.getContentDataItem().getID())) {
                Log.d(TAG, "Download click, content already exists " + mContentInfo.getContentDataItem().getID());
                setDownloadStatus(2);
            } else if (!ContentManagerUtils.isConnected(mContext)) {
                Toast.makeText(mContext, mContext.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
            } else {
                setDownloadStatus(1);
                mContentCallbackManager.setOnContentCallback(mContentInfo.getContentDataItem(), mOnContentCallback);
                ContentCenterActivity.getContentVendor().getContent(mContentInfo.getContentDataItem(), mContentCallbackManager);
            }
        }
    };

    /**
     * Cancelling resets to state 0 and unregisters the callback so stray progress for this item is
     * ignored.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing these flags keeps initWebViewRelated from starting the download again at
            // the next resume.
            isFromInspiration = false;
            isFromMyDraft = false;
            ContentCenterActivity.getContentVendor().cancelContentDownload(mContentInfo.getContentDataItem());
            mContentCallbackManager.removeOnContentCallback(mContentInfo.getContentDataItem());
            setDownloadStatus(0);
        }
    };

    /**
     * Registered per item on the shared manager; it moves this screen to 2 on success and to 0 on
     * failure or error.
     */
    private ContentVendor.OnContentCallback mOnContentCallback = new ContentVendor.OnContentCallback() {

        @Override
        public void onUpdateContent(final ContentDataItem item) {
            Log.d(TAG, "onUpdateContent itme=(" + item.getID() + ", " + item.getName() + ")" + " ExtractFolder=" + item.getContentZip().getExtractFolder());

            // Saving the downloaded record runs on a worker thread, and the visible changes are
            // posted back with runOnUiThread.
            Thread mThread = new Thread() {
                @Override
                public void run() {
                    // A true result means the record was stored; the item then counts as
                    // downloaded for isDwonloaded and queryDownloadList.
                    if (DownloadUtils.setDownloadedInfo(mContext, mContentInfo)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The incentive record is dropped once the item is downloaded,
                                // since initWebViewRelated checks downloaded records before
                                // incentive ones.
                                if (mContentInfo.getIncentive()) {
                                    IncentiveUtils.removeIncentiveInfo(mContext, mContentInfo.getContentDataItem().getID());
                                }
                                setDownloadStatus(2);
                                AsusTracker.sendEvents( MicroFilmImpl.getAppContext(), "Button Press", "CDN Download Success",
                                        mContentInfo.getType() + "-" + mContentInfo.getDefaultName(), null);
                                try {
                                    // Local broadcast announcing a finished download to receivers
                                    // in this app; failures only print.
                                    Intent broadIntent = new Intent("content_downloaded_intent");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // When storing fails, any partial record is removed so the item is not
                        // treated as downloaded, and the button returns to state 0.
                        DownloadUtils.removeDownloadedInfo(mContext, mContentInfo.getContentDataItem().getID());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, mContext.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                                setDownloadStatus(0);
                                AsusTracker.sendEvents( MicroFilmImpl.getAppContext(), "Button Press", "CDN Download Fail",
                                        "Set content failed", null);
                            }
                        });
                    }
                    // Runs on the worker thread after either branch, so the callback is
                    // unregistered once the result is handled.
                    mContentCallbackManager.removeOnContentCallback(item);
                }
            };
            mThread.start();
        }

        @Override
        public void onError(ContentDataItem item, Bundle error) {
            // The code indexes the vendor's message table and is logged with its text;
            // Bundle.getInt gives 0 when the key is missing.
            int errorType = error.getInt("KEY_ERROR_CODE");
            String errMsg = CVResult.ERROR.MSG[errorType];
            Log.e(TAG, "onError itme=(" + item.getID() + ", " + item.getName() + ")" + " errorCode=" + errorType + ", errorMsg=" + errMsg);
            // Code 7 shows no toast and sends no failure event; every code still resets the button
            // to state 0.
            if (errorType != 7) {
                Toast.makeText(mContext, mContext.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                AsusTracker.sendEvents( MicroFilmImpl.getAppContext(), "Button Press", "CDN Download Fail", errMsg, null);
            }

            setDownloadStatus(0);
            mContentCallbackManager.removeOnContentCallback(item);
        }

        @Override
        public void onDownloadProgress(ContentDataItem item, int percentage) {
            // E.g. 42 sets the bar to 42 and the label to "42" followed by the percent string
            // resource.
            mProgressBar.setProgress(percentage);
            mDownloadingText.setText(getResources().getString(R.string.downloading));
            mDownloadPercentage.setText(percentage + getResources().getString(R.string.percentage));
        }

    };

    /**
     * Bound in state 2 when showsDownloadedOnly is false. From theme preview it returns the
     * selected id as the result; otherwise it opens the media picker.
     */
    private View.OnClickListener mApplyThemeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "click to apply theme");
            if (mContentInfo != null && mContext != null) {
                try {
                    // mContext is this activity, set in initView, so the cast holds; exceptions in
                    // this block are only printed.
                    Activity activityImpl = (Activity) mContext;
                    long selectThemeID = YouTubeVideoDetailActivity.getSelectedThemeID(activityImpl, "Theme", mContentInfo.getContentDataItem().getID());

                    // The theme preview caller gets RESULT_OK with the selected id and this screen
                    // finishes, unless it is already finishing or destroyed.
                    if (isFromThemePreview) {
                        if (activityImpl != null && !activityImpl.isFinishing() && !activityImpl.isDestroyed()) {
                            Intent mIntent = new Intent();
                            mIntent.putExtra("selected_id_from_inspiration", selectThemeID);
                            activityImpl.setResult(RESULT_OK, mIntent);
                            activityImpl.finish();
                        }
                    } else {
                        Intent mIntent = new Intent();
                        // The picker is set to single selection, with its limit taken from the
                        // application object and mode 1001.
                        mIntent.putExtra("MaxLimit", ((MicroFilmImpl) activityImpl.getApplication()).mPickPhotosNumber);
                        mIntent.putExtra("AllowMultiSelect", false);
                        mIntent.putExtra("MiniMovieMode", 1001);
                        mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
                        startPicker(activityImpl, mIntent, selectThemeID);
                    }
                    AsusTracker.sendEvents( MicroFilmImpl.getAppContext(), "Button Press", "ThemeDetail apply theme",
                            mContentInfo.getType() + "-" + mContentInfo.getDefaultName(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Opens the media picker with the mode extras of mIntent, carrying the selected id forward.
     */
    protected void startPicker(Activity activityImpl, Intent mIntent, long selectThemeID) {
        // Adds the common picker extras and targets PickerActivity, then starts it from
        // activityImpl.
        mIntent.putExtra("AppName", getResources().getString(R.string.micromovie_title));
        mIntent.putExtra("NextIntent", true);
        mIntent.putExtra("InActivity", true);
        mIntent.putExtra("ClassName", "com.teltario.microfilm");
        mIntent.putExtra("fb-messenger-picking-flag", false);

        // -1 means no selected theme, and then the extra is left out.
        if (selectThemeID != -1L) {
            Log.d(TAG, "selectThemeID = " + selectThemeID);
            mIntent.putExtra("selected_id_from_inspiration", selectThemeID);
        }
        mIntent.setClass(activityImpl.getApplicationContext(), PickerActivity.class);
        activityImpl.startActivity(mIntent);
    }

    /**
     * Maps each state to label, listener and enabled look; states 1 and 4 hide the button, since
     * the progress row or processing bar takes its place.
     */
    protected void setDownloadButtonEnabled(int status) {
        mDownloadText = (TextView) findViewById(R.id.theme_download_button_text);
        mDownloadButton = (RelativeLayout) findViewById(R.id.theme_download_button);

        // Returns without changes when the layout has no download button views.
        if (mDownloadText == null || mDownloadButton == null) {
            return;
        }

        // The background is applied again on each call, and each visible state then sets its own
        // color filter, so the grey tint of state 2 is not left behind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDownloadButton.setBackground(getResources().getDrawable(R.drawable.round_button_ripple_selector));
        } else {
            mDownloadButton.setBackgroundResource(R.drawable.round_button);
        }

        if (status == 0) {
            mDownloadText.setTextColor(Color.WHITE);
            mDownloadButton.getBackground().setColorFilter(null);
            mDownloadButton.setEnabled(true);
            mDownloadButton.setOnClickListener(mDownloadClickListener);

            mDownloadText.setVisibility(View.VISIBLE);
            mDownloadText.setText(R.string.download);
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setClickable(true);
        } else if (status == 1) {
            mDownloadText.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.GONE);
        } else if (status == 2) {
            // Decides between the disabled grey "downloaded" look and the apply theme action.
            if (showsDownloadedOnly()) {
                mDownloadText.setTextColor(Color.parseColor("#ffffff"));
                mDownloadButton.getBackground().setColorFilter(Color.parseColor("#d3d3d3"), PorterDuff.Mode.SRC);
                mDownloadButton.setEnabled(false);
                mDownloadButton.setOnClickListener(null);

                mDownloadText.setVisibility(View.VISIBLE);
                mDownloadText.setText(R.string.downloaded);
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setClickable(false);
            } else {
                mDownloadText.setTextColor(Color.WHITE);
                mDownloadButton.getBackground().setColorFilter(null);
                mDownloadButton.setEnabled(true);
                mDownloadButton.setOnClickListener(mApplyThemeClickListener);

                mDownloadText.setVisibility(View.VISIBLE);
                mDownloadText.setText(R.string.youtube_video_detail_apply_theme);
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setClickable(true);
            }
        } else if (status == 3) {
            mDownloadText.setTextColor(Color.WHITE);
            mDownloadButton.getBackground().setColorFilter(null);
            mDownloadButton.setEnabled(true);
            mDownloadButton.setOnClickListener(mUpdateClickListener);

            mDownloadText.setVisibility(View.VISIBLE);
            mDownloadText.setText(R.string.update);
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setClickable(true);
        } else if (status == 4) {
            mDownloadText.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.GONE);
        } else if (status == 5) {
            mDownloadText.setTextColor(Color.WHITE);
            mDownloadButton.getBackground().setColorFilter(null);
            mDownloadButton.setEnabled(true);
            mDownloadButton.setOnClickListener(mUnlockClickListener);

            mDownloadText.setVisibility(View.VISIBLE);
            mDownloadText.setText(R.string.incentive_unlock_title);
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setClickable(true);
        }
    }

    /**
     * Whether a downloaded item shows the grey, disabled "downloaded" button of status 2 rather
     * than apply.
     */
    protected boolean showsDownloadedOnly() {
        // E.g. from the music selector alone this is true; with isFromThemePreview also set it is
        // false and apply is offered.
        return mContentInfo == null || (!isFromThemePreview && (isFromSlideshowPreview || isFromMusicSelector || isFromVideoshowPreview));
    }

    /**
     * Shows or hides the progress row and cancel button; hiding also resets the bar to 0 and the
     * label to "0" plus the percent string.
     */
    private void setDownloadingButtonEnabled(boolean bool) {
        mDownloadingText = (TextView) findViewById(R.id.theme_downloading);
        mDownloadPercentage = (TextView) findViewById(R.id.theme_download_percentage);
        mProgressBar = (ProgressBar) findViewById(R.id.theme_progress_bar);
        mCancelButton = (RelativeLayout) findViewById(R.id.theme_download_cancel);

        // The show path reads the views without null checks, so the layout must contain them.
        if (bool) {
            mProgressBar.setVisibility(View.VISIBLE);
            mDownloadingText.setVisibility(View.VISIBLE);
            mDownloadPercentage.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setOnClickListener(mCancelClickListener);
        } else {
            if (mProgressBar == null || mDownloadingText == null || mDownloadPercentage == null || mCancelButton == null) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            mDownloadingText.setVisibility(View.GONE);
            mDownloadPercentage.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            mCancelButton.setOnClickListener(null);

            mProgressBar.setProgress(0);
            mDownloadingText.setText(getResources().getString(R.string.downloading));
            mDownloadPercentage.setText("0" + getResources().getString(R.string.percentage));
        }
    }

    private void showInstagram(boolean bool) {
        if (bool) {
            mInstagram.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, so the header does not shift.
            mInstagram.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Keeps status bar styling in step with the multi-window mode.
        MultiWindowUtils.updateStatusBar(this, isInMultiWindowMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pauses and destroys the active preview, then rebuilds the layout so the new orientation
        // gets its own web view size from getWebviewLayoutParams.
        super.onConfigurationChanged(newConfig);
        if (!isSDKSupport()) {
            if (mContentWebView.inCustomView()) {
                mContentWebView.hideCustomView();
            }
            mContentWebView.onPause();

            mContentWebViewLayout.removeAllViews();
            mContentWebView.destroy();
        } else {
            try {
                mWebViewLayout.removeAllViews();
                mWebView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // initView must run before initWebViewRelated; an exception in either is only printed.
        try {
            initView();
            initWebViewRelated();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items, so the menu only gives the action bar its up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        switch (id) {
            // The up arrow acts like back and finishes the screen.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results whose request code matches the invite helper's code go to its callback
        // manager, which then calls mFbCallback.
        if (requestCode == mFbInviteFriends.getFacebookInviteInitialized()) {
            mFbInviteFriends.getManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Rebuilds everything on each resume, so the button state reflects downloads that changed
        // while away, then resumes the active preview.
        super.onResume();
        try {
            initView();
            initWebViewRelated();
            if (!isSDKSupport()) {
                mContentWebView.onResume();
            } else {
                mWebView.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Leaves custom full-screen video view if shown, then pauses the active preview; the
        // matching onResume rebuilds the views.
        super.onPause();
        if (!isSDKSupport()) {
            if (mContentWebView.inCustomView()) {
                mContentWebView.hideCustomView();
            }

            mContentWebViewLayout.removeAllViews();
            mContentWebView.onPause();
        } else {
            try {
                mWebView.onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches and destroys the active preview; errors from a never-built view are caught and
        // printed.
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        try {
            if (!isSDKSupport()) {
                mContentWebViewLayout.removeAllViews();
                mContentWebView.destroy();
            } else {
                mWebViewLayout.removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /********************** function for webview ***********************/

    private void initContentWebView() {
        // Sets the client and posts the layout and load, so they run after the view is attached.
        mContentWebView.setWebViewClient(new MyWebViewClient());
        mContentWebView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mContentWebViewLayout.setLayoutParams(getWebviewLayoutParams());

                String URL = mContentInfo.getVideoURL();
                String embeddedURL = getEmbeddedVimeoURL(URL);

                String html = "";
                // Minimal page wrapping the player iframe at full width and height of the sized
                // container.
                html += "<html><body style='margin:0;background-color:#FFFFFF'><center>";
                html += "<iframe src=\""
                        + embeddedURL
                        + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
                html += "</center></body></html>";
                // loadData with a null encoding loads the HTML string as it stands.
                mContentWebView.loadData(html, "text/html", null);
            }
        }, 0);
    }

    /**
     * Sets up the WebView with JavaScript, DOM storage and the app cache so the embedded player
     * can run, then posts the load like initContentWebView.
     */
    private void initWebView() {
        mWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        // The app cache is limited to 8388608 bytes, that is 8 × 1024 × 1024, and kept in the app
        // cache directory.
        webSettings.setAppCacheMaxSize(8388608L);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // Without a network the page is loaded from cache where it can be.
        if (!ContentManagerUtils.isConnected(mContext)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// load cache first
        }

        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.setLayoutParams(getWebviewLayoutParams());

                String URL = mContentInfo.getVideoURL();
                String embeddedURL = getEmbeddedVimeoURL(URL);
                String html = "";
                html += "<html><body style='margin:0'><center>";
                html += "<iframe src=\"" + embeddedURL + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
                html += "</center></body></html>";
                mWebView.loadData(html, "text/html", null);
            }
        }, 0);
    }

    /**
     * Keeps navigation inside the preview and drives mWebviewProgressBar from page start and
     * finish.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the WebView's error description as a toast, with no retry; the reload icon is
            // the retry path.
            Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps links inside the preview,
            // not in an outside browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mWebviewProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mWebviewProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Gives the preview a 4:3 box whose width follows the orientation.
     */
    private RelativeLayout.LayoutParams getWebviewLayoutParams() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        RelativeLayout.LayoutParams params = null;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // E.g. a 1920 px wide landscape screen gives 960 by 720, centred vertically; a 1080 px
            // portrait screen gives 1080 by 810.
            int webviewWidth = screenWidth / 2;
            int webviewHeight = webviewWidth * 3 / 4;
            params = new RelativeLayout.LayoutParams(webviewWidth, webviewHeight);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            int webviewWidth = screenWidth;
            int webviewHeight = webviewWidth * 3 / 4;
            params = new RelativeLayout.LayoutParams(webviewWidth, webviewHeight);
        }

        return params;
    }

    /**
     * Keeps the text after the last slash as the video id and builds the Vimeo player address for
     * it, with title and byline both set to 0.
     */
    private String getEmbeddedVimeoURL(String url) {
        String embeddedURL = null;
        String[] URLSplits = url.split("/");
        // E.g. a URL ending in "/12345" gives the id 12345, and the result ends in "/video/12345"
        // plus that query.
        String videoId = URLSplits[URLSplits.length - 1];

        embeddedURL = "https://player.vimeo.com/video/" + videoId;
        embeddedURL = embeddedURL + "?title=0&byline=0";

        return embeddedURL;
    }

    /**
     * Build.VERSION.SDK holds the API level as a decimal string, which is parsed and compared with
     * 19.
     */
    public boolean isSDKSupport() {
        // Android 4.4 (API 19) and above are supported.
        int version = Integer.parseInt(Build.VERSION.SDK);
        return (version >= 19) ? true : false;
    }
}
