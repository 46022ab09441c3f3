/*
 * A WebView with JavaScript and plugins enabled that builds its own container tree on creation and
 * places itself inside it. Because of that, hosts add getLayout() to their screen rather than the
 * WebView itself. Fullscreen content from the page, such as video, goes into a separate container
 * while the WebView is hidden. inCustomView and hideCustomView let the host detect and leave that
 * mode, for example on a back press. The context must be an Activity, because init, the title
 * update and the progress update all cast it.
 */
package com.teltario.microfilm.contentmanager.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.teltario.microfilm.R;

@SuppressLint("SetJavaScriptEnabled")
public class ContentWebView extends WebView {

    private Context mContext;
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private FrameLayout mContentView;
    private FrameLayout mBrowserFrameLayout;
    private FrameLayout mLayout;

    private MyWebChromeClient mWebChromeClient;
    /**
     * Shared static parameters that fill the parent in both directions.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private class MyWebChromeClient extends WebChromeClient {

        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            ContentWebView.this.setVisibility(View.GONE);

            // Only one custom view is shown at a time; a second request is dismissed at once
            // through its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onHideCustomView() {
            // Has no effect when no custom view is showing, so calling hideCustomView outside
            // fullscreen does nothing.
            if (mCustomView != null) {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // The callback runs after the view is detached. The page then returns where it
                // was.
                mCustomViewCallback.onCustomViewHidden();
                ContentWebView.this.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getVideoLoadingProgressView() {

            // Inflated on the first request and reused for later videos.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = inflater
                        .inflate(R.layout.asus_cmcloud_video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            ((Activity) mContext).setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                    newProgress * 100);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // Every request asks the user. Each answer is passed with retain set to false, so the
            // choice is not remembered and the page asks again next time. Cancelling the dialog
            // counts as a denial.
            new AlertDialog.Builder(mContext)
                    .setTitle(origin)
                    .setMessage("This page wants to use your location.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }
    }

    private void init(Context context) {
        mContext = context;
        Activity mActivity = (Activity) mContext;
        mLayout = new FrameLayout(context);
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(mActivity).inflate(
                R.layout.asus_cmcloud_webview_screen, null);
        mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout
                .findViewById(R.id.fullscreen_custom_content);

        // The inflated screen fills mLayout, which is the view callers attach.
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);
        WebSettings mWebSettings = getSettings();// webview setting
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        // Adding itself here gives the WebView a parent, so it cannot be added to another layout;
        // hosts use getLayout instead.
        mContentView.addView(this);

    }

    public ContentWebView(Context context) {
        super(context);
        init(context);

    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Lets the host leave fullscreen by reusing the client's hide logic.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

}
