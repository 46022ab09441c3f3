/*
 * Shows an about screen with two rows: a checkbox row that turns two broadcast receivers on or off
 * together and stores the choice in private preferences, and a version row that opens
 * AboutDetailActivity. On API 23 and later each resume runs the storage permission check. A
 * permission result from onRequestPermissionsResult or onActivityResult can set mNeedRecreate, and
 * the activity then recreates itself when its window next gains focus. On resume it also finishes
 * itself when TabMainActivity.mFBPicking is set and the application's mFbMessengerActivity is
 * absent or complete.
 */
package com.teltario.microfilm.about;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.PermissionCheck;
import com.teltario.microfilm.tab.TabMainActivity;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.miniservice.MiniBroadcastReceiver;
import com.teltario.miniservice.NotifyBroadcast;

public class AboutActivity extends Activity {
	static String TAG = "AboutActivity";
	/**
	 * Name of the private preference file and of the boolean key in it that records the checkbox
	 * state; a missing key reads as true.
	 */
	private final String MINI_PREFERENCE = "MiniPreference";
	private final String CHECKBOX_STATE = "checkbox_state";
	/**
	 * Read only in onWindowFocusChanged; nothing here resets it, because recreate() builds a fresh
	 * instance whose field starts false.
	 */
	private boolean mNeedRecreate = false;
	private SharedPreferences miniSharePrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prevent keyboard auto popup
		getWindow()
				.setSoftInputMode(
						android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
								| android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.asus_about_activity);

