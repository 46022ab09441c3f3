/*
 * Sends Google Analytics events, timings and screen views. Each hit goes to a primary tracker and
 * then to one of two further trackers, chosen by UserNA. Trackers are created lazily for the build
 * type and kept in a static map for the life of the process. Sending happens only while isEnable
 * is true and GeoInfo.isCTA() is false. Create and Destroy must bracket each activity's lifecycle.
 * When their count falls to zero, screen de-duplication resets and the next sendView opens a new
 * session carrying the device custom dimensions.
 */
package com.teltario.microfilm.GoogleAnalytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.teltario.microfilm.app.AsusSystemProperties;
import com.teltario.microfilm.util.GeoInfo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AsusTracker {

    /**
     * Computed once at class load but public and writable. Every send method also checks
     * GeoInfo.isCTA() again, so a later change in that answer stops sending too.
     */
    public static boolean isEnable = !GeoInfo.isCTA();
    /**
     * True when the settings lookup returns its sentinel for a missing field. The second copy of
     * each hit then goes to the NA tracker instead of the third tracker type.
     */
    private static boolean UserNA = AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE");  // For NA
    /**
     * Only builds whose type is exactly "user" use the release trackers. Every other type uses the
     * debug trackers, with a short dispatch period and verbose logging.
     */
    private static boolean UserTracker = Build.TYPE.equals("user");
    /**
     * These build properties are read once at class load, each with "unknown" passed as the
     * default. They are sent only as custom dimensions when a session starts.
     */
    private static final String APP_VERSION = getString("ro.build.app.version");
    private static final String ASUS_SKU = getString("ro.build.asus.sku");
    private static final String ASUS_VERSION = getString("ro.build.asus.version");
    private static final String BUILD_PRODUCT = getString("ro.build.product");
    private static final String PRODUCT_NAME = getString("ro.product.name");
    /**
     * Cur_Screen holds the last screen name sent, ActivityStackCount the balance of Create and
     * Destroy calls, and setStartSession whether the next sendView opens a new session.
     */
    private static String Cur_Screen = null;
    private static int ActivityStackCount = 0;
    private static boolean setStartSession = true;

    public static void sendEvents(Context context, String Category, String Action, String Label, Long values) {
        if (isEnable && !GeoInfo.isCTA()) {
            HitBuilders.EventBuilder builder1 = new HitBuilders.EventBuilder();
            Tracker trackerAsus = getInstanceTracker(context);
            // A null value leaves the event value out rather than sending zero.
            if (values != null) {
                builder1.setCategory(Category).setAction(Action).setLabel(Label).setValue(values);

            } else {
                builder1.setCategory(Category).setAction(Action).setLabel(Label);
            }
            // Each event is sent twice: once to the primary tracker, then to either the NA tracker
            // or the third tracker, depending on UserNA.
            trackerAsus.send(builder1.build());
            if (UserNA) {
                trackerAsus = getInstanceTrackerNA(context);
                trackerAsus.send(builder1.build());
            } else {
                trackerAsus = getInstanceTrackerASUS(context);
                trackerAsus.send(builder1.build());
            }
            Log.d("Google Analytics", "Send Event: " + Category + " , " + Action + " , " + Label + " , " + values);
        } else {
            Log.d("Google Analytics", "Inspire is false or CTA");
        }
    }

    public static void sendTimes(Context context, String Category, String Action, String Label, Long values) {
        if (isEnable && !GeoInfo.isCTA()) {
            HitBuilders.TimingBuilder builder1 = new HitBuilders.TimingBuilder();
            Tracker trackerAsus = getInstanceTracker(context);
            // Action is sent as the timing variable. values is unboxed by setValue, so unlike in
            // sendEvents it must not be null here.
            builder1.setCategory(Category).setVariable(Action).setLabel(Label).setValue(values);
            trackerAsus.send(builder1.build());
            if (UserNA) {
                trackerAsus = getInstanceTrackerNA(context);
                trackerAsus.send(builder1.build());
            } else {
                trackerAsus = getInstanceTrackerASUS(context);
                trackerAsus.send(builder1.build());
            }
            Log.d("Google Analytics", "Send sendTimes: " + Category + " , " + Action + " , " + Label + " , " + values);
        } else {
            Log.d("Google Analytics", "Inspire is false or CTA");
        }
    }

    public static void sendView(Context context, String AppScreen) {
        if (isEnable && !GeoInfo.isCTA()) {
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            // A repeat of the last screen name returns without sending anything. AppScreen must be
            // non-null because equals is called on it.
            if (!AppScreen.equals(Cur_Screen)) {
                Tracker trackerAsus = getInstanceTracker(context);
                trackerAsus.setScreenName(AppScreen);
                // Only the first screen view after startup, or after the activity count reaches
                // zero, carries the custom dimensions and the new-session flag. The same builder
                // is reused for the second tracker, so both copies carry them.
                if (setStartSession) {
                    setCustomDimension(builder);
                    builder.setNewSession();
                    setStartSession = false;
                }
                trackerAsus.send(builder.build());
                if (UserNA) {
                    trackerAsus = getInstanceTrackerNA(context);
                    trackerAsus.setScreenName(AppScreen);
                    trackerAsus.send(builder.build());
                } else {
                    trackerAsus = getInstanceTrackerASUS(context);
                    trackerAsus.setScreenName(AppScreen);
                    trackerAsus.send(builder.build());
                }
            } else {
                return;
            }
            // Updated only after every send, so a call that throws partway leaves the old screen
            // and can be repeated.
            Cur_Screen = AppScreen;
            Log.d("Google Analytics", "Send Screen: " + AppScreen);
        } else {
            Log.d("Google Analytics", "Inspire is false or CTA");
        }
    }

    public static void sendViewForSupportUri(Context context, String AppScreen, String campaign) {
        try {
            // A campaign is appended as a Play Store referrer, e.g. "x" yields
            // ...&referrer=utm_campaign%3Dx. There is no duplicate-screen check and no new
            // session here.
            String CampaignUrl = "https://play.google.com/store/apps/details?id=com.teltario.microfilm";
            if (campaign != null && !campaign.isEmpty()) {
                CampaignUrl = CampaignUrl + "&referrer=utm_campaign%3D" + campaign;
            }
            if (isEnable && !GeoInfo.isCTA()) {
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                // setCampaignParamsFromUrl takes the utm values from the URL's referrer parameter.
                // Unlike sendView, this leaves Cur_Screen unchanged and logs any exception instead
                // of throwing it.
                builder.setCampaignParamsFromUrl(CampaignUrl);
                Tracker trackerAsus = getInstanceTracker(context);
                trackerAsus.setScreenName(AppScreen);
                trackerAsus.send(builder.build());
                if (UserNA) {
                    trackerAsus = getInstanceTrackerNA(context);
                    trackerAsus.setScreenName(AppScreen);
                    trackerAsus.send(builder.build());
                } else {
                    trackerAsus = getInstanceTrackerASUS(context);
                    trackerAsus.setScreenName(AppScreen);
                    trackerAsus.send(builder.build());
                }

                Log.d("Google Analytics", "Send Screen: " + AppScreen + ", campaign: " + campaign);
            } else {
                Log.d("Google Analytics", "Inspire is false or CTA");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trackers are never removed once stored, so each factory method builds the tracker for a
     * given key at most once per process.
     */
    private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private enum TrackerName {
        TRACKER_USERDEBUG,
        TRACKER_USER,
        TRACKER_USERDEBUGNA,
        TRACKER_USERNA,
        TRACKER_USERASUS,
    }

    /**
     * Returns the primary tracker for the build type, creating and configuring it on first use.
     * The dispatch period is set on the shared GoogleAnalytics instance, not on the tracker, so
     * each creation resets it for all trackers: 14400 seconds (four hours) on user builds, 30
     * seconds otherwise.
     */
    private static Tracker getInstanceTracker(Context context) {
        Tracker Tracker_t = null;
        if (UserTracker) {
            if (!mTrackers.containsKey(TrackerName.TRACKER_USER)) {
                Log.w("Google Analytics", "sTracker_user==null");
                Tracker_t = GoogleAnalytics.getInstance(context).newTracker("YOUR_GA_TRACKING_ID_USER");
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(14400);  // Sending batching Google Analytics data on a non-exact schedule
                Tracker_t.setSampleRate(1.0);
                Tracker_t.enableAdvertisingIdCollection(true);
                mTrackers.put(TrackerName.TRACKER_USER, Tracker_t);
            }
            Tracker_t = mTrackers.get(TrackerName.TRACKER_USER);
        } else {
            if (!mTrackers.containsKey(TrackerName.TRACKER_USERDEBUG)) {
                Log.w("Google Analytics", "sTracker_userdebug==null");
                Tracker_t = GoogleAnalytics.getInstance(context).newTracker("YOUR_GA_TRACKING_ID_USERDEBUG");
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30);  // Sending batching Google Analytics data on a non-exact schedule
                GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);//Verbose
                Tracker_t.enableAdvertisingIdCollection(true);
                mTrackers.put(TrackerName.TRACKER_USERDEBUG, Tracker_t);
            }
            Tracker_t = mTrackers.get(TrackerName.TRACKER_USERDEBUG);
        }
        return Tracker_t;
    }

    /**
     * Same pattern as getInstanceTracker, but with its own map keys, so the NA trackers are never
     * shared with the primary ones.
     */
    private static Tracker getInstanceTrackerNA(Context context) {
        Tracker Tracker_t = null;
        if (UserTracker) {
            if (!mTrackers.containsKey(TrackerName.TRACKER_USERNA)) {
                Log.w("Google Analytics", "sTrackerNA_user==null");
                Tracker_t = GoogleAnalytics.getInstance(context).newTracker("YOUR_GA_TRACKING_ID_USER_NA");
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(14400);  // Sending batching Google Analytics data on a non-exact schedule
                Tracker_t.setSampleRate(1.0);
                Tracker_t.enableAdvertisingIdCollection(true);
                mTrackers.put(TrackerName.TRACKER_USERNA, Tracker_t);
            }
            Tracker_t = mTrackers.get(TrackerName.TRACKER_USERNA);
        } else {
            if (!mTrackers.containsKey(TrackerName.TRACKER_USERDEBUGNA)) {
                Log.w("Google Analytics", "sTrackerNA_userdebug==null");
                Tracker_t = GoogleAnalytics.getInstance(context).newTracker("YOUR_GA_TRACKING_ID_USERDEBUG_NA");
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30);  // Sending batching Google Analytics data on a non-exact schedule
                GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);//Verbose
                Tracker_t.enableAdvertisingIdCollection(true);
                mTrackers.put(TrackerName.TRACKER_USERDEBUGNA, Tracker_t);
            }
            Tracker_t = mTrackers.get(TrackerName.TRACKER_USERDEBUGNA);
        }
        return Tracker_t;
    }

    private static Tracker getInstanceTrackerASUS(Context context) {
        Tracker Tracker_t = null;
        if (UserTracker) {
            if (!mTrackers.containsKey(TrackerName.TRACKER_USERASUS)) {
                Log.w("Google Analytics", "sTrackerASUS_user==null");
                Tracker_t = GoogleAnalytics.getInstance(context).newTracker("YOUR_GA_TRACKING_ID_USER_ASUS");
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(14400);  // Sending batching Google Analytics data on a non-exact schedule
                Tracker_t.setSampleRate(1.0);
                Tracker_t.enableAdvertisingIdCollection(true);
                mTrackers.put(TrackerName.TRACKER_USERASUS, Tracker_t);
            }
            Tracker_t = mTrackers.get(TrackerName.TRACKER_USERASUS);
        } else {
            // Non-user builds have no separate third tracker, so hits routed here go to the
            // primary debug tracker.
            Tracker_t = getInstanceTracker(context);
        }
        return Tracker_t;
    }

    /**
     * Call once from each activity's onCreate, paired with Destroy. The count only drives the
     * session reset in Destroy.
     */
    public static void Create() {
        ActivityStackCount++;
        Log.i("Google Analytics", "onCreate ActivityStackCount: " + ActivityStackCount);
    }

    public static void Destroy() {
        ActivityStackCount--;
        Log.i("Google Analytics", "onDestroy ActivityStackCount: " + ActivityStackCount);
        // At zero or below, which an unmatched Destroy also reaches, the last-screen record clears
        // and the next sendView starts a new session.
        if (ActivityStackCount <= 0) {
            Cur_Screen = null;
            setStartSession = true;
        }
    }

    /**
     * Values come from the platform Build fields and the properties read at class load. The slot
     * number fixes which reported dimension each value lands in, so renumbering changes the
     * reports.
     */
    private static void setCustomDimension(HitBuilders.ScreenViewBuilder builder) {
        //The custom dimension index starts from 1, send data to "Custom Dimension/Metric" of GA
        builder.setCustomDimension(1, Build.MODEL);
        builder.setCustomDimension(2, APP_VERSION);
        builder.setCustomDimension(3, ASUS_SKU);
        builder.setCustomDimension(4, ASUS_VERSION);
        builder.setCustomDimension(5, Build.FINGERPRINT);
        builder.setCustomDimension(6, BUILD_PRODUCT);
        builder.setCustomDimension(7, Build.TYPE);
        builder.setCustomDimension(8, Build.DEVICE);
        builder.setCustomDimension(9, PRODUCT_NAME);
    }

    private static String getString(String type) {
        return AsusSystemProperties.get(type, "unknown");
    }
}
