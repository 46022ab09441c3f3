package com.teltario.lite.facebook.Listener;

import android.content.Intent;

/**
 * Lets the login screen hand the follow-up post screen back to the caller, which starts it.
 */
public interface LoginCallback {
	public void onLoginSuccessCallback(Intent intent);
}
