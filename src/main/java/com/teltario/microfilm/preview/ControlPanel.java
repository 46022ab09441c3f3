package com.teltario.microfilm.preview;

import android.content.Context;
import android.widget.RelativeLayout;

import com.teltario.microfilm.encode.EncodeAndMux;
import com.teltario.microfilm.script.Script;

/**
 * The preview's play controls as the editors see them: seek bar, play/pause button and the time
 * labels. Times are in milliseconds of the script.
 */
public abstract class ControlPanel {
    protected Context mContext;

    public ControlPanel(Context context) {
        mContext = context;
    }

    public abstract void resetControlView(RelativeLayout control_panel);

    public abstract void setSeekBarEnable(boolean enable);

    public abstract void ControlPause(boolean changeIcon);

    public abstract void ControlResume(boolean changeIcon);

    public abstract void setScript(Script script);

    /**
     * Shows the frame at the given time; a negative time redraws the paused frame.
     */
    public abstract void drawScreenByTime(int time);

    public abstract void RePlayTheme();

    public abstract void destroy();

    public abstract void setSeekbarMax(int mSec);

    public abstract void finishPlay();

    public abstract boolean isPlayFin();

    public abstract boolean isPause();

    public abstract void setDDSSave(EncodeAndMux.ISaveCallback callback);

    public abstract boolean checkStartTrack();

    public abstract int getTotalProgress();

    public abstract int getProgressTime();

    public abstract int getPauseTime();

    public abstract void resetMediaPlayerVolume();
}
