/*
 * Drags a cell of DynamicGridView onto another cell and checks the adapter's new order and the
 * listener calls. setUp lays out four text cells in a 400 by 400 grid of two columns. The test
 * then feeds touch events through onTouchEvent at the centres of the cells, and the drag and drop
 * listeners record their calls as strings in one list. A drag needs both a touch down and
 * startEditMode before any move, and stopEditMode afterwards makes every cell visible again.
 */
package com.teltario.microfilm.dynamicgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Dragging a photo to another cell of the clip-order grid. */
@RunWith(RobolectricTestRunner.class)
public class DynamicGridViewTest {

    /**
     * Shows each item as a TextView of its string value, reusing the convertView when one is
     * given.
     */
    static class Adapter extends BaseDynamicGridAdapter {
        Adapter(Activity activity, List<?> items) {
            super(activity, items, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            view.setText(String.valueOf(getItem(position)));
            // A minimum height gives every cell a real size, so touch points at cell centres fall
            // inside distinct cells.
            view.setMinHeight(100);
            return view;
        }
    }

    private DynamicGridView mGrid;
    private Adapter mAdapter;
    /**
     * Records the listener calls in the order they arrive, as "start", "move" and "drop" entries.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mGrid = new DynamicGridView(activity);
        mGrid.setNumColumns(2);
        mAdapter = new Adapter(activity, new ArrayList<>(Arrays.asList("a", "b", "c", "d")));
        mGrid.setAdapter(mAdapter);
        activity.setContentView(mGrid);
        // Measuring and laying out by hand gives the children positions without a real window.
        // With two columns, the four cells form two rows.
        mGrid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        mGrid.layout(0, 0, 400, 400);
        mGrid.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                mEvents.add("start " + position);
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                mEvents.add("move " + oldPosition + ">" + newPosition);
            }
        });
        mGrid.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                mEvents.add("drop");
            }
        });
    }

    /**
     * Sends one event at the centre of the given cell, using the cell's current bounds, through
     * the grid's touch handler, then recycles it.
     */
    private void touch(int action, View cell) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
        mGrid.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Reads the adapter's order item by item, so the test sees the order after any swaps.
     */
    private List<Object> items() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            items.add(mAdapter.getItem(i));
        }
        return items;
    }

    @Test
    public void aCellDraggedOntoAnotherTakesItsPlaceAndIsDroppedOnRelease() {
        // Before the drag, child 0 shows "a" and child 3 shows "d".
        View first = mGrid.getChildAt(0);
        View last = mGrid.getChildAt(3);
        // The touch down comes before startEditMode so that the grid knows where the drag begins.
        touch(MotionEvent.ACTION_DOWN, first);
        mGrid.startEditMode(0);
        assertTrue(mGrid.isEditMode());
        // The dragged cell is hidden while it is being dragged.
        assertEquals(View.INVISIBLE, first.getVisibility());

        touch(MotionEvent.ACTION_MOVE, last);
        // Moving onto the last cell takes "a" from position 0 to position 3, and "b", "c" and "d"
        // each shift up by one.
        assertEquals(Arrays.<Object>asList("b", "c", "d", "a"), items());

        touch(MotionEvent.ACTION_UP, last);
        // A single move event, from 0 to 3, is reported between the start and the drop.
        assertEquals(Arrays.asList("start 0", "move 0>3", "drop"), mEvents);

        mGrid.stopEditMode();
        assertFalse(mGrid.isEditMode());
        // After edit mode ends, every cell is visible again, including the one that was dragged.
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            assertEquals(View.VISIBLE, mGrid.getChildAt(i).getVisibility());
        }
    }
}
