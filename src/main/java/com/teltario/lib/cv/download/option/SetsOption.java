package com.teltario.lib.cv.download.option;

import android.content.Context;
import android.os.Bundle;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.util.ArrayList;

/**
 * Downloads the JSON of each set, <service>/<type>/<setID>/default.json and
 * <service>/<type>/<setID>/<locale>.json, into <files>/<type>/<setID>/. A set counts as downloaded
 * when its default JSON is; a missing locale JSON leaves the default in use. One callback reports
 * all sets: KEY_SUCCESS lists the downloaded sets, or the last failure is reported when none was.
 * Thumbnails always come through ImageOption (every caller passes needDownloadImage false), since
 * this option keeps what it downloads encrypted.
 */
public class SetsOption implements DownloadRunnable.DownloadOption { // task type is the set json

    private Context mContext;
    private ContentVendor.ServerDispatcher mServer;
    private ArrayList<ContentSet> mSets;
    private DownloadRunnable mRunnable;
    private String mSavePath;

    public SetsOption(Context context, ContentVendor.ServerDispatcher server, ArrayList<ContentSet> sets,
                      DownloadRunnable runnable, boolean needDownloadImage) {
        mContext = context;
        mServer = server;
        mSets = sets;
        mRunnable = runnable;
    }

    @Override
    public void runOption() {
        ArrayList<ContentSet> downloaded = new ArrayList<>();
        Bundle fail = new DownloadResult().setError(16).getResult();
        String locale = CVUtils.getLocale();
        for (ContentSet set : mSets) {
            String url = mServer.getServiceUrl() + "/" + set.getType() + "/" + set.getID() + "/";
            String folder = CVUtils.getFilePath(mContext) + "/" + set.getType() + "/" + set.getID() + "/";
            Bundle r = download(url + "default.json", folder + "default.json");
            if (!r.containsKey("KEY_SUCCESS")) {
                LogUtils.e(getTag(), "Download set " + set.getID() + " fail, error code = " + r.getInt("KEY_ERROR_CODE"));
                fail = r;
                continue;
            }
            r = download(url + locale + ".json", folder + locale + ".json");
            if (!r.containsKey("KEY_SUCCESS")) {
                LogUtils.w(getTag(), "No " + locale + " json of set " + set.getID());
            }
            downloaded.add(set);
        }
        mRunnable.callback(downloaded.isEmpty() ? fail
                : new DownloadResult().setSuccess(downloaded).getResult());
    }

    private Bundle download(String url, String savePath) {
        mSavePath = savePath;
        return mRunnable.download(url, savePath);
    }

    @Override
    public String getTag() {
        return SetsOption.class.getSimpleName();
    }

    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        return new DownloadResult().setSuccess(mSavePath).getResult();
    }

    @Override
    public String getID() {
        StringBuilder id = new StringBuilder();
        for (ContentSet set : mSets) {
            id.append(set.getID()).append(';');
        }
        return id.toString();
    }

    /**
     * Set JSON is kept encrypted like the index.
     */
    @Override
    public boolean isNeedEncrypto() {
        return true;
    }
}
