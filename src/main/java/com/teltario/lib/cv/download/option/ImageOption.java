/*
 * Downloads one thumbnail or preview image to its cache file and reports the outcome through the
 * owning DownloadRunnable, passing on the CDN-check flag the caller chose.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;

import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.parse.model.ContentDataImage;

public class ImageOption implements DownloadRunnable.DownloadOption { // task type is a thumbnail

    private ContentDataImage mImage;
    private DownloadRunnable mRunnable;
    private boolean mIsCDNCheck;

    public ImageOption(ContentDataImage image, DownloadRunnable runnable, boolean isCDNCheck) {
        mImage = image;
        mRunnable = runnable;
        mIsCDNCheck = isCDNCheck;
    }

    @Override
    public void runOption() {
        Bundle r = mRunnable.download(mImage.getUrl(), mImage.getLocalPath());
        // Unlike the banner and index options, this callback also carries the caller's CDN-check
        // flag.
        mRunnable.callback(r, mIsCDNCheck);
    }

    @Override
    public String getTag() {
        return ImageOption.class.getSimpleName();
    }

    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        return new DownloadResult().setSuccess(mImage.getLocalPath()).getResult();
    }

    @Override
    public String getID() {
        // The ID is the full image URL, so two images that share one URL count as the same
        // download.
        return mImage.getUrl();
    }

    @Override
    public boolean isNeedEncrypto() {
        return false;
    }
}
