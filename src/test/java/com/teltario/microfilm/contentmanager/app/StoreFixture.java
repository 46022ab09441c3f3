/*
 * Holds the shared setup for the store tests. start mounts external storage, serves the stubs/cdn
 * folder through CdnServer, and publishes its URLs as the cv.cdn and cv.geo system properties.
 * stop resets the static vendor, callbacks and country code, then stops the server. After that it
 * keeps idling the main looper while download threads are still running, so their callbacks do not
 * reach the next test. waitFor polls a condition while idling the main looper, and the remaining
 * helpers fetch one list through the vendor or find CardViewObject cards in a view tree by their
 * name text.
 */
package com.teltario.microfilm.contentmanager.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.microfilm.R;
import com.teltario.microfilm.contentmanager.data.ContentCallbackManager;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.ui.CardViewObject;
import com.teltario.stubs.cdn.CdnServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

/** The store's tests: the stand-in CDN of stubs/cdn, waiting for it, and the cards on screen. */
class StoreFixture {

    /**
     * Set by start, so stop may only be called after start has succeeded.
     */
    private CdnServer mCdn;

    void start() throws Exception {
        // the content loader keeps what it accepts in the app's external files, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder path is relative, so it is resolved against the working directory the tests
        // run in.
        mCdn = CdnServer.start(new File("stubs/cdn"));
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
    }

    void stop() throws InterruptedException {
        // The vendor, the callback manager and the country code are static. They are reset here,
        // before the server goes down, so the next test starts without them.
        ContentCenterActivity.getContentVendor().deinit();
        ContentCallbackManager.getInstance().releaseInstance();
        ContentCenterActivity.setCountryCode(null);
        System.clearProperty("cv.cdn");
        System.clearProperty("cv.geo");
        mCdn.stop();
        // downloads still running end against the stopped server; their answers are handed on
        // here, not to the next test
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (downloading() && System.currentTimeMillis() < end);
        // One last idle delivers anything posted by the final download thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A download thread is recognised only by a name starting with "[Download" and the RUNNABLE
     * state. A thread that is blocked or waiting does not count.
     */
    private static boolean downloading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("[Download")
                    && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 20 second deadline. fail throws an AssertionError, which ends the loop. The condition is
        // checked before each idle, so a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The store's list of one type, as the vendor hands it to a detail page. */
    static ContentInfo item(String type, String id) throws InterruptedException {
        // A list and a one-element array are used because the anonymous callback can only capture
        // final locals.
        final List<ContentDataItem> items = new ArrayList<>();
        final boolean[] done = new boolean[1];
        // Only the list callbacks matter here: both of them set the done flag, and the remaining
        // callbacks are left empty.
        ContentCenterActivity.getContentVendor().getList(type, new ContentVendor.OnVendorCallback() {
            @Override
            public void onUpdateContentList(Bundle result) {
                ArrayList<ContentDataItem> list = result.getParcelableArrayList("KEY_ITEMS_DATA");
                items.addAll(list);
                done[0] = true;
            }

            @Override
            public void onErrorOfList(Bundle data) {
                // An error also ends the wait, with no items collected, so the search below fails
                // with "no item".
                done[0] = true;
            }

            @Override
            public void onUpdateThumbnail(ContentDataItem item) {
            }

            @Override
            public void onUpdateBanner(ContentDataBanner banner) {
            }

            @Override
            public void onUpdateIndexFinish() {
            }

            @Override
            public void onErrorOfThumbnail(ContentDataItem item, Bundle data) {
            }

            @Override
            public void onErrorOfBanner(ContentDataBanner banner, Bundle data) {
            }
        }, true);
        waitFor("the " + type + " list", () -> done[0]);
        for (ContentDataItem item : items) {
            if (item.getID().equals(id)) {
                return new ContentInfo(item);
            }
        }
        fail("no item " + id + " in the " + type + " list");
        // Never reached, because fail throws.
        return null;
    }

    /** The cards shown under a view, by item name. */
    static List<CardViewObject> cards(View root) {
        List<CardViewObject> cards = new ArrayList<>();
        collect(root, cards);
        return cards;
    }

    /**
     * Hidden cards are searched too, unlike in names. Returns null when no card's name matches.
     */
    static CardViewObject card(View root, String name) {
        for (CardViewObject card : cards(root)) {
            if (name.equals(((TextView) card.findViewById(R.id.cardview_name)).getText().toString())) {
                return card;
            }
        }
        return null;
    }

    /**
     * Only cards that are VISIBLE are named, so hidden or filtered-out cards are left out.
     */
    static List<String> names(View root) {
        List<String> names = new ArrayList<>();
        for (CardViewObject card : cards(root)) {
            if (card.getVisibility() == View.VISIBLE) {
                names.add(((TextView) card.findViewById(R.id.cardview_name)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Does not descend into a CardViewObject, so any card nested inside another card is not
     * collected.
     */
    private static void collect(View view, List<CardViewObject> cards) {
        if (view instanceof CardViewObject) {
            cards.add((CardViewObject) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), cards);
            }
        }
    }
}
