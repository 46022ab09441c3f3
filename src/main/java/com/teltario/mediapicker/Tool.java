package com.teltario.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.teltario.mediapicker.imageutil.ExternalCacheUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The picker's shared state and helpers: the mode of the current pick (set from the caller's
 * extras), display sizes, bitmap decoding, the stored Drive account and token, and the video
 * length store.
 */
public class Tool {
    private static final String TAG = "MediaPicker";
    private static final String PREFS = "MediaPickerTool";

    public static final int MICROFILM_STYLE = 0;
    public static final int COLLAGE_STYLE = 1;

    /** Videos are picked instead of photos. */
    public static boolean isVideoshow = false;
    private static boolean sAllowMultiSelect = false;
    /** One photo that replaces the previous pick instead of filling a pool. */
    private static boolean sIsFX = false;
    private static int sMaxPhotoCount = 50;
    private static String sAppName = "";

    private static int sGridItemSize = 0;
    private static DisplayMetrics sDisplayMetrics = null;
    private static long sTotalMemory = 0;

    /** Upper bound of the picker's external cache folder before it is emptied. */
    private static final long MAX_CACHE_BYTES = 100L * 1024 * 1024;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static boolean getIsVideoshow() {
        return isVideoshow;
    }

    public static void setIsVideoshow(boolean videoshow) {
        isVideoshow = videoshow;
    }

    public static boolean getAllowMultiSelect() {
        return sAllowMultiSelect;
    }

    public static void setAllowMultiSelect(boolean allow) {
        sAllowMultiSelect = allow;
    }

    public static boolean getIsFX() {
        return sIsFX;
    }

    public static void setIsFX(boolean fx) {
        sIsFX = fx;
    }

    public static int getMAXPhotoCount() {
        return sMaxPhotoCount;
    }

    public static void setMAXPhotoCount(int count) {
        sMaxPhotoCount = count;
    }

    public static String getAppName() {
        return sAppName;
    }

    public static void setAppName(String appName) {
        sAppName = appName;
    }

    /**
     * The picker serves the movie app and a collage app; the collage app's package name says so.
     */
    public static int getAppStyle(Context context) {
        if (context != null && context.getPackageName().toLowerCase(Locale.US).contains("collage")) {
            return COLLAGE_STYLE;
        }
        return MICROFILM_STYLE;
    }

    /**
     * China builds, which have no cloud sources: an OEM region starting with "cn", or a SKU or
     * product name starting with "cn" or "cucc", as the app itself decides.
     */
    public static boolean isCNSku(Context context) {
        String region = systemProperty("ro.build.asus.oem.region");
        String sku = systemProperty("ro.build.asus.sku");
        String product = systemProperty("ro.product.name");
        return region.startsWith("cn") || sku.startsWith("cn") || sku.startsWith("cucc")
                || product.startsWith("cn") || product.startsWith("cucc");
    }

