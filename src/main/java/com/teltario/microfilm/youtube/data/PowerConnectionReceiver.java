/*
 * Reacts to the power-connected broadcast by loading the GTM configuration, but only when the
 * build and region checks pass and a network is up. It then compares the playlist version found
 * there with the one kept in shared preferences. The application context and the GTMConfig are
 * kept in fields because the listener's onUpdateDone reads both later. The comparison runs on a
 * new thread. It stores the remote version, sets a red-dot flag when that version is higher, and
 * then sends a local broadcast.
 */
package com.teltario.microfilm.youtube.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teltario.microfilm.contentmanager.ad.GTMConfig;
import com.teltario.microfilm.contentmanager.util.ContentManagerUtils;
import com.teltario.microfilm.util.GeoInfo;

import java.util.HashMap;

public class PowerConnectionReceiver extends BroadcastReceiver {

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }
            // The application context is kept rather than the receiver's context, because the GTM
            // callback uses it after onReceive has returned.
            mContext = context.getApplicationContext();
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                // --- function: when power is connected, get current YouTube playlist's version from GTM,
                // --- and check it to determine whether or not need to show the red dot on
                // --- Inspiration and the app icon badge.
                if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && GeoInfo.hasMarket(mContext) && ContentManagerUtils.isConnected(mContext)) {
                    Log.d(TAG, "get YouTube playlist version from GTM");
                    // A new GTMConfig is made for each broadcast and overwrites the field, so the
                    // listener reads whichever instance was created last.
                    mGtmConfig = new GTMConfig(mContext);
                    mGtmConfig.loadGTMConfig(mUpdateGTMConfigListener);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String TAG = "PowerConnectionReceiver";
    private GTMConfig mGtmConfig;
    /**
     * A failed load is ignored and nothing is stored, so the next power connection simply tries
     * again.
     */
    private GTMConfig.UpdateGTMConfigListener mUpdateGTMConfigListener = new GTMConfig.UpdateGTMConfigListener() {
        @Override
        public void onUpdateDone() {
            Log.d(TAG, "get YouTube playlist version success");
            checkYouTubePlaylistsVersionFromGTM(mContext, mGtmConfig);
        }

        @Override
        public void onUpdateFail() {
        }
    };

    /**
     * Static, so any caller that holds a loaded GTMConfig can run the check. The work runs on its
     * own thread, so the call returns at once.
     */
    public static void checkYouTubePlaylistsVersionFromGTM(final Context context, final GTMConfig gtmConfig) {
        Log.d(TAG, "checkYouTubePlaylistsVersionFromGTM");
        final Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    final HashMap<String, String> youtubePlaylistsVersion = gtmConfig.getYouTubePlaylistsVersion();
                    // A null context or a missing or empty version map ends the thread without
                    // touching the preferences.
                    if (context == null || youtubePlaylistsVersion == null || youtubePlaylistsVersion.size() <= 0) {
                        return;
                    }
                    final SharedPreferences sp = context.getSharedPreferences("youtube_playlists_sharedpref", Context.MODE_PRIVATE);
                    // The playlist to check is the stored one, or the official playlist id when
                    // nothing has been stored yet.
                    final String playlistId = sp.getString("youtube_playlists_sharedpref_id_key", YouTubeConstants.getOfficialAccountFormalPlaylistId());
                    for (final String key : youtubePlaylistsVersion.keySet()) {
                        if (key != null && key.equals(playlistId)) {
                            // A value that isn't numeric throws NumberFormatException, which the
                            // outer catch swallows, so nothing is written. Example: stored 3 and
                            // GTM 5 gives a stored 5, the red dot set and a broadcast sent. Stored
                            // 3 and GTM 2 gives a stored 2 with no flag and no broadcast.
                            final int versionFromGTM = Integer.parseInt(youtubePlaylistsVersion.get(key));
                            final int version = sp.getInt("youtube_playlists_sharedpref_version_key", 0);
                            Log.i(TAG, "YouTube playlist version = " + version);
                            Log.i(TAG, "YouTube playlist version from GTM = " + versionFromGTM);
                            final SharedPreferences.Editor editor = sp.edit();
                            // The remote version is stored even when it is lower or equal, so the
                            // next comparison uses it as its baseline.
                            editor.putInt("youtube_playlists_sharedpref_version_key", versionFromGTM);
                            if (versionFromGTM > version) {
                                // The flag is only ever set here, never cleared.
                                editor.putBoolean("youtube_playlists_sharedpref_red_dot_key", true);
                            }
                            // apply writes to disk asynchronously, but the in-memory preferences
                            // already hold the new values before the broadcast goes out.
                            editor.apply();
                            if (versionFromGTM > version) {
                                Log.d(TAG, "new YouTube playlist version, set app icon badge and red dot on Inspiration");
                                final Intent intent = new Intent("update_youtube_playlist_intent");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                            // Only the first key that matches is handled, and every other playlist
                            // in the map is ignored.
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a bad number, ends the check quietly.
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

}
