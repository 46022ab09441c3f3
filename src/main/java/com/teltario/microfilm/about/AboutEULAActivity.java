/*
 * Shows the EULA text, turning the plain site address in one paragraph into a tappable link, and
 * closes on Back or the up arrow. On API 23 and above, onResume checks storage permission.
 * onRequestPermissionsResult and onActivityResult set mNeedRecreate, and onWindowFocusChanged
 * calls recreate() once focus returns. The lifecycle overrides mostly log and defer to the
 * superclass.
 */
package com.teltario.microfilm.about;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.util.MultiWindowUtils;

public class AboutEULAActivity extends Activity {
	
	static String TAG = AboutEULAActivity.class.getSimpleName();
	/**
	 * Set by the permission callbacks and consumed by onWindowFocusChanged; the recreated instance
	 * starts again at false.
	 */
	private boolean mNeedRecreate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
                                     LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.asus_about_eula_activity);
		MultiWindowUtils.updateStatusBar(this); // for status bar color

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
		setTextType();
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		Log.i(TAG, "onMultiWindowModeChanged");
		// Passes the new mode straight through so the status bar matches it.
		MultiWindowUtils.updateStatusBar(this, isInMultiWindowMode);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		if (Build.VERSION.SDK_INT >= 23) {
			StoragePermissionCheck(this);
		}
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
        // Finishing directly makes Back and the up arrow behave the same.
        finish();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState");
		// Only logs; this screen keeps no state of its own to save.
		super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
		TextView eulaContentText = (TextView) findViewById(R.id.about_eula_content);
		// The appearance is applied first because it can replace the typeface; bold is then
		// layered on whatever typeface the style set.
		eulaContentText.setTextAppearance(this, R.style.TextAppearance_AsusRes_Medium);
		eulaContentText.setTypeface(eulaContentText.getTypeface(), Typeface.BOLD);
		
		TextView eulaContent11Text = (TextView) findViewById(R.id.about_eula_content_1_1);
		String newNotice = getResources().getString(R.string.eula_content_1_1);
		// Every occurrence of the plain site text becomes an anchor; Html.fromHtml turns it into a
		// link span, and LinkMovementMethod is what makes that span respond to taps.
		newNotice = newNotice.replace("www.opensource.org/licenses",
				  "<a href=http://opensource.org/licenses>www.opensource.org/licenses</a>");
		eulaContent11Text.setText(Html.fromHtml(newNotice));
		eulaContent11Text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult");
		if (Build.VERSION.SDK_INT >= 23) {
			// Only request code 0 is handled; its result decides whether the screen recreates on
			// next focus.
			if (requestCode == 0) {
				mNeedRecreate = PermissionCheck.CheckPermissionResult(this,permissions,grantResults);
			}
		}
	}

	private void StoragePermissionCheck(Activity activity) {
		// The storage check runs only when ShowAllRequestPermissions returns false.
		if (!PermissionCheck.ShowAllRequestPermissions(activity)) {
			if (!PermissionCheck.HasStoragePermission(activity)) {
				Log.e(TAG, "Storage permission is deny");
				PermissionCheck.ShowStorageRequestPermissions(activity);
			}else {
				Log.d(TAG, "Storage permission is allow");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		Log.i(TAG, "onActivityResult");
		switch (requestCode) {
			case 52314: {
				// Set only while still false, so a true from onRequestPermissionsResult is not
				// lost.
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
		// Deferred until focus returns, after the permission prompt or other screen has closed.
		if (hasFocus && mNeedRecreate) {
			recreate();
		}
	}
}
