/*
 * Runs CheapSoundFile.create on WAVE files that WavFiles writes into a temporary folder. The frame
 * gains must follow each second's loudness. A file without an extension must still be read from
 * its WAVE header. A missing file must throw FileNotFoundException. A progress listener that
 * returns false must cut reading short. gainAt maps a time in milliseconds to the gain of the
 * frame covering it.
 */
package com.teltario.microfilm.soundfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/** The sound files the music editor draws: frame gains read from a user's music. */
@RunWith(RobolectricTestRunner.class)
public class CheapSoundFileTest {
    /**
     * TemporaryFolder gives each test a fresh folder and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static int gainAt(CheapSoundFile sound, int msec) {
        // The frame index is msec × rate / 1000 / samplesPerFrame, and the long cast keeps msec ×
        // rate from overflowing an int. For example, at 8000 Hz, 1500 ms is sample 12000; with
        // 1024 samples per frame, integer division gives frame 11.
        return sound.getFrameGains()[(int) ((long) msec * sound.getSampleRate() / 1000 / sound.getSamplesPerFrame())];
    }

    @Test
    public void readsAWavIntoFrameGainsThatFollowItsLoudness() throws Exception {
        // one second each: quiet, loud, silent
        File wav = WavFiles.write(tmp.newFile("song.wav"), 8000, 0.1, 0.8, 0);

        CheapSoundFile sound = CheapSoundFile.create(wav.getPath(), null, context);

        assertEquals(8000, sound.getSampleRate());
        // Three seconds at 8000 Hz is 24000 samples. A last, partial frame still counts, hence the
        // ceiling.
        assertEquals((int) Math.ceil(3 * 8000.0 / sound.getSamplesPerFrame()), sound.getNumFrames());
        // a tone's RMS level on the 0..255 scale
        assertEquals(0.1 / Math.sqrt(2) * 255, gainAt(sound, 500), 1);
        // A sine of amplitude a has an RMS of a/√2, so 0.1 gives about 18.0 and 0.8 about 144.2,
        // each checked within 1. The times 500 and 1500 ms fall mid-second, away from the level
        // changes.
        assertEquals(0.8 / Math.sqrt(2) * 255, gainAt(sound, 1500), 1);
        // The silent third second must give a gain of exactly zero.
        assertEquals(0, gainAt(sound, 2500));
    }

    @Test
    public void picksTheReaderByTheNameAndThrowsForAMissingFile() throws Exception {
        // An empty file named .txt gets no reader, and create returns null rather than throwing.
        assertNull(CheapSoundFile.create(tmp.newFile("notes.txt").getPath(), null, context));

        try {
            // This file is never created, so fail runs only if create returns without throwing.
            CheapSoundFile.create(new File(tmp.getRoot(), "gone.wav").getPath(), null, context);
            fail("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }

        // music from the content center has no extension: a WAVE file is known by its header
        File stored = WavFiles.write(tmp.newFile("0123abcd"), 8000, 0.5);
        // The file has no extension, so its reader has to be chosen from its content.
        assertEquals(8000, CheapSoundFile.create(stored.getPath(), null, context).getSampleRate());
    }

    @Test
    public void stopsReadingWhenTheListenerSaysSo() throws Exception {
        // Four seconds of tone give more than three frames, so the count of 3 below can only come
        // from stopping early.
        File wav = WavFiles.write(tmp.newFile("long.wav"), 8000, 0.5, 0.5, 0.5, 0.5);
        final int[] calls = {0};

        CheapSoundFile sound = CheapSoundFile.create(wav.getPath(), new CheapSoundFile.ProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {
                assertTrue(fractionComplete >= 0 && fractionComplete <= 1);
                // The listener returns true on the first two calls and false on the third. The
                // assertion below expects reading to end with 3 frames.
                return ++calls[0] < 3;
            }
        }, context);

        assertEquals(3, sound.getNumFrames());
    }
}
