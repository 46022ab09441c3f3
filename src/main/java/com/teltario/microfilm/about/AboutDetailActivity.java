package com.teltario.microfilm.about;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.tab.TabMainActivity;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.WhatsNewUtils;

public class AboutDetailActivity  extends Activity  {

    static String TAG = AboutDetailActivity.class.getSimpleName();
    /**
     * Set by onRequestPermissionsResult and onActivityResult, read in onWindowFocusChanged; the
     * fresh instance made by recreate() starts again at false.
     */
    private boolean mNeedRecreate = false;
    /**
     * The single cached What's New dialog; NewsDialog builds it only while this is null, and
     * onConfigurationChanged and onDestroy null it so the next call rebuilds it.
     */
    private AlertDialog mAlertDialog = null;
    private View mDialogView = null;
    /**
     * Wall-clock time of the latest NewsDialog call; the OK handler subtracts it, e.g. shown at
     * 1000 ms and OK pressed at 4500 ms reports 3500.
     */
    private long mShowDialogTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens and lets the window resize if it
        // appears.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                     LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.asus_about_detail_activity);
        MultiWindowUtils.updateStatusBar(this); // for status bar color

        // getActionBar() can return null depending on the theme; the up arrow enabled here arrives
        // as android.R.id.home in onOptionsItemSelected.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        // Both helpers look views up by id, so they must run after setContentView.
        setTextType();
        setOnclickListener();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        MultiWindowUtils.updateStatusBar(this); // for status bar color
        // Only a dialog that is currently visible is rebuilt: it is dismissed and dropped so
        // NewsDialog inflates a layout chosen for the new window ratio; a cached but hidden dialog
        // is kept as is.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
            NewsDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runtime permissions apply only from API 23.
        if(Build.VERSION.SDK_INT >= 23) {
            StoragePermissionCheck(this);
        }

