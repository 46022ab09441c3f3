package com.teltario.lite.facebook.data;

import com.teltario.lite.facebook.snsdata.SNSPhoto;

/**
 * A photo of a Facebook album, as read from the Graph API.
 */
public class Photo extends SNSPhoto {
}
