/*
 * Serves waveform data for bundled music by reading precomputed per-frame gains from an app asset
 * instead of decoding audio. The factory registers the class for the "mfim" extension. ReadFile
 * resets the frame state, picks the asset from fragments of the input file name, and fills the
 * gain array that getNumFrames and getFrameGains expose. Frame size and sample rate are fixed
 * constants.
 */
package com.teltario.microfilm.soundfile;

import android.util.Log;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.util.MusicManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class CheapMFIM extends CheapSoundFile {
    private int[] mFrameGains;
    private int[] mFrameOffsets;
    private int[] mFrameLens;
    private int mNumFrames;
    private int mMinGain, mMaxGain;
    private int mMaxFrames;
    private int mBitrateSum;

    static public CheapSoundFile.Factory getFactory() {
        return new CheapSoundFile.Factory() {
            public CheapSoundFile create() {
                return new CheapMFIM();
            }

            public String[] getSupportedExtensions() {
                return new String[]{"mfim"};
            }
        };
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    /**
     * With 1152 samples per frame at 44100 Hz each frame covers about 26 ms; 100 frames span
     * 115200 samples, roughly 2.6 seconds.
     */
    public int getSamplesPerFrame() {
        return 1152;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    @Override
    public int getSampleRate() {
        return 44100;
    }

    @Override
    public void ReadFile(String inputFile) throws FileNotFoundException,
            IOException {
        super.ReadFile(inputFile);
        // State is reset before reading, so an IOException raised before the count line is parsed
        // leaves mNumFrames at 0.
        mNumFrames = 0;
        mMaxFrames = 64;
        mFrameOffsets = new int[mMaxFrames];
        mFrameLens = new int[mMaxFrames];
        mBitrateSum = 0;
        mMinGain = 255;
        mMaxGain = 0;

        try {
            // The waveform asset holds the frame count, then one gain per line
            String filename = getDefaultMusicWaveformName(mInputFile);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(MicroFilmImpl.getContext().getAssets().open(filename)));
            try {

            String text = br.readLine();
            // The first line is the frame count and sizes the gain array; each following line
            // fills the next slot in order.
            mNumFrames = Integer.valueOf(text);
            mFrameGains = new int[mNumFrames];
            int i = 0;
            while ((text = br.readLine()) != null) {
                mFrameGains[i] = Integer.valueOf(text);
                i++;
            }

            } finally {
                br.close();
            }
            Log.v("Suceess", "Read Music Pattern Sucess");
        } catch (IOException e) {
            e.printStackTrace();
            Log.v("Failed", "Read Music Pattern Failed");
        }
    }

    /**
     * Checks fixed fragments of the input file name in order and returns the pattern name for the
     * first match, or null when none matches.
     */
    private String getDefaultMusicWaveformName(String inputFileName) {
        String filename = null;

        if(inputFileName.contains("asus_leisure")) {
            Log.v("Default waveform", MusicManager.getMusicPattern(9));
            filename = MusicManager.getMusicPattern(9);
        } else if(inputFileName.contains("asus_life")) {
            Log.v("Default waveform", MusicManager.getMusicPattern(3));
            filename = MusicManager.getMusicPattern(3);
        } else if(inputFileName.contains("asus_memory")) {
            Log.v("Default waveform", MusicManager.getMusicPattern(4));
            filename = MusicManager.getMusicPattern(4);
        } else if(inputFileName.contains("asus_kids")) {
            Log.v("Default waveform", MusicManager.getMusicPattern(2));
            filename = MusicManager.getMusicPattern(2);
        } else if(inputFileName.contains("asus_romance")) {
            filename = MusicManager.getMusicPattern(12);
        } else if(inputFileName.contains("mp3_enchanted_night")) {
            filename = MusicManager.getMusicPattern(101);
        } else if(inputFileName.contains("mp3_high_five")) {
            filename = MusicManager.getMusicPattern(102);
        } else if(inputFileName.contains("mp3_unlimited_moves")) {
            filename = MusicManager.getMusicPattern(103);
        }

        return filename;
    }
}
