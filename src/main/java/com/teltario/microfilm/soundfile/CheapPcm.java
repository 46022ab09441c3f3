package com.teltario.microfilm.soundfile;

/**
 * Base of the readers that see the decoded samples. Samples are fed in file order, interleaved
 * by channel and scaled to -1..1; every SAMPLES_PER_FRAME samples per channel make one frame,
 * whose gain is the frame's RMS level on a 0..255 scale.
 */
abstract class CheapPcm extends CheapSoundFile {
    static final int SAMPLES_PER_FRAME = 1024;

    protected int mSampleRate;
    protected int mChannels;
    private int[] mFrameGains = new int[64];
    private int mNumFrames;
    private double mFrameSquares;
    private int mFrameValues;

    /**
     * Clears the frames and sets the format of the samples that follow.
     */
    protected void startFrames(int sampleRate, int channels) {
        mSampleRate = sampleRate;
        mChannels = Math.max(1, channels);
        mNumFrames = 0;
        mFrameSquares = 0;
        mFrameValues = 0;
    }

    protected void addSample(double value) {
        mFrameSquares += value * value;
        mFrameValues++;
        if (mFrameValues == SAMPLES_PER_FRAME * mChannels) {
            endFrame();
        }
    }

    /**
     * Closes a last, partly filled frame.
     */
    protected void finishFrames() {
        if (mFrameValues > 0) {
            endFrame();
        }
    }

    private void endFrame() {
        int gain = (int) Math.round(Math.sqrt(mFrameSquares / mFrameValues) * 255);
        if (mNumFrames == mFrameGains.length) {
            int[] grown = new int[mFrameGains.length * 2];
            System.arraycopy(mFrameGains, 0, grown, 0, mNumFrames);
            mFrameGains = grown;
        }
        mFrameGains[mNumFrames++] = Math.min(255, gain);
        mFrameSquares = 0;
        mFrameValues = 0;
    }

    @Override
    public int getNumFrames() {
        return mNumFrames;
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public int[] getFrameGains() {
        return mFrameGains;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }
}
