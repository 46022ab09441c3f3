/*
 * Downloads a banner's sample image to its local path and reports the outcome through the owning
 * DownloadRunnable. The banner needs setServerUrl and setSampleLocalPath called first; without
 * them both the URL and the path are null.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;

import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.parse.model.ContentDataBanner;

public class BannerOption implements DownloadRunnable.DownloadOption { // task type is a banner

    private ContentDataBanner mBanner;
    private DownloadRunnable mRunnable;

    public BannerOption(ContentDataBanner banner, DownloadRunnable runnable) {
        mBanner = banner;
        mRunnable = runnable;
    }

    @Override
    public void runOption() {
        Bundle r = mRunnable.download(mBanner.getSampleUrl(), mBanner.getLocalPath());
        mRunnable.callback(r);
    }

    @Override
    public String getTag() {
        return BannerOption.class.getSimpleName();
    }

    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        return new DownloadResult().setSuccess(mBanner.getLocalPath()).getResult();
    }

    @Override
    public String getID() {
        // Banner downloads are keyed by the banner ID, not by the URL.
        return mBanner.getID();
    }

    @Override
    public boolean isNeedEncrypto() {
        return false;
    }
}
