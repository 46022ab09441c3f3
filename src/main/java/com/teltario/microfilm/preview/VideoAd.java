/*
 * Wraps the Vungle video-ad SDK behind static calls that each run only when checkDevice passes, so
 * on a device that fails the check every call does nothing or returns false or 0. The single
 * VunglePub instance is shared by all calls: init registers the app, setListener swaps event
 * listeners, onResume and onPause follow the activity lifecycle, and isAdCanPlay gates AdPlay.
 * saveFlag and loadFlag keep one integer in private preferences. ShowDialog builds and styles a
 * two-button dialog whose click listeners come from the caller.
 */
package com.teltario.microfilm.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teltario.microfilm.GoogleAnalytics.AnalyticsSettings;
import com.teltario.microfilm.R;
import com.teltario.microfilm.util.GeoInfo;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

public class VideoAd {
    private final static VunglePub mVunglePub = VunglePub.getInstance();

    public static void init(Activity activity) {
        // Video AD ready
        if (checkDevice(activity))
            mVunglePub.init(activity.getApplicationContext(), "VUNGLE_APP_ID");
    }

    /**
     * Clears existing listeners before adding the new one, so only the latest listener receives ad
     * events.
     */
    public static void setListener(Activity activity, EventListener listener){
        if (checkDevice(activity)) {
            mVunglePub.clearEventListeners();
            mVunglePub.setEventListeners(listener);
        }
    }

    /**
     * Returns true only when the ASUS_ANALYTICS setting equals NONE_ASUS_DEVICE, GeoInfo.isCTA()
     * is false, and GeoInfo.hasMarket reports a market; any other combination returns false.
     */
    private static boolean checkDevice(Activity activity){
        boolean mIsAsusDev = true;
        if(AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE") &&
                !GeoInfo.isCTA()){
            mIsAsusDev = false;
        }
        boolean mIsMarket = GeoInfo.hasMarket(activity.getApplicationContext());
        Log.v("Video AD", "Asus Device: "+ !AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE")
                +", CTA: " + GeoInfo.isCTA()+ ", Google Market: " + mIsMarket);
        // By De Morgan this equals !mIsAsusDev && mIsMarket.
        return (!(mIsAsusDev || !mIsMarket));
    }

   public static void onResume(Activity activity){
       if (checkDevice(activity)) mVunglePub.onResume();
   }

    public static void onPause(Activity activity){
        if (checkDevice(activity)) mVunglePub.onPause();
    }

    /**
     * Needs the device check, an active network that reports available, and a playable ad from the
     * SDK; with no active network, net and result both stay false.
     */
    public static boolean isAdCanPlay(Activity activity){
        boolean result, net = false;
        if (checkDevice(activity)) {
            //check Internet
            ConnectivityManager mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                net = mNetworkInfo.isAvailable();
                result = mNetworkInfo.isAvailable() && checkDevice(activity) && mVunglePub.isAdPlayable();
            } else
                result = net = false;
        } else
            result = false;
        // The log queries isAdPlayable even when the device check failed.
        Log.v("Video AD", "isAdCanPlay: "+ result + ", Network: " + net + ", AdPlayable: " + mVunglePub.isAdPlayable());
        return result;
    }

    /**
     * Builds a fresh config on each play: auto-rotating, immersive, not incentivized, with the
     * back button not usable at once.
     */
    private static AdConfig getAdConfig(){
        // Video AD Setting
        AdConfig overrideConfig = new AdConfig();
        overrideConfig.setOrientation(Orientation.autoRotate);
        overrideConfig.setBackButtonImmediatelyEnabled(false);
        overrideConfig.setImmersiveMode(true);
        overrideConfig.setIncentivized(false);
        return overrideConfig;
    }

    public static void AdPlay(Activity activity){
        if (checkDevice(activity)) mVunglePub.playAd(getAdConfig());
    }

    /**
     * Writes with commit, which blocks until the value is stored, hence the lint suppression.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveFlag(Activity activity, int flag){
        if (checkDevice(activity)) {
            // Mode 0 is MODE_PRIVATE, matching the file and key that loadFlag reads.
            SharedPreferences share = activity.getSharedPreferences("datawater", 0);
            SharedPreferences.Editor ed = share.edit();
            ed.putInt("water", flag);
            ed.commit();
        }
    }

    public static int loadFlag(Activity activity){
        if (checkDevice(activity)) {
           SharedPreferences volumeChange = activity.getSharedPreferences(
                    "datawater", Activity.MODE_PRIVATE);
            // Returns 0 when the key was never saved.
            return  volumeChange.getInt("water", 0);
        } else
            return 0;
    }

    /**
     * The remove-labelled negative button gets poslistener and the keep-labelled positive button
     * gets neglistener.
     */
    public static void ShowDialog(Activity activity, DialogInterface.OnClickListener poslistener,
                                  DialogInterface.OnClickListener neglistener ){
        if (checkDevice(activity)) {
            AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(activity, R.style.MiniMovieAlertDialogStyle);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.ad_dialog, null);
            DialogBuilder.setView(dialogView);
            DialogBuilder.setTitle(activity.getResources().getString(R.string.ad_dialog_content_title));
            DialogBuilder.setNegativeButton(activity.getResources().getString(R.string.ad_dialog_remove_button), poslistener);
            DialogBuilder.setPositiveButton(activity.getResources().getString(R.string.ad_dialog_keep_button), neglistener);
            AlertDialog mAdDialog = DialogBuilder.create();
            mAdDialog.show();
            // Buttons exist only after show(); button2 is the negative (remove) button despite the
            // variable name.
            Button posButton = (Button) mAdDialog.findViewById(android.R.id.button2);
            if(posButton.getLayoutParams() != null){
                // Assumes the dialog's button bar is a LinearLayout; another parent type would
                // throw ClassCastException here.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)posButton.getLayoutParams();
                params.setMargins(10,10,10,10);
                params.gravity = Gravity.CENTER;
                params.weight = 1.0f;
                posButton.setLayoutParams(params);
                posButton.setMinHeight(0);
                posButton.setPadding(0, 0, 0, 0);
                posButton.setBackgroundResource(R.drawable.round_button);
                posButton.setTextColor(Color.WHITE);
                posButton.setTextSize(18.0f);
            }
            Button negButton = (Button) mAdDialog.findViewById(android.R.id.button1);
            if(negButton.getLayoutParams() != null){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)negButton.getLayoutParams();
                params.gravity = Gravity.CENTER;
                params.weight = 1.0f;
                negButton.setLayoutParams(params);
                negButton.setTextColor(negButton.getResources().getColor(R.color.ad_keep_it_btn));
                negButton.setTextSize(18.0f);
            }
            // Looks the platform title divider up by name; when it isn't found the id is 0,
            // findViewById returns null and recolouring is skipped.
            int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = mAdDialog.findViewById(dividerId);
            if(divider != null)
                divider.setBackgroundColor(activity.getResources().getColor(R.color.default_title_indicator_footer_line_color));
        }
    }
}
