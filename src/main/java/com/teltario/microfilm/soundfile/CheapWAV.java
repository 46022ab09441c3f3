/*
 * Parses a RIFF WAVE file chunk by chunk and feeds its samples, scaled to -1..1, into the frame
 * builder of CheapPcm. ReadFile checks the RIFF and WAVE tags, reads the fmt chunk and calls
 * startFrames there, skips other chunks, and hands the data chunk to readSamples. The fmt chunk
 * must come before data, because startFrames sets the channel count that sizes the sample buffer.
 */
package com.teltario.microfilm.soundfile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a RIFF WAVE file with PCM samples: integer 8, 16, 24 or 32 bit, or 32-bit float.
 */
public class CheapWAV extends CheapPcm {
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_FLOAT = 3;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    /**
     * Registers this reader for the extension wav, which create() also picks for files without an
     * extension whose header reads RIFF and WAVE.
     */
    public static Factory getFactory() {
        return new Factory() {
            public CheapSoundFile create() {
                return new CheapWAV();
            }

            public String[] getSupportedExtensions() {
                return new String[]{"wav"};
            }
        };
    }

    @Override
    public void ReadFile(String inputFile) throws FileNotFoundException, IOException {
        super.ReadFile(inputFile);
        long fileSize = new File(inputFile).length();
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile)));
        try {
            // Tags are read as little-endian ints, so the four ASCII letters RIFF compare equal to
            // 0x46464952.
            if (readTag(in) != 0x46464952 /* RIFF */) {
                throw new IOException("not a RIFF file: " + inputFile);
            }
            // The RIFF size is ignored; progress is measured against the real file length instead.
            readInt(in);
            if (readTag(in) != 0x45564157 /* WAVE */) {
                throw new IOException("not a WAVE file: " + inputFile);
            }
            int format = -1;
            int bits = 0;
            // Loops over chunks until the data chunk; a file that ends first makes readInt throw
            // EOFException.
            while (true) {
                int tag = readTag(in);
                long size = readInt(in) & 0xFFFFFFFFL;
                if (tag == 0x20746d66 /* "fmt " */) {
                    format = readShort(in);
                    int channels = readShort(in);
                    int sampleRate = readInt(in);
                    in.skipBytes(6); // byte rate, block align
                    bits = readShort(in);
                    // An extensible header of at least 26 bytes holds the base 16 bytes, the 8
                    // skipped bytes and the first 2 bytes of the sub-format GUID.
                    if (format == FORMAT_EXTENSIBLE && size >= 26) {
                        in.skipBytes(8); // extension size, valid bits, channel mask
                        format = readShort(in); // the sub-format GUID starts with the format code
                        skip(in, size - 26);
                    } else {
                        skip(in, size - 16);
                    }
                    startFrames(sampleRate, channels);
                } else if (tag == 0x61746164 /* data */) {
                    // A data chunk before any fmt chunk leaves format at -1 and is rejected here.
                    if (format != FORMAT_PCM && format != FORMAT_FLOAT) {
                        throw new IOException("unsupported WAVE format " + format + ": " + inputFile);
                    }
                    readSamples(in, size, format, bits, fileSize);
                    break;
                } else {
                    // Chunks are padded to an even length, so an odd size skips one more byte.
                    skip(in, size + (size & 1));
                }
            }
        } finally {
            in.close();
        }
        // Runs after reading stops for any reason, so a short last frame still gets a gain.
        finishFrames();
    }

    private void readSamples(DataInputStream in, long size, int format, int bits, long fileSize)
            throws IOException {
        int bytes = bits / 8;
        if (bytes < 1 || bytes > 4 || (format == FORMAT_FLOAT && bytes != 4)) {
            throw new IOException("unsupported sample size " + bits + ": " + mInputFile);
        }
        // Holds one frame for every channel, e.g. 1024 x 2 x 2 = 4096 bytes for 16-bit stereo.
        byte[] buffer = new byte[SAMPLES_PER_FRAME * mChannels * bytes];
        long done = 0;
        while (done < size) {
            int wanted = (int) Math.min(buffer.length, size - done);
            int length = 0;
            while (length < wanted) {
                int read = in.read(buffer, length, wanted - length);
                if (read < 0) {
                    break;
                }
                length += read;
            }
            if (length < bytes) {
                break; // a cut-off file keeps what it has
            }
            for (int i = 0; i + bytes <= length; i += bytes) {
                int value = 0;
                for (int b = 0; b < bytes; b++) {
                    value |= (buffer[i + b] & 0xFF) << (8 * b);
                }
                if (format == FORMAT_FLOAT) {
                    addSample(Math.max(-1, Math.min(1, Float.intBitsToFloat(value))));
                } else if (bytes == 1) {
                    addSample((value - 128) / 128.0); // 8-bit samples are unsigned
                } else {
                    // For 16-bit, bytes 00 80 give 0x8000, which the shifts turn into -32768 and
                    // the division by 2^15 into -1.0.
                    value = value << (32 - 8 * bytes) >> (32 - 8 * bytes); // sign-extend
                    addSample(value / (double) (1L << (8 * bytes - 1)));
                }
            }
            done += length;
            // The fraction is data bytes over the whole file size, so it stays below 1; Math.max
            // avoids dividing by zero. A false reply stops reading.
            if (mProgressListener != null
                    && !mProgressListener.reportProgress((double) done / Math.max(1, fileSize))) {
                break;
            }
        }
    }

    private static int readTag(DataInputStream in) throws IOException {
        return readInt(in);
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShort(DataInputStream in) throws IOException {
        // Masked to 0..65535 so codes such as 0xFFFE compare as positive.
        return Short.reverseBytes(in.readShort()) & 0xFFFF;
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        // skipBytes may skip fewer bytes than asked, so it repeats; a zero skip means the stream
        // ended and throws. A zero or negative count skips nothing.
        while (count > 0) {
            int skipped = in.skipBytes((int) Math.min(count, Integer.MAX_VALUE));
            if (skipped <= 0) {
                throw new EOFException();
            }
            count -= skipped;
        }
    }
}
