/*
 * Extends SNSAlbum with a private update flag that starts false.
 */
package com.teltario.lite.facebook.data;

import com.teltario.lite.facebook.snsdata.SNSAlbum;

public class Album extends SNSAlbum {

	private boolean mNeedUpdate = false;

}
