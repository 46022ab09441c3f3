package com.teltario.microfilm.encode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.util.MusicManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The sound track of a saved movie: the theme's music, as the preview plays it, encoded as AAC
 * into the muxer of the movie.
 *
 * The music is the clip from the music element's start to its end time (the whole track when
 * there is no end). Music the user picked, and slideshow music, repeats over the movie and fades in
 * and out over FADE_MS at each pass; the last, partial pass fades too when it is longer than both
 * fades, or stays silent. Other music plays once. setupAudioMuxer() encodes the whole track while
 * the progress dialog runs to its share, and adds the track to the muxer; doEncode() writes the
 * encoded samples once the video is done.
 */
public class AudioEncode {
    private static final String TAG = "AudioEncode";
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int BIT_RATE = 128000;
    private static final int FADE_MS = 5000;
    /**
     * Share of the progress dialog the sound takes (the video takes the rest).
     */
    private static final int DEFAULT_PROGRESS_END = 77;
    private static final long TIMEOUT_US = 10000;

    private Context mContext;
    private String mPath;
    private int mStartMs;
    private int mEndMs;
    private boolean mIsRepeat;
    private int mMovieMs;
    private boolean mHasMusic;

    private MediaFormat mOutputFormat;
    private int mTrackIndex = -1;
    private final ByteArrayOutputStream mEncodedData = new ByteArrayOutputStream();
    private final List<MediaCodec.BufferInfo> mEncodedInfo = new ArrayList<MediaCodec.BufferInfo>();

    /**
     * Takes the music of the script's theme as the activity's MusicManager holds it, or the
     * built-in track of musicId. A theme set to have no music gets no sound track.
     */
    public void setAudioSource(PreviewContext activity, int musicId, Script script) {
        mContext = activity.getApplicationContext();
        mMovieMs = script.getScriptTime();
        mHasMusic = false;
        if (activity.getNoneMusic(PreviewContext.getModeThemeName())) {
            Log.d(TAG, "setAudioSource: no music");
            return;
        }
        long themeId = script.getThemeId();
        MusicManager musicManager = activity.mMusicManager;
        String path = null;
        int startMs = 0;
        int endMs = -1;
        boolean isRepeat = false;
        if (musicManager != null && musicManager.getMusicElement(themeId) != null) {
            path = musicManager.getMusicPath(themeId);
            startMs = musicManager.getMusicStartTime(themeId);
            endMs = musicManager.getMusicEndTime(themeId);
            isRepeat = musicManager.IsUserSelectMusic(themeId) || musicManager.IsSlideshowMusic(themeId);
        }
        if (path == null) {
            path = MusicManager.getFilePath(musicId);
        }
        mPath = path;
        mStartMs = Math.max(startMs, 0);
        mEndMs = endMs;
        mIsRepeat = isRepeat;
        mHasMusic = path != null && mMovieMs > 0;
        Log.d(TAG, "setAudioSource: " + path + " " + mStartMs + " - " + mEndMs + " repeat " + isRepeat
                + " over " + mMovieMs + "ms");
    }

