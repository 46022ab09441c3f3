/*
 * Shows locally stored music as radio-button rows for MusicSelectViewPagerActivity. Each row is
 * titled by the file name taken from the Model's path and always shows the formatted duration.
 * Rows are recycled via ViewHolder, each button carries its row position in its tag, and a change
 * listener copies the checked state into that Model. Selected rows are drawn checked and bold and
 * enable the activity's OK action.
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

public class LocalMusicAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Model> mLocalList = new ArrayList<Model>();
    private MusicSelectViewPagerActivity mActivity;

    public LocalMusicAdapter(MusicSelectViewPagerActivity activity,
                             ArrayList<Model> localList) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        // Holds the caller's list object, so selection flags are written straight into its Model
        // entries.
        mLocalList = localList;
    }

    @Override
    public int getCount() {
        return mLocalList.size();
    }

    @Override
    public Object getItem(int position) {
        return mLocalList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    /**
     * Holds the three child views found once, when a row is inflated.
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

            // Registered only when a row is first inflated. The position comes from the tag
            // refreshed on every bind, so one listener serves whichever item the row currently
            // shows.
            viewHolder.radioButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            int getPosition = (Integer) buttonView.getTag();
                            mLocalList.get(getPosition).setSelected(
                                    buttonView.isChecked());
                        }
                    });

            // The default tag holds the holder for recycling; the keyed tags make each child view
            // reachable by its view id.
            convertView.setTag(viewHolder);
            convertView.setTag(R.id.row_radiobutton, viewHolder.radioButton);
            convertView.setTag(R.id.row_duration, viewHolder.duration);
            convertView.setTag(R.id.row_title, viewHolder.title);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Duration is shown for every entry, including 0, and the title is the file name derived
        // from the path rather than a stored name.
        viewHolder.duration.setText(TimeFormat.msecToTimeFormat(mLocalList.get(position)
                .getDuration()));
        viewHolder.title.setText(MusicSelectViewPagerActivity
                .getFilenameFromPath(mLocalList.get(position).getPath()));
        // Every bind restores normal weight and the standard color, undoing bold left over from a
        // previously selected item on a recycled row.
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
        if (!mLocalList.isEmpty() && mLocalList.get(position).isSelected()) {
            // Tag first, then setChecked: the listener that setChecked may trigger reads this tag
            // to find the Model to update.
            viewHolder.radioButton.setTag(Integer.valueOf(position));
            viewHolder.radioButton.setChecked(true);
            // Needs the activity's menu to be created before rows bind.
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
     * Clears the list object shared with the caller and releases it; setLocalList must provide a
     * new list before the adapter is used again.
     */
    public void onDestroy() {
        if (mLocalList != null) {
            mLocalList.clear();
            mLocalList = null;
        }
    }

    public void setLocalList(ArrayList<Model> list) {
        mLocalList = list;
    }

}
