/*
 * Opens the Facebook SDK app-invite dialog for an activity and reports the outcome. The
 * constructor initializes the SDK, creates a CallbackManager and the Facebook wrapper, and builds
 * a result callback, but it does none of this when the GeoInfo region or market checks fail. An
 * invite call records which screen asked (the owner) and then opens the dialog. When the result
 * later arrives, the stored owner picks the tracking event that is sent on success or cancel, and
 * an error shows a toast instead. release drops the wrapper and the activity reference.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import bolts.AppLinks;

import com.teltario.lite.facebook.Facebook;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.widget.AppInviteDialog;

public class FacebookInviteFriends {

    private Activity mActivity;
    private final Context mContext;
    private Facebook facebook;
    private CallbackManager callbackManager;
    private  String minimovieLinkUrl = "https://fb.me/APP_LINK_ID";
    private  String previewImageUrl = "http://downloads.example/images/invite_preview.png";
    private FacebookCallback<AppInviteDialog.Result> fbCallback;
    /**
     * Stays empty until an invite is opened. An owner string that matches none of the switch cases
     * sends no tracking event.
     */
    private String mOwner = "";

    public FacebookInviteFriends(Activity activity) {

        mActivity = activity;
        mContext = activity.getApplicationContext();

        // Returning here leaves callbackManager, facebook and fbCallback null. getManager then
        // returns null, and invite calls rely on this setup having run.
        if (GeoInfo.isCNSku() || GeoInfo.isCTA() || !GeoInfo.hasMarket(mActivity)) return;

        // The SDK is initialized before the CallbackManager and the wrapper below are created.
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());        //Implicit sdk init for App Invite

        callbackManager = CallbackManager.Factory.create();
        facebook = new Facebook(mActivity, mActivity.getResources().getString(R.string.facebook_app_id));
        // The App Link target in the launching intent is only logged; nothing else reads it.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(mActivity, mActivity.getIntent());
        if (targetUrl != null) {
            Log.i("FacebookInviteFriends", "App Link Target URL: " + targetUrl.toString());
        }

        fbCallback = new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                String output = result.getData().toString();
                Log.v("FacebookInviteFriends", "AppInviteDialog Callback onSuccess() result=" + output);

                // The switch matches owner strings exactly, so a caller passing a different
                // spelling gets no event.
                switch (mOwner) {
                    case "startPage":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "StartPage", "startPage Invite FB friend success", null);
                        break;
                    case "startPageMenu":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "StartPage Select Action", "startPageMenu Invite FB friend success", null);
                        break;
                    case "startPageBanner":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Banner", "startPageBanner Invite FB friend success", null);
                        break;
                    case "previewPageMenu":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "PreviewPage Select Action", "previewPageMenu Invite FB friend success", null);
                        break;
                    case "sharePageMenu":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "SharePage Select Action", "sharePageMenu Invite FB friend success", null);
                        break;
                    case "sharePageButton":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "SharePage", "sharePageButton Invite FB friend success", null);
                        break;
                }
            }

            @Override
            public void onCancel() {
                // A cancel is tracked with the same categories as a success, but with a "failed"
                // label.
                Log.v("FacebookInviteFriends", "AppInviteDialog Callback onCancel() result=" + mOwner);

                switch (mOwner) {
                    case "startPage":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "StartPage", "startPage Invite FB friend failed", null);
                        break;
                    case "startPageMenu":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "StartPage Select Action", "startPageMenu Invite FB friend failed", null);
                        break;
                    case "startPageBanner":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "Banner", "startPageBanner Invite FB friend failed", null);
                        break;
                    case "previewPageMenu":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "PreviewPage Select Action", "previewPageMenu Invite FB friend failed", null);
                        break;
                    case "sharePageMenu":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "DropDown Menu", "SharePage Select Action", "sharePageMenu Invite FB friend failed", null);
                        break;
                    case "sharePageButton":
                        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "SharePage", "sharePageButton Invite FB friend failed", null);
                        break;
                }
            }

            @Override
            public void onError(FacebookException error) {
                // Errors are not tracked; the user sees a short toast built from string resources
                // instead.
                String errorMessenger = mContext.getString(R.string.occur_error_do_relogin,
                        mContext.getString(R.string.facebook));
                Toast.makeText(mContext, errorMessenger, Toast.LENGTH_SHORT).show();
            }
        };
    }

    public CallbackManager getManager(){
        return callbackManager;
    }

    /**
     * Opens the invite dialog with this helper's own callback, which reports the result under the
     * owner's name.
     */
    public void onClickFacebookInvite(String owner) {
        onClickFacebookInviteWithCallBack(owner, fbCallback);
    }

    /**
     * The parameter shadows the field. The passed callback alone receives the dialog result, so
     * tracking events happen only when the caller passes the built-in one, as
     * onClickFacebookInvite does.
     */
    public void onClickFacebookInviteWithCallBack(String owner, FacebookCallback<AppInviteDialog.Result> fbCallback)
    {
        Log.d("FacebookInviteFriends", "onClickFacebookInviteWithCallBack()" + owner);
        // The owner is stored before the dialog opens, because the callback runs later and reads
        // mOwner to choose its event.
        mOwner = owner;
        facebook.appInvites(minimovieLinkUrl, previewImageUrl, callbackManager, fbCallback, mActivity);
    }

    public int getFacebookInviteInitialized() {
        // Returns the SDK's App Invite request code once the SDK is initialized; otherwise it
        // returns −1 as a sentinel.
        return FacebookSdk.isInitialized() ?  CallbackManagerImpl.RequestCodeOffset.AppInvite.toRequestCode() : -1;
    }

    public void release() {
        if (facebook != null) {
            facebook.release();
        }
        // mContext holds the application context and is kept, so the toast path does not depend on
        // the activity cleared here.
        mActivity = null;
    }
}
