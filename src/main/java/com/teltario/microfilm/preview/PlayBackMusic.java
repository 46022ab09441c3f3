package com.teltario.microfilm.preview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.MusicManager;

import java.io.File;
import java.io.IOException;

/**
 * The preview's background music. It plays one clip of a track, from the music element's start
 * time to its end time (the whole track when the end is not after the start), and maps movie
 * times onto that clip. Volumes are percent, 0 to 100; fades step them on the main looper.
 */
public class PlayBackMusic {
    private static final String TAG = "PlayBackMusic";
    private static final int FADE_STEP_MS = 100;

    private MediaPlayer mPlayer;
    private int mStartTime;
    private int mEndTime;
    private int mCurrentVolume = 100;
    private boolean mIsFadeIn;
    private boolean mIsFadeOut;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mFadeRunnable;
    private final Runnable mClipEndRunnable = new Runnable() {
        @Override
        public void run() {
            checkClipEnd();
        }
    };

    /**
     * Opens the music of the script's theme: the path, start and end stored in the activity's
     * MusicManager, or the built-in track of musicId when no path is stored. A path that is not a
     * file is read from the assets (the built-in ".mfim" tracks). The player is prepared at the
     * clip start and not started. The third argument is unused; its only caller passes null.
     */
    public void prepareMusic(Context context, int musicId, Object unused, Script script, PreviewContext activity) {
        destroy();

        String path = null;
        int startTime = 0;
        int endTime = -1;
        long themeId = script.getThemeId();
        MusicManager musicManager = activity.mMusicManager;
        if (musicManager != null && musicManager.getMusicElement(themeId) != null) {
            path = musicManager.getMusicPath(themeId);
            startTime = musicManager.getMusicStartTime(themeId);
            endTime = musicManager.getMusicEndTime(themeId);
        }
        if (path == null) {
            path = MusicManager.getFilePath(musicId);
        }
        if (path == null) {
            Log.w(TAG, "prepareMusic: no music for theme " + themeId + ", music id " + musicId);
            return;
        }

        MediaPlayer player = new MediaPlayer();
        try {
            if (new File(path).exists()) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor fd = context.getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "prepareMusic: cannot open " + path, e);
            player.release();
            return;
        }

        int duration = player.getDuration();
        mStartTime = (startTime > 0 && startTime < duration) ? startTime : 0;
        mEndTime = (endTime > mStartTime && endTime < duration) ? endTime : duration;
        // The clip repeats: at the clip end (checked while playing) or when the track itself ends, it
        // starts again from the clip start.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion: restart at " + mStartTime);
                mp.seekTo(mStartTime);
                mp.start();
                checkClipEnd();
            }
        });
        mPlayer = player;
        mPlayer.seekTo(mStartTime);
        applyVolume(mCurrentVolume);
        Log.d(TAG, "prepareMusic: " + path + " clip " + mStartTime + " - " + mEndTime);
    }

    public void start() {
        if (mPlayer != null) {
            mPlayer.start();
            checkClipEnd();
        }
    }

    private void checkClipEnd() {
        mHandler.removeCallbacks(mClipEndRunnable);
        if (mPlayer == null || !mPlayer.isPlaying() || mEndTime >= mPlayer.getDuration()) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        if (position >= mEndTime) {
            mPlayer.seekTo(mStartTime);
            position = mStartTime;
        }
        mHandler.postDelayed(mClipEndRunnable, Math.min(mEndTime - position, FADE_STEP_MS));
    }

    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * msec is a movie time. The clip repeats over the movie, so 5000 ms into a 4000 ms clip that
     * starts at 2000 ms of the track plays the track at 3000 ms.
     */
    public void seekTo(int msec) {
        int scope = getduration();
        if (mPlayer == null || scope <= 0) {
            return;
        }
        mPlayer.seekTo(mStartTime + Math.max(msec, 0) % scope);
    }

    /**
     * Moves to msec within the clip, as at the start of a new pass of it, without changing
     * whether it plays.
     */
    public void resetMusic(int msec) {
        if (mPlayer != null) {
            mPlayer.seekTo(mStartTime + Math.max(msec, 0));
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Length of the clip in ms, 0 without music.
     */
    public int getduration() {
        return mPlayer == null ? 0 : mEndTime - mStartTime;
    }

    public boolean CheckPlayer() {
        return mPlayer != null;
    }

    public void destroy() {
        resetTimer();
        mHandler.removeCallbacks(mClipEndRunnable);
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "destroy: " + e);
            }
            mPlayer.release();
            mPlayer = null;
        }
        mIsFadeIn = false;
        mIsFadeOut = false;
    }

    /**
     * Stops a running fade; the volume stays where the fade left it.
     */
    public void resetTimer() {
        if (mFadeRunnable != null) {
            mHandler.removeCallbacks(mFadeRunnable);
            mFadeRunnable = null;
        }
    }

    /**
     * volume is a fraction, 0 to 1.
     */
    public void setMusicVolume(float volume) {
        applyVolume(Math.round(volume * 100));
    }

    /**
     * Starts at initialVolume percent and rises to 100 at 100 percent per fadeTime ms, so a fade
     * that begins half way (initialVolume 50) ends after fadeTime / 2.
     */
    public void fadeIn(int fadeTime, int initialVolume) {
        startFade(fadeTime, initialVolume, 100);
    }

    /**
     * Starts at initialVolume percent (full volume when it is 0 or less, as MusicEditActivity's
     * fade out does) and falls to 0 at 100 percent per fadeTime ms.
     */
    public void fadeOut(int fadeTime, int initialVolume) {
        startFade(fadeTime, initialVolume > 0 ? initialVolume : 100, 0);
    }

    public void setFadeIn(boolean fadeIn) {
        mIsFadeIn = fadeIn;
    }

    public void setFadeOut(boolean fadeOut) {
        mIsFadeOut = fadeOut;
    }

    public boolean CheckFadeIn() {
        return mIsFadeIn;
    }

    public boolean CheckFadeOut() {
        return mIsFadeOut;
    }

    public int getCurrentVolume() {
        return mCurrentVolume;
    }

    private void startFade(int fadeTime, int initialVolume, final int targetVolume) {
        resetTimer();
        applyVolume(initialVolume);
        if (fadeTime <= 0) {
            applyVolume(targetVolume);
            return;
        }
        final float step = 100f * FADE_STEP_MS / fadeTime * (targetVolume > mCurrentVolume ? 1 : -1);
        mFadeRunnable = new Runnable() {
            private float mVolume = mCurrentVolume;

            @Override
            public void run() {
                mVolume += step;
                boolean done = step > 0 ? mVolume >= targetVolume : mVolume <= targetVolume;
                applyVolume(done ? targetVolume : Math.round(mVolume));
                if (done) {
                    mFadeRunnable = null;
                } else {
                    mHandler.postDelayed(this, FADE_STEP_MS);
                }
            }
        };
        mHandler.postDelayed(mFadeRunnable, FADE_STEP_MS);
    }

    private void applyVolume(int volume) {
        mCurrentVolume = Math.max(0, Math.min(100, volume));
        if (mPlayer != null) {
            mPlayer.setVolume(mCurrentVolume / 100f, mCurrentVolume / 100f);
        }
    }
}
