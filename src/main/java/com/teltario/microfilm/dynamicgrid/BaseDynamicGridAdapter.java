package com.teltario.microfilm.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Base of the adapters a DynamicGridView can reorder. It keeps its own copy of the items, so the
 * list handed in can be reused by the caller, and gives every item a stable id, so the grid can
 * tell where a cell moved when two items change places.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private ArrayList<Object> mItems = new ArrayList<Object>();
    private IdentityHashMap<Object, Long> mIdMap = new IdentityHashMap<Object, Long>();
    private long mNextId = 0;

    /**
     * columnCount is the grid's column count, which the subclasses size their cells by.
     */
    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        for (Object item : items) {
            addStableId(item);
            mItems.add(item);
        }
    }

    private void addStableId(Object item) {
        if (!mIdMap.containsKey(item)) {
            mIdMap.put(item, mNextId++);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The same item keeps the same id wherever it moves; -1 for a position out of range.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mItems.size()) {
            return -1;
        }
        Long id = mIdMap.get(mItems.get(position));
        return (id == null) ? -1 : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Removes the item at index (not an item equal to an Integer).
     */
    public void remove(int index) {
        Object item = mItems.remove(index);
        if (!mItems.contains(item)) {
            mIdMap.remove(item);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        mIdMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Moves the item at from to to; the items between shift by one toward from.
     */
    public void reorder(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= mItems.size() || to >= mItems.size()) {
            return;
        }
        Object item = mItems.remove(from);
        mItems.add(to, item);
        notifyDataSetChanged();
    }
}
