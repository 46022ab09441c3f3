package com.teltario.lite.facebook.Listener;

import com.teltario.lite.facebook.data.Album;

import java.util.List;

/**
 * Login callbacks plus the albums of a user.
 */
public interface GetAlbumsListener extends LoginListener {
	/**
	 * @param albums the albums, or null on error
	 * @param error the error message, or null on success
	 */
	public void onResult(List<Album> albums, String error);
}
