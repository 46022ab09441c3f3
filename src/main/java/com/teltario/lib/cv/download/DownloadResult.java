package com.teltario.lib.cv.download;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Builds the result bundle of a download: "KEY_SUCCESS" (the saved path, or the list of what was
 * downloaded), "KEY_ERROR_CODE" (an index into CVResult.ERROR.MSG) and "KEY_SERVER_STATUS" (the
 * HTTP status of a failed request).
 */
public class DownloadResult {
    private final Bundle mResult = new Bundle();

    public DownloadResult setSuccess(String path) {
        mResult.putString("KEY_SUCCESS", path);
        return this;
    }

    public DownloadResult setSuccess(ArrayList<? extends Parcelable> downloaded) {
        mResult.putParcelableArrayList("KEY_SUCCESS", downloaded);
        return this;
    }

    public DownloadResult setError(int errorCode) {
        mResult.putInt("KEY_ERROR_CODE", errorCode);
        return this;
    }

    public DownloadResult setServerStatus(int status) {
        mResult.putInt("KEY_SERVER_STATUS", status);
        return this;
    }

    public Bundle getResult() {
        return mResult;
    }
}
