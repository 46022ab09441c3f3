/*
 * Registers or updates this device's installation record with the Parse push service, blocking the
 * calling thread until each save finishes. Register first retries a plain save of the current
 * installation. Then both Register and UpdateSubscriberInfo fill the installation through
 * saveUserInfo and save it again. saveUserInfo gathers the sender id from manifest meta-data, the
 * locale, the country, build and screen details, the app version and, when readable, the device
 * id. A faulted final save removes the library's local files before the save error is rethrown.
 */
package com.teltario.push.backend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import bolts.Task;

import com.teltario.push.analytics.zAnalytics;
import com.teltario.push.analytics.zPushGA;
import com.teltario.push.bean.Country;
import com.teltario.push.util.ManifestUtil;
import com.teltario.push.util.SharedPreferencesUtil;
import com.teltario.push.util.Util;
import com.parse.ParseInstallation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Parse implements PushBackend {
    private static final String TAG = Parse.class.getName();

    @Override
    public String Register(Context mContext, String token) throws Exception {
        // Runs before any save, so it is called even when registration later throws.
        zAnalytics.Register(mContext);

        // The loop checks at most five times, one second apart: attempts 1 to 4 each sleep after
        // failing, and attempt 5 breaks. The full save below runs whether or not any check
        // succeeded.
        final int try_max = 5;
        int try_count = 1;

        try {
            while (!checkParseInstallation()) {
                Log.d(TAG, "Try:" + try_count);

                if (try_count >= try_max) {
                    break;
                }

                // If checkParseInstallation restored the interrupt flag, this sleep throws at once
                // and control reaches the catch below.
                Thread.sleep(1000);
                try_count++;
            }

            ParseInstallation parseInstall = saveUserInfo(mContext);

            Task<Void> task = parseInstall.saveEventually();
            // Blocks until the save task ends, which is how a fault becomes visible to the check
            // below.
            task.waitForCompletion();

            if (task.isFaulted()) {
                // Local Parse state is removed before the error propagates, so the faulted
                // installation data does not stay on disk.
                deleteInstallation(mContext);

                throw task.getError();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();

            throw ex;
        }

        // The id is read from the current installation after the save, not from parseInstall.
        final ParseInstallation parseInstallation =
                ParseInstallation.getCurrentInstallation();

        return parseInstallation.getInstallationId();
    }

    @Override
    public boolean UpdateSubscriberInfo(Context mContext, String mSubscriberID, String mGCMId) throws Exception {
        zAnalytics.Update(mContext);

        try {
            ParseInstallation parseInstall = saveUserInfo(mContext);

            Task<Void> task = parseInstall.saveEventually();
            task.waitForCompletion();

            if (task.isFaulted()) {
                deleteInstallation(mContext);

                throw task.getError();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        }

        // Failures are thrown, so this method never returns false.
        return true;
    }

    /**
     * Fills the current installation but does not save it; the caller saves. A missing
     * GCM_SENDER_ID entry is rethrown with a message naming the manifest.
     */
    private ParseInstallation saveUserInfo(Context mContext)
            throws InterruptedException {

        final ParseInstallation parseInstall =
                ParseInstallation.getCurrentInstallation();

        String gcmSenderId;
        try {
            gcmSenderId = ManifestUtil.getApplicationData(mContext, "GCM_SENDER_ID");
        } catch (Resources.NotFoundException notFound) {
            // Add meta data in AndroidManifest.xml
            throw new Resources.NotFoundException("Please add meta data in AndroidManifest.xml.");
        }

        zPushGA.sendModel(mContext, Build.MODEL);

        parseInstall.put("GCMSenderId", gcmSenderId);

        parseInstall.put("lang", Locale.getDefault().toString());

        parseInstall.put("country", getCountry(mContext));

        parseInstall.put("model", Build.MODEL);

        parseInstall.put("rom_version", Build.DISPLAY);

        parseInstall.put("screenSize", getScreenSize(mContext));

        // Each call queries the display again, so the screen is measured three times per fill,
        // counting getScreenSize.
        parseInstall.put("screenWidth", getScreenSizePoint(mContext).x);

        parseInstall.put("screenHeight", getScreenSizePoint(mContext).y);

        parseInstall.put("screenInches", getScreenInches(mContext));

        parseInstall.put("serialNumber", Build.SERIAL);

        parseInstall.put("sdkVersionCode", 118);

        parseInstall.put("sdkVersionName", "1.1.8");

        // This is 0 when the package info cannot be found.
        parseInstall.put("appVersionCode", getAppVersionCode(mContext));

        parseInstall.put("betaUser", SharedPreferencesUtil.isBetaUser(mContext));

        parseInstall.put("asusDevice", Util.isAsusDevice());

        String imei = getIMEI(mContext);

        // The key is set only when an id was read, so a missing permission just leaves it out.
        if (!TextUtils.isEmpty(imei))
            parseInstall.put("IMEI", imei);

        return parseInstall;
    }

    private Point getScreenSizePoint(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        Point point = new Point(dm.widthPixels, dm.heightPixels);

        return point;
    }

    private String getScreenSize(Context context) {
        Point size = getScreenSizePoint(context);

        int width = size.x;
        int height = size.y;

        // Gives a string such as "1080x1920".
        return width + "x" + height;
    }

    private int getScreenInches(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float dpiX = dm.xdpi;
        float dpiY = dm.ydpi;

        // Example: 1080x1920 pixels at 480 dpi on both axes gives 2.25 and 4 inches, a diagonal of
        // sqrt(21.0625) ≈ 4.59, which rounds to 5.
        float widthInches = width / dpiX;
        float heightInches = height / dpiY;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        return (int) Math.round(diagonalInches);
    }

    private String getCountry(Context mContext) {

        // A stored country is preferred; the network lookup runs only when the stored value is
        // null or empty.
        String country = SharedPreferencesUtil.getCountry(mContext);

        if (TextUtils.isEmpty(country)) {
            country = getIpGeoLocation();
        }

        return country;
    }

    private int getAppVersionCode(Context context) {
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    private String getIpGeoLocation() {

        // The "push.geo" setting, when given, replaces the look-up's address.
        String geo_location_uri = System.getProperty("push.geo", "http://ip-api.com/json");
        URL url;
        try {
            url = new URL(geo_location_uri);

            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream(),
                        "UTF-8"));

                // Only the first line of the response is parsed, so the JSON body is expected on
                // one line.
                String jsonString = reader.readLine();

                reader.close();

                JSONObject jSON = new JSONObject(jsonString);

                // A response without countryCode falls through to the fallback below.
                if (jSON.has("countryCode"))
                    return jSON.getString("countryCode");

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                //close connection
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Reached on any I/O, JSON or URL failure, or when the code is absent, and returns the
        // code of a newly built Country.
        return new Country().getCountryCode();
    }

    private String getIMEI(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException leaves imei null, which saveUserInfo treats as absent.
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            //Don't have permission to get IMEI
        }
        return imei;
    }

    private void deleteInstallation(Context mContext) {
        final File file = new File(mContext.getApplicationInfo().dataDir
                + File.separator + "app_Parse");

        if (file.exists()) {
            // Files are removed before their directories, because File.delete does not remove a
            // directory that still has entries.
            for (File mFile : file.listFiles()) {
                mFile.delete();
            }
        }

        final File dir = new File(mContext.getCacheDir(), "ParseKeyValueCache");

        if (dir.exists()) {
            for (File mDir : dir.listFiles()) {
                mDir.delete();
            }
        }

        dir.delete();
        file.delete();
    }

    /**
     * Saves the installation as it is, without new fields, and returns true only when the task
     * ends without a fault.
     */
    private boolean checkParseInstallation() {
        try {
            Task<Void> task = ParseInstallation.getCurrentInstallation()
                    .saveEventually();
            task.waitForCompletion();

            // A fault or an interrupt counts as failure. The interrupt flag is kept so the
            // caller's loop stops at its next wait.
            if (!task.isFaulted()) {
                Log.d(TAG, "Save Success.");
                return true;
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return false;
    }

}
