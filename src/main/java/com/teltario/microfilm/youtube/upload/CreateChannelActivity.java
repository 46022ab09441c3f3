/*
 * Shows the mobile YouTube channel-creation page in a WebView for an account that has no channel.
 * When the page flow finishes, it starts UploadService again with the same video and upload
 * settings it was launched with. onCreate reads those settings from the launching intent into
 * fields that onPageFinished later copies into the service intent. Back presses step through the
 * web history first, and all WebView cookies are cleared when the activity is destroyed.
 */
package com.teltario.microfilm.youtube.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltario.microfilm.R;

public class CreateChannelActivity extends Activity {
    private static final String TAG = "CreateChannelActivity";

    private Activity mActivity;
    private WebView webView;
    private Uri videoUri;
    /**
     * These upload settings come from the launching intent and are handed back unchanged to
     * UploadService; mode is 1001 when the extra is absent.
     */
    String accountName = null;
    String title = null;
    int mode = 1001;
    String themeEn = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.youtube_create_channel);

        mActivity = this;
        webView = (WebView) findViewById(R.id.youtube_create_channel_webview);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the channel-creation page to run, and this call is why the lint
        // warning on onCreate is suppressed.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done");
        webView.setWebViewClient(new HelloWebViewClient());

        Intent intent = getIntent();
        if (intent != null) {
            videoUri = intent.getData();
            accountName = intent.getStringExtra("accountName");
            title = intent.getStringExtra("upload_title_key");
            mode = intent.getIntExtra("upload_mode_key", 1001);
            themeEn = intent.getStringExtra("upload_theme_en_key");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // clean cookie
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // From API 21, removeAllCookies with a null callback works asynchronously and flush
            // writes the change to storage; older versions have only the removeAllCookie call.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
            }
            else {
                cookieManager.removeAllCookie();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            Log.d(TAG, "press BACK key");
            webView.goBack();
            return true;
        }
        else {
            // If it isn't the Back button or there's no web page history, bubble up to the default
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Keeps every link inside this WebView and checks each finished page load for the two
     * addresses that close the activity.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading(), url = " + url);
            // Loading the URL here and returning true keeps navigation in this WebView instead of
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.d(TAG, "onPageFinished(), url = " + url);
            // The address is matched by substring, so a completion address with extra query text
            // also counts. finish() runs whether or not the service could be started.
            if (url.contains("https://m.youtube.com/channel_creation_done")) {
                try {
                    // The service starts only while this activity is still alive, so a page load
                    // that arrives during teardown does not restart the upload.
                    if (mActivity != null && !mActivity.isFinishing()
                        && !mActivity.isDestroyed()) {
                        Log.d(TAG, "create channel success, upload video again");

                        // create channel success, upload video again
                        Intent uploadIntent = new Intent(mActivity, UploadService.class);
                        uploadIntent.setData(videoUri);
                        uploadIntent.putExtra("accountName", accountName);
                        uploadIntent.putExtra("upload_title_key", title);
                        uploadIntent.putExtra("upload_mode_key", mode);
                        uploadIntent.putExtra("upload_theme_en_key", themeEn);
                        mActivity.startService(uploadIntent);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            }
            else if (url.contains("https://m.youtube.com/create_channel?chromeless=1&next=%2Fchannel_creation_done&client=mv-google#password")) {
                finish();
            }
        }
    }
}
