/*
 * Shows the open-source attribution screen: a bold heading and a body whose listed license
 * addresses become tappable links. setTextType builds the body by wrapping each address from
 * HYPERLINK_STRINGS in an anchor and rendering the result as HTML. On API 23 and above, onResume
 * checks storage permission. The permission callbacks set mNeedRecreate, and onWindowFocusChanged
 * calls recreate() once focus returns.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.util.MultiWindowUtils;

public class AboutOpenSourceActivity extends Activity {
	
	static String TAG = AboutOpenSourceActivity.class.getSimpleName();
	/**
	 * Exact addresses searched for in the body text; an address must match character for character
	 * to become a link, and any address that does not appear leaves the text unchanged.
	 */
	private static final String[] HYPERLINK_STRINGS = {
			"https://github.com/koral--/android-gif-drawable/blob/master/LICENSE",
			"https://github.com/uservoice/uservoice-android-sdk",
			"http://code.google.com/p/ringdroid/",
			"http://www.apache.org/licenses/LICENSE-2.0.html",
			"https://developer.android.com/sdk/terms.html",
			"http://opensource.org/licenses/BSD-3-Clause"
	};
	/**
	 * Set by the permission callbacks and read on focus; the recreated instance starts again at
	 * false.
	 */
	private boolean mNeedRecreate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                     LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.asus_about_opensource_activity);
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
		// Passes the new multi-window state through so the status bar matches it.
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
		// Only logs; nothing extra is saved.
		super.onSaveInstanceState(savedInstanceState);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        // Returning true lets the options menu be displayed.
        return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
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
        // Only the home item is consumed; others return false without calling the superclass.
        return result;
    }
	
	private void setTextType() {
		TextView attributionNoticeText = (TextView) findViewById(R.id.attribution_notice);
		String stringToSet = getResources().getString(R.string.attribution_notice);
		// Shows the heading without its last character, e.g. 10 characters show the first 9; an
		// empty resource would make substring throw.
		attributionNoticeText.setText(stringToSet.substring(0, stringToSet.length() - 1));

        // The style is applied before bold because it can replace the typeface that bold builds
        // on.
        attributionNoticeText.setTextAppearance(this, R.style.TextAppearance_AsusRes_Medium);
		attributionNoticeText.setTypeface(attributionNoticeText.getTypeface(), Typeface.BOLD);

		stringToSet = getResources().getString(R.string.attribution_notice_multicontent);
		TextView taxContentText = (TextView) findViewById(R.id.attribution_notice_content);
		// Turn each known license URL into a clickable link
		for(String hyperlink : HYPERLINK_STRINGS) {
			// Every occurrence of the address is replaced, e.g. address X becomes "<a
			// href=X>X</a>".
			stringToSet = stringToSet.replace(hyperlink,
					"<a href="+hyperlink+">" + hyperlink + "</a>");
		}
		taxContentText.setText(Html.fromHtml(stringToSet));
		// Without LinkMovementMethod the link spans from Html.fromHtml would render but not
		// respond to taps.
		taxContentText.setMovementMethod(LinkMovementMethod.getInstance());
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
				// overwritten.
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
		// Deferred until the window regains focus, after the permission prompt or other screen has
		// closed.
		if (hasFocus && mNeedRecreate) {
			recreate();
		}
	}
}
