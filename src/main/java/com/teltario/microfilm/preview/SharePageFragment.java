/*
 * Shows the share page over the GL preview: a horizontal row of share targets, save-to-gallery and
 * save-draft icons, and a description field. When a target is tapped, the fragment either shares
 * the already saved video (mSourceUri set) or asks the host activity to render it first through
 * saveMicroMovie. In the second case mSaveVideoCallback resumes the pending share using the target
 * kept in mShareInfoName and mSharePkgName. A one-time notice dialog guards third-party sharing,
 * and a data-saver notice can interrupt Facebook and YouTube shares on metered, restricted
 * networks. YouTube upload passes through connectivity, contacts permission, Google Play services
 * and account choice before starting UploadService, with results returning through
 * onActivityResult request codes 20, 21 and 22.
 */
package com.teltario.microfilm.preview;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.lite.facebook.Facebook;
import com.teltario.lite.facebook.Listener.VideoPostListener;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.about.AboutActivity;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.youtube.data.YouTubeConstants;
import com.teltario.microfilm.youtube.upload.UploadService;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Relies on the parent for mPreview, mFragView, mEnterAnimation and the onSetupContentView hook.
 * The code casts the host activity to PreviewContext and to MicroMovieActivity, so the host must
 * implement both.
 */
public class SharePageFragment extends GLPreviewFragment {
    private View mGalleryView;
    private View mMyworkView;
    private BackEventEditText mDescriptionView;
    private RecyclerView mShareAppListView;
    /**
     * True only while the share notice dialog is open; onConfigurationChanged writes it to the
     * "showNotice" preference so the recreated fragment can reopen the dialog.
     */
    private boolean mShowingNotice = false;
    /**
     * Stays null until the video has been rendered and saved; most actions branch on it to choose
     * between saving first and sharing directly.
     */
    private Uri mSourceUri;
    private String mDescription;
    private String mThemeEn;
    private int mMode;
    private AlertDialog mNoticeDialog;
    private AlertDialog mDataSaverNoticeDialog;
    /**
     * Save path with the external storage root and its slash stripped, used only in the "save to"
     * toast; for a root of /sdcard and a save path of /sdcard/Movies/Film the toast shows
     * Movies/Film.
     */
    public static String mDirectory =
            MicroFilmImpl.mSavePath.replace(Environment.getExternalStorageDirectory().toString() + "/", "");
    private SharedPreferences mSharePrefs;
    /**
     * Static so it outlives fragment recreation; non-empty means the description was edited but no
     * draft save has happened since, and a successful draft save resets it to "".
     */
    static String sEditingString = "";
    /**
     * Target activity class name and package of the share waiting for the video to be saved; the
     * pairs "share-via"/"share-via" and "local_gallery"/"local_gallery" act as sentinels read by
     * mSaveVideoCallback.
     */
    private String mShareInfoName = "";
    private String mSharePkgName = "";
    private Boolean mIsFromShare;
    private String mChosenAccountName;
    /**
     * Created in onResume on first use and registered only while the fragment is resumed.
     */
    private RequestAuthBroadcastReceiver mRequestAuthBroadcastReceiver;
    /**
     * Created lazily in four places, always with the YouTube scopes and an exponential back-off,
     * before any account name is set on it.
     */
    private GoogleAccountCredential mCredential = null;
    /**
     * Remembers the last tapped target so startSecondRequestShareAction can repeat it after the
     * contacts permission prompt.
     */
    public int mShareActionIndex;
    /**
     * Set only by uploadVideoToYouTube when it has to ask for contacts; nothing shown here clears
     * it.
     */
    private boolean isSecondRequestContactPermission;    // Request for READ_CONTACTS

    /**
     * Order of these package names sets the icon order for most builds; shareAction treats the
     * last adapter position as the system chooser, so "share-via" is kept at the end.
     */
    public static final String[] APPS = {
        "com.google.android.youtube",
        "com.facebook.katana",
        "com.whatsapp",
        "jp.naver.line.android",
        "com.instagram.android",
        "com.facebook.orca",
        "com.google.android.apps.plus",
        "share-via",
    };

    /**
     * Used instead of APPS when GeoInfo reports a CN or CTA build; the same last-entry rule for
     * "share-via" applies.
     */
    public static final String[] APPS_CN = {
        "com.tencent.mm",
        "com.tencent.mobileqq",
        "com.baidu.netdisk",
        "share-via",
    };

