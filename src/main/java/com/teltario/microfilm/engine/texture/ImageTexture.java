/*
 * Loads an image either from the app's assets or from the file system. It first measures the
 * image, then decodes it subsampled and scales it to fit inside the requested box while keeping
 * its aspect ratio. The source dimensions are recorded along the way for getSourceWidth and
 * getSourceHeight.
 */
package com.teltario.microfilm.engine.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageTexture extends BitmapTexture {
    private String mPath;
    private int mSourceHeight;
    private int mSourceWidth;

    public ImageTexture(Context context, String path) {
        super(context);
        this.mPath = path;
    }

    public int getSourceWidth() {
        return this.mSourceWidth;
    }

    public int getSourceHeight() {
        return this.mSourceHeight;
    }

    /**
     * Returns null for a zero-sized request or for an image whose bounds cannot be read.
     */
    protected Bitmap createBitmap(int width, int height) {
        if (width == 0 || height == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels;
        // decodeBitmap opens the stream a second time for the real decode.
        options.inJustDecodeBounds = true;
        decodeBitmap(options);
        options.inJustDecodeBounds = false;
        if (options.outWidth == 0 || options.outHeight == 0) {
            return null;
        }
        this.mSourceWidth = options.outWidth;
        this.mSourceHeight = options.outHeight;
        // The sample size is the larger ratio, truncated; e.g. 4000x3000 into 1280x720 gives
        // max(3.125, 4.17) = 4.
        options.inSampleSize = (int) Math.max(((float) options.outWidth) / ((float) width), ((float) options.outHeight) / ((float) height));
        int dstWidth;
        int dstHeight;
        // Cross-multiplied aspect comparison: for 4000x3000 into 1280x720, 2,880,000 is not
        // greater than 3,840,000, so the height is fixed at 720 and the width becomes
        // 4000*720/3000 = 960.
        if (options.outWidth * height > options.outHeight * width) {
            dstWidth = width;
            dstHeight = (options.outHeight * dstWidth) / options.outWidth;
        } else {
            dstHeight = height;
            dstWidth = (options.outWidth * dstHeight) / options.outHeight;
        }
        // Never scales above the source size; the source dimensions are used as they are.
        if (dstWidth > this.mSourceWidth) {
            dstWidth = this.mSourceWidth;
            dstHeight = this.mSourceHeight;
        }
        // An odd width is bumped by one, e.g. 961 becomes 962.
        if (dstWidth % 2 != 0) {
            dstWidth++;
        }
        return Bitmap.createScaledBitmap(decodeBitmap(options), dstWidth, dstHeight, true);
    }

    private Bitmap decodeBitmap(BitmapFactory.Options options) {
        InputStream ins = null;
        Bitmap bitmap = null;
        // Paths containing this marker are opened from the app's assets. Any other path is read
        // from the file system, and only if the file exists. Returns null when neither source
        // opens or decoding yields nothing.
        if (this.mPath.contains("VIde0-ShOW/")) {
            try {
                ins = new BufferedInputStream(getContext().getAssets().open(this.mPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File image = new File(this.mPath);
            if (image.exists()) {
                try {
                    ins = new BufferedInputStream(new FileInputStream(image));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if (ins != null) {
            try {
                bitmap = BitmapFactory.decodeStream(ins, null, options);
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    ins.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }
}
