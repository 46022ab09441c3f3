/*
 * Checks that BasicScript.getRatio returns an effect's texture ratio with the x part scaled by the
 * frame aspect, which comes from MicroMovieActivity's static draw size.
 */
package com.teltario.microfilm.script;

import static org.junit.Assert.assertEquals;

import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.effects.BasicEffect;
import com.teltario.microfilm.script.effects.TransControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BasicScriptTest {

    @Test
    public void ratioScalesTheTextureWidthByTheFrameAspect() {
        // The draw size is static and shared. At 1920x1080 the aspect is 16/9, so an x of 0.5
        // should become about 0.8889 while a y of 0.8 stays unchanged.
        MicroMovieActivity.mDrawImageWidthSize = 1920;
        MicroMovieActivity.mDrawImageHeightSize = 1080;
        BasicEffect effect = new BasicEffect(new ArrayList<TransControl>());
        effect.setTextureRatio(0.5f, 0.8f);
        BasicScript script = new BasicScript(null);
        // The effect goes straight into mEffects, and getRatio(0) is expected to read it as index
        // 0.
        script.mEffects.add(effect);

        float[] ratio = script.getRatio(0);

        assertEquals(0.5f * 16f / 9f, ratio[0], 1e-5f);
        assertEquals(0.8f, ratio[1], 1e-5f);
    }
}