    /**
     * Created on the thread that builds the fragment, so handleMessage runs there; what 100 means
     * is a delayed request to re-layout the preview.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    if (mPreview != null) {
                        mPreview.requestLayout();
                    }
                    break;
            }
        }

    };

    /**
     * Packs the arguments that onCreate reads back; passing null or "" as sourceUri leaves
     * mSourceUri null, meaning the video is not saved yet.
     */
    public static SharePageFragment newInstance(String sourceUri, String themeEn,
            int mode, String description, boolean enterAnimation) {
        SharePageFragment frag = new SharePageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("source_uri", sourceUri);
        bundle.putString("theme_en", themeEn);
        bundle.putInt("theme_mode", mode);
        bundle.putString("description", description);
        bundle.putBoolean("enter_animation", enterAnimation);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String sourceUri = getArguments().getString("source_uri");
            // A null or empty uri string is skipped so mSourceUri keeps its null "not saved" state
            // instead of becoming an empty Uri.
            if (sourceUri != null && !sourceUri.isEmpty()) {
                mSourceUri = Uri.parse(getArguments().getString("source_uri"));
            }
            mThemeEn = getArguments().getString("theme_en");
            mMode = getArguments().getInt("theme_mode");
            mDescription = getArguments().getString("description");
            mEnterAnimation = getArguments().getBoolean("enter_animation");
        }

        // After recreation the account name comes from the saved state; on a fresh start it is
        // read from the "accountName" default preference written by saveAccount.
        if (savedInstanceState != null) {
            mChosenAccountName = savedInstanceState.getString("accountName");
        } else {
            loadAccount();
        }

