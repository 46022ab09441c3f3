/*
 * A one-method callback interface that hands a MediaInfo to whichever class implements it.
 */
package com.teltario.microfilm.util;

import com.teltario.microfilm.media.MediaInfo;

public interface LoadControl {
    void DoneLoadBitmap(MediaInfo mediaInfo);
}
