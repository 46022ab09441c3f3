/*
 * Base pager adapter over a list of image entries that can present them as a finite list or as an
 * endless loop.
 */
package com.teltario.microfilm.banner;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

    protected List<Object> imageIdList;
    protected View.OnClickListener onClickListener;
    private boolean isInfiniteLoop;

    public ImagePagerAdapter(List<Object> imageIdList,View.OnClickListener onClickListener){
        this.imageIdList = imageIdList;
        this.onClickListener = onClickListener;
        isInfiniteLoop = false;
    }

    @Override
    public int getCount() {
        // Infinite loop
        return imageIdList == null?0:isInfiniteLoop ? Integer.MAX_VALUE : imageIdList.size();
    }

    /**
     * Maps an adapter position to an index in the image list
     */
    public int getPosition(int position) {
        int size = imageIdList == null ? 0 : imageIdList.size();
        // In loop mode the count is Integer.MAX_VALUE, so positions are folded with modulo: with
        // four images, position 10 maps to 2; an empty list returns the position unchanged.
        return size != 0 && isInfiniteLoop ? position % size : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container){
        return null;
    }

    /**
     * Defaults to false; returns this so the call can be chained after construction.
     */
    public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop){
        this.isInfiniteLoop = isInfiniteLoop;
        return this;
    }
}
