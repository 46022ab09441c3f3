/*
 * Base list adapter for script items: it counts items from the activity's script manager and keeps
 * a bitmap memory cache of a tenth of the heap, a pool of async tasks and per-item update flags.
 * Messages posted through SendMSG reach the update listener as doUpdate codes. getView returns the
 * recycled view unchanged, getItem and getItemId return fixed values and UpdateAdapter is empty.
 * onDestroy cancels pending tasks and drops the cache.
 */
package com.teltario.microfilm.preview;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class MicroMovieAdapter extends BaseAdapter {

	private String TAG = "MicroMovieAdapter";
	/**
	 * Static, so shared by every adapter; nothing here changes it from 0.
	 */
	protected static int mStartPosition = 0;
	protected MicroMovieActivity mActivity;
	protected MicroMovieListener mUpdatelistener;
	protected long SelectedID = -1L;
	/**
	 * Built with the no-argument constructor, so it runs on the creating thread's looper. Codes 0
	 * to 4 map to listener codes 4, 5, 6, 3, 7; other codes, and all codes while no listener is
	 * set, are dropped.
	 */
	protected final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mUpdatelistener != null) {
					mUpdatelistener.doUpdate(4);
				}
				break;
			case 1:
				if (mUpdatelistener != null) {
					mUpdatelistener.doUpdate(5);
				}
				break;
			case 2:
				if (mUpdatelistener != null) {
					mUpdatelistener.doUpdate(6);
				}
				break;
			case 3:
				if (mUpdatelistener != null) {
					mUpdatelistener.doUpdate(3);
				}
				break;
			case 4:
				if (mUpdatelistener != null) {
					mUpdatelistener.doUpdate(7);
				}
				break;
			default:
				break;
			}
		}
	};

    // Async Task Pool
    protected SparseArray<AsyncTask> mTaskPool = new SparseArray<AsyncTask>();

    // MemoryCache
    protected int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * E.g. a 256 MB heap limit gives a cache of about 25.6 MB, counted in bytes by sizeOf.
     */
    protected int cacheSize = maxMemory/10;

    protected LruCache<Long, Drawable> mMemoryCache = new LruCache<Long, Drawable>(cacheSize) {
        @Override
        protected int sizeOf(Long key, Drawable value) {
            // The cast means only BitmapDrawables can be stored without a ClassCastException.
            return ((BitmapDrawable)value).getBitmap().getByteCount();
        }
    };

    protected ArrayList<Boolean> mIsNeedUpdate = new ArrayList<Boolean>();

    static public int getStartPosition() {
    	return mStartPosition;
    }

    public void InitialAdapter() {
        // Does nothing until the script manager is prepared; then it reinitialises the script,
        // resets one false flag per item and empties the cache.
        if (mActivity.mScriptManager.IsPrePared()) {
            mActivity.mScriptManager.InitialScript();

            mIsNeedUpdate.clear();
            for (int i = 0; i < getCount(); i++) {
                mIsNeedUpdate.add(false);
            }

            if (mMemoryCache != null) {
                mMemoryCache.evictAll();
            }
        }
    }

    public void UpdateAdapter() {

    }

	public void setUpdateLintener(MicroMovieListener updateListener) {
		mUpdatelistener =  updateListener;
	}

	@Override
	public int getCount() {
        return mActivity.mScriptManager.getScriptSize();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	/**
	 * Queued rather than run at once: the listener is called later on the handler's thread.
	 */
	public void SendMSG(int msg) {
		Message m = new Message();
		m.what = msg;
		mHandler.sendMessage(m);
	}

	public long getSelectedID() {
		return SelectedID;
	}

	public void setSelectedID(long selectedID) {
		SelectedID = selectedID;
	}

    public void onDestroy() {
    	if (mTaskPool != null) {
	        // Walks backwards so removeAt does not shift entries not yet visited; null or
	        // already-cancelled entries are left, and the whole pool is then dropped.
	        for (int i = mTaskPool.size()-1; i >= 0; i--) {
	            if (mTaskPool.valueAt(i) != null &&
	            	mTaskPool.valueAt(i).isCancelled() == false) {
	            	mTaskPool.valueAt(i).cancel(true);
	            	mTaskPool.removeAt(i);
	            }
	        }
	        // After onDestroy both the pool and the cache are null.
	        mTaskPool = null;
    	}
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
            mMemoryCache = null;
        }
    }
}