    /**
     * Encodes the sound track and adds it to the muxer, which must not be started yet. The
     * dialog's progress runs up to progressEnd percent (-1: the default share).
     */
    public void setupAudioMuxer(final Activity activity, MediaMuxer muxer, int progressEnd, final ProgressDialog dialog) {
        if (!mHasMusic) {
            return;
        }
        final int end = progressEnd < 0 ? DEFAULT_PROGRESS_END : progressEnd;
        try {
            encode(new ProgressListener() {
                @Override
                public void onProgress(final int movieMs) {
                    if (dialog == null || activity == null) {
                        return;
                    }
                    final int percent = (int) ((long) end * movieMs / mMovieMs);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setProgress(Math.max(dialog.getProgress(), percent));
                        }
                    });
                }
            });
        } catch (IOException e) {
            Log.w(TAG, "setupAudioMuxer: cannot encode " + mPath, e);
            mOutputFormat = null;
        }
        if (mOutputFormat != null) {
            mTrackIndex = muxer.addTrack(mOutputFormat);
        }
    }

    /**
     * Writes the encoded sound into the started muxer.
     */
    public void doEncode(Activity activity, String out, MediaMuxer muxer) {
        if (mTrackIndex < 0) {
            Log.d(TAG, "doEncode: no sound track for " + out);
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(mEncodedData.toByteArray());
        for (MediaCodec.BufferInfo info : mEncodedInfo) {
            data.limit(info.offset + info.size);
            data.position(info.offset);
            muxer.writeSampleData(mTrackIndex, data, info);
        }
        Log.d(TAG, "doEncode: " + mEncodedInfo.size() + " samples into " + out);
        mEncodedData.reset();
        mEncodedInfo.clear();
    }

    interface ProgressListener {
        void onProgress(int movieMs);
    }

    /**
     * Gain (0 to 1) of the music at a movie time, by the rules of the class comment.
     */
    float getGain(long movieMs, int clipMs) {
        if (!mIsRepeat || mMovieMs <= 2 * FADE_MS) {
            return 1f;
        }
        int scope = clipMs > 0 ? clipMs : mMovieMs;
        long lastPassStart = (long) scope * (mMovieMs / scope);
        long position;
        long length;
        if (movieMs >= lastPassStart) {
            length = mMovieMs - lastPassStart;
            if (length <= 2 * FADE_MS) {
                return 0f;
            }
            position = movieMs - lastPassStart;
        } else {
            length = scope;
            position = movieMs % scope;
        }
        float gain = Math.min(position, length - position) / (float) FADE_MS;
        return Math.max(0f, Math.min(1f, gain));
    }

    private void setDataSource(MediaExtractor extractor) throws IOException {
        if (new File(mPath).isFile()) {
            extractor.setDataSource(mPath);
        } else {
            AssetFileDescriptor fd = mContext.getAssets().openFd(mPath);
            try {
                extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        }
    }

    /**
     * Decodes the clip pass after pass, applies the gain and encodes the movie's length of it.
     */
    private void encode(ProgressListener listener) throws IOException {
        mEncodedData.reset();
        mEncodedInfo.clear();
        mOutputFormat = null;

        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        try {
            setDataSource(extractor);
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) {
                throw new IOException("no audio track in " + mPath);
            }
            extractor.selectTrack(track);
            MediaFormat inputFormat = extractor.getTrackFormat(track);
            long trackMs = inputFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? inputFormat.getLong(MediaFormat.KEY_DURATION) / 1000 : 0;
            int endMs = mEndMs > mStartMs && (trackMs <= 0 || mEndMs <= trackMs) ? mEndMs : (int) trackMs;
            int clipMs = endMs - mStartMs;
            if (clipMs <= 0) {
                throw new IOException("empty music clip " + mStartMs + " - " + endMs);
            }

            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int outChannels = Math.min(channels, 2);
            MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, outChannels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            encoder = MediaCodec.createEncoderByType(AUDIO_MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long framesWritten = 0;
            long movieFrames = (long) mMovieMs * sampleRate / 1000;
            long passStartFrame = 0;
            long clipFrames = (long) clipMs * sampleRate / 1000;
            boolean inputDone = false;
            boolean passDone = false;
            boolean encoderInputDone = false;
            boolean encoderDone = false;
            extractor.seekTo(mStartMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            int lastPercentMs = 0;

            while (!encoderDone) {
                // decoder input
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        long sampleUs = extractor.getSampleTime();
                        if (size < 0 || sampleUs >= endMs * 1000L) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, sampleUs, 0);
                            extractor.advance();
                        }
                    }
                }

                // decoder output into the encoder
                if (!passDone && !encoderInputDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0) {
                        boolean endOfPass = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        if (info.size > 0 && info.presentationTimeUs >= mStartMs * 1000L) {
                            ByteBuffer pcm = decoder.getOutputBuffer(index);
                            pcm.position(info.offset);
                            pcm.limit(info.offset + info.size);
                            ShortBuffer samples = pcm.order(ByteOrder.nativeOrder()).asShortBuffer();
                            int frames = samples.remaining() / channels;
                            long passFrames = framesWritten - passStartFrame;
                            frames = (int) Math.min(frames, Math.min(clipFrames - passFrames, movieFrames - framesWritten));
                            if (frames > 0) {
                                framesWritten = queuePcm(encoder, samples, channels, outChannels, frames,
                                        framesWritten, sampleRate, clipMs);
                            }
                            if (framesWritten - passStartFrame >= clipFrames) {
                                endOfPass = true;
                            }
                        }
                        decoder.releaseOutputBuffer(index, false);
                        int movieMs = (int) (framesWritten * 1000 / sampleRate);
                        if (listener != null && movieMs - lastPercentMs >= 500) {
                            lastPercentMs = movieMs;
                            listener.onProgress(movieMs);
                        }
                        if (framesWritten >= movieFrames
                                || (endOfPass && (!mIsRepeat || framesWritten == passStartFrame))) {
                            passDone = true;
                        } else if (endOfPass) {
                            // next pass of the clip
                            decoder.flush();
                            extractor.seekTo(mStartMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            inputDone = false;
                            passStartFrame = framesWritten;
                        }
                    }
                }
                if (passDone && !encoderInputDone) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        long ptsUs = framesWritten * 1000000L / sampleRate;
                        encoder.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        encoderInputDone = true;
                    }
                }

                // encoder output
                encoderDone = drainEncoder(encoder, info);
            }
            if (listener != null) {
                listener.onProgress(mMovieMs);
            }
        } finally {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "decoder stop: " + e);
                }
                decoder.release();
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "encoder stop: " + e);
                }
                encoder.release();
            }
            extractor.release();
        }
    }

    /**
     * Feeds frames of 16-bit PCM to the encoder, scaled by the gain of their movie time. Returns
     * the new count of frames written.
     */
    private long queuePcm(MediaCodec encoder, ShortBuffer samples, int channels, int outChannels, int frames,
                          long framesWritten, int sampleRate, int clipMs) {
        int done = 0;
        while (done < frames) {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // make room: take what the encoder has finished
                drainEncoder(encoder, new MediaCodec.BufferInfo());
                continue;
            }
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            ShortBuffer out = input.order(ByteOrder.nativeOrder()).asShortBuffer();
            int count = Math.min(frames - done, out.remaining() / outChannels);
            for (int i = 0; i < count; i++) {
                long frame = framesWritten + done + i;
                float gain = getGain(frame * 1000 / sampleRate, clipMs);
                int base = (done + i) * channels;
                for (int c = 0; c < outChannels; c++) {
                    out.put((short) (samples.get(base + c) * gain));
                }
            }
            long ptsUs = (framesWritten + done) * 1000000L / sampleRate;
            encoder.queueInputBuffer(index, 0, count * outChannels * 2, ptsUs, 0);
            done += count;
        }
        return framesWritten + frames;
    }

    /**
     * Keeps the encoder's finished samples. Returns true at its end of stream.
     */
    private boolean drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo info) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mOutputFormat = encoder.getOutputFormat();
            } else if (index >= 0) {
                boolean isEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    byte[] bytes = new byte[info.size];
                    data.position(info.offset);
                    data.get(bytes);
                    MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
                    sample.set(mEncodedData.size(), info.size, info.presentationTimeUs,
                            info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mEncodedData.write(bytes, 0, bytes.length);
                    mEncodedInfo.add(sample);
                }
                encoder.releaseOutputBuffer(index, false);
                if (isEnd) {
                    return true;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
        }
    }
}
