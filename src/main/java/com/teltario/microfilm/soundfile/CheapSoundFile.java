package com.teltario.microfilm.soundfile;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * A sound file reduced to what the waveform editor draws: a run of frames of getSamplesPerFrame()
 * samples at getSampleRate(), each with one gain. create() picks the reader by file extension.
 */
public abstract class CheapSoundFile {
    private static final String TAG = "CheapSoundFile";

    public interface ProgressListener {
        /**
         * Called while a file is read, with a fraction from 0 to 1. Returning false stops reading;
         * the frames read so far are kept.
         */
        boolean reportProgress(double fractionComplete);
    }

    public interface Factory {
        CheapSoundFile create();

        String[] getSupportedExtensions();
    }

    // .mfim is the built-in music: its gains come precomputed from the theme's pattern asset.
    private static final Factory[] sSubclassFactories = new Factory[]{
            CheapMFIM.getFactory(),
            CheapWAV.getFactory(),
            CheapCodec.getFactory(),
    };

    private static HashMap<String, Factory> sExtensionMap;

    protected ProgressListener mProgressListener = null;
    protected String mInputFile = null;
    protected Context mContext = null;

    /**
     * Reads fileName with the reader for its extension. Music from the content center is stored
     * without one: a WAVE file is known by its header, anything else goes to the decoder. Returns
     * null when no reader takes the extension; a missing or unreadable file throws.
     */
    public static CheapSoundFile create(String fileName, ProgressListener progressListener,
                                        Context context) throws FileNotFoundException, IOException {
        String extension = getExtension(fileName);
        if (extension.isEmpty()) {
            extension = isWave(fileName) ? "wav" : "mp3";
        }
        Factory factory = getExtensionMap().get(extension);
        if (factory == null) {
            Log.d(TAG, "no reader for " + fileName);
            return null;
        }
        CheapSoundFile soundFile = factory.create();
        soundFile.mContext = context;
        soundFile.setProgressListener(progressListener);
        soundFile.ReadFile(fileName);
        return soundFile;
    }

    private static synchronized HashMap<String, Factory> getExtensionMap() {
        if (sExtensionMap == null) {
            sExtensionMap = new HashMap<String, Factory>();
            for (Factory factory : sSubclassFactories) {
                for (String extension : factory.getSupportedExtensions()) {
                    sExtensionMap.put(extension, factory);
                }
            }
        }
        return sExtensionMap;
    }

    private static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean isWave(String fileName) throws IOException {
        byte[] header = new byte[12];
        DataInputStream in = new DataInputStream(new FileInputStream(fileName));
        try {
            in.readFully(header);
        } catch (EOFException e) {
            return false;
        } finally {
            in.close();
        }
        return new String(header, 0, 4, "US-ASCII").equals("RIFF")
                && new String(header, 8, 4, "US-ASCII").equals("WAVE");
    }

    public void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * Remembers the name; the readers open and parse it.
     */
    public void ReadFile(String inputFile) throws FileNotFoundException, IOException {
        mInputFile = inputFile;
    }

    public abstract int getNumFrames();

    public abstract int getSamplesPerFrame();

    public abstract int[] getFrameGains();

    public abstract int getSampleRate();
}
