/*
 * Grid adapter that binds MediaItem entries to square thumbnail cells for the clip-ordering
 * screen. getView reuses cells through a view holder stored as the view tag, and it recomputes the
 * cell edge from the display size and orientation on every bind. Overlay visibility comes from the
 * item and from two positions stored by setFocus and setGrayOut. A cell's change button launches
 * AddRemoveActivity for a result, passing the position and image path. onDestroy clears and
 * removes every item.
 */
package com.teltario.microfilm.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.dynamicgrid.AddRemoveActivity;
import com.teltario.microfilm.dynamicgrid.BaseDynamicGridAdapter;
import com.teltario.microfilm.dynamicgrid.MediaItem;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.util.MultiWindowUtils;

import java.util.List;

public class EditOrderAdapter extends BaseDynamicGridAdapter {

    private String TAG = "EditOrderAdapter";

    private Activity mActivity;

    /**
     * Position drawn as selected; -1 means none.
     */
    private int mFocus = -1;

    /**
     * Positions at or after this index are dimmed; -1 disables dimming.
     */
    private int mGrayOut = -1;

    private Context mContext;

    /**
     * The base cell edge is the longer screen side divided by this.
     */
    private int mMaxColumns = 7;

    private int mEdge;

    private int mNumColumns = 0;

    public class MyGridViewHolder {

        public TextView mCount;

        public ImageView mThumbNail;

        public ImageView mSelect;

        public Integer mIndex;

        public ImageView mROI;

        public View mChange;

        public Integer mEffectInfoId;
    }

