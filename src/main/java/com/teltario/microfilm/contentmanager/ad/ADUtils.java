/*
 * Decides whether a named page should show a native ad. The inputs are the main ad state, the
 * per-page states and the country settings from gtmconfig, plus the device type and stored
 * preferences. Devices where isASUSDevice() is true must also pass the country list and ratio
 * checks, and the user's disable setting can veto the answer. Each per-page helper maps one page
 * state through isOpenAD, which looks at the device type again.
 */
package com.teltario.microfilm.contentmanager.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.microfilm.GoogleAnalytics.AnalyticsSettings;
import com.teltario.microfilm.util.Util;

public class ADUtils {
    private static final String TAG = "ADUtils";

    /**
     * Returns false for a null context before touching gtmconfig; gtmconfig and pageName are both
     * dereferenced, so they must be non-null. Only treasure_box, my_drafts, inspiration, moment
     * and my_work can yield true; any other pageName leaves the result false.
     */
    public static boolean isShowAD(Context context, GTMConfig gtmconfig, String deviceCountryCode, String pageName) {
        boolean isShowAD = false;
        if (context == null) {
            return false;
        }

        // Main state 0 evaluates the page on every device; 2 turns ads off only on isASUSDevice()
        // devices; any other value turns them off everywhere.
        if (gtmconfig.getADMainState() == 0) {
            if (isASUSDevice()) {
                Log.d(TAG, "All AD turn on: ASUS device");
                // If either check fails, ads are off for every page on this device and the shared
                // flag is cleared.
                if (isCountryValid(deviceCountryCode, gtmconfig) &&
                    isCountryRatioValid(context, gtmconfig, deviceCountryCode)) {
                    if (isTreasureBoxOpenAD(gtmconfig) ||
                        isMyDraftsOpenAD(gtmconfig) ||
                        isInspirationOpenAD(gtmconfig) ||
                        isMomentOpenAD(gtmconfig) ||
                        isMyWorkOpenAD(gtmconfig)) {
                        // The flag is set as soon as any page is open, even when the requested
                        // page is closed or the user has disabled ads.
                        Util.setShowADSetting(context, true);
                        if (pageName.equals("treasure_box")) {
                            isShowAD = isTreasureBoxOpenAD(gtmconfig);
                        } else if (pageName.equals("my_drafts")) {
                            isShowAD = isMyDraftsOpenAD(gtmconfig);
                        } else if (pageName.equals("inspiration")) {
                            isShowAD = isInspirationOpenAD(gtmconfig);
                        } else if (pageName.equals("moment")) {
                            isShowAD = isMomentOpenAD(gtmconfig);
                        } else if (pageName.equals("my_work")) {
                            isShowAD = isMyWorkOpenAD(gtmconfig);
                        }

                        if (isShowAD) {
                            // The user's disable setting is read only when the page would
                            // otherwise show, and it overrides the config.
                            isShowAD = !Util.isDisableADSetting(context);
                            Log.d(TAG, "isDisableADSetting: " + isShowAD);
                        }
                    } else {
                        Util.setShowADSetting(context, false);
                    }
                } else {
                    Util.setShowADSetting(context, false);
                }
            } else {
                // Devices where isASUSDevice() is false skip the country, ratio and disable checks
                // and never write the shared flag.
                Log.d(TAG, "All AD turn on: None ASUS device");
                if (pageName.equals("treasure_box")) {
                    isShowAD = isTreasureBoxOpenAD(gtmconfig);
                } else if (pageName.equals("my_drafts")) {
                    isShowAD = isMyDraftsOpenAD(gtmconfig);
                } else if (pageName.equals("inspiration")) {
                    isShowAD = isInspirationOpenAD(gtmconfig);
                } else if (pageName.equals("moment")) {
                    isShowAD = isMomentOpenAD(gtmconfig);
                } else if (pageName.equals("my_work")) {
                    isShowAD = isMyWorkOpenAD(gtmconfig);
                }
            }
        } else if (gtmconfig.getADMainState() == 2) {
            if (isASUSDevice()) {
                Log.d(TAG, "ASUS device AD turn off: ASUS device");
                isShowAD = false;
                Util.setShowADSetting(context, false);
            } else {
                Log.d(TAG, "ASUS device AD turn off: None ASUS device");
                if (pageName.equals("treasure_box")) {
                    isShowAD = isTreasureBoxOpenAD(gtmconfig);
                } else if (pageName.equals("my_drafts")) {
                    isShowAD = isMyDraftsOpenAD(gtmconfig);
                } else if (pageName.equals("inspiration")) {
                    isShowAD = isInspirationOpenAD(gtmconfig);
                } else if (pageName.equals("moment")) {
                    isShowAD = isMomentOpenAD(gtmconfig);
                } else if (pageName.equals("my_work")) {
                    isShowAD = isMyWorkOpenAD(gtmconfig);
                }
            }
        } else {
            // Here and in the main state 2 branch, only isASUSDevice() devices clear the shared
            // flag; other devices leave it unchanged.
            if (isASUSDevice()) {
                Log.d(TAG, "All AD turn off: ASUS device");
                Util.setShowADSetting(context, false);
            } else {
                Log.d(TAG, "All AD turn off: None ASUS device");
            }
            isShowAD = false;
        }

        Log.d(TAG, "isShowAD: " + isShowAD);
        return isShowAD;
    }

