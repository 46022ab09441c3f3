package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Something that can produce a bitmap off the UI thread: a photo, or the thumbnail of a video.
 */
public interface SmartImage {
    Bitmap getBitmap(Context context);

    Bitmap getBitmapVideo(Context context);
}
