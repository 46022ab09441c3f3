/*
 * Checks how BasicEffect lays its transitions end to end: its total duration, which transition
 * covers a given time, where each transition starts, and how changeSpeed scales these times
 * together with the sleep.
 */
package com.teltario.microfilm.script.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;

/** The transitions of an effect play one after another over its duration. */
public class BasicEffectTest {

    /**
     * Builds a transition whose only varying arguments are its duration and its start and end
     * alpha; every other argument is fixed.
     */
    private static TransControl step(int duration, float startAlpha, float endAlpha) {
        return new TransControl(duration, 2001, 1, 1, startAlpha, endAlpha, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void theTransitionPlayingAtATimeAndItsStart() {
        ArrayList<TransControl> steps = new ArrayList<TransControl>();
        steps.add(step(1000, 0, 1));
        steps.add(step(2000, 1, 1));
        steps.add(step(500, 1, 0));
        BasicEffect effect = new BasicEffect(steps);
        effect.setSleep(3000);

        // 1000 + 2000 + 500 = 3500, so the sleep of 3000 is not part of the duration.
        assertEquals(3500, effect.getDuration());
        assertNull(effect.getTrans(-1L));
        // These are the boundaries. At 999 the first step still plays, and at 1000 the second
        // starts. At 3500, the end, the last step still plays, and 3501 is past every step.
        assertSame(steps.get(0), effect.getTrans(999L));
        assertSame(steps.get(1), effect.getTrans(1000L));
        assertSame(steps.get(2), effect.getTrans(3500L));
        assertNull(effect.getTrans(3501L));
        assertEquals(2, effect.getWorkCount(9000));
        // The third step starts after the first two: 1000 + 2000 = 3000.
        assertEquals(3000, steps.get(2).getPrevTime());
        // The photo is fully in when its fade-in ends.
        assertEquals(1000, effect.getShownTime());

        // A speed of 1.5 multiplies each time. The duration becomes 3500 × 1.5 = 5250, the sleep
        // 3000 × 1.5 = 4500, and the third step's start 3000 × 1.5 = 4500.
        effect.changeSpeed(1.5f);
        assertEquals(5250, effect.getDuration());
        assertEquals(4500, effect.getSleep());
        assertEquals(4500, steps.get(2).getPrevTime());
    }
}
