/*
 * Binds a list of Model entries to radio-button rows in MusicSelectViewPagerActivity, each row
 * showing a name and a formatted duration. getView recycles rows through ViewHolder. Each radio
 * button has a change listener that writes the checked state back into the Model whose position is
 * stored in the button's tag. A selected row is drawn checked and bold and enables the activity's
 * OK menu item. The adapter keeps the caller's list object, so onDestroy and setDefaultList act on
 * that shared reference.
 */
package com.teltario.microfilm.music;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.util.TimeFormat;

import java.util.ArrayList;

public class DefaultMusicAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Model> mDefaultList = new ArrayList<Model>();
    private MusicSelectViewPagerActivity mActivity;

    public DefaultMusicAdapter(MusicSelectViewPagerActivity activity,
                               ArrayList<Model> list) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        // Keeps a reference to the given list, not a copy, so selection changes made through the
        // rows are visible to the caller.
        mDefaultList = list;
    }

    @Override
    public int getCount() {
        return mDefaultList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDefaultList.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id only identifies an entry while the list order
        // stays the same.
        return position;
    }


    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        protected TextView title;
        protected TextView duration;
        protected RadioButton radioButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.music_select_row, null);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView
                    .findViewById(R.id.row_title);
            viewHolder.duration = (TextView) convertView
                    .findViewById(R.id.row_duration);
            viewHolder.radioButton = (RadioButton) convertView
                    .findViewById(R.id.row_radiobutton);

            // Attached once per inflated row. Because rows are recycled, the listener reads the
            // current position from the button's tag instead of capturing one.
            viewHolder.radioButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            int getPosition = (Integer) buttonView.getTag();
                            mDefaultList.get(getPosition).setSelected(
                                    buttonView.isChecked());
                        }
                    });

            // The holder goes in the default tag for reuse; the keyed tags also expose each child
            // view under its own view id.
            convertView.setTag(viewHolder);
            convertView.setTag(R.id.row_radiobutton, viewHolder.radioButton);
            convertView.setTag(R.id.row_duration, viewHolder.duration);
            convertView.setTag(R.id.row_title, viewHolder.title);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(mDefaultList.get(position).getName());
        // Duration is left blank when it is 0 or when the title is the literal "None" entry.
        if (mDefaultList.get(position).getDuration() != 0
                && !viewHolder.title.getText().equals("None")) {
            viewHolder.duration.setText(TimeFormat.msecToTimeFormat(mDefaultList
                    .get(position).getDuration()));
        } else {
            viewHolder.duration.setText("");
        }
        // Style, typeface and color are reset on every bind, because a recycled row may still be
        // bold from a previously selected item.
        viewHolder.duration.setTextAppearance(mContext,
                R.style.TextAppearance_AsusRes_Medium);
        viewHolder.duration.setTypeface(viewHolder.duration.getTypeface(),
                Typeface.NORMAL);
        viewHolder.title.setTextAppearance(mContext,
                R.style.TextAppearance_AsusRes_Medium);
        viewHolder.title.setTypeface(viewHolder.title.getTypeface(),
                Typeface.NORMAL);
        viewHolder.title.setTextColor(mContext.getResources().getColor(
                R.color.music_select_text_color));
        viewHolder.duration.setTextColor(mContext.getResources().getColor(
                R.color.music_select_text_color));
        if (!mDefaultList.isEmpty() && mDefaultList.get(position).isSelected()) {
            // The tag is set before setChecked because setChecked can fire the listener, which
            // uses the tag to choose the Model to update. Set afterwards, it would point at the
            // row's previous item.
            viewHolder.radioButton.setTag(Integer.valueOf(position));
            viewHolder.radioButton.setChecked(true);
            // Any selected entry enables the OK action, so mActivity.menu must already exist when
            // rows are bound.
            mActivity.menu.findItem(R.id.action_ok).setEnabled(true);
            viewHolder.duration.setTypeface(viewHolder.duration.getTypeface(),
                    Typeface.BOLD);
            viewHolder.title.setTypeface(viewHolder.title.getTypeface(),
                    Typeface.BOLD);
        } else {
            viewHolder.radioButton.setTag(Integer.valueOf(position));
            viewHolder.radioButton.setChecked(false);
        }
        return convertView;
    }


    /**
     * Empties the shared list object itself, then drops the reference; setDefaultList must supply
     * a list before getCount or getView run again.
     */
    public void onDestroy() {
        if (mDefaultList != null) {
            mDefaultList.clear();
            mDefaultList = null;
        }
    }

    public void setDefaultList(ArrayList<Model> list) {
        mDefaultList = list;
    }

}
