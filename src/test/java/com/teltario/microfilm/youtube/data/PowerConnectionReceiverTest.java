/*
 * Tests PowerConnectionReceiver.checkYouTubePlaylistsVersionFromGTM with a GTMConfig whose
 * playlist versions come from an anonymous subclass. The check writes the official playlist's
 * version and a red-dot flag into the youtube_playlists_sharedpref preferences. On a raised
 * version it also sends update_youtube_playlist_intent through LocalBroadcastManager, which a
 * receiver in the test counts. The results may arrive after the call returns, so each check polls
 * the preferences and idles the main looper before the assertions.
 */
package com.teltario.microfilm.youtube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.teltario.microfilm.contentmanager.ad.GTMConfig;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A newer Inspiration playlist (as the remote config names it) marks the tab with a red dot. */
@RunWith(RobolectricTestRunner.class)
public class PowerConnectionReceiverTest {

    /**
     * Count of update_youtube_playlist_intent broadcasts received; the receiver runs as the main
     * looper is idled.
     */
    private int mUpdates;

    /** The remote config as it arrives: playlist id to playlist version. */
    private static GTMConfig config(Context context, final String version) {
        // Overrides only getYouTubePlaylistsVersion. The PL-other entry at 99 checks that only the
        // official playlist id's version is stored, since the test expects 3 and 2, never 99.
        return new GTMConfig(context) {
            @Override
            public HashMap<String, String> getYouTubePlaylistsVersion() {
                HashMap<String, String> versions = new HashMap<>();
                versions.put("PL-other", "99");
                versions.put(YouTubeConstants.getOfficialAccountFormalPlaylistId(), version);
                return versions;
            }
        };
    }

    /**
     * Runs the check, then loops until the stored version differs from its value before, for at
     * most 100 rounds of 10 ms. After the version has changed, it keeps waiting up to 20 rounds
     * for a new broadcast. With no broadcast, as for a lowered version, it stops after round 20.
     */
    private SharedPreferences check(Application app, String version) throws InterruptedException {
        SharedPreferences sp = app.getSharedPreferences("youtube_playlists_sharedpref", Context.MODE_PRIVATE);
        // -1 stands for an absent key, so in a fresh store the first stored version counts as a
        // change.
        int before = sp.getInt("youtube_playlists_sharedpref_version_key", -1);
        PowerConnectionReceiver.checkYouTubePlaylistsVersionFromGTM(app, config(app, version));
        // A snapshot of the broadcast count, so the loop can tell when a new notice has arrived.
        int updates = mUpdates;
        for (int i = 0; i < 100 && (sp.getInt("youtube_playlists_sharedpref_version_key", -1) == before
                || (mUpdates == updates && i < 20)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sp;
    }

    @Test
    public void onlyARaisedVersionOfTheShownPlaylistSetsTheRedDot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUpdates++;
            }
        }, new IntentFilter("update_youtube_playlist_intent"));

        // From no stored version, 3 is a raise: the version is stored, the dot is set, and one
        // broadcast is sent.
        SharedPreferences sp = check(app, "3");
        assertEquals(3, sp.getInt("youtube_playlists_sharedpref_version_key", 0));
        assertTrue(sp.getBoolean("youtube_playlists_sharedpref_red_dot_key", false));
        assertEquals(1, mUpdates);

        // Lower: kept as the new mark, no dot and no notice.
        sp.edit().putBoolean("youtube_playlists_sharedpref_red_dot_key", false).commit();
        check(app, "2");
        assertEquals(2, sp.getInt("youtube_playlists_sharedpref_version_key", 0));
        assertFalse(sp.getBoolean("youtube_playlists_sharedpref_red_dot_key", false));
        // mUpdates is still 1: no broadcast for a version below the stored 3.
        assertEquals(1, mUpdates);
    }
}
