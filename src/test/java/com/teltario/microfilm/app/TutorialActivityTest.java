/*
 * Walks TutorialActivity's four-page ViewPager with the Next button. On the first page the other
 * button reads Skip, and after one click the instant-movie title is shown. On the last page Next
 * reads Done, and clicking it finishes the activity with RESULT_OK.
 */
package com.teltario.microfilm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.microfilm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run tutorial pages through its four pages and ends with OK. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void pagesThroughFourPagesAndFinishesWithOkOnDone() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tutorial_viewpager);
        Button next = (Button) activity.findViewById(R.id.next);

        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Skip", ((Button) activity.findViewById(R.id.previous)).getText().toString());
        next.performClick();
        // Idling the main looper lets the page change settle before the title text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MicroFilm makes instant movies",
                ((TextView) activity.findViewById(R.id.view_pager_title_instant)).getText().toString());
        next.performClick();
        next.performClick();
        // Three clicks from index 0 reach index 3, the last of the four pages.
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Done", next.getText().toString());

        // On the last page the same button ends the tutorial instead of paging.
        next.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
