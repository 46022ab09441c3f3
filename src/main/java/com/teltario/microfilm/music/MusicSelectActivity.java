package com.teltario.microfilm.music;

import android.app.Activity;

import com.teltario.microfilm.util.TimeFormat;

import java.util.ArrayList;

/**
 * The older music picker, of which MusicAdapter reads the list, the time and file-name
 * formats, and the activity as its context. Nothing starts it.
 */
public class MusicSelectActivity extends Activity {
    public ArrayList<Model> mList = new ArrayList<Model>();

    public static String timeFormat(int msec) {
        return TimeFormat.msecToTimeFormat(msec);
    }

    public static String getFilenameFromPath(String path) {
        return MusicSelectViewPagerActivity.getFilenameFromPath(path);
    }
}