    public static boolean isASUSDevice() {
        // Any value other than exactly NONE_ASUS_DEVICE, including a differently cased one, counts
        // as true.
        return !AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE");
    }

    /**
     * Entries are trimmed and compared case-insensitively, and an entry all matches any country.
     * For list {" TW", "us "} and code "US", the second entry trims to "us" and matches. An empty
     * list returns false.
     */
    private static boolean isCountryValid(String deviceCountryCode, GTMConfig gtmconfig) {
        String[] gtmOpenCountryList = gtmconfig.getGTMCountryList();
        for (int i = 0; i < gtmOpenCountryList.length; i++) {
             if (gtmOpenCountryList[i].trim().equalsIgnoreCase("all")) {
                 Log.d(TAG, "country is all open!!!");
                 return true;
             }

             if (gtmOpenCountryList[i].trim().equalsIgnoreCase(deviceCountryCode)) {
                 Log.d(TAG, "country is valid " + deviceCountryCode);
                 return true;
             }
        }
        Log.w(TAG, "country is invalid " + deviceCountryCode);

        return false;
    }

    /**
     * The check passes only when the country ratio is strictly greater than the float stored under
     * uuid_for_ad in ad_data. With ratio 0.3, a stored 0.25 passes and 0.3 fails. A missing value
     * reads as 0, so any positive ratio passes.
     */
    private static boolean isCountryRatioValid(Context context, GTMConfig gtmconfig, String deviceCountryCode) {
        SharedPreferences AD_Preference = context.getSharedPreferences("ad_data", Context.MODE_PRIVATE);
        float uuid_ad = AD_Preference.getFloat("uuid_for_ad", 0);
        float countryADRatio = gtmconfig.getGTMCountryADRatio(deviceCountryCode);
        if (countryADRatio > uuid_ad) {
            Log.d(TAG, "uuid_ad is valid. dev: " + uuid_ad + ", gtm: " + countryADRatio);
            return true;
        }

        Log.w(TAG, "uuid_ad is invalid. dev: " + uuid_ad + ", gtm: " + countryADRatio);
        return false;
    }

    private static boolean isTreasureBoxOpenAD(GTMConfig gtmconfig) {
        int state = gtmconfig.getTreasureBoxState();
        return isOpenAD(state);
    }

    private static boolean isMyDraftsOpenAD(GTMConfig gtmconfig) {
        int state = gtmconfig.getMyDraftState();
        return isOpenAD(state);
    }

    private static boolean isInspirationOpenAD(GTMConfig gtmconfig) {
        int state = gtmconfig.getInspirationState();
        return isOpenAD(state);
    }

    private static boolean isMomentOpenAD(GTMConfig gtmconfig) {
        int state = gtmconfig.getMomentState();
        return isOpenAD(state);
    }

    private static boolean isMyWorkOpenAD(GTMConfig gtmconfig) {
        int state = gtmconfig.getMyWorkState();
        return isOpenAD(state);
    }

    // State 0 opens ads on every device; 3 also opens them on ASUS devices, 2 on other devices.
    private static boolean isOpenAD(int state) {
        // Any other state, such as 1, yields false on both kinds of device.
        if (isASUSDevice()) {
            if (state == 0 || state == 3) {
                return true;
            }
        } else {
            if (state == 0 || state == 2) {
                return true;
            }
        }
        return false;
    }
}
