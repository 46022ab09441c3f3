/*
 * Shows a preview of a produced video and offers ways to play, share, upload or promote it.
 * onCreate reads intent extras and application-level fields. SettingLayout then runs on every
 * window-focus gain and on configuration changes: it sizes the preview, wires the play button and
 * builds the share and promote grids. Share taps pass through shareNoticeDialog to shareIntent,
 * which routes to the Facebook SDK, Messenger, the YouTube upload path or an explicit ACTION_SEND.
 * The YouTube path is a chain of activity results: Play services repair, account picking and
 * authorization each return to onActivityResult, which calls uploadVideoToYouTube again until
 * UploadService can start.
 */
package com.teltario.microfilm.app;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.lite.facebook.Facebook;
import com.teltario.lite.facebook.Listener.VideoPostListener;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.about.AboutActivity;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.util.FacebookInviteFriends;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.HudToastAnimation;
import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.teltario.microfilm.youtube.upload.UploadService;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.uservoice.uservoicesdk.NewConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Relies on the application object being MicroFilmImpl, whose mCompleteBitmap,
 * mCompleteBitmapFilePath and mCompleteShow fields are read in onCreate and SettingLayout and
 * released in onDestroy.
 */
public class CompleteAndShareActivity extends Activity {

    /**
     * File URI of the produced video, parsed from the extra_image_uri extra; its path is turned
     * into a MediaStore content URI by getVideoContentUri each time the video is shared or
     * uploaded.
     */
    private Uri mSourceUri;
    /**
     * Directory name shown in quotes in the save-to text of the info region.
     */
    private String mDirectory;
    private String mDate;
    private String mTheme;
    private String mThemeEn;
    /**
     * Aspect choice from extra_ratio: SettingLayout gives 4:3 for 1, a square for 2, and keeps
     * 16:9 for 0 and any other value.
     */
    private int mRatio;
    /**
     * Defaults to 1001 when the extra is missing; onResume sends the slideshow page view only for
     * 1002, and the value is also forwarded to UploadService with each upload.
     */
    private int mMode;
    /**
     * Filled from the display name of the device owner's profile in onCreate when a profile row
     * exists; stays null otherwise.
     */
    private String mDirector;
    /**
     * Path of the thumbnail file; it survives recreation through the saved state and is deleted in
     * onDestroy while mCompleteShow is true.
     */
    private String mImagePath;

    private WindowManager wm;
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Package names offered in the share grid; the final "share-via" marker names no package and
     * stands for the generic chooser, which the grid click handler maps to the last position.
     */
    private static final String[] APPS = {"com.google.android.youtube", //youtube
            "com.facebook.katana",//facebook
            "com.whatsapp", //whatsapp
            "jp.naver.line.android",//line
            "com.instagram.android",  //instagram
            "com.facebook.orca",
            "com.google.android.apps.plus",  //google plus
            "share-via"};


    /**
     * Used instead of APPS when GeoInfo.isCNSku or GeoInfo.isCTA returns true; it ends with the
     * same marker, so the last-position rule still holds.
     */
    private static final String[] APPS_CN = {"com.tencent.mm", //wechat
            "com.tencent.mobileqq",  //qq
            "com.baidu.netdisk",  //baidu yun
            "share-via"};


    private static ImageView mImageView;

    private Activity mActivity;

    /**
     * True once SettingLayout has put an image in the preview; onDestroy frees the shared bitmap
     * and thumbnail file only while it is true, and onSaveInstanceState clears it.
     */
    private boolean mCompleteShow;

    /**
     * Current overflow popup, if any; onPause dismisses and drops it, so it never outlives the
     * visible activity.
     */
    private PopupWindow mMenuPopupWindow;
    /**
     * Handle to the completeandshare-shareprefs file, which stores the first-visit tips flag and
     * the share agreement flag.
     */
    private SharedPreferences mSharePrefs;
    /**
     * Handle to the edit-shareprefs file; it is first assigned in setupPromoteButtons or
     * showPopupMenu, so startInviteFriends and startInspireus need one of those to have run first.
     */
    private SharedPreferences mSharePrefsForEdit;
    private FacebookInviteFriends fbInviteFriends;

    /**
     * Built only inside uploadVideoToYouTube after the Play services check passes; chooseAccount
     * and the account-result branches dereference it, so they depend on that method having run
     * first.
     */
    private GoogleAccountCredential mCredential;
    /**
     * Request codes that route activity results back into the YouTube upload chain in
     * onActivityResult.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 20;
    private static final int REQUEST_AUTHORIZATION = 21;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 22;
    /**
     * Account name used for uploads; persisted under accountName in the default preferences and
     * saved in the instance state under the same key.
     */
    private String mChosenAccountName;


    /**
     * Created once and reused; registered with LocalBroadcastManager in onResume and unregistered
     * in onPause.
     */
    private RequestAuthBroadcastReceiver mRequestAuthBroadcastReceiver;
    /**
     * Set when a permission result says the activity should be rebuilt; onWindowFocusChanged
     * performs the recreate once the window regains focus, after the permission dialog has closed.
     */
    private boolean mNeedRecreate = false;

