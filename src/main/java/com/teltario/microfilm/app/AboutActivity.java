/*
 * Shows an about screen whose rows open further screens or web pages, plus on some builds a
 * checkbox row that switches tracking on or off. onCreate sets the layout and action bar, then
 * setTextType trims the version label and setOnclickListener wires each row. The tracking row
 * takes its first state from a private preferences file. Each tap on it flips the checkbox, the
 * static AsusTracker.isEnable flag and the stored value together, so all three stay in step. When
 * the AnalyticsSettings check fails, that row and its divider are hidden instead.
 */
package com.teltario.microfilm.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AnalyticsSettings;
import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;

public class AboutActivity extends Activity {
    static String TAG = "AboutActivity";
    /**
     * Preferences file holding the tracking flag. It is assigned only in the branch that shows the
     * tracking row, and that row's click listener reads it.
     */
    private SharedPreferences mSharePrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize the window for the soft keyboard and keep the keyboard hidden when the screen
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.asus_about_activity);

        // getActionBar returns null when the theme has no action bar, so the Up setup is skipped
        // then. Otherwise the Up arrow is shown and the app icon is hidden.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        // Both helpers call findViewById, so they must run after setContentView has inflated the
        // layout.
        setTextType();
        setOnclickListener();

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "OnPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "OnDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishing directly means the back key and the Up arrow both close only this screen.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is consumed; any other item returns false so the system can dispatch
        // it elsewhere.
        boolean bHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                bHandled = true;
                break;
            default:
                break;
        }
        return bHandled;
    }

    private void setTextType() {
        TextView textview = null;
        textview = (TextView) findViewById(R.id.about_version_text);
        String strMsg = getResources().getString(R.string.version);
        // If the version resource were empty, substring(0, -1) would throw
        // StringIndexOutOfBoundsException.
        textview.setText(strMsg.substring(0, strMsg.length() - 1)); // drop the trailing character
        textview = (TextView) findViewById(R.id.about_versionname_text);
        textview = (TextView) findViewById(R.id.about_open_source_licenses_text);
        textview = (TextView) findViewById(R.id.about_eula_text);
        textview = (TextView) findViewById(R.id.about_privacy_text);
        textview = (TextView) findViewById(R.id.about_terms_of_service_text);
        textview = (TextView) findViewById(R.id.about_inspire_asus_text);
    }

    private void setOnclickListener() {
        LinearLayout.OnClickListener listener = null;
        LinearLayout about_version = (LinearLayout) findViewById(R.id.about_version);
        listener = new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        about_version.setOnClickListener(listener);

        // The open-source row starts AboutOpenSourceActivity by explicit package and class name
        // rather than by a class reference.
        final LinearLayout about_disclaimer = (LinearLayout) findViewById(R.id.about_open_source_licenses);
        listener = new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName("com.teltario.microfilm",
                        "com.teltario.microfilm.app.AboutOpenSourceActivity");
                startActivity(intent);
            }
        };
        about_disclaimer.setOnClickListener(listener);

        // The EULA row opens AboutEULAActivity the same way.
        final LinearLayout about_notice = (LinearLayout) findViewById(R.id.about_eula);
        listener = new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.app.AboutEULAActivity");
                startActivity(intent);
            }
        };
        about_notice.setOnClickListener(listener);

        // The privacy row hands a web address to whatever app handles ACTION_VIEW. If no such app
        // is installed, startActivity throws ActivityNotFoundException.
        final LinearLayout about_privacy = (LinearLayout) findViewById(R.id.about_privacy);
        listener = new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.vendor.example/us/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        };
        about_privacy.setOnClickListener(listener);

        // The terms row does the same with its own address.
        final LinearLayout about_terms_of_service = (LinearLayout) findViewById(R.id.about_terms_of_service);
        listener = new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.vendor.example/us/Terms_of_Use_Notice_Privacy_Policy/Official_Site/";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        };
        about_terms_of_service.setOnClickListener(listener);

        final LinearLayout about_inspire_asus = (LinearLayout) findViewById(R.id.about_inspire_asus);
        // The tracking row is wired only when this check succeeds; otherwise the else branch hides
        // the row and its divider line.
        if (AnalyticsSettings.get("ASUS_ANALYTICS") == "NONE_ASUS_DEVICE") {
            mSharePrefs = getSharedPreferences("inspireasus-shareprefs",
                    MODE_PRIVATE);
            // With no stored value yet, tracking counts as on, so the checkbox starts checked.
            Boolean isInspireASUSOn = mSharePrefs.getBoolean("inspireasus-flag", true);
            CheckBox myCheckBox = (CheckBox) about_inspire_asus.findViewById(R.id.about_inspire_asus_checkbox);
            myCheckBox.setChecked(isInspireASUSOn);

            // The listener sits on the whole row, and it toggles the box itself. For example, a
            // checked box becomes unchecked, AsusTracker.isEnable becomes false, and false is
            // committed to the file.
            listener = new LinearLayout.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) about_inspire_asus.findViewById(R.id.about_inspire_asus_checkbox))
                            .isChecked()) {
                        AsusTracker.isEnable = false;
                        ((CheckBox) about_inspire_asus.findViewById(R.id.about_inspire_asus_checkbox))
                                .setChecked(false);
                        // commit writes synchronously, so the new flag is stored before the tap
                        // handler returns and is read back on the next visit.
                        mSharePrefs.edit().putBoolean("inspireasus-flag", false).commit();
                    } else {
                        AsusTracker.isEnable = true;
                        ((CheckBox) about_inspire_asus.findViewById(R.id.about_inspire_asus_checkbox))
                                .setChecked(true);
                        mSharePrefs.edit().putBoolean("inspireasus-flag", true).commit();
                    }
                }
            };
            about_inspire_asus.setOnClickListener(listener);
        } else {
            findViewById(R.id.about_inspire_asus_line).setVisibility(View.GONE);
            about_inspire_asus.setVisibility(View.GONE);
        }

    }
}
