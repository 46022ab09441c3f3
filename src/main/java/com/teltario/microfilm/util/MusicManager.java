/*
 * Stores music settings for each id in a long-keyed pool. Each setting holds a track path, a
 * pattern path, start and end times, and user-chosen and slideshow flags. Entries are created with
 * putMusicElement, read through getters that fall back to null, 0 or false, and changed in place
 * through setters that need the entry to exist already. Separately, static tables map a fixed set
 * of theme ids to a bundled track file, a pattern file, a display title and a default duration.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.util.Log;
import android.util.LongSparseArray;

/**
 * Describe Music Source which reference to Scene
 *
 */
public class MusicManager {
    private final String TAG = "MusicManager";
    private Activity mActivity;

    /**
     * A mutable record. The setters change its fields in place, so anyone holding the object sees
     * those changes. Because it is a non-static inner class, each instance keeps a reference to
     * its MusicManager.
     */
    public class MusicElement{
        public String mMusicPath;
        public String mMusicPattern;
        /**
         * Start and end default to 0, the same value the getters report for an unknown id.
         */
        public int mMusicStartTime = 0;
        public int mMusicEndTime = 0;
        public boolean mIsUserSelectMusic = false;
        public boolean mIsSlideshowMusic = false;

        public MusicElement(String musicPath, String musicPatternPath, int musicStartTime, int musicEndTime, boolean isUserSelectMusic, boolean isSlideshowMusic) {
            mMusicPath = musicPath;
            mMusicPattern = musicPatternPath;
            mMusicStartTime = musicStartTime;
            mMusicEndTime = musicEndTime;
            mIsUserSelectMusic = isUserSelectMusic;
            mIsSlideshowMusic = isSlideshowMusic;
        }
    }

    /**
     * Keyed by an id the caller chooses. It is public, so callers can also change it directly
     * without the logging in putMusicElement.
     */
    public LongSparseArray<MusicElement> mMusicPool = new LongSparseArray<MusicElement>();
    public MusicManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Always builds a new element, so an existing entry under the same id is replaced whole, not
     * merged.
     */
    public void putMusicElement (long id, String musicPath, String musicPatternPath, int musicStartTime, int musicEndTime, boolean isUserSelectMusic, boolean isSlideshowMusic) {
        Log.d(TAG, "(debug) putMusicElement() called with: " + "id = [" + id + "], path = [" + musicPath + "]" + ", pattern = [" + musicPatternPath + "]" + ", startTime = [" + musicStartTime + "]" + ", endTime = [" + musicEndTime + "]" + ", isUserSelectMusic = [" + isUserSelectMusic + "], isSlideshowMusic = [" + isSlideshowMusic + "]");
        mMusicPool.put(id, new MusicElement(musicPath, musicPatternPath, musicStartTime, musicEndTime, isUserSelectMusic, isSlideshowMusic));
    }

    /**
     * Returns the live stored element, not a copy, or null when the id is absent.
     */
    public MusicElement getMusicElement (long id){
        return mMusicPool.get(id) == null ? null : mMusicPool.get(id);
    }

    /**
     * The getters return null, 0 or false for an unknown id, so a missing entry looks the same as
     * one that holds those values.
     */
    public String getMusicPath (long id) {
        return mMusicPool.get(id) == null ? null : mMusicPool.get(id).mMusicPath;
    }

    public String getMusicPattern (long id) {
        return mMusicPool.get(id) == null ? null : mMusicPool.get(id).mMusicPattern;
    }

    public int getMusicStartTime (long id) {
        return mMusicPool.get(id) == null ? 0 : mMusicPool.get(id).mMusicStartTime;
    }

    public int getMusicEndTime (long id) {
        return mMusicPool.get(id) == null ? 0 : mMusicPool.get(id).mMusicEndTime;
    }

    public boolean IsUserSelectMusic (long id) {
        return mMusicPool.get(id) == null ? false : mMusicPool.get(id).mIsUserSelectMusic;
    }

    public boolean IsSlideshowMusic (long id) {
        return mMusicPool.get(id) == null ? false : mMusicPool.get(id).mIsSlideshowMusic;
    }

    /**
     * The setters need an element to exist under id already (create it with putMusicElement
     * first), because the lookup result is dereferenced straight away.
     */
    public void setMusicPath (long id, String musicPath){
        mMusicPool.get(id).mMusicPath = musicPath;
    }

