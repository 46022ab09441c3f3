/*
 * Checks that ThemeManager and SlideManager, after PrepareScript, map fixed ids to the built-in
 * Theme and Slide script classes. PrepareScript runs before getScript or getSlide is queried.
 * Romance exists in both the Theme and Slide packages, so those two checks use fully qualified
 * names instead of imports.
 */
package com.teltario.microfilm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltario.microfilm.script.Slide.Graceful;
import com.teltario.microfilm.script.Slide.Happy;
import com.teltario.microfilm.script.Slide.Jazz;
import com.teltario.microfilm.script.Slide.Lyric;
import com.teltario.microfilm.script.Theme.Kids;
import com.teltario.microfilm.script.Theme.Leisure;
import com.teltario.microfilm.script.Theme.Life;
import com.teltario.microfilm.script.Theme.Memory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The content box's preloaded rows become the built-in themes and slideshows, by their ids. */
@RunWith(RobolectricTestRunner.class)
public class ScriptManagerBuiltInTest {

    @Test
    public void preloadedRowsBecomeTheBuiltInThemesAndSlideshows() {
        // The activity is only created by buildActivity, not driven through onCreate; the managers
        // receive it as a plain Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        ThemeManager themes = new ThemeManager(activity);
        themes.PrepareScript();
        assertTrue(themes.getScript(115030001L) instanceof Kids);
        assertTrue(themes.getScript(114090003L) instanceof Memory);
        assertTrue(themes.getScript(114090005L) instanceof Life);
        assertTrue(themes.getScript(115010001L) instanceof Leisure);
        assertTrue(themes.getScript(115020001L) instanceof com.teltario.microfilm.script.Theme.Romance);
        // The Kids theme is expected to carry music id 2.
        assertEquals(2, themes.getScript(115030001L).getMusicId());

        SlideManager slides = new SlideManager(activity);
        // SlideManager follows the same order as ThemeManager: PrepareScript first, then lookups
        // by id.
        slides.PrepareScript();
        assertTrue(slides.getSlide(615110001L) instanceof com.teltario.microfilm.script.Slide.Romance);
        assertTrue(slides.getSlide(615110002L) instanceof Lyric);
        assertTrue(slides.getSlide(615110003L) instanceof Jazz);
        assertTrue(slides.getSlide(615110004L) instanceof Happy);
        assertTrue(slides.getSlide(615110005L) instanceof Graceful);
    }
}
