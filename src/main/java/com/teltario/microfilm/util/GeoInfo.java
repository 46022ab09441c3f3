package com.teltario.microfilm.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.teltario.microfilm.app.MainActivity;

import java.util.List;

/**
 * The region rules of the build (CN SKU, CTA, store present), kept in MainActivity, and the place
 * of one photo: the name of the place at its coordinates, looked up with Geocoder on a pool thread.
 */
public class GeoInfo {
    private static final String TAG = "GeoInfo";

    private final Context mContext;
    private final double mLatitude;
    private final double mLongitude;
    private Future<String> mLocationJob;
    private volatile String mLocation;

    public static boolean isCNSku() {
        return MainActivity.isCNSku();
    }

    public static boolean isCTA() {
        return MainActivity.isCTA();
    }

    public static boolean hasMarket(Context context) {
        return MainActivity.hasMarket(context);
    }

    /**
     * Starts the look-up on pool (the application's location pool) at once. getLocation() returns
     * null until it has finished.
     */
    public GeoInfo(Context context, ThreadPool pool, double latitude, double longitude) {
        mContext = context.getApplicationContext();
        mLatitude = latitude;
        mLongitude = longitude;
        mLocationJob = pool.submit(new LocationJob(), new FutureListener<String>() {
            @Override
            public void onFutureDone(Future<String> future) {
                if (!future.isCancelled()) {
                    mLocation = future.get();
                    Log.d(TAG, "location of " + mLatitude + "," + mLongitude + ": " + mLocation);
                }
                mLocationJob = null;
            }
        });
    }

    /**
     * The place name (city, else district, region or country), or null when it is not known (yet).
     */
    public String getLocation() {
        return mLocation;
    }

    public void cancel() {
        Future<String> job = mLocationJob;
        if (job != null) {
            job.cancel();
        }
    }

    private class LocationJob implements ThreadPool.Job<String> {
        @Override
        public String run(ThreadPool.JobContext jc) {
            if (jc.isCancelled() || !Geocoder.isPresent()) {
                return null;
            }
            try {
                List<Address> addresses = new Geocoder(mContext).getFromLocation(mLatitude, mLongitude, 1);
                if (addresses == null || addresses.isEmpty()) {
                    return null;
                }
                Address address = addresses.get(0);
                if (address.getLocality() != null) {
                    return address.getLocality();
                } else if (address.getSubAdminArea() != null) {
                    return address.getSubAdminArea();
                } else if (address.getAdminArea() != null) {
                    return address.getAdminArea();
                }
                return address.getCountryName();
            } catch (Exception e) {
                Log.w(TAG, "Geocoder failed: " + e);
                return null;
            }
        }
    }
}
