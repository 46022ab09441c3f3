/*
 * Loads thumbnails and downsampled images for URLs or local paths, through a process-wide
 * two-level cache: memory plus external storage. getBitmap and getBitmapVideo share one static
 * cache, build it from the first non-null Context, check the memory cache first, and write any
 * fresh result back to both levels. getBitmapFromUrl does the real loading. A local file gets a
 * two-pass decode scaled to the grid item size and is then rotated by its EXIF tag. An HTTP URL is
 * buffered through readStream and scaled to the screen. clearMemoryCache drops the shared cache,
 * and the next load rebuilds it.
 */
package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.teltario.mediapicker.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImage implements SmartImage {
    private String url;
    /**
     * accessToken is sent only when isSecure is true, as a Bearer Authorization header on HTTP
     * downloads. The one-argument constructor leaves both off.
     */
    private boolean isSecure = false;
    private String accessToken = null;

    public WebImage(String url) {
        this.url = url;
    }

    public WebImage(String url, boolean isSecure, String accessToken) {
        this.url = url;
        this.isSecure = isSecure;
        this.accessToken = accessToken;
    }

    /**
     * Shared by every instance and created lazily. clearMemoryCache sets it back to null, and the
     * static getters return null until a load creates it again.
     */
    private static WebImageCache webImageCache;

    /**
     * You should call {@link WebImage#clearMemoryCache} in your onDestroy method
     */
    @Override
    public Bitmap getBitmapVideo(Context context) {

        // A null context fails only while no cache exists yet. Once an earlier call has built the
        // cache, a null context still goes on to load.
        if (context == null && webImageCache == null) {
            return null;
        }

        if (webImageCache == null) {
            webImageCache = new WebImageCache(context);
        }

        Bitmap bitmap = null;

        if (url == null) {
            return bitmap;
        }

        if (webImageCache != null) {
            bitmap = webImageCache.get(url);
        }

        // Lookup order is memory, then external cache, then a fresh load. Only a freshly loaded
        // bitmap is written back to both caches.
        if (bitmap == null) {
            bitmap = getBitmapInExternalCache(url);
            if (bitmap == null) {
                // Anything not starting with "http" is treated as a local video path and gets a
                // platform MICRO_KIND frame thumbnail.
                if (url.startsWith("http")) {
                    bitmap = getBitmapFromUrl(url);
                } else { //for local video
                    bitmap = ThumbnailUtils.createVideoThumbnail(url,
                            MediaStore.Video.Thumbnails.MICRO_KIND);
                }

                // A failed load is not cached, so the next call tries again.
                if (bitmap != null) {
                    if (webImageCache != null) {
                        webImageCache.put(url, bitmap);
                    }
                    ExternalCacheUtil.saveBitmapExternalCache(context, url, bitmap);
                }
            }
        }
        return bitmap;
    }


    @Override
    public Bitmap getBitmap(Context context) {

        if (context == null && webImageCache == null) {
            return null;
        }

        if (webImageCache == null) {
            webImageCache = new WebImageCache(context);
        }

        Bitmap bitmap = null;

        if (url == null) {
            return bitmap;
        }

        if (webImageCache != null) {
            bitmap = webImageCache.get(url);
        }

        // Unlike getBitmapVideo, a memory miss here skips the external cache and always reloads,
        // from a local file or over HTTP.
        if (bitmap == null) {
            bitmap = getBitmapFromUrl(url);
            if (bitmap != null) {
                if (webImageCache != null) {
                    webImageCache.put(url, bitmap);
                }
                ExternalCacheUtil.saveBitmapExternalCache(context, url, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * You call this method in your getView method of your adapter. Then it get bitmap from External cache(SDCard)
     */
    public static Bitmap getBitmapInExternalCache(String url) {
        // Returns null until a getBitmap or getBitmapVideo call has created the shared cache.
        return webImageCache != null && url != null ? webImageCache.getFromExternalCache(url) : null;
    }

    /**
     * You call this method in your getView method of your adapter. Then it get bitmap from LRU cache(memory)
     */
    public static Bitmap getBitmapInLRUCache(String url) {
        return webImageCache != null && url != null ? webImageCache.getFromLRUCache(url) : null;
    }

    /**
     * You should call this method in your onDestroy method
     */
    public static void clearMemoryCache() {
        try {
            if (webImageCache != null) {
                webImageCache.clearMemoryCache();
                // Dropping the reference makes the next load build a new cache from its own
                // context.
                webImageCache = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap getBitmapFromUrl(String imageUrl) {
        Bitmap bitmap = null;
        // A local path is downsampled to about grid-item size, and a downloaded image is sized to
        // the screen.
        if (!imageUrl.startsWith("http")) {
            File imgFile = new File(imageUrl);

            if (imgFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the header, so outWidth and outHeight are known
                // without allocating pixels.
                options.inJustDecodeBounds = true;
                Tool.decodeFile(imgFile.getAbsolutePath(), options);
                int heightRatio = 1;
                int widthRatio = 1;
                int inSampleSize = 1;
                int reqWidth = Tool.getGridItemSize();
                int reqHeight = 0;

                // Zero dimensions mean the header could not be read, so both targets fall back to
                // the grid size.
                if (options.outWidth == 0 || options.outHeight == 0) {
                    reqHeight = Tool.getGridItemSize();
                } else {
                    // Integer ratios keep the short side at the grid size. With a grid of 200, a
                    // 2000x4000 portrait gives ratio 2 and a 200x400 target, and a 3000x4000 one
                    // gives ratio 1 and 200x200. A 4000x2000 landscape gives 400x200, and a square
                    // takes the landscape branch with ratio 1.
                    if (options.outWidth < options.outHeight) {
                        heightRatio = options.outHeight / options.outWidth;
                        reqHeight = reqWidth * heightRatio;
                    } else {
                        reqHeight = Tool.getGridItemSize();
                        widthRatio = options.outWidth / options.outHeight;
                        reqWidth = reqHeight * widthRatio;
                    }
                }

                inSampleSize = Tool.calculateInSampleSize(options, reqWidth, reqHeight);
                // Decode bitmap with inSampleSize set
                options.inSampleSize = inSampleSize;
                // The second pass decodes real pixels with the sample factor. RGB_565 stores two
                // bytes per pixel instead of four, at the cost of alpha.
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = Tool.decodeFile(imgFile.getAbsolutePath(), options);
                if (bitmap == null) {
                    return null;
                }
                try {
                    ExifInterface exif = new ExifInterface(imageUrl);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    int rotate = 0;
                    // Only the three pure rotation tags are applied. Flips, transposes and missing
                    // or undefined tags leave the image as decoded.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                        default:
                            rotate = 0;
                    }

                    if (rotate != 0) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();

                        // Setting pre rotate
                        Matrix mtx = new Matrix();
                        mtx.preRotate(rotate);

                        // Rotate the bitmap and release the original one
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        } else {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(imageUrl);
                conn = (HttpURLConnection) url.openConnection();
                // The connect and read phases are each bounded, at 5000 ms.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                if (isSecure) {
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                conn.connect();
                // Any status other than 200 leaves bitmap null. The body is fully buffered so it
                // can be decoded twice: once for bounds, once for pixels.
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    byte[] data = readStream(is);
                    DisplayMetrics displayM = Tool.getDisplayMetrics();
                    // decode inputStream bitmap
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // The image's longer side is fitted to the screen's longer side, keeping the
                    // aspect. On a 1080x1920 screen canvasSize is 1920, so a 4000x3000 image
                    // targets 1920x1440 (3000*1920/4000) and a 3000x4000 one targets 1440x1920.
                    // Multiplying before dividing keeps the integer result close.
                    int canvasSize = displayM.widthPixels > displayM.heightPixels ? displayM.widthPixels : displayM.heightPixels;
                    int reqWidth;
                    int reqHeight;
                    if (options.outWidth > options.outHeight) {
                        reqWidth = canvasSize;
                        reqHeight = options.outHeight * reqWidth / options.outWidth;
                    } else {
                        reqHeight = canvasSize;
                        reqWidth = options.outWidth * reqHeight / options.outHeight;
                    }
                    int inSampleSize = Tool.calculateInSampleSize(options, reqWidth, reqHeight);
                    options.inSampleSize = inSampleSize;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bitmap;
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns every byte; an empty stream
     * gives a zero-length array. Read errors propagate, while failures on close are only logged.
     * The input stream is closed here, so callers must not reuse it.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) { // -1 is the end of the stream
            outStream.write(buffer, 0, len);
        }
        try {
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the buffered data.
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outStream.toByteArray(); // convert stream to byte array
    }
}
