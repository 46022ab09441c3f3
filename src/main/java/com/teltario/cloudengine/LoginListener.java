package com.teltario.cloudengine;

/**
 * The callback Interface, get result of facebook login.
 */
public interface LoginListener {
	/**
	 * Callback invoked when login success.
	 * @param source
	 */
    public void onLoginSuccess(int source);
    
    /**
     * Callback invoked when login fail.
	 * @param source
	 * @param errorCode
	 * @param msg
     */
    public void onLoginFail(int source, int errorCode, String msg);

    /**
     * Callback invoked when post video is started.
     * @param appName
     * @param videoPath
     * @param thumbnail
     */
	public void onPostVideo(String appName,
			String videoPath, String thumbnail);
}
