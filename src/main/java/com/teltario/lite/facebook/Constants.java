package com.teltario.lite.facebook;

/**
 * Facebook Graph API permission sets. Publish rights are kept apart from the read sets.
 * PERMISSIONS_ALL, which a cached token must hold to count as logged in, holds only
 * public_profile.
 */
public class Constants {
	public static final String[] PERMISSIONS_ALL = {"public_profile"};
	public static final String[] PERMISSIONS_PUBLISH = {"publish_actions"};

	/*Should define the permission what set you want to build when first login*/
	public static final String[] PERMISSIONS_BASE = {"public_profile"};
}
