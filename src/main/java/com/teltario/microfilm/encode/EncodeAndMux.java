package com.teltario.microfilm.encode;

import java.io.File;

/**
 * Exporter of themes and slideshows.
 */
public class EncodeAndMux {
    private static final String TAG = "EncodeAndMux";

    /**
     * Results of a save. The encoder may call them on its own thread.
     */
    public interface ISaveCallback {
        void onSaveDone(String saveUri);

        void onException();

        void onDDSSave();

        void onInterrupted();
    }

    /**
     * name is a path without extension, such as ".../MiniMovie_Kids_170102". The savers add ".mp4"
     * and write the file hidden (a dot before the file name) until it is finished. Returns name
     * itself when neither form exists, else name with the first free "_1", "_2", ... appended.
     */
    public static String getOutputPath(String name) {
        String path = name;
        int index = 1;
        while (isTaken(path)) {
            path = name + "_" + index;
            index++;
        }
        return path;
    }

    private static boolean isTaken(String path) {
        File file = new File(path + ".mp4");
        File hidden = new File(file.getParentFile(), "." + file.getName());
        return file.exists() || hidden.exists();
    }
}
