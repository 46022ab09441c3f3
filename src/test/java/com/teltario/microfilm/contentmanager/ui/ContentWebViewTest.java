/*
 * Checks that ContentWebView's fullscreen video frame can be closed without leaving the current
 * page. The test fills the web view's history through its shadow, opens a custom view through the
 * installed chrome client, then hides it with hideCustomView.
 */
package com.teltario.microfilm.contentmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web view of a theme's detail page below API 19, with its fullscreen video frame. */
@RunWith(RobolectricTestRunner.class)
public class ContentWebViewTest {

    @Test
    public void leavingAFullscreenVideoStaysOnItsPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentWebView web = new ContentWebView(activity);
        // Two history entries are added, so going back would land on the themes URL.
        shadowOf(web).pushEntryToHistory("https://example.test/themes");
        shadowOf(web).pushEntryToHistory("https://example.test/video");

        // Opens the fullscreen frame through the web view's own chrome client, with a callback
        // that does nothing.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        web.hideCustomView();
        assertFalse(web.inCustomView());
        // The current URL is still the last one pushed, so hiding the frame did not navigate back.
        assertEquals("https://example.test/video", web.getUrl());
    }
}
