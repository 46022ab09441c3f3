package com.teltario.microfilm.youtube.data;

import android.util.Log;

import com.google.api.services.youtube.YouTube;

import java.math.BigInteger;

public class YouTubeConstants {

    // SCOPES in use:
    // 1. https://www.googleapis.com/auth/youtube
    // 2. https://www.googleapis.com/auth/youtubepartner
    // (for managing caption tracks)
    public static final String[] SCOPES = {"profile",
            "https://www.googleapis.com/auth/youtube"};

    public static final String[] SCOPES_WITH_YOUTUBEPARTNER = {"profile",
            "https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtubepartner"};


    // API Key, without 'SHA-1 Certificate Fingerprint + Package Name'
    public static String getApiKeyWithoutSHA1(){
        return decrypt("8292f4c2a6f282e860ca8a5ad26e3dedfbbfd3089f1c8722c95c36dbdfdffb52b36fc789f504c3a");
    }

    /**
     * Returns "" for null or empty input and when any step throws, so callers never see an error.
     */
    private static String decrypt(String src) {
        if(src == null || src.length() == 0) {
            return "";
        }
        BigInteger confuse = new BigInteger("rftgs1d3f1e13sfdy4sawer3h".getBytes());
        String ret = "";
        try {
            BigInteger srcB = (new BigInteger(src, 16))           // parseBigInteger(str, 16)
                    .shiftLeft(2)
                    .xor(confuse)
                    .shiftRight(7)
                    .xor(confuse);
            ret =  (new String(srcB.toByteArray()));
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Where the YouTube Data API is reached. The "youtube.api" setting, when given, replaces the
     * service's own address.
     */
    public static String getRootUrl() {
        return System.getProperty("youtube.api", YouTube.DEFAULT_ROOT_URL);
    }

    // ID of the playlist from the official formal YouTube account
    private static String OFFICIAL_ACCOUNT_FORMAL_PLAYLIST_ID = "PLMx3MCniThictZ9uM_QQFCpwiV8r_7EUY";

    public static String getOfficialAccountFormalPlaylistId() {
        return OFFICIAL_ACCOUNT_FORMAL_PLAYLIST_ID;
    }

    /**
     * Ignores null, empty or unchanged ids. The field is static, so a new id applies for the whole
     * process, including as the default playlist in PowerConnectionReceiver.
     */
    public static void setOfficialAccountFormalPlaylistId(final String playlistId) {
        if (playlistId != null && !playlistId.isEmpty() && !playlistId.equals(OFFICIAL_ACCOUNT_FORMAL_PLAYLIST_ID)) {
            Log.d("YouTubeConstants", "setOfficialAccountPlaylistId(): " + playlistId);
            OFFICIAL_ACCOUNT_FORMAL_PLAYLIST_ID = playlistId;
        }
    }

}
