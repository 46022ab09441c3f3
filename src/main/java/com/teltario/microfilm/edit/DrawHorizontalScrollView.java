/*
 * Draws each subtitle as a translucent block on a horizontal timeline and tracks which subtitle,
 * or which gap between subtitles, a given time falls in. Time maps to pixels at one intrinsic
 * width of the scrubber drawable per 1000 time units, shifted right by half the width of the
 * timeline control view. hasSubtitle or computOrder sets currentOrder and orderforbound from a
 * time. computbound then turns orderforbound into left and right limits, in pixels and in time,
 * which the getters return. The pool is read in SparseArray index order, so the scans assume
 * subtitles are ordered by start time.
 */
package com.teltario.microfilm.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teltario.microfilm.R;
import com.teltario.microfilm.preview.ControlPanel;
import com.teltario.microfilm.script.SubTitle;

public class DrawHorizontalScrollView extends View {
	private String TAG = "DrawHorizontalScrollView";
	private Activity mActivity;
	private int Height;
	private float Width = 0;

	private ControlPanel mControlPanel;
	private SparseArray<SubTitle> msbtitlePool;
	private RelativeLayout mRLInObservableHorizontalScrollView;
	Drawable mDrawable;
	Drawable m9Drawable;
	private int EditID = -1;
	private int currentOrder = -1;
	private Paint paint;
	private boolean Editing = false;
	private int orderforbound = 0;
	private float currentLeftbound;
	private float currentRightbound;
	private float currentLeftboundTime;
	private float currentRightboundTime;
	private int currentTime = 0;
	private int boundaryline = 1;

