/*
 * A card view that shows one downloadable content item (name, size, publish date, thumbnail) and
 * drives its download life cycle through a small integer status. setContentInfo binds an item and
 * works out its state from the download records, the incentive records, and the shared vendor and
 * callback manager: downloaded, outdated, locked, downloading or unzipping. It then calls
 * setDownloadStatus, which toggles the progress widgets and, through setDownloadButtonEnabled,
 * puts the right click listener on the single action icon. Clicks start, cancel, update, unlock or
 * apply the content. Download events come back through a MyOnContentCallback registered with the
 * shared ContentCallbackManager and change the card only while it is still bound to the same item.
 */
package com.teltario.microfilm.contentmanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.contentmanager.data.ContentCallbackManager;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.data.IncentiveInfo;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.contentmanager.util.IncentiveUtils;
import com.teltario.microfilm.util.GeoInfo;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.youtube.ui.YouTubeVideoDetailActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;

public class CardViewObject extends CardView {

    private ImageView mThumbnail;
    private TextView mName;
    private TextView mAPPSize;
    private TextView mPublishDate;
    private ImageView mIconNew;
    /**
     * The views from mDownloadIcon to mProgressBar are found again on each status change rather
     * than in the constructor, so they stay null until setDownloadStatus first runs.
     */
    private ImageView mDownloadIcon;
    private RelativeLayout mCancelButton;
    private TextView mDownloadingText;
    private TextView mDownloadPercentage;
    private ProgressBar mProgressBar;
    private ImageView mInstagram;

    /**
     * Clickable area over the thumbnail, returned by getThumbnailArea; the constructor gives it a
     * ripple on Lollipop and newer and makes it unclickable in one region case.
     */
    private View mThumbRippleArea;
    /**
     * The processing bar and its text are visible only in status 4.
     */
    private ProgressBar mProcessingBar;
    private TextView mProcessingText;

    /**
     * Item bound by setContentInfo; null until the first call and replaced when the card is bound
     * to other content, which is why every callback compares IDs against it.
     */
    private ContentInfo mContentInfo;
    /**
     * Recreated on each setContentInfo so that it captures that call's ContentInfo.
     */
    private MyOnContentCallback mOnContentCallback;
    private Context mContext;
    /**
     * Same object as mContext, cast in the constructor; used for posting to the UI thread,
     * starting activities and returning results.
     */
    private Activity mActivity;
    /**
     * Preferences file "edit-shareprefs"; only the invite flag is written to it here.
     */
    private SharedPreferences mSharePrefs;

