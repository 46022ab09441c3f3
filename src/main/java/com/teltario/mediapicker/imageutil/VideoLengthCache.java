package com.teltario.mediapicker.imageutil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Video lengths in milliseconds by path, shared by every grid cell of the picker until it
 * closes.
 */
public class VideoLengthCache {
    private static ConcurrentHashMap<String, String> sLengths = new ConcurrentHashMap<String, String>();

    public String get(String path) {
        return path == null ? null : sLengths.get(path);
    }

    public void put(String path, String length) {
        if (path != null && length != null) {
            sLengths.put(path, length);
        }
    }

    public static void release() {
        sLengths.clear();
    }
}
