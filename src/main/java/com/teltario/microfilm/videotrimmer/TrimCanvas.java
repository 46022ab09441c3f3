/*
 * Draws a trim overlay over the thumbnail strip: the areas left of the start position and right of
 * the end position are dimmed with translucent black, and a yellow line can mark the playing
 * position. Each setter stores a pixel position and calls updateUI, which posts a message to a
 * private HandlerThread; that thread calls postInvalidate, so onDraw runs on the UI thread with
 * the new values. init must run before anything is drawn or any redraw is requested, and onDestroy
 * stops the thread.
 */
package com.teltario.microfilm.videotrimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

public class TrimCanvas extends View {
    private Paint mAreaPaint;
    private Paint mLinePaint;
    private RectF mLeftArea;
    private RectF mRightArea;
    private int mWidth;
    private int mHeight;
    private HandlerThread mCanvasThread;
    private Handler mCanvasHandler;
    private final int UpdateCurCanvas = 1;
    private int currentPlayingPos;
    private int mStartPos;
    private int mEndPos;
    private boolean isInit = false;
    private boolean isPlayingLineVisibility = false;


    /**
     * Takes height before width; the overlay covers exactly these dimensions, not the measured
     * size of the view.
     */
    public TrimCanvas(Context context, int mHeight, int mWidth) {
        super(context);

        this.mHeight = mHeight;
        this.mWidth = mWidth;
    }

    public void init() {
        if (!isInit) {
            mAreaPaint = new Paint();
            mAreaPaint.setColor(Color.BLACK);
            // Alpha 192 of 255 lets about a quarter of the thumbnails show through the dimmed
            // areas.
            mAreaPaint.setAlpha(192);
            // current playing seekbar line
            mLinePaint = new Paint();
            mLinePaint.setStrokeWidth(5f);
            mLinePaint.setColor(Color.YELLOW);
            mLeftArea = new RectF();
            mRightArea = new RectF();
            mStartPos = 0;
            // With the whole width selected at first, both dimmed areas start out empty.
            mEndPos = mWidth;
            currentPlayingPos = mStartPos;

            isInit = true;
            // thread
            mCanvasThread = new HandlerThread("TrimCanvas");
            mCanvasThread.start();
            mCanvasHandler = new Handler(mCanvasThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case UpdateCurCanvas:
                        postInvalidate();
                        break;
                    default:
                        break;
                    }
                }
            };
            // Requests the first draw now that the handler exists.
            updateUI();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Calls the super implementation to draw elements.
        super.onDraw(canvas);
        try {

            // Draws the trimmed-out areas and the playing line onto the canvas.
            if (isInit && canvas != null) {
                if (mLeftArea != null) {
                    // Example: start 102 and end 400 in a 500x80 overlay dim x 0 to 102 and x 400
                    // to 500, each 80 high.
                    mLeftArea.set(0, 0, mStartPos, mHeight);
                    canvas.drawRect(mLeftArea, mAreaPaint);
                }
                if (mRightArea != null) {
                    mRightArea.set(mEndPos, 0, mWidth, mHeight);
                    canvas.drawRect(mRightArea, mAreaPaint);
                }
                if (isPlayingLineVisibility) {
                    canvas.drawLine(currentPlayingPos, 0f, currentPlayingPos, mHeight, mLinePaint);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setPlayingLineVisibility(boolean flag) {
        isPlayingLineVisibility = flag;
        updateUI();
    }

    public void playingLineMove(int pos) {
        currentPlayingPos = pos;
        updateUI();
    }

    public void setStartPos(int pos) {
        mStartPos = pos + 2; /* 2 = half of line paint stroke width */
        updateUI();
    }

    public void setPlayingLinePos(int pos) {
        currentPlayingPos = pos;
        updateUI();
    }

    public void setEndPos(int pos) {
        mEndPos = pos;
        updateUI();
    }

    /**
     * Returns the stored value with its 2-pixel offset, so passing it back to setStartPos moves
     * the bound 2 pixels further right.
     */
    public int getStartPos() {
        return mStartPos;
    }

    public int getEndPos() {
        return mEndPos;
    }

    /**
     * Does nothing before init or after onDestroy, while the handler is null.
     */
    private void updateUI() {
        try {
            if (mCanvasHandler != null) {
                // Removing a pending message first merges quick successive updates into one
                // redraw.
                mCanvasHandler.removeMessages(UpdateCurCanvas);
                Message msg = new Message();
                msg.what = UpdateCurCanvas;
                mCanvasHandler.sendMessage(msg);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Quitting the handler thread stops further redraw requests; once the rectangles are null,
     * onDraw skips the dimmed areas.
     */
    public void onDestroy() {
        if (mCanvasHandler != null) {
            mCanvasHandler.removeMessages(UpdateCurCanvas);
            mCanvasHandler = null;
        }
        if (mCanvasThread != null) {
            mCanvasThread.quit();
            mCanvasThread = null;
        }
        if (mAreaPaint != null) {
            mAreaPaint = null;
        }
        if (mLeftArea != null) {
            mLeftArea = null;
        }
        if (mRightArea != null) {
            mRightArea = null;
        }
        if (mLinePaint != null) {
            mLinePaint = null;
        }
    }
}
