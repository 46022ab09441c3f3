/*
 * Holds the library's shared settings: a debug flag from the build type, test-mode paths on
 * external storage, thumbnail source codes, and network timeouts and thread-pool sizes and names
 * for downloads.
 */
package com.teltario.lib.cv;

import android.os.Build;
import android.os.Environment;

public class Constants {
    /**
     * True only for "userdebug" builds; "user" and "eng" builds both give false.
     */
    public static final boolean DEBUG = Build.TYPE.equals("userdebug");

    public static class TEST {
        /**
         * Each path is built from the external storage root when TEST is first used, for example
         * root plus "/A5U5TestCDN".
         */
        public static final String PATH_TEST = Environment.getExternalStorageDirectory().getAbsolutePath() + "/A5U5TestCDN";
        public static final String PATH_STANDBY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/A5U5OfficialDevCDN";
        public static final String PATH_SIMULATE_CDN_EXCEPTION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/A5U5TestCdnException";
    }

    public static class DOWNLOAD_TYPE {
        /**
         * Passed as downloadFrom to OnDownloadCallback; CVInnerCallback uses FROM_CACHE when it
         * has no source to report.
         */
        public static int FROM_CACHE        = 0;
        public static int FROM_NETWORK      = 1;
    }

    public static class Download {
        public static int SOCKET_TIMEOUT;//Timing is millisecond.
        public static int CONNECT_TIMEOUT;//Timing is millisecond.

        public static int JSON_POOL_SIZE;//Size should be 1.
        public static int IMAGE_POOL_SIZE;
        public static int BANNER_POOL_SIZE;//Size should be 1.
        public static int CONTENT_POOL_SIZE;//Size should be 3.

        public static String JSON_POOL_NAME;//Name for debug tool.
        public static String IMAGE_POOL_NAME;//Name for debug tool.
        public static String BANNER_POOL_NAME;//Name for debug tool.
        public static String CONTENT_POOL_NAME;//Name for debug tool.

        static {
            // Both timeouts are 3 * 1000 = 3000 ms, that is 3 seconds.
            SOCKET_TIMEOUT = 3 * 1000;
            CONNECT_TIMEOUT = 3 * 1000;

            JSON_POOL_SIZE = 1;
            IMAGE_POOL_SIZE = 2;
            BANNER_POOL_SIZE = 1;
            CONTENT_POOL_SIZE = 3;

            JSON_POOL_NAME = "[Download JSON]";
            IMAGE_POOL_NAME = "[Download Image]";
            BANNER_POOL_NAME = "[Download Banner]";
            CONTENT_POOL_NAME = "[Download Content]";
        }
    }

}
