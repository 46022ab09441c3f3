/*
 * Supplies a fixed two-cell grid of promotion buttons: cell 0 invites friends and cell 1 opens the
 * inspire-us flow. getView reuses a recycled view when one is given. It then resets the
 * background, margins, icon, text, text color and click listener on every call, so a recycled cell
 * never keeps the other cell's look. Clicks cast the stored context to CompleteAndShareActivity,
 * so the adapter must be built with that activity as its context.
 */
package com.teltario.microfilm.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;

public class PromoteGridAdapter extends BaseAdapter {
	private Context mContext;

	public PromoteGridAdapter(Context _context) {
		mContext = _context;
	}

	@Override
	public int getCount() {
		// The count is fixed at two; getView treats position 0 as the invite button and any other
		// position as the inspire-us button.
		return 2;
	}

	@Override
	public Object getItem(int position) {
		// Cells carry no backing data, so callers cannot use getItem or getItemId to tell the two
		// buttons apart.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		if (v == null) {
			// Inflated with no parent, so the layout root's XML layout params are not applied;
			// each branch below sets RelativeLayout params itself.
			view = inflater.inflate(R.layout.asus_share_promote_icon_layout,
					null);
		} else {
			view = v;
		}

		LinearLayout promote_layout = (LinearLayout) view
				.findViewById(R.id.promote_btn);
		ImageView promote_btn_icon = (ImageView) view
				.findViewById(R.id.promote_btn_icon);
		TextView promote_btn_text = (TextView) view
				.findViewById(R.id.promote_btn_text);

		// The text must be selected for the marquee to scroll, and a repeat limit of 1 scrolls an
		// overflowing label only once.
		promote_btn_text.setSelected(true);
		promote_btn_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		promote_btn_text.setMarqueeRepeatLimit(1);
		if (position == 0) {
			// Ripple selector drawables are used only on API 21 and above; older devices get the
			// plain drawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				promote_layout.setBackground(mContext.getResources().getDrawable(
						R.drawable.promote_button_invite_friends_ripple_selector));
			else
				promote_layout.setBackground(mContext.getResources().getDrawable(
						R.drawable.promote_button_invite_friends));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			int margin_right = mContext.getResources().getDimensionPixelSize(
					R.dimen.promote_btn_invite_friends_margin_right);
			// Only the left cell gets a right margin and only the right cell gets a left margin,
			// which leaves a gap between the two buttons.
			lp.setMargins(0, 0, margin_right, 0);
			promote_layout.setLayoutParams(lp);
			promote_btn_icon.setImageResource(R.drawable.asus_microfilm_btn_invite_friends);

			promote_btn_text.setText(R.string.invite_friends);
			// Dark grey text on this button, while the other button uses white.
			int textColor = Color.parseColor("#4e4e4e");
			promote_btn_text.setTextColor(textColor);

			// The cast runs at click time and throws ClassCastException if mContext is not a
			// CompleteAndShareActivity.
			promote_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((CompleteAndShareActivity) mContext).startInviteFriends();
				}
			});
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				promote_layout.setBackground(mContext.getResources().getDrawable(
						R.drawable.promote_button_inspire_us_ripple_selector));
			else
				promote_layout.setBackground(mContext.getResources().getDrawable(
						R.drawable.promote_button_inspire_us));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			int left_margin = mContext.getResources().getDimensionPixelSize(
					R.dimen.promote_btn_inspire_us_margin_left);
			lp.setMargins(left_margin, 0, 0, 0);
			promote_layout.setLayoutParams(lp);
			promote_btn_icon
					.setImageResource(R.drawable.asus_microfilm_btn_inspire_us);

			promote_btn_text.setText(R.string.settings_encourage_us_title);
			int textColor = Color.WHITE;
			promote_btn_text.setTextColor(textColor);

			promote_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((CompleteAndShareActivity) mContext).startInspireus();
				}
			});
		}
		return view;
	}
}
