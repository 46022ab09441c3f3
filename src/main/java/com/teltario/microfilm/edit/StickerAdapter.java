package com.teltario.microfilm.edit;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.item.StickerItem;
import com.teltario.microfilm.preview.PreviewContext;

import java.util.ArrayList;

/**
 * The stickers of the pro editor's sticker grid. Items are the sticker ids as Long, taken from
 * the activity's mStickerManager.
 */
public class StickerAdapter extends BaseAdapter {

    private class ViewHolder {
        ImageView mStickerView;
    }

    private PreviewContext mActivity;
    private ArrayList<Long> items = new ArrayList<Long>();
    private String TAG = "StickerAdapter";

    /**
     * The grid lists every sticker, whichever category button (category) opened it.
     */
    public StickerAdapter(PreviewContext activity, int category) {
        mActivity = activity;
        if (mActivity.mStickerManager != null) {
            items.addAll(mActivity.mStickerManager.getStickerIdList());
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    public long getItemId(int pos) {
        return items.get(pos);
    }

    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (null == view) {
            mViewHolder = new ViewHolder();
            view = LayoutInflater.from(mActivity).inflate(R.layout.sticker_cell, null);
            mViewHolder.mStickerView = (ImageView) view.findViewById(R.id.adv_sticker);
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }

        StickerItem sticker = mActivity.mStickerManager.getSticker(items.get(pos));
        Bitmap bitmap = (sticker == null) ? null : sticker.getStickerBitmap();
        // A sticker not yet decoded for the preview shows the placeholder.
        if (bitmap != null && !bitmap.isRecycled()) {
            mViewHolder.mStickerView.setImageBitmap(bitmap);
        } else {
            mViewHolder.mStickerView.setImageResource(R.drawable.adv_sticker_placeholder);
        }
        return view;
    }
}
