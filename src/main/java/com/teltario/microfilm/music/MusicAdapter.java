/*
 * Feeds the activity's music list to a list view, one row per track showing its file name, its
 * formatted duration and a radio button. The radio button's tag holds the row position, and its
 * listener writes the checked state back into that list entry. A selected entry is shown checked
 * and bold. Rows are recycled through a ViewHolder stored as the row's tag.
 */
package com.teltario.microfilm.music;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.util.Typefaces;

public class MusicAdapter extends BaseAdapter {
	private MusicSelectActivity mActivity;
	private Context mContext;

	public MusicAdapter(MusicSelectActivity activity) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
	}

	@Override
	public int getCount() {
		return mActivity.mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mActivity.mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID, so IDs change when the list is reordered.
		return position;
	}

	static class ViewHolder {
		protected TextView title;
		protected TextView duration;
		protected RadioButton radioButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflated without a parent, so the layout's own root layout parameters are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.music_select_row, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.row_title);
			viewHolder.duration = (TextView) convertView.findViewById(R.id.row_duration);
			viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.row_radiobutton);
			viewHolder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The position is read from the tag at click time, because a recycled row
					// shows a different item than the one it was created for.
					int pos = (Integer) buttonView.getTag();
					mActivity.mList.get(pos).setSelected(buttonView.isChecked());
				}
			});
			// The untagged slot holds the ViewHolder that the recycled branch reads back.
			convertView.setTag(viewHolder);
			convertView.setTag(R.id.row_radiobutton, viewHolder.radioButton);
			convertView.setTag(R.id.row_duration, viewHolder.duration);
			convertView.setTag(R.id.row_title, viewHolder.title);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.duration.setText(MusicSelectActivity.timeFormat(mActivity.mList.get(position).getDuration()));
		viewHolder.title.setText(MusicSelectActivity.getFilenameFromPath(mActivity.mList.get(position).getPath()));

		//set font
		viewHolder.duration.setTypeface(Typefaces.get(mActivity, "fonts/Roboto-Light.ttf"));
		viewHolder.title.setTypeface(Typefaces.get(mActivity, "fonts/Roboto-Light.ttf"));
		// Text is sized from the play icon's width: for a 48 px icon, 48 × 2 × 0.24 gives 23.04
		// px.
		int width = mActivity.getResources().getDrawable(R.drawable.asus_micromovie_icon_play).getIntrinsicWidth();
		viewHolder.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, width*2*0.24f);
		viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, width*2*0.24f);
		// end set font
		if (!mActivity.mList.isEmpty() && mActivity.mList.get(position).isSelected()) {
			// The tag is set before setChecked because setChecked can fire the listener, which
			// must update this position, not the row's previous one.
			viewHolder.radioButton.setTag(Integer.valueOf(position));
			viewHolder.radioButton.setChecked(true);
			//set bold font
			viewHolder.duration.setTypeface(Typefaces.get(mActivity, "fonts/Roboto-Bold.ttf"));
			viewHolder.title.setTypeface(Typefaces.get(mActivity, "fonts/Roboto-Bold.ttf"));
			// end set bold
		} else {
			viewHolder.radioButton.setTag(Integer.valueOf(position));
			// Unchecking a recycled row can fire the listener, which writes false to this entry,
			// and this entry is already unselected.
			viewHolder.radioButton.setChecked(false);
		}
		return convertView;
	}
	public void onDestory(){
		
	}
}