    /** The lower-cased value of a system property, "" when unset or unreadable. */
    private static String systemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            return value == null ? "" : value.toLowerCase(Locale.US);
        } catch (Exception e) {
            log("systemProperty " + key + ": " + e);
            return "";
        }
    }

    /**
     * True when a network is connected; otherwise false, after a toast when showToast is set.
     */
    public static boolean checknetworkStatus(Context context, boolean showToast) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && showToast) {
            Toast.makeText(context.getApplicationContext(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public static int getGridItemSize() {
        return sGridItemSize;
    }

    public static void setGridItemSize(int size) {
        sGridItemSize = size;
    }

    /** Width of a grid column, which the square cells take as their side. */
    public static int getColumnWidth() {
        return sGridItemSize;
    }

    public static void setDisplayMetrics(DisplayMetrics dm) {
        sDisplayMetrics = dm;
    }

    /** Null until the picker has measured the display. */
    public static DisplayMetrics getDisplayMetrics() {
        return sDisplayMetrics;
    }

    public static void setTotalMemory(long bytes) {
        sTotalMemory = bytes;
    }

    public static long getTotalMemory() {
        return sTotalMemory;
    }

    /**
     * The share of the screen height the window has in multi-window mode, in tenths: the larger
     * window of a 1:2 split gives 6. A full-screen window gives 10.
     */
    public static int calculateMultiWindowRatio(Activity activity) {
        if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode()) {
            DisplayMetrics screen = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
            int windowHeight = activity.getResources().getConfiguration().screenHeightDp;
            int screenHeight = (int) (screen.heightPixels / screen.density);
            if (screenHeight > 0) {
                return windowHeight * 10 / screenHeight;
            }
        }
        return 10;
    }

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            log("decodeFile out of memory: " + path);
            return null;
        }
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at least as large as
     * asked. 4000x3000 asked at 1000x750 gives 4; a size of 0 asks for no reduction.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The Drive account in use. */
    public static void saveUserAccount(Context context, String account) {
        prefs(context).edit().putString("user_account", account).commit();
    }

    /** Null when no Drive account was chosen. */
    public static String restoreUserAccount(Context context) {
        return prefs(context).getString("user_account", null);
    }

    /** The OAuth token of the Drive account, sent as the Bearer token for Drive links. */
    public static void saveAccessToken(Context context, String token) {
        prefs(context).edit().putString("access_token", token).commit();
    }

    public static String restoreAccessToken(Context context) {
        return prefs(context).getString("access_token", null);
    }

    /** Kept across the camera activity, which may cost the picker its process. */
    public static void storeCapturePhotoPath(Context context, String path) {
        prefs(context).edit().putString("capture_photo_path", path).commit();
    }

    public static String restoreCapturePhotoPath(Context context) {
        return prefs(context).getString("capture_photo_path", null);
    }

    /**
     * A length in milliseconds in the given pattern: 75000 with "mm:ss" gives "01:15".
     */
    public static String getDateTime(long ms, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(ms));
    }

    /** MD5 of the text as 32 lower-case hex digits: the key of a path in the length store. */
    public static String encrypt(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            log("encrypt: " + e);
            return String.valueOf(text.hashCode());
        }
    }

    private static JSONObject readJson(File file) {
        if (file == null || !file.exists()) {
            return new JSONObject();
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return new JSONObject(new String(data, 0, off, "UTF-8"));
        } catch (Exception e) {
            log("readJson: " + e);
            return new JSONObject();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The value stored under key in the JSON file, or null when the file or key is missing. */
    public static String parseDataFormJson(File file, String key) {
        JSONObject json = readJson(file);
        return json.has(key) ? json.optString(key, null) : null;
    }

    /**
     * Stores key and value in the JSON file, keeping its other entries. A null value is not
     * stored.
     */
    public static synchronized void writeToJson(File file, String key, String value) {
        if (value == null) {
            return;
        }
        JSONObject json = readJson(file);
        OutputStream out = null;
        try {
            json.put(key, value);
            out = new FileOutputStream(file);
            out.write(json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            log("writeToJson: " + e);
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

    /** The video's length in milliseconds as a decimal string, or null if it can't be read. */
    public static String getVideoLength(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            log("getVideoLength: " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Empties the picker's external image cache once it has grown past its bound. */
    public static void clearCacheIfNecessary(Context context) {
        File dir = ExternalCacheUtil.getCacheDir(context);
        if (dir != null && ExternalCacheUtil.folderSize(dir) > MAX_CACHE_BYTES) {
            ExternalCacheUtil.clear(dir);
        }
    }

    /**
     * The pick is over: the mode taken from the caller's extras goes back to its defaults, so the
     * next caller starts from them.
     */
    public static void notifyFinishPicker() {
        isVideoshow = false;
        sAllowMultiSelect = false;
        sIsFX = false;
        sMaxPhotoCount = 50;
        sAppName = "";
    }

    /** Drops the display sizes held for the closed picker. */
    public static void releaseResource() {
        sDisplayMetrics = null;
        sGridItemSize = 0;
    }
}