    public void setMusicPattern (long id, String musicPattern) {
        mMusicPool.get(id).mMusicPattern = musicPattern;
    }

    public void setMusicStartTime (long id , int time) {
        mMusicPool.get(id).mMusicStartTime = time;
    }

    public void setMusicEndTime (long id , int time) {
        mMusicPool.get(id).mMusicEndTime = time;
    }

    public void setIsUserSelectMusic(long id , boolean isUser) {
        mMusicPool.get(id).mIsUserSelectMusic = isUser;
    }

    /**
     * Empties the pool. Elements handed out earlier still exist, but they can no longer be found
     * by id.
     */
    public void destroy () {
        mMusicPool.clear();
    }

    /**
     * All four static tables cover the same ids (2, 3, 4, 9, 12, 101, 102, 103) and must be
     * changed together. Any other id gives null here.
     */
    public static String getFilePath(int id) {
        String filePath;
        switch (id) {
            case 2:
                filePath = "themes/Kids/asus_kids.mfim";
                break;
            case 3:
                filePath = "themes/Life/asus_life.mfim";
                break;
            case 4:
                filePath = "themes/Memory/asus_memory.mfim";
                break;
            case 9:
                filePath = "themes/Leisure/asus_leisure.mfim";
                break;
            case 12:
                filePath = "themes/Romance/asus_romance.mfim";
                break;
            case 101:
                filePath = "VIde0-ShOW/nights/mp3_enchanted_night.mfim";
                break;
            case 102:
                filePath = "VIde0-ShOW/young-party/mp3_high_five.mfim";
                break;
            case 103:
                filePath = "VIde0-ShOW/sports/mp3_unlimited_moves.mfim";
                break;
            default:
                filePath = null;
                break;
        }
        return filePath;
    }

    /**
     * The instance method getMusicPattern(long) reads the pool, while this static one takes an int
     * theme id and reads the table. The argument type decides which one runs, so an int value
     * calls this one.
     */
    public static String getMusicPattern(int id) {
        String filePath;
        switch (id) {
            case 2:
                filePath = "themes/Kids/music_pattern_kids.txt";
                break;
            case 3:
                filePath = "themes/Life/music_pattern_life.txt";
                break;
            case 4:
                filePath = "themes/Memory/music_pattern_memory.txt";
                break;
            case 9:
                filePath = "themes/Leisure/music_pattern_leisure.txt";
                break;
            case 12:
                filePath = "themes/Romance/music_pattern_romance.txt";
                break;
            case 101:
                filePath = "VIde0-ShOW/nights/music_pattern.txt";
                break;
            case 102:
                filePath = "VIde0-ShOW/young-party/music_pattern.txt";
                break;
            case 103:
                filePath = "VIde0-ShOW/sports/music_pattern.txt";
                break;
            default:
                filePath = null;
                break;
        }

        return filePath;
    }

    /**
     * Returns the display title for a theme id, or null for any id outside the table.
     */
    public static String getDefaultMusicTitle(int id) {
        String filePath;

        switch (id) {
            case 2:
                filePath = "Happy (Kids)";
                break;
            case 3:
                filePath = "Lyric (Life)";
                break;
            case 4:
                filePath = "Graceful (Memory)";
                break;
            case 9:
                filePath = "Jazz (Leisure)";
                break;
            case 12:
                filePath = "Romance";
                break;
            case 101:
                filePath = "Enchanted Night";
                break;
            case 102:
                filePath = "High Five";
                break;
            case 103:
                filePath = "Unlimited Moves";
                break;
            default:
                filePath = null;
                break;
        }

        return filePath;
    }

    /**
     * Returns the default duration for a theme, e.g. id 12 → 65000; unknown ids return 0.
     */
    public static int getDefaultMusicDuration(int id) {
        int time;

        switch (id) {
            case 2:
                time = 38100;
                break;
            case 3:
                time = 34900;
                break;
            case 4:
                time = 46200;
                break;
            case 9:
                time = 39200;
                break;
            case 12:
                time = 65000;
                break;
            case 101:
                time = 75000;
                break;
            case 102:
                time = 76000;
                break;
            case 103:
                time = 88000;
                break;
            default:
                time = 0;
                break;
        }
        return time;
    }
}
