/*
 * Drag state lives in the fields. startEditMode paints the cell into mHoverCell and hides the real
 * view. onTouchEvent feeds finger positions to moveHoverCell, which offsets the picture by the
 * finger's travel since the down point and calls swapTo when the picture's centre lands on another
 * position. swapTo records each visible cell's rectangle by item id before the adapter reorders.
 * The next layoutChildren compares the new layout with those rectangles and animates each moved
 * cell from its old place. dispatchDraw paints the picture over the children, and endDrag clears
 * the state.
 */
package com.teltario.microfilm.dynamicgrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView whose cells can be dragged to a new place. A caller starts edit mode on a cell
 * (usually from a long click while the finger is still down); the cell is then lifted as a
 * picture, zoomed by setZoomSize, that follows the finger. Whenever the picture's centre enters
 * another cell the adapter (a BaseDynamicGridAdapter) moves the item there and the cells in
 * between slide to their new places. Lifting the finger drops the cell.
 */
public class DynamicGridView extends GridView {

    /**
     * Called when a finger-up or cancel ends a drag; stopEditMode ends a drag without calling it.
     */
    public interface OnDropListener {
        void onActionDrop();
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        /**
         * Called once for each swap, with the lifted item's position before and after, so one drag
         * across several cells reports several steps.
         */
        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private static final String TAG = "DynamicGridView";
    /**
     * Duration in milliseconds of each cell's slide to its new place.
     */
    private static final int MOVE_DURATION = 200;

    private OnDropListener mDropListener;
    private OnDragListener mDragListener;

    private boolean mIsEditMode = false;
    private boolean mIsDragging = false;
    private float mZoomSize = 1.0f;

    private BitmapDrawable mHoverCell;
    private Rect mHoverCellOriginalBounds;
    private Rect mHoverCellCurrentBounds;
    /**
     * Anchor of the drag: the picture is offset by the last position minus this one. The value -1
     * means no touch is being tracked.
     */
    private int mDownX = -1;
    private int mDownY = -1;
    private int mLastX = -1;
    private int mLastY = -1;
    /**
     * Stable id of the lifted item; layoutChildren uses it to keep that item hidden after each
     * reorder, since its position and its recycled view change.
     */
    private long mMobileItemId = -1;
    /**
     * Follows the lifted item through each swap, so the next move is compared with its current
     * place.
     */
    private int mMobilePosition = INVALID_POSITION;
    /**
     * Edge scroll per move event in pixels: 8 dp, for example 24 px at density 3.
     */
    private int mScrollStep;

    // Where each visible cell was drawn before the last reorder, by item id.
    private LongSparseArray<Rect> mPreReorderBounds;
    /**
     * Slides still running; ensureAnimationEnd finishes them before the next reorder.
     */
    private final ArrayList<Animator> mRunningAnimators = new ArrayList<Animator>();

