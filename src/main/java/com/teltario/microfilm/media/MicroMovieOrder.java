package com.teltario.microfilm.media;

import android.util.LongSparseArray;

import com.teltario.microfilm.roi.ImageEditorInfo;

import java.util.ArrayList;

/**
 * The photo order of each theme, by theme id: the timeline elements built for it, the order list
 * (which photo, by media index, each element shows, -1 for none) with the photos' centres, how
 * the order came about, and the photo editor's state. A draft keeps these per theme in
 * config.ThemeInfo.
 */
public class MicroMovieOrder {
    private static class Order {
        ArrayList<ElementInfo> mOrderInfo;
        int[] mOrderList;
        float[] mCenterX;
        float[] mCenterY;
        int mOrderType;
        boolean mNeedReScan;
    }

    private final LongSparseArray<Order> mOrders = new LongSparseArray<Order>();
    private final LongSparseArray<ImageEditorInfo> mImageEditorInfo = new LongSparseArray<ImageEditorInfo>();

    private Order getOrder(long themeId) {
        Order order = mOrders.get(themeId);
        if (order == null) {
            order = new Order();
            mOrders.put(themeId, order);
        }
        return order;
    }

    /**
     * The theme's elements, or null when none were built (or they were removed).
     */
    public ArrayList<ElementInfo> getOrderInfo(long themeId) {
        Order order = mOrders.get(themeId);
        return order == null ? null : order.mOrderInfo;
    }

    /**
     * Keeps the theme's elements; the order list and centres follow them (each element's InfoId,
     * mCenterX and mCenterY). needReScan marks an order the app built by itself, which may be
     * built again from the photos; an order the user edited is set with false.
     */
    public void setOrderInfo(long themeId, ArrayList<ElementInfo> info, boolean needReScan) {
        Order order = getOrder(themeId);
        order.mOrderInfo = info;
        order.mNeedReScan = needReScan;
        if (info != null) {
            order.mOrderList = new int[info.size()];
            order.mCenterX = new float[info.size()];
            order.mCenterY = new float[info.size()];
            for (int i = 0; i < info.size(); i++) {
                order.mOrderList[i] = info.get(i).InfoId;
                order.mCenterX[i] = info.get(i).mCenterX;
                order.mCenterY[i] = info.get(i).mCenterY;
            }
        }
    }

    /**
     * Media index per element, or null when the theme has no order.
     */
    public int[] getOrderList(long themeId) {
        Order order = mOrders.get(themeId);
        return order == null ? null : order.mOrderList;
    }

    public float[] getOrderCenterX(long themeId) {
        Order order = mOrders.get(themeId);
        return order == null ? null : order.mCenterX;
    }

    public float[] getOrderCenterY(long themeId) {
        Order order = mOrders.get(themeId);
        return order == null ? null : order.mCenterY;
    }

    /**
     * Sets the order (a saved one, or one to go back to) without elements: the theme's elements
     * are to be built again from it.
     */
    public void setOrderList(long themeId, int[] orderList, float[] centerX, float[] centerY) {
        Order order = getOrder(themeId);
        order.mOrderInfo = null;
        order.mOrderList = orderList;
        order.mCenterX = centerX;
        order.mCenterY = centerY;
    }

    /**
     * Forgets the theme's elements and order; its order type goes back to 0.
     */
    public void removeOrderList(long themeId) {
        mOrders.remove(themeId);
    }

    /**
     * How the order came about: 0 as the app made it, 2 once the user changed it.
     */
    public void setOrderType(long themeId, int type) {
        getOrder(themeId).mOrderType = type;
    }

    public int getOrderType(long themeId) {
        Order order = mOrders.get(themeId);
        return order == null ? 0 : order.mOrderType;
    }

    public boolean getNeedReScan(long themeId) {
        Order order = mOrders.get(themeId);
        return order != null && order.mNeedReScan;
    }

    /**
     * The photo editor's state of the theme, or null when it has none.
     */
    public ImageEditorInfo getImageEditorInfo(long themeId) {
        return mImageEditorInfo.get(themeId);
    }

    public void setImageEditorInfo(long themeId, ImageEditorInfo info) {
        mImageEditorInfo.put(themeId, info);
    }

    public void removeImageEditorInfo(long themeId) {
        mImageEditorInfo.remove(themeId);
    }
}
