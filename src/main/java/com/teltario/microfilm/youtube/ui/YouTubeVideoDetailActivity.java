/*
 * Shows one YouTube video handed in as a parcelable extra, with an embedded player fragment, the
 * title, publish date and view count, like and dislike counts, and a panel that ties the video to
 * a theme, slideshow or videoshow item. onCreate fills the views and builds a
 * GoogleAccountCredential, and getVideoRating, rateVideo and the playlist tasks each build a
 * YouTube client from that credential on a background thread, while onActivityResult routes the
 * account picker, consent and Play Services results back into them. updateThemeInfo reads the
 * item's type, name and version from the video's note and tags and resolves the item against
 * built-in tables, the downloaded list and then the ContentVendor lists. That leaves a label on
 * the apply button, and onClick later dispatches on the label text. layout() re-sizes and
 * re-anchors the player and detail panel for fullscreen, orientation, tablet size and multi-window
 * value, and runs on resume, on configuration change and on every fullscreen change.
 */
package com.teltario.microfilm.youtube.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.lib.cv.CVResult;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.mediapicker.PickerActivity;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.contentmanager.app.ThemeDetailActivity;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.mydraft.DraftUtils;
import com.teltario.microfilm.script.Slide.Slide;
import com.teltario.microfilm.script.Theme.Theme;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.teltario.microfilm.youtube.data.YouTubeVideoData;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemContentDetails;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoRating;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements View.OnClickListener for the like, dislike and apply buttons wired in onCreate. It
 * also implements YouTubePlayer.OnFullscreenListener so the nested YouTubeVideoFragment can
 * register the activity with its player once initialization succeeds.
 */
public final class YouTubeVideoDetailActivity extends Activity implements View.OnClickListener, YouTubePlayer.OnFullscreenListener
{
    /**
     * Region code shared by every instance of the activity. It stays empty until
     * checkCountryAndGetCacheData gets a region from ContentVendor or falls back to the device
     * locale; after that, later lookups skip the region request.
     */
    private static String mCountryCode = "";
    /**
     * Static so that the static nested YouTubeVideoFragment can hand it to the player in
     * onInitializationSuccess. onCreate creates it only when null, and onDestroy clears it, so the
     * next instance builds a fresh one.
     */
    private static MyPlayerStateChangeListener myPlayerStateChangeListener = null;

    /**
     * Last result recorded by checkYouTubeApi. YouTubeVideoFragment.onInitializationFailure shows
     * its own recoverable-error dialog only when its result differs from this one, because
     * checkYouTubeApi has already shown a dialog for this value.
     */
    private static YouTubeInitializationResult youTubeInitializationResult = YouTubeInitializationResult.SUCCESS;

    private Activity mActivity;

    /**
     * Screen size read once in onCreate from DraftUtils.getDeviceInch. layout() treats a tablet
     * with a value of 7 or more as the large-screen case for player width, button size, margins
     * and padding.
     */
    private long mDeviceInch;
    private ActionBar mActionBar;
    private YouTubeVideoFragment youTubeVideoFragment;

    private ScrollView detailScrollView;

    private LinearLayout linearLayoutLikeInfo;
    private LinearLayout linearLayoutVideoData;
    private LinearLayout linearLayoutVideoContent;
    private TextView titleTextView;
    private TextView mTimeAndViewCount;
    private ImageView likeButton;
    private ImageView dislikeButton;
    private TextView likeCountText;
    private TextView dislikeCountText;
    private TextView themeDescription;
    private ImageView themePic;
    private TextView themePicCount;
    /**
     * Container of the player that layout() re-anchors on every pass: it fills the window in
     * fullscreen, sits at the top in portrait, and sits at the left or centered in landscape.
     */
    private View videoBox;
    /**
     * Square view for the linked item's thumbnail. updateThemeInfo and
     * compareContentNameAndSetThumbnail replace its image as the item is resolved, starting from a
     * generic theme picture.
     */
    private SquareImageView themeThumbnail;
    /**
     * Its enabled state and label are set by updateThemeInfo and
     * compareContentNameAndSetThumbnail. onClick picks the action from the text in applyThemeText,
     * so the label is effectively the button's state.
     */
    private RelativeLayout applyThemeButton;
    private TextView applyThemeText;
    /**
     * Status line below the button. Depending on the branch it holds the download hint, the update
     * prompt, the video details shown for the playlist tools, or the summary of a finished
     * playlist copy.
     */
    private TextView updateLatestVersionText;

    /**
     * Mirrors the player's fullscreen state as reported to onFullscreen. While it is true,
     * layout() hides the detail panel and the like row and lets the player fill the window.
     */
    private boolean isFullscreen;
    /**
     * Copy of isFullscreen taken in onPause. The next layout() call, made from onResume, consumes
     * it once and asks the player to go back into fullscreen.
     */
    private boolean isFullscreenWhenPause;

