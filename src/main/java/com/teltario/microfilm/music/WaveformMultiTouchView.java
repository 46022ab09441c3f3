/*
 * Turns touch events on this view into single-finger and two-finger callbacks on a
 * WaveformMultiTouchListener, reporting only x positions. One finger yields start, move and end. A
 * second finger switches to the Multi callbacks, and lifting one finger reports the x of a finger
 * still down.
 */
package com.teltario.microfilm.music;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class WaveformMultiTouchView extends View {

    public interface WaveformMultiTouchListener {
        void waveformMultiTouchStart(float x);

        void waveformMultiTouchMove(float x);

        void waveformMultiTouchEnd();

        void waveformMultiTouchStartMulti(float x0, float x1);

        void waveformMultiTouchMoveMulti(float x0, float x1);

        void waveformMultiTouchEndMulti(float x);
    }

    private WaveformMultiTouchListener mListener;

    public WaveformMultiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // setListener must be called before the view receives touches, because every handled case
        // calls the listener directly.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformMultiTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with three or more pointers fall through both checks and are ignored.
                if (event.getPointerCount() == 1) {
                    mListener.waveformMultiTouchMove(event.getX());
                } else if (event.getPointerCount() == 2) {
                    mListener.waveformMultiTouchMoveMulti(event.getX(0), event.getX(1));
                    Log.i("ACTION_MOVE",event.getX(0)+" : "+ event.getX(1));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Reports pointers 0 and 1 even when a third finger is the one landing.
                mListener.waveformMultiTouchStartMulti(event.getX(0), event.getX(1));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The index is that of the finger leaving. Index 0 leaving reports getX(1), and
                // any other index reports getX(0).
                final int index = MotionEventCompat.getActionIndex(event);
                if (index == 0) {
                    mListener.waveformMultiTouchEndMulti(event.getX(1));
                } else {
                    mListener.waveformMultiTouchEndMulti(event.getX(0));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mListener.waveformMultiTouchEnd();
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what makes the view receive the later
        // move and up events of the same gesture.
        return true;
    }

    public void setListener(WaveformMultiTouchListener listener) {
        mListener = listener;
    }

}
