package com.teltario.lite.facebook.Listener;

/**
 * Login callbacks plus the start of a picture post.
 */
public interface PicturePostListener extends LoginListener {
	/**
	 * Callback invoked when the picture post starts, before the upload.
	 * @param account the current Facebook profile id, or null when no profile is loaded
	 * @param message
	 * @param pictureUrl
	 */
	public void onPostPicture(String account, String message, String pictureUrl);
}
