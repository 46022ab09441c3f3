/*
 * Holds the ad placement settings, starting from built-in defaults that a JSON file on the content
 * vendor's CDN can replace. getADConfigFromCDN runs a background task that downloads and parses
 * the file. It copies the values into the fields, then rebuilds the position array and the show
 * flag in that order. The task then calls the listener back on the UI thread. Until a fetch
 * succeeds, isShowAD stays false and getADPositions returns the default positions {2, 5}, so
 * callers should read both after onUpdateDone.
 */
package com.teltario.microfilm.contentmanager.ad;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.microfilm.GoogleAnalytics.AnalyticsSettings;
import com.teltario.microfilm.contentmanager.app.ContentCenterActivity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ADConfig {

    /**
     * Gson fills these fields from the JSON keys named in the annotations; a key absent from the
     * file leaves its field at 0.
     */
    private class ADResponse {
        @SerializedName("ad_status")
        public int mStatus;

        @SerializedName("ad_count")
        public int mCount;

        @SerializedName("ad_start_position")
        public int mStartPosition;

        @SerializedName("ad_row_interval")
        public int mRowInterval;
    }

    public interface UpdateADConfigListener {
        void onUpdateDone();
    }

    private class getADConfigFromCDNTask extends AsyncTask<String, Integer, Boolean> {
        private UpdateADConfigListener mListener;

        public getADConfigFromCDNTask(UpdateADConfigListener Listener) {
            mListener = Listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The config lives at a fixed file name under the vendor's CDN base URL.
            String ADConfigURL = ContentCenterActivity.getContentVendor().getCDNUrl() + "/ADConfig.json";
            parseStream(ADConfigURL);

            // The result is true even when parseStream logged an error, so onPostExecute always
            // notifies the listener and the earlier values stay in place.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d("ADConfig", "ADConfigFromCDNTask return " + result);
            // onPostExecute runs on the UI thread, so the listener can update views directly.
            mListener.onUpdateDone();
        }
    }

    private int mADState = 2;  // 0: All AD turn on, 1: All AD turn off, 2: ASUS device AD turn off.
    private int mADCount = 2;
    private int mADStartPosition = 2;   // Index 0 start
    private int mADRowInterval = 2;
    private int[] mADPositions;
    private boolean mIsShowAD = false;

    public ADConfig() {
        createPositionsArray();
    }

    /**
     * Each ad takes a row index of its own, so consecutive ads are interval + 1 apart. With start
     * 2, interval 2 and count 2 this gives {2, 5}. A count of 0 gives an empty array.
     */
    private void createPositionsArray() {
        mADPositions = new int[mADCount];
        for (int i = 0; i < mADPositions.length; ++i)
            mADPositions[i] = mADStartPosition + i * (mADRowInterval + 1);
    }

    public void getADConfigFromCDN(UpdateADConfigListener Listener) {
        new getADConfigFromCDNTask(Listener).execute();
    }

    private void parseStream(String url) {
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance( "Android" );
        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse getResponse = httpClient.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Any status other than 200 leaves the previous settings untouched; the outer finally
            // still closes the client.
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ADConfig", "Error " + statusCode + " for URL " + url);
                return ;
            }

            HttpEntity getResponseEntity = getResponse.getEntity();
            if (getResponseEntity != null) {
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                Gson gson = new Gson();
                try {
                    inputStream = getResponseEntity.getContent();
                    inputStreamReader = new InputStreamReader(inputStream);
                    ADResponse parsedADResponse = gson.fromJson(inputStreamReader, ADResponse.class);
                    if (parsedADResponse != null) {
                        Log.d("ADConfig", "ADConfig: Status=" + parsedADResponse.mStatus + ", Count=" + parsedADResponse.mCount + ", Start pos=" + parsedADResponse.mStartPosition + ", Row interval=" + parsedADResponse.mRowInterval);
                        mADState = parsedADResponse.mStatus;
                        mADCount = parsedADResponse.mCount;
                        mADStartPosition = parsedADResponse.mStartPosition;
                        mADRowInterval = parsedADResponse.mRowInterval;
                        // Positions are rebuilt only after all four values are copied, because
                        // createPositionsArray reads count, start and interval together.
                        createPositionsArray();
                        checkADState();
                    }
                } catch (Exception e) {
                    // A parse failure, or a negative count that makes the array allocation throw,
                    // is logged here instead of reaching doInBackground.
                    Log.w("ADConfig", "Get AD config error: " + e.toString());
                } finally {
                    // The reader is closed before its stream, and consumeContent then releases the
                    // entity's connection.
                    if (inputStreamReader != null)
                        inputStreamReader.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (getResponseEntity != null)
                        getResponseEntity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Aborting the request drops the connection when execution or the nested cleanup
            // threw.
            getRequest.abort();
            Log.w("ADConfig", "Error for URL " + url, e);

        } finally {
            if ((httpClient instanceof AndroidHttpClient)) {
                httpClient.close();
            }
        }
    }

    private void checkADState() {
        if (mADState == 0) {
            Log.d("ADConfig", "All AD turn on");
            mIsShowAD = true;
        } else if (mADState == 2) {
            // State 2 shows ads only when the analytics setting matches the "NONE_ASUS_DEVICE"
            // marker; any other value hides them.
            if (AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE")) {
                Log.d("ADConfig", "ASUS device AD turn off: None ASUS device");
                mIsShowAD = true;
            } else {
                Log.d("ADConfig", "ASUS device AD turn off: ASUS device");
                mIsShowAD = false;
            }
        } else {
            Log.d("ADConfig", "All AD turn off");
            mIsShowAD = false;
        }
    }

    public int[] getADPositions() {
        return mADPositions;
    }

    public boolean isShowAD() {
        return mIsShowAD;
    }
}
