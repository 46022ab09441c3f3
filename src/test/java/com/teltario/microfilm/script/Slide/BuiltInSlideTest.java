package com.teltario.microfilm.script.Slide;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.teltario.microfilm.script.effects.Effect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A built-in slideshow plays the script of its asset, read as a downloaded one is. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInSlideTest {

    @Test
    public void happyReadsItsScriptFromTheAssets() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Happy happy = new Happy(activity);

        assertEquals(2, happy.getMusicId());
        assertEquals("Happy", happy.getSlideName(true));
        // One photo per gap between photos, cycling the three templates; the ending shows the
        // last photo and the slogan.
        assertEquals(3, happy.getSlideEffectCount());
        Effect photo = happy.getSlideEffect(1).get(0);
        assertEquals(2, photo.getEffectType());
        assertEquals(2002, photo.getTrans(0).getShader());
        ArrayList<Effect> ending = happy.InitialSlogan();
        assertEquals(2, ending.get(0).getEffectType());
        assertEquals(4, ending.get(1).getEffectType());
    }
}
