/*
 * Downloads the index JSON from the given URL to the given save path in one request and reports
 * the outcome through the owning DownloadRunnable. The URL also serves as the download's ID.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;

import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;

public class IndexOption implements DownloadRunnable.DownloadOption { // task type is the index json

    private String mUrl;
    private String mSavePath;
    private DownloadRunnable mRunnable;

    public IndexOption(String url, String savePath, DownloadRunnable runnable) {
        mUrl = url;
        mSavePath = savePath;
        mRunnable = runnable;
    }

    @Override
    public void runOption() {
        Bundle r = mRunnable.download(mUrl, mSavePath);
        mRunnable.callback(r);
    }

    @Override
    public String getTag() {
        return IndexOption.class.getSimpleName();
    }

    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        // Success reports the save path the caller chose; nothing is read back from the file.
        return new DownloadResult().setSuccess(mSavePath).getResult();
    }

    @Override
    public String getID() {
        return mUrl;
    }

    /**
     * The index is kept encrypted; ContentParser decrypts it.
     */
    @Override
    public boolean isNeedEncrypto() {
        return true;
    }
}
