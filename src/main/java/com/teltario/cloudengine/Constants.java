package com.teltario.cloudengine;

/**
 * Publish rights are kept apart from the read sets. PERMISSIONS_ALL, which is used to build
 * tokens, holds only public_profile.
 */
public class Constants {
	/**
	 * AppId is need by Facebook verify
	 */
	public static final String[] APP_IDs = {
								   "YOUR_FACEBOOK_APP_ID" //AppID of Facebook
								   };
	
	/**
	 * Facebook Graph API permission definition
	 */
	public static final String[] PERMISSIONS_ALL = {"public_profile"};
	public static final String[] PERMISSIONS_READ = {"public_profile"};
	public static final String[] PERMISSIONS_PUBLISH = {"publish_actions"};
	
	/*Should define the permission what set you want to build when first login*/
	public static final String[] PERMISSIONS_BASE = {"public_profile"};
}
