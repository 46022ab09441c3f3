package com.teltario.lite.facebook.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.teltario.lite.facebook.R;

/**
 * Hints shown when Facebook can't be reached from this device.
 */
public class DialogUtils {

	/**
	 * Type 0: the official Facebook app is missing and there is no Google account to get it from
	 * the Play Store, so the user is told to install it. The dialog needs an activity window.
	 */
	public void sendActivity(Context context, int type) {
		if (type == 0 && context instanceof Activity) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.facebook)
					.setMessage(R.string.install_fb_app)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	}
}
