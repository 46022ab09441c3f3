/*
 * Checks that ObservableHorizontalScrollView reports a direct scroll and then the start and end of
 * a fling to its listener. A 5000 pixel wide child inside a 500 pixel wide view leaves room to
 * scroll. The test scrolls, flings, advances the main looper by 200 ms, and then checks the first
 * two events and the last one.
 */
package com.teltario.microfilm.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The pro editor's time line reports its scrolls, and a fling's start and end. */
@RunWith(RobolectricTestRunner.class)
public class ObservableHorizontalScrollViewTest {

    @Test
    public void reportsScrollsAndTheStartAndEndOfAFling() {
        final List<String> events = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObservableHorizontalScrollView view = new ObservableHorizontalScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        // The content is ten times as wide as the view, so both the scroll to 120 and the fling
        // have room to move.
        content.setMinimumWidth(5000);
        view.addView(content);
        activity.setContentView(view);
        // Sizes the view by hand to 500 by 100, so scrolling works without a real window.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 100);
        view.setObservableHorizontalScrollViewListener(new ObservableHorizontalScrollView.ObservableHorizontalScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableHorizontalScrollView v, int x, int y, int oldx, int oldy) {
                events.add("scroll " + oldx + ">" + x);
            }

            @Override
            public void onFlingStarted() {
                events.add("fling started");
            }

            @Override
            public void onFlingStopped() {
                events.add("fling stopped");
            }
        });

        view.scrollTo(120, 0);
        view.fling(2000);
        // Advances the looper's clock by 200 ms so the fling runs through its frames and comes to
        // a stop.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);

        // The direct scroll from 0 to 120 is reported first, before the fling.
        assertEquals("scroll 0>120", events.get(0));
        assertEquals("fling started", events.get(1));
        // Any number of scroll events may come in between; only the last event is checked, and it
        // must be the fling's end.
        assertEquals("fling stopped", events.get(events.size() - 1));
    }
}
