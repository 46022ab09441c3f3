/*
 * Static helpers for a content library on Android. They build storage paths under the app's files
 * and cache directories, delete extracted content folders recursively, and detect test and standby
 * modes by whether marker files exist. They also match JSON files by name suffix and get a country
 * code from an HTTP redirect, store it in a private file named "country" and fall back to the
 * device locale. The only mutable shared state is mCacheEnabled, which changes the directory
 * getCachePath picks for every caller in the process.
 */
package com.teltario.lib.cv.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentDataZip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CVUtils {
    private static final String TAG = CVUtils.class.getSimpleName();

    /**
     * Process-wide switch, true by default, read only by getCachePath; when false, cache paths
     * resolve to the files directory instead.
     */
    private static boolean mCacheEnabled = true;

    public static void setCacheEnabled(boolean enabled) {
        mCacheEnabled = enabled;
    }

    /**
     * Remove content folder
     *
     * @param item Content data item
     * @return Remove result, true => success, false => fail
     */
    public static boolean removeContentFolder(ContentDataItem item) {
        boolean result = false;

        // An item without zip data has no extract folder, so there is nothing to remove and the
        // result is false.
        ContentDataZip zipData = item.getContentZip();
        if (zipData == null) {
            return result;
        }

        File folder = new File(zipData.getExtractFolder());
        result = removeFolder(folder);
        return result;
    }

    public static boolean removeFolder(String folderPath) {
        boolean result = false;
        if (TextUtils.isEmpty(folderPath)) {
            return false;
        }
        File file = new File(folderPath);
        result = removeFolder(file);
        return result;
    }

    /**
     * Removes depth first: every child must be deleted before the directory itself can be, since
     * File.delete only removes empty directories.
     */
    public static boolean removeFolder(File folder) {
        boolean result = false;
        if(folder == null){
            return result;
        }
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                // The first child that fails to delete stops the walk with false, leaving any
                // later siblings and this folder in place.
                if (!removeFolder(child)) {
                    return result;
                }
            }
        }

        // The folder is renamed by appending the epoch time in seconds, e.g. "/a/item" at 1234
        // seconds becomes "/a/item1234", and the renamed path is then deleted.
        File adjustFolder = new File(folder.getAbsolutePath() + System.currentTimeMillis() / 1000);
        folder.renameTo(adjustFolder);
        // The result comes from deleting the renamed path, so success means the rename took effect
        // and the delete then worked.
        result = adjustFolder.delete();
        return result;
    }

    /**
     * Check test mode
     *
     * @return true => test mode, false => normal
     */
    public static boolean isTest() {
        // Test mode is set only by whether the marker file exists; its contents are never read.
        File file = new File(Constants.TEST.PATH_TEST);
        return file.exists();
    }

    /**
     * Check standby mode
     *
     * @return true => standby mode, false => normal
     */
    public static boolean isStandby() {
        File file = new File(Constants.TEST.PATH_STANDBY);
        return file.exists();
    }

    public static boolean isSimulateCdnException() {
        File file = new File(Constants.TEST.PATH_SIMULATE_CDN_EXCEPTION);
        // Both markers are required: the test marker and the CDN-exception marker.
        return isTest() && file.exists();
    }

    /**
     * Check content's files is exist of
     *
     * @param item Content data item.
     * @return Check check result, true => success, false = fail.
     */
    public static boolean isContentFilesExist(ContentDataItem item) {
        boolean result = false;
        // A null item is logged and treated as missing content rather than passed on.
        if (item == null) {
            LogUtils.e(TAG, "Check content fail cause by item is null.");
            return false;
        } else {
            result = item.isContentFileExist();
        }
        return result;
    }

    /**
     * Get file path
     *
     * @param context Application context
     * @return File path.
     */
    public static String getFilePath(Context context) {
        String filePath = "";
        if (context == null) {
            LogUtils.e(TAG, "Get fule path fail cause by context is null.");
        } else {
            filePath = context.getFilesDir().getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Get cache path
     *
     * @param context Application context
     * @return Cache path.
     */
    public static String getCachePath(Context context) {
        String storagePath = "";
        if (context == null) {
            LogUtils.e(TAG, "Get external path fail cause by context is null.");
        } else {
            // With caching on, external cache is preferred and internal cache is the fallback when
            // external storage is unavailable; with caching off, the persistent files directory is
            // used.
            if (mCacheEnabled) {
                if (context.getExternalCacheDir() == null) {
                    LogUtils.w(TAG, "Get external path fail, use cache path instead of file direction.");
                    storagePath = context.getCacheDir().getAbsolutePath();
                } else {
                    storagePath = context.getExternalCacheDir().getAbsolutePath();
                }
            } else {
                storagePath = context.getFilesDir().getAbsolutePath();
            }
        }
        return storagePath;
    }

    /**
     * Get index path
     *
     * @param context          Application context
     * @param serverDispatcher ServerDispatcher object
     * @return Index path
     */
    public static String getIndexPath(Context context, ContentVendor.ServerDispatcher serverDispatcher) {
        String indexPath = "";
        // With no dispatcher the bare name "index.json" is returned without any directory, unlike
        // the other branch, which returns a full path under the files directory.
        if (serverDispatcher == null) {
            LogUtils.w(TAG, "ServerDispatcher is null, use default index name.");
            indexPath = "index.json";
        } else {
            // Get index json name
            String jsonFileName = URLUtil.guessFileName(serverDispatcher.getIndexUrl(), null, null);
            if (TextUtils.isEmpty(jsonFileName)) {
                LogUtils.w(TAG, "Get index json file name fail.");
                jsonFileName = "index.json";
            }
            indexPath = getFilePath(context) + "/" + jsonFileName;
        }
        return indexPath;
    }

    /**
     * Get index folder
     *
     * @param context Application context
     * @return The json index folder
     */
    public static String getIndexFolder(Context context) {
        String indexFolder = getFilePath(context);
        return indexFolder;
    }

    public static String getFileNameFromPath(String path) {
        String name = "";
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // Splitting on "/" keeps the last segment, e.g. "a/b/c.zip" gives "c.zip"; because split
        // drops trailing empty strings, "a/b/" gives "b".
        String[] pathData = path.split("\\/");
        name = pathData[pathData.length - 1];
        return name;
    }

    public static boolean isDefaultJSONFile(File file) {
        boolean result = false;
        if (!file.isDirectory()) {
            String fileName = file.getName();
            // A name such as "x.default.json" splits into [x, default, json], so the last two
            // parts match and the file counts as the default JSON.
            String[] dataPart = fileName.split("\\.");
            if (dataPart.length > 0
                    && dataPart[dataPart.length - 1].equals("json")
                    && dataPart[dataPart.length - 2].equals("default")) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isLocaleJSONFile(File file, String locale) {
        boolean result = false;
        if (!file.isDirectory()) {
            String fileName = file.getName();
            // Same check as isDefaultJSONFile with the locale in place of "default", e.g.
            // "x.en_US.json" matches locale "en_US"; the match is case-sensitive.
            String[] dataPart = fileName.split("\\.");
            if (dataPart.length > 0
                    && dataPart[dataPart.length - 1].equals("json")
                    && dataPart[dataPart.length - 2].equals(locale)) {
                result = true;
            }
        }
        return result;
    }

    public static String getIpGeoLocation() {
        String countryCode = "";
        URL url = null;
        try {
            // The endpoint can be overridden through the system property cv.geo; otherwise the
            // built-in URL is used.
            url = new URL(System.getProperty("cv.geo", "https://geo.example/country"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return countryCode;
        }

        InputStream inputStream = null;
        HttpURLConnection client = null;
        try {
            client = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so the server's Location header can be read directly
            // instead of the final page.
            client.setInstanceFollowRedirects(false);
            String redirectPath = client.getHeaderField("Location");
            if (TextUtils.isEmpty(redirectPath)) {
                return countryCode;
            }
            // The country code is the fifth segment of the redirected path
            Uri uri = Uri.parse(redirectPath);
            List<String> pathSegment = uri.getPathSegments();
            if (pathSegment.size() >= 5) {
                // E.g. a redirect path "/a/b/c/d/us" yields segments [a, b, c, d, us], giving
                // "us"; shorter paths leave the code empty.
                countryCode = pathSegment.get(4);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    // The response stream is opened here only so it can be closed before the
                    // connection is dropped.
                    inputStream = client.getInputStream();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                client.disconnect();
            }
        }
        return countryCode;
    }

    public static boolean saveCountryCode(String countryCode, Context context) {
        LogUtils.d(TAG, "Save country code:" + countryCode);
        boolean success = false;
        try {
            // MODE_PRIVATE replaces any earlier contents, so only the latest code is kept; a null
            // context is caught and reported as false.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("country", Context.MODE_PRIVATE));
            outputStreamWriter.write(countryCode);
            outputStreamWriter.close();
            success = true;
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        return success;
    }

    public static String readCountryCode(Context context) {
        LogUtils.d(TAG, "Read country code");
        String countryCode = readFile(context, "country");
        /**
         * If the country code get fail, use local alternative.
         */
        if (TextUtils.isEmpty(countryCode)) {
            LogUtils.e(TAG, "The country code get fail, it is instead of locale....");
            // For language "en" and country "US", toString gives "en_US" and the last part
            // lowercased is "us"; with no country it is "en", so the language code is returned
            // instead.
            Locale locale = new Locale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
            String[] localeName = locale.toString().split("_");
            countryCode = localeName[localeName.length - 1].toLowerCase();
        }
        return countryCode;
    }

    /**
     * Returns "" when the file is missing, unreadable or the context is null; callers treat empty
     * as absent.
     */
    public static String readFile(Context context, String fileName) {
        String ret = "";

        try {

            InputStream inputStream = context.openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    // Lines are joined with no separator, so a multi-line file comes back as one
                    // line.
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static ArrayList<File> getItemFolderByType(Context context, String type) {
        ArrayList<File> itemFolder = new ArrayList<>();
        if (context == null) {
            return itemFolder;
        }
        String contentPath = CVUtils.getFilePath(context);
        // Item folders are the third level, files/<type>/<set>/<item>; plain files at the set or
        // item level are skipped.
        File typeFolder = new File(contentPath + "/" + type);
        // Checks only that the path exists; the result can be empty when no set folder holds any
        // subfolder.
        if (typeFolder == null || !typeFolder.exists()) {
            LogUtils.w(TAG, "Find item folder with type is fail cause by folder is null, incorrect or not exist.");
            return itemFolder;
        }
        for (File setFolder : typeFolder.listFiles()) {
            if (setFolder.isDirectory()) {
                for (File itemF : setFolder.listFiles()) {
                    if (itemF.isDirectory()) {
                        itemFolder.add(itemF);
                    }
                }
            }
        }
        return itemFolder;
    }

    public static String getServerUrlByRandow(ArrayList<String> servers) {
        String server = "";
        // An empty list returns "" before any draw; otherwise, e.g. size 3 and a random value of
        // 0.7, 0.7 × 3 = 2.1, which truncates to index 2.
        if (servers.size() == 0) {
            return "";
        }
        // The index is drawn uniformly from 0 to the list size minus one.
        int index = (int) (Math.random() * servers.size());
        LogUtils.d(TAG, "Server index = " + index);
        server = servers.get(index);
        return server;
    }

    public static String getLocale() {
        // The default is language_COUNTRY from the current default locale, e.g. "en_US"; the
        // script check below can replace it.
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // Splitting the locale string on "_" or "-" exposes any script tag, e.g. "zh_CN_#Hans"
        // gives [zh, CN, #Hans].
        String[] localeS = Locale.getDefault().toString().split("_|-");
        for (String s : localeS) {
            if (!s.contains("#Han"))
                continue;
            // Removing "#Han" leaves "s" for Simplified, which forces "zh_CN"; "#Hant" leaves "t",
            // so a Traditional locale such as zh_TW keeps its default value.
            if (s.replace("#Han", "").equalsIgnoreCase("s")) {
                locale = "zh_CN";
                break;
            }
        }
        return locale;
    }
}
