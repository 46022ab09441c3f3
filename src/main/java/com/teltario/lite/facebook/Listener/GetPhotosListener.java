package com.teltario.lite.facebook.Listener;

import com.teltario.lite.facebook.data.Photo;

import java.util.List;

/**
 * Login callbacks plus the photos of an album. Called on a worker thread.
 */
public interface GetPhotosListener extends LoginListener {
	/**
	 * @param photos the photos, or null on error
	 * @param error the error message, or null on success
	 */
	public void onResult(List<Photo> photos, String error);
}
