/*
 * Fetches one banner ad from an ad server and resolves where its click leads.
 * requestHasoffersBanner builds a query from the offer and affiliate ids plus device targeting
 * values from getTargetValues, posts it through hasOffersRequest, then scans the returned markup
 * with an XML pull parser for the link and image that go into a BannerInfo. getFinalURL is the
 * second step: it fetches a click URL, reads a JSON reply and returns the landing address. Both
 * network paths read their body through getConnectionString, and the methods share no mutable
 * state.
 */
package com.teltario.bannersdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.UrlQuerySanitizer;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AsusBannerUtils {

    /**
     * Read once when the class loads. URLs and parsed ids are logged only while this is true.
     */
    private static final boolean DEBUG = SystemPropertiesReflection.getBoolean("debug.banner", false);

    /**
     * Returns null when the server reply is empty or is the text "null". Otherwise it returns a
     * BannerInfo whose fields keep their defaults ("-1" ids, empty URLs) for any tag the reply
     * lacks. Network and parse errors propagate to the caller.
     */
    public static BannerInfo requestHasoffersBanner(Context context, String offerId, String affId)
            throws IOException, XmlPullParserException {
        // With offerId 12 and affId 34 the query starts "campaign_id=12&aff_id=34", and
        // getTargetValues later appends further "&key=value" pairs after it.
        String campaignIdParameter = "campaign_id=" + offerId + "&aff_id=" + affId;

        // The "banner.server" setting, when given, replaces the ad server's address.
        String bannerUrl = System.getProperty("banner.server", "http://banner-network.example/") + "aff_ad?" + campaignIdParameter;
        String offer_Id = "-1";
        String aff_Id = "-1";
        String clickUrl = "";
        String imgUrl = "";
        String hasoffertargetValues;
        hasoffertargetValues = getTargetValues(context);
        String hasoffersUrl = hasOffersRequest(bannerUrl, hasoffertargetValues);

        /*
         * Encoding the ampersand sign to XML (e.g. & sign to &amp;) Otherwise,
         * the URL is misinterpreted by the XML parser.
         */

        BannerInfo bannerinfo;

        // An empty body or the literal text "null" means no banner, and nothing is parsed.
        if (!hasoffersUrl.isEmpty() && !hasoffersUrl.equals("null")) {
            hasoffersUrl = adServerXmlEncode(hasoffersUrl);

            // Initialize xmlPullparser
            XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = xmlParserFactory.newPullParser();
            xpp.setInput(new StringReader(hasoffersUrl));

            // parsing
            int eventType = xpp.getEventType();
            // Walks every event to the end of the document. Each a or img start tag overwrites the
            // earlier value, so with several links the last one wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String xppName = xpp.getName();
                if (xppName != null && eventType == XmlPullParser.START_TAG && xppName.equals("a")) {
                    clickUrl = xpp.getAttributeValue(xpp.getNamespace(), "href");
                    // Makes the stored click URL carry format=json, matching the JSON body that
                    // getFinalURL expects to read back.
                    clickUrl += "&format=json";
                    // The returned ids come from the link's query string, not from the method's
                    // arguments.
                    UrlQuerySanitizer sanitizerHasOffers = parseHasOffersUrl(clickUrl);
                    offer_Id = sanitizerHasOffers.getValue("offer_id");
                    aff_Id = sanitizerHasOffers.getValue("aff_id");
                    if (DEBUG) {
                        Log.v("AsusBannerUtils", "clickUrl: " + clickUrl);
                        Log.v("AsusBannerUtils", "offer_Id: " + offer_Id);
                        Log.v("AsusBannerUtils", "aff_Id: " + aff_Id);
                    }
                } else if (xppName != null && eventType == XmlPullParser.START_TAG && xppName.equals("img")) {
                    imgUrl = xpp.getAttributeValue(xpp.getNamespace(), "src");
                    if (DEBUG)
                        Log.v("AsusBannerUtils", "imgUrl: " + imgUrl);
                }
                eventType = xpp.next();
            }
            bannerinfo = new BannerInfo(offer_Id, aff_Id, clickUrl, imgUrl);
        } else {
            bannerinfo = null;
        }
        return bannerinfo;
    }

    /**
     * Unregistered parameters must be allowed, otherwise the sanitizer ignores every key such as
     * offer_id, since none are registered.
     */
    private static UrlQuerySanitizer parseHasOffersUrl(String xmlClickUrl) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(xmlClickUrl);
        return sanitizer;
    }

    /**
     * Builds the targeting suffix in a fixed order, each piece starting with "&", e.g.
     * "&aff_sub1=phone&aff_sub2=57&connection_speed=WIFI&device_os_version=30&device_model=…&device_brand=…&format=iframe".
     * If the app's own package can't be found, the aff_sub2 piece is left out entirely.
     */
    private static String getTargetValues(Context context) {
        String targetDeviceType, targetConnectionType, targetAppVersion, targetAndroidVersion,
                targetDeviceModel;
        String targetDeviceBrand;

        targetDeviceType = "&aff_sub1=" + DeviceUtils.isVoiceCapable(context);
        targetAndroidVersion = "&device_os_version=" + DeviceUtils.getAndroidVersion();
        targetDeviceModel = "&device_model=" + DeviceUtils.SYSPROP_PRODUCT_DEVICE;
        targetDeviceBrand = "&device_brand=" + DeviceUtils.getDeviceBrand();

        targetAppVersion = "";
        try {
            targetAppVersion = "&aff_sub2="
                    + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        targetConnectionType = "&connection_speed=" + getNetworkClass(context);

        String targetValues = targetDeviceType
                + targetAppVersion
                + targetConnectionType
                + targetAndroidVersion
                + targetDeviceModel
                + targetDeviceBrand
                + "&format=iframe";

        return targetValues;
    }

    /**
     * Escapes every & as &amp;. Apply it only once, because a second pass would turn &amp; into
     * &amp;amp;.
     */
    private static String adServerXmlEncode(String xmlServerUrl) {
        return xmlServerUrl.replaceAll("&", "&amp;");
    }

    /**
     * Returns "disconnect" when no network is connected, "WIFI", or a 2G, 3G or 4G class taken
     * from the mobile subtype. Any other connection type, or a mobile subtype not listed below,
     * leaves "unknown".
     */
    private static String getNetworkClass(Context context) {
        String networkType = "unknown";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            networkType = "disconnect";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = "WIFI";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int networkTypeCode = info.getSubtype();
            switch (networkTypeCode) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "4G";
                    break;
            }
        }
        return networkType;
    }

    /**
     * Sends a POST with no body, so every parameter travels in the query string. The Language
     * header carries the default locale's language code, such as "en".
     */
    private static String hasOffersRequest(String bannerUrl, String hasoffertargetValues) throws IOException {
        String requestUrl = bannerUrl + hasoffertargetValues;
        if (DEBUG)
            Log.v("AsusBannerUtils", "Ad url: " + requestUrl);
        URL url = new URL(requestUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        String language = Locale.getDefault().getLanguage();
        urlConnection.setRequestProperty("Language", language);

        return getConnectionString(urlConnection);
    }

    /**
     * Returns response.data.url from the JSON body. It returns null for a null argument, an empty
     * body, an IO failure or a missing JSON key. A "market:" address gets "%26utm_medium%3d" and
     * this app's package name appended, which is the percent-encoded form of "&utm_medium=".
     */
    public static String getFinalURL(Context mContext, String clickUrl) {
        if (clickUrl == null)
            return null;

        String finalUrl = null;
        try {
            URL url = new URL(clickUrl);
            URLConnection urlConnection = url.openConnection();
            String urlString = getConnectionString((HttpURLConnection) urlConnection);
            if (!urlString.isEmpty()) {
                JSONObject jsonObj = new JSONObject(urlString);
                finalUrl = jsonObj.getJSONObject("response")
                        .getJSONObject("data")
                        .getString("url");
                if (finalUrl.startsWith("market:"))
                    finalUrl = finalUrl + "%26utm_medium%3d" + mContext.getPackageName();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            finalUrl = null;
        }
        return finalUrl;
    }

    /**
     * Joins the lines with no separator, so line breaks are dropped. An HTTP error status surfaces
     * as an IOException from getInputStream. The connection is disconnected in finally, after the
     * reader closes, even when reading throws.
     */
    private static String getConnectionString(HttpURLConnection urlConnection) throws IOException {
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            String line;
            String connectionString = "";
            while ((line = rd.readLine()) != null) {
                connectionString += line;
            }
            return connectionString;
        } finally {
            urlConnection.disconnect();
        }
    }

}
