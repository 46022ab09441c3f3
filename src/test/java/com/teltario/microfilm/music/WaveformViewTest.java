/*
 * Tests WaveformView's mapping between milliseconds and pixels, its drawn heights and its smart
 * match against a theme's loudness pattern. load() writes a WAV from per-second levels, parses it
 * with CheapSoundFile, gives it to a new view and recomputes heights; each test then lays the
 * track out over a width with computeIntsForThisZoomLevelAutoScale before reading positions.
 */
package com.teltario.microfilm.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.teltario.microfilm.soundfile.CheapSoundFile;
import com.teltario.microfilm.soundfile.WavFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The waveform's pixel scale and the smart match that the music editor's markers rest on. */
@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both tests write music.wav, which works because each test gets its own temporary folder.
     */
    private WaveformView load(double... levels) throws Exception {
        File wav = WavFiles.write(tmp.newFile("music.wav"), 8000, levels);
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication(), null);
        view.setSoundFile(CheapSoundFile.create(wav.getPath(), null, RuntimeEnvironment.getApplication()));
        view.recomputeHeights(1);
        return view;
    }

    @Test
    public void fitsTheWholeTrackInTheWidthAndDrawsItsLoudness() throws Exception {
        // 20 s: 10 s quiet, 10 s loud
        double[] levels = new double[20];
        for (int i = 0; i < 20; i++) {
            levels[i] = i < 10 ? 0.1 : 0.9;
        }
        WaveformView view = load(levels);

        // Lays 20000 ms over 400 px, 50 ms per pixel: 10000 ms falls on pixel 200 and pixel 150 is
        // 7500 ms.
        view.computeIntsForThisZoomLevelAutoScale(400, view.maxPos(), 100, 20000);

        assertEquals(400, view.maxPos());
        assertEquals(400, view.millisecsToPixels(20000));
        assertEquals(200, view.millisecsToPixels(10000));
        assertEquals(7500, view.pixelsToMillisecs(150));
        // Pixel 300 is 15 s, in the loud half, and gets the full 100; pixel 100 is 5 s, in the
        // quiet half, and gets 0.
        assertEquals(100, view.mHeightsAtThisZoomLevel[300]);
        assertEquals(0, view.mHeightsAtThisZoomLevel[100]);
        assertTrue(view.isInitialized());
    }

    @Test
    public void smartMatchFindsThePartThatFollowsThePattern() throws Exception {
        // 30 s of quiet music with a loud stretch from 12 s to 16 s
        double[] levels = new double[30];
        for (int i = 0; i < 30; i++) {
            levels[i] = i >= 12 && i < 16 ? 0.9 : 0.1;
        }
        WaveformView view = load(levels);
        // 300 px over 30000 ms, 100 ms per pixel.
        view.computeIntsForThisZoomLevelAutoScale(300, view.maxPos(), 100, 30000);
        // the theme's pattern: frames of 1152 samples at 44100 Hz, loud for 4 s, then quiet
        File pattern = tmp.newFile("music_pattern.txt");
        // Ten seconds of frames; integer division gives 441000 / 1152 = 382.
        int frames = (int) (10 * 44100 / 1152);
        FileWriter out = new FileWriter(pattern);
        // The file starts with the frame count, then one level per line.
        out.write(frames + "\n");
        for (int i = 0; i < frames; i++) {
            // Frame i starts at i * 1152 / 44100 s, so the first 154 frames (up to 3.997 s) write
            // 200 and the rest 20.
            out.write((i * 1152 / 44100.0 < 4 ? 200 : 20) + "\n");
        }
        out.close();
        // Music id -1, as the editor is given for a user-picked track.
        view.setMusicID(-1, RuntimeEnvironment.getApplication());

        view.computeSmartMatchPoint(pattern.getPath(), 300, 100, 100, 10000);

        // The loud stretch begins at 12 s, so the match point must land within 100 ms, one pixel,
        // of 12000.
        assertEquals(12000, view.pixelsToMillisecs(view.mComparePosition), 100);
    }
}
