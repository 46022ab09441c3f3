/*
 * A title strip for an action mode: the constructor inflates a layout into this view and keeps its
 * title TextView, onMeasure narrows the view to the screen width minus two action-bar heights, and
 * setTitle sets the text shown.
 */
package com.teltario.microfilm.preview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;

public class ActionModeTitleView extends LinearLayout {
	private TextView mActionTitle;
	private Context mContext;

	public ActionModeTitleView(Context context) {
		super(context);

		// set the customize Action title layout
		inflate(context,R.layout.action_mode_title,this);
		mActionTitle = (TextView)findViewById(R.id.action_title);
		mContext = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Reserves room for two action-bar heights, e.g. a 1080 px wide screen with a 56 px
		// dimension leaves 968 px for the title.
		float iconWidth = 2* mContext.getResources().getDimension(R.dimen.asus_actionbar_height);
		int actionTitleWidth = (int)(metrics.widthPixels - iconWidth);

		setMeasuredDimension(actionTitleWidth, getMeasuredHeight());

		// Giving the inner TextView the same width keeps its text within the narrowed strip.
		mActionTitle.setWidth(getMeasuredWidth());
		mActionTitle.measure(getMeasuredWidth(),getMeasuredHeight());
	}

	public void setTitle(String title){
		mActionTitle.setText(title);
	}
}
