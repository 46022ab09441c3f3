/*
 * Stand-in for the app's Google Play in-app billing manager (lib.purchase.PurchaseManager). Billing
 * is not rebuilt: setup reports billing unavailable, no item is ever bought, and the restore of
 * earlier purchases counts as done since there is none. Nothing here can mark an item paid.
 */
package com.teltario.lib.purchase;

import android.content.Context;

public class PurchaseManager {

    public interface OnIabSetupListener {
        void onIabSetupFinished(boolean isSuccess);
    }

    private static PurchaseManager sInstance;

    private PurchaseManager() {
    }

    public static synchronized PurchaseManager getInstance(Context context, String account,
            String base64PublicKey, OnIabSetupListener listener) {
        if (sInstance == null) {
            sInstance = new PurchaseManager();
        }
        if (listener != null) {
            listener.onIabSetupFinished(false);
        }
        return sInstance;
    }

    /**
     * Every priced item answers unpaid.
     */
    public boolean isPurchased(String itemId) {
        return false;
    }

    public boolean isRestoreDone(Context context) {
        return true;
    }

    public void release() {
        synchronized (PurchaseManager.class) {
            sInstance = null;
        }
    }
}
