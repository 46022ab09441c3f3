package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.mediapicker.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The second level of the image cache: thumbnails as files in the app's external cache folder,
 * one per source, named by the MD5 of the source. The folder found with the first context is
 * kept, so later calls may pass none.
 */
public class ExternalCacheUtil {
    private static final String TAG = "ExternalCacheUtil";
    private static final String FOLDER = "picker_images";

    private static File sCacheDir = null;

    /** The cache folder, created when missing; null when no context has given one yet. */
    public static synchronized File getCacheDir(Context context) {
        if (context != null) {
            File base = context.getExternalCacheDir();
            if (base == null) {
                base = context.getCacheDir();
            }
            sCacheDir = new File(base, FOLDER);
        }
        if (sCacheDir != null && !sCacheDir.exists()) {
            sCacheDir.mkdirs();
        }
        return sCacheDir;
    }

    public static File getCacheFile(Context context, String url) {
        File dir = getCacheDir(context);
        return dir == null ? null : new File(dir, Tool.encrypt(url));
    }

    public static void saveBitmapExternalCache(Context context, String url, Bitmap bitmap) {
        File file = getCacheFile(context, url);
        if (file == null || bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.d(TAG, "saveBitmapExternalCache: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Null when the source has no cached file. */
    public static Bitmap getBitmapExternalCache(Context context, String url) {
        File file = getCacheFile(context, url);
        if (file == null || !file.exists()) {
            return null;
        }
        return Tool.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
    }

    public static long folderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? folderSize(f) : f.length();
            }
        }
        return size;
    }

    public static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    clear(f);
                }
                f.delete();
            }
        }
    }
}
