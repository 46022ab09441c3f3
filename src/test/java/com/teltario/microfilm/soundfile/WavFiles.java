package com.teltario.microfilm.soundfile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the short 16-bit mono WAVE files the music tests read. */
public final class WavFiles {
    private WavFiles() {
    }

    /**
     * A 440 Hz tone at sampleRate, one second per entry of levels, each second at that level of
     * full scale (0 is silence).
     */
    public static File write(File file, int sampleRate, double... levels) throws IOException {
        int samples = sampleRate * levels.length;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1)); // PCM
            out.writeShort(Short.reverseBytes((short) 1)); // mono
            out.writeInt(Integer.reverseBytes(sampleRate));
            out.writeInt(Integer.reverseBytes(sampleRate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                double value = levels[i / sampleRate] * Math.sin(2 * Math.PI * 440 * i / sampleRate);
                out.writeShort(Short.reverseBytes((short) Math.round(value * 32767)));
            }
        } finally {
            out.close();
        }
        return file;
    }
}
