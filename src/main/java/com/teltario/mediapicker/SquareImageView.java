package com.teltario.mediapicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.mediapicker.drive.DriveImage;
import com.teltario.mediapicker.facebook.FBImage;
import com.teltario.mediapicker.imageutil.SmartImageTask;
import com.teltario.mediapicker.imageutil.SmartImageView;
import com.teltario.mediapicker.imageutil.WebImage;

/**
 * The square thumbnail of a grid cell. It takes a local path, an FBImage or a DriveImage (or
 * their video kinds), shows the thumbnail from the memory cache when it is there and loads it
 * otherwise; in video mode it shows the video's first frame.
 */
public class SquareImageView extends SmartImageView {

    public interface SquareImageListener {
        void onSquareImageClicked(SquareImageView view, Object data);
    }

    private SquareImageListener mListener;
    private Object mData;
    private String mThumbnailUrl;
    private boolean mLoaded = false;

    public SquareImageView(Context context) {
        super(context);
        init();
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSquareImageClicked(SquareImageView.this, mData);
                }
            }
        });
    }

    public void setSquareImageListener(SquareImageListener listener) {
        mListener = listener;
    }

    /**
     * Binds the cell to an item and starts showing its thumbnail.
     */
    public void loading(Object data) {
        cancelLoading();
        mData = data;
        mLoaded = false;
        mThumbnailUrl = null;

        if (data instanceof String) {
            mThumbnailUrl = (String) data;
            setSecure(false, null);
        } else if (data instanceof FBImage) {
            mThumbnailUrl = ((FBImage) data).getThumbnailUrl();
            setSecure(false, null);
        } else if (data instanceof DriveImage) {
            mThumbnailUrl = ((DriveImage) data).getThumbnailUrl();
            setSecure(true, Tool.restoreAccessToken(getContext()));
        }

        Bitmap cached = WebImage.getBitmapInLRUCache(mThumbnailUrl);
        if (cached != null) {
            setImageBitmap(cached);
            mLoaded = true;
        } else {
            setImageResource(R.drawable.abc_ab_solid_light_holo);
            loadImageMetaData();
        }
    }

    /** Stops the thumbnail load of this cell. */
    public void stopLoading() {
        cancelLoading();
    }

    /** Loads the thumbnail again unless it is already shown, as after scrolling stops. */
    public void loadImageMetaData() {
        if (mLoaded || mThumbnailUrl == null || isLoading()) {
            return;
        }
        SmartImageTask.OnCompleteListener done = new SmartImageTask.OnCompleteListener() {
            @Override
            public void onComplete() {
                mLoaded = true;
            }
        };
        if (Tool.getIsVideoshow()) {
            setImageUrlVideo(mThumbnailUrl, R.drawable.asus_gallery_photoicon_broken_cameraroll,
                    R.drawable.abc_ab_solid_light_holo, done);
        } else {
            setImageUrl(mThumbnailUrl, R.drawable.asus_gallery_photoicon_broken_cameraroll,
                    R.drawable.abc_ab_solid_light_holo, done);
        }
    }

    /**
     * The id of the bound item: the path of a local item, the Facebook or Drive id of a cloud
     * one, "" when unbound.
     */
    public String getCloudImageID() {
        if (mData instanceof String) {
            return (String) mData;
        } else if (mData instanceof FBImage) {
            return ((FBImage) mData).getId();
        } else if (mData instanceof DriveImage) {
            return ((DriveImage) mData).getId();
        }
        return "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
