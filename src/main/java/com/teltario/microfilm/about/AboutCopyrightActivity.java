package com.teltario.microfilm.about;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.util.MultiWindowUtils;

public class AboutCopyrightActivity extends Activity {

    /**
     * Read only in onWindowFocusChanged; a recreated instance starts with it false again.
     */
    private boolean mNeedRecreate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prevent keyboard auto popup
        getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.asus_about_copyright_activity);

        MultiWindowUtils.updateStatusBar(this);

        // The null check covers themes without an action bar; when one is present, the up arrow is
        // shown without the app icon.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

        }
        setTextType();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        Log.i("AboutCopyrightActivity", "onMultiWindowModeChanged");
        MultiWindowUtils.updateStatusBar(this, isInMultiWindowMode);
    }

    @Override
    protected void onResume() {
        Log.i("AboutCopyrightActivity", "onResume");
        super.onResume();
        // Runs on every resume, so the check repeats after the user leaves for a permission dialog
        // or the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StoragePermissionCheck(this);
        }
    }

    @Override
    protected void onPause() {
        // do pause action
        Log.i("AboutCopyrightActivity", "OnPause");
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        Log.i("AboutCopyrightActivity", "OnDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i("AboutCopyrightActivity", "onSaveInstanceState");
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mRet = false;

        // Only the up item returns true; any other id is left unconsumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                mRet = true;
                break;
        }
        return mRet;
    }

    private void setTextType() {
        TextView textview = (TextView) findViewById(R.id.about_copyright_content_title);
        // The appearance is applied first and bold is added after it, so the bold sits on top of
        // whatever typeface the appearance set instead of being replaced by it.
        textview.setTextAppearance(this, R.style.TextAppearance_AsusRes_Medium);
        textview.setTypeface(textview.getTypeface(), Typeface.BOLD);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        Log.d("AboutCopyrightActivity", "onRequestPermissionsResult");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && requestCode == 0) {
            // Overwrites any earlier value, so a result that reports no rebuild clears a pending
            // one.
            mNeedRecreate = PermissionCheck.CheckPermissionResult(this,
                    permissions, grantResults);
        }
    }

    private void StoragePermissionCheck(Activity activity) {
        // Storage is checked only when ShowAllRequestPermissions returns false.
        if (!PermissionCheck.ShowAllRequestPermissions(activity)) {
            if (!PermissionCheck.HasStoragePermission(activity)) {
                Log.e("AboutCopyrightActivity", "Storage permission is deny");
                PermissionCheck.ShowStorageRequestPermissions(activity);
            } else {
                Log.d("AboutCopyrightActivity", "Storage permission is allow");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("AboutCopyrightActivity", "onActivityResult");
        switch (requestCode) {
            case 52314: {
                // Once a rebuild is pending, this result cannot cancel it.
                if (!mNeedRecreate) {
                    mNeedRecreate = PermissionCheck
                            .PermissionCheckOnResult(this);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Waiting for focus holds the rebuild back until this window is in front again.
        if (hasFocus && mNeedRecreate) {
            recreate();
        }
    }
}
