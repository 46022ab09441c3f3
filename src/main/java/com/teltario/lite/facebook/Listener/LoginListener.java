package com.teltario.lite.facebook.Listener;

/**
 * The callback interface, gets the result of a Facebook login.
 */
public interface LoginListener {
	/**
	 * Callback invoked when login succeeds.
	 * @param source
	 */
	public void onLoginSuccess(int source);

	/**
	 * Callback invoked when login fails.
	 * @param source
	 * @param errorCode 57601 permission denied, 57602 cancelled, 57603 failure, 57605 account error
	 * @param msg
	 */
	public void onLoginFail(int source, int errorCode, String msg);
}