        // Closes this screen when TabMainActivity.mFBPicking is set and the application's
        // mFbMessengerActivity is absent or reports isComplete().
        if (TabMainActivity.mFBPicking
                && (((MicroFilmImpl) getApplication()).mFbMessengerActivity == null
                || (((MicroFilmImpl) getApplication()).mFbMessengerActivity != null
                && ((MicroFilmImpl) getApplication()).mFbMessengerActivity.isComplete()))) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so Back and the up arrow both simply close this screen.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is consumed; every other item returns false without calling the
        // superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }
        return result;
    }

    private void setTextType() {

        TextView versionText = (TextView) findViewById(R.id.about_version_text);
        String stringToSet = getResources().getString(R.string.version);
        // Shows the resource text without its last character, e.g. a 9-character string shows its
        // first 8; an empty resource would make substring throw.
        versionText.setText(stringToSet.substring(0, stringToSet.length() - 1));

        TextView versionNameText = (TextView) findViewById(R.id.about_versionname_text);
        // The version name is read from a field on the application object, not from the package
        // manager here.
        versionNameText.setText(((MicroFilmImpl)getApplication()).mVersionName);

        TextView whatsNewText = (TextView) findViewById(R.id.about_whats_new_text);
        stringToSet = getResources().getString(R.string.whats_new);
        whatsNewText.setText(stringToSet.substring(0, stringToSet.length() - 1));
    }

    private void setOnclickListener() {
        // Version top
        LinearLayout about_version = (LinearLayout)findViewById(R.id.about_version);
        // Rows get a ripple background on API 21 and above and a plain pressed-state drawable
        // below; the same choice repeats for every row.
        if (Build.VERSION.SDK_INT >= 21) {
            about_version.setBackground(getResources().getDrawable(R.drawable.about_ripple_selector));
        } else {
            about_version.setBackground(getResources().getDrawable(R.drawable.about_listview_press_background));
        }
        about_version.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // News Onclick
        LinearLayout about_whats_new = (LinearLayout)findViewById(R.id.about_whats_new);
        if (Build.VERSION.SDK_INT >= 21) {
            about_whats_new.setBackground(getResources().getDrawable(R.drawable.about_ripple_selector));
        } else {
            about_whats_new.setBackground(getResources().getDrawable(R.drawable.about_listview_press_background));
        }
        about_whats_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds the dialog on first tap, otherwise shows the cached one again.
                NewsDialog();
            }
        });

        // Disclaimer Onclick
        LinearLayout about_disclaimer = (LinearLayout)findViewById(R.id.about_open_source_licenses);
        if (Build.VERSION.SDK_INT >= 21) {
            about_disclaimer.setBackground(getResources().getDrawable(R.drawable.about_ripple_selector));
        } else {
            about_disclaimer.setBackground(getResources().getDrawable(R.drawable.about_listview_press_background));
        }
        about_disclaimer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Names the target by package and class, so this always opens the app's own
                // open-source screen.
                Intent i = new Intent();
                i.setClassName("com.teltario.microfilm",
                        "com.teltario.microfilm.about.AboutOpenSourceActivity");
                startActivity(i);
            }
        });

        // Notice Onclick
        LinearLayout about_notice = (LinearLayout)findViewById(R.id.about_eula);
        if (Build.VERSION.SDK_INT >= 21) {
            about_notice.setBackground(getResources().getDrawable(R.drawable.about_ripple_selector));
        } else {
            about_notice.setBackground(getResources().getDrawable(R.drawable.about_listview_press_background));
        }
        about_notice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClassName("com.teltario.microfilm",
                        "com.teltario.microfilm.about.AboutEULAActivity");
                startActivity(i);
            }
        });

        // Copyright Onclick
        LinearLayout about_copyright = (LinearLayout)findViewById(R.id.about_copyright);
        if (Build.VERSION.SDK_INT >= 21) {
            about_copyright.setBackground(getResources().getDrawable(R.drawable.about_ripple_selector));
        } else {
            about_copyright.setBackground(getResources().getDrawable(R.drawable.about_listview_press_background));
        }
        about_copyright.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClassName("com.teltario.microfilm",
                        "com.teltario.microfilm.about.AboutCopyrightActivity");
                startActivity(i);
            }
        });

        // Privacy Policy
        LinearLayout about_privacy = (LinearLayout)findViewById(R.id.about_privacy);
        if (Build.VERSION.SDK_INT >= 21) {
            about_privacy.setBackground(getResources().getDrawable(R.drawable.about_ripple_selector));
        } else {
            about_privacy.setBackground(getResources().getDrawable(R.drawable.about_listview_press_background));
        }
        about_privacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the page in whatever app handles ACTION_VIEW; if none exists startActivity
                // throws ActivityNotFoundException, a RuntimeException, which is caught and logged
                // so the tap does nothing.
                String privacyurl = "http://www.vendor.example/us/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(privacyurl));
                try{
                    startActivity(intent);
                }
                catch(RuntimeException e) {
                    Log.e(TAG,"RuntimeException: ", e);
                }
            }
        });

        // Terms of service
        LinearLayout about_terms_of_service = (LinearLayout)findViewById(R.id.about_terms_of_service);
        if (Build.VERSION.SDK_INT >= 21) {
            about_terms_of_service.setBackground(getResources().getDrawable(R.drawable.about_ripple_selector));
        } else {
            about_terms_of_service.setBackground(getResources().getDrawable(R.drawable.about_listview_press_background));
        }
        about_terms_of_service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same as the privacy row: a view intent whose launch failure is logged and
                // ignored.
                String privacyurl = "http://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Official-Site";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(privacyurl));
                try {
                    startActivity(intent);
                } catch (RuntimeException e) {
                    Log.e(TAG, "RuntimeException: ", e);
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if(Build.VERSION.SDK_INT >= 23) {
            // Only request code 0 is handled; its result decides whether the screen is recreated
            // when focus next returns.
            if (requestCode == 0) {
                mNeedRecreate = PermissionCheck.CheckPermissionResult(this,permissions,grantResults);
            }
        }
    }

    private void StoragePermissionCheck(Activity activity) {
        // The storage check runs only when ShowAllRequestPermissions returns false; if it returns
        // true nothing more happens here.
        if(!PermissionCheck.ShowAllRequestPermissions(activity)) {
            if(!PermissionCheck.HasStoragePermission(activity)) {
                Log.e(TAG, "Storage permission is deny");
                PermissionCheck.ShowStorageRequestPermissions(activity);
            }else {
                Log.d(TAG, "Storage permission is allow");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        switch (requestCode) {
            // Updates the flag only when it is still false, so a true already set by
            // onRequestPermissionsResult is not overwritten with false.
            case 52314: {
                if (!mNeedRecreate) {
                    mNeedRecreate = PermissionCheck.PermissionCheckOnResult(this);
                }
            }
            break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Recreating is deferred until the window regains focus, i.e. after the permission prompt
        // or other screen has closed.
        if (hasFocus && mNeedRecreate) {
            recreate();
        }
    }

    private void NewsDialog(){
        Log.i(TAG,"NewsDialog: ");
        // Reset on every call, including the reshow branch, so the OK timing always measures the
        // latest display.
        mShowDialogTime = System.currentTimeMillis();
        if (mAlertDialog == null) {
            Log.i(TAG,"NewsDialog: mAlertDialog == null");
            LayoutInflater inflater = getLayoutInflater();
            // A ratio of exactly 3 selects the regular dialog layout; any other value selects the
            // multi-window layout.
            if (MultiWindowUtils.calculateMultiWindowRatio(this) == 3) {
                mDialogView = inflater.inflate(R.layout.asus_microfilm_whatnews_dialog, null);
            } else {
                mDialogView = inflater.inflate(R.layout.asus_microfilm_whatnews_dialog_multi_window, null);
            }
            // Each of the three news lines gets its HTML text; the first line also opens the
            // picker on tap and the second the treasure box with the key "VideoShow".
            WhatsNewUtils.setHtmlText((TextView)mDialogView.findViewById(R.id.tv_news_1_main));
            WhatsNewUtils.setPickerOnClickListener(mDialogView.findViewById(R.id.tv_news_1_main), this);
            WhatsNewUtils.setHtmlText((TextView)mDialogView.findViewById(R.id.tv_news_2_main));
            WhatsNewUtils.setTreasureBoxOnClickListener(mDialogView.findViewById(R.id.tv_news_2_main), "VideoShow", this);
            WhatsNewUtils.setHtmlText((TextView)mDialogView.findViewById(R.id.tv_news_3_main));

            final AlertDialog.Builder newsDialog = new AlertDialog.Builder(this,R.style.WhatsNewDialogStyle);
            newsDialog.setView(mDialogView);
            newsDialog.setCancelable(true);
            mAlertDialog = newsDialog.create();
            // A fully transparent window background lets the inflated layout draw its own
            // background.
            mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            mAlertDialog.show();
            // -2 is WRAP_CONTENT for the width and -1 MATCH_PARENT for the height.
            mAlertDialog.getWindow().setLayout(-2, -1);
            Button buttonPositive = (Button) mAlertDialog.findViewById(R.id.ok_button_news);
            buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the milliseconds since the latest NewsDialog call; dismiss() keeps
                    // mAlertDialog, so the next tap reuses this same dialog.
                    AsusTracker.sendTimes(MicroFilmImpl.getAppContext(), "Button Press", "Whats News", "OK",
                            System.currentTimeMillis() - mShowDialogTime);
                    mAlertDialog.dismiss();
                }
            });
            // Looks up the platform title divider by name; if the id is not found or the view is
            // absent, findViewById returns null and the recolor is skipped.
            int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = mAlertDialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(this.getResources().getColor(R.color.default_title_indicator_footer_line_color));
            }

        } else {
            // Reuses the existing dialog and its views; nothing is re-inflated or re-bound.
            mAlertDialog.show();
        }
    }
}
