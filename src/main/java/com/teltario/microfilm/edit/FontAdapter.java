/*
 * Supplies the rows of a font picker list. The hosting activity, cast to PreviewContext, provides
 * the list of font ids once at construction and the font lookup used for each row. Each row shows
 * the same fixed label drawn in that font's typeface, coloured when its position is the selected
 * index, and padded according to the multi-window ratio and the type of activity.
 */
package com.teltario.microfilm.edit;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.Typefaces;

import java.util.ArrayList;

public class FontAdapter extends BaseAdapter {

    private static String FONT_TYPE_DEFAULT_STRING = "Font Type";

    private class ViewHolder {
        TextView mFontView;
    }

    private ArrayList<Long> items;
    private Activity mActivity;
    /**
     * A value of -1 matches no row position, so no row is highlighted until a real index is set.
     */
    private int currentSelect = -1;
    private String TAG = "FontAdapter";

    public FontAdapter(Activity activity, int position) {
        mActivity = activity;
        items = getFontIdList();
        currentSelect = position;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    /**
     * The id is the row position, not the font id held in items.
     */
    public long getItemId(int pos) {
        return pos;
    }

    public void setCurrentSelect(int position) {
        currentSelect = position;
    }

    public View getView(int pos, View view, ViewGroup parent) {

        ViewHolder mViewHolder = null;
        // The cast throws if the activity is not a PreviewContext.
        FontItem mFont = ((PreviewContext)mActivity).mFontManager.getFont(items.get(pos));
        if(null == view) {
            mViewHolder = new ViewHolder();
            view = LayoutInflater.from(mActivity).inflate(R.layout.font_cell, null);
            mViewHolder.mFontView = (TextView) view.findViewById(R.id.adv_font);
            // The holder is kept on the view so that recycled rows skip findViewById.
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder)view.getTag();
        }

        mViewHolder.mFontView.setText(FONT_TYPE_DEFAULT_STRING);
        int mMultiWindowType = MultiWindowUtils.calculateMultiWindowRatio(mActivity);
        // Padding depends on the hosting activity when the window ratio is 1
        if(mMultiWindowType == 1) {
            // With ratio 1 and any other activity type, padding is left as it was, so a recycled
            // view keeps its earlier padding.
            if(mActivity instanceof  MicroMovieActivity) {
                mViewHolder.mFontView.setPadding(130, 5, 0, 5);
            } else if (mActivity instanceof VideoShowActivity) {
                mViewHolder.mFontView.setPadding(60, 5, 0, 5);
            }
        } else {
            mViewHolder.mFontView.setPadding(15, 5, 15, 5);
        }
        mViewHolder.mFontView.setTypeface(Typefaces.getFromAsset(mActivity, mFont.getPath()));
        // For example, with currentSelect 2, only row 2 takes the start_background colour and
        // every other row is black.
        if(pos == currentSelect) {
            mViewHolder.mFontView.setTextColor(mActivity.getResources().getColor(R.color.start_background));
        } else {
            mViewHolder.mFontView.setTextColor(Color.BLACK);
        }
        return view;
    }

    private ArrayList<Long> getFontIdList() {
        return ((PreviewContext)mActivity).mFontManager.getFontsIdList();
    }
}