        // Runs after the arguments are read so a notice dialog that was open before a
        // configuration change can be restored.
        checkIfShowNotice();
    }

    /**
     * Reads the notice state that onConfigurationChanged stored and reopens at most one dialog.
     * The share notice wins, but only if a target was stored and the user has not yet agreed.
     * Otherwise the data-saver notice reopens only if the network is still metered with background
     * data restricted.
     */
    private void checkIfShowNotice() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showNotice = sp.getBoolean("showNotice", false);
        mShareInfoName = sp.getString("shareInfoName", "");
        mSharePkgName = sp.getString("sharePkgName", "");
        boolean showDataSaverNotice = sp.getBoolean("showDataSaverNotice", false);

        if (showNotice && !mShareInfoName.isEmpty() && !mSharePkgName.isEmpty()) {
            if (checkIfShowNoticeDialog()) {
                // The restored dialog is not the chooser path, so the flag is cleared before the
                // dialog reuses the stored target.
                mIsFromShare = false;
                showNoticeDialog(mShareInfoName, mSharePkgName);
            }
        } else if (showDataSaverNotice) {
            if (checkIfShowDataSaverNoticeDialog()) {
                showDataSaverNoticeDialog();
            }
        }
    }

    /**
     * The "share-ok-completeandshare" flag defaults to true and becomes false once the user taps
     * agree in showNoticeDialog. This method also assigns mSharePrefs, which that agree button
     * writes through. With no attached activity it returns false and leaves mSharePrefs unchanged.
     */
    private boolean checkIfShowNoticeDialog() {
        boolean needShowNoticeDialog = false;
        Activity activity = getActivity();
        if (activity != null) {
            mSharePrefs = activity.getSharedPreferences("completeandshare-shareprefs",
                    Activity.MODE_PRIVATE);
            needShowNoticeDialog = mSharePrefs.getBoolean("share-ok-completeandshare", true);
        }
        return needShowNoticeDialog;
    }

    /**
     * Returns true only on API 24 or later when the active network is metered and the system
     * reports background restriction as enabled for this app; older releases and detached
     * fragments always get false.
     */
    private boolean checkIfShowDataSaverNoticeDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Activity activity = getActivity();
            if (activity != null) {
                ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (connMgr.isActiveNetworkMetered()
                        && connMgr.getRestrictBackgroundStatus()
                        == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears all four notice keys so a later share page does not reopen a stale dialog; called
     * from the done menu item.
     */
    static void resetShowNoticePrefs(Context cxt) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cxt);
        sp.edit()
                .putBoolean("showNotice", false)
                .putBoolean("showDataSaverNotice", false)
                .putString("shareInfoName", "")
                .putString("sharePkgName", "")
                .apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view through onSetupContentView; setupShareIcons must follow
        // because it looks up children of mFragView.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupShareIcons();
        return view;
    }

    @Override
    protected View onSetupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Ratio codes 1 and 6 select the 1_2 multi-window layout, 2 selects the 1_4 layout, and
        // every other value, including full screen, uses the normal layout.
        int ratio = MultiWindowUtils.calculateMultiWindowRatio(getActivity());
        switch (ratio) {
            case 1:
            case 6:
                view = inflater.inflate(R.layout.fragment_share_page_multiwindow_1_2, container, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.fragment_share_page_multiwindow_1_4, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.fragment_share_page, container, false);
                break;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The options menu is enabled only when an action bar exists, so without one the done item
        // is never offered.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
            actionBar.setTitle(getText(R.string.share));
        }
        // Mode 1002 reports a slideshow page view; 1001 and any other mode report the theme page.
        if (mMode == 1001) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Theme-SharePage");
        } else if (mMode == 1002) {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Slideshow-SharePage");
        } else {
            AsusTracker.sendView(MicroFilmImpl.getAppContext(), "/Theme-SharePage");
        }
        mSharePrefs = getActivity().getSharedPreferences("completeandshare-shareprefs",
                Activity.MODE_PRIVATE);
        // The tips dialog appears once per install outside CN builds; the flag is cleared when the
        // dialog is dismissed and also by onConfigurationChanged, so a rotation does not bring it
        // back.
        boolean firstEnter = mSharePrefs.getBoolean("first-enter-completeandshare", true);
        if (firstEnter && !GeoInfo.isCNSku()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MicroFilmDialog);
            builder.setTitle(R.string.tips);
            builder.setMessage(getResources().getString(R.string.tips_sharing));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mSharePrefs.edit().putBoolean("first-enter-completeandshare", false).commit();
                }
            });
            builder.show();
        }

        if (mRequestAuthBroadcastReceiver == null) {
            mRequestAuthBroadcastReceiver = new RequestAuthBroadcastReceiver();
        }
        // This action string must match the one the upload side broadcasts and the one checked in
        // RequestAuthBroadcastReceiver.onReceive.
        IntentFilter filter = new IntentFilter("com.google.example.yt.RequestAuth");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRequestAuthBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so auth requests are only acted on while the
        // page is in front.
        if (mRequestAuthBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRequestAuthBroadcastReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logged at error level for every result so the request code shows up in logs.
        Log.e("SharePageFragment", "onActivityResult(), requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception in the handlers below is printed and swallowed so a failed resume step
        // cannot crash the activity.
        try {
            switch(requestCode) {
                // Result of the account chooser started by chooseAccount: the chosen name is
                // stored on the credential and in preferences, then the upload is retried from the
                // start.
                case 20:
                    if (resultCode == Activity.RESULT_OK && data != null
                            && data.getExtras() != null) {
                        String accoutName = data.getExtras().getString(
                                AccountManager.KEY_ACCOUNT_NAME);
                        if (accoutName != null) {
                            mChosenAccountName = accoutName;
                            if (mCredential == null) {
                                mCredential = GoogleAccountCredential.usingOAuth2(
                                        getActivity(), Arrays.asList(YouTubeConstants.SCOPES));
                                mCredential.setBackOff(new ExponentialBackOff());
                            }
                            mCredential.setSelectedAccountName(accoutName);
                            saveAccount();
                            uploadVideoToYouTube();
                        }
                    }
                    break;
                // Result of the authorization intent launched by RequestAuthBroadcastReceiver; on
                // success the same store-and-retry steps as code 20 run.
                case 21:
                    if (resultCode == Activity.RESULT_OK) {
                        if (resultCode == Activity.RESULT_OK && data != null
                                && data.getExtras() != null) {
                            String accoutName = data.getExtras().getString(
                                    AccountManager.KEY_ACCOUNT_NAME);
                            if (accoutName != null) {
                                mChosenAccountName = accoutName;
                                if (mCredential == null) {
                                    mCredential = GoogleAccountCredential.usingOAuth2(
                                            getActivity(), Arrays.asList(YouTubeConstants.SCOPES));
                                    mCredential.setBackOff(new ExponentialBackOff());
                                }
                                mCredential.setSelectedAccountName(accoutName);
                                saveAccount();
                                uploadVideoToYouTube();
                            }
                        }
                    }
                    break;
                // Result of the Google Play services error dialog: on OK the flow moves on to the
                // account check, otherwise the availability check runs again and may reshow the
                // dialog.
                case 22:
                    if (resultCode == Activity.RESULT_OK) {
                        haveGooglePlayServices();
                    } else {
                        checkGooglePlayServicesAvailable();
                    }
                    break;

                // Only reports the contacts permission outcome, as a log line or a denial toast;
                // the share itself is replayed by startSecondRequestShareAction, not here.
                case 52314:
                    Log.d("SharePageFragment", "request from contacts permission check");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            Log.d("SharePageFragment", "contacts is PERMISSION_GRANTED");

                        } else if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            Log.d("SharePageFragment", "contacts is not PERMISSION_GRANTED");
                            String msg = getActivity().getString(R.string.permission_contacts_deny_toast,
                                    getActivity().getString(R.string.contacts));
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the host update the theme name reported to UploadService in the upload extras.
     */
    void setThemeEn(String themeEn) {
        mThemeEn = themeEn;
    }

    /**
     * Null or empty input is ignored, so an already saved uri is never cleared through this
     * setter.
     */
    void setSourceUri(String sourceUri) {
        if (sourceUri != null && !sourceUri.isEmpty()) {
            mSourceUri = Uri.parse(sourceUri);
        }
    }

    /**
     * Enables the draft icon only when the draft hashes differ, so it stays disabled when in ==
     * out. Unsaved description text in sEditingString forces the icon on and puts the text back
     * into the field. For example, equal hashes with sEditingString "trip" still end with the icon
     * enabled and "trip" shown. It needs mMyworkView and mDescriptionView, so it runs at the end
     * of setupShareIcons.
     */
    void resetMyWorkState() {
        PreviewContext previewContext = ((PreviewContext) getActivity());
        if (previewContext.mInDraftSha1.equals(previewContext.mOutDraftSha1)) {
            mMyworkView.setEnabled(false);
        } else {
            mMyworkView.setEnabled(true);
        }
        if (!sEditingString.isEmpty()) {
            // It means we change the description but we do not call saveMyWork yet
            mDescriptionView.setText(sEditingString);
            mMyworkView.setEnabled(true);
        }
    }

    private void setupShareIcons() {
        String[] APPS_ICON;

        // CN and CTA builds get the shorter target list.
        if (GeoInfo.isCNSku() || GeoInfo.isCTA()) {
            APPS_ICON = APPS_CN;
        } else {
            APPS_ICON = APPS;
        }
        // Set up drawables in RecyclerView
        mShareAppListView = (RecyclerView) mFragView.findViewById(R.id.share_app_list);
        final ShareAppAdapter shareAppAdapter =
                new ShareAppAdapter(getActivity(), mShareAppListView, APPS_ICON);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mShareAppListView.setLayoutManager(linearLayoutManager);
        mShareAppListView.setAdapter(shareAppAdapter);

        // Reset on every view creation so a stale index cannot be replayed by
        // startSecondRequestShareAction.
        mShareActionIndex = 0;

        // Respond click action
        shareAppAdapter.setOnItemClickListener(new ShareAppAdapter.OnRecyclerViewItemClickListener(){
            @Override
            public void onItemClick(View view, int index) {
                // Stored before dispatching so a share interrupted by the contacts permission
                // request can be repeated with the same index.
                mShareActionIndex = index;

                shareAction(index);
            }
        });

        // Figure out 'Gallery Icon' and 'My Work Icon'
        mGalleryView = mFragView.findViewById(R.id.save_gallery_icon);
        mMyworkView = mFragView.findViewById(R.id.save_mywork_icon);

        // Set onClickListener to Gallery & MyWork Icons
        mGalleryView.setOnClickListener(mOnClickListener);
        mMyworkView.setOnClickListener(mOnClickListener);

        mDescriptionView = (BackEventEditText) mFragView.findViewById(R.id.description_edit);
        // The initial text is set before the watcher is attached, so the description passed in
        // does not mark the draft as changed.
        if (mDescription != null && !mDescription.isEmpty()) {
            mDescriptionView.setText(mDescription);
        }

        // Set up listener to decide whether to enable 'MyWork'
        mDescriptionView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
                mMyworkView.setEnabled(true);
                sEditingString = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // Fires when the keyboard is closed with the back key, which changes the space available
        // to the preview.
        mDescriptionView.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(BackEventEditText ctrl, String text) {
                Log.d("SharePageFragment","onImeBack");
                if (mPreview != null) {
                    // 1. Drop a pending re-layout request to avoid over react
                    mHandler.removeMessages(100);
                    // 2. Re-layout the preview shortly after the keyboard is dismissed
                    mHandler.sendEmptyMessageDelayed(100, 300);
                }
            }
        });

        // Runs last because it needs mMyworkView and mDescriptionView, which are set above.
        resetMyWorkState();
    }

    /**
     * Writes the notice state to default preferences so checkIfShowNotice can restore it in the
     * next onCreate, marks the tips dialog as seen, and closes any open notice. The preferences
     * are written before the dismissals because dismissing the share notice sets mShowingNotice
     * back to false.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mSharePrefs = getActivity().getSharedPreferences("completeandshare-shareprefs", Activity.MODE_PRIVATE);
        mSharePrefs.edit().putBoolean("first-enter-completeandshare", false).commit();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.edit().putBoolean("showNotice", mShowingNotice)
                .putString("shareInfoName", mShareInfoName)
                .putString("sharePkgName", mSharePkgName)
                .apply();
        if (mNoticeDialog != null && mNoticeDialog.isShowing()) {
            mNoticeDialog.dismiss();
        }
        if (mDataSaverNoticeDialog != null && mDataSaverNoticeDialog.isShowing()) {
            mDataSaverNoticeDialog.dismiss();
        }
    }

    /**
     * The last adapter position is the system chooser: it shares at once when the video exists, or
     * saves first with the "share-via" sentinel. Any other position uses the tapped ResolveInfo.
     * That target gets the one-time notice if the user has not agreed yet, otherwise a
     * save-then-share or a direct share. With eight items, index 7 is the chooser and 0 to 6 are
     * direct targets.
     */
    private void shareAction(int index) {
        final ShareAppAdapter shareAppAdapter = (ShareAppAdapter)mShareAppListView.getAdapter();
        int count = shareAppAdapter.getItemCount();

        if (index == count - 1) {
            mIsFromShare = true;
            if (mSourceUri == null) {
                saveMicroMovie("share-via", "share-via");
            } else {
                startShareViaIntent();
            }
        } else {
            mIsFromShare = false;
            // The activity class name and package of the resolved target become the explicit
            // component for the share, or the sentinel pair stored for after saving.
            final ResolveInfo shareIconInfo = shareAppAdapter.getItem(index);
            boolean needShowNoticeDialog = checkIfShowNoticeDialog();
            if (needShowNoticeDialog) {
                showNoticeDialog(shareIconInfo.activityInfo.name, shareIconInfo.activityInfo.packageName);
            } else {
                if (mSourceUri == null) {
                    saveMicroMovie(shareIconInfo.activityInfo.name, shareIconInfo.activityInfo.packageName);
                } else {
                    shareIntent(shareIconInfo.activityInfo.name, shareIconInfo.activityInfo.packageName);
                }
            }
        }
    }

    /**
     * Draft clicks never depend on mSourceUri; gallery clicks save only when the video is not
     * saved yet.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mGalleryView) {
                // Unsaved video is rendered with the "local_gallery" sentinel, which
                // mSaveVideoCallback treats as save only; an existing video just repeats the
                // save-location toast.
                if (mSourceUri == null) {
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press",
                            "SharePage", "Save my video", null);
                    saveMicroMovie("local_gallery", "local_gallery");
                } else {
                    String displayPath = getString(R.string.save_to) + " \"" + mDirectory + "\"";
                    Toast.makeText(getActivity(), displayPath, Toast.LENGTH_SHORT).show();
                }
            } else if (v == mMyworkView) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press",
                        "SharePage", "Save my draft", null);
                // saveMywork(true) returns a status where any value from 0 up counts as success;
                // the hashes are then synced so resetMyWorkState sees no change and the pending
                // edit is cleared.
                int stat = ((PreviewContext) getActivity()).saveMywork(true);
                if (stat > -1) {
                    mMyworkView.setEnabled(false);
                    // update the state
                    PreviewContext previewContext = (PreviewContext) getActivity();
                    previewContext.mInDraftSha1 = previewContext.mOutDraftSha1;
                    sEditingString = "";
                }
            }
        }
    };

    /**
     * Called by the host after saveActionClicked finishes. It adopts the saved uri, theme and mode
     * and confirms the location with a toast. If the draft was already saved (icon disabled),
     * saveMywork(false) runs again so the draft refers to the new video. The share stored by
     * saveMicroMovie then resumes, unless the gallery sentinel was used.
     */
    SaveVideoCallback mSaveVideoCallback = new SaveVideoCallback() {
        @Override
        public void onSaved(Uri sourceUri, String themeEn, int mode) {
            mSourceUri = sourceUri;
            mThemeEn = themeEn;
            mMode = mode;
            // A null uri skips the toast and draft update, but the stored share is still
            // dispatched below.
            if (mSourceUri != null) {
                String displayPath = getString(R.string.save_to) + " \"" + mDirectory + "\"";
                Toast.makeText(getActivity(), displayPath, Toast.LENGTH_SHORT).show();

                if (!mMyworkView.isEnabled()) {
                    // we already update the mywork finally, we need to update video name
                    Log.i("SharePageFragment", "already save mywork, we need to update the video uri in DB");
                    ((PreviewContext) getActivity()).saveMywork(false);
                }
            }

            // "share-via" opens the system chooser, "local_gallery" stops after saving, and any
            // other pair is an explicit target handed to shareIntent.
            if (mShareInfoName != null && mSharePkgName != null) {
                if (mShareInfoName.equals("share-via") && mSharePkgName.equals("share-via")) {
                    startShareViaIntent();
                } else {
                    if (mShareInfoName.equals("local_gallery") && mSharePkgName.equals("local_gallery")) {
                        // DO NOT anything;
                    } else {
                        shareIntent(mShareInfoName, mSharePkgName);
                    }
                }
            }
        }
    };

    /**
     * Needs a non-null mSourceUri; the file path is turned into a MediaStore content uri and
     * offered to any app that accepts ACTION_SEND with a video type. A missing chooser activity is
     * logged instead of thrown.
     */
    public void startShareViaIntent() {
        Uri mSourceUri = this.mSourceUri;
        File videoPathFile = new File(this.mSourceUri.getPath());
        Uri videoUri = getVideoContentUri(getActivity(), videoPathFile);
        Intent videoShareIntent = new Intent();
        videoShareIntent.setAction(Intent.ACTION_SEND);
        videoShareIntent.setType("video/*");
        videoShareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        Intent shareIntent = Intent.createChooser(videoShareIntent, getString(R.string.share));
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static Uri getVideoContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DATA + "=? ",
                new String[] { filePath }, null);
        Uri mUri = null;
        if (cursor != null && cursor.moveToFirst()) {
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
     * Records the target first so a configuration change while the dialog is open can persist and
     * restore it. Agreeing saves or shares and turns the one-time flag off through mSharePrefs,
     * which checkIfShowNoticeDialog or onResume must have assigned. Closing the dialog any other
     * way leaves the flag on, so the notice comes back next time.
     */
    private void showNoticeDialog(final String infoName, final String pkgName) {
        mShowingNotice = true;
        mShareInfoName = infoName;
        mSharePkgName = pkgName;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MicroFilmDialog);
        View view = View.inflate(getActivity(), R.layout.asus_share_notice, null);
        TextView see_more = (TextView) view.findViewById(R.id.see_more);
        // The empty href only styles the text as a link; the click listener below does the
        // navigation to AboutActivity.
        see_more.setText(Html.fromHtml("<a href=>" + getString(R.string.about_see_more) + "</a>"));

        see_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setClass(getActivity().getApplicationContext(), AboutActivity.class);
                startActivity(mIntent);
            }
        });

        // Raw pixel padding, not scaled by screen density.
        view.setPadding(30, 30, 30, 30);
        builder.setTitle(getString(R.string.important));
        builder.setView(view);
        builder.setPositiveButton(R.string.reply_choice_i_agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mSourceUri == null) {
                    saveMicroMovie(infoName, pkgName);
                } else {
                    shareIntent(infoName, pkgName);
                }
                // commit writes synchronously, so the flag is stored before the dialog closes.
                mSharePrefs.edit().putBoolean("share-ok-completeandshare", false).commit();
                dialog.dismiss();
            }
        });
        mNoticeDialog = builder.create();
        mNoticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               // Runs on every dismissal, agreed or not, including the one forced by
               // onConfigurationChanged.
               mShowingNotice = false;
            }
        });
        mNoticeDialog.show();
    }

    /**
     * Sets the "showDataSaverNotice" preference synchronously so checkIfShowNotice can reopen the
     * dialog after recreation; both buttons clear it. The dialog cannot be cancelled, so the user
     * must pick a button, and neither button resumes the interrupted share.
     */
    private void showDataSaverNoticeDialog() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.edit().putBoolean("showDataSaverNotice", true).commit();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MicroFilmDialog);
        builder.setCancelable(false);
        builder.setTitle(R.string.notice_data_saver_title);
        builder.setMessage(Html.fromHtml(getString(R.string.notice_data_saver_content)));
        builder.setPositiveButton(R.string.notice_data_saver_go_setting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press",
                                "Data Saver", "Go to setting", null);
                        sp.edit().putBoolean("showDataSaverNotice", false).commit();
                        startDataSaverSettingActivity();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press",
                                "Data Saver", "Cancel", null);
                        sp.edit().putBoolean("showDataSaverNotice", false).commit();
                    }
                });
        mDataSaverNoticeDialog = builder.create();
        mDataSaverNoticeDialog.show();
    }

    /**
     * Opens the system's per-app background data screen for this package; devices without that
     * screen only log the ActivityNotFoundException.
     */
    private void startDataSaverSettingActivity() {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
        intent.setData(Uri.parse("package:com.teltario.microfilm"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-null mSourceUri. Targets are matched by package substring: "facebook.katana"
     * posts through the Facebook helper with the description text, and "facebook.orca" goes to
     * Messenger only when a content uri was found. "android.youtube" starts the upload flow, and
     * every other package gets an explicit ACTION_SEND to the given component.
     */
    public void shareIntent(String infoName, String pkgName) {
        File videoPathFile = new File(mSourceUri.getPath());
        Uri videoUri = getVideoContentUri(getActivity(), videoPathFile);
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Share", infoName, null);
        if (pkgName.contains("facebook.katana")) {
            Facebook facebook = new Facebook(getActivity(), getString(R.string.facebook_app_id));
            String appName = getResources().getString(R.string.micromovie_title);
            String mVideoPath = mSourceUri.toString();
            String mThumbnail = null;
            String mMessage = getString(R.string.share_via_minimovie_tag);
            String mDescription = getDescription();
            try {
                // Only a successful post is reported to the analytics tracker; login callbacks are
                // left empty.
                facebook.postVideo(appName, mVideoPath, mThumbnail, mMessage, mDescription, new VideoPostListener() {
                    @Override
                    public void onLoginSuccess(int permissionType) {
                    }

                    @Override
                    public void onLoginFail(int permissionType, int postBarType, String errorType) {
                    }

                    @Override
                    public void onPostVideo(String Message, String Description, String mVideoUrl) {
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Facebook Post", "Publish", null);
                    }
                });
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (pkgName.contains("facebook.orca")) {
            if (videoUri != null) {
                shareMessenger(videoUri.toString());
            }
        } else if (pkgName.contains("android.youtube")) {
            uploadVideoToYouTube();
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, videoUri);
            ComponentName comp = new ComponentName(pkgName, infoName);
            intent.setComponent(comp);
            // Starting the activity is posted to the main looper, so it runs after the current
            // click or dialog callback returns; any failure to launch is printed and swallowed.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Does nothing once the video exists. Facebook and YouTube targets on a metered, restricted
     * network get the data-saver notice instead of a save. Any other case stores the target, then
     * asks MicroMovieActivity to render, with mSaveVideoCallback resuming the share.
     */
    private void saveMicroMovie(String infoName, String pkgName) {
        if (mSourceUri == null) {
            if (checkIfShowDataSaverNoticeDialog() && (pkgName.contains("facebook.katana")
                    || pkgName.contains("android.youtube"))) {
                showDataSaverNoticeDialog();
            } else {
                mShareInfoName = infoName;
                mSharePkgName = pkgName;
                ((MicroMovieActivity) getActivity()).saveActionClicked(mSaveVideoCallback);
            }
        }
    }

    /**
     * Sends the content uri as an mp4 with a small JSON metadata string; the 1 passed to
     * shareToMessenger is the request code given to the Messenger library.
     */
    private void shareMessenger(String uri) {
        Uri mMediaUri = Uri.parse(uri);
        String mMimeType = "video/mp4";
        String mMetaData = "{ \"video\" : \"MiniMovie\" }";
        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(mMediaUri, mMimeType)
                .setMetaData(mMetaData).build();
        MessengerUtils.shareToMessenger(getActivity(), 1, shareToMessengerParams);
    }

    /**
     * Current description text, used as the Facebook post description and, when not empty, the
     * YouTube upload title.
     */
    String getDescription() {
        return mDescriptionView.getText().toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_page_menu, menu);
    }

    /**
     * Done clears the stored notice state, then asks to confirm exit only when the video is
     * unsaved and the draft icon shows unsaved changes. Any other case exits directly. Every item
     * id returns true, so all menu selections are treated as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share_done:
                resetShowNoticePrefs(getActivity());
                if (mSourceUri == null && mMyworkView.isEnabled()) {
                    ((PreviewContext) getActivity()).showConfirmExitDialog(true);
                } else {
                    ((PreviewContext) getActivity()).exitMicroMovieActivity();
                }
                break;
        }
        return true;
    }

    /**
     * Implemented by mSaveVideoCallback and passed to MicroMovieActivity.saveActionClicked, which
     * reports the saved uri, theme and mode back.
     */
    public interface SaveVideoCallback {
        public void onSaved(Uri sourceUri, String themeEn, int mode);
    }

    /**
     * True when the video has been saved or the draft is already up to date (draft icon disabled).
     */
    public boolean isNeedToUpdateMyWork() {
        return (mSourceUri != null || !mMyworkView.isEnabled());
    }

    /**
     * Reads the "accountName" default preference written by saveAccount; null when no account has
     * been chosen.
     */
    private void loadAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mChosenAccountName = sp.getString("accountName", null);
    }

    /**
     * mCredential must already exist because callers create it first. The chooser result arrives
     * as request code 20, and launching is skipped while the activity is finishing or destroyed.
     */
    private void chooseAccount() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            startActivityForResult(mCredential.newChooseAccountIntent(), 20);
        }
    }

    /**
     * apply writes in the background, but loadAccount reads through the same preferences object,
     * so the new name is visible at once.
     */
    private void saveAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.edit().putString("accountName", mChosenAccountName).apply();
    }

    /**
     * Repeats the last tapped share only after uploadVideoToYouTube asked for contacts, the
     * permission is now granted, and the caller is not recreating the activity.
     */
    public void startSecondRequestShareAction(boolean isRecreate) {
        if (isSecondRequestContactPermission) {
            Activity activity = getActivity();
            if (PermissionCheck.HasContactPermission(activity) && !isRecreate) {
                shareAction(mShareActionIndex);
            }
        }
    }

    /**
     * Upload steps in order: network, contacts permission on API 23 and later, Google Play
     * services, account, then the UploadService start. Any step that stops the flow either shows
     * UI or starts an activity whose result re-enters this method, and any exception is printed
     * and swallowed.
     */
    private void uploadVideoToYouTube() {
        try {
            Activity activity = getActivity();

            Log.d("SharePageFragment", "uploadVideoToYouTube()");
            if (!ContentManagerUtils.isConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.youtube_video_no_network_connection,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // First, check whether showAllRequestPermissions, if not, do the following
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionCheck.ShowAllRequestPermissions(activity)) {
                    // check contacts
                    if (!PermissionCheck.HasContactPermission(activity)) {
                        // request CONTACTS permission
                        Log.e("SharePageFragment", "contacts permission is deny");
                        PermissionCheck.ShowContactRequestPermissions(activity);
                        isSecondRequestContactPermission = true;
                        return;

                    } else {
                        Log.d("SharePageFragment", "contacts permission is allow");

                    }
                }
            }

            if(checkGooglePlayServicesAvailable()) {
                if (mCredential == null) {
                    mCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(YouTubeConstants.SCOPES));
                    mCredential.setBackOff(new ExponentialBackOff());
                }

                // The account is reloaded from preferences on every call, so a name saved by a
                // chooser result replaces any earlier one.
                loadAccount();
                mCredential.setSelectedAccountName(mChosenAccountName);

                // With no account the chooser opens and the upload restarts from onActivityResult
                // code 20.
                if (mCredential.getSelectedAccountName() == null) {
                    Log.e("SharePageFragment", "credential.getSelectedAccountName() is null, return");
                    chooseAccount();
                } else {
                    File videoPathFile = new File(mSourceUri.getPath());
                    Uri videoUri = getVideoContentUri(getActivity(), videoPathFile);
                    Intent intent = new Intent(activity, UploadService.class);
                    intent.setData(videoUri);
                    intent.putExtra("accountName", mChosenAccountName);
                    // Defaults the title to today's date in the locale's default date format; a
                    // non-empty description replaces it.
                    String uploadTitle = DateFormat.getDateInstance().format(new Date());

                    try {
                        String title = getDescription();
                        if (title != null && !title.isEmpty()) {
                            uploadTitle = title;
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    // These extra keys, with "accountName" and the content uri as data, are what
                    // UploadService receives.
                    intent.putExtra("upload_title_key", uploadTitle);
                    intent.putExtra("upload_mode_key", mMode);
                    intent.putExtra("upload_theme_en_key", mThemeEn);
                    activity.startService(intent);
                    Toast.makeText(getActivity(), R.string.upload_toast, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and shows the fix-up dialog only for user-recoverable errors; a status that is
     * neither success nor recoverable still returns true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        Log.d("SharePageFragment", "checkGooglePlayServicesAvailable()");
        boolean result = true;
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            result = false;
        }
        return result;
    }

    /**
     * Called after the Play services dialog returns OK; it only opens the account chooser when
     * none is selected and leaves the upload to the chooser result.
     */
    private void haveGooglePlayServices() {
        Log.d("SharePageFragment", "haveGooglePlayServices()");
        if (mCredential == null) {
            mCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(YouTubeConstants.SCOPES));
            mCredential.setBackOff(new ExponentialBackOff());
        }
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    /**
     * Hops to the UI thread and skips the dialog if the activity is gone; the dialog's result
     * returns as request code 22.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed())
                    return;
                try {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
                            activity, 22);
                    dialog.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Launches the authorization intent carried in the broadcast extra for result code 21, so
     * consent flows come back to onActivityResult and retry the upload; failures are printed and
     * swallowed.
     */
    private class RequestAuthBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.google.example.yt.RequestAuth")) {
                try {
                    Log.d("SharePageFragment", "Request auth received - executing the intent");
                    Intent toRun = intent.getParcelableExtra("com.google.example.yt.RequestAuth.param");
                    startActivityForResult(toRun, 21);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