    /**
     * Reads the launch extras and restores or fetches the preview source, but builds none of the
     * preview UI itself; that waits for SettingLayout on the first window-focus gain.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.share));

        setContentView(R.layout.asus_complete_and_share);

        // The tips dialog and the profile-name lookup run only when GeoInfo.isCNSku and
        // GeoInfo.isCTA are both false and GeoInfo.hasMarket is true.
        if(!GeoInfo.isCNSku() && !GeoInfo.isCTA()) {
            if (GeoInfo.hasMarket(this)) {
                final View view = findViewById(R.id.image_and_info);
                // Deferring the dialog to the first global layout shows it over a laid-out screen;
                // the listener removes itself, so it fires once per creation.
                view.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                mSharePrefs = getSharedPreferences("completeandshare-shareprefs", Context.MODE_PRIVATE);
                                // The flag defaults to true, so the tips appear on the first
                                // visit. It is written false only when the dialog is dismissed, so
                                // leaving before dismissing shows the tips again next time.
                                boolean firstEnter = mSharePrefs.getBoolean("first-enter-completeandshare", true);
                                if (firstEnter) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, 5);
                                    builder.setTitle(R.string.tips);
                                    builder.setMessage(CompleteAndShareActivity.this.getResources().getString(R.string.tips_sharing));
                                    builder.setPositiveButton(android.R.string.ok, null);
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface dialog) {
                                            mSharePrefs.edit().putBoolean("first-enter-completeandshare", false).commit();
                                        }
                                    });
                                    builder.show();
                                }

                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                );

                ContentResolver contentResolver = getContentResolver();
                // Queries the Data directory of the device owner's profile contact for its display
                // name; only the first row is used.
                Uri mUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                String projection[] = {ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME};
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(mUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        mDirector = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                    }
                } catch (Exception ex) {
                    // Any failure, such as a SecurityException when contacts permission is not
                    // held, is only logged and leaves mDirector null.
                    ex.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }

        Intent it = getIntent();
        // Extras are read on every creation, including recreation, because the launch intent is
        // kept across it.
        mSourceUri = Uri.parse(it.getStringExtra("extra_image_uri"));
        mDirectory = it.getStringExtra("extra_directory");
        mDate = it.getStringExtra("extra_date");
        mTheme = it.getStringExtra("extra_theme");
        mThemeEn = it.getStringExtra("extra_theme_en");
        mRatio = it.getIntExtra("extra_ratio", 0);
        mMode = it.getIntExtra("extra_mode", 1001);

        // After recreation the path and flag come from the values onSaveInstanceState wrote; on a
        // fresh start they come from the fields the application object holds.
        if (savedInstanceState != null) {
            mImagePath = savedInstanceState.getString("mImagePath");
            mCompleteShow = savedInstanceState.getBoolean("mCompleteShow");
        } else{
            mImagePath = ((MicroFilmImpl) getApplication()).mCompleteBitmapFilePath;
            mCompleteShow = ((MicroFilmImpl) getApplication()).mCompleteShow;

        }

        // Created before any result can arrive, because onActivityResult reads its request code on
        // every call.
        fbInviteFriends = new FacebookInviteFriends(mActivity);

        // A recreated activity keeps the account name it had; a new one reloads it from
        // preferences, which also refreshes the options menu.
        if (savedInstanceState != null) {
            mChosenAccountName = savedInstanceState.getString("accountName");
        } else {
            loadAccount();
        }
    }

    /**
     * Replaces mChosenAccountName with the stored value, overwriting any name set only in memory;
     * uploadVideoToYouTube calls it before every attempt, so a new name must be saved before a
     * retry.
     */
    private void loadAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mChosenAccountName = sp.getString("accountName", null);
        invalidateOptionsMenu();
    }

    /**
     * Skips the picker when the activity is finishing or destroyed, so no result comes back then;
     * otherwise the picked name returns under REQUEST_ACCOUNT_PICKER.
     */
    private void chooseAccount()
    {
        if(mActivity==null || mActivity.isFinishing() || mActivity.isDestroyed())
            return;
        startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so an
     * immediate loadAccount already sees the new name.
     */
    private void saveAccount()
    {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        sp.edit().putString("accountName", mChosenAccountName).apply();
    }

    /**
     * Requests storage permission only when PermissionCheck.ShowAllRequestPermissions returns
     * false and storage permission is not yet held; the outcome arrives in
     * onRequestPermissionsResult.
     */
    private void StoragePermissionCheck(Activity activity){
        if(!PermissionCheck.ShowAllRequestPermissions(activity)){
            if(!PermissionCheck.HasStoragePermission(activity)){
                Log.e("CompleteAndShare","Storage permission is deny");
                PermissionCheck.ShowStorageRequestPermissions(activity);
            }else{
                Log.d("CompleteAndShare","Storage permission is allow");
            }
        }
    }

    /**
     * Only request code 0 is acted on, and only on API 23 and later; the recreate it may ask for
     * is carried out later by onWindowFocusChanged.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("CompleteAndShare","onRequestPermissionsResult");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 0: {
                    mNeedRecreate = PermissionCheck.CheckPermissionResult(mActivity, permissions, grantResults);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page view with a path chosen by mode: 1002 maps to the slideshow path, and
        // 1001 or any other value to the theme path.
        if (mMode == 1001) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(),"/Theme-SharePage");
        } else if (mMode == 1002) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(),"/Slideshow-SharePage");
        } else {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(),"/Theme-SharePage");
        }
        // Runs on each resume, so returning from settings or another app checks storage permission
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StoragePermissionCheck(this);
        }
        // The same receiver instance is kept across pauses, so the register and unregister calls
        // always refer to one object.
        if (mRequestAuthBroadcastReceiver == null) {
            mRequestAuthBroadcastReceiver = new RequestAuthBroadcastReceiver();
        }
        // Filters for the auth-request action that RequestAuthBroadcastReceiver handles; local
        // broadcasts reach it only from within this process.
        IntentFilter intentFilter = new IntentFilter("com.google.example.yt.RequestAuth");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRequestAuthBroadcastReceiver, intentFilter);
    }


    /**
     * Undoes the resume-time registration; the popup is dropped so the next showPopupMenu builds a
     * fresh one.
     */
    protected void onPause() {
        super.onPause();
        if (mMenuPopupWindow != null) {
            mMenuPopupWindow.dismiss();
            mMenuPopupWindow = null;
        }

        if (mRequestAuthBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mRequestAuthBroadcastReceiver);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results whose code equals the helper's reported request code are forwarded to its
        // manager.
        if (requestCode == fbInviteFriends.getFacebookInviteInitialized()) {
            fbInviteFriends.getManager().onActivityResult(requestCode, resultCode, data);
        }
        // Skipped once a recreate is pending, so a later result cannot clear mNeedRecreate before
        // the recreate happens.
        if(requestCode == 52314 && !mNeedRecreate) {
                mNeedRecreate = PermissionCheck.PermissionCheckOnResult(this);
        }

        switch (requestCode) {
            // Returned from the Play services error dialog: on success the upload chain resumes;
            // otherwise the check runs again and reshows the dialog while the error is still
            // recoverable.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        haveGooglePlayServices();
                    } else {
                        checkGooglePlayServicesAvailable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The picked name is stored before uploadVideoToYouTube is called again, because that
            // method reloads the name from preferences. A cancelled picker or an empty result ends
            // the chain without a message.
            case REQUEST_ACCOUNT_PICKER:
                try {
                    if (resultCode == RESULT_OK && data != null &&
                            data.getExtras() != null) {
                        String accountName =
                                data.getExtras().getString(
                                        AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            mChosenAccountName = accountName;
                            mCredential.setSelectedAccountName(accountName);
                            saveAccount();

                            uploadVideoToYouTube(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Reached when the authorization intent started by RequestAuthBroadcastReceiver
            // returns; it retries only when the result is OK and carries an account name, and
            // otherwise does nothing.
            case REQUEST_AUTHORIZATION:
                try {
                    if (resultCode == RESULT_OK) {
                        if (resultCode == RESULT_OK && data != null &&
                                data.getExtras() != null) {
                            String accountName =
                                    data.getExtras().getString(
                                            AccountManager.KEY_ACCOUNT_NAME);
                            if (accountName != null) {
                                mChosenAccountName = accountName;
                                mCredential.setSelectedAccountName(accountName);
                                saveAccount();

                                uploadVideoToYouTube(null);
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                break;
            // Reports the contacts permission state on API 23 and later, showing a toast when
            // READ_CONTACTS is still missing; on older versions it only logs.
            case 52314:
                try {
                    Log.d("CompleteAndShare", "request from contacts permission check");
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        int checkPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_CONTACTS);
                        if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                            Log.d("CompleteAndShare", "contacts is PERMISSION_GRANTED");
                        } else if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                            Log.d("CompleteAndShare", "contacts is not PERMISSION_GRANTED");

                            String deny = getApplicationContext().getString(R.string.permission_contacts_deny_toast, getApplicationContext().getString(R.string.contacts));
                            Toast.makeText(getApplicationContext(), deny, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mNeedRecreate)
            recreate();

        if (hasFocus)
            SettingLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.asus_complete_and_share);
        final View view = findViewById(R.id.image_and_info);
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        SettingLayout();
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Preview size in pixels set by SettingLayout; the height starts as 16:9 of the width before
     * the ratio adjusts it.
     */
    private int mMaxImageWidth;
    private int mMaxImageHeight;

    /**
     * Derives the preview size from the screen width, chooses the preview source and wires every
     * view. Each call replaces layout params, listeners and adapters, so repeated calls still
     * leave one set in place.
     */
    private void SettingLayout(){
        wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        LinearLayout mImageAndInfo = (LinearLayout) findViewById(R.id.image_and_info);
        RelativeLayout mImageRegion = (RelativeLayout) findViewById(R.id.image_region);
        RelativeLayout mInfoRegion = (RelativeLayout) findViewById(R.id.info_region);
        // Landscape places the regions side by side with equal weights and a margin on the inner
        // edge of each half; portrait stacks image over info at weights 0.4 and 0.6.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mImageAndInfo.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams mImageLayoutParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams
                    .MATCH_PARENT, 0.5f);
            mImageLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.asus_region_margin), 0);
            mImageRegion.setLayoutParams(mImageLayoutParams);

            LinearLayout.LayoutParams mInfoLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams
                            .MATCH_PARENT, 0.5f);
            mInfoLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.asus_region_margin), 0, 0, 0);
            mInfoRegion.setLayoutParams(mInfoLayoutParams);

            // Landscape example: a 1920 px wide screen with 24 px padding and a 16 px region
            // margin gives (1920 - 48 - 32) / 2 = 920 px wide, and 920 * 9 / 16 = 517.5, truncated
            // to 517 px high.
            mMaxImageWidth = (metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.preview_portrait_padding)*2 - getResources().getDimensionPixelSize(R.dimen.asus_region_margin)*2) / 2;

        } else {
            mImageAndInfo.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams mImageLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams
                            .MATCH_PARENT, 0, 0.4f);
            mImageRegion.setLayoutParams(mImageLayoutParams);

            LinearLayout.LayoutParams mInfoLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams
                            .MATCH_PARENT,
                    0, 0.6f);
            mInfoRegion.setLayoutParams(mInfoLayoutParams);

            // Portrait example: a 1080 px wide screen with 24 px padding gives 1032 px, so the
            // 16:9 height is 580.5, truncated to 580.
            mMaxImageWidth = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.preview_portrait_padding)*2;
        }

        mMaxImageHeight = (int) ((float) mMaxImageWidth * (9f / 16f));

        // Ratio 2 makes a square from the 16:9 height (1032 x 580 becomes 580 x 580); ratio 1
        // recomputes the height as 3/4 of the width (1032 x 774).
        if (mRatio == 2) {
            mMaxImageWidth = mMaxImageHeight; // 1:1
        } else if (mRatio == 1) {
            mMaxImageHeight = (int) ((float) mMaxImageWidth * (3f / 4f));
        }
        Log.e("CompleteAndShare", "mMaxImageWidth: " + mMaxImageWidth + ", " + "mMaxImageHeight: " + mMaxImageHeight);
        mImageView = (ImageView) findViewById(R.id.result_photo);
        mImageView.setVisibility(View.VISIBLE);

        RelativeLayout mResultPhotoLayout = (RelativeLayout) findViewById(R.id.result_photo_layout);
        mResultPhotoLayout.setVisibility(View.VISIBLE);
        // The preview frame gets exactly the computed size and sits below the save-to text.
        RelativeLayout.LayoutParams paramsR = new RelativeLayout.LayoutParams(mMaxImageWidth, mMaxImageHeight);
        paramsR.addRule(RelativeLayout.BELOW, R.id.save_to_directory);
        mResultPhotoLayout.setLayoutParams(paramsR);

        RelativeLayout mImageSubRegion = (RelativeLayout) findViewById(R.id.image_sub_region);
        RelativeLayout.LayoutParams paramsSR = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsSR.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageSubRegion.setLayoutParams(paramsSR);

        // The preview source is chosen in order: the bitmap the application holds, then the saved
        // thumbnail file, then a blank bitmap of the preview size. Each branch sets mCompleteShow,
        // which arms the cleanup in onDestroy.
        if (((MicroFilmImpl) getApplication()).mCompleteBitmap != null) {
            mImageView.setImageBitmap(((MicroFilmImpl) getApplication()).mCompleteBitmap);
            mCompleteShow = true;
        } else {
            if (mImagePath != null) {
                try {
                    // decodeFile returns null for a missing or unreadable file rather than
                    // throwing, which leaves the view empty; an OutOfMemoryError from a large
                    // image is caught and logged.
                    Bitmap bmp = BitmapFactory.decodeFile(mImagePath);
                    mImageView.setImageBitmap(bmp);
                } catch (Exception e) {
                    Log.e("CompleteAndShare", "No result photo... get from imagePath");
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    Log.e("CompleteAndShare", "No result photo... get from imagePath and then get OutOfMemory...");
                    e.printStackTrace();
                }
                mCompleteShow = true;
            } else {
                try {
                    // The placeholder has the preview size, so the frame keeps its shape without a
                    // thumbnail; ARGB_8888 takes 4 bytes per pixel, about 2.4 MB at 1032 x 580.
                    Bitmap bmp = Bitmap.createBitmap(mMaxImageWidth, mMaxImageHeight, Bitmap.Config.ARGB_8888);
                    mImageView.setImageBitmap(bmp);
                } catch (Exception e) {
                    Log.e("CompleteAndShare", "No result photo...");
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    Log.e("CompleteAndShare", "No result photo... and OutOfMemory...");
                    e.printStackTrace();
                }
                mCompleteShow = true;
            }
        }

        ImageButton playButton =  (ImageButton) findViewById(R.id.play_button);
        playButton.setVisibility(View.VISIBLE);
        View playRippleArea =  findViewById(R.id.play_ripple_area);
        // The ripple background exists only from API 21, so older versions keep the layout's own
        // background.
        if (Build.VERSION.SDK_INT >= 21) {//lollipop
            playRippleArea.setBackground(getResources().getDrawable(R.drawable.default_mask_ripple_white));
        }
        playRippleArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(mSourceUri, "video/*");
                // Use the file name from the uri as title
                if (mSourceUri.toString() != null) {
                    // The title is the text between the last slash and the last dot, so a URI
                    // ending in /clip_01.mp4 gives clip_01.
                    String string = mSourceUri.toString();
                    int startIndex = string.lastIndexOf("/");
                    int endIndex = string.lastIndexOf(".");
                    string = string.substring(startIndex + 1, endIndex);
                    intent.putExtra(Intent.EXTRA_TITLE, string);
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView saveToText = (TextView) findViewById(R.id.save_to_directory);
        saveToText.setText(getString(R.string.save_to) + " \"" + mDirectory + "\"");
        saveToText.setVisibility(View.VISIBLE);

        TextView shareToText = (TextView) findViewById(R.id.share_to);
        shareToText.setText(getString(R.string.share_to) + " :");
        shareToText.setVisibility(View.VISIBLE);

        // The share grid and promote grid are rebuilt on each call, after the text views placed
        // above them.
        setupShareIcons();
        View promoteLine = findViewById(R.id.promote_line);
        promoteLine.setVisibility(View.VISIBLE);

        TextView promoteTitleText =  (TextView) findViewById(R.id.promote_title);
        String content = getString(R.string.sharepage_promote_title, getResources().getString(R.string.micromovie_title));
        promoteTitleText.setText(content);
        promoteTitleText.setVisibility(View.VISIBLE);

        setupPromoteButtons();
    }

    /**
     * Builds the grid from the regional package list; a tap on the last cell opens the system
     * chooser, and a tap elsewhere passes the cell's resolved activity through the share notice
     * before sharing.
     */
    private void setupShareIcons() {
        String resolveApps[];
        if(GeoInfo.isCNSku() || GeoInfo.isCTA()) {
            resolveApps = APPS_CN;
        } else {
            resolveApps = APPS;
        }
        final ShareGridAdapter shareGridAdapter = new ShareGridAdapter(mActivity, resolveApps);
        final GridView shareGridView = (GridView) findViewById(R.id.share_gridview);

        shareGridView.setAdapter(shareGridAdapter);
        shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShareGridAdapter shareGridAdapter = (ShareGridAdapter) shareGridView.getAdapter();
                int count = shareGridAdapter.getCount();
                // The last item is the generic "share via" entry
                if (position == count - 1) {
                    startShareViaIntent();
                } else {
                    // Items other than the last are treated as ResolveInfo objects, whose activity
                    // class and package later form the explicit share component.
                    ResolveInfo shareIconInfo = (ResolveInfo) shareGridAdapter.getItem(position);
                    shareNoticeDialog(shareIconInfo.activityInfo.name, shareIconInfo.activityInfo.packageName);
                }
            }
        });
    }

    /**
     * Besides filling the promote grid, this is where mSharePrefsForEdit is assigned for the
     * invite and inspire actions.
     */
    private void setupPromoteButtons() {
        mSharePrefsForEdit = getSharedPreferences("edit-shareprefs", Context.MODE_PRIVATE);
        final PromoteGridAdapter promoteGridAdapter = new PromoteGridAdapter(mActivity);
        final GridView promoteGridView = (GridView) findViewById(R.id.promote_gridview);
        promoteGridView.setAdapter(promoteGridAdapter);
    }

    /**
     * When the market checks pass it opens the Facebook invite flow; otherwise it shares a
     * plain-text invitation through the system chooser. Both branches clear the flag that makes
     * showPopupMenu draw the invite badge.
     */
    public void startInviteFriends() {
        if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(this)) {
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"Button Press","SharePage","sharePageButton Invite FB Friends",null);
            fbInviteFriends.onClickFacebookInvite("sharePageButton");
            mSharePrefsForEdit.edit().putBoolean("first-enter-inivite-friends", false).commit();
        } else {
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"Button Press","SharePage","sharePageButton Tell a friend",null);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // The invitation is the formatted message with the invite URL string appended directly
            // after it.
            String content = getString(R.string.tell_friends_content, getResources().getString(R.string.micromovie_title));
            content = content + getResources().getString(R.string.invite_friends_url);
            i.putExtra(Intent.EXTRA_TEXT,content);

            try {
                startActivity(Intent.createChooser(i, getString(R.string.invite_friends)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            mSharePrefsForEdit.edit().putBoolean("first-enter-inivite-friends", false).commit();
        }
    }

    /**
     * When the market checks pass it shows the rating dialog and clears its first-use flag;
     * otherwise it opens the store listing through a market URI and leaves the flag as it was.
     */
    public void startInspireus() {
        if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(this)) {
                inspireUsDialog();
                mSharePrefsForEdit.edit().putBoolean("first-enter-inspireus-edit", false).commit();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares through the system chooser with a MediaStore content URI; the local copy shadows the
     * field, so mSourceUri itself stays a file URI.
     */
    public void startShareViaIntent() {
        Uri mSourceUri = this.mSourceUri;
        File image = new File(mSourceUri.getPath());
        // getVideoContentUri may insert a MediaStore row when the file is not indexed yet, and
        // returns null when the file is neither indexed nor on disk.
        mSourceUri = getVideoContentUri(this, image);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("video/*");
        i.putExtra(Intent.EXTRA_STREAM, mSourceUri);
        Intent intent = Intent.createChooser(i, getString(R.string.share));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the rating dialog from a custom layout with a two-paragraph message; rate now opens
     * the store listing, and rate later only logs the event and closes.
     */
    protected void inspireUsDialog(){
        AlertDialog.Builder rateUsDialog = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.rate_us_dialog_layout, null);
        TextView rateUsMsg=(TextView)dialogView.findViewById(R.id.text_rate_us);
        rateUsMsg.setText(getString(R.string.rating_dialog_message_v3_1, getString(R.string.micromovie_title)) + "\n\n" + getString(R.string.rating_dialog_message_v3_2, getString(R.string.uf_sdk_feedback_and_help)));
        rateUsDialog.setView(dialogView);
        rateUsDialog.setTitle(getResources().getString(R.string.settings_encourage_us_title));
        rateUsDialog.setPositiveButton(getResources().getString(R.string.rate_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"Button Press","InspireUs-sharepage","Rate now",null);

                        boolean isLaunched = true;
                        try {
                            Intent intent;
                            // getApplicationInfo throws when the store package is absent, and that
                            // case is caught like a launch failure; a present but disabled store
                            // gets the web listing instead.
                            if (CompleteAndShareActivity.this.getApplicationContext()
                                    .getPackageManager().getApplicationInfo("com.android.vending", 0).enabled) {
                                String str = "market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie";
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                            } else {
                                Log.d("CompleteAndShare", "Play Store is disabled");
                                String str = "https://play.google.com/store/apps/details?id=com.teltario.microfilm";
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                            }
                            CompleteAndShareActivity.this.startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            isLaunched = false;
                        }
                        // The dialog closes in every case, but the animation runs only when the
                        // listing was opened.
                        dialog.dismiss();
                        if (isLaunched) {
                            ratingAnimation();
                        }
                    }

                }

        );

        rateUsDialog.setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"DropDown Menu","InspireUs-sharepage","Cancel",null);
                dialogInterface.dismiss();
            }
        });

        rateUsDialog.create().show();
    }

    // Start rating animation
    public void ratingAnimation() {
        // The Handler binds to the calling thread's looper, here the main thread; the animation
        // starts 1.7 seconds later.
        Handler aniHandler = new Handler();
        aniHandler.postDelayed(new HudToastAnimation(this), 1700);
    }

    /**
     * Gates each share behind a one-time agreement: until the user taps the agree button every
     * share shows the notice, and afterwards shares go straight to shareIntent. Closing the dialog
     * without agreeing shares nothing and keeps the flag set.
     */
    public void shareNoticeDialog(final String infoName, final String pkgName) {
        mSharePrefs = getSharedPreferences("completeandshare-shareprefs", Context.MODE_PRIVATE);
        boolean shareOK = mSharePrefs.getBoolean("share-ok-completeandshare", true);
        if (shareOK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
            View view = View.inflate(this, R.layout.asus_share_notice, null);
            TextView see_more = (TextView) view.findViewById(R.id.see_more);
            // The link markup only styles the label; taps are handled by the click listener below,
            // which opens the about screen.
            see_more.setText(Html.fromHtml("<a href=>" + getString(R.string.about_see_more) + "</a>"));
            see_more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(getApplicationContext(), AboutActivity.class);
                    startActivity(mIntent);
                }
            });
            view.setPadding(30, 30, 30, 30);
            builder.setTitle(getString(R.string.important));
            builder.setView(view);
            builder.setPositiveButton(R.string.reply_choice_i_agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mSharePrefs.edit().putBoolean("share-ok-completeandshare", false).commit();
                    shareIntent(infoName, pkgName);
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            shareIntent(infoName, pkgName);
        }
    }

    /**
     * Routes by a substring of the package name, in this order: the Facebook app posts through the
     * SDK, Messenger gets the file URI, YouTube starts the upload chain, and any other package
     * gets an explicit ACTION_SEND to the tapped activity.
     */
    public void shareIntent(String infoName, String pkgName) {
        // The content URI is resolved for every target before routing, which may add the file to
        // MediaStore even when the target does not use it.
        File image = new File(mSourceUri.getPath());
        Uri videoUri = getVideoContentUri(this, image);
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"Button Press","Share",infoName,null);
        if (pkgName.contains("facebook.katana")) {
            // The Facebook post takes the file URI string and the thumbnail path directly, not the
            // content URI; only a successful post sends the publish event.
            final Facebook facebook = new Facebook(this, getString(R.string.facebook_app_id));

            String name  = getResources().getString(R.string.micromovie_title);
            String videoURI = mSourceUri.toString();
            String thumbnail = mImagePath;
            String message  =   getString(R.string.share_via_minimovie_tag);

            try {
                facebook.postVideo(name, videoURI, thumbnail, message, null, new VideoPostListener() {

                    @Override
                    public void onPostVideo(String status, String post_id, String data) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"Button Press","Facebook Post","Publish",null);
                    }

                    @Override
                    public void onLoginSuccess(int feature) {
                    }
                    @Override
                    public void onLoginFail(int feature, int status, String data) {
                    }
                });

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (pkgName.contains("facebook.orca")) {
            String shareUri = mSourceUri.toString();
            shareMessenger(shareUri);
        } else if (pkgName.contains("android.youtube")) {
            uploadVideoToYouTube(null);
        } else {
            final Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("video/*");
            i.putExtra(Intent.EXTRA_STREAM, videoUri);

            // Setting the component sends the intent to exactly the activity from the tapped cell,
            // skipping the chooser.
            ComponentName component = new ComponentName(pkgName, infoName);
            i.setComponent(component);

            // Posting defers the launch to a later main-loop pass, after the current click or
            // dialog callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Refreshes the options menu after every share route, including the ones that only start a
        // dialog or service.
        invalidateOptionsMenu();
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.asus_complete_and_share_menu, menu);
        return true;
    }

    /**
     * Handles home by closing the screen and the overflow button by opening the custom popup, then
     * always passes the item on to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        Uri mSourceUri = this.mSourceUri;
        File image = new File(mSourceUri.getPath());
        mSourceUri = getVideoContentUri(this, image);

        switch (action) {
            case android.R.id.home: {
                finish();
            }
            break;
            case R.id.completeandshare_othermenu_button: {
                showPopupMenu(this);
            }
            break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the file URI to Messenger typed as video/mp4, with a small JSON string as metadata and
     * the fixed arguments shown.
     */
    private void shareMessenger(String shareUri) {
        Uri uri = Uri.parse(shareUri);
        String extension = "video/mp4";
        String metaData = "{ \"video\" : \"MiniMovie\" }";

        ShareToMessengerParams shareToMessengerParams =
                ShareToMessengerParams.newBuilder(uri, extension)
                        .setMetaData(metaData)
                        .build();
        // Sharing from an Activity
        MessengerUtils.shareToMessenger(
                this,
                1,
                shareToMessengerParams);
    }

    /**
     * Looks up the absolute path in the external video table by its DATA column. A match gives the
     * external video base URI with the row id appended. With no match, an existing file gets a new
     * row and its URI, and a missing file gives null; any cursor is closed before returning.
     */
    public static Uri getVideoContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[] {filePath}, null);

        Uri mUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            // The id is read as an int and appended as text, so row 42 yields a URI ending in /42.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            mUri = Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                mUri = context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return mUri;
    }

    /**
     * Builds a new popup on each call, first dismissing any that is still showing, and shows it at
     * the top right, 5 px down. Its rows are invite, about and feedback, and each dismisses the
     * popup after acting.
     */
    private void showPopupMenu(final Activity context) {
        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.share_popup);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(
                R.layout.asus_microfilm_share_menulist_view, viewGroup);
        if (mMenuPopupWindow != null && mMenuPopupWindow.isShowing()) {
            mMenuPopupWindow.dismiss();
        }

        mMenuPopupWindow = new PopupWindow(context);
        mMenuPopupWindow.setContentView(layout);
        mMenuPopupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        mMenuPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key input, so the back key closes it instead of reaching
        // the activity.
        mMenuPopupWindow.setFocusable(true);
        mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mMenuPopupWindow.showAtLocation(layout, Gravity.RIGHT | Gravity.TOP, 0, 5);
        mMenuPopupWindow.update();

        mSharePrefs = getSharedPreferences("completeandshare-shareprefs", Context.MODE_PRIVATE);
        mSharePrefsForEdit = getSharedPreferences("edit-shareprefs", Context.MODE_PRIVATE);
        RelativeLayout menu_inviteFriends_button = (RelativeLayout) layout.findViewById(R.id.share_menu_inviteFriends_button);
        // The badge stays visible until an invite action writes the flag false, either here or in
        // startInviteFriends.
        Boolean InviteFriendsFirstEnter = mSharePrefsForEdit.getBoolean("first-enter-inivite-friends", true);
        if (InviteFriendsFirstEnter) {
            ImageView hightlight = (ImageView) menu_inviteFriends_button.findViewById(R.id.share_menu_inviteFriends_button_badge);
            hightlight.setVisibility(View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT >= 21) {//lollipop
            setRippleEffect(menu_inviteFriends_button);
        }

        // Uses the same regional and market test as startInviteFriends, so the row and the promote
        // button choose the same invite route.
        if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(this)) {
            menu_inviteFriends_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"DropDown Menu", "SharePage Select Action", "sharePageMenu Invite FB Friends",null);
                    fbInviteFriends.onClickFacebookInvite("sharePageMenu");
                    mMenuPopupWindow.dismiss();
                    mSharePrefsForEdit.edit().putBoolean("first-enter-inivite-friends", false).commit();
                }
            });
        } else {
            menu_inviteFriends_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"DropDown Menu", "SharePage Select Action", "sharePageMenu Tell a friend",null);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    String content = getString(R.string.tell_friends_content, getResources().getString(R.string.micromovie_title));
                    content = content + getResources().getString(R.string.invite_friends_url);
                    i.putExtra(Intent.EXTRA_TEXT,content);

                    try {
                        startActivity(Intent.createChooser(i,getString(R.string.invite_friends)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    mMenuPopupWindow.dismiss();
                    mSharePrefsForEdit.edit().putBoolean("first-enter-inivite-friends", false).commit();
                }
            });
        }

        LinearLayout menu_about_button = (LinearLayout) layout.findViewById(R.id.share_menu_about_button);
        if (Build.VERSION.SDK_INT >= 21) {//lollipop
            setRippleEffect(menu_about_button);
        }
        menu_about_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"DropDown Menu", "Select Action", "About",null);
                final Intent i = new Intent();
                // Launches the about screen by explicit package and class name.
                i.setClassName("com.teltario.microfilm", "com.teltario.microfilm.about.AboutActivity");
                startActivity(i);
                mMenuPopupWindow.dismiss();
            }
        });

        LinearLayout menu_uservoice_button = (LinearLayout) layout.findViewById(R.id.share_menu_uservoice_button);
        if (Build.VERSION.SDK_INT >= 21) {//lollipop
            setRippleEffect(menu_uservoice_button);
        }
        menu_uservoice_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),"DropDown Menu", "Select Action", "UserFeedback",null);
                // MicroFilmImpl.checkCTANetworkPermission, called with argument 1, decides whether
                // feedback opens at all; the popup closes either way.
                if (MicroFilmImpl.checkCTANetworkPermission(CompleteAndShareActivity.this,1)){
                    final int topicId = getResources().getInteger(R.integer.topic_id);
                    final int forumId = getResources().getInteger(R.integer.forum_id);

                    // Supplies the forum and topic ids from integer resources, and the theme
                    // colour from the manifest meta-data entry primary_color; if the package
                    // lookup fails, it falls back to the start_background colour.
                    NewConfigInterface config = new NewConfigInterface() {
                        @Override
                        public int getTopicID() {
                            return topicId;
                        }

                        @Override
                        public int getForumID() {
                            return forumId;
                        }

                        @Override
                        public int getPrimaryColor() {
                            ApplicationInfo ai;
                            int appColor;
                            try {
                                ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                                Log.i("PackageManager", "primary_color: " + ai.metaData.getInt("primary_color"));
                                appColor = getResources().getColor(ai.metaData.getInt("primary_color"));
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                appColor = getResources().getColor(R.color.start_background);
                            }
                            return appColor;
                        }
                    };
                    // The configuration and the analytics switch are applied before the launch
                    // call that opens the feedback screen.
                    UserVoice.init(config, getApplicationContext());
                    UserVoice.setGAEnable(AsusTracker.isEnable);
                    UserVoice.launchUserVoice(context);
                }
                mMenuPopupWindow.dismiss();
            }
        });
    }

    /**
     * Both overloads apply the same ripple selector; callers use them only on API 21 and later.
     */
    public void setRippleEffect(LinearLayout ly) {
        ly.setBackground(getResources().getDrawable(
                R.drawable.popupmenu_item_ripple_selector));
    }

    public void setRippleEffect(RelativeLayout ly) {
        ly.setBackground(getResources().getDrawable(
                R.drawable.popupmenu_item_ripple_selector));
    }

    /**
     * Clearing mCompleteShow before saving keeps onDestroy from recycling the shared bitmap and
     * deleting the thumbnail when the activity is torn down for recreation; SettingLayout sets it
     * true again on the next focus gain.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCompleteShow = false;
        outState.putString("mImagePath", mImagePath);
        outState.putBoolean("mCompleteShow", mCompleteShow);
    }

    /**
     * Frees the application's shared bitmap and deletes the thumbnail file, but only while
     * mCompleteShow is true; a null path skips the deletion.
     */
    protected void onDestroy() {
        super.onDestroy();
        // The field is also set to null after recycling, so a later SettingLayout falls back to
        // the file or a blank bitmap instead of drawing a recycled one.
        if (((MicroFilmImpl) getApplication()).mCompleteBitmap != null && mCompleteShow == true) {
            ((MicroFilmImpl) getApplication()).mCompleteBitmap.recycle();
            ((MicroFilmImpl) getApplication()).mCompleteBitmap = null;
        }

        if (mImagePath != null && mCompleteShow == true) {
            File mFile = new File(mImagePath);
            if (mFile.exists()) {
                mFile.delete();
            }
        }
    }

    /**
     * Each call walks the whole chain: network, contacts permission on API 23 and later, Play
     * services, credential, then account. A step that needs the user starts a dialog or activity
     * and returns, and its result re-enters this method through onActivityResult. UploadService
     * starts only when every step passes.
     */
    private void uploadVideoToYouTube(String videoTitle)
    {
        try
        {
            Log.d("CompleteAndShare","uploadVideoToYouTube()");
            if (!ContentManagerUtils.isConnected(mActivity)) {
                Toast.makeText(mActivity,R.string.youtube_video_no_network_connection, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When contacts permission is missing it is requested and this call stops; a
                    // later call to this method tries the upload again.
                    if(!PermissionCheck.ShowAllRequestPermissions(this)){
                        if(!PermissionCheck.HasContactPermission(this)){
                            Log.e("CompleteAndShare","contacts permission is deny");
                            PermissionCheck.ShowContactRequestPermissions(this);
                            return;
                        }else{
                            Log.d("CompleteAndShare","contacts permission is allow");
                        }
                    }
                }
                if(checkGooglePlayServicesAvailable())
                {
                    // A new credential is built on every call, with the YouTube scopes and
                    // exponential back-off for retried requests.
                    mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(YouTubeConstants.SCOPES));
                    mCredential.setBackOff(new ExponentialBackOff());

                    // Reloading from preferences here is why the result branches save the account
                    // before calling this method again.
                    loadAccount();
                    mCredential.setSelectedAccountName(mChosenAccountName);

                    // A null name means no account is stored yet; the picker's result comes back
                    // through REQUEST_ACCOUNT_PICKER and calls this method again.
                    if(mCredential.getSelectedAccountName() == null) {
                        Log.e("CompleteAndShare","credential.getSelectedAccountName() is null, return");
                        chooseAccount();
                    } else {
                        File image = new File(mSourceUri.getPath());
                        Uri iUri = getVideoContentUri(this, image);

                        Intent upload = new Intent(this, UploadService.class);
                        upload.setData(iUri);
                        upload.putExtra("accountName", mChosenAccountName);
                        // Every caller shown passes null, so the title is the fixed prefix
                        // followed by the current date and time in the default locale format.
                        String title = "MiniMovie - " + DateFormat.getDateTimeInstance().format(new Date());
                        upload.putExtra("upload_title_key",
                                videoTitle == null || videoTitle.isEmpty() ? title : videoTitle);
                        upload.putExtra("upload_mode_key", mMode);
                        upload.putExtra("upload_theme_en_key", mThemeEn);
                        startService(upload);
                    }
                }
            }
        }
        catch(Exception e) {
            // Any exception in the chain is only logged, so a failed upload start shows the user
            // no message.
            e.printStackTrace();
        }
    }

    /**
     * Returns false only for user-recoverable codes, after scheduling the repair dialog; success
     * and non-recoverable codes both return true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    /**
     * Called after Play services were repaired; starts the upload again when mCredential is not
     * built yet.
     */
    private void haveGooglePlayServices() {
        // With a credential but no account it opens the picker; when both are present it does
        // nothing, so the upload waits for the next share tap.
        if (mCredential == null) {
            uploadVideoToYouTube(null);
            return;
        }
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    /**
     * Posted to the UI thread and skipped when the activity is finishing or destroyed; the dialog
     * reports back through REQUEST_GOOGLE_PLAY_SERVICES.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed())
                    return;
                try
                {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, CompleteAndShareActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
                    dialog.show();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Receives auth requests over local broadcasts while the activity is resumed and starts the
     * carried intent so the user can grant access; the result returns as REQUEST_AUTHORIZATION.
     */
    private class RequestAuthBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.google.example.yt.RequestAuth")) {
                Log.d("CompleteAndShare","Request auth received - executing the intent");
                // The intent to run travels as a parcelable extra whose key is the action name
                // followed by .param.
                Intent toRun = (Intent) intent.getParcelableExtra("com.google.example.yt.RequestAuth.param");
                startActivityForResult(toRun, REQUEST_AUTHORIZATION);
            }
        }
    }
}
