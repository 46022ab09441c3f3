package com.teltario.microfilm.encode.Resample;

import java.util.Arrays;

/**
 * Sample-rate conversion of interleaved 16-bit PCM by band-limited interpolation: each output
 * sample is the input weighted by a sinc, cut off at the lower of the two Nyquist frequencies and
 * shaped by a Kaiser window (I0Bessel).
 */
public class Resampler {
    /**
     * Half-width of the filter, in zero crossings of the sinc.
     */
    private static final int ZERO_CROSSINGS = 10;
    /**
     * Filter table entries per zero crossing; values between them are interpolated.
     */
    private static final int TABLE_STEPS = 256;
    /**
     * Kaiser window shape: about 80 dB stop-band attenuation.
     */
    private static final double BETA = 8.0;
    private static final float[] FILTER = new float[ZERO_CROSSINGS * TABLE_STEPS + 2];

    static {
        double i0Beta = I0Bessel.value(BETA);
        for (int i = 0; i < FILTER.length; i++) {
            double t = (double) i / TABLE_STEPS;
            if (t >= ZERO_CROSSINGS) {
                FILTER[i] = 0f;
                continue;
            }
            double sinc = t == 0 ? 1.0 : Math.sin(Math.PI * t) / (Math.PI * t);
            double r = t / ZERO_CROSSINGS;
            double window = I0Bessel.value(BETA * Math.sqrt(1.0 - r * r)) / i0Beta;
            FILTER[i] = (float) (sinc * window);
        }
    }

    /**
     * Returns input, of channels interleaved channels at inRate, converted to outRate. The same
     * array comes back when the rates are equal.
     */
    public static short[] resample(short[] input, int channels, int inRate, int outRate) {
        if (inRate == outRate || input.length == 0) {
            return input;
        }
        int inFrames = input.length / channels;
        int outFrames = (int) ((long) inFrames * outRate / inRate);
        short[] output = new short[outFrames * channels];
        double step = (double) inRate / outRate;
        // Downsampling lowers the cut-off to the new Nyquist frequency and widens the filter.
        double scale = Math.min(1.0, (double) outRate / inRate);
        double halfWidth = ZERO_CROSSINGS / scale;
        double[] sums = new double[channels];
        for (int i = 0; i < outFrames; i++) {
            double x = i * step;
            int first = Math.max(0, (int) Math.ceil(x - halfWidth));
            int last = Math.min(inFrames - 1, (int) Math.floor(x + halfWidth));
            Arrays.fill(sums, 0.0);
            for (int k = first; k <= last; k++) {
                double weight = filter((x - k) * scale);
                int base = k * channels;
                for (int c = 0; c < channels; c++) {
                    sums[c] += input[base + c] * weight;
                }
            }
            for (int c = 0; c < channels; c++) {
                long value = Math.round(sums[c] * scale);
                output[i * channels + c] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
            }
        }
        return output;
    }

    private static double filter(double t) {
        double position = Math.abs(t) * TABLE_STEPS;
        int index = (int) position;
        if (index >= ZERO_CROSSINGS * TABLE_STEPS) {
            return 0.0;
        }
        double fraction = position - index;
        return FILTER[index] + (FILTER[index + 1] - FILTER[index]) * fraction;
    }
}
