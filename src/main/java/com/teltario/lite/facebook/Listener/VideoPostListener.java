package com.teltario.lite.facebook.Listener;

/**
 * Login callbacks plus the start of a video post.
 */
public interface VideoPostListener extends LoginListener {
	/**
	 * Callback invoked when the video post starts, before the upload.
	 * @param account the current Facebook profile id, or null when no profile is loaded
	 * @param message
	 * @param videoUrl
	 */
	public void onPostVideo(String account, String message, String videoUrl);
}
