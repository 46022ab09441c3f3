/*
 * Shows downloaded content in a RecyclerView grid where each adapter row holds a fixed number of
 * cards, so row r covers list indices r*viewCount up to r*viewCount+viewCount-1. Binding fills
 * each card from the DownloadedInfo list, wires a delete confirmation that removes the item from
 * storage and the list, and wires a thumbnail click that finds the matching ContentInfo and opens
 * a detail screen or an embedded video dialog. Thumbnails come from an in-memory LRU cache or are
 * decoded on a two-thread pool by per-card ImageLoader objects, which post results to the UI
 * through a Handler. onResume, onPause and onDestroy let the host pass its lifecycle to the video
 * WebView and the pool.
 */
package com.teltario.microfilm.contentmanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.contentmanager.app.MusicDetailActivity;
import com.teltario.microfilm.contentmanager.app.SlideshowDetailActivity;
import com.teltario.microfilm.contentmanager.app.ThemeDetailActivity;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.util.BitmapUtils;
import com.teltario.microfilm.contentmanager.util.ContentUtils;
import com.teltario.microfilm.contentmanager.util.DownloadUtils;
import com.teltario.microfilm.util.GeoInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadedAdapter extends RecyclerView.Adapter<DownloadedAdapter.ViewHolder> {
    /**
     * Flat list of downloaded items; cards index into it directly, and deletes and onDestroy
     * change this same list object.
     */
    private ArrayList<DownloadedInfo> mDownloadedInfoArray = new ArrayList<>();
    /**
     * Catalog entries searched by id when a card is tapped; only entries whose id matches a
     * downloaded item lead anywhere.
     */
    private ArrayList<ContentInfo> mContentInfoArray = new ArrayList<>();
    private Context mContext;
    /**
     * Number of cards per row, fixed for the adapter's life; it is both the row divisor in
     * getItemCount and the view type handed to onCreateViewHolder.
     */
    private int mViewCount;
    private LruCache<String, Bitmap> mMemoryCache;
    private int mStatus = 0;

    /**
     * Heap limit in bytes; one eighth of it becomes the cache budget, e.g. a 256 MB heap gives a
     * 32 MB cache.
     */
    private int maxMemory = (int) Runtime.getRuntime().maxMemory();
    private int cacheSize = maxMemory / 8;
    private NotifyUpdateListener mNotifyListener;
    /**
     * Non-null while a delete dialog is open; both dialog buttons reset it to null so the next tap
     * can open a new one.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Shared by every ImageLoader; ImageLoader.start builds a new pool here if onDestroy has shut
     * this one down.
     */
    public ExecutorService mExecutor;

    /**
     * Set only while a video dialog is open; dismissing the dialog destroys the view and nulls
     * this field, which onResume, onPause and the reload button check.
     */
    private WebView mMusicWebView;
    private FrameLayout mMusicContentWebViewLayout;
    private ProgressBar mProgressbar;
    private LayoutInflater inflater;


    public DownloadedAdapter(Context context, ArrayList<DownloadedInfo> downloadedInfoArray, int viewCount,
                             ArrayList<ContentInfo> contentInfoArray) {
        this.mExecutor = Executors.newFixedThreadPool(2);
        mContext = context;
        mDownloadedInfoArray = downloadedInfoArray;
        mContentInfoArray = contentInfoArray;
        mViewCount = viewCount;
        // sizeOf counts bytes, so the LruCache limit is a byte budget rather than an entry count
        // and evicts the least recently used thumbnails once it is exceeded.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Preloads the default thumbnail under the key "Music"; the load listener falls back to it
        // when a music item's image fails to decode.
        addBitmapToCache("Music", BitmapUtils.decodeSampledBitmapFromResource(mContext,
                R.drawable.asus_cmcloud_music_thumbnail_new, 280, 280));
    }

    /**
     * Keeps the first bitmap stored under a key and ignores later ones; does nothing after
     * onDestroy has nulled the cache. Called from worker threads as well as the constructor.
     */
    private void addBitmapToCache(String key, Bitmap bm) {
        LruCache<String, Bitmap> cache = mMemoryCache;
        if (cache != null && getBitmapFromCache(key) == null && key != null && bm != null) {
            cache.put(key, bm);
        }
    }

    /**
     * Returns null after onDestroy, so binding then always falls back to starting a load.
     */
    private Bitmap getBitmapFromCache(String key) {
        LruCache<String, Bitmap> cache = mMemoryCache;
        return cache == null ? null : cache.get(key);
    }

    /**
     * Every row reports the same type, the card count, so onCreateViewHolder receives it as
     * viewType and builds a holder with that many cards.
     */
    @Override
    public int getItemViewType(int position) {
        return mViewCount;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.asus_cmcloud_group_cardview, parent, false);
        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;
    }

    /**
     * First list index shown by a row: with 3 cards per row, row 2 starts at index 6.
     */
    public int getIndexByPosition(int position) {
        int index = position * mViewCount;
        return index;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // A recycled holder may have hidden cards from an earlier partial row, so all cards are
        // made visible before this bind decides which to hide again.
        viewHolder.resetViewVisiblity();
        final int startIndex = getIndexByPosition(position);
        int totalPosition = getItemCount();
        final int size = mDownloadedInfoArray.size();
        Log.d("DownloadedAdapter", "onBindViewHolder position=" + position + ", startIndex=" + startIndex
                + ", viewCount=" + viewHolder.mCardViewCount + ", contentArraySize=" + size
                + ", totalPosition=" + totalPosition
                + ", viewHolder=" + viewHolder.toString());
        for (int i = 0; i < viewHolder.mCardViewCount; i++) {
            final int contnetIndex = startIndex + i;

            // Fills the trailing slots of the last row: with 7 items and 3 per row, row 2 shows
            // index 6 and hides the cards for 7 and 8.
            if (contnetIndex >= size) {
                viewHolder.mCardviewArray[i].setVisibility(View.INVISIBLE);
            } else {
                final DownloadedInfo contentInfo = mDownloadedInfoArray.get(contnetIndex);
                // Must come before the loader is started below, because ImageLoader.start reads
                // the thumbnail path and id from the card's DownloadedInfo.
                viewHolder.mCardviewArray[i].setDownloadedInfo(contentInfo);
                ImageView delIcon = viewHolder.mCardviewArray[i].getDeleteImageView();
                final ImageView delIconF = delIcon;
                delIcon.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        if (delIconF != null) {
                            if (mAlertDialog != null && mAlertDialog.isShowing()) { // avoid crashing
                                // when quick clicking
                                // multiple times
                            } else {
                                // The dialog cannot be dismissed by back or outside taps, so
                                // mAlertDialog is only reset through one of the two buttons.
                                mAlertDialog = new AlertDialog.Builder(mContext)
                                        .setTitle(mContext.getString(R.string.theme_delete_dialog_title))
                                        .setMessage(mContext.getString(R.string.theme_delete_dialog_message) + "\n\n"
                                                + mContext.getString(R.string.theme_delete_dialog_note))
                                        .setCancelable(false).setPositiveButton(mContext.getString(android.R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // Uses the index captured when this row was bound;
                                                            // notifyDataSetChanged after the removal rebinds
                                                            // every row so the captured indices are refreshed.
                                                            DownloadedInfo mDownloadedInfo = mDownloadedInfoArray.get(contnetIndex);
                                                            AsusTracker.sendEvents(MicroFilmImpl.getAppContext(),
                                                                    "Button Press", "CDN Delete Content",
                                                                    mDownloadedInfo.getType() + "-" + mDownloadedInfo.getDefaultName(), null);
                                                            delIconF.setVisibility(View.GONE);
                                                            // Deletes the stored record by id before removing
                                                            // the entry from the in-memory list; any exception
                                                            // in this block is only logged and the dialog state
                                                            // is still reset.
                                                            DownloadUtils.removeDownloadedInfo(mContext, mDownloadedInfoArray.get(contnetIndex).getId());
                                                            mDownloadedInfoArray.remove(contnetIndex);
                                                            Log.d("DownloadedAdapter", "delIcon onClick, remove index="
                                                                    + contnetIndex);
                                                            notifyDataSetChanged();
                                                            if (mNotifyListener != null) {
                                                                // Lets the host react to the list shrinking after
                                                                // the adapter has been told to redraw.
                                                                mNotifyListener.onNotifyUpdate();
                                                            }
                                                        } catch (Exception ex) {
                                                            Log.e("DownloadedAdapter", "ex:" + ex);
                                                        }
                                                        mAlertDialog = null;
                                                    }
                                                })
                                        .setNegativeButton(mContext.getString(android.R.string.cancel),
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mAlertDialog = null;
                                                    }
                                                })
                                        .show();
                            }
                        }
                    }
                });

                //CN, CTA sku only open the detail page when Vimeo can be reached
                if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() || ContentUtils.canConnectToVimeo) {
                    // The thumbnail area is the only tap target that opens content; the delete
                    // icon has its own listener above.
                    View v = viewHolder.mCardviewArray[i].getThumbnailArea();
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            startDetailActivity(contentInfo);
                        }
                    });
                }
                // A recycled card may still carry a click listener from an earlier bind, so for
                // these builds clicks are turned off when the video service cannot be reached.
                if (GeoInfo.isCNSku() || GeoInfo.isCTA()) {
                    if (!ContentUtils.canConnectToVimeo) {
                        viewHolder.mCardviewArray[i].getThumbnailArea().setClickable(false);
                    }
                }

                Bitmap bm = getBitmapFromCache(contentInfo.getId());
                if (bm != null) {
                    // A cached bitmap wins, so any load still pending for this card is cancelled
                    // and any queued result message is dropped; without that, a late decode of the
                    // item previously shown in this card could overwrite the correct thumbnail.
                    ImageLoader loader = viewHolder.mImageLoaderArray[i];
                    synchronized (loader.mLock) {
                        if (loader.mLoadBitmapThread != null) {
                            loader.cancel();
                        }
                        loader.mHandler.removeMessages(0);
                    }
                    viewHolder.mCardviewArray[i].setThumbnailImageView(bm);
                } else {
                    if (mStatus != 0) {
                        viewHolder.mCardviewArray[i].setThumbnailImageView(null);
                    }
                    // On a cache miss the card keeps its current image until the background load
                    // posts the new bitmap.
                    viewHolder.mImageLoaderArray[i].start();
                }
            }
        }
    }

    /**
     * Looks up the ContentInfo whose id matches the download ignoring case and surrounding spaces;
     * with no match only the tracking event is sent and nothing opens. The type string picks the
     * screen by exact, case-sensitive comparison.
     */
    private void startDetailActivity(DownloadedInfo downloadedInfo) {
        AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press", "CDN Watch Demo",
                downloadedInfo.getType() + "-" + downloadedInfo.getDefaultName(), null);
        ContentInfo matchedContentInfo = null;
        String themeId = downloadedInfo.getId().trim().toLowerCase();
        for (ContentInfo contentInfo : mContentInfoArray) {
            if (themeId.equals(contentInfo.getContentDataItem().getID().trim().toLowerCase())) {
                matchedContentInfo = contentInfo;
                break;
            }
        }

        if (matchedContentInfo != null) {
            if (downloadedInfo.getType().equals("Theme")) {
                boolean isFromThemePreview = false;
                boolean isFromSlideshowPreview = false;
                boolean isFromMusicSelector = false;
                boolean isFromVideoshowPreview = false;
                // The adapter's context must be an Activity here; the launch flags are read from
                // that activity's own intent and copied to the detail screen.
                Activity activity = (Activity) mContext;
                if (activity != null && activity.getIntent() != null) {
                    isFromThemePreview = activity.getIntent().getBooleanExtra("extra_from_theme_preview", false);
                    isFromSlideshowPreview = activity.getIntent()
                            .getBooleanExtra("extra_from_slideshow_preview", false);
                    isFromMusicSelector = activity.getIntent().getBooleanExtra("extra_from_music_selecot", false);
                    isFromVideoshowPreview = activity.getIntent().getBooleanExtra("extra_from_videoshow_preview", false);
                }
                // When opened from the theme preview, the detail screen is started for a result
                // with request code 25 and the method returns; if that launch throws, control
                // falls through to the plain launch below.
                if (isFromThemePreview) {
                    try {
                        Intent intent = new Intent().setClass(mContext, ThemeDetailActivity.class);
                        intent.putExtra("extra_from_theme_preview", isFromThemePreview);
                        intent.putExtra("extra_from_slideshow_preview", isFromSlideshowPreview);
                        intent.putExtra("extra_from_music_selecot", isFromMusicSelector);
                        intent.putExtra("extra_from_videoshow_preview", isFromVideoshowPreview);
                        intent.putExtra("content_info", matchedContentInfo);
                        activity.startActivityForResult(intent, 25);
                        if (!ContentUtils.isContentViewed(mContext,
                                matchedContentInfo.getContentDataItem().getID(), matchedContentInfo.getPublishDate())) {
                            ContentUtils.setContentViewed(mContext,
                                    matchedContentInfo.getContentDataItem().getID(), matchedContentInfo.getPublishDate());
                            notifyDataSetChanged();
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Plain launch without the theme preview flag; the flags reuse or clear an
                // existing detail screen instead of stacking another.
                Intent intent = new Intent().setClass(mContext, ThemeDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_from_slideshow_preview", isFromSlideshowPreview);
                intent.putExtra("extra_from_music_selecot", isFromMusicSelector);
                intent.putExtra("extra_from_videoshow_preview", isFromVideoshowPreview);
                intent.putExtra("content_info", matchedContentInfo);
                mContext.startActivity(intent);
                // The first open marks the item as viewed for its publish date and redraws, so
                // every card can reflect the new viewed state.
                if (!ContentUtils.isContentViewed(mContext, matchedContentInfo.getContentDataItem().getID(),
                        matchedContentInfo.getPublishDate())) {
                    ContentUtils.setContentViewed(mContext, matchedContentInfo.getContentDataItem().getID(),
                            matchedContentInfo.getPublishDate());
                    notifyDataSetChanged();
                }
            }
            // Below API level 19 (see isSDKSupport) a native detail screen opens; from 19 on the
            // video plays in an in-place WebView dialog.
            if (downloadedInfo.getType().equals("Music")) {
                if (!isSDKSupport()) {
                    Intent intent = new Intent().setClass(mContext, MusicDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("content_info", matchedContentInfo);
                    mContext.startActivity(intent);
                } else {
                    showMusicWebViewDialog(matchedContentInfo);
                }
                if (!ContentUtils.isContentViewed(mContext, matchedContentInfo.getContentDataItem().getID(),
                        matchedContentInfo.getPublishDate())) {
                    ContentUtils.setContentViewed(mContext, matchedContentInfo.getContentDataItem().getID(),
                            matchedContentInfo.getPublishDate());
                    notifyDataSetChanged();
                }
            }
            // Same split as for music: a detail screen on older API levels, the embedded video
            // dialog otherwise.
            if (downloadedInfo.getType().equals("Slideshow")) {
                if (!isSDKSupport()) {
                    Intent intent = new Intent().setClass(mContext, SlideshowDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("content_info", matchedContentInfo);
                    mContext.startActivity(intent);
                } else {
                    showMusicWebViewDialog(matchedContentInfo);
                }
                if (!ContentUtils.isContentViewed(mContext, matchedContentInfo.getContentDataItem().getID(),
                        matchedContentInfo.getPublishDate())) {
                    ContentUtils.setContentViewed(mContext, matchedContentInfo.getContentDataItem().getID(),
                            matchedContentInfo.getPublishDate());
                    notifyDataSetChanged();
                }
            }
            // Uses the same detail screen as slideshows on older API levels.
            if (downloadedInfo.getType().equals("VideoShow")) {
                if (!isSDKSupport()) {
                    Intent intent = new Intent().setClass(mContext, SlideshowDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("content_info", matchedContentInfo);
                    mContext.startActivity(intent);
                } else {
                    showMusicWebViewDialog(matchedContentInfo);
                }
                if (!ContentUtils.isContentViewed(mContext, matchedContentInfo.getContentDataItem().getID(),
                        matchedContentInfo.getPublishDate())) {
                    ContentUtils.setContentViewed(mContext, matchedContentInfo.getContentDataItem().getID(),
                            matchedContentInfo.getPublishDate());
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (mDownloadedInfoArray != null) {
            // Ceiling division of items by cards per row: 7 items with 3 per row give 7/3 = 2 plus
            // 1 for the remainder, so 3 rows; 6 items give exactly 2.
            count = mDownloadedInfoArray.size() / mViewCount + ((mDownloadedInfoArray.size() % mViewCount == 0) ? 0
                    : 1);
        }
        return count;
    }

    /**
     * Holds one row: a horizontal layout with mCardViewCount cards, each with its own ImageLoader
     * at the same array index. The category header views are hidden here and stay hidden on every
     * bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mCardViewLayout;
        public LinearLayout mCategory;
        public TextView mTextCategory;
        public int mCardViewCount;
        DownloadedCardViewObject[] mCardviewArray;
        ImageLoader[] mImageLoaderArray;

        public ViewHolder(View v, int viewCount) {
            super(v);
            mCardViewCount = viewCount;
            mCardViewLayout = (LinearLayout) v.findViewById(R.id.cardview_layout);
            mCategory = (LinearLayout) v.findViewById(R.id.cardview_category);
            mTextCategory = (TextView) v.findViewById(R.id.cardview_category_text);
            mCardviewArray = new DownloadedCardViewObject[mCardViewCount];
            mImageLoaderArray = new ImageLoader[mCardViewCount];
            mCategory.setVisibility(View.GONE);
            mTextCategory.setVisibility(View.GONE);

            // Weight 1 splits the row width evenly between cards regardless of their content.
            for (int i = 0; i < mCardViewCount; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                int margin = (int) mContext.getResources().getDimension(R.dimen.cardview_margin);
                // Outer edges get no side margin and inner gaps get margin on both neighbours, so
                // with 3 cards the first has only a right margin, the middle both, the last only a
                // left margin; a single card takes the first branch. Every card gets a double
                // bottom margin.
                if (i == 0) {
                    params.setMargins(0, 0, margin, margin * 2);
                } else if (i == (mCardViewCount - 1)) {
                    params.setMargins(margin, 0, 0, margin * 2);
                } else {
                    params.setMargins(margin, 0, margin, margin * 2);
                }

                DownloadedCardViewObject cardview = new DownloadedCardViewObject(mContext);
                mCardviewArray[i] = cardview;
                cardview.setRadius(mContext.getResources().getDimension(R.dimen.cardview_radius));

                // The loader is bound to this card for the holder's life and is reused for each
                // item the card shows.
                ImageLoader imageLoader = new ImageLoader(cardview);
                mImageLoaderArray[i] = imageLoader;
                mCardViewLayout.addView(cardview, params);
            }
        }

        /**
         * Called at the start of each bind to undo the INVISIBLE state set for empty slots of a
         * previous partial row.
         */
        public void resetViewVisiblity() {
            mCardViewLayout.setVisibility(View.VISIBLE);
            mCategory.setVisibility(View.GONE);
            mTextCategory.setVisibility(View.GONE);
            for (int i = 0; i < mCardViewCount; i++) {
                mCardviewArray[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the thread that creates it, here the UI thread that builds view holders, so
     * thumbnails are set on that thread. The card is held weakly, so a queued message does not
     * keep a discarded card alive.
     */
    private static class ImageLoaderHandler extends Handler {
        private final WeakReference<DownloadedCardViewObject> mDL;

        public ImageLoaderHandler(DownloadedCardViewObject dl) {
            mDL = new WeakReference<DownloadedCardViewObject>(dl);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Message 0 carries the decoded bitmap, or null when decoding failed and no
                // fallback applied; a null result clears the card's thumbnail.
                case 0:
                    DownloadedCardViewObject dl = mDL.get();
                    if (dl == null) {
                        Log.e("DownloadedAdapter", "Download Card View object is empty, do not set thumbnail");
                        break;
                    }
                    Bitmap bmp = (Bitmap) message.obj;
                    dl.setThumbnailImageView(bmp);
                    break;
                default:
                    break;
            }
        }
    }

    public interface LoadBitmapListener {
        void onLoadComplete(String key, Bitmap bm);
    }

    /**
     * Used as a Runnable on the shared executor rather than started as its own thread. mKey is the
     * item id, which the listener compares to confirm the result still belongs to the card's
     * current load.
     */
    public class LoadBitmapThread extends Thread {
        LoadBitmapListener mListener;
        String mPath;
        String mKey;
        Bitmap bm;
        int mResId;
        boolean mIsCancel = false;

        public LoadBitmapThread(String path, LoadBitmapListener listener, String key) {
            mPath = path;
            mKey = key;
            mListener = listener;
            mResId = -1;
        }

        public void run() {
            // A load cancelled before the pool reaches it skips decoding entirely.
            if (mIsCancel) {
                return;
            }

            // The constructor sets mResId to -1, so loads created through it decode from the
            // thumbnail file path at 280 by 280.
            if (mResId != -1) {
                bm = BitmapUtils.decodeSampledBitmapFromResource(mContext, mResId, 280, 280);
            } else {
                bm = BitmapUtils.decodeSampledBitmapFromFile(mPath, 280, 280);
            }

            if (bm != null) {
                // The bitmap is cached even if the load was cancelled during decoding, so a later
                // bind of the same item finds it.
                addBitmapToCache(mKey, bm);
            } else {
                Log.e("DownloadedAdapter", "Bitmap decode fail: " + mPath);
            }

            // A cancelled load does not notify; the listener also checks under its lock that this
            // is still the card's current load.
            if (!mIsCancel) {
                mListener.onLoadComplete(mKey, bm);
            }
        }

        public void setCancel() {
            mIsCancel = true;
        }
    }

    /**
     * One per card. mLock guards mLoadBitmapThread, which is read and cleared by the listener on a
     * pool thread and replaced or cancelled on the UI thread; at most one load per card counts as
     * current.
     */
    public class ImageLoader {
        private LoadBitmapThread mLoadBitmapThread;
        private final Object mLock = new Object();
        private LoadBitmapListener mLoadBitmapListener;
        private DownloadedCardViewObject mDL;
        private final ImageLoaderHandler mHandler;

        public ImageLoader(DownloadedCardViewObject dl) {
            mDL = dl;
            mHandler = new ImageLoaderHandler(mDL);
            mLoadBitmapListener = new LoadBitmapListener() {
                // Runs on a pool thread. Only the current load with a matching key posts a result;
                // a music item whose decode failed gets the preloaded "Music" bitmap instead.
                // Clearing the field marks the load finished so bind does not cancel it.
                public void onLoadComplete(String key, Bitmap bm) {
                    synchronized (mLock) {
                        if (mLoadBitmapThread != null && mLoadBitmapThread.mKey.equals(key)) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = 0;
                            if (bm == null && mLoadBitmapThread.mKey.startsWith("music")) {
                                bm = getBitmapFromCache("Music");
                            }
                            msg.obj = bm;
                            mHandler.sendMessage(msg);
                            mLoadBitmapThread = null;
                        }
                    }
                }
            };
        }

        /**
         * Replaces any pending load for this card with a new one for the card's current item;
         * setDownloadedInfo must have been called on the card first.
         */
        public void start() {
            synchronized (mLock) {
                String path = mDL.getDownloadedInfo().getThumbnailPath();
                String key = mDL.getDownloadedInfo().getId();
                if (mLoadBitmapThread != null) {
                    cancel();
                }

                mLoadBitmapThread = new LoadBitmapThread(path, mLoadBitmapListener, key);

                // onDestroy stops the pool; a view built again afterwards gets a new one.
                if (mExecutor.isShutdown()) {
                    mExecutor = Executors.newFixedThreadPool(2);
                }
                mExecutor.execute(mLoadBitmapThread);
            }
        }

        /**
         * Dereferences the pending load, so callers check that one exists first. The thread is
         * only flagged; a decode already running finishes but its result is not delivered.
         */
        public void cancel() {
            mLoadBitmapThread.setCancel();
            mLoadBitmapThread = null;
        }
    }

    /**
     * Called after a delete has been applied to the list and the adapter notified.
     */
    public interface NotifyUpdateListener {
        public void onNotifyUpdate();
    }

    public void setNotifyUpdateListener(NotifyUpdateListener listener) {
        this.mNotifyListener = listener;
    }

    /**
     * Only replaces the reference; the caller has to trigger a redraw. Later deletes and onDestroy
     * act on this new list object.
     */
    public void swapList(ArrayList<DownloadedInfo> list) {
        this.mDownloadedInfoArray = list;
    }

    /**
     * After this the cache is null, the shared list is empty and the worker threads are stopped.
     */
    public void onDestroy() {
        try {
            // Interrupts running decodes and drops queued ones; a later ImageLoader.start creates
            // a fresh pool.
            mExecutor.shutdownNow();
            if (mMemoryCache != null) {
                mMemoryCache.evictAll();
                mMemoryCache = null;
            }
            if (mDownloadedInfoArray != null) {
                mDownloadedInfoArray.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isSDKSupport() {
        // Build.VERSION.SDK is the API level as a string; 19 and above use the WebView video
        // dialog instead of native detail screens.
        return Integer.parseInt(Build.VERSION.SDK) >= 19;
    }


    /**
     * Builds a dialog around a WebView that plays the item's video; the content layout starts
     * hidden and only the WebView shows. The WebView is kept in a field so lifecycle calls and the
     * reload button can reach it.
     */
    private void showMusicWebViewDialog(ContentInfo contentInfo) {
        AlertDialog alert = new AlertDialog.Builder(mContext).create();
        View dialogView = inflater.inflate(R.layout.asus_cmcloud_music_dialog_layout, null);
        mMusicWebView = (WebView) dialogView.findViewById(R.id.music_dialog_webview);
        mMusicContentWebViewLayout = (FrameLayout) dialogView.findViewById(R.id.music_dialog_content_webview_layout);
        ImageView mWebViewReload = (ImageView) dialogView.findViewById(R.id.music_dialog_ic_reload);
        mMusicWebView.setVisibility(View.VISIBLE);
        mMusicContentWebViewLayout.setVisibility(View.INVISIBLE);
        // Starts loading the page; the progress bar field is assigned right after, before any page
        // callback can run on this UI thread.
        initMusicWebView(contentInfo);
        mWebViewReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMusicWebView != null) {
                    mMusicWebView.reload();
                }
            }
        });
        mProgressbar = (ProgressBar) dialogView.findViewById(R.id.music_dialog_progressbar);
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mMusicWebView != null) {
                    // Destroying the WebView on dismiss stops playback and frees it; nulling the
                    // field makes onResume, onPause and reload skip it afterwards.
                    mMusicWebView.destroy();
                    mMusicWebView = null;
                }
            }
        });
        alert.setView(dialogView);
        alert.show();
        int px = mContext.getResources().getDimensionPixelSize(R.dimen.music_dialog_size);
        Log.e("DownloadedAdapter", "px=" + px);
        // Sets the dialog window to a square of the dimension value after show(), once the window
        // exists.
        alert.getWindow().setLayout(px, px);
    }

    /**
     * Keeps all navigation inside the dialog's WebView, shows load errors as a toast and shows the
     * progress bar while a page is loading.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps links in this WebView instead of
            // handing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressbar.setVisibility(View.VISIBLE);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressbar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * JavaScript and plugins are enabled for the embedded player. The page is an iframe filling
     * the body, loaded as inline HTML with no base URL.
     */
    private void initMusicWebView(ContentInfo contentInfo) {
        mMusicWebView.setWebViewClient(new MyWebViewClient());
        mMusicWebView.getSettings().setJavaScriptEnabled(true);
        mMusicWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        String URL = contentInfo.getVideoURL();
        String embeddedURL = getEmbeddedVimeoURL(URL);
        String html = "";
        html += "<html><body style='margin:0;background-color:#FFFFFF'><center>";
        html += "<iframe src=\"" + embeddedURL
                + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
        html += "</center></body></html>";
        mMusicWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private String getEmbeddedVimeoURL(String URL) {
        String[] URLSplits = URL.split("/");
        String videoID = URLSplits[URLSplits.length - 1];
        String embeddedURL = "https://player.vimeo.com/video/" + videoID;
        return embeddedURL + "?title=0&byline=0&autoplay=1";
    }

    /**
     * Forwards the host's resume to an open video WebView; does nothing when no dialog is showing.
     */
    public void onResume() {
        if (mMusicWebView != null) {
            mMusicWebView.onResume();
        }
    }

    /**
     * Pauses an open video WebView with the host; does nothing when no dialog is showing.
     */
    public void onPause() {
        if (mMusicWebView != null) {
            mMusicWebView.onPause();
        }
    }
}
