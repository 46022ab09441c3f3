/*
 * Contract for a frame: an ID for lookup, a bitmap and its release.
 */
package com.teltario.microfilm.frames;

import android.graphics.Bitmap;

public abstract class Frames{
	public abstract int getFramesID();
	public abstract Bitmap getFramesBitmap();
	public abstract void destoryBitmap();
}
