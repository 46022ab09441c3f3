/*
 * Keeps one shared, lazily created holder of scan progress: a total size, a count and a list of
 * paths queued for scanning, with getters and setters that log each value they set or return.
 * initEntryManager zeroes both counters and swaps in a new empty list; onDestroy does the same and
 * then drops the shared instance.
 */
package com.teltario.microfilm.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class EntryManager {
    private File mFile = null;
    private String mMimeType = null;
    private Context mContext;
    private int mScanSize = 0;
    private int mScancount = 0;
    /**
     * Paths are appended as given, so the same path can appear more than once.
     */
    private ArrayList<String> mToBeScanned = new ArrayList<String>();
    private static EntryManager mEntryManager = null;

    private EntryManager(Context con) {
        mContext = con;
    }

    /**
     * The first caller's context is kept; later calls return the same instance and ignore their
     * argument until onDestroy clears it.
     */
    public static EntryManager getinstance(Context con) {
        if (mEntryManager == null) {
            mEntryManager = new EntryManager(con);
        }
        return mEntryManager;
    }

    public void setScanSize(int scansize) {
        Log.i("Alexa_test", "setScanSize: " + scansize);
        mScanSize = scansize;
    }
    
    public void setScancount(int scancount) {
        Log.i("Alexa_test", "setScancount: " + scancount);
        mScancount = scancount;
    }

    public void setToBeScanned(String path) {
        mToBeScanned.add(path);
    }

    public int getScanSize() {
        Log.i("Alexa_test", "getScanSize: " + mScanSize);
        return mScanSize;
    }
    
    public int getScancount() {
        Log.i("Alexa_test", "getScancount: " + mScancount);
        return mScancount;
    }

    public void initEntryManager() {
        Log.i("Alexa_test", "initEntryManager: ");
        mScanSize = 0;
        mScancount = 0;
        mToBeScanned = new ArrayList<String>();
    }

    public void onDestroy() {
        initEntryManager();
        mEntryManager = null;
    }
}