	/**
	 * The view width is the total progress mapped to pixels plus the half-control offset, e.g. a
	 * 100px drawable, total 5000 and a 400px control give 100*5+200 = 700px. currentOrder starts
	 * at 0 only when the first subtitle begins at time 0.
	 */
	public DrawHorizontalScrollView(Context context,
			SparseArray<SubTitle> sbtitlePool, ControlPanel c,
			RelativeLayout RLInObservableHorizontalScrollView) {
		super(context);
		mActivity = (Activity) context;
		mControlPanel = c;
		msbtitlePool = sbtitlePool;
		mRLInObservableHorizontalScrollView = RLInObservableHorizontalScrollView;
		Height = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicHeight();
		Width = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth()*(mControlPanel.getTotalProgress() / 1000.0f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
		paint = new Paint();
		paint.setColor(Color.argb(100, 0, 255, 0));
		paint.setStyle(Paint.Style.FILL);
		if (msbtitlePool.size() > 0 && msbtitlePool.valueAt(0).mTimeShow == 0) {
			currentOrder = 0;
		}
		setLayoutParams(new ViewGroup.LayoutParams((int) Width, Height));
		mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02);
		m9Drawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_add);
		if (m9Drawable != null) {
			// Alpha 177 of 255 keeps the blocks partly transparent over the timeline beneath.
			m9Drawable.setAlpha(177);
		}
		// Half of one dp in pixels, truncated to int, so on densities below 2 this is 0 and blocks
		// get no inset.
		boundaryline = (int)AdvEditData.convertDpToPixel(1.0f, mActivity)/2;
	}

	/**
	 * Recomputes the width with the constructor's formula and writes it into the existing layout
	 * params. It does not request a new layout itself.
	 */
	public void UpdataWidth() {
		Width = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth()
				* (mControlPanel.getTotalProgress() / 1000.0f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
		getLayoutParams().width = (int) Width;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < msbtitlePool.size(); i++) {
			SubTitle s = msbtitlePool.valueAt(i);
			// A subtitle's length is the sum of its duration parts. For example, mTimeShow 1500
			// with durations {500, 1000} and a 100px drawable gives width 150 and start 150+200 =
			// 350 with a 400px control, so right = 500.
			float DurationW = count(s.mDuration) / 1000.0f * mDrawable.getIntrinsicWidth();
			float startPos = s.mTimeShow * mDrawable.getIntrinsicWidth() / 1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
			int right = (int)startPos+(int) DurationW;
			// The left and bottom edges are inset by boundaryline, so neighbouring blocks and the
			// container edge stay visibly apart.
			m9Drawable.setBounds((int)startPos+boundaryline, 0,right, mRLInObservableHorizontalScrollView.getHeight()-boundaryline);
			m9Drawable.draw(canvas);
		}
	}

	private int count(int[] IA) {
		int count = 0;
		for (int i : IA) {
			count = count + i;
		}
		return count;
	}

	/**
	 * Returns true when a subtitle covers time, with both ends inclusive. Otherwise orderforbound
	 * becomes the index of the first subtitle starting after time, or the pool size. While
	 * editing, only currentTime is stored, the order fields are left as they were, and the result
	 * is always true.
	 */
	public boolean hasSubtitle(int time) {
		boolean flag = true;
		int index = 0;
		currentTime = time;
		if (Editing == false) {
			for (int i = 0; i < msbtitlePool.size(); i++) {
				SubTitle s = msbtitlePool.valueAt(i);
				if (s.mTimeShow <= time) {
					if (count(s.mDuration)+s.mTimeShow >= time) {
						orderforbound = index;
						currentOrder = index;
						return flag;
					}
				}else {
					// Subtitles are assumed sorted by start, so once one starts after time no
					// later one can cover it.
					break;
				}
				index++;
			}
			orderforbound = index;
			currentOrder = -1;
			flag = false;
		}
		return flag;
	}

	/**
	 * Same scan as hasSubtitle, but it uses the stored currentTime and ignores the editing flag.
	 */
	public void computOrder() {
		int index = 0;
		for (int i = 0; i < msbtitlePool.size(); i++) {
			SubTitle s = msbtitlePool.valueAt(i);
			if (s.mTimeShow <= currentTime) {
				if (count(s.mDuration)+s.mTimeShow >= currentTime) {
					orderforbound = index;
					currentOrder = index;
					return;
				}
			}else {
				break;
			}
			index++;
		}
		orderforbound = index;
		currentOrder = -1;
	}

	public int getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(int current) {
		this.currentTime = current;
	}

	/**
	 * Derives the free span around orderforbound. The left limit is the end of subtitle
	 * orderforbound-1, or the timeline start. The right limit is the start of subtitle
	 * orderforbound, or the timeline end. For example, subtitles 0–1000 and 2000–2500 at time 1500
	 * give orderforbound 1 and a time span from 1000 to 2000. Call it after hasSubtitle or
	 * computOrder so the order fields match the time.
	 */
	public void computbound() {
		Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02);
		if (currentOrder != -1) {
			if (orderforbound == 0) {
				currentLeftbound = mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
				currentLeftboundTime = 0f;
			} else {
				SubTitle s = msbtitlePool.valueAt(orderforbound - 1);
				float DurationW = count(s.mDuration)  / 1000.0f * mDrawable.getIntrinsicWidth();
				float startPos = s.mTimeShow * mDrawable.getIntrinsicWidth() / 1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
				// The pixel left bound is truncated to a whole pixel, while the time bound keeps
				// its exact value.
				currentLeftbound = (int) (startPos + DurationW);
				currentLeftboundTime = s.mTimeShow + count(s.mDuration) ;
			}

			if (orderforbound == msbtitlePool.size()) {
				currentRightbound = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth() * (mControlPanel.getTotalProgress() / 1000.0f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
				currentRightboundTime = mControlPanel.getTotalProgress();
			} else {
				SubTitle s = msbtitlePool.valueAt(orderforbound);
				float startPos = s.mTimeShow * mDrawable.getIntrinsicWidth() / 1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
				currentRightbound = startPos;
				currentRightboundTime = s.mTimeShow;
			}
		} else {
			// With no subtitles, the whole timeline from offset to end is free.
			if (msbtitlePool.size() < 1) {
				currentLeftbound = mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
				currentLeftboundTime = 0f;
				currentRightbound = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth() * (mControlPanel.getTotalProgress() / 1000.0f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
				currentRightboundTime = mControlPanel.getTotalProgress();
			} else {
				if (orderforbound == 0) {
					currentLeftbound = mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
					currentLeftboundTime = 0;
				} else {
					SubTitle s = msbtitlePool.valueAt(orderforbound - 1);
					float DurationW = count(s.mDuration) / 1000.0f * mDrawable.getIntrinsicWidth();
					float startPos = s.mTimeShow * mDrawable.getIntrinsicWidth() / 1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
					currentLeftbound = (int) (startPos + DurationW);
					currentLeftboundTime = s.mTimeShow + count(s.mDuration) ;

				}
				if (orderforbound == msbtitlePool.size()) {
					currentRightbound = mActivity.getResources().getDrawable(R.drawable.asus_microfilm_scrubber_movie02).getIntrinsicWidth() * (mControlPanel.getTotalProgress() / 1000.0f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
					currentRightboundTime = mControlPanel.getTotalProgress();
				} else {
					SubTitle s = msbtitlePool.valueAt(orderforbound);
					float startPos = s.mTimeShow * mDrawable.getIntrinsicWidth() / 1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
					currentRightbound = startPos;
					currentRightboundTime = s.mTimeShow;
				}
			}
		}
	}

	public float getcurrentLeftbound() {
		return currentLeftbound;
	}

	public float getcurrentRightbound() {
		return currentRightbound;
	}

	public float getCurrentLeftboundTime() {
		return currentLeftboundTime;
	}

	public float getcurrentRightboundTime() {
		return currentRightboundTime;
	}

	public int currentOrder() {
		return currentOrder;
	}

	public void setEditing(boolean isEdting) {
		this.Editing = isEdting;
	}

}