		MultiWindowUtils.updateStatusBar(this);
		// Lollipop and later get the light system background, older versions a transparent one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AboutActivity.this.findViewById(R.id.about_activity_view)
					.setBackground(
							getResources().getDrawable(
									android.R.color.background_light));
		} else {
			AboutActivity.this.findViewById(R.id.about_activity_view)
					.setBackground(
							getResources().getDrawable(
									android.R.color.transparent));
		}
		// getActionBar() can return null when the theme has no action bar, so the up-arrow setup
		// is skipped in that case; up clicks are handled in onOptionsItemSelected.
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);

		}

		setOnclickListener();

	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);

		Log.i(TAG, "onMultiWindowModeChanged");
		MultiWindowUtils.updateStatusBar(this, isInMultiWindowMode);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

		// Runtime permissions exist only from API 23, and the check repeats on every resume, so
		// coming back from a permission dialog or the settings screen checks again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StoragePermissionCheck(this);
		}

		// When mFBPicking is false, or the messenger activity exists but is not complete, the
		// screen stays open.
		if (TabMainActivity.mFBPicking) {
			if (((MicroFilmImpl) this.getApplication()).mFbMessengerActivity == null
					|| (((MicroFilmImpl) this.getApplication()).mFbMessengerActivity != null && ((MicroFilmImpl) this
							.getApplication()).mFbMessengerActivity
							.isComplete())) {
				// When the application from the background into the
				// foreground and FB CallBack completed, Finish this Activity
				finish();
			}

		}
	}

	@Override
	protected void onPause() {
		// do pause action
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
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onSaveInstanceState");
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mRet = false;

		// Only the home (up) item is consumed; any other id returns false and is not handled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			mRet = true;
			break;
		}
		return mRet;
	}

	private void setOnclickListener() {
		LinearLayout about_instant_minimovie = (LinearLayout) findViewById(R.id.about_instant_minimovie);
		TextView about_instant_minimovie_text = (TextView) findViewById(R.id.about_instant_minimovie_text);
		about_instant_minimovie_text
				.setText(getResources().getString(
						R.string.instant_title,
						getResources().getString(R.string.micromovie_title)));
		// ripple effect on Lollipop and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			about_instant_minimovie.setBackground(getResources().getDrawable(
					R.drawable.about_ripple_selector));
		} else {
			about_instant_minimovie
					.setBackground(getResources()
							.getDrawable(
									R.drawable.about_listview_press_background));
		}

		// config checkBox as previous record
		miniSharePrefs = getSharedPreferences(
				MINI_PREFERENCE, Context.MODE_PRIVATE);

		// The default of true makes the checkbox show ticked on first launch, before anything has
		// been stored.
		boolean checkboxState = miniSharePrefs.getBoolean(CHECKBOX_STATE, true);
		CheckBox checkbox = (CheckBox) about_instant_minimovie
				.findViewById(R.id.about_instant_minimovie_checkbox);

		checkbox.setChecked(checkboxState);

		// A tap anywhere on the row toggles, and the checkbox's current state decides the
		// direction. The PackageManager and both ComponentName values are built once, when the
		// listener is created, and are reused on every click.
		about_instant_minimovie.setOnClickListener(new View.OnClickListener() {
			PackageManager pm = AboutActivity.this.getPackageManager();
			ComponentName MiniBroadcastReceiver = new ComponentName(
					AboutActivity.this, MiniBroadcastReceiver.class);
			ComponentName NotifyBroadcast = new ComponentName(
					AboutActivity.this, NotifyBroadcast.class);

			@Override
			public void onClick(View v) {
				CheckBox temp = (CheckBox) about_instant_minimovie
						.findViewById(R.id.about_instant_minimovie_checkbox);
				// if instant checkbox is already check, make both disable and
				// save sharedPreferences false
				if (temp.isChecked()) {
					// GA tracking sending instant minimovie off
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "About Setting", "Instant Minimovie", "Off", null);
					// DONT_KILL_APP keeps the running process alive while both receivers are
					// switched to disabled.
					pm.setComponentEnabledSetting(MiniBroadcastReceiver,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
					pm.setComponentEnabledSetting(NotifyBroadcast,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
					temp = (CheckBox) about_instant_minimovie
							.findViewById(R.id.about_instant_minimovie_checkbox);
					temp.setChecked(false);
					// commit() writes synchronously, so the stored value matches the ticked state
					// before onClick returns and is what the next onCreate reads back.
					miniSharePrefs.edit().putBoolean(CHECKBOX_STATE, false)
							.commit();
					// if instant checkbox is already uncheck, make both enable
				} else {
					// GA tracking sending instant minimovie on
                    AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "About Setting", "Instant Minimovie", "On", null);
					// Enabling turns both receivers back on and then asks the application to set
					// its monthly notify date, a step the off branch does not take.
					pm.setComponentEnabledSetting(MiniBroadcastReceiver,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
					pm.setComponentEnabledSetting(NotifyBroadcast,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
					((MicroFilmImpl) getApplication()).setMonthlyNotifyDate();
					temp = (CheckBox) about_instant_minimovie
							.findViewById(R.id.about_instant_minimovie_checkbox);
					temp.setChecked(true);
					miniSharePrefs.edit().putBoolean(CHECKBOX_STATE, true)
							.commit();

				}
			}

		});

		LinearLayout about_version = (LinearLayout) findViewById(R.id.about_version);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			about_version.setBackground(getResources().getDrawable(
					R.drawable.about_ripple_selector));
		} else {
			about_version
					.setBackground(getResources()
							.getDrawable(
									R.drawable.about_listview_press_background));
		}
		// The application context is used only to build the intent; the launch goes through this
		// activity, so no new-task flag is needed.
		about_version.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this
						.getApplicationContext(),
						AboutDetailActivity.class);
				AboutActivity.this.startActivity(intent);

			}

		});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult");
		// Only request code 0 is handled here; other codes leave mNeedRecreate unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& requestCode == 0) {
			// The result overwrites mNeedRecreate, so a later result reporting no rebuild clears
			// an earlier true.
			mNeedRecreate = PermissionCheck.CheckPermissionResult(this,
					permissions, grantResults);
		}
	}

	private void StoragePermissionCheck(Activity activity) {
		// The storage check runs only when ShowAllRequestPermissions returns false; when it
		// returns true nothing more happens here.
		if (!PermissionCheck.ShowAllRequestPermissions(activity)) {
			if (!PermissionCheck.HasStoragePermission(activity)) {
				Log.e(TAG, "Storage permission is deny");
				PermissionCheck.ShowStorageRequestPermissions(activity);
			} else {
				Log.d(TAG, "Storage permission is allow");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		switch (requestCode) {
		case 52314: {
			// For this request code a pending rebuild is never overwritten, because
			// PermissionCheckOnResult is consulted only while mNeedRecreate is still false.
			if (!mNeedRecreate) {
				mNeedRecreate = PermissionCheck.PermissionCheckOnResult(this);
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
		// Recreating on focus gain rather than inside the result callbacks waits until the window
		// is in front again, after any permission dialog or settings screen has gone.
		if (hasFocus && mNeedRecreate) {
			recreate();
		}
	}
}
