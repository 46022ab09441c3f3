/*
 * Helpers the Facebook sharing code uses to decide whether and how it can reach Facebook. They
 * store and read the app ID through SharedPrefUtils, check for an active network, check that the
 * official Facebook app is installed with the expected signing certificate and is enabled, check
 * for a Google account, and open the Play Store page of that app. Every method is static and takes
 * a Context. The only shared in-memory state is the typeface map in Typefaces, which every caller
 * uses.
 */
package com.teltario.lite.facebook.util;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.HashMap;

public class FacebookUtils {

    private static final String TAG = FacebookUtils.class.getSimpleName();

    /**
     * Signing certificate of the official Facebook app.
     */
    public static final String FB_OFFICIAL_SIGNATURE = "30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2";

    /**
     * The app ID is kept in the AUTH_DATA preferences, so the login and post screens find the ID
     * the Facebook wrapper was built with.
     */
    public static void storeAppID(Context context, String appID) {
        SharedPrefUtils.AUTH_DATA.storeAppID(context, appID);
    }

    public static String getAppID(Context context) {
        return SharedPrefUtils.AUTH_DATA.getAppID(context);
    }

    public static boolean checkNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, so null counts as not
        // connected instead of being dereferenced.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isFBOfficialInstalled(Context context) {
         PackageManager pm = context.getPackageManager();
         boolean checkResult = false;

        try {
            // GET_SIGNATURES fills pi.signatures, so each signing certificate of the installed
            // package can be compared below.
            PackageInfo pi = pm.getPackageInfo("com.facebook.katana", PackageManager.GET_SIGNATURES);
            for(Signature sig : pi.signatures) {
                 // The whole hex text of a certificate must match, so a package under this name
                 // signed by anyone else leaves the result false. One matching signer among
                 // several is enough.
                 if(sig.toCharsString().equals(FB_OFFICIAL_SIGNATURE)) {
                       return true;
                 }
            }
        }
        catch(PackageManager.NameNotFoundException | NullPointerException e) {
            // A package that is not installed ends up here, and the method gives false.
            LogUtils.d(TAG, "FB packag not found...");
            checkResult = false;
        }

        // Reached only when no certificate matched or the lookup failed, so this is always false.
        return checkResult;
    }

    public static boolean isFBOfficialEnable(Context context){
        PackageManager pm = context.getPackageManager();
        boolean isEnable = false;

        try {
            // Only the enabled flag is read. An installed app that the user disabled gives false,
            // and so does a package that is not installed.
            ApplicationInfo ai = pm.getApplicationInfo("com.facebook.katana", 0);
            isEnable = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LogUtils.d(TAG, "isFBOfficialEnable=" + isEnable);
        return isEnable;

    }

    public static boolean isExistGoogleAccount(Context context) {
        // An empty account array, meaning no Google account on the device, gives false.
        return AccountManager.get(context).getAccountsByType("com.google").length > 0;
    }

    public static void triggerGooglePlay(Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.facebook.katana"));
        // NEW_TASK lets a non-activity Context start the Play Store. startActivity throws
        // ActivityNotFoundException when no app handles the market scheme.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Typefaces made once per asset and shared after that. A font that can't be loaded gives
     * null, which leaves a view on its default font.
     */
    public static class Typefaces {
        private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

        public static Typeface get(Context context, String assetPath) {
            // The lock covers both the lookup and the insert, so two threads asking for the same
            // asset create its typeface once.
            synchronized (sCache) {
                Typeface typeface = sCache.get(assetPath);
                if (typeface == null) {
                    try {
                        typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                        // Only a successful load is cached. A failing asset is tried again on
                        // every call and keeps returning null.
                        sCache.put(assetPath, typeface);
                    } catch (Exception e) {
                        LogUtils.d(TAG, "Could not get typeface '%s': %s", assetPath, e);
                    }
                }
                return typeface;
            }
        }
    }
}