    public DynamicGridView(Context context) {
        super(context);
        init(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScrollStep = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnDropListener(OnDropListener listener) {
        mDropListener = listener;
    }

    /**
     * Listener of the drag itself; View.setOnDragListener (system drag and drop) is another one.
     */
    public void setOnDragListener(OnDragListener listener) {
        mDragListener = listener;
    }

    /**
     * The lifted cell is drawn this many times its size (1 keeps it as it is).
     */
    public void setZoomSize(float zoomSize) {
        mZoomSize = zoomSize;
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Enters edit mode and lifts the cell at position, when it is on screen. An off-screen or
     * invalid position only enters edit mode.
     */
    public void startEditMode(int position) {
        mIsEditMode = true;
        // Without a position or an adapter there is nothing to lift, but the grid still counts as
        // in edit mode.
        if (position == INVALID_POSITION || getAdapter() == null) {
            return;
        }
        // Children index only the visible cells, so the adapter position is shifted by the first
        // visible one.
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null) {
            return;
        }
        // Keeps a scrolling parent from taking the following move events away from the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        mMobilePosition = position;
        mMobileItemId = getAdapter().getItemId(position);
        mHoverCell = createHoverCell(cell);
        // The real cell is hidden so that the picture seems lifted out of its slot.
        cell.setVisibility(View.INVISIBLE);
        mIsDragging = true;
        // When no ACTION_DOWN was seen, the anchor is put at the cell's centre; otherwise it stays
        // at the touch point, so the picture follows the finger's travel from there.
        if (mLastX == -1 && mLastY == -1) {
            mLastX = mDownX = cell.getLeft() + cell.getWidth() / 2;
            mLastY = mDownY = cell.getTop() + cell.getHeight() / 2;
        }
        if (mDragListener != null) {
            mDragListener.onDragStarted(position);
        }
        invalidate();
    }

    /**
     * Leaves edit mode. A cell still lifted is put down without a drop report.
     */
    public void stopEditMode() {
        mIsEditMode = false;
        if (mIsDragging) {
            endDrag();
        }
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Ends every running slide at once, so each cell stands in its place.
     */
    public void ensureAnimationEnd() {
        // Iterates over a copy because end() runs onAnimationEnd, which removes the animator from
        // mRunningAnimators.
        ArrayList<Animator> running = new ArrayList<Animator>(mRunningAnimators);
        for (Animator animator : running) {
            animator.end();
        }
        mRunningAnimators.clear();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(0);
            getChildAt(i).setTranslationY(0);
        }
    }

    private BitmapDrawable createHoverCell(View cell) {
        int w = cell.getWidth();
        int h = cell.getHeight();
        // At least 1 pixel on each side, as createBitmap throws for a cell with zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        cell.draw(canvas);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        // Example: a 200x100 cell at (50,40) with zoom 1.2 gives 240x120 placed at (30,30), so the
        // enlarged picture stays centred on the cell.
        int zoomW = (int) (w * mZoomSize);
        int zoomH = (int) (h * mZoomSize);
        int left = cell.getLeft() - (zoomW - w) / 2;
        int top = cell.getTop() - (zoomH - h) / 2;
        mHoverCellOriginalBounds = new Rect(left, top, left + zoomW, top + zoomH);
        // The original bounds are kept so that each move is computed from them plus the total
        // offset, without drift building up.
        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
        drawable.setBounds(mHoverCellCurrentBounds);
        return drawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = (int) event.getX();
                mDownY = mLastY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mLastX = (int) event.getX();
                mLastY = (int) event.getY();
                // Consumes the move so the GridView neither scrolls nor changes its pressed cell
                // while a cell is lifted.
                if (mIsDragging) {
                    moveHoverCell();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    endDrag();
                    // Reset so that a later startEditMode with no new touch anchors on the cell's
                    // centre.
                    mLastX = mLastY = -1;
                    if (mDropListener != null) {
                        mDropListener.onActionDrop();
                    }
                    return true;
                }
                mLastX = mLastY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void moveHoverCell() {
        if (mHoverCell == null) {
            return;
        }
        int dx = mLastX - mDownX;
        int dy = mLastY - mDownY;
        mHoverCellCurrentBounds.set(mHoverCellOriginalBounds);
        mHoverCellCurrentBounds.offset(dx, dy);
        mHoverCell.setBounds(mHoverCellCurrentBounds);
        invalidate();

        // The picture's centre decides the target; over a gap between cells the result is
        // INVALID_POSITION and nothing moves.
        int target = pointToPosition(mHoverCellCurrentBounds.centerX(), mHoverCellCurrentBounds.centerY());
        if (target != INVALID_POSITION && target != mMobilePosition) {
            swapTo(target);
        }

        // Scrolls while the lifted cell hangs over the top or bottom edge.
        if (mHoverCellCurrentBounds.top < 0) {
            // Scrolls only on move events, so a finger held still over the edge scrolls no
            // further; the picture itself does not move with the content.
            smoothScrollBy(-mScrollStep, 0);
        } else if (mHoverCellCurrentBounds.bottom > getHeight()) {
            smoothScrollBy(mScrollStep, 0);
        }
    }

    private void swapTo(int target) {
        ListAdapter adapter = getAdapter();
        // Other adapters can't reorder; the picture still follows the finger, but no cell moves.
        if (!(adapter instanceof BaseDynamicGridAdapter)) {
            Log.w(TAG, "adapter can not reorder");
            return;
        }
        // Finishes earlier slides so that none is still writing a translation when the new ones
        // start.
        ensureAnimationEnd();
        mPreReorderBounds = new LongSparseArray<Rect>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Ids are taken by position before the reorder, which ties each rectangle to its item
            // wherever the item lands.
            long id = adapter.getItemId(getFirstVisiblePosition() + i);
            mPreReorderBounds.put(id, new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
        }
        int old = mMobilePosition;
        mMobilePosition = target;
        ((BaseDynamicGridAdapter) adapter).reorder(old, target);
        if (mDragListener != null) {
            mDragListener.onDragPositionsChanged(old, target);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            long id = adapter.getItemId(getFirstVisiblePosition() + i);
            // Visibility is set again for each child on every layout because views are recycled:
            // the view that held the lifted item may now show another item, or the other way
            // round.
            child.setVisibility(mIsDragging && id == mMobileItemId ? View.INVISIBLE : View.VISIBLE);
            if (mPreReorderBounds != null && id != mMobileItemId) {
                Rect before = mPreReorderBounds.get(id);
                if (before != null && (before.left != child.getLeft() || before.top != child.getTop())) {
                    // Example: a cell laid out at left 100 that stood at left 300 starts with
                    // translationX 200 and slides to 0, so it seems to travel from its old place.
                    slide(child, before.left - child.getLeft(), before.top - child.getTop());
                }
            }
        }
        // Cleared so that later layouts, such as scrolling, animate nothing.
        mPreReorderBounds = null;
    }

    private void slide(final View child, int fromX, int fromY) {
        // The start translation is set before the animators run, so no frame shows the cell
        // already in its new place.
        child.setTranslationX(fromX);
        child.setTranslationY(fromY);
        ObjectAnimator x = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, fromX, 0);
        ObjectAnimator y = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, fromY, 0);
        // Each cell gets two animators, one per axis, and each removes itself from the list when
        // it ends.
        for (final ObjectAnimator animator : new ObjectAnimator[] {x, y}) {
            animator.setDuration(MOVE_DURATION);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRunningAnimators.remove(animation);
                }
            });
            mRunningAnimators.add(animator);
            animator.start();
        }
    }

    private void endDrag() {
        mIsDragging = false;
        // The lifted cell may still be hidden where it stood before the last move was laid out.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        mHoverCell = null;
        mMobilePosition = INVALID_POSITION;
        mMobileItemId = -1;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The picture is drawn after the children so that it stays on top of every cell.
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }
}
