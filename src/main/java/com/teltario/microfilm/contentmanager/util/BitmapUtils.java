/*
 * Each decoder makes two passes over the same source. A bounds-only decode fills outWidth and
 * outHeight, calculateInSampleSize turns them into a sample factor, and a second decode with that
 * factor returns the pixels. The URL decoder first reads the whole response into a byte array so
 * that it can decode it twice. rotateBitmap is a separate step for file-decoded bitmaps, since
 * BitmapFactory does not apply EXIF orientation itself.
 */
package com.teltario.microfilm.contentmanager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes thumbnails no bigger than needed: the image is sampled down by a power of two while
 * both sides stay at least the requested size. Each decode returns null when it fails.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    /**
     * Used for both the connect and the read timeout; the read limit applies to each wait for
     * data, not to the whole download.
     */
    private static final int TIMEOUT_MS = 15000;

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the decode allocates no pixels and returns null; it only
            // fills outWidth and outHeight for the sample calculation.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Must be cleared, or the second decode would also fill only the bounds and return
            // null.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decode " + path + ": " + e);
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Context context, int resId, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        } catch (Exception e) {
            Log.e(TAG, "decode resource " + resId + ": " + e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decode resource " + resId + ": " + e);
            return null;
        }
    }

    /**
     * Downloads the image (blocking, so not on the main thread) and decodes it sampled.
     */
    public static Bitmap decodeSampledBitmapFromUrl(String url, int reqWidth, int reqHeight) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status but 200 gives null without reading the body; the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "decode " + url + ": HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            // The whole body is kept in memory because the stream can be read only once, while the
            // decode needs two passes; a large image costs its full compressed size here.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            byte[] data = out.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Log.e(TAG, "decode " + url + ": " + e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decode " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Turns a bitmap decoded from path upright by the file's EXIF orientation. The bitmap itself
     * is returned when it needs no turn, is null, or the EXIF can't be read.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return bitmap;
        }
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            // Mirrored orientations and any other value leave degrees at 0, so the bitmap comes
            // back unturned.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "read EXIF of " + path + ": " + e);
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 degrees the result has its width and height swapped. The source is
        // recycled only when a new bitmap came back, so a caller must keep the returned bitmap and
        // not the one it passed in.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Example: a 4000x3000 image asked for at 400x300 halves to 2000x1500. The loop doubles
        // the factor through 2 and 4 to 8, because 2000/4=500 and 1500/4=375 still pass. At 8 it
        // stops, as 2000/8=250 is below 400. The decode is then about 500x375, both sides at least
        // the request.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image no bigger than the request on both sides keeps a factor of 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
