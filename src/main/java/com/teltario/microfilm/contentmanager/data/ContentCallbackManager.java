/*
 * Routes download events from the content vendor library to one listener per content item ID.
 * Callers register a listener per item with setOnContentCallback, and each progress, update or
 * error event that arrives through this class's own OnContentCallback methods is forwarded to the
 * listener stored under that item's ID, or dropped when none is stored. Having an ID in the
 * callback map is what isContentDownloading reports, and a second ID map backs isContentUnZip.
 * Both maps are ConcurrentHashMaps, so registration and events may come from different threads.
 */
package com.teltario.microfilm.contentmanager.data;

import android.os.Bundle;
import android.util.Log;

import com.teltario.lib.cv.ContentVendor.OnContentCallback;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.concurrent.ConcurrentHashMap;

public class ContentCallbackManager implements OnContentCallback {

    /**
     * Keyed by getID, so one item holds at most one listener and a newer registration replaces an
     * older one.
     */
    private ConcurrentHashMap<String, OnContentCallback> mCallbackMap = new ConcurrentHashMap<String, OnContentCallback>();
    private ConcurrentHashMap<String, String> mUnzipMap = new ConcurrentHashMap<String, String>();

    private static ContentCallbackManager mContentCallbackManager = null;

    private ContentCallbackManager() {
    }

    /**
     * Lazily creates the shared instance; the class lock keeps two threads from each creating one.
     */
    public static synchronized ContentCallbackManager getInstance() {
        if (mContentCallbackManager == null) {
            mContentCallbackManager = new ContentCallbackManager();
        }
        return mContentCallbackManager;
    }

    /**
     * Clears both maps, then drops the static reference so the next getInstance builds a fresh
     * manager; holders of the old instance keep an object with empty maps.
     */
    public synchronized  void releaseInstance(){
        mCallbackMap.clear();
        mUnzipMap.clear();
        synchronized (ContentCallbackManager.class) {
            if (mContentCallbackManager != null) {
                mContentCallbackManager = null;
            }
        }
    }

    public void setOnContentCallback(ContentDataItem contentDataItem, OnContentCallback cb) {
        Log.d("ContentCallbackManager", "setOnContentCallback itemID=" + contentDataItem.getID() + ", itemName=" + contentDataItem.getName() + ", cb=" + cb.toString());

        OnContentCallback onContentCallback = mCallbackMap.get(contentDataItem.getID());
        if (onContentCallback != null) {
            // Re-registering an equal listener returns early; any other listener overwrites the
            // stored one.
            if (onContentCallback.equals(cb)) {
                return;
            }
        }
        mCallbackMap.put(contentDataItem.getID(), cb);
    }

    public void removeOnContentCallback(ContentDataItem contentDataItem) {
        Log.d("ContentCallbackManager", "removeOnContentCallback itemID=" + contentDataItem.getID() + ", itemName=" + contentDataItem.getName());
        // Removing the listener also clears the unzip entry, so the item then reads as neither
        // downloading nor unzipping.
        removeUnzipMap(contentDataItem);
        mCallbackMap.remove(contentDataItem.getID());
    }

    public boolean isContentDownloading(ContentDataItem contentDataItem) {
        return mCallbackMap.containsKey(contentDataItem.getID());
    }

    public void removeUnzipMap(ContentDataItem contentDataItem) {
        Log.d("ContentCallbackManager", "removeUnzipMap itemID=" + contentDataItem.getID() + ", itemName=" + contentDataItem.getName());
        mUnzipMap.remove(contentDataItem.getID());
    }

    public boolean isContentUnZip(ContentDataItem contentDataItem) {
        return mUnzipMap.containsKey(contentDataItem.getID());
    }

    @Override
    public void onDownloadProgress(ContentDataItem contentDataItem, int percentage) {
        // Looked up per event, so after removeOnContentCallback later events for that ID are
        // silently dropped.
        OnContentCallback cb = mCallbackMap.get(contentDataItem.getID());
        if (cb != null) {
            cb.onDownloadProgress(contentDataItem, percentage);
        }
    }

    @Override
    public void onUpdateContent(ContentDataItem contentDataItem) {
        OnContentCallback cb = mCallbackMap.get(contentDataItem.getID());
        if (cb != null) {
            Log.d("ContentCallbackManager", "onUpdateContent itemID=" + contentDataItem.getID() + ", itemName=" + contentDataItem.getName());
            cb.onUpdateContent(contentDataItem);
        }
    }

    @Override
    public void onError(ContentDataItem contentDataItem, Bundle bundle) {
        OnContentCallback cb = mCallbackMap.get(contentDataItem.getID());
        if (cb != null) {
            Log.d("ContentCallbackManager", "onError itemID=" + contentDataItem.getID() + ", itemName=" + contentDataItem.getName());
            cb.onError(contentDataItem, bundle);
        }
    }
}
