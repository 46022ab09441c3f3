/*
 * Extracts content zips through MinizipWrapper, either synchronously with a returned error code or
 * on a new thread whose result is sent as a message to a main-looper handler that invokes the
 * caller's OnContentCallback. A shared list records items being extracted so isItemUnziping can
 * answer; it is guarded by synchronizing on the list itself, while extractContentZip is
 * synchronized on the instance so extractions run one at a time.
 */
package com.teltario.lib.cv.minizip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class UnzipHanlder extends Handler {

    private static final int MSG_UNZIP_SUCESS = 0;
    private static final int MSG_UNZIP_FAIL = 1;
    private static final int MSG_RELEASE = -1;

    public static final String KEY_ITEM = "key content item";

    private static final String TAG = UnzipHanlder.class.getSimpleName();
    /**
     * Bound to the main looper, so handleMessage and the callbacks it invokes run on the main
     * thread.
     */
    private static volatile UnzipHanlder mHandler;
    private final MinizipWrapper mMinizip = new MinizipWrapper();
    /**
     * Items are added when an unzip starts and removed when it ends; as an ArrayList it allows
     * duplicates, and each remove drops a single occurrence matched by equals.
     */
    private ArrayList<ContentDataItem> mUnzipItems = new ArrayList<>();

    private UnzipHanlder(Looper looper) {
        super(looper);
    }

    public static synchronized UnzipHanlder get() {
        if (mHandler == null) {
            mHandler = new UnzipHanlder(Looper.getMainLooper());
        }
        return mHandler;
    }

    @Override
    public void handleMessage(Message msg) {

        // release messages carry no callback object
        if (msg != null && msg.what == MSG_RELEASE) {
            // Drops every tracked item, including ones whose extraction thread is still running.
            synchronized (mUnzipItems) { mUnzipItems.clear(); }
        } else if (msg != null && msg.obj != null) {
            Bundle result = msg.getData();
            ContentDataItem item = result.getParcelable(KEY_ITEM);
            if (msg.what == MSG_UNZIP_SUCESS) {
                ContentVendor.OnContentCallback callback = (ContentVendor.OnContentCallback) msg.obj;
                callback.onUpdateContent(item);
                synchronized (mUnzipItems) { mUnzipItems.remove(item); }
            } else if (msg.what == MSG_UNZIP_FAIL) {
                // remove fail folder
                CVUtils.removeFolder(item.getContentZip().getExtractFolder());
                // On failure the partly extracted folder has been deleted, and the bundle passed
                // to onError gains a "Fail" entry with MinizipWrapper's message for the error code
                // carried in arg1.
                result.putString("Fail", MinizipWrapper.getErrorMessageById(msg.arg1));
                ContentVendor.OnContentCallback callback = (ContentVendor.OnContentCallback) msg.obj;
                callback.onError(item, result);
                synchronized (mUnzipItems) { mUnzipItems.remove(item); }
            }
        }
        super.handleMessage(msg);
    }

    /**
     * Blocking variant: extraction runs on the calling thread, the zip is deleted regardless of
     * the result, and the item is tracked only for the duration of the call; 0 means success, any
     * other value is the extractor's error code.
     */
    public int unzip(ContentDataItem item) {
        synchronized (mUnzipItems) { mUnzipItems.add(item); }
        LogUtils.d(TAG, "unzip item id=" + item.getID());
        // 1. unzip
        int code = extractContentZip(item);
        LogUtils.i(TAG, "Extract content zip result code:" + code);

        // 2. remove zip
        removeContentZip(item);
        synchronized (mUnzipItems) { mUnzipItems.remove(item); }
        return code;
    }

    /**
     * Asynchronous variant: the item stays tracked from this call until the main-thread handler
     * processes the result message. The zip is deleted on the worker thread after the message is
     * sent, so the callback may run before or after the zip is removed.
     */
    public void unzip(final ContentDataItem item, final ContentVendor.OnContentCallback callback) {
        synchronized (mUnzipItems) { mUnzipItems.add(item); }
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "unzip item id=" + item.getID());
                // 1. unzip
                int code = extractContentZip(item);
                LogUtils.i(TAG, "Extract content zip result code:" + code);

                // 2. send to handler
                Bundle b = new Bundle();
                b.putParcelable(KEY_ITEM, item);
                Message msg = new Message();
                if (code == 0) {
                    msg.what = MSG_UNZIP_SUCESS;
                } else {
                    msg.what = MSG_UNZIP_FAIL;
                }

                msg.arg1 = code;
                msg.obj = callback;
                msg.setData(b);
                mHandler.sendMessage(msg);

                // 3. remove zip
                removeContentZip(item);
            }
        }).start();

    }

    /**
     * Creates the extract folder if missing, then extracts; synchronized on the handler instance
     * so concurrent calls from both unzip variants wait for one another.
     */
    public synchronized int extractContentZip(ContentDataItem item) {
        String zipPath = item.getContentZip().getLocalZipPath();
        String dirname = item.getContentZip().getExtractFolder();
        LogUtils.d(TAG, "Extract zip path=" + zipPath + " | direcion=" + dirname);

        // create top directory if not exist
        File dirFile = new File(dirname);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        return mMinizip.extractZip(zipPath, dirname, item.getID());
    }

    private void removeContentZip(ContentDataItem item) {
        String zipPath = item.getContentZip().getLocalZipPath();
        LogUtils.d(TAG, "Remove zip path=" + zipPath);
        File zipFile = new File(zipPath);
        if (zipFile.exists()) {
            zipFile.delete();
        }
    }

    /**
     * Queued rather than run directly, so the list is cleared on the main thread after messages
     * already queued; the singleton itself stays in place.
     */
    public void release() {
        Message msg = new Message();
        msg.what = MSG_RELEASE;
        mHandler.sendMessage(msg);
    }

    public boolean isItemUnziping(ContentDataItem item){
        LogUtils.d(TAG, "Loop:" + getLooper().getThread().getId());
        // A null item is reported as not unzipping instead of being looked up.
        if(item == null){
            LogUtils.e(TAG, "Check item is null.");
            return false;
        }
        synchronized (mUnzipItems) { return mUnzipItems.contains(item); }
    }
}
