package com.teltario.microfilm.preview;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.engine.Player;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.video.VideoShow;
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

public class VideoShowActivity extends PreviewContext
        implements Player.PlayerCallBack, VideoShow.OnVideoScriptListener {
    /**
     * Static, so it outlives a recreated activity. While it is true, setupMyWorkDetailPage opens
     * the delete dialog again. Every path out of that dialog sets it back to false.
     */
    private static boolean mIsMyWorkDelete = false;
    public boolean isSecondRequestContactPermission;
    private Script mScript;
    private long mMyWorkDate;
    private String mMyWorkTitle;
    private AlertDialog mMyWorkRenameDialog;
    private AlertDialog mMyWorkDeleteDialog;

    private RelativeLayout mMyWorkEditButton;
    private RelativeLayout mMyWorkShareButton;
    private RelativeLayout mMyWorkDeleteButton;
    private ImageView mMyWorkEditTitleBtn;
    private DateFormat mMyWorkDateFormat;
    private int mProjectID = -1;
    private ActionBar mActionBar;
    private boolean mIsInSharePage;
    private boolean mIsInMyWorkPage;
    private String mChosenAccountName = null;
    private Uri mShareSourceUri;
    private String mShareThemeEn;
    private GoogleAccountCredential mCredential;
    private boolean mIsMyWorkEdit;
    private EditText mMyWorkEditText;
    /**
     * Static, so text typed into the rename dialog survives recreation. When it is non-null,
     * setupMyWorkDetailPage rebuilds the rename dialog with it. Both rename buttons reset it to
     * null.
     */
    private static String mMyWorkEditTextString;
    /**
     * Guard so only one detail-page action runs at a time. Only the rename dialog's buttons and
     * the delete dialog's cancel and back key clear it. The edit and share buttons leave it set.
     */
    private boolean isMyWorkDetailBePressed;
    private String mShareInfoName;
    private String mSharePkgName;

    private ImageView mMyWorkThumbnailView;
    private TextView mMyWorkTitleTextView;
    private TextView mMyWorkDateTextView;
    private TextView mMyWorkThemeTextView;


    private void shareMessenger(String source){
        Uri sourceUri = Uri.parse(source);
        // Sent as the share's metadata string, alongside the video/mp4 URI.
        String shareLinkText = "{ \"video\" : \"MiniMovie\" }";
        ShareToMessengerParams params = ShareToMessengerParams.newBuilder(sourceUri,
                "video/mp4")
                .setMetaData(shareLinkText).build();
        // 1 is the request code passed to the Messenger share.
        MessengerUtils.shareToMessenger(this, 1, params);
    }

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
                            // Set right after asking, so the flag marks that contacts permission
                            // was requested from the upload path. The upload does not start on
                            // this call.
                            isSecondRequestContactPermission = true;
                            return;
                        } else {
                            Log.d("VideoShowActivity", "contacts permission is allow");
                        }
                    }
                }
                // False only when the status is a user-recoverable error, in which case the error
                // dialog is shown. Any other non-success status still returns true.
                if (checkGooglePlayServicesAvailable()) {
                    if (mCredential == null) {
                        mCredential = GoogleAccountCredential.usingOAuth2(
                                this, Arrays.asList(YouTubeConstants.SCOPES));
                        //backoff: a wait interval, in milliseconds, bewteen blocked request, for choose correct wait intertval between attempts to query/update GAPI if it's busy.
                        mCredential.setBackOff(new ExponentialBackOff());
                    }
                    // The stored name must be loaded before it is applied. If the name is null, or
                    // the device has no such account, nothing is selected, and the account picker
                    // opens instead of an upload starting.
                    loadAccount();
                    mCredential.setSelectedAccountName(mChosenAccountName);
                    if (mCredential.getSelectedAccountName() == null) {
                        Log.e("VideoShowActivity", "credential.getSelectedAccountName() is null, return");
                        chooseAccount();
                    } else {
                        // The share source is a file path. It is converted to a content URI before
                        // being handed to UploadService.
                        final File mediaFile = new File(mShareSourceUri.getPath());
                        Uri uri = SharePageFragment.getVideoContentUri(VideoShowActivity.this, mediaFile);
                        Intent intent = new Intent(this, UploadService.class);
                        intent.setData(uri);
                        intent.putExtra("accountName", mChosenAccountName);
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

                        // A null or empty description, or one whose lookup threw, falls back to
                        // today's date in the default locale's format.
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
        // Posted to the UI thread so callers on any thread can use it. The finishing or destroyed
        // check avoids showing a dialog for a window that is going away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    private void chooseAccount() {
        // Same guard as the error dialog. No picker is started for an activity that is finishing.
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
        // Null when no account has been saved yet.
        mChosenAccountName = sp.getString("accountName", null);
    }

    /**
     * save accountName to preference
     */
    private void saveAccount()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes asynchronously, so the in-memory field is the value to use right after
        // saving.
        sp.edit().putString("accountName", mChosenAccountName).apply();
    }

    /**
     * The share notice takes precedence over the data-saver notice. It needs the flag set and both
     * stored names non-empty, and missing names read as "".
     */
    private void checkIfShowNotice()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showNotice = sp.getBoolean("showNotice", false);
        mShareInfoName = sp.getString("shareInfoName", "");
        mSharePkgName = sp.getString("sharePkgName", "");

        boolean showDataSaverWarningNotice = sp.getBoolean("showDataSaverNotice", false);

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
                setupMyWorkDetailPage();
            }
            // Rebuilds the options menu so it reflects the page flags just set.
            invalidateOptionsMenu();
        }
        // Null when the activity has no action bar. In that case the page flags and panels are
        // left unchanged.
        return actionBar;
    }

    /**
     * The views must be looked up before setButtonEnabled and the listeners use them. Pending
     * rename and delete dialogs are restored last, once the title is loaded.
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMyWorkEditButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
            mMyWorkShareButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
            mMyWorkDeleteButton.setBackgroundResource(R.drawable.my_work_round_button_ripple_selector);
        } else {
            mMyWorkEditButton.setBackgroundResource(R.drawable.my_work_round_button);
            mMyWorkShareButton.setBackgroundResource(R.drawable.my_work_round_button);
            mMyWorkDeleteButton.setBackgroundResource(R.drawable.my_work_round_button);
        }

        // Actions stay disabled until a script is available.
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

    /**
     * Only the first matching row is read. With no row, the title and date keep their previous
     * values, and a date still at 0 formats as the epoch.
     */
    private void loadMyWorkDetailDataFromDb() {
        ContentDB contentDB = new ContentDB(getApplicationContext());
        SQLiteDatabase db = contentDB.getWritableDatabase();
        String selectQuery = "SELECT * FROM myrecommend WHERE id = " + mProjectID;
        Cursor cursor = db.rawQuery(selectQuery, null);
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

        // mMyWorkDateFormat must already be set when this runs.
        mMyWorkDateTextView.setText(mMyWorkDateFormat.format(mMyWorkDate));
    }

    private void setupMyWorkListener() {
        mMyWorkEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMyWorkDetailBePressed) {
                    isMyWorkDetailBePressed = true;
                    // Edit switches to the preview page rather than opening an editor here.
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
                    // Keeps a second rename dialog from stacking on an open one.
                    if (mIsMyWorkEdit == false) {
                        mIsMyWorkEdit = true;
                        buildRenameDialog(null);
                    }
                }
            }
        });
    }


    /**
     * textFromOuter is the pending text being restored after recreation. Null means start from the
     * stored title.
     */
    private void buildRenameDialog(String textFromOuter) {
        mMyWorkEditText = new EditText(this);
        mMyWorkEditText.setSingleLine(true);
        AlertDialog.Builder mRenameBuilder = new AlertDialog.Builder(this, R.style.MicroFilmDialog);

        // Use the pending text if one was passed in, otherwise start from the stored title.
        if (null != textFromOuter ) {
            mMyWorkEditText.setText(textFromOuter);
        } else {
            mMyWorkEditText.setText(mMyWorkTitle);
        }
        mRenameBuilder.setView(mMyWorkEditText);
        // Padding values are raw pixels.
        mMyWorkEditText.setPadding(30, 30, 30, 30);
        mRenameBuilder.setTitle(getResources().getString(R.string.rename));
        // Not cancelable, so only Done or Cancel can close it, and both reset the edit flags.
        mRenameBuilder.setCancelable(false);
        mRenameBuilder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String myWorkTitle = mMyWorkEditText.getText().toString();
                ContentValues updateValues = new ContentValues();
                ContentDB contentDB = new ContentDB(getApplicationContext());
                SQLiteDatabase db = contentDB.getWritableDatabase();
                // The label and the in-memory title change even when no row matches. The table is
                // only updated when the row exists.
                mMyWorkTitleTextView.setText(myWorkTitle);
                setMyWorkName(myWorkTitle);
                mMyWorkTitle = myWorkTitle;
                String selectQuery = "SELECT * FROM myrecommend WHERE id = " + mProjectID;
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    updateValues.put("title", myWorkTitle);
                    // Uses the row's first column as the id in the update clause.
                    db.update("myrecommend", updateValues, "id = " + cursor.getString(0), null);
                }

                // Cleared so a recreated detail page does not reopen the rename dialog.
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
        // Set before the dialog is shown, so a recreated page reopens it until a button or the
        // back key clears the flag.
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
                // The flag is cleared before leaving, so the dialog is not rebuilt after the item
                // is gone.
                mIsMyWorkDelete = false;
                removeDataFromDb(mProjectID);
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
        // Returns false, so the default back handling still cancels the dialog after the flags are
        // reset.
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

    /**
     * Nothing is deleted when storage is unavailable. Otherwise the row is removed, then the
     * describe file. For id 7 that file is <external files dir>/Recommend/7/describe.json, and its
     * folder is kept.
     */
    private void removeDataFromDb(int id) {
        Log.e("VideoShowActivity", "removeDataFromDb ID: " + id);
        if (storageStateCheck()) {
            String path = getExternalFilesDir(null).toString();
            ContentDB contentDB = new ContentDB(getApplicationContext());
            SQLiteDatabase db = contentDB.getWritableDatabase();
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

    /**
     * False when storage is not mounted, when there is no app files directory, or when the check
     * throws.
     */
    private boolean storageStateCheck() {
        boolean storageState = false;
        try {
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
     * Requires the three buttons to have been found by setupMyWorkDetailPage.
     */
    public void setButtonEnabled (boolean setEnabled) {
        mMyWorkEditButton.setEnabled(setEnabled);
        mMyWorkShareButton.setEnabled(setEnabled);
        mMyWorkDeleteButton.setEnabled(setEnabled);
    }
}
