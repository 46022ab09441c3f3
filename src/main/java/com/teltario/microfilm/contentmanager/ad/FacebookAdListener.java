/*
 * Receives the Facebook SDK callbacks for one ad; errors and loads are only logged, while a click
 * sends an analytics event tagged with the ad's content type and position.
 */
package com.teltario.microfilm.contentmanager.ad;

import android.util.Log;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

public class FacebookAdListener implements AdListener {
    private String mContentType;
    private int mADPosition;

    public FacebookAdListener(String type, int position) {
        mContentType = type;
        mADPosition = position;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.e("FacebookAdListener", "Ad failed to load: " + adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.d("FacebookAdListener", "onAdLoaded");
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.d("FacebookAdListener", "onAdClicked type: " + mContentType + ", position: " + mADPosition);
        // The label joins type and position, so type moment at position 2 is sent as moment-2.
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                "Native ADs",
                "Tap FB ADs",
                mContentType + "-" + mADPosition, null);
    }
}
