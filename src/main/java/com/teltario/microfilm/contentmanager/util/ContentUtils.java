/*
 * Static helpers for the content manager: they map content-type keys or indexes to localized
 * labels, decide whether a content item may be shown from its enable flag, minimum version code
 * and country list, and compare "yyyy/MM/dd" date strings for update, new and viewed checks.
 * Viewed state is stored in the SharedPreferences returned by ContentCenterActivity, and the app
 * version and country code also come from its static accessors. testVimeoConnection probes a fixed
 * URL on a background thread and records the result in canConnectToVimeo before notifying the
 * caller.
 */
package com.teltario.microfilm.contentmanager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.ui.ContentView;
import com.teltario.microfilm.util.GeoInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ContentUtils {

    /**
     * Written only by testURL on a background thread; it stays false until a probe returns HTTP
     * 200, and it is never set when the region check in testVimeoConnection skips the probe.
     */
    public static Boolean canConnectToVimeo = false;

    /**
     * Get String definition by type.
     * @param ctx
     * @param opt, content type
     * @return
     */
    public static String getStringByType(Context ctx, String opt) {
        // A null or unrecognized key returns null; matching is case-sensitive, so "videoshow" gets
        // no label.
        String mConetntTypeString = null;

        if (opt != null) {
            if (opt.equals("Theme")) {
                mConetntTypeString =  ctx.getString(R.string.themes);
            } else if (opt.equals("Sticker")) {
                mConetntTypeString =  ctx.getString(R.string.stickers_content);
            } else if (opt.equals("Font")) {
                mConetntTypeString =  ctx.getString(R.string.fonts_content);
            } else if (opt.equals("Music")) {
                mConetntTypeString = ctx.getString(R.string.music);
            } else if (opt.equals("Slideshow")) {
                mConetntTypeString = ctx.getString(R.string.slideshow);
            } else if (opt.equals("PhotoFrame")) {
                mConetntTypeString = ctx.getString(R.string.photo_frames_content);
            } else if (opt.equals("VideoShow")) {
                mConetntTypeString = ctx.getString(R.string.videoshow);
            }
        }

        return mConetntTypeString;
    }

    /**
     * Get String definition by type.
     * @param ctx
     * @param opt, 0-Theme, 1-Sticker, 2-Font, 3-BG music, 4-Slideshow, 6-VideoShow
     * @return
     */
    public static String getString(Context ctx, int opt) {
        String mConetntTypeString = null;
        // Index 5 and any value outside the listed cases fall through and return null.
        switch (opt) {
            case 0:
                mConetntTypeString =  ctx.getString(R.string.themes);
                break;
            case 1:
                mConetntTypeString =  ctx.getString(R.string.stickers_content);
                break;
            case 2:
                mConetntTypeString =  ctx.getString(R.string.fonts_content);
                break;
            case 3:
                mConetntTypeString = ctx.getString(R.string.music);
                break;
            case 4:
                mConetntTypeString = ctx.getString(R.string.slideshow);
                break;
            case 6:
                mConetntTypeString = ctx.getString(R.string.videoshow);
                break;
        }
        return mConetntTypeString;
    }

    /**
     * Get four navigation drawer items' string
     * @param ctx
     * @return
     */
    public static ArrayList<String> getItems(Context ctx) {
        String theme;
        String music;
        String slideshow;
        String videoshow;

        theme = getString(ctx, 0);
        getString(ctx, 1);
        getString(ctx, 2);
        music = getString(ctx, 3);
        slideshow = getString(ctx, 4);
        videoshow = getString(ctx, 6);

        // The list order is theme, slideshow, videoshow, music, which differs from the index order
        // used to fetch the labels.
        ArrayList<String> itemsList = new ArrayList<String>();
        itemsList.add(theme);
        itemsList.add(slideshow);
        itemsList.add(videoshow);
        itemsList.add(music);

        return itemsList;
    }

    /**
     * Check if content is available in this version and for this country
     * @param cInfo
     * @return true: Content is available in this version and for this country
     */
    public static boolean isContentAvailable(ContentInfo cInfo) {
        // The item must be enabled, have a version string that is neither null nor the literal
        // "null", need a version code no higher than the app's, and list "all" or the current
        // country. For example, version "12" with app code 10 is rejected, while "8" with country
        // list ["US"] passes when getCountryCode returns "us". Entries are lowercased but the
        // country code is not, so it only matches if it is already lowercase.
        boolean enable = cInfo.getContentDataItem().getEnable();
        String contentVerion;
        boolean ret = false;

        if (enable == true) {
            contentVerion = cInfo.getContentDataItem().getVersion();
            if (contentVerion != null && !contentVerion.equals("null")) {
                try {
                    int supportVersion = Integer.parseInt(contentVerion);
                    int apkVersion = ContentCenterActivity.getVersionCode();
                    //Check if your app's versionCode is smaller than suportVersion
                    if (supportVersion > apkVersion){
                        return ret;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return ret;
                }
                ret = false;
                Iterator<String> iterator = cInfo.getCountryList().iterator();
                while (iterator.hasNext()) {
                    String country = iterator.next();
                    if (country.toLowerCase().equals("all")) {
                        ret = true;
                        break;
                    }
                    else if (country.toLowerCase().equals(ContentCenterActivity.getCountryCode())) {
                        ret = true;
                        break;
                    }
                }
            }

        }

        return ret;
    }

    /**
     * Check if YouTube theme content thumbnail is available for this country
     * @param cInfo
     * @return true: Content is available for this country
     */
    public static boolean isContentAvailableForYouTubeThemeThumbnail(ContentInfo cInfo) {
        boolean enable = cInfo.getContentDataItem().getEnable();
        String contentVerion;
        boolean ret = false;

        // Same enable, version-string and country checks as isContentAvailable, but the version
        // number is never compared with the app's version code.
        if (enable == true) {
            contentVerion = cInfo.getContentDataItem().getVersion();
            if (contentVerion != null && !contentVerion.equals("null")) {
                ret = false;
                Iterator<String> iterator = cInfo.getCountryList().iterator();
                while (iterator.hasNext()) {
                    String country = iterator.next();
                    if (country.toLowerCase().equals("all")) {
                        ret = true;
                        break;
                    }
                    else if (country.toLowerCase().equals(ContentCenterActivity.getCountryCode())) {
                        ret = true;
                        break;
                    }
                }
            }

        }

        return ret;
    }

    /**
     * Compares the dates. If the date_1 is after the date_2, return true.
     * @param date_1 after
     * @param date_2 before
     * @return true
     */
    public static boolean isContentUpdate(String date_1, String date_2) {
        // Only a strictly later date returns true; equal dates or either string failing to parse
        // give false.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

        try {
            Date new_date = sdf.parse(date_1);
            Date base_date = sdf.parse(date_2);

            if (new_date.after(base_date)) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isContentNew(String date_1) {
        // Days from the publish date to today below 7 count as new; a parse failure returns -1 and
        // future dates are negative, so both also count as new. For example, 3 days gives true and
        // 7 gives false.
        long days = DateDiffFromCurrentDate(date_1);

        return (days < 7);
    }

    private static long DateDiffFromCurrentDate(String date){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // Today is formatted and parsed back so the time of day is dropped and both dates fall at
        // midnight, which keeps the millisecond difference close to whole days before division.
        String currentDate = dateFormat.format(new Date());
        long diff = -1;
        try {
            Date fromDate = dateFormat.parse(date);
            Date toDate = dateFormat.parse(currentDate);
            // One day's milli-second is 1000*60*60*24 = 86400000
            diff = (toDate.getTime()-fromDate.getTime()) / 86400000;
        } catch (Exception e) {
            Log.w("ContentUtils", "DateDiff err: " + e.toString());
        }
        return diff;
    }

    /**
     * Check If contents are viewed.
     * @param ctx
     * @param id
     * @param publish_date
     * @return true
     */
    public static boolean isContentViewed(Context ctx, String id, String publish_date) {
        SharedPreferences settings = ContentCenterActivity.getContentViewedSP();
        // With no stored entry, the default epoch-start date is used, so an id never marked counts
        // as viewed only if its publish date is not later than that default.
        String view_date = settings.getString(id, "1970/01/01");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

        try {
            Date dateA = sdf.parse(view_date);
            Date dateB = sdf.parse(publish_date);

            long diff = dateA.getTime() - dateB.getTime();
            long days = diff / (1000 * 60 * 60 * 24);

            // A stored view date on or after the publish date gives days of 0 or more, so it
            // counts as viewed; a publish date one day later gives -1, so it does not.
            if (days >= 0) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Set content is viewed.
     * @param ctx
     * @param id
     * @param publish_date
     */
    public static void setContentViewed(Context ctx, String id, String publish_date) {
        SharedPreferences settings = ContentCenterActivity.getContentViewedSP();

        SharedPreferences.Editor editor = settings.edit();
        // The publish date itself is stored as the view date, so isContentViewed stays true for
        // this id until it is asked about a later publish date; commit writes synchronously.
        editor.putString(id, publish_date);
        editor.commit();
    }

    public static void testVimeoConnection(ContentView.ContentViewCallback callback) {
        // Outside these region checks nothing runs: the callback is never invoked and
        // canConnectToVimeo keeps its current value.
        if (GeoInfo.isCNSku() || GeoInfo.isCTA()) { // if CN sku, check vimeo connection
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        testURL();

                        if (callback != null) {
                            // Invoked on the probe thread, not the UI thread, after testURL
                            // finishes, whether or not the URL answered with 200.
                            callback.notifyHttpFinish();
                        }
                    } catch (Exception ex) {
                        Log.d("ContentUtils", "ex:" + ex);
                    }
                }
            }).start();
        }
    }

    private static void testURL(){
        // Only HTTP 200 counts as reachable; any other status or exception sets the flag to false.
        String strUrl = "https://vimeo.com/214955290";
        URL url = null;
        HttpURLConnection urlConn = null;
        try {
            url = new URL(strUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.connect();
            int statusCode = urlConn.getResponseCode();
            if (statusCode != 200) {
                Log.w("ContentUtils", "Error "+statusCode+" for Vimeo URL:" + url);
                canConnectToVimeo = false;
            }else {
                canConnectToVimeo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            canConnectToVimeo = false;
        } finally {
            // The stream is closed and the connection disconnected in every case once a connection
            // object exists.
            if (urlConn != null) {
                try {
                    InputStream inputStream = urlConn.getInputStream();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }

                urlConn.disconnect();
            }
        }
    }

}