    /**
     * Action-icon listener for status 0.
     */
    private View.OnClickListener mDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startDownload();
        }
    };

    /**
     * Action-icon listener for status 3, where a newer version of downloaded content is offered.
     */
    private View.OnClickListener mUpdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a network the stored content is kept and the card still offers the update.
            if (!ContentManagerUtils.isConnected(mContext)) {
                Toast.makeText(mContext, mContext.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
                return;
            }
            // The stored download record is dropped first; the steps after it repeat those of
            // startDownload.
            DownloadUtils.removeDownloadedInfo(mContext, mContentInfo.getContentDataItem().getID());

            if(DownloadUtils.isDwonloaded(mContext, mContentInfo.getContentDataItem().getID())){
                Log.d("CardViewObject", "Download click, content already exists " + mContentInfo.getContentDataItem().getID());
                setDownloadStatus(2);
            } else if (!ContentManagerUtils.isConnected(mContext)) {
                Toast.makeText(mContext, mContext.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
            } else {
                setDownloadStatus(1);

                mContentCallbackManager.setOnContentCallback(mContentInfo.getContentDataItem(), mOnContentCallback);
                ContentCenterActivity.getContentVendor().getContent(mContentInfo.getContentDataItem(), mContentCallbackManager);

                ContentUtils.setContentViewed(mContext, mContentInfo.getContentDataItem().getID(), mContentInfo.getPublishDate());
            }
        }
    };

    /**
     * Action-icon listener for status 5: shows a dialog whose one button only closes it and whose
     * other runs an invite flow that marks the item for automatic download, at once for the share
     * chooser and only on success for the Facebook invite.
     */
    private View.OnClickListener mUnlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d("CardViewObject", "Unlock click: " + mContentInfo.getContentDataItem().getID());

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.asus_microfilm_incentive_unlock_dialog, null);

            TextView description = (TextView) dialogView.findViewById(R.id.unlock_dialog_description);

            // When the type's display string equals the themes resource string (ignoring case),
            // the theme string is used instead; the result is lowercased into the dialog message.
            String type = ContentUtils.getStringByType(mActivity, mContentInfo.getType());

            if (type.equalsIgnoreCase(getResources().getString(R.string.themes))) {
                type = getResources().getString(R.string.theme);
            }

            String content = getResources().getString(
                    R.string.incentive_dialog_message_context, type.toLowerCase());

            description.setText(content);

            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, R.style.MiniMovieAlertDialogStyle);
            dialog.setView(dialogView);
            dialog.setTitle(getResources().getString(R.string.incentive_unlock_title));
            dialog.setCancelable(true);
            // The positive button carries the cancel label and does nothing beyond dismissing;
            // setCancelable(true) also lets the back key close the dialog.
            dialog.setPositiveButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            dialog.setNegativeButton(getResources().getString(R.string.invite_friends), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                    // The Facebook invite reports through mFbCallback, so auto-download is set
                    // there on success only, unlike the share branch below.
                    if (!(GeoInfo.isCNSku() || GeoInfo.isCTA()) && GeoInfo.hasMarket(mContext)) {       //not CN sku or CTA, and has Google Play
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Treasure Box", "Gift Invite FB Friends", null);
                        ContentCenterActivity.getFbInviteFriends().onClickFacebookInviteWithCallBack("TreasureBox", mFbCallback);
                        // commit writes synchronously on the UI thread; the flag is cleared
                        // whatever the invite outcome turns out to be.
                        mSharePrefs.edit().putBoolean("first-enter-inivite-friends", false).commit();
                    } else {
                        // Plain-text share through a system chooser: the tell-friends text filled
                        // with the app title, followed by the invite URL string.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");

                        String content = "";

                        content = getResources()
                                .getString(R.string.tell_friends_content,
                                        getResources().getString(R.string.micromovie_title));
                        content += getResources().getString(R.string.invite_friends_url);
                        i.putExtra(Intent.EXTRA_TEXT, content);
                        // If no activity can handle the chooser the exception is only printed, and
                        // the steps after it still run.
                        try{
                            mActivity.startActivity(Intent.createChooser(i, getResources().getString(
                                    R.string.invite_friends)));
                        } catch (ActivityNotFoundException e){
                            e.printStackTrace();
                        }
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Treasure Box", "Gift Tell Friends", null);
                        mSharePrefs.edit().putBoolean("first-enter-inivite-friends", false).commit();
                        // setContentInfo reads this flag: the next bind of this item clears it and
                        // starts the download.
                        IncentiveUtils.setIncentiveAutoDownload(mContext, mContentInfo.getContentDataItem().getID(), true);

                    }
                }
            });

            // Button styling comes after show() because AlertDialog builds its button views while
            // it is shown; before that findViewById would not find them.
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
            alertDialog.getWindow().setGravity(Gravity.CENTER);
            Button posButton = (Button) alertDialog.findViewById(android.R.id.button1);
            // The cast expects the buttons to sit in a LinearLayout, as in the platform button
            // bar; weight 1 on both makes them share the row equally.
            if (posButton.getLayoutParams() != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) posButton.getLayoutParams();
                params.setMargins(25, 15, 25, 15);
                params.gravity = Gravity.CENTER;
                params.weight = 1.0f;
                posButton.setLayoutParams(params);
                // The ripple drawable needs API 21, so older devices keep the default background
                // for this button, while the negative button below falls back to a plain round
                // shape.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    posButton.setBackground(getResources().getDrawable(R.drawable.incentive_gift_cancel_btn_ripple_selector));
                }
                posButton.setTextColor(posButton.getResources().getColor(R.color.ad_keep_it_btn));
                posButton.setTextSize(18);
            }
            Button negButton = (Button) alertDialog.findViewById(android.R.id.button2);
            if (negButton.getLayoutParams() != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) negButton.getLayoutParams();
                params.setMargins(25, 15, 25, 15);
                params.gravity = Gravity.CENTER;
                params.weight = 1.0f;
                negButton.setLayoutParams(params);
                // Zeroing the minimum height and padding lets the round background decide the
                // button's size.
                negButton.setMinHeight(0);
                negButton.setPadding(0, 0, 0, 0);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    negButton.setBackground(getResources().getDrawable(R.drawable.round_button_ripple_selector));
                } else {
                    negButton.setBackgroundResource(R.drawable.round_button);
                }
                negButton.setTextColor(Color.WHITE);
                negButton.setTextSize(18);
            }

            // set divider color
            final int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View titleDivider = alertDialog.findViewById(titleDividerId);
            if (titleDivider != null)
                titleDivider.setBackgroundColor(getResources().getColor(R.color.default_title_indicator_footer_line_color));
        }
    };

    /**
     * Receives vendor events for the ContentInfo it was built with. The card may have been rebound
     * in the meantime, so each handler touches the views only when mContentInfo still has the same
     * ID.
     */
    private class MyOnContentCallback implements ContentVendor.OnContentCallback {
        private ContentInfo myCInfo;

        public MyOnContentCallback(ContentInfo cInfo) {
            myCInfo = cInfo;
        }

        @Override
        public void onUpdateContent(ContentDataItem item) {
            Log.d("CardViewObject", "onUpdateContent itme=(" + item.getID() + ", " + item.getName() + ") ExtractFolder=" + item.getContentZip().getExtractFolder());

            ///////////////////////////////////////////////////////////
            //                                                       //
            // Handle Downloaded Thread                              //
            //                                                       //
            ///////////////////////////////////////////////////////////

            new Thread() {

                @Override
                public void run() {

                    // Storing the downloaded record runs on a worker thread; results are posted
                    // back with runOnUiThread because views may only be changed on the UI thread.
                    if (DownloadUtils.setDownloadedInfo(mContext, myCInfo)) {

                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // If the card now shows a different item, only the analytics event
                                // below is sent.
                                if (mContentInfo.getContentDataItem().getID().equals(myCInfo.getContentDataItem().getID())) {

                                    // A finished incentive item drops its incentive record once it
                                    // has been stored as downloaded.
                                    if (mContentInfo.getIncentive()) {
                                        IncentiveUtils.removeIncentiveInfo(mContext, mContentInfo.getContentDataItem().getID());
                                    }

                                    setDownloadStatus(2);
                                }

                                // The success event uses the captured item's type and default
                                // name, so it is correct even after the card was rebound.
                                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "CDN Download Success", myCInfo.getType() + "-" + myCInfo.getDefaultName(), null);
                            }

                        });
                    } else {
                        // On failure any stored record for the item is removed, so a later
                        // setContentInfo does not find a download record for it.
                        DownloadUtils.removeDownloadedInfo(mContext, myCInfo.getContentDataItem().getID());

                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // The failure toast is shown regardless of which item the card
                                // displays now.
                                Toast.makeText(mContext, mContext.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();

                                if (mContentInfo.getContentDataItem().getID().equals(myCInfo.getContentDataItem().getID())) {
                                    setDownloadStatus(0);
                                }

                                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "CDN Download Fail", "Set content failed", null);
                            }

                        });

                    }

                    // Runs on the worker thread right after posting, on success and failure alike,
                    // so this callback is unregistered once the download ends.
                    mContentCallbackManager.removeOnContentCallback(myCInfo.getContentDataItem());

                }

            }.start();

        }

        @Override
        public void onDownloadProgress(ContentDataItem item, int percentage) {
            // Example: percentage 42 sets the bar progress to 42 and the label to "42" followed by
            // the percentage string.
            if (mContentInfo.getContentDataItem().getID().equals(myCInfo.getContentDataItem().getID())) {
                mProgressBar.setProgress(percentage);
                mDownloadingText.setText(R.string.downloading);
                mDownloadPercentage.setText(percentage + getResources().getString(R.string.percentage));
            }
        }

        @Override
        public void onError(ContentDataItem item, Bundle error) {
            // getInt returns 0 when the key is missing; the code is then used directly as an index
            // into CVResult.ERROR.MSG, so it must fall within that array.
            int errorCode = error.getInt("KEY_ERROR_CODE");
            String errorMsg = CVResult.ERROR.MSG[errorCode];

            Log.e("CardViewObject", "onError itme=(" + item.getID() + ", " + item.getName() + ") errorCode=" + errorCode + ", errorMsg=" + errorMsg);

            // error code 7 is not reported to the user
            if(errorCode != 7) {
                Toast.makeText(mContext, mContext.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "CDN Download Fail", errorMsg, null);
            }

            // Only a card still bound to this item falls back to status 0; the callback is
            // unregistered in either case.
            if (mContentInfo.getContentDataItem().getID().equals(myCInfo.getContentDataItem().getID())) {
                setDownloadStatus(0);
            }

            mContentCallbackManager.removeOnContentCallback(myCInfo.getContentDataItem());
        }

    }

    /**
     * Shared manager taken from ContentCenterActivity when the card is created; per-item callbacks
     * are registered and removed on it, it is passed to the vendor's getContent, and
     * setContentInfo queries its queue and unzip state.
     */
    private ContentCallbackManager mContentCallbackManager = ContentCenterActivity.getContentCallback();

    /**
     * Listener on the cancel button shown while downloading: it stops the vendor download,
     * unregisters the callback so late events no longer change this card, and returns to status 0.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ContentCenterActivity.getContentVendor().cancelContentDownload(mContentInfo.getContentDataItem());

            mContentCallbackManager.removeOnContentCallback(mContentInfo.getContentDataItem());

            setDownloadStatus(0);
        }
    };

    /**
     * Result handler for the Facebook invite started from the unlock dialog.
     */
    private FacebookCallback<AppInviteDialog.Result> mFbCallback = new FacebookCallback<AppInviteDialog.Result>() {

        @Override
        public void onSuccess(AppInviteDialog.Result result) {
            String output = result.getData().toString();
            Log.v("CardViewObject", "AppInviteDialog Callback onSuccess() result: " + output);

            // invalidate only redraws; the download itself starts when setContentInfo next binds
            // this item and finds the flag set.
            IncentiveUtils.setIncentiveAutoDownload(mContext, mContentInfo.getContentDataItem().getID(), true);
            invalidate();
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Treasure Box", "Gift Invite FB friends success", null);
        }

        @Override
        public void onCancel() {
            Log.v("CardViewObject", "AppInviteDialog Callback onCancel()");
            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Treasure Box", "Gift Invite FB friends failed", null);
        }

        @Override
        public void onError(FacebookException error) {
            Log.v("CardViewObject", "AppInviteDialog Callback onError() error: " + error.toString());

            // Errors show a re-login message built from the Facebook string and send no analytics
            // event, unlike success and cancel.
            String errorMessenger = getResources().getString(R.string.occur_error_do_relogin, getResources().getString(R.string.facebook));
            Toast.makeText(mContext, errorMessenger, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Action-icon listener in status 2 for Theme, Slideshow and VideoShow items.
     */
    private View.OnClickListener mApplyThemeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            Log.d("CardViewObject", "click to apply theme");
            ContentInfo info = mContentInfo;

            try {
                if (info != null) {
                    // A value of -1 means there is no selection ID; the picker intent below then
                    // gets no selected_id_from_inspiration extra.
                    long selectThemeID = YouTubeVideoDetailActivity.getSelectedThemeID(mActivity, mContentInfo.getType(), mContentInfo.getContentDataItem().getID());
                    Intent intent = mActivity.getIntent();
                    // When this activity was opened from any of the three previews, the ID is
                    // returned as the activity result and the activity finishes instead of opening
                    // the picker; isDestroyed needs API 17.
                    if (intent!=null &&(intent.getBooleanExtra("extra_from_theme_preview", false)||intent.getBooleanExtra("extra_from_slideshow_preview", false)||intent.getBooleanExtra("extra_from_videoshow_preview", false))) {
                        if (mActivity!=null&&!mActivity.isFinishing()&&!mActivity.isDestroyed()) {
                            Intent mIntent = new Intent();
                            mIntent.putExtra("selected_id_from_inspiration", selectThemeID);
                            mActivity.setResult(Activity.RESULT_OK, mIntent);
                            mActivity.finish();
                        }
                    } else {
                        // Otherwise the media picker is opened and given the activity to continue
                        // into, with a photo limit and a mode that depend on the type.
                        Intent mIntent = new Intent();
                        mIntent.setClass(mActivity.getApplicationContext(), PickerActivity.class);
                        mIntent.putExtra("AppName", getResources().getString(R.string.micromovie_title));
                        mIntent.putExtra("NextIntent", true);

                        mIntent.putExtra("InActivity", true);
                        mIntent.putExtra("ClassName", "com.teltario.microfilm");

                        mIntent.putExtra("fb-messenger-picking-flag", false);

                        MicroFilmImpl.debugLog('e', "CardViewObject", "(debugCdn) ", "onClick (L:755): selectThemeID = " + selectThemeID, null);
                        if(selectThemeID != -1)
                        {
                            Log.d("CardViewObject", "selectThemeID = " + selectThemeID);
                            mIntent.putExtra("selected_id_from_inspiration", selectThemeID);
                        }

                        // Mode per type: VideoShow gets 1003 with single selection and its own
                        // limit field, Theme gets 1001 with single selection, and Slideshow gets
                        // 1002 with multiple selection. Any other type gets neither extra.
                        if (mContentInfo.getType().equals("VideoShow")) {
                            mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.VideoShowActivity");
                            mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickerPhotosNumberVideoshow);
                            mIntent.putExtra("AllowMultiSelect", false);
                            mIntent.putExtra("MiniMovieMode", 1003);
                            mIntent.putExtra("Videoshow", true);
                        } else {
                            mIntent.putExtra("ActivityName", "com.teltario.microfilm.preview.MicroMovieActivity");
                            mIntent.putExtra("MaxLimit", ((MicroFilmImpl) mActivity.getApplication()).mPickPhotosNumber);

                            if (mContentInfo.getType().equals("Theme")) {
                                mIntent.putExtra("AllowMultiSelect", false);
                                mIntent.putExtra("MiniMovieMode", 1001);
                            } else if (mContentInfo.getType().equals("Slideshow")) {
                                mIntent.putExtra("AllowMultiSelect", true);
                                mIntent.putExtra("MiniMovieMode", 1002);
                            }
                        }

                        mActivity.startActivity(mIntent);
                    }

                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "TreasureStore apply theme", mContentInfo.getType() + "-" + mContentInfo.getDefaultName(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Requires an Activity as its context: the cast below throws ClassCastException for any other
     * Context.
     */
    public CardViewObject(Context context) {
        super(context);
        mActivity = (Activity) context;
        mContext = context;


        // A ratio of 3 selects the regular layout and any other value the multi-window layout;
        // both must define every view ID looked up below.
        if (MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 3) {
            inflate(mContext, R.layout.asus_cmcloud_cardview, this);
        } else {
            inflate(mContext, R.layout.asus_cmcloud_cardview_multi_window, this);
        }

        mThumbRippleArea = (View) findViewById(R.id.cardview_ripple_area);
        // Lollipop and newer get a white ripple mask; older versions keep the layout's own
        // background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mThumbRippleArea.setBackground(getResources().getDrawable(R.drawable.default_mask_ripple_white));
        }

        mThumbnail = (ImageView) findViewById(R.id.cardview_thumb);
        mName = (TextView) findViewById(R.id.cardview_name);
        mAPPSize = (TextView) findViewById(R.id.cardview_app_size);
        mPublishDate = (TextView) findViewById(R.id.cardview_publish_date);
        // The new badge and Instagram icon start hidden; setContentInfo and setDownloadStatus
        // decide their visibility later.
        mIconNew = (ImageView) findViewById(R.id.cardview_icon_new);
        mInstagram = (ImageView) findViewById(R.id.cardview_icon_instagram);
        showInstagram(false);
        mSharePrefs = mActivity.getSharedPreferences("edit-shareprefs", Activity.MODE_PRIVATE);

        // A marquee only scrolls while its TextView is selected; a repeat limit of 1 scrolls each
        // long text once.
        mName.setSelected(true);
        mName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mName.setMarqueeRepeatLimit(1);

        mAPPSize.setSelected(true);
        mAPPSize.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mAPPSize.setMarqueeRepeatLimit(1);

        mPublishDate.setSelected(true);
        mPublishDate.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mPublishDate.setMarqueeRepeatLimit(1);

        // The processing views start hidden and appear only when status 4 is set.
        mProcessingBar = (ProgressBar) findViewById(R.id.cardview_processing_bar);
        mProcessingBar.setVisibility(View.GONE);

        mProcessingText = (TextView) findViewById(R.id.cardview_processing_text);
        mProcessingText.setText(R.string.processing);
        mProcessingText.setVisibility(View.GONE);

        if ((GeoInfo.isCNSku() || GeoInfo.isCTA()) && !ContentUtils.canConnectToVimeo) {    //only CN sku and CTA disable the thumbnail click when Vimeo is unreachable
            mThumbRippleArea.setClickable(false);
        }

    }

    /**
     * Every path ends in setDownloadStatus or startDownload. A download record leads to status 2
     * or 3, and an incentive item leads to status 5, to an automatic start, or on to the regular
     * checks. The regular checks use the vendor and callback-manager state to choose 0, 1 or 4.
     */
    public void setContentInfo(ContentInfo info) {
        mContentInfo = info;

        // A fresh callback captures this info, so events for a previously bound item fail the ID
        // checks and leave the views alone.
        mOnContentCallback = new MyOnContentCallback(mContentInfo);

        if (mContentInfo.getInstagram()) {
            showInstagram(true);
        } else {
            showInstagram(false);
        }

        mName.setText(mContentInfo.getContentDataItem().getName());

        setAPPSize();

        Log.d("CardViewObject", "ContentInfo: " + mContentInfo.toString());

        mPublishDate.setText(getResources().getString(R.string.publish_date) + " " +
                mContentInfo.getPublishDate());

        // Only the first record for this type and ID is used; a null or empty list means not
        // downloaded.
        ArrayList<DownloadedInfo> downloadList = DownloadUtils.queryDownloadList(mContext,
                mContentInfo.getType(), mContentInfo.getContentDataItem().getID());
        DownloadedInfo downloadedInfo = null;

        if (downloadList != null && downloadList.size() > 0) {
            downloadedInfo = downloadList.get(0);
        }

        if (downloadedInfo != null) {//isDwonloaded
            // isContentUpdate compares the listed publish date with the stored one; when it
            // reports an update the card offers it (3), otherwise it shows downloaded (2).
            if (ContentUtils.isContentUpdate(mContentInfo.getPublishDate(), downloadedInfo.getPublishDate())) {
                Log.d("CardViewObject", "Content id=" + mContentInfo.getContentDataItem().getID() + ", name=" + mContentInfo
                        .getContentDataItem().getName() + " isContentUpdate");
                setDownloadStatus(3);
            } else {
                setDownloadStatus(2);
            }
        } else {
            boolean isRegularDownload = true;

            // Incentive items: no record means locked (5); a record with autoDownload starts the
            // download now; a record without it falls through to the regular checks.
            if (mContentInfo.getIncentive()) {
                isRegularDownload = false;
                IncentiveInfo incentiveInfo = IncentiveUtils.queryIncentiveInfo(mContext, mContentInfo.getContentDataItem().getID());

                if (incentiveInfo != null) {
                    String id = incentiveInfo.getId();
                    boolean invite = incentiveInfo.getInvite();
                    boolean autoDownload = incentiveInfo.getAutoDownload();
                    Log.i("CardViewObject", "incentive id=" + id + ", invite=" + invite + ", autoDownload=" + autoDownload);
                    if (autoDownload) {
                        // The flag is cleared before starting, so each invite triggers one
                        // automatic start.
                        IncentiveUtils.setIncentiveAutoDownload(mContext, mContentInfo.getContentDataItem().getID(), false);
                        startDownload();
                    } else {
                        isRegularDownload = true;
                    }
                } else {
                    setDownloadStatus(5);
                }
            }

            if (isRegularDownload) {
                boolean isDownloading = ContentCenterActivity.getContentVendor().isContentDownloading(mContentInfo
                        .getContentDataItem());
                // Three sources of state: the vendor's own downloading flag, and the callback
                // manager's queue and unzip flags.
                boolean isInQueue = mContentCallbackManager.isContentDownloading(mContentInfo.getContentDataItem());
                boolean isUnziping = mContentCallbackManager.isContentUnZip(mContentInfo.getContentDataItem());

                // Parsed as (!isDownloading && !isInQueue) || isUnziping, so an unzip wins over
                // everything. Example: false, false, false gives status 0; downloading true with
                // unzipping false gives status 1.
                if (!isDownloading && !isInQueue || isUnziping) {
                    if (isUnziping) {//If unzip process is running
                        setDownloadStatus(4);
                        // Re-registers this card's callback and asks the vendor for the content
                        // again with the shared manager.
                        mContentCallbackManager.setOnContentCallback(mContentInfo.getContentDataItem(), mOnContentCallback);
                        ContentCenterActivity.getContentVendor().getContent(mContentInfo.getContentDataItem(), mContentCallbackManager);
                    } else {
                        setDownloadStatus(0);
                    }
                } else {
                    setDownloadStatus(1);
                    // An active download only needs the callback re-attached so its progress and
                    // completion reach this card; getContent is not called again.
                    mContentCallbackManager.setOnContentCallback(mContentInfo.getContentDataItem(), mOnContentCallback);
                }
            }
        }
    }

    // status: 0 not downloaded, 1 downloading, 2 downloaded, 3 update available,
    // 4 processing in background, 5 locked incentive content
    private void setDownloadStatus(int status) {

        // Values outside 0 to 5 change nothing. Each branch sets both the progress group and the
        // action icon, and every branch except 4 hides the processing views.
        if (status == 1) {
            setDownloadingButtonEnabled(true);
            setDownloadButtonEnabled(1);
            showIconNew(false);
            mProcessingBar.setVisibility(View.GONE);
            mProcessingText.setVisibility(View.GONE);
        } else if (status == 2) {
            setDownloadingButtonEnabled(false);
            setDownloadButtonEnabled(2);
            showIconNew(false);
            mProcessingBar.setVisibility(View.GONE);
            mProcessingText.setVisibility(View.GONE);
        } else if (status == 0) {
            setDownloadingButtonEnabled(false);
            setDownloadButtonEnabled(0);

            // The new badge shows only in statuses 0, 3 and 5, and only when isContentNew holds
            // for the publish date and the item is not yet marked viewed; startDownload marks it
            // viewed.
            if (ContentUtils.isContentNew(mContentInfo.getPublishDate())
                    && !ContentUtils.isContentViewed(mContext, mContentInfo.getContentDataItem().getID(), mContentInfo
                    .getPublishDate())) {
                showIconNew(true);
            } else {
                showIconNew(false);
            }

            mProcessingBar.setVisibility(View.GONE);
            mProcessingText.setVisibility(View.GONE);
        } else if (status == 3) {
            setDownloadingButtonEnabled(false);
            setDownloadButtonEnabled(3);

            if (ContentUtils.isContentNew(mContentInfo.getPublishDate())
                    && !ContentUtils.isContentViewed(mContext, mContentInfo.getContentDataItem().getID(), mContentInfo
                    .getPublishDate())) {
                showIconNew(true);
            } else {
                showIconNew(false);
            }

            mProcessingBar.setVisibility(View.GONE);
            mProcessingText.setVisibility(View.GONE);
        } else if (status == 5) {
            setDownloadingButtonEnabled(false);
            setDownloadButtonEnabled(5);

            if (ContentUtils.isContentNew(mContentInfo.getPublishDate())
                    && !ContentUtils.isContentViewed(mContext, mContentInfo.getContentDataItem().getID(), mContentInfo
                    .getPublishDate())) {
                showIconNew(true);
            } else {
                showIconNew(false);
            }

            mProcessingBar.setVisibility(View.GONE);
            mProcessingText.setVisibility(View.GONE);
        } else if (status == 4) {
            setDownloadingButtonEnabled(false);
            setDownloadButtonEnabled(4);
            showIconNew(false);
            mProcessingBar.setVisibility(View.VISIBLE);
            mProcessingText.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Example: a size of 2560 is above 1024, becomes 2.5 and uses the app_size_unit_mb string. A
     * size of 512, or exactly 1024, keeps the kb unit string.
     */
    private void setAPPSize() {
        double size = mContentInfo.getContentDataItem().getSize();
        String unitStr = "";

        if (size > 1024) {
            size = size / 1024;
            unitStr = getResources().getString(R.string.app_size_unit_mb);
        } else {
            unitStr = getResources().getString(R.string.app_size_unit_kb);
        }

        // The value is cut, not rounded, to two decimals: 1000.129 becomes 100012 hundredths and
        // is shown as 1000.12.
        int newSize = (int) (size * 100);
        size = newSize / 100.0;

        mAPPSize.setText(getResources().getString(R.string.app_size) + " " + String.valueOf(size) + " " + unitStr);
    }

    /**
     * Shared by the download icon and by the auto-download in setContentInfo. With an existing
     * record it only switches to status 2, and with no network it only shows a toast and leaves
     * the status unchanged. Otherwise it shows status 1, registers the callback before getContent
     * so the manager already holds it when events start, and marks the item viewed.
     */
    private void startDownload(){
        if(DownloadUtils.isDwonloaded(mContext, mContentInfo.getContentDataItem().getID())){
            Log.d("CardViewObject", "Download click, content already exists " + mContentInfo.getContentDataItem().getID());
            setDownloadStatus(2);
        } else if (!ContentManagerUtils.isConnected(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.network_not_available), Toast.
                    LENGTH_SHORT).show();
        } else {
            setDownloadStatus(1);

            mContentCallbackManager.setOnContentCallback(mContentInfo.getContentDataItem(), mOnContentCallback);
            ContentCenterActivity.getContentVendor().getContent(mContentInfo.getContentDataItem(),
                    mContentCallbackManager);


            ContentUtils.setContentViewed(mContext, mContentInfo.getContentDataItem().getID(), mContentInfo.getPublishDate());
        }
    }

    public ContentInfo getContentInfo() {
        return mContentInfo;
    }

    public void setThumbnailImageView(Bitmap bm) {
        mThumbnail.setImageBitmap(bm);
    }

    public ImageView getThumbnailImageView() {
        return mThumbnail;
    }

    public View getThumbnailArea(){
        return  mThumbRippleArea;
    }

    /**
     * Finds the action icon again on each call. Statuses 1 and 4 only hide it; its previous
     * listener is not removed.
     */
    private void setDownloadButtonEnabled(int status) {
        mDownloadIcon = (ImageView) findViewById(R.id.cardview_download_icon);

        if (status == 0) {
            mDownloadIcon.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mDownloadIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
            }
            mDownloadIcon.setImageResource(R.drawable.asus_ic_cmcloud_download);
            mDownloadIcon.setClickable(true);
            mDownloadIcon.setOnClickListener(mDownloadClickListener);
        } else if (status == 3) {
            mDownloadIcon.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mDownloadIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
            }
            mDownloadIcon.setImageResource(R.drawable.asus_ic_cmcloud_update);
            mDownloadIcon.setClickable(true);
            mDownloadIcon.setOnClickListener(mUpdateClickListener);
        } else if (status == 2) {
            mDownloadIcon.setVisibility(View.VISIBLE);

            // Each preview or selector extra defaults to false when absent or when the activity
            // has no intent.
            Intent intent = mActivity.getIntent();
            boolean fromthemepreview = false;
            boolean fromslideshowpreview = false;
            boolean fromMusicSelector = false;
            boolean fromVideoshowPreview = false;

            if (intent != null) {
                fromthemepreview = intent.getBooleanExtra("extra_from_theme_preview", false);
                fromslideshowpreview = intent.getBooleanExtra("extra_from_slideshow_preview", false);
                fromMusicSelector = intent.getBooleanExtra("extra_from_music_selecot", false);
                fromVideoshowPreview = intent.getBooleanExtra("extra_from_videoshow_preview", false);
            }

            // In status 2 the icon becomes an apply button only when the item's type fits the
            // caller. A Theme card opened from the slideshow preview, videoshow preview or music
            // selector is not applicable, and the same rule holds for the other two types.
            if (mContentInfo.getType().equals("Theme") && !fromslideshowpreview && !fromMusicSelector && !fromVideoshowPreview) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mDownloadIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
                }
                mDownloadIcon.setImageResource(R.drawable.asus_ic_cmcloud_apply);
                mDownloadIcon.setClickable(true);
                mDownloadIcon.setOnClickListener(mApplyThemeClickListener);
            } else if (mContentInfo.getType().equals("Slideshow") && !fromthemepreview && !fromMusicSelector && !fromVideoshowPreview) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mDownloadIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
                }
                mDownloadIcon.setImageResource(R.drawable.asus_ic_cmcloud_apply);
                mDownloadIcon.setClickable(true);
                mDownloadIcon.setOnClickListener(mApplyThemeClickListener);
            } else   if (mContentInfo.getType().equals("VideoShow") && !fromthemepreview && !fromslideshowpreview && !fromMusicSelector) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mDownloadIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
                }
                mDownloadIcon.setImageResource(R.drawable.asus_ic_cmcloud_apply);
                mDownloadIcon.setClickable(true);
                mDownloadIcon.setOnClickListener(mApplyThemeClickListener);
            } else {
                mDownloadIcon.setImageResource(R.drawable.asus_ic_cmcloud_downloaded);
                mDownloadIcon.setClickable(false);
                mDownloadIcon.setOnClickListener(null);
            }
        } else if (status == 1) {
            mDownloadIcon.setVisibility(View.GONE);
        } else if (status == 5) {
            mDownloadIcon.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mDownloadIcon.setBackground(getResources().getDrawable(R.drawable.asus_ic_cmloud_download_ripple_selector));
            }
            mDownloadIcon.setImageResource(R.drawable.asus_ic_cmcloud_unlock);
            mDownloadIcon.setClickable(true);
            mDownloadIcon.setOnClickListener(mUnlockClickListener);
        } else if (status == 4) {
            mDownloadIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Assigns the progress fields that onDownloadProgress writes to, so that handler relies on
     * this having run at least once. Hiding also resets the bar to 0 and the label to 0 percent,
     * so the next download starts empty.
     */
    private void setDownloadingButtonEnabled(boolean bool) {
        mDownloadingText = (TextView) findViewById(R.id.cardview_downloading);
        mDownloadPercentage = (TextView) findViewById(R.id.cardview_download_percentage);
        mProgressBar = (ProgressBar) findViewById(R.id.cardview_download_progress_bar);
        mCancelButton = (RelativeLayout) findViewById(R.id.cardview_download_cancel);

        if (bool) {
            mProgressBar.setVisibility(View.VISIBLE);
            mDownloadingText.setVisibility(View.VISIBLE);
            mDownloadPercentage.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setOnClickListener(mCancelClickListener);
            mDownloadingText.setText(R.string.downloading);
            mDownloadPercentage.setText("0" + getResources().getString(R.string.percentage));
        } else {
            mProgressBar.setVisibility(View.GONE);
            mDownloadingText.setVisibility(View.GONE);
            mDownloadPercentage.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            mCancelButton.setOnClickListener(null);
            mProgressBar.setProgress(0);
            mDownloadingText.setText(R.string.downloading);
            mDownloadPercentage.setText("0" + getResources().getString(R.string.percentage));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the card layout does not shift.
     */
    private void showIconNew(boolean bool) {
        if (bool) {
            mIconNew.setVisibility(View.VISIBLE);
        } else {
            mIconNew.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The Instagram icon is hidden the same way, and setContentInfo sets it for each bound item.
     */
    private void showInstagram(boolean bool) {
        if (bool) {
            mInstagram.setVisibility(View.VISIBLE);
        } else {
            mInstagram.setVisibility(View.INVISIBLE);
        }
    }

}
