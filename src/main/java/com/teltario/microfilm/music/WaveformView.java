package com.teltario.microfilm.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.teltario.microfilm.R;
import com.teltario.microfilm.soundfile.CheapSoundFile;
import com.teltario.microfilm.util.MusicManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Draws the loudness of a sound file as vertical bars, one per pixel column, with the selection
 * between the start and end positions, the playback position and the markers being dragged.
 * Positions are waveform pixels; a column is drawn at its pixel minus the offset.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        /** Called at the end of every draw. */
        void waveformDraw();
    }

    private static final String TAG = "WaveformView";
    // the pattern files hold one gain per frame of 1152 samples at 44100 Hz, like CheapMFIM
    private static final double PATTERN_FRAME_MSEC = 1152 * 1000.0 / 44100;

    /** Bar height in px of each pixel column; null until the zoom level is computed. */
    public int[] mHeightsAtThisZoomLevel;
    /** Start pixel of the best match found by computeSmartMatchPoint. */
    public int mComparePosition;

    private double[] mFrameHeights; // per frame, 0..1
    private int mNumFrames;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private double mPixelsPerFrame = 1;
    private int mMaxPos;
    private boolean mInitialized;
    private float mDensity = 1;

    private int mSelectionStart;
    private int mSelectionEnd;
    private int mOffset;
    private int mPlaybackPos = -1;
    private boolean mShowStartMarker;
    private boolean mShowEndMarker;

    private int mMusicID = -1;
    private Context mPatternContext;
    private WaveformListener mListener;

    private final Paint mSelectedPaint = new Paint();
    private final Paint mUnselectedPaint = new Paint();
    private final Paint mPlaybackPaint = new Paint();
    private final Paint mMarkerPaint = new Paint();

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        mSelectedPaint.setColor(getResources().getColor(R.color.waveform_selected));
        mUnselectedPaint.setColor(getResources().getColor(R.color.waveform_unselected));
        mPlaybackPaint.setColor(getResources().getColor(R.color.waveform_playback));
        mMarkerPaint.setColor(getResources().getColor(R.color.waveform_marker));
    }

    /**
     * Takes a new file at one pixel per frame. Heights and zoom level are computed again.
     */
    public void setSoundFile(CheapSoundFile soundFile) {
        mSampleRate = soundFile.getSampleRate();
        mSamplesPerFrame = soundFile.getSamplesPerFrame();
        mNumFrames = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        mFrameHeights = new double[mNumFrames];
        for (int i = 0; i < mNumFrames; i++) {
            mFrameHeights[i] = gains[i];
        }
        mPixelsPerFrame = 1;
        mMaxPos = mNumFrames;
        mHeightsAtThisZoomLevel = null;
        mPlaybackPos = -1;
        mInitialized = false;
    }

    /**
     * Smooths the gains over three frames and scales them to 0..1 between the quietest and the
     * loudest frame. The density sizes the bars and lines.
     */
    public void recomputeHeights(float density) {
        mDensity = density;
        double[] smoothed = new double[mNumFrames];
        double min = Double.MAX_VALUE;
        double max = 0;
        for (int i = 0; i < mNumFrames; i++) {
            double sum = 0;
            int count = 0;
            for (int j = Math.max(0, i - 1); j <= Math.min(mNumFrames - 1, i + 1); j++) {
                sum += mFrameHeights[j];
                count++;
            }
            smoothed[i] = sum / count;
            min = Math.min(min, smoothed[i]);
            max = Math.max(max, smoothed[i]);
        }
        double range = max - min;
        for (int i = 0; i < mNumFrames; i++) {
            mFrameHeights[i] = range > 0 ? (smoothed[i] - min) / range : 0;
        }
        mMarkerPaint.setStrokeWidth(2 * density);
        mPlaybackPaint.setStrokeWidth(density);
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public int maxPos() {
        return mMaxPos;
    }

    /**
     * Shortens the waveform to pos pixels, for a file whose frames run past the end of the track.
     */
    public void resetMaxPos(int pos) {
        mMaxPos = Math.max(0, pos);
        mNumFrames = Math.min(mNumFrames, (int) Math.ceil(mMaxPos / mPixelsPerFrame));
    }

    public int millisecsToPixels(int msecs) {
        if (mSampleRate == 0) {
            return 0;
        }
        return (int) (msecs * (double) mSampleRate * mPixelsPerFrame
                / (1000.0 * mSamplesPerFrame) + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        if (mSampleRate == 0) {
            return 0;
        }
        return (int) (pixels * 1000.0 * mSamplesPerFrame
                / (mSampleRate * mPixelsPerFrame) + 0.5);
    }

    /**
     * Zooms so that a track of durationMsec fills width pixels, and computes the bar heights of
     * the columns from the first maxPos pixels of the current zoom level. Each column takes the
     * loudest frame it covers, scaled to height dp.
     */
    public void computeIntsForThisZoomLevelAutoScale(int width, int maxPos, int height,
                                                     int durationMsec) {
        int frames = Math.min(mNumFrames, (int) Math.ceil(maxPos / mPixelsPerFrame));
        double trackFrames = durationMsec > 0
                ? durationMsec * (double) mSampleRate / (1000.0 * mSamplesPerFrame) : frames;
        if (width <= 0 || trackFrames <= 0) {
            return;
        }
        mPixelsPerFrame = width / trackFrames;
        mMaxPos = durationMsec > 0 ? millisecsToPixels(durationMsec) : width;

        float maxHeight = height * mDensity;
        mHeightsAtThisZoomLevel = new int[mMaxPos];
        for (int x = 0; x < mMaxPos; x++) {
            int first = (int) (x / mPixelsPerFrame);
            int last = Math.max(first, (int) ((x + 1) / mPixelsPerFrame) - 1);
            double value = 0;
            for (int f = first; f <= last && f < frames; f++) {
                value = Math.max(value, mFrameHeights[f]);
            }
            mHeightsAtThisZoomLevel[x] = (int) (value * maxHeight);
        }
    }

    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    /** A pixel, or -1 for no playback line. */
    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    /** Draws a line at the start and/or end of the selection while it is dragged. */
    public void setShowMarker(boolean showStart, boolean showEnd) {
        mShowStartMarker = showStart;
        mShowEndMarker = showEnd;
        invalidate();
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    /**
     * The music id tells where the pattern of a smart match is: -1 is a pattern file path, any
     * other id the theme's pattern asset in MusicManager.
     */
    public void setMusicID(int musicID, Context context) {
        mMusicID = musicID;
        mPatternContext = context;
    }

    /**
     * Finds where in the track a window of totalTime msec best follows the loudness of the music
     * pattern, and puts its start pixel in mComparePosition. Both curves are scaled to height
     * pixels and compared by their summed difference; at most one start per pixel of width is
     * tried. Without a usable pattern, the current selection start stays. A totalTime that does
     * not fit in the track falls back to cropPixels.
     */
    public void computeSmartMatchPoint(String pattern, int width, int cropPixels, int height,
                                       int totalTime) {
        mComparePosition = mSelectionStart;
        int[] heights = mHeightsAtThisZoomLevel;
        int[] gains = readPattern(pattern);
        if (heights == null || gains == null || gains.length == 0 || height <= 0) {
            return;
        }
        int window = millisecsToPixels(totalTime);
        if (window <= 0 || window > mMaxPos) {
            window = Math.min(cropPixels, mMaxPos);
        }
        if (window <= 0) {
            return;
        }

        int maxGain = 1;
        for (int gain : gains) {
            maxGain = Math.max(maxGain, gain);
        }
        int maxHeight = 1;
        for (int h : heights) {
            maxHeight = Math.max(maxHeight, h);
        }
        int[] want = new int[window];
        for (int k = 0; k < window; k++) {
            int frame = (int) (pixelsToMillisecs(k) / PATTERN_FRAME_MSEC);
            want[k] = frame < gains.length ? gains[frame] * height / maxGain : 0;
        }

        int last = mMaxPos - window;
        int step = Math.max(1, (last + 1) / Math.max(1, width));
        long best = Long.MAX_VALUE;
        for (int start = 0; start <= last; start += step) {
            long difference = 0;
            for (int k = 0; k < window; k++) {
                int have = start + k < heights.length ? heights[start + k] * height / maxHeight : 0;
                difference += Math.abs(want[k] - have);
            }
            if (difference < best) {
                best = difference;
                mComparePosition = start;
            }
        }
        Log.d(TAG, "smart match at pixel " + mComparePosition);
    }

    /** A pattern holds its frame count, then one gain per line. */
    private int[] readPattern(String pattern) {
        InputStream in = null;
        try {
            if (mMusicID == -1 || mPatternContext == null) {
                in = new FileInputStream(pattern);
            } else {
                in = mPatternContext.getAssets().open(MusicManager.getMusicPattern(mMusicID));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            int[] gains = new int[Integer.parseInt(reader.readLine().trim())];
            String line;
            int count = 0;
            while (count < gains.length && (line = reader.readLine()) != null) {
                gains[count++] = Integer.parseInt(line.trim());
            }
            return gains;
        } catch (Exception e) {
            Log.e(TAG, "cannot read music pattern " + pattern + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] heights = mHeightsAtThisZoomLevel;
        if (heights != null) {
            int viewHeight = getMeasuredHeight();
            int centre = viewHeight / 2;
            for (int x = 0; x < heights.length; x++) {
                int screenX = x - mOffset;
                if (screenX < 0 || screenX >= getMeasuredWidth()) {
                    continue;
                }
                Paint paint = (x >= mSelectionStart && x < mSelectionEnd)
                        ? mSelectedPaint : mUnselectedPaint;
                int half = Math.min(heights[x] / 2, centre);
                canvas.drawLine(screenX, centre - half, screenX, centre + 1 + half, paint);
            }
            if (mPlaybackPos >= 0) {
                canvas.drawLine(mPlaybackPos - mOffset, 0, mPlaybackPos - mOffset, viewHeight,
                        mPlaybackPaint);
            }
            if (mShowStartMarker) {
                canvas.drawLine(mSelectionStart - mOffset, 0, mSelectionStart - mOffset, viewHeight,
                        mMarkerPaint);
            }
            if (mShowEndMarker) {
                canvas.drawLine(mSelectionEnd - mOffset, 0, mSelectionEnd - mOffset, viewHeight,
                        mMarkerPaint);
            }
        }
        if (mListener != null) {
            mListener.waveformDraw();
        }
    }
}
