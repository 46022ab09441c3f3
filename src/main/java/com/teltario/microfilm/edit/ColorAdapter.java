/*
 * Lists the pro editor's text colours for a grid: the preset colours from a resource array, then
 * one custom cell at the end. getView paints each cell's colour and shows a select mark on the
 * cell at currentSelect. setCurrentSelect moves the mark and, for the custom cell, builds a dialog
 * with three 0–255 bars. On OK, the dialog replaces the custom cell's colour, passes it to
 * AdvEditData.setColor and redraws the grid. releaseDialog closes a dialog that is still open.
 */
package com.teltario.microfilm.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.PreviewContext;

import java.util.ArrayList;

/**
 * The text colours of the pro editor. Items are the colours as Integer; the last cell is the
 * user's own colour, chosen in a dialog of red, green and blue bars.
 */
public class ColorAdapter extends BaseAdapter {

    /**
     * Holds the two image views of one cell, so a reused cell is not searched again with
     * findViewById; getView keeps it as the view's tag.
     */
    private class ViewHolder {
        ImageView mColorView;
        ImageView mSelectView;
    }

    private PreviewContext mActivity;
    private ArrayList<Integer> items = new ArrayList<Integer>();
    /**
     * Index of the marked cell; getView shows the mark only where pos equals it, so -1, or any
     * index past the end, marks no cell.
     */
    private int currentSelect = -1;
    /**
     * The custom colour dialog while it may be open; it is set back to null when OK, Cancel or
     * releaseDialog closes it, so at most one is held.
     */
    private AlertDialog mCustomDialog;
    private String TAG = "ColorAdapter";

    /**
     * The position is the selected cell, and -1 means none is selected.
     */
    public ColorAdapter(PreviewContext activity, int position) {
        mActivity = activity;
        // An entry that is not a colour becomes black, so the preset cells keep the array's order
        // and count.
        TypedArray colors = mActivity.getResources().obtainTypedArray(R.array.adv_text_colors);
        for (int i = 0; i < colors.length(); i++) {
            items.add(colors.getColor(i, Color.BLACK));
        }
        // Hands the TypedArray back once every colour has been copied out; it must not be read
        // after this.
        colors.recycle();
        // The custom cell starts white and keeps the last colour picked for it.
        items.add(Color.WHITE);
        currentSelect = position;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Selecting the last cell opens the custom colour dialog; its OK hands the colour to data.
     */
    public void setCurrentSelect(int position, AdvEditData data) {
        currentSelect = position;
        // The custom cell is always at items.size() - 1, since the constructor appends it after
        // the presets; with 8 presets it is cell 8.
        if (position == items.size() - 1) {
            showCustomDialog(data);
        }
    }

    /**
     * The null check makes a second call do nothing, so callers may run this whenever the screen
     * goes away.
     */
    public void releaseDialog() {
        if (mCustomDialog != null) {
            mCustomDialog.dismiss();
            mCustomDialog = null;
        }
    }

    private void showCustomDialog(final AdvEditData data) {
        // Closes any dialog left from an earlier pick before mCustomDialog is replaced.
        releaseDialog();
        final int custom = items.get(items.size() - 1);
        final View preview = new View(mActivity);
        preview.setBackgroundColor(custom);
        final SeekBar[] bars = new SeekBar[3];
        // The bars start at the custom cell's current channels, so a reopened dialog shows the
        // last colour picked; white gives 255, 255, 255.
        int[] values = {Color.red(custom), Color.green(custom), Color.blue(custom)};

        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 30, 30, 30);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                mActivity.getResources().getDimensionPixelSize(R.dimen.adv_color_preview_height)));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // All three bars share this listener, and any move rebuilds the preview from all
                // three; only the preview changes until OK.
                preview.setBackgroundColor(Color.rgb(bars[0].getProgress(), bars[1].getProgress(),
                        bars[2].getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(mActivity);
            // 255 is the top of one 8-bit channel, the range Color.rgb takes.
            bars[i].setMax(255);
            bars[i].setProgress(values[i]);
            bars[i].setOnSeekBarChangeListener(listener);
            layout.addView(bars[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MicroFilmDialog);
        builder.setTitle(R.string.adv_custom_color);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int color = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
                // Only OK stores the colour; Cancel leaves the custom cell and data as they were.
                items.set(items.size() - 1, color);
                if (data != null) {
                    data.setColor(color);
                }
                // Redraws the grid so the custom cell shows the new colour.
                notifyDataSetChanged();
                // Both buttons close the dialog themselves, so only the reference needs clearing
                // here.
                mCustomDialog = null;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCustomDialog = null;
            }
        });
        mCustomDialog = builder.create();
        mCustomDialog.show();
    }

    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder mViewHolder;
        // A null view means there is no cell to reuse, so one is inflated and its views are kept
        // in a new ViewHolder; otherwise the holder tagged on the view is reused.
        if (null == view) {
            mViewHolder = new ViewHolder();
            view = LayoutInflater.from(mActivity).inflate(R.layout.color_cell, null);
            mViewHolder.mColorView = (ImageView) view.findViewById(R.id.adv_color);
            mViewHolder.mSelectView = (ImageView) view.findViewById(R.id.adv_color_select);
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }

        // The colour is painted as the background. The custom cell also gets an icon on top, and
        // every other cell clears its image, because a reused view may have held the custom cell.
        mViewHolder.mColorView.setBackgroundColor(items.get(pos));
        if (pos == items.size() - 1) {
            mViewHolder.mColorView.setImageResource(R.drawable.adv_color_custom);
        } else {
            mViewHolder.mColorView.setImageDrawable(null);
        }
        // INVISIBLE, not GONE, keeps the mark's layout space in unmarked cells.
        mViewHolder.mSelectView.setVisibility(pos == currentSelect ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
