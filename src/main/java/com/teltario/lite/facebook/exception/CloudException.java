package com.teltario.lite.facebook.exception;

/**
 * A Graph API request that failed. The message is the one Facebook gave, or "unknow error"; it
 * is shown in the upload-failed notification.
 */
public class CloudException extends Exception {

	public CloudException(String message) {
		super(message);
	}
}