    /**
     * Refreshes the theme panel when a local broadcast reports finished content. A download
     * started from this page can therefore turn the button from download into apply without the
     * user leaving the page.
     */
    private class ContentDownloadedBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("content_downloaded_intent"))
            {
                Log.d("YouTubeVideoDetail", "content has been downloaded, update info");

                // mVideo is null when the activity was started without the video extra; there is
                // then no note to resolve and nothing is refreshed.
                if (mVideo != null)
                {
                    updateThemeInfo(mVideo.getNote());
                }
            }
        }
    }

    /**
     * Created once in onCreate, registered with LocalBroadcastManager for the
     * content_downloaded_intent action, and unregistered in onDestroy.
     */
    private ContentDownloadedBroadcastReceiver contentDownloadedBroadcastReceiver;

    /**
     * Most recent thumbnail decoded for the panel. Each decode in updateThemeInfo or
     * compareContentNameAndSetThumbnail overwrites it, and onDestroy recycles whatever it holds
     * last.
     */
    private Bitmap thumbnailBitmap = null;

    /**
     * One of "Theme", "Slideshow" or "VideoShow". It starts as Theme and is changed by
     * updateThemeInfo from the note or the tags. It selects the ContentVendor list, the
     * ContentCenterActivity page and mode, and the picker's mode and limit.
     */
    private String contentType = "Theme";
    /**
     * Content row id passed to the picker as selected_id_from_inspiration, where -1 means unknown.
     * It is set from the built-in table on a built-in match. For a downloaded item it comes from
     * getSelectedThemeID, and that lookup runs only while the value is still -1.
     */
    private long mSelectThemeID = -1;
    /**
     * Name of the matched item as the built-in English string or the default name. It is sent in
     * the analytics label for the download and apply events, and stays empty when nothing matched.
     */
    private String themeNameForGA = "";
    /**
     * Item name from the note's #name entry or from a tag. It is kept in the field between
     * updateThemeInfo calls, so a later note without #name leaves the earlier value in place
     * unless a tag branch replaces it.
     */
    private String themeName;

    /**
     * Server item matched by compareContentNameAndSetThumbnail. When it is set and the type is
     * Theme, the download button opens ThemeDetailActivity for this item instead of the content
     * center list.
     */
    private ContentInfo mContentInfo = null;

    /**
     * Built in onCreate with the YouTube scopes. Its selected account authorizes every API call
     * made by the async tasks, and rateVideo, insertVideoIntoPlaylist and copyPlaylist start the
     * account picker when it has none.
     */
    GoogleAccountCredential credential;

    /**
     * Transport and JSON factory shared by each YouTube client that the background tasks build;
     * the tasks build a new client per request on top of these.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    /**
     * Account name restored from the instance bundle or from the accountName key in default
     * SharedPreferences. getVideoRating, rateVideo and the playlist tasks return early while it is
     * null, and updateThemeInfo compares it with the playlist-tools account.
     */
    private String mChosenAccountName;

    /**
     * Video shown on the page, read from the intent_extra_video_data extra. rateVideo writes the
     * new counts into it so that back navigation can hand the updated object to the caller.
     */
    private YouTubeVideoData mVideo = null;

    /**
     * Current rating as last applied by updateRatingButton: "like", "dislike" or "none". onClick
     * uses it to toggle; for example, tapping like while it is "like" sends "none".
     */
    private String mRating = "none";
    /**
     * Set after a successful rating. From then on the back key and the up button return mVideo
     * with RESULT_OK instead of finishing without a result.
     */
    private boolean isRateChanged = false;

    /**
     * Rating the user asked for while the contacts permission or an account was missing. It is
     * replayed once by getVideoRating's success path, by onRequestPermissionsResult or by the
     * 52314 result, and cleared right after the replay.
     */
    private String rateWithoutAccount = null;

    /**
     * Device flag from DraftUtils. When it is true, layout() adds the extra-margin dimension to
     * the top margins of the apply button and the status line in both orientations.
     */
    private boolean isAsusZ3Ultra = false;

    /**
     * Spinner shown while copyPlaylist runs. It is created only when the field is null, and it is
     * dismissed and cleared in onPostExecute or in onDestroy.
     */
    private ProgressDialog mCopyPlaylistProgressDialog;
    /**
     * Counters for the current copy. They are reset at the start of each background run and read
     * by onPostExecute to build the summary; for example, 5 items with 4 inserted gives total 5,
     * success 4, failed 1.
     */
    private int copyPlaylistSize = 0;
    private int copyPlaylistSuccessNumber = 0;

    /**
     * Routes results by request code. Code 1 comes from the YouTube service error dialogs, 2 from
     * the account picker, 3 from a consent screen, 4 from the Play Services error dialog, 5 from
     * the content pages opened by the download button, and 52314 rechecks the contacts permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 1 skips super and recreates the activity, so the player initialization and
        // checkYouTubeApi run again after the user has dealt with the service error.
        if (requestCode == 1)
        {
            try
            {
                Log.d("YouTubeVideoDetail", "recreate() with RECOVERY_DIALOG_REQUEST");
                // Recreates only while the activity is alive; a result that arrives after
                // finishing has begun is ignored.
                if(mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed())
                {
                    recreate();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode)
            {
                case 2:
                    try
                    {
                        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
                        {
                            // authAccount is the extra key under which the account picker returns
                            // the chosen account name.
                            String accountName = data.getExtras().getString("authAccount");
                            if (accountName != null)
                            {
                                // The order matters. The field and the credential are set and the
                                // name is persisted before getVideoRating runs, because
                                // getVideoRating returns early on a null account and, on success,
                                // replays any pending rating.
                                mChosenAccountName = accountName;
                                credential.setSelectedAccountName(accountName);
                                saveAccount();
                                getVideoRating();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                    try
                    {
                        // Both outcomes set sharedPref_request_auth. getVideoRating checks this
                        // flag before launching the consent screen, so its consent prompt is not
                        // shown again whether the user accepted or declined.
                        if (resultCode != Activity.RESULT_OK)
                        {
                            // The preference write runs on a short-lived thread off the UI thread;
                            // nothing waits for it.
                            Thread thread = new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        sp.edit().putBoolean("sharedPref_request_auth", true).apply();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            thread.start();
                        }
                        else if (resultCode == Activity.RESULT_OK)
                        {
                            try
                            {
                                Thread thread = new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            sp.edit().putBoolean("sharedPref_request_auth", true).apply();
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                thread.start();

                                // On success the consent result may also carry an account name,
                                // which is adopted exactly like a picker result and followed by a
                                // rating fetch.
                                if (data != null && data.getExtras() != null)
                                {
                                    String accountName = data.getExtras().getString("authAccount");
                                    if (accountName != null)
                                    {
                                        mChosenAccountName = accountName;
                                        credential.setSelectedAccountName(accountName);
                                        saveAccount();
                                        getVideoRating();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 4:
                    try
                    {
                        // Result of the Play Services dialog. Success leads on to the account
                        // picker if no account is chosen yet; anything else repeats the
                        // availability check, which may show the dialog again.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            haveGooglePlayServices();
                        }
                        else
                        {
                            checkGooglePlayServicesAvailable();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 5:
                    try
                    {
                        // Back from the content center or the theme detail page, the item may now
                        // be downloaded, so the panel is resolved again.
                        if(mVideo != null)
                        {
                            updateThemeInfo(mVideo.getNote());
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 52314:
                    try
                    {
                        Log.d("YouTubeVideoDetail", "request from contacts permission check");
                        // Only API 23 and up check the runtime permission here. A grant replays
                        // the rating stashed by rateVideo; a denial shows a toast and leaves the
                        // pending rating stored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                            {
                                Log.d("YouTubeVideoDetail", "contacts is PERMISSION_GRANTED");
                                if (rateWithoutAccount != null)
                                {
                                    rateVideo(rateWithoutAccount);
                                    rateWithoutAccount = null;
                                }
                            }
                            else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                            {
                                Log.d("YouTubeVideoDetail", "contacts is not PERMISSION_GRANTED");
                                final String msg = getApplicationContext().getString(R.string.permission_contacts_deny_toast, getApplicationContext().getString(R.string.contacts));
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the page in a fixed order: window flags and views first, then the account, then the
     * video fields and theme panel from the intent, then the YouTube service check and the
     * credential, and last the download receiver. The credential must exist before getVideoRating
     * runs at the end of that block.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("YouTubeVideoDetail", "onCreate");

        // Allow disk access on the main thread
        try
        {
            // Builder(old) keeps the current policy's other settings and only adds disk reads and
            // writes. The UI-thread work in this class needs them: preference reads, bitmap
            // decoding in updateThemeInfo and the database query in getSelectedThemeID.
            StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).
                    permitDiskWrites().permitDiskReads().
                    build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Kept as a field so that inner classes and dialogs can check isFinishing and isDestroyed
        // before showing UI or starting activities.
        mActivity = YouTubeVideoDetailActivity.this;

        // Get views and objects
        setContentView(R.layout.youtube_video_detail_view);
        mDeviceInch = DraftUtils.getDeviceInch(getApplicationContext());
        // The window is fullscreen only when MultiWindowUtils reports the value 3; any other value
        // clears the flag.
        if(MultiWindowUtils.calculateMultiWindowRatio(YouTubeVideoDetailActivity.this) != 3)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A listener left by an earlier instance is reused as long as onDestroy has not cleared
        // it.
        if (myPlayerStateChangeListener == null)
        {
            myPlayerStateChangeListener = new MyPlayerStateChangeListener();
        }

        detailScrollView = (ScrollView) findViewById(R.id.detail_box);
        // The fragment is declared in the layout, so it exists right after setContentView;
        // setVideoId below relies on that.
        youTubeVideoFragment = (YouTubeVideoFragment) getFragmentManager().findFragmentById(R.id.youtube_video_fragment);

        linearLayoutVideoData = (LinearLayout)findViewById(R.id.video_data);
        linearLayoutVideoContent = (LinearLayout)findViewById(R.id.video_content);

        titleTextView = (TextView) findViewById(R.id.video_title);
        titleTextView.setSelected(true);
        mTimeAndViewCount = (TextView) findViewById(R.id.video_time_and_view_count);
        mTimeAndViewCount.setSelected(true);
        linearLayoutLikeInfo = (LinearLayout)findViewById(R.id.like_information);
        likeButton = (ImageView) findViewById(R.id.button_like);
        likeButton.setOnClickListener(this);
        dislikeButton = (ImageView) findViewById(R.id.button_dislike);
        dislikeButton.setOnClickListener(this);
        likeCountText = (TextView) findViewById(R.id.like_count);
        dislikeCountText = (TextView) findViewById(R.id.dislike_count);
        themeDescription = (TextView) findViewById(R.id.video_theme_description);
        themeDescription.setSelected(true);
        applyThemeButton = (RelativeLayout) findViewById(R.id.apply_theme_button);
        applyThemeButton.setOnClickListener(this);
        applyThemeText = (TextView) findViewById(R.id.apply_theme_button_text);
        updateLatestVersionText = (TextView) findViewById(R.id.update_latest_version);


        // API 21 and up get a selector background; older releases get a plain drawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            applyThemeButton.setBackgroundResource(R.drawable.youtube_round_button_enable_selector);
        }
        else
        {
            applyThemeButton.setBackgroundResource(R.drawable.youtube_round_enable_button);
        }
        // Disabled until the theme panel finds an action for it.
        applyThemeButton.setEnabled(false);
        themeThumbnail = (SquareImageView) findViewById(R.id.theme_thumbnail);
        themePic = (ImageView) findViewById(R.id.video_theme_pic);
        themePicCount = (TextView) findViewById(R.id.video_theme_pic_count);

        // A recreated activity takes the account from its saved bundle, while a fresh start reads
        // the last account saved in default SharedPreferences.
        if (savedInstanceState != null)
        {
            mChosenAccountName = savedInstanceState.getString("accountName");
        }
        else
        {
            loadAccount();
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Without this extra, mVideo stays null. The title and counts then stay as laid out,
            // the panel is not resolved, and the rating and playlist calls return early.
            mVideo = (YouTubeVideoData)intent.getParcelableExtra("intent_extra_video_data");
            if (mVideo != null)
            {
                Log.d("YouTubeVideoDetail", mVideo.toString());
                // If the player is not initialized yet, the id is only stored, and
                // onInitializationSuccess cues it later.
                youTubeVideoFragment.setVideoId(mVideo.getId());
                titleTextView.setText(mVideo.getTitle());
                // The intent's counts are shown first; a later successful rating replaces them
                // with fresh statistics from the API.
                updateLikeCount(mVideo.getLikeCount(), mVideo.getDislikeCount());
                // Runs again in onResume, so on a fresh start the panel is resolved twice.
                updateThemeInfo(mVideo.getNote());

                String timeAndViewCount = "";
                // The pattern matches a value such as "2015-03-01T08:00:00.000Z". The 'Z' is a
                // quoted literal, so the parser's time zone is set to UTC explicitly. A value
                // without the milliseconds part fails to parse and leaves the line empty.
                SimpleDateFormat month_date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                month_date.setTimeZone(TimeZone.getTimeZone("UTC"));
                try
                {
                    Date date = month_date.parse(mVideo.getPublishedAt());
                    // LONG style writes the date in the device locale's own format, with the month
                    // spelled out.
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                    // The date part is stored before the count is parsed, so a non-numeric view
                    // count throws below and the line shows only the date followed by the dash.
                    timeAndViewCount = dateFormat.format(date) + " - ";

                    // This int only selects the plural form. A zero count is passed as 1, so zero
                    // views use the same wording as one view. intValue keeps the low 32 bits, so
                    // counts beyond the int range give a wrapped number here, while the displayed
                    // digits come from the long parse below.
                    int integerViewCount = new BigInteger(mVideo.getViewCount()).intValue();
                    if(integerViewCount == 0)
                    {
                        integerViewCount = 1;
                    }

                    // Formats with US rules and a comma separator whatever the device locale; for
                    // example, 1234567 becomes 1,234,567.
                    DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
                    DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
                    symbols.setGroupingSeparator(',');
                    formatter.setDecimalFormatSymbols(symbols);
                    long viewNumber = Long.parseLong(mVideo.getViewCount());
                    String viewCount = formatter.format(viewNumber);

                    // The plural resource receives the int for choosing the quantity form and the
                    // formatted string as its argument.
                    timeAndViewCount = timeAndViewCount +
                        getResources().getQuantityString(R.plurals.youtube_video_list_cardview_time_and_view_count,
                                                         integerViewCount,
                                                         viewCount);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                Log.d("YouTubeVideoDetail", "timeAndViewCount = " + timeAndViewCount);
                mTimeAndViewCount.setText(timeAndViewCount);
            }
        }

        // Shows the up arrow without the app icon; onOptionsItemSelected handles the tap.
        mActionBar = getActionBar();
        if(mActionBar != null)
        {
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
        }

        videoBox = findViewById(R.id.video_box);

        // Check YouTube API
        checkYouTubeApi();

        // The credential must exist before any rating or playlist call. The saved account, which
        // may be null, is selected on it right away.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(YouTubeConstants.SCOPES_WITH_YOUTUBEPARTNER));
        // ExponentialBackOff makes the credential retry token requests with growing delays after
        // I/O errors.
        credential.setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(mChosenAccountName);
        // Ratings are fetched at start only when an account is already known; otherwise the fetch
        // waits until the user picks an account.
        if (credential.getSelectedAccountName() != null)
        {
            // Already signed in
            getVideoRating();
        }

        if (contentDownloadedBroadcastReceiver == null)
        {
            contentDownloadedBroadcastReceiver = new ContentDownloadedBroadcastReceiver();
        }

        // Register ContentDownloadedBroadcastReceiver.
        IntentFilter contentDownloadIntentFilter = new IntentFilter("content_downloaded_intent");
        // Registered on every onCreate and unregistered in onDestroy, so each instance pairs the
        // two calls.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(contentDownloadedBroadcastReceiver, contentDownloadIntentFilter);

        isAsusZ3Ultra = DraftUtils.isAsusZ3Ultra(getApplicationContext());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("YouTubeVideoDetail", "onResume");

        // layout() runs on each resume, so a fullscreen state saved by onPause is restored and the
        // sizes match the current window.
        layout();

        // Resolving the panel again picks up content that was installed while the page was in the
        // background.
        if (mVideo != null)
        {
            // update theme info and apply theme button status
            updateThemeInfo(mVideo.getNote());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("YouTubeVideoDetail", "onPause");

        if(isFinishing())
        {
        }

        // Saved here so the next layout() call, made from onResume, can put the player back into
        // fullscreen.
        isFullscreenWhenPause = isFullscreen;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("YouTubeVideoDetail", "onDestroy");

        // Releases the shared ContentVendor instance that the region, cache and update list
        // requests used.
        ContentVendor.getInstance(getApplicationContext(), "MiniMovie").deinit();

        // Recycling frees the last thumbnail's pixels; no view may draw it after this point.
        if (thumbnailBitmap != null)
        {
            thumbnailBitmap.recycle();
            thumbnailBitmap = null;
        }

        // A copy still running when the page closes loses its spinner here. onPostExecute checks
        // the field for null before touching it.
        if (mCopyPlaylistProgressDialog != null && mCopyPlaylistProgressDialog.isShowing())
        {
            mCopyPlaylistProgressDialog.dismiss();
            mCopyPlaylistProgressDialog = null;
        }

        if(contentDownloadedBroadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(contentDownloadedBroadcastReceiver);
        }

        // Clears the shared listener; the next onCreate builds a new one.
        myPlayerStateChangeListener = null;
    }

    // Return back with hardware keys
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first leaves fullscreen and consumes the key. Otherwise, after a rating change, it
        // returns the updated video with RESULT_OK and finishes. In every other case it falls back
        // to the default handling.
        boolean rtn = true;

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                Log.d("YouTubeVideoDetail", "press BACK key");

                if(isFullscreen && youTubeVideoFragment != null)
                {
                    youTubeVideoFragment.setFullscreen(false);
                }
                else if (isRateChanged)
                {
                    Intent intent = new Intent();
                    intent.putExtra("intent_extra_video_data", mVideo);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    rtn = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                rtn = super.onKeyDown(keyCode, event);
                break;
        }

        return rtn;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rtn;

        switch(item.getItemId())
        {
            case android.R.id.home:
                Log.d("YouTubeVideoDetail", "press actionbar BACK key");
                // Sets the same result the back key would before onBackPressed finishes the
                // activity, so both exits report a rating change to the caller.
                if (isRateChanged)
                {
                    Intent intent = new Intent();
                    intent.putExtra("intent_extra_video_data", mVideo);
                    setResult(RESULT_OK, intent);
                }
                onBackPressed();
                rtn = true;
                break;

            default:
                rtn = super.onOptionsItemSelected(item);
                break;
        }

        return rtn;
    }

    /**
     * Reads the account stored by saveAccount, which is null when none has been picked yet.
     * invalidateOptionsMenu then rebuilds the menu for the new state.
     */
    private void loadAccount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mChosenAccountName = sp.getString("accountName", null);
        invalidateOptionsMenu();
    }

    /**
     * Opens the credential's account picker only while the activity is alive. The answer arrives
     * in onActivityResult with code 2.
     */
    private void chooseAccount()
    {
        if(mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed())
        {
            startActivityForResult(credential.newChooseAccountIntent(), 2);
        }
    }

    /**
     * Stores the chosen account under accountName in default SharedPreferences, where loadAccount
     * finds it on the next fresh start.
     */
    private void saveAccount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("accountName", mChosenAccountName).apply();
    }

    /**
     * Checks whether the YouTube player service is usable, stores the result for the fragment's
     * own failure check, and logs the installed YouTube app's version. The two try blocks are
     * independent, so a failure in the first does not stop the version logging.
     */
    private void checkYouTubeApi()
    {
        Log.d("YouTubeVideoDetail", "checkYouTubeApi");
        try
        {
            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
            youTubeInitializationResult = result;
            Log.d("YouTubeVideoDetail", "result: " + result.toString());

            // A user-recoverable result shows the service's own dialog with request code 1;
            // onActivityResult then recreates the activity.
            if (result.isUserRecoverableError())
            {
                result.getErrorDialog(this, 1).show();
            }
            else if (result != YouTubeInitializationResult.SUCCESS)
            {
                // Other failures get a toast with the result name filled into the error string.
                String errorMessage = String.format(getString(R.string.youtube_error_youtube_player), result.toString());
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // A missing YouTube app throws NameNotFoundException, which is caught below; only
            // logging depends on this lookup.
            PackageInfo pinfo = getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            Log.d("YouTubeVideoDetail", "youtubeVersionCode = " + pinfo.versionCode);
            Log.d("YouTubeVideoDetail", "youtubeVersionName = " + pinfo.versionName);
        }
        catch(Exception e)
        {
            Log.e("YouTubeVideoDetail", "get YouTube version info error");
        }
    }

    /**
     * When configuration changes are delivered here instead of recreating the activity, layout()
     * reapplies the orientation and window-size rules.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d("YouTubeVideoDetail", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        layout();
    }

    /**
     * Called by the player once YouTubeVideoFragment has registered the activity. It stores the
     * state, sends an analytics event on entering fullscreen, and re-runs layout(), which hides
     * the details while in fullscreen.
     */
    @Override
    public void onFullscreen(boolean isFullScreen)
    {
        Log.d("YouTubeVideoDetail", "onFullScreen = " + isFullScreen);
        isFullscreen = isFullScreen;

        if(isFullScreen)
        {
            try
            {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                       "Inspiration",
                                       "Watch video",
                                       "Fullscreen",
                                       null);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        layout();
    }

    /**
     * Recomputes sizes, text sizes, visibility and RelativeLayout rules from the current state.
     * Rules that conflict with the target arrangement are removed first, because
     * RelativeLayout.LayoutParams keep earlier rules; switching from portrait to landscape would
     * otherwise leave BELOW and RIGHT_OF together on the detail panel. Any exception ends the pass
     * and is only logged.
     */
    private void layout()
    {
        try
        {
            MultiWindowUtils.updateStatusBar(YouTubeVideoDetailActivity.this);

            // A fullscreen state saved by onPause is consumed once, and only the player is told to
            // go fullscreen; all other sizing steps are skipped on this pass.
            if(isFullscreenWhenPause)
            {
                isFullscreenWhenPause = false;
                youTubeVideoFragment.setFullscreen(true);
            }
            else
            {
                // Display density converts pixel dimensions back into the units setTextSize
                // expects; for example, a 48 px dimension at density 3.0 gives a text size of 16.
                final DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                // Multi-window value 1 uses the multi_window_ dimension set and a fixed square
                // thumbnail. Any other value uses the regular dimensions and lets the thumbnail
                // fill its parent.
                if (MultiWindowUtils.calculateMultiWindowRatio(this) == 1)
                {
                    setLayoutSize(themeThumbnail, (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size), (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size));

                    linearLayoutLikeInfo.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, (int) getResources().getDimension(R.dimen.multi_window_youtube_video_detail_like_height)));

                    titleTextView.setTextSize((int)getResources().getDimension(R.dimen.multi_window_youtube_video_detail_title_text_size) / displaymetrics.density);
                    mTimeAndViewCount.setTextSize(getResources().getDimension(R.dimen.multi_window_youtube_video_detail_content_time_and_view_count_text_size) / displaymetrics.density);
                    themeDescription.setTextSize(getResources().getDimension(R.dimen.multi_window_youtube_video_detail_content_theme_description_text_size) / displaymetrics.density);
                    themePicCount.setTextSize(getResources().getDimension(R.dimen.multi_window_youtube_video_detail_content_theme_description_text_size) / displaymetrics.density);
                    applyThemeText.setTextSize(getResources().getDimension(R.dimen.multi_window_youtube_video_detail_apply_theme_button_text_size) / displaymetrics.density);
                    updateLatestVersionText.setTextSize(getResources().getDimension(R.dimen.multi_window_youtube_video_detail_update_latest_version_text_size) / displaymetrics.density);
                }
                else
                {
                    linearLayoutLikeInfo.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, (int) getResources().getDimension(R.dimen.youtube_video_detail_like_height)));

                    setLayoutSize(themeThumbnail, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

                    titleTextView.setTextSize(getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_title_text_size) / displaymetrics.density);
                    mTimeAndViewCount.setTextSize(getResources().getDimension(R.dimen.youtube_video_detail_content_time_and_view_count_text_size) / displaymetrics.density);
                    themeDescription.setTextSize(getResources().getDimension(R.dimen.youtube_video_detail_content_theme_description_text_size) / displaymetrics.density);
                    themePicCount.setTextSize(getResources().getDimension(R.dimen.youtube_video_detail_content_theme_description_text_size) / displaymetrics.density);
                    applyThemeText.setTextSize(getResources().getDimension(R.dimen.youtube_video_detail_apply_theme_button_text_size) / displaymetrics.density);
                    updateLatestVersionText.setTextSize(getResources().getDimension(R.dimen.youtube_video_detail_update_latest_version_text_size) / displaymetrics.density);
                }

                boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                // Fullscreen hides both the detail panel and the like row.
                detailScrollView.setVisibility( (isFullscreen) ? View.GONE : View.VISIBLE);
                linearLayoutLikeInfo.setVisibility( (isFullscreen) ? View.GONE : View.VISIBLE);

                // Multi-window value 2 hides the detail panel even outside fullscreen and in
                // either orientation.
                if(MultiWindowUtils.calculateMultiWindowRatio(this) == 2)
                {
                    detailScrollView.setVisibility(View.GONE);
                }

                // In fullscreen the player and its box fill the parent, with no padding and
                // without the anchoring rules used by the other branches.
                if (isFullscreen)
                {
                    setLayoutSize(youTubeVideoFragment.getView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    removeRelativeLayoutRule(videoBox, RelativeLayout.ALIGN_PARENT_LEFT);
                    removeRelativeLayoutRule(videoBox, RelativeLayout.CENTER_VERTICAL);
                    removeRelativeLayoutRule(videoBox, RelativeLayout.ALIGN_PARENT_TOP);
                    setLayoutSize(videoBox, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    videoBox.setPadding(0, 0, 0, 0);
                }
                else if(isPortrait)
                {
                    // Set player layout
                    if (DraftUtils.isTablet(getApplicationContext()) && mDeviceInch >= 7)
                    {
                        setLayoutSize(youTubeVideoFragment.getView(), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                    else
                    {
                        // On phones and smaller tablets the portrait player height depends on the
                        // multi-window value: 0 and 6 use fixed heights, and anything else wraps
                        // its content.
                        switch(MultiWindowUtils.calculateMultiWindowRatio(this))
                        {
                            case 0:
                                setLayoutSize(youTubeVideoFragment.getView(), LayoutParams.FILL_PARENT, (int)getResources().getDimension(R.dimen.multi_window_youtube_detail_player_height_3_4));
                                break;

                            case 6:
                                setLayoutSize(youTubeVideoFragment.getView(), LayoutParams.FILL_PARENT, (int)getResources().getDimension(R.dimen.multi_window_youtube_detail_player_height_1_2_portrait));
                                break;

                            default:
                                setLayoutSize(youTubeVideoFragment.getView(), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                                break;
                        }
                    }

                    // Set video box layout
                    removeRelativeLayoutRule(videoBox, RelativeLayout.ALIGN_PARENT_LEFT);
                    // The box's side and centering rules from landscape are removed before it is
                    // anchored to the top.
                    removeRelativeLayoutRule(videoBox, RelativeLayout.CENTER_VERTICAL);
                    removeRelativeLayoutRule(videoBox, RelativeLayout.CENTER_HORIZONTAL);
                    if (DraftUtils.isTablet(getApplicationContext()) && mDeviceInch >= 7)
                    {
                        setRelativeLayoutSizeAndRule(videoBox, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, -1, RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    else
                    {
                        setRelativeLayoutSizeAndRule(videoBox, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, -1, RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    // Portrait pads the player box at the sides and the top; the landscape branch
                    // replaces this with left padding only.
                    videoBox.setPadding(getResources().getDimensionPixelSize(R.dimen.youtube_video_player_padding_horizontal), getResources().getDimensionPixelSize(R.dimen.youtube_video_player_padding_top), getResources().getDimensionPixelSize(R.dimen.youtube_video_player_padding_horizontal), 0);

                    // Set detail layout
                    removeRelativeLayoutRule(detailScrollView, RelativeLayout.RIGHT_OF);
                    // Landscape's RIGHT_OF and ALIGN_TOP are removed so the panel can sit BELOW
                    // the player box and fill the rest of the screen.
                    removeRelativeLayoutRule(detailScrollView, RelativeLayout.ALIGN_TOP);
                    setRelativeLayoutSizeAndRule(detailScrollView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, videoBox.getId(), RelativeLayout.BELOW);
                    detailScrollView.setPadding(getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_padding_horizontal), 0, getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_padding_horizontal), 0);

                    // Portrait gives the data block a top margin; landscape resets it to zero.
                    setRelativeLayoutMargin(linearLayoutVideoData, 0, getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_data_margin_top), 0, 0);

                    linearLayoutVideoContent.setPadding(getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_content_padding_left), 0, 0, 0);

                    // Set apply theme button and update latest version layout
                    if (DraftUtils.isTablet(getApplicationContext()) && mDeviceInch >= 7)
                    {
                        // Large tablets get a fixed-width button; smaller screens stretch it
                        // across the panel.
                        setLayoutSize(applyThemeButton, getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_width), getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_height));
                    }
                    else
                    {
                        setLayoutSize(applyThemeButton, LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_height));
                    }

                    // Top margins for the button and the status line, each raised by the
                    // extra-margin dimension when the device flag is set.
                    int themeButtonMarginTop = getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_margin_top) +
                                              (isAsusZ3Ultra ? getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_extra_margin) : 0);
                    int updateLatestVersionMarginTop = getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_update_latest_version_margin_top) +
                                                      (isAsusZ3Ultra ? getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_extra_margin) : 0);

                    setRelativeLayoutMargin(applyThemeButton, 0, themeButtonMarginTop, 0, 0);
                    setRelativeLayoutMargin(updateLatestVersionText, 0, updateLatestVersionMarginTop, 0, 0);
                }
                else
                {
                    // Landscape width shared by the player on large tablets and on screens whose
                    // multi-window value is not 1.
                    int width = getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_video_box_landscape_width);
                    getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_video_box_landscape_height);

                    // Set player layout
                    if (DraftUtils.isTablet(getApplicationContext()) && mDeviceInch >= 7)
                    {
                        setLayoutSize(youTubeVideoFragment.getView(), width, LayoutParams.WRAP_CONTENT);
                    }
                    else
                    {
                        if(MultiWindowUtils.calculateMultiWindowRatio(this) == 1)
                        {
                            setLayoutSize(youTubeVideoFragment.getView(), (int)getResources().getDimension(R.dimen.multi_window_youtube_detail_player_width_1_2), LayoutParams.WRAP_CONTENT);
                        }
                        else
                        {
                            setLayoutSize(youTubeVideoFragment.getView(), width, LayoutParams.WRAP_CONTENT);
                        }
                    }

                    // Set video box layout
                    removeRelativeLayoutRule(videoBox, RelativeLayout.ALIGN_PARENT_TOP);
                    // All four box rules are removed so the branch below can add only the ones it
                    // needs.
                    removeRelativeLayoutRule(videoBox, RelativeLayout.ALIGN_PARENT_LEFT);
                    removeRelativeLayoutRule(videoBox, RelativeLayout.CENTER_VERTICAL);
                    removeRelativeLayoutRule(videoBox, RelativeLayout.CENTER_HORIZONTAL);
                    // Value 2 centers the box horizontally. Other values pin it to the left and
                    // center it vertically; both calls edit the same params, so both rules stay
                    // set.
                    if(MultiWindowUtils.calculateMultiWindowRatio(this) == 2)
                    {
                        setRelativeLayoutSizeAndRule(videoBox, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, -1, RelativeLayout.CENTER_HORIZONTAL);
                    }
                    else
                    {
                        setRelativeLayoutSizeAndRule(videoBox, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, -1, RelativeLayout.ALIGN_PARENT_LEFT);
                        setRelativeLayoutSizeAndRule(videoBox, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, -1, RelativeLayout.CENTER_VERTICAL);
                    }

                    videoBox.setPadding(getResources().getDimensionPixelSize(R.dimen.youtube_video_player_padding_horizontal_landscape), 0, 0, 0);

                    // Set detail layout
                    removeRelativeLayoutRule(detailScrollView, RelativeLayout.BELOW);
                    // BELOW from portrait is removed so the panel can sit RIGHT_OF the box. It is
                    // also top-aligned with the box, except at value 1, where it gets a top
                    // padding further down.
                    removeRelativeLayoutRule(detailScrollView, RelativeLayout.ALIGN_TOP);
                    setRelativeLayoutSizeAndRule(detailScrollView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, videoBox.getId(), RelativeLayout.RIGHT_OF);
                    if(MultiWindowUtils.calculateMultiWindowRatio(this) != 1)
                    {
                        setRelativeLayoutSizeAndRule(detailScrollView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, videoBox.getId(), RelativeLayout.ALIGN_TOP);
                    }

                    if (DraftUtils.isTablet(getApplicationContext()) && mDeviceInch >= 7)
                    {
                        detailScrollView.setPadding(getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_padding_horizontal_landscape), 0,
                                                    getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_padding_horizontal_landscape), 0);
                    }
                    else if (MultiWindowUtils.calculateMultiWindowRatio(this) == 1)
                    {
                        detailScrollView.setPadding(getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_video_detail_padding_horizontal_landscape),
                                                   (int)getResources().getDimension(R.dimen.multi_window_youtube_video_detail_top_padding_1_2),
                                                    getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_padding_horizontal), 0);
                    }
                    else
                    {
                        detailScrollView.setPadding(getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_padding_horizontal_landscape), 0,
                                                    getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_padding_horizontal), 0);
                    }

                    // Landscape drops the portrait top margin of the data block.
                    setRelativeLayoutMargin(linearLayoutVideoData, 0, 0, 0, 0);

                    linearLayoutVideoContent.setPadding(getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_content_padding_left_landscape), 0, 0, 0);

                    // Set apply theme button and update latest version layout
                    if (DraftUtils.isTablet(getApplicationContext()) && mDeviceInch >= 7)
                    {
                        setLayoutSize(applyThemeButton, getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_width), getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_height));
                    }
                    else
                    {
                        setLayoutSize(applyThemeButton, LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_height));
                    }

                    int themeButtonMarginTop = getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_margin_top_landscape) +
                                              (isAsusZ3Ultra ? getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_extra_margin) : 0);
                    int updateLatestVersionMarginTop = getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_update_latest_version_margin_top_landscape) +
                                                      (isAsusZ3Ultra ? getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_extra_margin) : 0);

                    // Large tablets get equal left and right margins on the button and the status
                    // line; smaller screens get only a left margin.
                    if (DraftUtils.isTablet(getApplicationContext()) && mDeviceInch >= 7)
                    {
                        setRelativeLayoutMargin(applyThemeButton,
                                   getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_margin_left_landscape),
                                   themeButtonMarginTop,
                                   getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_margin_left_landscape),
                                   0);

                        setRelativeLayoutMargin(updateLatestVersionText,
                                   getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_margin_left_landscape),
                                   updateLatestVersionMarginTop,
                                   getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_margin_left_landscape),
                                   0);
                    }
                    else
                    {
                        setRelativeLayoutMargin(applyThemeButton,
                                   getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_margin_left_landscape),
                                   themeButtonMarginTop,
                                   0, 0);

                        setRelativeLayoutMargin(updateLatestVersionText,
                                   getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_apply_theme_button_margin_left_landscape),
                                   updateLatestVersionMarginTop,
                                   0, 0);
                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the signed-in user's rating for the video and updates the buttons. It needs both a
     * chosen account and a video id, and runs the request on an AsyncTask. When a rating comes
     * back, it also replays a rating the user asked for before an account was available.
     */
    private void getVideoRating()
    {
        Log.d("YouTubeVideoDetail", "getVideoRating()");

        if(mChosenAccountName == null)
        {
            Log.e("YouTubeVideoDetail", "account name is null, return");
            return;
        }

        if(mVideo == null || mVideo.getId().isEmpty())
        {
            Log.e("YouTubeVideoDetail", "video id is null, return");
            return;
        }

        setProgressBarIndeterminateVisibility(true);

        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(YouTubeConstants.getRootUrl())
                    .setApplicationName(getApplicationContext().getPackageName())
                    .build();

                try
                {
                    // Get videoRating list
                    final VideoGetRatingResponse videoGetRatingResponse = youtube.videos().getRating(mVideo.getId()).execute();
                    // The rating request answers with one entry per requested id, so the first
                    // entry holds this video's rating. An empty or missing list leaves the buttons
                    // untouched.
                    List<VideoRating> videoRatingList = videoGetRatingResponse.getItems();

                    if(videoRatingList == null || videoRatingList.isEmpty())
                    {
                        Log.e("YouTubeVideoDetail", "Can't get rating with videoId: " + mVideo.getId());
                        return null;
                    }
                    else
                    {
                        Log.d("YouTubeVideoDetail", "videoRatingList = " + videoRatingList.get(0).toString());
                        return videoRatingList.get(0).getRating();
                    }
                }
                catch(final GooglePlayServicesAvailabilityIOException availabilityException)
                {
                    Log.e("YouTubeVideoDetail", availabilityException.toString());
                    // Runs on the background thread; the helper posts the dialog to the UI thread.
                    showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
                }
                catch(final UserRecoverableAuthIOException userRecoverableException)
                {
                    Log.e("YouTubeVideoDetail", userRecoverableException.toString());

                    // The consent screen is launched from a helper thread, and only while
                    // sharedPref_request_auth is false. The code 3 result sets that flag, so this
                    // path asks for consent at most once while the flag stays set.
                    Thread thread = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                boolean requestAuth;
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                requestAuth = sp.getBoolean("sharedPref_request_auth", false);

                                if(!requestAuth)
                                {
                                    startActivityForResult(userRecoverableException.getIntent(), 3);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // Every failure path ends here with null, which onPostExecute treats as nothing to
                // show.
                return null;
            }

            @Override
            protected void onPostExecute(String rating)
            {
                setProgressBarIndeterminateVisibility(false);
                if (rating != null)
                {
                    // Counts are passed as null, so the displayed counts stay as they are; only
                    // the button images and mRating change.
                    updateRatingButton(rating, null, null);

                    // A rating stashed while no account was chosen is sent now and cleared, so it
                    // is replayed only once.
                    if (rateWithoutAccount != null)
                    {
                        rateVideo(rateWithoutAccount);
                        rateWithoutAccount = null;
                    }
                }
            }

        }.execute((Void)null);
    }

    /**
     * Sends a like, dislike or none rating for the video and, on success, refreshes the counts and
     * marks the rating as changed. Before any request it checks, in order, the contacts permission
     * on API 23 and up, the credential's account, mChosenAccountName and the video id. The first
     * two checks stash the rating in rateWithoutAccount and start the matching prompt, whose
     * result replays it.
     */
    private void rateVideo(final String rating)
    {
        Log.d("YouTubeVideoDetail", "rateVideo()");

        // The permission gate is skipped below API 23 and when
        // PermissionCheck.ShowAllRequestPermissions returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionCheck.ShowAllRequestPermissions(YouTubeVideoDetailActivity.this))
        {
            if (!PermissionCheck.HasContactPermission(YouTubeVideoDetailActivity.this))
            {
                Log.e("YouTubeVideoDetail", "contacts permission is deny");
                rateWithoutAccount = rating;
                PermissionCheck.ShowContactRequestPermissions(YouTubeVideoDetailActivity.this);
                return;
            }
            else
            {
                Log.d("YouTubeVideoDetail", "contacts permission is allow");
            }
        }

        if(credential.getSelectedAccountName() == null)
        {
            Log.e("YouTubeVideoDetail", "credential.getSelectedAccountName() is null, return");
            rateWithoutAccount = rating;
            chooseAccount();
            return;
        }

        // Unlike the credential check above, a null field here drops the rating without stashing
        // it.
        if(mChosenAccountName == null)
        {
            Log.e("YouTubeVideoDetail", "account name is null, return");
            return;
        }

        if(mVideo == null || mVideo.getId().isEmpty())
        {
            Log.e("YouTubeVideoDetail", "video id is null, return");
            return;
        }

        setProgressBarIndeterminateVisibility(true);

        new AsyncTask<Void, Void, String[]>()
        {
            @Override
            protected String[] doInBackground(Void... params)
            {
                YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(YouTubeConstants.getRootUrl())
                    .setApplicationName(getApplicationContext().getPackageName())
                    .build();

                try
                {
                    // Stays 0 if reading the status fails, and 0 then counts as a failure below.
                    int rtn = 0;

                    // Set rating
                    final HttpResponse httpResponse = youtube.videos().rate(mVideo.getId(), rating).executeUnparsed();
                    try
                    {
                        // executeUnparsed gives the raw response so that its status code can be
                        // read. The finally block disconnects it whether or not reading succeeds.
                        rtn = httpResponse.getStatusCode();
                        Log.d("YouTubeVideoDetail", "httpResponse.getStatusCode() = " + rtn);
                        Log.d("YouTubeVideoDetail", "httpResponse.getStatusMessage() = " + httpResponse.getStatusMessage());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if(httpResponse != null) { httpResponse.disconnect(); }
                    }

                    // The rate call answers success with 204 and no body. Only then are fresh
                    // statistics fetched, limited by the fields filter, and returned as rating,
                    // likes, dislikes and views in that order. Any other status returns null, and
                    // the screen keeps its old counts.
                    if (rtn == 204)
                    {
                        // Get statistics info
                        final VideoListResponse videoListResponse =
                            youtube.videos().list("statistics").setId(mVideo.getId()).setFields("items(statistics)").execute();
                        final List<Video> videos = videoListResponse.getItems();

                        if (videos == null || videos.isEmpty())
                        {
                            Log.e("YouTubeVideoDetail", "Can't get like/dislike count with videoId: " + mVideo.getId());
                            return null;
                        }
                        else
                        {
                            return new String[]{rating, videos.get(0).getStatistics().getLikeCount().toString(),
                                                        videos.get(0).getStatistics().getDislikeCount().toString(),
                                                        videos.get(0).getStatistics().getViewCount().toString()};
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
                catch(final GooglePlayServicesAvailabilityIOException availabilityException)
                {
                    Log.e("YouTubeVideoDetail", availabilityException.toString());
                    showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
                }
                catch(UserRecoverableAuthIOException userRecoverableException)
                {
                    Log.e("YouTubeVideoDetail", userRecoverableException.toString());
                    // Unlike getVideoRating, this path launches the consent screen without
                    // checking the saved flag; the result comes back with code 3.
                    startActivityForResult(userRecoverableException.getIntent(), 3);
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String[] rtn)
            {
                setProgressBarIndeterminateVisibility(false);
                if (rtn != null)
                {
                    try
                    {
                        Log.d("YouTubeVideoDetail", "rating: " + rtn[0]);
                        Log.d("YouTubeVideoDetail", "likeCount: " + rtn[1]);
                        Log.d("YouTubeVideoDetail", "dislikeCount: " + rtn[2]);
                        Log.d("YouTubeVideoDetail", "viewCount: " + rtn[3]);

                        // The array order follows doInBackground: index 0 is the rating, 1 the
                        // likes, 2 the dislikes and 3 the views.
                        updateRatingButton(rtn[0], rtn[1], rtn[2]);

                        // Marks the page so back navigation returns mVideo, with the new counts
                        // written just below, to the caller.
                        isRateChanged = true;
                        mVideo.setLikeCount(rtn[1]);
                        mVideo.setDislikeCount(rtn[2]);
                        mVideo.setViewCount(rtn[3]);

                        // Send analytics for like/cancel like video
                        if (rtn[0].equals("like"))
                        {
                                // A like sends the confirm event. A change to none, whether from
                                // like or from dislike, sends the cancel event. A dislike sends no
                                // event.
                                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                                       "Inspiration",
                                                       "Watch video",
                                                       "Confirm like",
                                                       null);
                        }
                        else if (rtn[0].equals("none"))
                        {
                                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                                       "Inspiration",
                                                       "Watch video",
                                                       "Cancel like",
                                                       null);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.execute((Void)null);
    }

    /**
     * Can be called from a background task: it posts to the UI thread and shows the Play Services
     * dialog only while the activity is alive, with request code 4 for the result.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode)
    {
        if(mActivity != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed())
                    {
                        try
                        {
                            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, YouTubeVideoDetailActivity.this, 4);
                            dialog.show();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Called once Play Services are available again; it asks for an account only when none is
     * selected yet.
     */
    private void haveGooglePlayServices()
    {
        // check if there is already an account selected
        if(credential != null && credential.getSelectedAccountName() == null)
        {
            // ask user to choose account
            chooseAccount();
        }
    }

    /**
     * Returns false and shows the dialog for a user-recoverable status. Success and
     * non-recoverable statuses both return true.
     */
    private boolean checkGooglePlayServicesAvailable()
    {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode))
        {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    // Layout utility
    public static void setLayoutSize(View view, int width, int height)
    {
        // Edits the view's existing params, so the view must already have them from its parent;
        // setting them back triggers a new layout pass.
        LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void removeRelativeLayoutRule(View view, int rule)
    {
        // The cast requires the params to be RelativeLayout.LayoutParams, so the view's parent
        // must be a RelativeLayout. Removing a rule that is not set leaves the params in effect
        // unchanged.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.removeRule(rule);
        view.setLayoutParams(params);
    }

    public static void setRelativeLayoutSizeAndRule(View view, int width, int height, int id, int rule)
    {
        // Sets the size and adds one rule. An id of 0 or more makes it a relative rule anchored to
        // that view, e.g. BELOW with the player box's id. A negative id, as passed with -1, adds a
        // rule without an anchor, such as ALIGN_PARENT_TOP. Earlier rules stay unless they are
        // removed first.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        if (id >= 0)
        {
            params.addRule(rule, id);
        }
        else
        {
            params.addRule(rule);
        }
        view.setLayoutParams(params);
    }

    public static void setRelativeLayoutMargin(View view, int left, int top, int right, int bottom)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    /**
     * Like and dislike need a network connection and toggle against mRating. The apply button
     * dispatches on the text its label shows, so the label set by the panel logic decides whether
     * it sends the user to update the app, opens a download page, starts the picker, or opens one
     * of the playlist dialogs.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_like:
                Log.d("YouTubeVideoDetail", "click like button");
                if(!ContentManagerUtils.isConnected(getApplicationContext()))
                {
                    Log.d("YouTubeVideoDetail", "no network connection");
                    Toast.makeText(getApplicationContext(), R.string.youtube_video_unavailable_offline, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Toggle: liking an already liked video clears the rating, so mRating "like"
                    // sends "none", while "none" or "dislike" sends "like".
                    if(mRating.equals("like"))
                    {
                        rateVideo("none");
                    }
                    else
                    {
                        rateVideo("like");
                    }
                }
                break;

            case R.id.button_dislike:
                Log.d("YouTubeVideoDetail", "click dislike button");
                if(!ContentManagerUtils.isConnected(getApplicationContext()))
                {
                    Log.d("YouTubeVideoDetail", "no network connection");
                    Toast.makeText(getApplicationContext(), R.string.youtube_video_unavailable_offline, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Same toggle for dislike: "dislike" clears the rating, and anything else
                    // sends "dislike".
                    if(mRating.equals("dislike"))
                    {
                        rateVideo("none");
                    }
                    else
                    {
                        rateVideo("dislike");
                    }
                }
                break;

            case R.id.apply_theme_button:
                // A label that cannot be read means no action is known, so the click does nothing.
                if(applyThemeText == null || applyThemeText.getText() == null)
                {
                    break;
                }

                try
                {
                    String buttonText = applyThemeText.getText().toString();

                    // Update label: the current video is written to preferences with
                    // writeToSharedPreferences, and then the app's store page is opened.
                    if(buttonText.equals(getApplicationContext().getResources().getString(R.string.youtube_video_detail_update_theme)))
                    {
                        if(mVideo != null)
                        {
                            mVideo.writeToSharedPreferences(getApplicationContext());
                        }
                        // getApplicationInfo throws NameNotFoundException when the store app is
                        // absent. The outer catch then ends the click without opening a page or
                        // sending the event.
                        ApplicationInfo playStore = getApplicationContext().getPackageManager().getApplicationInfo("com.android.vending", 0);
                        // A disabled store app gets the web page instead of the market link.
                        if(playStore.enabled)
                        {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie"));
                            startActivity(intent);
                        }
                        else
                        {
                            Log.d("YouTubeVideoDetail", "Play Store is disabled");
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.teltario.microfilm"));
                            startActivity(intent);
                        }

                        // The analytics label for this event is this app's versionCode.
                        String versionCode = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                               "Inspiration",
                                               "Update latest version",
                                               versionCode,
                                               null);

                    }
                    else if(buttonText.equals(getApplicationContext().getResources().getString(R.string.youtube_video_detail_download_theme)))
                    {
                        // get download info from data and intent to downloading page
                        Intent intent = new Intent();
                        // A matched server item of type Theme opens its detail page directly; any
                        // other case opens the content center on the page and mode for
                        // contentType. Either way, code 5 brings the user back to a refreshed
                        // panel.
                        if (mContentInfo != null && contentType.equals("Theme"))
                        {
                            intent.setClass(getApplicationContext(), ThemeDetailActivity.class);
                            intent.putExtra("extra_from_inspiration", true);
                            intent.putExtra("content_info", mContentInfo);

                            // set new content be viewed when entering theme detail page from youtube detail page.
                            try
                            {
                                // remove the new content's badge as entering the theme detail page if needed.
                                if (!ContentUtils.isContentViewed(getApplicationContext(), mContentInfo.getContentDataItem().getID(), mContentInfo.getPublishDate()))
                                {
                                    ContentUtils.setContentViewed(getApplicationContext(), mContentInfo.getContentDataItem().getID(), mContentInfo.getPublishDate());
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e("YouTubeVideoDetail", "Cannot remove content's new badge because ContentCenterActivity has not been entered yet.");
                            }
                        }
                        else
                        {
                            intent.setClass(getApplicationContext(), ContentCenterActivity.class);
                            if (contentType.equals("Theme"))
                            {
                                intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "Theme");
                                intent.putExtra(ContentCenterActivity.CONTENT_MODE, 1001);
                            }
                            else if (contentType.equals("Slideshow"))
                            {
                                intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "Slideshow");
                                intent.putExtra(ContentCenterActivity.CONTENT_MODE, 1002);
                            }
                            else if (contentType.equals("VideoShow"))
                            {
                                intent.putExtra(ContentCenterActivity.CONTENT_PAGE, "VideoShow");
                                intent.putExtra(ContentCenterActivity.CONTENT_MODE, 1003);
                            }
                        }
                        startActivityForResult(intent, 5);

                        // Send analytics if download button is clicked
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                               "Inspiration",
                                               "Download Theme",
                                               contentType + '-' + themeNameForGA,
                                               null);
                    }
                    else if(buttonText.equals(getApplicationContext().getResources().getString(R.string.youtube_video_detail_apply_theme)))
                    {
                        // get PhotoPicker
                        Intent mIntent = new Intent();

                        // MaxLimit is written once here and again for each type; VideoShow
                        // overrides it with its own limit.
                        mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickPhotosNumber);
                        if (contentType.equals("Theme"))
                        {
                            mIntent.putExtra("AllowMultiSelect", false);
                            mIntent.putExtra("MiniMovieMode", 1001);
                            mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickPhotosNumber);
                        }
                        else if (contentType.equals("Slideshow"))
                        {
                            mIntent.putExtra("AllowMultiSelect", true);
                            mIntent.putExtra("MiniMovieMode", 1002);
                            mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickPhotosNumber);
                        }
                        else if (contentType.equals("VideoShow"))
                        {
                            mIntent.putExtra("AllowMultiSelect", false);
                            mIntent.putExtra("MiniMovieMode", 1003);
                            mIntent.putExtra("Videoshow", true);
                            mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickerPhotosNumberVideoshow);
                        }

                        mIntent.putExtra("AppName", getResources().getString(R.string.micromovie_title));
                        mIntent.putExtra("NextIntent", true);
                        mIntent.putExtra("InActivity", true);
                        mIntent.putExtra("ClassName", "com.teltario.microfilm");
                        mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
                        mIntent.putExtra("fb-messenger-picking-flag", false);

                        // pass id to preview
                        if (mSelectThemeID != -1)
                        {
                            Log.d("YouTubeVideoDetail", "mSelectThemeID = " + mSelectThemeID);
                            mIntent.putExtra("selected_id_from_inspiration", mSelectThemeID);
                        }
                        // The content id above is passed only when the panel resolved one;
                        // otherwise the picker gets no preselected item.
                        mIntent.setClass(getApplicationContext(), PickerActivity.class);
                        startActivity(mIntent);

                        // Send analytics if apply theme button is clicked
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                               "Inspiration",
                                               "Inspiration apply theme",
                                               contentType + '-' + themeNameForGA,
                                               null);
                    }
                    else if(buttonText.equals(getApplicationContext().getResources().getString(R.string.add_video_to_youtube_playlist)))
                    {
                        // The playlist tools need the playlist, theme and slideshow maps held by
                        // YouTubeVideoListFragment. A null or empty map stops the click here with
                        // a toast.
                        if (YouTubeVideoListFragment.getYouTubePlaylistsId() == null ||
                            YouTubeVideoListFragment.getYouTubePlaylistsId().size() <= 0 ||
                            YouTubeVideoListFragment.getYouTubeThemeVersion() == null ||
                            YouTubeVideoListFragment.getYouTubeThemeVersion().size() <= 0 ||
                            YouTubeVideoListFragment.getYouTubeSlideshowVersion() == null ||
                            YouTubeVideoListFragment.getYouTubeSlideshowVersion().size() <= 0)
                        {
                            Log.e("YouTubeVideoDetail", "can not get YouTube playlists from GTM yet");
                            Toast.makeText(getApplicationContext(), "can not get YouTube playlists from GTM yet", Toast.LENGTH_LONG).show();
                            break;
                        }

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        // The type list holds lower-case theme and slideshow. The dialog's result
                        // passes these strings on as the type in the note it writes.
                        final List<String> themeTypeList = new ArrayList<>();
                        themeTypeList.add("theme");
                        themeTypeList.add("slideshow");

                        final TextView chooseType = new TextView(mActivity);
                        chooseType.setLayoutParams(lp);
                        chooseType.setGravity(Gravity.LEFT);
                        chooseType.setTextSize(20);
                        chooseType.setText(mActivity.getResources().getString(R.string.add_video_to_youtube_playlist_choose, "type"));

                        final Spinner themeTypeSpinner = new Spinner(mActivity);
                        final ArrayAdapter<String> themeTypeAdapter =
                                new ArrayAdapter<>(YouTubeVideoDetailActivity.this, android.R.layout.simple_spinner_item, themeTypeList);
                        themeTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        themeTypeSpinner.setAdapter(themeTypeAdapter);
                        // Preselects slideshow for every contentType other than Theme, VideoShow
                        // included.
                        themeTypeSpinner.setSelection( (contentType.equals("Theme")) ? 0 : 1);
                        themeTypeSpinner.setLayoutParams(lp);

                        // Names come from the map keys, in the map's iteration order.
                        final List<String> themeNames = new ArrayList<>();
                        Iterator<String> themeIterator = YouTubeVideoListFragment.getYouTubeThemeVersion().keySet().iterator();
                        while (themeIterator.hasNext())
                        {
                            String name = themeIterator.next();
                            themeNames.add(name);
                        }

                        final List<String> slideshowNames = new ArrayList<>();
                        Iterator<String> slideshowIterator = YouTubeVideoListFragment.getYouTubeSlideshowVersion().keySet().iterator();
                        while (slideshowIterator.hasNext())
                        {
                            String name = slideshowIterator.next();
                            slideshowNames.add(name);
                        }

                        final TextView chooseThemeName = new TextView(mActivity);
                        chooseThemeName.setLayoutParams(lp);
                        chooseThemeName.setGravity(Gravity.LEFT);
                        chooseThemeName.setTextSize(20);
                        chooseThemeName.setText(mActivity.getResources().getString(R.string.add_video_to_youtube_playlist_choose, (contentType.equals("Theme")) ? "theme" : "slideshow"));
                        final Spinner themeNameSpinner = new Spinner(mActivity);
                        final ArrayAdapter<String> themeNameAdapter =
                                new ArrayAdapter<>(YouTubeVideoDetailActivity.this, android.R.layout.simple_spinner_item, themeNames);
                        themeNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        final ArrayAdapter<String> slideshowNameAdapter =
                                new ArrayAdapter<>(YouTubeVideoDetailActivity.this, android.R.layout.simple_spinner_item, slideshowNames);
                        slideshowNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Set default adapter
                        themeNameSpinner.setAdapter((contentType.equals("Theme")) ? themeNameAdapter : slideshowNameAdapter);
                        // Set default theme name
                        int themeNamePosition = -1;
                        // Finds the entry that matches themeName while ignoring case and all
                        // whitespace; for example, "Happy Day" matches "happyday". With no match
                        // the spinner stays on its first entry.
                        List<String> defaultNames = contentType.equals("Theme") ? themeNames : slideshowNames;
                        for (String defaultName : defaultNames)
                        {
                            if (defaultName != null && defaultName.trim().replaceAll("\\s+","").toLowerCase().equals(themeName.trim().replaceAll("\\s+","").toLowerCase()))
                            {
                                themeNamePosition = defaultNames.indexOf(defaultName);
                                break;
                            }
                        }
                        if (themeNamePosition >= 0)
                        {
                            themeNameSpinner.setSelection(themeNamePosition);
                        }
                        themeNameSpinner.setLayoutParams(lp);

                        // Last playlist id used for an insert, stored by
                        // readyToInsertVideoIntoPlaylist; empty when there is none.
                        SharedPreferences sp = mActivity.getSharedPreferences("youtube_playlists_sharedpref", Context.MODE_PRIVATE);
                        String defaultPlaylistId = sp.getString("youtube_playlists_sharedpref_insert_key", "");
                        int position = -1;
                        final List<String> playlistsName = new ArrayList<>();
                        Iterator<String> playlistIterator = YouTubeVideoListFragment.getYouTubePlaylistsId().keySet().iterator();
                        while (playlistIterator.hasNext())
                        {
                            String name = playlistIterator.next();

                            // The official formal playlist and the entry whose id is
                            // searching_videos are left out as targets. A saved id that belongs to
                            // one of them gives index -1, so no default is selected.
                            if (!YouTubeVideoListFragment.getYouTubePlaylistsId().get(name).equals(YouTubeConstants.getOfficialAccountFormalPlaylistId()) &&
                                !YouTubeVideoListFragment.getYouTubePlaylistsId().get(name).equals("searching_videos"))
                            {
                                playlistsName.add(name);
                            }

                            if (YouTubeVideoListFragment.getYouTubePlaylistsId().get(name).equals(defaultPlaylistId))
                            {
                                position = playlistsName.indexOf(name);
                            }
                        }

                        final TextView choosePlaylist = new TextView(mActivity);
                        choosePlaylist.setLayoutParams(lp);
                        choosePlaylist.setGravity(Gravity.LEFT);
                        choosePlaylist.setTextSize(20);
                        choosePlaylist.setText(mActivity.getResources().getString(R.string.add_video_to_youtube_playlist_choose, "playlist"));
                        final Spinner playlistSpinner = new Spinner(mActivity);
                        ArrayAdapter<String> playlistAdapter =
                                new ArrayAdapter<>(YouTubeVideoDetailActivity.this, android.R.layout.simple_spinner_item, playlistsName);
                        playlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        playlistSpinner.setAdapter(playlistAdapter);
                        if (position >= 0)
                        {
                            playlistSpinner.setSelection(position);
                        }
                        playlistSpinner.setLayoutParams(lp);

                        themeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {
                            // The spinner reports its first selection when the dialog lays out. If
                            // the name spinner already holds a preselected non-first entry, that
                            // first report is ignored, because resetting the adapter would move it
                            // back to position 0. Later reports switch the label and the name list
                            // to the chosen type.
                            private boolean isFirst = true;
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                            {
                                if (isFirst && themeNameSpinner.getSelectedItemPosition() > 0)
                                {
                                    isFirst = false;
                                    return;
                                }

                                isFirst = false;

                                if (parent.getItemAtPosition(position).equals("theme"))
                                {
                                    chooseThemeName.setText(mActivity.getResources().getString(R.string.add_video_to_youtube_playlist_choose, "theme"));
                                    themeNameSpinner.setAdapter(themeNameAdapter);
                                }
                                else if (parent.getItemAtPosition(position).equals("slideshow"))
                                {
                                    chooseThemeName.setText(mActivity.getResources().getString(R.string.add_video_to_youtube_playlist_choose, "slideshow"));
                                    themeNameSpinner.setAdapter(slideshowNameAdapter);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent){}
                        });

                        LinearLayout linearLayout = new LinearLayout(mActivity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams(lp);
                        linearLayout.addView(chooseType);
                        linearLayout.addView(themeTypeSpinner);
                        linearLayout.addView(chooseThemeName);
                        linearLayout.addView(themeNameSpinner);
                        linearLayout.addView(choosePlaylist);
                        linearLayout.addView(playlistSpinner);

                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog).create();
                        alertDialog.setTitle(R.string.add_video_to_youtube_playlist);
                        alertDialog.setView(linearLayout, 20, 30, 20, 30);
                        // OK resolves the chosen names into a playlist id and a version through
                        // the maps, then hands everything to readyToInsertVideoIntoPlaylist, which
                        // rejects any missing value.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                final String playlistName = (String)playlistSpinner.getSelectedItem();
                                final String playlistId = YouTubeVideoListFragment.getYouTubePlaylistsId().get(playlistName);
                                final String type = (String)themeTypeSpinner.getSelectedItem();
                                final String name = (String)themeNameSpinner.getSelectedItem();
                                // A type other than theme or slideshow leaves the version null,
                                // and the next step rejects it.
                                String version = null;

                                if (type != null && type.equals("theme"))
                                {
                                    version = YouTubeVideoListFragment.getYouTubeThemeVersion().get(name);
                                }
                                else if (type != null && type.equals("slideshow"))
                                {
                                    version = YouTubeVideoListFragment.getYouTubeSlideshowVersion().get(name);
                                }

                                dialog.dismiss();

                                readyToInsertVideoIntoPlaylist(playlistName, playlistId, type, name, version);
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Log.d("YouTubeVideoDetail", "cancel inserting video into playlist");
                            }
                        });
                        alertDialog.show();
                    }
                    else if(buttonText.equals(getApplicationContext().getResources().getString(R.string.copy_youtube_playlist)))
                    {
                        // Copying needs only the playlist map.
                        if (YouTubeVideoListFragment.getYouTubePlaylistsId() == null ||
                            YouTubeVideoListFragment.getYouTubePlaylistsId().size() <= 0)
                        {
                            Log.e("YouTubeVideoDetail", "can not get YouTube playlists from GTM yet");
                            Toast.makeText(getApplicationContext(), "can not get YouTube playlists from GTM yet", Toast.LENGTH_LONG).show();
                            break;
                        }

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        // Unlike the insert dialog, the official formal playlist stays in this
                        // list, so it can be a source or a target; only the searching_videos entry
                        // is dropped.
                        final List<String> playlistsName = new ArrayList<>();
                        final Iterator<String> playlistIterator = YouTubeVideoListFragment.getYouTubePlaylistsId().keySet().iterator();
                        while (playlistIterator.hasNext())
                        {
                            final String name = playlistIterator.next();

                            if (!YouTubeVideoListFragment.getYouTubePlaylistsId().get(name).equals("searching_videos"))
                            {
                                playlistsName.add(name);
                            }
                        }

                        final TextView fromPlaylist = new TextView(mActivity);
                        fromPlaylist.setLayoutParams(lp);
                        fromPlaylist.setGravity(Gravity.LEFT);
                        fromPlaylist.setTextSize(20);
                        fromPlaylist.setText(mActivity.getResources().getString(R.string.copy_youtube_playlist_from));

                        final Spinner fromPlaylistSpinner = new Spinner(mActivity);
                        final ArrayAdapter<String> fromPlaylistAdapter =
                                new ArrayAdapter<>(YouTubeVideoDetailActivity.this, android.R.layout.simple_spinner_item, playlistsName);
                        fromPlaylistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        fromPlaylistSpinner.setAdapter(fromPlaylistAdapter);
                        fromPlaylistSpinner.setLayoutParams(lp);

                        final TextView toPlaylist = new TextView(mActivity);
                        toPlaylist.setLayoutParams(lp);
                        toPlaylist.setGravity(Gravity.LEFT);
                        toPlaylist.setTextSize(20);
                        toPlaylist.setText(mActivity.getResources().getString(R.string.copy_youtube_playlist_to));

                        final Spinner toPlaylistSpinner = new Spinner(mActivity);
                        final ArrayAdapter<String> toPlaylistAdapter =
                                new ArrayAdapter<>(YouTubeVideoDetailActivity.this, android.R.layout.simple_spinner_item, playlistsName);
                        toPlaylistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        toPlaylistSpinner.setAdapter(toPlaylistAdapter);
                        toPlaylistSpinner.setLayoutParams(lp);

                        LinearLayout linearLayout = new LinearLayout(mActivity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams(lp);
                        linearLayout.addView(fromPlaylist);
                        linearLayout.addView(fromPlaylistSpinner);
                        linearLayout.addView(toPlaylist);
                        linearLayout.addView(toPlaylistSpinner);

                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog).create();
                        alertDialog.setTitle(R.string.copy_youtube_playlist);
                        alertDialog.setView(linearLayout, 20, 30, 20, 30);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                final String fromPlaylistName = (String)fromPlaylistSpinner.getSelectedItem();
                                final String fromPlaylistId = YouTubeVideoListFragment.getYouTubePlaylistsId().get(fromPlaylistName);

                                final String toPlaylistName = (String)toPlaylistSpinner.getSelectedItem();
                                final String toPlaylistId = YouTubeVideoListFragment.getYouTubePlaylistsId().get(toPlaylistName);

                                dialog.dismiss();

                                // Rejects spinners left without a choice, and a copy onto the same
                                // playlist, before asking for confirmation.
                                if (fromPlaylistName == null || fromPlaylistId == null || toPlaylistName == null || toPlaylistId == null)
                                {
                                    Log.e("YouTubeVideoDetail", "please select every option properly");
                                    Toast.makeText(getApplicationContext(), "please select every option properly", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                if (fromPlaylistId.equals(toPlaylistId))
                                {
                                    Log.e("YouTubeVideoDetail", "playlists should not be equal");
                                    Toast.makeText(getApplicationContext(), "playlists should not be equal", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                readyToCopyPlaylist(fromPlaylistName, fromPlaylistId, toPlaylistName, toPlaylistId);
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Log.d("YouTubeVideoDetail", "cancel copying playlist");
                            }
                        });
                        alertDialog.show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Sets mRating and the pressed or normal images. like or dislike highlights the matching
     * button, and any other string clears both; the counts change only where they are not null.
     */
    private void updateRatingButton(String rating, String likeCount, String dislikeCount)
    {
        try
        {

            mRating = rating;

            switch(rating)
            {
                case "like":
                    likeButton.setImageResource(R.drawable.asus_ic_like_p);
                    dislikeButton.setImageResource(R.drawable.asus_ic_like_n);
                    break;

                case "dislike":
                    likeButton.setImageResource(R.drawable.asus_ic_like_n);
                    dislikeButton.setImageResource(R.drawable.asus_ic_like_p);
                    break;

                default:
                    likeButton.setImageResource(R.drawable.asus_ic_like_n);
                    dislikeButton.setImageResource(R.drawable.asus_ic_like_n);
                    break;
            }

            updateLikeCount(likeCount, dislikeCount);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes each non-empty count as given; the BigInteger parse only checks that it is numeric. A
     * non-numeric like count throws before the dislike count is reached, so neither changes. A bad
     * dislike count leaves the like count that was already written.
     */
    private void updateLikeCount(String likeCount, String dislikeCount)
    {
        try
        {
            if (likeCount != null && !likeCount.isEmpty())
            {
                String count;
                if(new BigInteger(likeCount).intValue() == 0)
                {
                }

                count = likeCount.toString();

                likeCountText.setText(count);
            }

            if (dislikeCount != null && !dislikeCount.isEmpty())
            {
                String count;
                if(new BigInteger(dislikeCount).intValue() == 0)
                {
                }

                count = dislikeCount.toString();
                dislikeCountText.setText(count);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves what the video's note and tags point to, and sets the description, thumbnail,
     * button label and status line. The note holds key:value entries separated by semicolons, the
     * format readyToInsertVideoIntoPlaylist writes. The item is looked up in the built-in table,
     * then in the downloaded list, and finally through the ContentVendor lists, whose callbacks
     * finish later.
     */
    private synchronized void updateThemeInfo(String note)
    {
        // A video without a note hides the button and keeps the rest of the panel as it was.
        if (note == null)
        {
            applyThemeButton.setVisibility(View.GONE);
            return;
        }
        else
        {
            Log.d("YouTubeVideoDetail", "updateThemeInfo");
        }

        try
        {
            String type = "";
            String version = "";
            // For example, "#type:Theme;#name:Life;#version:20;" yields type Theme, name Life and
            // version 20. Keys are trimmed but values are not. An entry whose value contains a
            // colon splits into more than two parts and is skipped.
            String[] splitString = note.split(";");
            if (splitString != null)
            {
                for(int i = 0; i < splitString.length; i++)
                {
                    String[] content = splitString[i].split(":");
                    if (content != null && content.length == 2)
                    {
                        switch(content[0].trim())
                        {
                            case "#type":
                                // get content type
                                type = content[1];
                                break;

                            case "#name":
                                // get content name
                                themeName = content[1];
                                break;

                            case "#version":
                                version = content[1];
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            // This app's versionCode, compared with the note's version to decide between using the
            // item and asking for an app update.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            themeDescription.setText("");

            // The generic theme picture is shown first and stays unless a later match replaces it.
            thumbnailBitmap = BitmapUtils.decodeSampledBitmapFromResource(
                getApplicationContext(),
                R.drawable.asus_micromovie_theme_theme,
                (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size),
                (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size));

            if(thumbnailBitmap != null)
            {
                themeThumbnail.setImageBitmap(thumbnailBitmap);
            }
            else
            {
                themeThumbnail.setImageResource(R.drawable.asus_micromovie_theme_theme);
            }

            // parse content type and name from video tags
            String type2 = null;
            String name2 = null;
            // The first tag that starts with #Theme, #SlideShow or #VideoShow gives a type, and
            // the rest of the tag gives a name; for example, #ThemeKids gives Theme and Kids.
            if (mVideo.getTags() != null)
            {
                List<String> tags = mVideo.getTags();
                for(int i = 0; i < tags.size(); i++)
                {
                    if(tags.get(i).startsWith("#Theme"))
                    {
                        type2 = "Theme";
                        name2 = tags.get(i).replace("#Theme", "");
                        break;
                    }
                    else if (tags.get(i).startsWith("#SlideShow"))
                    {
                        type2 = "Slideshow";
                        name2 = tags.get(i).replace("#SlideShow", "");
                        break;
                    }
                    else if (tags.get(i).startsWith("#VideoShow"))
                    {
                        type2 = "VideoShow";
                        name2 = tags.get(i).replace("#VideoShow", "");
                        break;
                    }
                }
            }

            // A note whose type is this exact literal marks a video for the playlist tools rather
            // than for a content item.
            if (type.equals("Theme ,Slideshow, or Videoshow"))
            {
                // The tools are offered only when the chosen account, lower-cased, equals the
                // login_with_minimovie_account string. Other accounts see the details with a
                // sign-in hint and no button.
                if(mChosenAccountName != null && mChosenAccountName.toLowerCase().equals(getResources().getString(R.string.login_with_minimovie_account)))
                {
                    // Here a name from the note wins over the tag name; in the branch for other
                    // accounts below, the tag name replaces it.
                    if(type2 != null && name2 != null)
                    {
                        contentType = type2;
                        if(themeName == null || themeName.isEmpty())
                        {
                            themeName = name2;
                        }
                        themeDescription.setText(type2 + ": " + themeName);
                    }
                    else
                    {
                        themeDescription.setText("Theme ,Slideshow, or Videoshow: " + themeName);
                    }

                    // The video whose id equals copy_youtube_playlist_submit_video_id offers to
                    // copy a playlist. Any other video offers to add itself to a playlist and
                    // shows its id, description and tags.
                    if(mVideo.getId().equals(getResources().getString(R.string.copy_youtube_playlist_submit_video_id)))
                    {
                        applyThemeText.setText(R.string.copy_youtube_playlist);
                        updateLatestVersionText.setText("");
                        applyThemeButton.setEnabled(true);
                        updateLatestVersionText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        applyThemeText.setText(R.string.add_video_to_youtube_playlist);
                        updateLatestVersionText.setText("Video ID:" + mVideo.getId() + '\n' +
                                                        "Description: " + mVideo.getDescription() + '\n' +
                                                        "Tags:" + mVideo.getTags());
                        applyThemeButton.setEnabled(true);
                        updateLatestVersionText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(type2 != null && name2 != null)
                    {
                        contentType = type2;
                        themeName = name2;
                        themeDescription.setText(type2 + ": " + themeName);
                    }
                    else
                    {
                        themeDescription.setText("Theme ,Slideshow, or Videoshow: " + themeName);
                    }

                    applyThemeButton.setVisibility(View.GONE);
                    updateLatestVersionText.setText("Video ID:" + mVideo.getId() + '\n' +
                                                    "Description: " + mVideo.getDescription() + '\n' +
                                                    "Tags:" + mVideo.getTags() + getResources().getString(R.string.login_with_minimovie_account_description, getResources().getString(R.string.login_with_minimovie_account)));
                    updateLatestVersionText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // fall back to tag info if it is not set
                if(type == null || type.isEmpty())
                {
                    // On this path note values win, and tag values fill in only what the note left
                    // empty.
                    if (type2 != null)
                    {
                        type = type2;
                    }
                }

                // fall back to tag info if it is not set
                if(themeName == null || themeName.isEmpty())
                {
                    if(name2 != null)
                    {
                        themeName = name2;
                    }
                }

                // treat a missing version as the highest version
                if(version == null || version.isEmpty())
                {
                    version = String.valueOf(Integer.MAX_VALUE);
                }

                // A version not above this app's versionCode can be used; for example, note 250
                // with app 300 goes on to the lookup. 350 shows the update button instead, as does
                // a missing version, which became Integer.MAX_VALUE above. A non-numeric version
                // throws and leaves the panel as set so far.
                if(Integer.parseInt(version) <= versionCode)
                {
                    themePic.setVisibility(View.GONE);
                    themePicCount.setVisibility(View.GONE);

                    updateLatestVersionText.setVisibility(View.GONE);

                    // Built-in items keyed by their name string resource; each value holds the
                    // thumbnail drawable and the content row id passed to the picker.
                    HashMap<Integer, Long[]> defaultThemes = new HashMap<>();

                    // A type containing slideshow in any letter case selects the slideshow table
                    // and sets contentType. Any other type, VideoShow included, uses the theme
                    // table and leaves contentType as it was.
                    if(type.toLowerCase().contains("Slideshow".toLowerCase()))
                    {
                        contentType = "Slideshow";
                        defaultThemes.put(R.string.graceful, new Long[]{(long) R.drawable.asus_micromovie_theme_slideshow1, 615110005L});
                        defaultThemes.put(R.string.happy,    new Long[]{(long) R.drawable.asus_micromovie_theme_slideshow2, 615110004L});
                        defaultThemes.put(R.string.jazz,     new Long[]{(long) R.drawable.asus_micromovie_theme_slideshow3, 615110003L});
                        defaultThemes.put(R.string.lyric,    new Long[]{(long) R.drawable.asus_micromovie_theme_slideshow4, 615110002L});
                        defaultThemes.put(R.string.romance,  new Long[]{(long) R.drawable.asus_micromovie_theme_slideshow5, 615110001L});
                    }
                    else
                    {
                        defaultThemes.put(R.string.kids,     new Long[]{(long) R.drawable.asus_micromovie_theme_theme6, 115030001L});
                        defaultThemes.put(R.string.leisure,  new Long[]{(long) R.drawable.asus_micromovie_theme_theme2, 115010001L});
                        defaultThemes.put(R.string.life,     new Long[]{(long) R.drawable.asus_micromovie_theme_theme1, 114090005L});
                        defaultThemes.put(R.string.memory,   new Long[]{(long) R.drawable.asus_micromovie_theme_theme5, 114090003L});
                        defaultThemes.put(R.string.romance,  new Long[]{(long) R.drawable.asus_micromovie_theme_theme4, 115020001L});
                    }

                    // built-in themes
                    for (int resourceId : defaultThemes.keySet())
                    {
                        // Names are compared in English through getENString, so a note written
                        // with English names matches whatever the device language is; the
                        // description shows the localized name.
                        String currentThemeName = getENString(this, resourceId);

                        // Trimmed, case-insensitive comparison; unlike the dialog's matching,
                        // inner spaces must match too.
                        if (themeName.trim().toLowerCase().equals(currentThemeName.trim().toLowerCase()))
                        {
                            // Name used for analytics events
                            themeNameForGA = currentThemeName;

                            String description;
                            if (contentType.equals("Theme"))
                            {
                                description = getApplicationContext().getResources().getString(R.string.theme);
                            }
                            else if (contentType.equals("Slideshow"))
                            {
                                description = getApplicationContext().getResources().getString(R.string.slideshow);
                            }
                            else // VideoShow
                            {
                                description = getApplicationContext().getResources().getString(R.string.videoshow);
                            }
                            description += ": " + getApplicationContext().getResources().getString(resourceId);

                            themeDescription.setText(description);
                            applyThemeText.setText(R.string.youtube_video_detail_apply_theme);
                            applyThemeButton.setEnabled(true);

                            thumbnailBitmap = BitmapUtils.decodeSampledBitmapFromResource(
                                                                                          getApplicationContext(),
                                                                                          defaultThemes.get(resourceId)[0].intValue(),
                                                                                          (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size),
                                                                                          (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size));

                            if(thumbnailBitmap != null)
                            {
                                themeThumbnail.setImageBitmap(thumbnailBitmap);
                            }
                            else
                            {
                                themeThumbnail.setImageResource(defaultThemes.get(resourceId)[0].intValue());
                            }

                            // A built-in match sets the id and returns before the downloaded and
                            // server lookups.
                            mSelectThemeID = defaultThemes.get(resourceId)[1];
                            defaultThemes.clear();
                            return;
                        }
                    }

                    defaultThemes.clear();

                    // downloaded contents
                    for (DownloadedInfo downloadedInfo : DownloadUtils.queryDownloadList(this, contentType, null))
                    {
                        // Downloaded items are matched on their default name, while the
                        // description shows their display name.
                        if (themeName.trim().toLowerCase().equals(downloadedInfo.getDefaultName().trim().toLowerCase()))
                        {
                            // Name used for analytics events
                            themeNameForGA = downloadedInfo.getDefaultName();

                            String description;
                            if (contentType.equals("Theme"))
                            {
                                description = getApplicationContext().getResources().getString(R.string.theme);
                            }
                            else if (contentType.equals("Slideshow"))
                            {
                                description = getApplicationContext().getResources().getString(R.string.slideshow);
                            }
                            else // VideoShow
                            {
                                description = getApplicationContext().getResources().getString(R.string.videoshow);
                            }
                            description += ": " + downloadedInfo.getName();

                            themeDescription.setText(description);
                            applyThemeText.setText(R.string.youtube_video_detail_apply_theme);
                            applyThemeButton.setEnabled(true);

                            // If the file cannot be decoded, the generic picture set earlier
                            // stays.
                            thumbnailBitmap = BitmapUtils.decodeSampledBitmapFromFile(
                                                                                      downloadedInfo.getThumbnailPath(),
                                                                                      (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size),
                                                                                      (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size));

                            if(thumbnailBitmap != null)
                            {
                                themeThumbnail.setImageBitmap(thumbnailBitmap);
                            }

                            // The database lookup runs only while no id is known yet.
                            if (mSelectThemeID == -1)
                            {
                                mSelectThemeID = getSelectedThemeID(mActivity, contentType, downloadedInfo.getId());
                            }
                            return;
                        }
                    }

                    // not installed yet, look it up in the content server
                    applyThemeText.setText(R.string.youtube_video_detail_download_theme);
                    // Nothing local matched, so the label offers a download. The button is not
                    // enabled here; compareContentNameAndSetThumbnail enables it when a server
                    // item matches.
                    updateLatestVersionText.setText(R.string.youtube_video_detail_download_theme_description);
                    updateLatestVersionText.setVisibility(View.VISIBLE);
                    // Starts the asynchronous server lookup; its callbacks finish the panel later.
                    checkCountryAndGetCacheData(this);
                }
                else
                {
                    // The item needs a newer app, so the button offers an update and the status
                    // line is shown.
                    themePic.setVisibility(View.GONE);
                    themePicCount.setVisibility(View.GONE);

                    applyThemeText.setText(R.string.youtube_video_detail_update_theme);
                    applyThemeButton.setEnabled(true);
                    updateLatestVersionText.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the string as the English resources define it, for example R.string.happy on a
     * device set to another language. It resolves the string through a configuration context with
     * the locale replaced, so the activity's own resources are untouched.
     */
    private String getENString(Context context, int resourceID)
    {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale( new Locale( "en" ) );
        Resources res = context.createConfigurationContext(conf).getResources();
        return res.getString(resourceID);
    }

    /**
     * Makes sure a region code is known, asking ContentVendor once per process and falling back to
     * the device locale's country. It then requests the cached content list for contentType, and
     * the cache callback decides whether a fresh list is needed.
     */
    private void checkCountryAndGetCacheData(final Context context)
    {
        Log.d("YouTubeVideoDetail", "checkCountryAndGetCacheData()");

        // A code stored by an earlier call or by an earlier instance skips the region request.
        if(mCountryCode == null || mCountryCode.equals(""))
        {
            /*
             * GET_REGION_LIST_TRIGGER       - get region list
             */
            ContentVendor.getInstance(context, "MiniMovie").getRegion(new ContentVendor.OnRegionCallback()
            {
                @Override
                public void onResult(String countryCode)
                {
                    String rltCountryCode = countryCode;
                    // An empty or null region from ContentVendor falls back to the country of the
                    // device's current locale.
                    if(rltCountryCode == null || rltCountryCode.equals(""))
                    {
                        rltCountryCode = context.getResources().getConfiguration().locale.getCountry();
                    }

                    mCountryCode = rltCountryCode;
                    Log.d("YouTubeVideoDetail", "mCountryCode = " + mCountryCode);

                    // The list request runs only after the region is settled, inside this
                    // callback.
                    ContentVendor.getInstance(context, "MiniMovie").getList(contentType, mGetCacheListCallback, false);
                }
            });
        }
        else
        {
            ContentVendor.getInstance(context, "MiniMovie").getList(contentType, mGetCacheListCallback, false);
        }
    }

    /*
     * GET_CACHE_LIST_TRIGGER       - get cached content list
     */
    private ContentVendor.OnVendorCallback mGetCacheListCallback = new ContentVendor.OnVendorCallback()
    {
        @Override
        public void onUpdateThumbnail(ContentDataItem item)
        {
            Log.d("YouTubeVideoDetail", "GetCacheList onUpdateThumbnail itme=(" + item.getID() + ", " + item.getName() + ")");
        }

        @Override
        public void onUpdateBanner(ContentDataBanner banner)
        {

        }

        @Override
        public void onUpdateIndexFinish()
        {
            Log.d("YouTubeVideoDetail", "GetCacheList onUpdateIndexFinish");
        }

        // First pass, over the cached list. A match with a ready thumbnail ends the lookup. No
        // match, a match whose thumbnail is still missing, an empty list or an error all request
        // the updated list through mUpdateListCallback.
        @Override
        public void onUpdateContentList(Bundle result)
        {
            Log.d("YouTubeVideoDetail", "GetCacheList onUpdateContentList");
            ArrayList<ContentDataItem> items = result.getParcelableArrayList("KEY_ITEMS_DATA");
            if ((items != null) && (items.size() > 0))
            {
                Log.d("YouTubeVideoDetail", "items != null && items.size() > 0");
                if(!compareContentNameAndSetThumbnail(items))
                {
                    ContentVendor.getInstance(getApplicationContext(), "MiniMovie").getList(contentType, mUpdateListCallback, true);
                }
            }
            else
            {
                ContentVendor.getInstance(getApplicationContext(), "MiniMovie").getList(contentType, mUpdateListCallback, true);
            }
        }

        @Override
        public void onErrorOfList(Bundle error)
        {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            Log.e("YouTubeVideoDetail", "GetCacheList onErrorOfList errorCode=" + errorCode);

            ContentVendor.getInstance(getApplicationContext(), "MiniMovie").getList(contentType, mUpdateListCallback, true);
        }

        @Override
        public void onErrorOfThumbnail(ContentDataItem item, Bundle error)
        {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            // The error code indexes CVResult.ERROR.MSG to get the message text.
            String errorMsg = CVResult.ERROR.MSG[errorCode];
            Log.e("YouTubeVideoDetail", "GetCacheList onErrorOfThumbnail itme=(" + item.getID() + ", " + item.getName() + ") errorCode=" + errorCode + ", errorMsg=" + errorMsg);
        }

        @Override
        public void onErrorOfBanner(ContentDataBanner banner, Bundle error)
        {

        }
    };

    /*
     * UPDATE_LIST_TRIGGER          - update content list
     */
    private ContentVendor.OnVendorCallback mUpdateListCallback = new ContentVendor.OnVendorCallback()
    {
        @Override
        public void onUpdateThumbnail(ContentDataItem item)
        {
            Log.d("YouTubeVideoDetail", "UpdateList onUpdateThumbnail itme=(" + item.getID() + ", " + item.getName() + ")");
        }

        @Override
        public void onUpdateBanner(ContentDataBanner banner)
        {

        }

        @Override
        public void onUpdateIndexFinish()
        {
            Log.d("YouTubeVideoDetail", "UpdateList onUpdateIndexFinish");
        }

        // Second and last pass: a match updates the panel; otherwise nothing more is requested and
        // the button stays as it was.
        @Override
        public void onUpdateContentList(Bundle result)
        {
            Log.d("YouTubeVideoDetail", "UpdateList onUpdateContentList");
            ArrayList<ContentDataItem> items = result.getParcelableArrayList("KEY_ITEMS_DATA");
            if ((items != null) && (items.size() > 0))
            {
                Log.d("YouTubeVideoDetail", "items != null && items.size() > 0");
                compareContentNameAndSetThumbnail(items);
            }
        }

        @Override
        public void onErrorOfList(Bundle error)
        {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            String errorMsg = CVResult.ERROR.MSG[errorCode];
            Log.e("YouTubeVideoDetail", "UpdateList onErrorOfList errorCode=" + errorCode + ", errorMsg=" + errorMsg);
        }

        @Override
        public void onErrorOfThumbnail(ContentDataItem item, Bundle error)
        {
            int errorCode = error.getInt("KEY_ERROR_CODE");
            String errorMsg = CVResult.ERROR.MSG[errorCode];
            Log.e("YouTubeVideoDetail", "UpdateList onErrorOfThumbnail itme=(" + item.getID() + ", " + item.getName() + ") errorCode=" + errorCode + ", errorMsg=" + errorMsg);
        }

        @Override
        public void onErrorOfBanner(ContentDataBanner banner, Bundle error)
        {

        }
    };

    /**
     * Looks for the server item whose default name matches themeName, trimmed and
     * case-insensitive, among items that pass isContentAvailableForYouTubeThemeThumbnail. On a
     * match it sets the description, stores the item for the download button and shows its local
     * thumbnail. It returns true only when that thumbnail decoded at once; false covers no match,
     * an exception, and a match whose thumbnail is retried in the background.
     */
    private boolean compareContentNameAndSetThumbnail(ArrayList<ContentDataItem> items)
    {
        try
        {
            for (ContentDataItem item : items)
            {
                ContentInfo cInfo = new ContentInfo(item);
                if(!ContentUtils.isContentAvailableForYouTubeThemeThumbnail(cInfo))
                {
                    continue;
                }

                if (themeName.trim().toLowerCase().equals(cInfo.getDefaultName().trim().toLowerCase()))
                {
                    // Name used for analytics events
                    themeNameForGA = cInfo.getDefaultName();

                    String description;
                    if (contentType.equals("Theme"))
                    {
                        description = getApplicationContext().getResources().getString(R.string.theme);
                    }
                    else if (contentType.equals("Slideshow"))
                    {
                        description = getApplicationContext().getResources().getString(R.string.slideshow);
                    }
                    else // VideoShow
                    {
                        description = getApplicationContext().getResources().getString(R.string.videoshow);
                    }
                    description += ": " + item.getName();

                    themeDescription.setText(description);
                    // Stored so the download button can open this item's detail page.
                    mContentInfo = new ContentInfo(item);

                    final String thumbnailPath = item.getThumbnail().getLocalPath();
                    thumbnailBitmap = BitmapUtils.decodeSampledBitmapFromFile(
                                                                              thumbnailPath,
                                                                              (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size),
                                                                              (int)getResources().getDimensionPixelSize(R.dimen.multi_window_youtube_detail_box_size));

                    if(thumbnailBitmap != null)
                    {
                        themeThumbnail.setImageBitmap(thumbnailBitmap);
                        applyThemeButton.setEnabled(true);
                        return true;
                    }
                    else
                    {
                        // thumbnail may still be downloading, retry a few times
                        new AsyncTask<Void, Void, Boolean>()
                        {
                            @Override
                            protected Boolean doInBackground(Void... params)
                            {
                                // Retries up to 3 times, one second apart, about 3 seconds in all;
                                // an interruption or any other exception stops the retries early.
                                // The button is enabled afterwards whether or not a picture
                                // arrived.
                                for(int i = 0; i < 3; i++)
                                {
                                    try
                                    {
                                        Thread.sleep(1000);

                                        // Update theme thumbnail
                                        thumbnailBitmap = BitmapUtils.decodeSampledBitmapFromFile(
                                                                                                  thumbnailPath,
                                                                                                  (int)getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_theme_thumbnail_width),
                                                                                                  (int)getResources().getDimensionPixelSize(R.dimen.youtube_video_detail_theme_thumbnail_height));

                                        if(thumbnailBitmap != null)
                                        {
                                            return true;
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                        break;
                                    }
                                }

                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean rtn)
                            {
                                if(rtn)
                                {
                                    themeThumbnail.setImageBitmap(thumbnailBitmap);
                                }
                                applyThemeButton.setEnabled(true);
                            }
                        }.execute((Void)null);
                    }
                    // The retry runs on its own, so the caller gets false, and the cache callback
                    // goes on to request the updated list.
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the content database row id for a downloaded item. It scans the contentbox rows whose
     * type value matches contentType (Theme 1, Slideshow 13, VideoShow 14), skips rows with
     * ispreload 1, and keeps the id of a row whose contentid equals contentId. The loop does not
     * stop at a match, so the last match in showindex, adddate and id order wins. It returns -1
     * for an empty contentId, for no match or on failure.
     */
    public static long getSelectedThemeID(Activity activity, String contentType, String contentId)
    {
        long rtn = -1;

        ContentLoader mContent;
        ContentDB mContentDB = null;
        SQLiteDatabase db = null;
        Cursor mCursor = null;

        if(contentId != null && !contentId.isEmpty())
        {
            try
            {
                int type = 1;

                if(contentType.equals("Slideshow"))
                {
                    type = 13;
                }
                else if (contentType.equals("VideoShow"))
                {
                    type = 14;
                }

                mContent = new ContentLoader(activity);
                mContentDB = new ContentDB(activity);

                db = mContentDB.getWritableDatabase();

                String sql = "SELECT * FROM " + "contentbox" + " WHERE type = " + "'" + type + "'" + " ORDER BY " + "showindex" + " ASC, " + "adddate" + " DESC" + ", " + "id" + " DESC";
                mCursor = db.rawQuery(sql, null);

                while (mCursor.moveToNext())
                {
                    boolean mIsContent;

                    long mID = mCursor.getLong(mCursor.getColumnIndex("id"));
                    mIsContent = mCursor.getInt(mCursor.getColumnIndex("ispreload")) != 1;

                    if (mIsContent)
                    {
                        // Rows count only once the ContentLoader reports ready. A slideshow also
                        // needs a loadable slide and a theme needs at least one loaded theme,
                        // while a videoshow row is matched on contentid alone.
                        if(mContent.getIsReady())
                        {
                            if (contentType.equals("Slideshow"))
                            {
                                Slide mSlide = mContent.loadSlide(mID);
                                if(mSlide != null)
                                {
                                    String dbContentId = mCursor.getString(mCursor.getColumnIndex("contentid"));
                                    if (dbContentId != null && dbContentId.equals(contentId))
                                    {
                                        rtn = mID;
                                    }
                                }
                            }
                            else if (contentType.equals("VideoShow"))
                            {
                                String dbContentId = mCursor.getString(mCursor.getColumnIndex("contentid"));
                                if (dbContentId != null && dbContentId.equals(contentId))
                                {
                                    rtn = mID;
                                }
                            }
                            else
                            {
                                ArrayList<Theme> mTheme = mContent.loadTheme(mID);

                                if (mTheme.size() > 0)
                                {
                                    String dbContentId = mCursor.getString(mCursor.getColumnIndex("contentid"));
                                    if (dbContentId != null && dbContentId.equals(contentId))
                                    {
                                        rtn = mID;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // The cursor, database and helper are closed after the try, in the order they were opened
        // in reverse, before the id is returned.
        if(mCursor != null)
        {
            mCursor.close();
            mCursor = null;
        }

        if(db != null)
        {
            db.close();
            db = null;
        }

        if(mContentDB != null)
        {
            mContentDB.close();
            mContentDB = null;
        }

        return rtn;
    }

    /**
     * Only logs player state changes; being static, it holds no reference to the activity.
     */
    private static final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener
    {
        @Override
        public void onAdStarted()
        {
            Log.d("YouTubeVideoDetail", "onAdStarted()");
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason)
        {
            Log.e("YouTubeVideoDetail", "onError(), reason: " + reason.toString());
            if (reason == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY)
            {
            }
        }

        @Override
        public void onLoaded(String arg0)
        {
            Log.d("YouTubeVideoDetail", "onLoaded()");
        }

        @Override
        public void onLoading()
        {
            Log.d("YouTubeVideoDetail", "onLoading()");
        }

        @Override
        public void onVideoEnded()
        {
            Log.d("YouTubeVideoDetail", "onVideoEnded()");
        }

        @Override
        public void onVideoStarted()
        {
            Log.d("YouTubeVideoDetail", "onVideoStarted()");
        }
    }

    /**
     * Checks that type, name, version and playlist id are all present, then asks for confirmation
     * with a summary. Yes writes the note in the #type:…;#name:…;#version:…; form that
     * updateThemeInfo parses, inserts the video and remembers the playlist as the next default.
     */
    private void readyToInsertVideoIntoPlaylist(final String playlistName, final String playlistId, final String type, final String name, final String version)
    {
        Log.d("YouTubeVideoDetail", "readyToInsertVideoIntoPlaylist");
        Log.d("YouTubeVideoDetail", "playlist: " + playlistName + ", id = " + playlistId);
        Log.d("YouTubeVideoDetail", "type: " + type + ", name: " + name + ", version: " + version);

        try
        {
            if (type == null || type.isEmpty() ||
                name == null || name.isEmpty() ||
                version == null || version.isEmpty() ||
                playlistId == null || playlistId.isEmpty())
            {
                Log.e("YouTubeVideoDetail", "please select every option properly");
                Toast.makeText(getApplicationContext(), "please select every option properly", Toast.LENGTH_LONG).show();
                return;
            }

            AlertDialog confirmAlertDialog = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog).create();
            confirmAlertDialog.setTitle(R.string.add_video_to_youtube_playlist);

            TextView result = new TextView(mActivity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            result.setLayoutParams(lp);
            result.setGravity(Gravity.LEFT);
            result.setTextSize(20);
            result.setTextColor(mActivity.getResources().getColor(android.R.color.black));
            String fullContent = "Type: " + type + "\n\nName: " + name + "\n\nPlaylist: " + playlistName;
            result.setText(fullContent);
            confirmAlertDialog.setView(result, 20, 30, 20, 30);
            confirmAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // For example, type theme, name Kids and version 300 give
                        // "#type:theme;#name:Kids;#version:300;".
                        final String note = "#type:" + type + ";#name:" + name + ";#version:" + version + ";";

                        insertVideoIntoPlaylist(playlistId, note);

                        // update default insert new id to shared preferences after selecting
                        Thread thread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    SharedPreferences sp = mActivity.getSharedPreferences("youtube_playlists_sharedpref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    // Saved as the default before the insert result is known; the
                                    // add dialog preselects this playlist next time.
                                    editor.putString("youtube_playlists_sharedpref_insert_key", playlistId);
                                    editor.apply();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            confirmAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            confirmAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Log.d("YouTubeVideoDetail", "cancel inserting video into playlist");
                }
            });
            confirmAlertDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds the current video to a playlist, with the note stored in contentDetails. It applies the
     * same permission, account and video checks as rateVideo but keeps nothing pending, so after a
     * permission or account prompt the user has to start again. The background result, "success",
     * "failed" or an exception's text, is shown as a toast.
     */
    private void insertVideoIntoPlaylist(final String playlistId, final String note)
    {
        Log.d("YouTubeVideoDetail", "insertVideoIntoPlaylist()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionCheck.ShowAllRequestPermissions(YouTubeVideoDetailActivity.this))
        {
            if (!PermissionCheck.HasContactPermission(YouTubeVideoDetailActivity.this))
            {
                Log.e("YouTubeVideoDetail", "contacts permission is deny");
                PermissionCheck.ShowContactRequestPermissions(YouTubeVideoDetailActivity.this);
                return;
            }
            else
            {
                Log.d("YouTubeVideoDetail", "contacts permission is allow");
            }
        }

        if(credential.getSelectedAccountName() == null)
        {
            Log.e("YouTubeVideoDetail", "credential.getSelectedAccountName() is null, return");
            chooseAccount();
            return;
        }

        if(mChosenAccountName == null)
        {
            Log.e("YouTubeVideoDetail", "account name is null, return");
            return;
        }

        if(mVideo == null || mVideo.getId().isEmpty())
        {
            Log.e("YouTubeVideoDetail", "video id is null, return");
            return;
        }

        setProgressBarIndeterminateVisibility(true);

        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String rtn;

                YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(YouTubeConstants.getRootUrl())
                    .setApplicationName(getApplicationContext().getPackageName())
                    .build();

                try
                {
                    // Set resource id
                    ResourceId resourceId = new ResourceId();
                    // The resource id names the video by kind and id, which is how a playlist item
                    // refers to the video it holds.
                    resourceId.setKind("youtube#video");
                    resourceId.setVideoId(mVideo.getId());

                    // Set snippet
                    PlaylistItemSnippet snippet = new PlaylistItemSnippet();
                    snippet.setPlaylistId(playlistId);
                    snippet.setResourceId(resourceId);

                    // Set contentDetails
                    PlaylistItemContentDetails contentDetails = new PlaylistItemContentDetails();
                    contentDetails.setNote(note);

                    // Set playlist item
                    PlaylistItem playlistItem = new PlaylistItem();
                    playlistItem.setSnippet(snippet);
                    playlistItem.setContentDetails(contentDetails);

                    // Insert video into playlist
                    YouTube.PlaylistItems.Insert playlistItemInsertRequest = youtube.playlistItems().insert("snippet,contentDetails", playlistItem);
                    // The parts string includes contentDetails so that the note is written along
                    // with the snippet. A returned item without an id counts as failed.
                    PlaylistItem returnedPlaylistItem = playlistItemInsertRequest.execute();
                    if (returnedPlaylistItem == null || returnedPlaylistItem.getId() == null || returnedPlaylistItem.getId().isEmpty())
                    {
                        Log.d("YouTubeVideoDetail", "insert video into playlist failed");
                        rtn = "failed";
                    }
                    else
                    {
                        Log.d("YouTubeVideoDetail", "insert video into playlist success");
                        rtn = "success";
                    }
                }
                catch(final GooglePlayServicesAvailabilityIOException availabilityException)
                {
                    Log.e("YouTubeVideoDetail", availabilityException.toString());
                    rtn = availabilityException.toString();
                    showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
                }
                catch(UserRecoverableAuthIOException userRecoverableException)
                {
                    Log.e("YouTubeVideoDetail", userRecoverableException.toString());
                    rtn = userRecoverableException.toString();
                    startActivityForResult(userRecoverableException.getIntent(), 3);
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                    rtn = ioe.toString();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    rtn = e.toString();
                }

                return rtn;
            }

            @Override
            protected void onPostExecute(String rtn)
            {
                setProgressBarIndeterminateVisibility(false);
                // rtn is set on every path, so a toast follows each run.
                if (rtn != null)
                {
                    try
                    {
                        Toast.makeText(getApplicationContext(), rtn, Toast.LENGTH_LONG).show();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.execute((Void)null);
    }

    /**
     * Validates both names and both ids, then asks for confirmation showing the source and the
     * target; yes starts copyPlaylist.
     */
    private void readyToCopyPlaylist(String fromPlaylistName, final String fromPlaylistId, String toPlaylistName, final String toPlaylistId)
    {
        Log.d("YouTubeVideoDetail", "readyToCopyPlaylist");
        Log.d("YouTubeVideoDetail", "from playlist: " + fromPlaylistName + ", id = " + fromPlaylistId);
        Log.d("YouTubeVideoDetail", "to playlist: " + toPlaylistName + ", id = " + toPlaylistId);

        try
        {
            if (fromPlaylistName == null || fromPlaylistName.isEmpty() ||
                fromPlaylistId  == null || fromPlaylistId.isEmpty() ||
                toPlaylistName == null || toPlaylistName.isEmpty() ||
                toPlaylistId  == null || toPlaylistId.isEmpty())
            {
                Log.e("YouTubeVideoDetail", "please select every option properly");
                Toast.makeText(getApplicationContext(), "please select every option properly", Toast.LENGTH_LONG).show();
                return;
            }

            AlertDialog confirmAlertDialog = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog).create();
            confirmAlertDialog.setTitle(R.string.copy_youtube_playlist);

            TextView result = new TextView(mActivity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            result.setLayoutParams(lp);
            result.setGravity(Gravity.LEFT);
            result.setTextSize(20);
            result.setTextColor(mActivity.getResources().getColor(android.R.color.black));
            String fullContent = getResources().getString(R.string.copy_youtube_playlist_from) + "\n" + fromPlaylistName + "\n\n" + getResources().getString(R.string.copy_youtube_playlist_to) + "\n" + toPlaylistName;
            result.setText(fullContent);
            confirmAlertDialog.setView(result, 20, 30, 20, 30);
            confirmAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        copyPlaylist(fromPlaylistId, toPlaylistId);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            confirmAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            confirmAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Log.d("YouTubeVideoDetail", "cancel inserting video into playlist");
                }
            });
            confirmAlertDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies each video entry of one playlist into another, keeping each entry's note. It applies
     * the same checks as insertVideoIntoPlaylist, shows a spinner that back cannot dismiss, and
     * inserts the items one by one in the background. At the end it writes a total, success and
     * failure summary, plus any failure text, into the status line.
     */
    private void copyPlaylist(final String fromPlaylistId, final String toPlaylistId)
    {
        Log.d("YouTubeVideoDetail", "copyPlaylist");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionCheck.ShowAllRequestPermissions(YouTubeVideoDetailActivity.this))
        {
            if (!PermissionCheck.HasContactPermission(YouTubeVideoDetailActivity.this))
            {
                Log.e("YouTubeVideoDetail", "contacts permission is deny");
                PermissionCheck.ShowContactRequestPermissions(YouTubeVideoDetailActivity.this);
                return;
            }
            else
            {
                Log.d("YouTubeVideoDetail", "contacts permission is allow");
            }
        }

        if(credential.getSelectedAccountName() == null)
        {
            Log.e("YouTubeVideoDetail", "credential.getSelectedAccountName() is null, return");
            chooseAccount();
            return;
        }

        if(mChosenAccountName == null)
        {
            Log.e("YouTubeVideoDetail", "account name is null, return");
            return;
        }

        if(mVideo == null || mVideo.getId().isEmpty())
        {
            Log.e("YouTubeVideoDetail", "video id is null, return");
            return;
        }

        // A dialog still held from an earlier run is reused and not shown again.
        if (mCopyPlaylistProgressDialog == null)
        {
            mCopyPlaylistProgressDialog = new ProgressDialog(mActivity);
            mCopyPlaylistProgressDialog.setMessage(mActivity.getResources().getString(R.string.copy_youtube_playlist));
            mCopyPlaylistProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mCopyPlaylistProgressDialog.setProgressNumberFormat(null);
            mCopyPlaylistProgressDialog.setCanceledOnTouchOutside(false);
            mCopyPlaylistProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Returning true for the back key consumes it, so the spinner stays until
                    // onPostExecute dismisses it.
                    return (keyCode == KeyEvent.KEYCODE_BACK);
                }
            });
            mCopyPlaylistProgressDialog.show();
        }

        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Failure lines are appended to this string. An exception replaces the whole text
                // with the exception's message and stops the remaining inserts.
                String rtn = "";

                YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(YouTubeConstants.getRootUrl())
                    .setApplicationName(getApplicationContext().getPackageName())
                    .build();

                copyPlaylistSize = 0;
                copyPlaylistSuccessNumber = 0;

                try
                {
                    // Only entries whose resource kind is youtube#video are copied, each as its
                    // video id and its note.
                    List<PlaylistItem> fromPlaylistItems = YouTubeVideoListFragment.getYouTubePlaylistItemsByPlaylistId(youtube, fromPlaylistId);
                    if (fromPlaylistItems != null && fromPlaylistItems.size() > 0)
                    {
                        List<String[]> videoContents = new ArrayList<>();
                        for (PlaylistItem item : fromPlaylistItems)
                        {
                            if (item.getSnippet().getResourceId().getKind().equals("youtube#video"))
                            {
                                String[] videoContent = {item.getSnippet().getResourceId().getVideoId(), item.getContentDetails().getNote()};
                                videoContents.add(videoContent);
                            }
                        }

                        if (videoContents != null && videoContents.size() > 0)
                        {
                            Log.d("YouTubeVideoDetail", "videoContents: " + videoContents.toString());
                            // The total counts only video entries; when there are none, both
                            // counters stay 0 and the summary reads total 0.
                            copyPlaylistSize = videoContents.size();

                            for (String[] videoContent : videoContents)
                            {
                                // Set resource id
                                ResourceId resourceId = new ResourceId();
                                resourceId.setKind("youtube#video");
                                resourceId.setVideoId(videoContent[0]);

                                // Set snippet
                                PlaylistItemSnippet snippet = new PlaylistItemSnippet();
                                snippet.setPlaylistId(toPlaylistId);
                                snippet.setResourceId(resourceId);

                                // Set contentDetails
                                PlaylistItemContentDetails contentDetails = new PlaylistItemContentDetails();
                                contentDetails.setNote(videoContent[1]);

                                // Set playlist item
                                PlaylistItem playlistItem = new PlaylistItem();
                                playlistItem.setSnippet(snippet);
                                playlistItem.setContentDetails(contentDetails);

                                // Insert video into playlist
                                YouTube.PlaylistItems.Insert playlistItemInsertRequest = youtube.playlistItems().insert("snippet,contentDetails", playlistItem);
                                PlaylistItem returnedPlaylistItem = playlistItemInsertRequest.execute();
                                if (returnedPlaylistItem == null || returnedPlaylistItem.getId() == null || returnedPlaylistItem.getId().isEmpty())
                                {
                                    Log.d("YouTubeVideoDetail", "insert video: " + videoContent[0] + " failed");
                                    rtn = rtn + "video: " + videoContent[0] + " failed" + '\n';
                                }
                                else
                                {
                                    Log.d("YouTubeVideoDetail", "insert video: " + videoContent[0] + " success");
                                    // A copy of 5 videos with one rejected yields total 5, success
                                    // 4, failed 1, and one failure line.
                                    copyPlaylistSuccessNumber = copyPlaylistSuccessNumber + 1;
                                }

                                mCopyPlaylistProgressDialog.incrementProgressBy(1);
                            }
                        }
                    }
                }
                catch(final GooglePlayServicesAvailabilityIOException availabilityException)
                {
                    Log.e("YouTubeVideoDetail", availabilityException.toString());
                    rtn = availabilityException.toString();
                    showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
                }
                catch(UserRecoverableAuthIOException userRecoverableException)
                {
                    Log.e("YouTubeVideoDetail", userRecoverableException.toString());
                    rtn = userRecoverableException.toString();
                    startActivityForResult(userRecoverableException.getIntent(), 3);
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                    rtn = ioe.toString();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    rtn = e.toString();
                }

                return rtn;
            }

            @Override
            protected void onPostExecute(String rtn)
            {
                // rtn starts as an empty string and every path assigns a non-null string, so the
                // summary is written when the task finishes.
                if (rtn != null)
                {
                    try
                    {
                        if (mCopyPlaylistProgressDialog != null)
                        {
                            if (mCopyPlaylistProgressDialog.isShowing())
                            {
                                mCopyPlaylistProgressDialog.dismiss();
                            }

                            mCopyPlaylistProgressDialog = null;
                        }

                        if (updateLatestVersionText != null)
                        {
                            // update result
                            String result = "total: " + copyPlaylistSize + ", success: " + copyPlaylistSuccessNumber + ", failed: " + (copyPlaylistSize - copyPlaylistSuccessNumber) + '\n';
                            updateLatestVersionText.setText(result + '\n' + rtn);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.execute((Void)null);
    }

    /**
     * Handles request code 0 on API 23 and up. It scans the results in order and acts on the first
     * READ_CONTACTS entry. When that entry is denied with no rationale to show, it asks again
     * through PermissionCheck; when denied otherwise, it shows a toast; when granted, it replays a
     * pending rating.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("YouTubeVideoDetail", "onRequestPermissionsResult");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 0)
        {
            for (int i = 0; i < permissions.length; i++)
            {
                // ensure all permission granted
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS))
                    {
                        Log.d("YouTubeVideoDetail", "contacts is not PERMISSION_GRANTED");
                        // shouldShowRequestPermissionRationale returns false after a denial once
                        // the system will no longer show the prompt, so PermissionCheck's
                        // compulsory request takes over.
                        if (mActivity != null && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_CONTACTS))
                        {
                            Log.d("YouTubeVideoDetail", "user has chosen NEVER ASK AGAIN");
                            PermissionCheck.ShowContactRequestPermissionsCompulsively(mActivity);
                        }
                        else
                        {
                            final String msg = getApplicationContext().getString(R.string.permission_contacts_deny_toast, getApplicationContext().getString(R.string.contacts));
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }
                }
                else
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (permissions[i].equals(Manifest.permission.READ_CONTACTS))
                        {
                            Log.d("YouTubeVideoDetail", "contacts is PERMISSION_GRANTED");
                            if (rateWithoutAccount != null)
                            {
                                rateVideo(rateWithoutAccount);
                                rateWithoutAccount = null;
                            }

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Player fragment embedded by the activity's layout. It starts initialization with the API key
     * in onCreate, and the player arrives later in onInitializationSuccess. setVideoId and
     * setFullscreen handle a null player: the id is stored and cued once the player exists, and
     * fullscreen requests made before then do nothing.
     */
    public static final class YouTubeVideoFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener
    {
        private YouTubePlayer player;
        private String videoId;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            Log.d("YouTubeVideoFragment", "onCreate");
            super.onCreate(savedInstanceState);
            // Not retained across activity recreation, so each new activity gets a new fragment
            // and a newly initialized player.
            setRetainInstance(false);
            initialize(YouTubeConstants.getApiKeyWithoutSHA1(), this);
        }

        @Override
        public void onDestroy()
        {
            Log.d("YouTubeVideoFragment", "onDestroy");

            if (player != null)
            {
                // Releases the player's resources before the fragment goes away.
                player.release();
            }

            super.onDestroy();
        }

        public void setVideoId(String videoId)
        {
            try
            {
                // Null and unchanged ids are ignored, so repeated calls do not reload the same
                // video.
                if (videoId != null && !videoId.equals(this.videoId))
                {
                    this.videoId = videoId;
                    if (player != null)
                    {
                        // cueVideo loads the video without starting playback.
                        player.cueVideo(videoId);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public void setFullscreen(boolean isFullscreen)
        {
            try
            {
                if (player != null)
                {
                    player.setFullscreen(isFullscreen);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
        {
            Log.d("YouTubeVideoFragment", "onInitializationSuccess");
            try
            {
                this.player = player;

                // With the custom layout flag the player leaves resizing in fullscreen to the app,
                // which layout() handles through onFullscreen.
                player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
                // Uses the activity's static listener, which is null if onDestroy has already run.
                player.setPlayerStateChangeListener(myPlayerStateChangeListener);

                Activity activity = getActivity();
                if (activity != null && activity instanceof YouTubeVideoDetailActivity)
                {
                    player.setOnFullscreenListener((YouTubeVideoDetailActivity)activity);
                }

                // A restored player keeps its own video and position, so only a fresh player is
                // cued.
                if (!wasRestored && videoId != null)
                {
                    Log.d("YouTubeVideoFragment", "cueVideo");
                    player.cueVideo(videoId);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
        {
            Log.d("YouTubeVideoFragment", "onInitializationFailure");
            try
            {
                player = null;

                Log.e("YouTubeVideoFragment", "YouTubeInitializationResult: " + result.toString());
                if (result.isUserRecoverableError())
                {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    {
                        // If checkYouTubeApi recorded the same result, it has already shown this
                        // dialog, so the dialog appears only for a different result; its answer,
                        // code 1, recreates the activity.
                        if(!youTubeInitializationResult.equals(result))
                        {
                            result.getErrorDialog(getActivity(), 1).show();
                        }
                    }
                }
                else if (result != YouTubeInitializationResult.SUCCESS)
                {
                    String errorMessage = String.format(getString(R.string.youtube_error_youtube_player), result.toString());
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }

                Log.e("YouTubeVideoFragment", "YouTubeInitializationResult: " + result.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * ImageView that, after normal measuring, makes its width equal to its measured height; for
     * example, a 200 by 150 measurement becomes 150 by 150.
     */
    public static class SquareImageView extends ImageView
    {
        public SquareImageView(Context context)
        {
            super(context);
        }

        public SquareImageView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            if (width != height)
            {
                setMeasuredDimension(height, height);
            }
        }
    }
}
