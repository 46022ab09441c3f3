/*
 * Draws a seek bar strip. onMeasure sets the width to the offered size minus 20 px and the height
 * to the width of a play-button drawable; onDraw paints one vertical line per pixel column, purple
 * up to the playback fraction and translucent white after it with tapered ends, then overlays
 * marks at cumulative scene boundaries. The setters store the fraction, total time and per-scene
 * durations but none of them invalidates, so callers must request a redraw themselves.
 */
package com.teltario.microfilm.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.teltario.microfilm.R;

import java.util.ArrayList;

public class MaskSeekbarView extends View {

	private int mWidth, mHeight;
	/**
	 * Per-scene durations, in the same unit as mThemeTotalTime.
	 */
	private ArrayList<Integer> mThemeBreakTime = new ArrayList<Integer>();
	private int mThemeTotalTime = 0;
	/**
	 * Fraction of the width already played, e.g. 0.5 on a 400 px bar colours columns 0 to 199.
	 */
	private float mPlaybackIdicator = 0f;

	public MaskSeekbarView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.TRANSPARENT);

		canvas.drawPaint(paint);
		//PlayBack Area
		for(int i = 0; i < mWidth; i++)
		{
			if(i < (mWidth * mPlaybackIdicator))
			{
				paint.setColor(Color.argb(180,124,73,145));
				// The first and last five columns draw shorter lines, half-heights 1, 3, 5, 7 and
				// 9 against 10, so the bar's ends look rounded.
				if(i == 0) //for playback left edge
					canvas.drawLine(i, mHeight/2-1, i, mHeight/2 + 1, paint);
				else if(i == 1)
					canvas.drawLine(i, mHeight/2-3, i, mHeight/2 + 3, paint);
				else if(i == 2)
					canvas.drawLine(i, mHeight/2-5, i, mHeight/2 + 5, paint);
				else if(i == 3)
					canvas.drawLine(i, mHeight/2-7, i, mHeight/2 + 7, paint);
				else if(i == 4)
					canvas.drawLine(i, mHeight/2-9, i, mHeight/2 + 9, paint);
				else if(i == (mWidth - 1)) //for playback right edge
					canvas.drawLine(i, mHeight/2-1, i, mHeight/2 + 1, paint);
				else if(i == (mWidth - 2))
					canvas.drawLine(i, mHeight/2-3, i, mHeight/2 + 3, paint);
				else if(i == (mWidth - 3))
					canvas.drawLine(i, mHeight/2-5, i, mHeight/2 + 5, paint);
				else if(i == (mWidth - 4))
					canvas.drawLine(i, mHeight/2-7, i, mHeight/2 + 7, paint);
				else if(i == (mWidth - 5))
					canvas.drawLine(i, mHeight/2-9, i, mHeight/2 + 9, paint);
				else
					canvas.drawLine(i, mHeight/2-10, i, mHeight/2 + 10 , paint);			}
			else
			{
				paint.setColor(Color.argb(180,255,255,255));
				if(i == 0) //for pause left edge
					canvas.drawLine(i, mHeight/2-1, i, mHeight/2 + 1, paint);
				else if(i == 1)
					canvas.drawLine(i, mHeight/2-3, i, mHeight/2 + 3, paint);
				else if(i == 2)
					canvas.drawLine(i, mHeight/2-5, i, mHeight/2 + 5, paint);
				else if(i == 3)
					canvas.drawLine(i, mHeight/2-7, i, mHeight/2 + 7, paint);
				else if(i == 4)
					canvas.drawLine(i, mHeight/2-9, i, mHeight/2 + 9, paint);
				else if(i == (mWidth - 1)) //for pause right edge
					canvas.drawLine(i, mHeight/2-1, i, mHeight/2 + 1, paint);
				else if(i == (mWidth - 2))
					canvas.drawLine(i, mHeight/2-3, i, mHeight/2 + 3, paint);
				else if(i == (mWidth - 3))
					canvas.drawLine(i, mHeight/2-5, i, mHeight/2 + 5, paint);
				else if(i == (mWidth - 4))
					canvas.drawLine(i, mHeight/2-7, i, mHeight/2 + 7, paint);
				else if(i == (mWidth - 5))
					canvas.drawLine(i, mHeight/2-9, i, mHeight/2 + 9, paint);
				else
					canvas.drawLine(i, mHeight/2-10, i, mHeight/2 + 10 , paint);

			}

		}
		//Scene Card Break Point
		if(mThemeBreakTime == null || mThemeBreakTime.isEmpty())
			;
		else
		{
			paint.setColor(Color.argb(200,133,46,125));

			// Marks go only between scenes, size minus one of them, since the end of the last
			// scene is the end of the bar. E.g. durations 2000, 3000, 5000 with total 10000 on 400
			// px put marks at 80 and 200.
			for(int i = 0; i < (mThemeBreakTime.size() - 1); i++)
			{
				int sumBreakTime = 0;
				for(int j = 0; j < (i + 1); j++)
				{
					sumBreakTime = sumBreakTime + mThemeBreakTime.get(j);
				}
				// With mThemeTotalTime at 0 the float division yields Infinity or NaN instead of
				// throwing.
				float breakpoint = mWidth *((float)sumBreakTime /mThemeTotalTime);

				// Each mark is 11 columns wide, from 7 left to 3 right of the boundary.
				for(int k = -7; k < 4; k++) //for break point area
				{
					canvas.drawLine(breakpoint + k, mHeight/2-10, breakpoint + k, mHeight/2 + 10 , paint);
				}
			}
		}
		canvas.save();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure spec mode is ignored; only its size is used.
		mWidth = MeasureSpec.getSize(widthMeasureSpec) - 20;
		mHeight = getResources().getDrawable(R.drawable.asus_microfilm_play_n).getIntrinsicWidth();

		setMeasuredDimension(mWidth, mHeight);
	}

	public void setPlayBackIndicator(float x)
	{
		mPlaybackIdicator = x;
	}

	public void setThemeTotalTime(int time)
	{
		mThemeTotalTime = time;
	}

	/**
	 * Replaces the stored durations with the given elements; null or empty input leaves the list
	 * empty.
	 */
	public void setThemeBreakTime(ArrayList<Integer> breaktime)
	{
		if(mThemeBreakTime == null || mThemeBreakTime.isEmpty())
			;
		else
		{
			mThemeBreakTime.clear();
		}

		if(breaktime == null || breaktime.isEmpty())
			;
		else
		{
			for (int i = 0; i < breaktime.size(); i++) {
				mThemeBreakTime.add(breaktime.get(i));
			}
		}
	}

}
