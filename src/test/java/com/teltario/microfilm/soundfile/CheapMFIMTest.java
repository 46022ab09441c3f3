/*
 * Checks that CheapSoundFile.create, given the path MusicManager returns for built-in music 2,
 * yields the waveform stored in that music's pattern asset. The test reads the asset itself: a
 * frame-count line, then one gain per line. It compares the count and the gains with the sound
 * file's, and also checks the fixed 44100 Hz rate and 1152 samples per frame.
 */
package com.teltario.microfilm.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.teltario.microfilm.util.MusicManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** The built-in music: its waveform comes precomputed from the theme's pattern asset. */
@RunWith(RobolectricTestRunner.class)
public class CheapMFIMTest {

    @Test
    public void readsTheWaveformOfBuiltInMusicFromItsPatternAsset() throws Exception {
        CheapSoundFile sound = CheapSoundFile.create(MusicManager.getFilePath(2), null,
                RuntimeEnvironment.getApplication());

        // the asset holds the frame count, then one gain per line
        BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(MusicManager.getMusicPattern(2))));
        // trim() allows stray spaces or a carriage return on each line. A non-numeric line would
        // throw NumberFormatException and fail the test.
        int count = Integer.parseInt(in.readLine().trim());
        ArrayList<Integer> gains = new ArrayList<Integer>();
        // Every remaining line up to the end of the stream is taken as one gain.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            gains.add(Integer.valueOf(line.trim()));
        }
        in.close();
        // The list is unboxed into an int[] because assertArrayEquals compares the two int arrays
        // element by element.
        int[] expected = new int[gains.size()];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = gains.get(i);
        }

        // The header count is checked against getNumFrames separately from the gain lines checked
        // below, so both must agree with the sound file.
        assertEquals(count, sound.getNumFrames());
        assertArrayEquals(expected, sound.getFrameGains());
        assertEquals(44100, sound.getSampleRate());
        assertEquals(1152, sound.getSamplesPerFrame());
    }
}
