/*
 * Builds a saved movie's sound track in two stages around the muxer's start. setAudioSource
 * records the music clip and each user video's sound with its start time. Before the muxer starts,
 * setupAudioMuxer runs encode, which decodes every source to PCM, mixes it frame by frame with
 * getGain's fades and the video volumes, and keeps all of the AAC output in memory while it
 * reports progress; setupAudioMuxer then adds the track. After the muxer starts, doEncode writes
 * the kept samples and clears them. An mTrackIndex of -1 means no track, and doEncode then writes
 * nothing.
 */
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

import com.teltario.microfilm.encode.Resample.Resampler;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoShowActivity;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.VideoScript;
import com.teltario.microfilm.script.video.SourceTexture;
import com.teltario.microfilm.script.video.VideoShow;
import com.teltario.microfilm.util.MusicManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sound track of a saved movie, as the preview plays it: the theme's music and, in a video
 * show, the sound of the user's videos at their volume. It is mixed at 44.1 kHz stereo and
 * encoded as AAC into the muxer of the movie.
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
    private static final String USER_VIDEO_PATH = "user video path";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int BIT_RATE = 128000;
    private static final int FADE_MS = 5000;
    /**
     * Share of the progress dialog the sound takes (the video takes the rest).
     */
    private static final int DEFAULT_PROGRESS_END = 77;
    /**
     * A 10 ms wait for a codec buffer; the encode loop drains with no wait while it is still
     * feeding input.
     */
    private static final long TIMEOUT_US = 10000;

    private Context mContext;
    private int mMovieMs;
    private String mMusicPath;
    private int mStartMs;
    private int mEndMs;
    /**
     * True for user-picked or slideshow music; it turns on both the repeating in encode and the
     * fades in getGain.
     */
    private boolean mIsRepeat;
    private boolean mHasMusic;
    private final List<VideoSound> mVideoSounds = new ArrayList<VideoSound>();

    private MediaFormat mOutputFormat;
    /**
     * -1 until setupAudioMuxer adds a track; setAudioSource resets it, and doEncode writes only
     * when it is 0 or more.
     */
    private int mTrackIndex = -1;
    /**
     * All encoded AAC samples lie back to back in one byte store; each BufferInfo in mEncodedInfo
     * gives one sample's offset and size in it, plus its time and flags.
     */
    private final ByteArrayOutputStream mEncodedData = new ByteArrayOutputStream();
    private final List<MediaCodec.BufferInfo> mEncodedInfo = new ArrayList<MediaCodec.BufferInfo>();

    /**
     * The sound of one user video: its trimmed part plays from startMs of the movie.
     */
    private static class VideoSound {
        String path;
        long trimStartMs;
        long trimEndMs;
        long startMs;
        float volume;
    }

    /**
     * Told how far into the movie the mix has got, in ms.
     */
    interface ProgressListener {
        void onProgress(int movieMs);
    }

    /**
     * Takes the music of the script's theme as the activity's MusicManager holds it, or the
     * built-in track of musicId; a theme set to have no music has none. In a video show, the user
     * videos with a volume add their sound: the first from the time the show plays its user video,
     * each next one after the one before.
     */
    public void setAudioSource(PreviewContext activity, int musicId, Script script) {
        // Used only to open asset files in setDataSource.
        mContext = activity.getApplicationContext();
        mMovieMs = script.getScriptTime();
        mHasMusic = false;
        mVideoSounds.clear();
        // Clears the last save's track, so a save whose setup adds no track writes nothing in
        // doEncode.
        mTrackIndex = -1;

        if (!activity.getNoneMusic(PreviewContext.getModeThemeName())) {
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
                // Repeating, and with it the fades, applies only to music the user picked or
                // slideshow music.
                isRepeat = musicManager.IsUserSelectMusic(themeId) || musicManager.IsSlideshowMusic(themeId);
            }
            if (path == null) {
                // With no music element, the built-in track of musicId is used; a null path here
                // leaves the movie without music.
                path = MusicManager.getFilePath(musicId);
            }
            mMusicPath = path;
            // A negative start is read as 0.
            mStartMs = Math.max(startMs, 0);
            mEndMs = endMs;
            mIsRepeat = isRepeat;
            mHasMusic = path != null;
        }

        if (script instanceof VideoScript && activity instanceof VideoShowActivity
                && ((VideoScript) script).getVideoTemplate() != null) {
            VideoShow show = ((VideoScript) script).getVideoTemplate();
            // Stays -1 when the show has no user-video source, and then no video sound is added.
            long startMs = -1;
            for (SourceTexture source : show.getSrcTextureList()) {
                if (USER_VIDEO_PATH.equals(source.sourcePath)) {
                    startMs = source.whenTimeVideoPlayMs;
                    break;
                }
            }
            ArrayList<VideoShow.UserVideoInfo> videos = ((VideoShowActivity) activity).getUserVideoInfo();
            if (startMs >= 0 && videos != null) {
                for (VideoShow.UserVideoInfo info : videos) {
                    if (info.volume > 0) {
                        VideoSound sound = new VideoSound();
                        sound.path = info.path;
                        sound.trimStartMs = info.trimStartTimeMs;
                        sound.trimEndMs = info.trimEndTimeMs;
                        sound.startMs = startMs;
                        sound.volume = info.volume;
                        mVideoSounds.add(sound);
                    }
                    // Every video moves the next one's start by its trimmed length, even a muted
                    // one. In a show that plays user video at 3000 ms, videos trimmed 0–4000 and
                    // 1000–3000 start at 3000 and 7000.
                    startMs += info.trimEndTimeMs - info.trimStartTimeMs;
                }
            }
        }
        Log.d(TAG, "setAudioSource: music " + mMusicPath + " " + mStartMs + " - " + mEndMs + " repeat " + mIsRepeat
                + ", " + mVideoSounds.size() + " video sounds, over " + mMovieMs + "ms");
    }

    /**
     * Encodes the sound track and adds it to the muxer, which must not be started yet. The
     * dialog's progress runs up to progressEnd percent (-1: the default share).
     */
    public void setupAudioMuxer(final Activity activity, MediaMuxer muxer, int progressEnd, final ProgressDialog dialog) {
        // With nothing to mix, or a movie of no length, no track is added and mTrackIndex stays at
        // -1 from setAudioSource.
        if ((!mHasMusic && mVideoSounds.isEmpty()) || mMovieMs <= 0) {
            return;
        }
        final int end = progressEnd < 0 ? DEFAULT_PROGRESS_END : progressEnd;
        try {
            encode(new ProgressListener() {
                @Override
                public void onProgress(int movieMs) {
                    if (dialog == null || activity == null) {
                        return;
                    }
                    // Scales movie time into 0..end: with end 77, 6000 of 12000 ms gives 38. The
                    // long cast keeps end * movieMs from overflowing an int.
                    final int percent = (int) ((long) end * movieMs / mMovieMs);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Math.max keeps the bar from moving back when it already shows more.
                            dialog.setProgress(Math.max(dialog.getProgress(), percent));
                        }
                    });
                }
            });
        } catch (IOException e) {
            // The InterruptedIOException of a cancelled save also lands here, so a cancel likewise
            // ends with no sound track.
            Log.w(TAG, "setupAudioMuxer: no sound track", e);
            mOutputFormat = null;
        }
        if (mOutputFormat != null) {
            // addTrack is only allowed before the muxer starts; the index it returns tags every
            // sample doEncode writes.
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
            // The limit is set before the position so the position never lies past it; the buffer
            // then spans exactly one sample.
            data.limit(info.offset + info.size);
            data.position(info.offset);
            muxer.writeSampleData(mTrackIndex, data, info);
        }
        Log.d(TAG, "doEncode: " + mEncodedInfo.size() + " samples into " + out);
        // Frees the stored audio; a second call writes no samples.
        mEncodedData.reset();
        mEncodedInfo.clear();
    }

    /**
     * Gain (0 to 1) of the music at a movie time; clipMs is the length of one pass, 0 or less for
     * the movie's length.
     */
    float getGain(long movieMs, int clipMs) {
        // Music that plays once, and any movie no longer than both fades (10000 ms), gets full
        // gain throughout.
        if (!mIsRepeat || mMovieMs <= 2 * FADE_MS) {
            return 1f;
        }
        int scope = clipMs > 0 ? clipMs : mMovieMs;
        // Start of the last, partial pass: a 25000 ms movie with 10000 ms passes gives 20000. With
        // clipMs 0 the scope is the whole movie, so this equals mMovieMs. Every time encode asks
        // for then falls in the else branch and fades in and out once over the movie.
        long lastPassStart = (long) scope * (mMovieMs / scope);
        long position;
        long length;
        if (movieMs >= lastPassStart) {
            length = mMovieMs - lastPassStart;
            // A leftover of 5000 ms is not longer than both fades, so it stays silent. A 32000 ms
            // movie with 20000 ms passes leaves 12000 ms, and that pass fades.
            if (length <= 2 * FADE_MS) {
                return 0f;
            }
            position = movieMs - lastPassStart;
        } else {
            length = scope;
            position = movieMs % scope;
        }
        // Distance to the nearer end of the pass, divided by FADE_MS. At 12000 ms in the
        // 25000/10000 case, position 2000 gives 0.4; values past 1 in mid-pass are capped at 1.
        float gain = Math.min(position, length - position) / (float) FADE_MS;
        return Math.max(0f, Math.min(1f, gain));
    }

    /**
     * Mixes the sounds over the movie's length and encodes them.
     */
    private void encode(ProgressListener listener) throws IOException {
        mEncodedData.reset();
        mEncodedInfo.clear();
        mOutputFormat = null;

        long movieFrames = (long) mMovieMs * SAMPLE_RATE / 1000;
        // 0 when the music element has no end after its start; getGain then treats the whole movie
        // as one pass.
        int clipMs = mEndMs > mStartMs ? mEndMs - mStartMs : 0;
        short[] music = new short[0];
        long scopeFrames = 0;
        if (mHasMusic) {
            // Decoded once, as far as the movie needs it; passes repeat it.
            music = decode(mMusicPath, mStartMs, mEndMs, clipMs > 0 ? Math.min(clipMs, mMovieMs) : mMovieMs);
            // One pass in frames; encode uses it to place each movie frame within its pass.
            scopeFrames = (long) (clipMs > 0 ? clipMs : mMovieMs) * SAMPLE_RATE / 1000;
        }
        List<short[]> videoPcm = new ArrayList<short[]>();
        for (VideoSound sound : mVideoSounds) {
            // Each video is cut where the movie ends. A video that starts at 3000 ms and is
            // trimmed to 4000 ms, in a 5000 ms movie, decodes only 2000 ms; one that starts after
            // the end gets 0 and adds no sound.
            videoPcm.add(decode(sound.path, sound.trimStartMs, sound.trimEndMs,
                    Math.max(0, Math.min(sound.trimEndMs - sound.trimStartMs, mMovieMs - sound.startMs))));
        }
        int musicFrames = music.length / CHANNELS;

        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec encoder = MediaCodec.createEncoderByType(AUDIO_MIME);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long frame = 0;
            boolean inputDone = false;
            int lastReportMs = 0;
            // Each turn first takes the encoder's finished output without waiting, then feeds one
            // input buffer. Once end of stream is queued, only draining is left, now with the
            // wait, until drainEncoder reports end of stream.
            while (!drainEncoder(encoder, info, inputDone ? TIMEOUT_US : 0)) {
                // a cancelled save interrupts its thread, and the codec then never has a buffer
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("save cancelled");
                }
                if (inputDone) {
                    continue;
                }
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    continue;
                }
                // Time of the buffer's first frame: frame 44100 is 1000000 us.
                long ptsUs = frame * 1000000L / SAMPLE_RATE;
                // Once every movie frame has been queued, an empty buffer flagged as end of stream
                // closes the input.
                if (frame >= movieFrames) {
                    encoder.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                    continue;
                }
                ByteBuffer input = encoder.getInputBuffer(index);
                input.clear();
                ShortBuffer out = input.order(ByteOrder.nativeOrder()).asShortBuffer();
                // As many frames as fit in the buffer at two shorts per frame, but no more than
                // the movie has left.
                int count = (int) Math.min(out.remaining() / CHANNELS, movieFrames - frame);
                for (int i = 0; i < count; i++, frame++) {
                    long movieMs = frame * 1000 / SAMPLE_RATE;
                    float musicGain = mHasMusic ? getGain(movieMs, clipMs) : 0f;
                    int musicFrame = -1;
                    if (musicFrames > 0 && musicGain > 0f) {
                        if (mIsRepeat) {
                            // Takes the frame's place within its pass, then wraps again by the
                            // decoded length, so music shorter than a pass starts over. With
                            // passes of 441000 frames and a full decoded pass, frame 500000 plays
                            // music frame 59000.
                            musicFrame = (int) ((frame % scopeFrames) % musicFrames);
                        } else if (frame < musicFrames) {
                            musicFrame = (int) frame;
                        }
                    }
                    for (int c = 0; c < CHANNELS; c++) {
                        float sample = musicFrame >= 0 ? music[musicFrame * CHANNELS + c] * musicGain : 0f;
                        for (int v = 0; v < videoPcm.size(); v++) {
                            short[] pcm = videoPcm.get(v);
                            // This video's frame is the movie frame less the video's start in
                            // frames; outside its decoded length the video adds nothing.
                            long videoFrame = frame - mVideoSounds.get(v).startMs * SAMPLE_RATE / 1000;
                            if (videoFrame >= 0 && videoFrame < pcm.length / CHANNELS) {
                                sample += pcm[(int) videoFrame * CHANNELS + c] * mVideoSounds.get(v).volume;
                            }
                        }
                        // Music plus videos can exceed the 16-bit range, so the sum is clamped
                        // rather than left to wrap.
                        out.put((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample))));
                    }
                }
                // Byte size is count frames × 2 channels × 2 bytes per short.
                encoder.queueInputBuffer(index, 0, count * CHANNELS * 2, ptsUs, 0);
                int movieMs = (int) (frame * 1000 / SAMPLE_RATE);
                // Progress is reported at most once per 500 ms of movie time.
                if (listener != null && movieMs - lastReportMs >= 500) {
                    lastReportMs = movieMs;
                    listener.onProgress(movieMs);
                }
            }
            // A last report at the full movie length brings the dialog to its end share.
            if (listener != null) {
                listener.onProgress(mMovieMs);
            }
        } finally {
            try {
                // stop can throw IllegalStateException in some codec states; catching it lets
                // release still run.
                encoder.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "encoder stop: " + e);
            }
            encoder.release();
        }
    }

    /**
     * Keeps the encoder's finished samples. Returns true at its end of stream.
     */
    private boolean drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo info, long timeoutUs) {
        while (true) {
            // Loops until the encoder has nothing ready. Other status codes are skipped and the
            // encoder is asked again.
            int index = encoder.dequeueOutputBuffer(info, timeoutUs);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer track is built from this format, which exists only once the encoder
                // reports it; without it setupAudioMuxer adds no track.
                mOutputFormat = encoder.getOutputFormat();
            } else if (index >= 0) {
                boolean isEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec config buffers are not kept as samples; the muxer takes that data from the
                // output format.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    byte[] bytes = new byte[info.size];
                    data.position(info.offset);
                    data.get(bytes);
                    MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
                    // The offset is the store's size before the write, so samples lie back to
                    // back. The end-of-stream flag is dropped from the kept sample.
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

    private void setDataSource(MediaExtractor extractor, String path) throws IOException {
        // A path to a file on disk is read directly; anything else is opened as one of the app's
        // assets.
        if (new File(path).isFile()) {
            extractor.setDataSource(path);
        } else {
            AssetFileDescriptor fd = mContext.getAssets().openFd(path);
            try {
                extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        }
    }

    /**
     * The sound of path from startMs to endMs (to its end when endMs is not after startMs), at
     * most maxMs of it, as 44.1 kHz stereo. A file without sound gives none.
     */
    private short[] decode(String path, long startMs, long endMs, long maxMs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            setDataSource(extractor, path);
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                // The first audio track is used; a file with none, or a request for no time, gives
                // an empty array.
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0 || maxMs <= 0) {
                return new short[0];
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            long startUs = startMs * 1000;
            // The end is startMs plus maxMs, cut back to endMs when endMs is set: 2000 to 12000
            // with maxMs 8000 ends at 10000000 us.
            long endUs = startUs + maxMs * 1000;
            if (endMs > startMs) {
                endUs = Math.min(endUs, endMs * 1000);
            }

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            // The seek lands on the sync sample at or before the start, so frames before startUs
            // get decoded and are then dropped in the output loop.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // Room for one second of stereo at the source rate; it is doubled whenever the next
            // frame would not fit.
            short[] pcm = new short[CHANNELS * rate];
            int length = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outputDone) {
                // a cancelled save interrupts its thread, and the codec then never has a buffer
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("save cancelled");
                }
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        long sampleUs = extractor.getSampleTime();
                        // Input ends at the end of the file, or at the first sample at or past
                        // endUs.
                        if (size < 0 || sampleUs >= endUs) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, sampleUs, 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat output = decoder.getOutputFormat();
                    // The decoded rate and channels can differ from the track's; later frames are
                    // read with these values.
                    rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (info.size > 0) {
                        ByteBuffer buffer = decoder.getOutputBuffer(index);
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        ShortBuffer samples = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                        int frames = samples.remaining() / channels;
                        for (int i = 0; i < frames; i++) {
                            // Each frame's time is the buffer's time plus its index at the source
                            // rate, so the cut falls on a frame and not on a buffer.
                            long frameUs = info.presentationTimeUs + (long) i * 1000000 / rate;
                            if (frameUs < startUs) {
                                continue;
                            }
                            if (frameUs >= endUs) {
                                // A frame past the end finishes decoding even if the codec still
                                // has more.
                                outputDone = true;
                                break;
                            }
                            if (length + CHANNELS > pcm.length) {
                                pcm = Arrays.copyOf(pcm, pcm.length * 2);
                            }
                            short left = samples.get(i * channels);
                            pcm[length++] = left;
                            // Mono is copied to both sides; with more than two channels, only the
                            // first two are kept.
                            pcm[length++] = channels > 1 ? samples.get(i * channels + 1) : left;
                        }
                    }
                    decoder.releaseOutputBuffer(index, false);
                }
            }
            // The array is trimmed to what was written, then passed with the source rate and
            // SAMPLE_RATE to Resampler.resample.
            return Resampler.resample(Arrays.copyOf(pcm, length), CHANNELS, rate, SAMPLE_RATE);
        } finally {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "decoder stop: " + e);
                }
                decoder.release();
            }
            extractor.release();
        }
    }
}
