package com.teltario.microfilm.mixtheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltario.microfilm.script.BasicScript;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.ScriptManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The automatic mix: which themes, how many times and in what order, for a number of photos.
 * Themes A, B and C take 8, 5 and 3 photos; D takes 20 but can't be mixed.
 */
@RunWith(RobolectricTestRunner.class)
public class MixThemeOrderTest {
    private static final long A = 1, B = 2, C = 3, D = 4;

    /** A theme that only tells its id, its photo count and whether it mixes. */
    private static Script theme(final long id, final int count, final boolean canMix) {
        return new BasicScript(null) {
            {
                mCanMix = canMix;
            }

            @Override
            public long getThemeId() {
                return id;
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    /** The themes in list order; a null stands for an entry without a script. */
    private static ScriptManager manager(final Script... scripts) {
        return new ScriptManager(null) {
            {
                // getScriptSize counts these entries.
                for (int i = 0; i < scripts.length; i++) {
                    mScriptList.put(i, null);
                }
            }

            @Override
            public Script getScript(int index, int ratio) {
                return scripts[index];
            }

            @Override
            public Script getScript(long id, int ratio) {
                for (Script script : scripts) {
                    if (script != null && script.getThemeId() == id) {
                        return script;
                    }
                }
                return null;
            }

            @Override
            public Script getScript(int index) {
                return getScript(index, 0);
            }

            @Override
            public Script getScript(long id) {
                return getScript(id, 0);
            }

            @Override
            public void InitialScript() {
            }

            @Override
            public void PrepareScript() {
            }

            @Override
            public void updateScript() {
            }
        };
    }

    private static ScriptManager abcd() {
        return manager(theme(C, 3, true), null, theme(D, 20, false), theme(B, 5, true), theme(A, 8, true));
    }

    private static List<Long> ids(ArrayList<Script> scripts) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Script script : scripts) {
            ids.add(script.getThemeId());
        }
        return ids;
    }

    private static List<Long> sorted(List<Long> ids) {
        ArrayList<Long> copy = new ArrayList<>(ids);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void enoughPhotosTakeTheFirstCoveringCombinationOfMixableThemes() {
        // The themes hold 16 photos, at least 10 more than 5: the first combination found, from
        // the theme with most photos on, is A alone; D never joins.
        MixThemeOrder order = new MixThemeOrder(abcd(), 5);
        assertEquals(Arrays.asList(A), ids(order.getItemCountOptimizeMixThemeList(false)));

        // Shuffled, one of the combinations within 10 photos of the best (B alone, 5) comes back
        // in some order.
        List<List<Long>> candidates = Arrays.asList(Arrays.asList(A), Arrays.asList(B),
                Arrays.asList(A, B), Arrays.asList(B, C), Arrays.asList(A, C));
        for (int i = 0; i < 20; i++) {
            List<Long> shuffled = sorted(ids(order.getItemCountOptimizeMixThemeList(true)));
            assertTrue(shuffled.toString(), candidates.contains(shuffled));
        }
    }

    @Test
    public void tooFewPhotosInAllThemesRepeatThemesAfterAllOfThem() {
        // 16 photos are fewer than 10 + 10: all themes play, then one that covers the 4 missing.
        MixThemeOrder order = new MixThemeOrder(abcd(), 10);
        assertEquals(Arrays.asList(A, B, C, A), ids(order.getItemCountOptimizeMixThemeList(false)));
        for (int i = 0; i < 20; i++) {
            List<Long> shuffled = sorted(ids(order.getItemCountOptimizeMixThemeList(true)));
            assertTrue(shuffled.toString(), shuffled.equals(Arrays.asList(A, A, B, C))
                    || shuffled.equals(Arrays.asList(A, B, B, C)));
        }
    }

    @Test
    public void noPhotosOrNoMixableThemeMakeNoMix() {
        assertTrue(new MixThemeOrder(abcd(), 0).getItemCountOptimizeMixThemeList(false).isEmpty());
        assertTrue(new MixThemeOrder(manager(theme(D, 20, false)), 5).getItemCountOptimizeMixThemeList(true).isEmpty());
    }
}
