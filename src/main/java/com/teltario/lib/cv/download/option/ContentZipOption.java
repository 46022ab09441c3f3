/*
 * Downloads an item's content zip, extracts it with UnzipHanlder and reports one result bundle
 * through the runnable's callback. runOption runs the steps in order: an empty URL yields error 12
 * without any download, a failed download skips extraction, and a failed extraction turns a
 * success bundle into error 19.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.minizip.UnzipHanlder;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.LogUtils;

public class ContentZipOption implements DownloadRunnable.DownloadOption { // task type is content

    private ContentDataItem mItem;
    private DownloadRunnable mRunnable;

    public ContentZipOption(ContentDataItem item, DownloadRunnable runnable) {
        mItem = item;
        mRunnable = runnable;
    }

    @Override
    public void runOption() {
        Bundle r;
        // 1. download content zip
        String url = mItem.getContentZip().getUrl();
        if (TextUtils.isEmpty(url)) {
            LogUtils.d(getTag(), "Content url is empty.");
            r = new DownloadResult().setError(12).getResult();
        } else {
            r = mRunnable.download(url, mItem.getContentZip().getLocalZipPath());
        }

        // Extraction runs synchronously on this thread and only after a successful download;
        // UnzipHanlder.unzip deletes the zip afterwards whether extraction succeeded or not.
        if (r.containsKey("KEY_SUCCESS")) {
            // 2. extract
            int error = UnzipHanlder.get().unzip(mItem);
            if (error != 0) {
                LogUtils.e(getTag(), "content unzip fail, error code = " + error);
                // error
                r.remove("KEY_SUCCESS");
                r.putInt("KEY_ERROR_CODE", 19);
            }
        }

        // 3. callback
        mRunnable.callback(r);

    }

    @Override
    public String getTag() {
        return ContentZipOption.class.getSimpleName();
    }

    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        return new DownloadResult().setSuccess(
                mItem.getContentZip().getLocalZipPath()).getResult();
    }

    @Override
    public String getID() {
        return mItem.getID();
    }

    @Override
    public boolean isNeedEncrypto() {
        return false;
    }

}