    public EditOrderAdapter(Activity activity, List<?> items, int columnCount) {
        super(activity, items, columnCount);
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        MyGridViewHolder item;
        if (convertView == null) {
            item = new MyGridViewHolder();
            // A multi-window ratio of exactly 3 selects the regular item layout; any other value
            // selects the multi-window layout.
            if (MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 3) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.asus_editorder_item, null);
            } else {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.asus_editorder_item_multi_window, null);
            }

            item.mIndex = ((MediaItem) getItem(position)).mIndex;

            item.mThumbNail = (ImageView) convertView.findViewById(R.id.imageitem);
            item.mSelect = (ImageView) convertView.findViewById(R.id.selectimageitem);
            item.mCount = (TextView) convertView.findViewById(R.id.imageindex_count);
            item.mROI = (ImageView) convertView.findViewById(R.id.imageroi);
            item.mChange = convertView.findViewById(R.id.imagechange);
            item.mEffectInfoId = ((MediaItem) getItem(position)).mEffectInfoId;

            item.mThumbNail.setBackgroundColor(Color.GRAY);
            item.mThumbNail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(item);
        } else {
            item = (MyGridViewHolder) convertView.getTag();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The edge is recomputed on every bind, so a rotation or window change applies to any cell
        // bound afterwards.
        mEdge = Math.max(metrics.widthPixels, metrics.heightPixels) / mMaxColumns;

        Resources res = mActivity.getResources();
        Configuration config = res.getConfiguration();
        int orientation = config.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait fits whole columns into the shorter side minus padding, then widens the
            // edge to fill it; for example, 1080x1920 with 30 px padding gives edge 274, 1020/274
            // yields 3 columns, and the edge becomes 340.
            mNumColumns = (int)((float)(Math.min(metrics.widthPixels, metrics.heightPixels) - mActivity.getResources().getDimensionPixelSize(R.dimen.preview_portrait_padding) * 2) / mEdge);
            mEdge = (int)((float)(Math.min(metrics.widthPixels, metrics.heightPixels) - mActivity.getResources().getDimensionPixelSize(R.dimen.preview_portrait_padding) * 2) / mNumColumns);
        } else {
            int columnWidth = 0;
            // Landscape always uses two columns sized from the measured function panel width minus
            // padding on both sides.
            mNumColumns = 2;
            mActivity.findViewById(R.id.asus_micromovie_function_layout).measure(0, 0);
            columnWidth = mActivity.findViewById(R.id.asus_micromovie_function_layout)
                    .getMeasuredWidth() - mActivity.getResources()
                    .getDimensionPixelSize(R.dimen.preview_portrait_padding) * 2;
            mEdge = columnWidth / mNumColumns;
        }

        item.mChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsusTracker.sendEvents(MicroFilmImpl.getAppContext(), "Button Press",
                        "Edit Clip",
                        "Replace photo ",
                        null);
                MediaItem mediaItem = (MediaItem) getItem(position);
                Intent intent = new Intent();
                intent.setClass(mActivity, AddRemoveActivity.class);
                // The target activity receives this cell's position and image path.
                intent.putExtra("adapter-position-from-editorder", position);
                intent.putExtra("selected-imagepath", mediaItem.mImagePath);
                // Request code 7 identifies this result in the activity's result handling.
                mActivity.startActivityForResult(intent, 7);
            }
        });

        // Set again on each bind because a recycled holder may have belonged to another position.
        item.mIndex = ((MediaItem) getItem(position)).mIndex;

        convertView.setPadding(1, 1, 1, 1);

        // An effect id of -1 marks an empty slot; the cell keeps its space but shows nothing.
        if (((MediaItem) getItem(position)).mEffectInfoId == -1) {
            item.mROI.setVisibility(View.INVISIBLE);
            item.mChange.setVisibility(View.INVISIBLE);
            item.mThumbNail.setVisibility(View.INVISIBLE);
            item.mSelect.setVisibility(View.INVISIBLE);
            item.mCount.setVisibility(View.INVISIBLE);
        } else {
            if (mGrayOut != -1 && position >= mGrayOut) {
                item.mROI.setVisibility(View.INVISIBLE);
                item.mThumbNail.setColorFilter(0xFF777777, PorterDuff.Mode.MULTIPLY);
                item.mSelect.setVisibility(View.INVISIBLE);
            } else if (mFocus == position) {
                item.mROI.setVisibility(View.VISIBLE);
                // The change button appears on the focused cell only in mode 1001.
                if (((MicroMovieActivity) mActivity).getMode() == 1001) {
                    item.mChange.setVisibility(View.VISIBLE);
                }
                item.mThumbNail.setColorFilter(0xFF777777, PorterDuff.Mode.MULTIPLY);
                item.mSelect.setVisibility(View.VISIBLE);
            } else {
                item.mROI.setVisibility(View.INVISIBLE);
                item.mChange.setVisibility(View.INVISIBLE);
                item.mThumbNail.clearColorFilter();
                item.mSelect.setVisibility(View.INVISIBLE);
            }

            item.mThumbNail.setVisibility(View.VISIBLE);
            Bitmap thumbnail = ((MediaItem) getItem(position)).mThumbnail;
            if (thumbnail != null) {
                item.mThumbNail.setImageBitmap(thumbnail);
            }
            // One square params object sizes both the thumbnail and the selection overlay.
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(mEdge, mEdge);

            item.mThumbNail.setLayoutParams(parms);
            item.mThumbNail.setBackgroundColor(Color.GRAY);
            item.mThumbNail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.mSelect.setLayoutParams(parms);
        }
        // Label is one-based.
        item.mCount.setText(String.valueOf(position + 1));
        return convertView;
    }

    public void onDestroy() {
        // Iterating from the end means each remove(i) targets the current last entry after its
        // MediaItem is cleared.
        for (int i = getCount() - 1; i >= 0; i--) {
            ((MediaItem) getItem(i)).clear();
            remove(i);
        }
        clear();
    }

    /**
     * Only stores the value; the grid shows it when getView next binds the cells.
     */
    public void setFocus(int focus) {
        mFocus = focus;
    }

    /**
     * Only stores the index; cells at or after it are dimmed on their next bind.
     */
    public void setGrayOut(int grayOut) {
        mGrayOut = grayOut;
    }
}
