package com.teltario.lib.cv;

import android.content.Context;
import android.os.Bundle;

import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.LogUtils;
import com.teltario.lib.purchase.PurchaseManager;

import java.util.ArrayList;

/**
 * Joins the content vendor to the purchase manager: marks the priced items of a list
 * ("KEY_ITEMS_DATA") bought or not, as the manager answers.
 */
public class PurchaseInterface {
    private static final String TAG = PurchaseInterface.class.getSimpleName();

    private final PurchaseManager mPurchaseManager;

    public interface OnIabListUpdateListener {
        void onListGet(Bundle result);
    }

    public interface OnPurchasedListGetListener {
        void onListGet(Bundle result);
    }

    public PurchaseInterface(PurchaseManager purchaseManager) {
        mPurchaseManager = purchaseManager;
    }

    /**
     * The purchase server, picked from the index's server list. Purchases are not rebuilt (the
     * manager answers unpaid), so it is only logged.
     */
    public void setHost(String host) {
        LogUtils.d(TAG, "Purchase host:" + host);
    }

    /**
     * The store's own list adds nothing to the CDN list here; it is handed on as it is.
     */
    public void proccessIAB(Bundle cdnResult, OnIabListUpdateListener listener) {
        listener.onListGet(cdnResult);
    }

    public void proccessPurchase(Bundle cdnResult, OnPurchasedListGetListener listener) {
        ArrayList<ContentDataItem> items = cdnResult.getParcelableArrayList("KEY_ITEMS_DATA");
        if (items != null) {
            for (ContentDataItem item : items) {
                if (item.getPrice()) {
                    item.setIsPurchase(mPurchaseManager.isPurchased(item.getID()));
                }
            }
        }
        listener.onListGet(cdnResult);
    }

    public boolean isRestoreDone(Context context) {
        return mPurchaseManager.isRestoreDone(context);
    }
}
