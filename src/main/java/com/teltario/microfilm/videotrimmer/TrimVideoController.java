/*
 * Plays back and scrubs one video file for trimming. The video track decodes into a SurfaceTexture
 * over an external OES texture, and the audio track decodes into a streaming AudioTrack. seekTo
 * queues a request on a seek thread, which decodes forward until the frame at the target is
 * rendered. play() starts separate video and audio loops on their own handler threads, and each
 * loop holds output until mFrameTime, set through setNextFrameTime, reaches it. A pending-seek
 * flag makes each loop flush and reposition to the Timer's seek start first, and a handler on the
 * initializing thread clears it once both loops have done so.
 */
package com.teltario.microfilm.videotrimmer;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.teltario.microfilm.engine.texture.VideoTexture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Registered as the SurfaceTexture's frame listener so that isFrameAvailable can report once the
 * decoder has rendered a frame.
 */
public class TrimVideoController implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "TrimVideoController";

    /**
     * Seek decoding, video playback and audio playback each run on their own HandlerThread, so a
     * long decode loop on one does not hold up the others.
     */
    private HandlerThread mVideoThread, mSeekThread, mAudioThread;
    /**
     * mSyncHandler has no explicit Looper, so it runs on the thread that called init; the
     * seek-done flags are only changed there.
     */
    private Handler mVideoHandler, mSeekHandler, mAudioHandler, mSyncHandler;

    private boolean mInit;
    private MediaExtractor mExtractor;
    private MediaFormat mFormat;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    private MediaCodec mDecoder;
    private ControllerCallback mCallback;

    /**
     * Static, so the value is shared by every controller instance; resetCodec clears it when a
     * rebuild finishes, and onDestroy clears it as well.
     */
    private static boolean mIsReset = false;
    /**
     * Static and shared: set by play() and by the seek handler, and cleared when a seek decode
     * ends or on stop(), so a seek decode and a playback start cannot begin together.
     */
    private static boolean isNowPlaying = false;
    private boolean mIsAudioReady = false;
    private boolean mIsVideoReady = false;

    private boolean mIsFrameAvailable;
    private String mVideoFilePath;
    /**
     * Playback clock in milliseconds; both loops hold any output whose presentation time is past
     * it.
     */
    private long mFrameTime;
    /**
     * Microseconds, from the video track format; every millisecond comparison divides it by 1000.
     */
    private long mDurationUS;
    private boolean mExceedDuration;
    /**
     * Milliseconds. -1 means the extractor position is unknown, because nothing has been decoded
     * yet or playback has moved it.
     */
    private long lastTargetTime = -1;
    /**
     * Last millisecond passed to seekTo, used to drop an identical repeat request.
     */
    private long mLastSeekTime = -1;
    private Timer mTimer;
    /**
     * Run condition of both playback loops; stop() and reaching the end of the trim range clear
     * it.
     */
    private boolean mIsplaying = false;
    private int mTextureId = -1;
    /**
     * Tells the next playVideo and playAudio call to flush its decoder and reposition its
     * extractor to the Timer's seek start.
     */
    private boolean mIsNeedToSeek = false;
    /**
     * False from the moment seekTo queues a request until seekToDecode finishes; play() is refused
     * while it is false, including before the first seek completes.
     */
    private boolean mIsSeekDecodeDone = false;
    private AudioTrack mAudioTrack;

    private MediaExtractor mAudioExtractor;
    private MediaCodec mAudioDecoder;
    private MediaFormat mAudioFormat;
    private float mCurrentVolume = 1.0f;
    /**
     * Set through sync messages 4 (audio) and 5 (video), then combined in resetSeekFlag.
     */
    private boolean isAudioSeekDone = false;
    private boolean isVideoSeekDone = false;

    public interface ControllerCallback {
        void notifyPlayerStop();

        void notifySeekDone();

        void notifyInitDone();

        void notifyControllerReset();

        void setVideoInfo(int width, int height, int rotate, long durationMs);

        void setVideoInfoFromDecoder(int width, int height);

        void notifyFileNotFound();
    }

    /**
     * Nothing is opened here; setVideoFilePath does the setup.
     */
    public TrimVideoController(ControllerCallback callback) {
        mCallback = callback;
    }

    /**
     * init only runs while mInit is false, so after a successful setup a new path is stored but
     * the open codecs are kept; after a failed setup, a later call retries.
     */
    public void setVideoFilePath(final String videoFilePath) {
        mVideoFilePath = videoFilePath;
        init();
    }

    /**
     * Example: with a duration of 10,000,000 us (10,000 ms), 12,000 sets mExceedDuration and
     * clamps mFrameTime to 9,999, while 5,000 is stored as is.
     */
    public void setNextFrameTime(long millisecond) {
        mExceedDuration = (millisecond >= (mDurationUS / 1000));
        mFrameTime = mExceedDuration ? (mDurationUS / 1000 - 1) : millisecond;
    }

    /**
     * Video is set up before audio and the threads; a null mDecoder afterwards means no video
     * track or a failed open, reported as file-not-found. On success the first seek decode runs
     * right here on the calling thread: a target of 1 ms with lastTargetTime at -1 gives a move of
     * 2, so the extractor seeks to the previous sync frame.
     */
    private void init() {
        if (mVideoFilePath != null) {
            if (!mInit) {
                mTimer = Timer.getInstance();
                initVideo();
                initAudio();
                initHandlerThreads();
                if (mDecoder == null) {
                    mCallback.notifyFileNotFound();
                } else {
                    mInit = true;
                    mCallback.notifyInitDone();
                    seekToDecode(1, true);
                }
            }
        }
    }

    private void initAudio() {
        // Runs again from resetCodec, which clears mInit first so that this guard lets it through.
        if (mInit) {
            Log.e(TAG, "return from initAudio");
            return;
        }
        mAudioExtractor = new MediaExtractor();
        try {
            mAudioExtractor.setDataSource(mVideoFilePath);

            final int numTracks = mAudioExtractor.getTrackCount();
            String mimeType = null;

            int i;
            // Only the first audio track is selected and given a decoder configured with no output
            // surface.
            for (i = 0; i < numTracks; ++i) {
                final MediaFormat format = mAudioExtractor.getTrackFormat(i);
                mimeType = format.getString(MediaFormat.KEY_MIME);

                if (mimeType.startsWith("audio/")) {
                    mAudioExtractor.selectTrack(i);
                    mAudioFormat = format;

                    mAudioDecoder = MediaCodec.createDecoderByType(mimeType);
                    mAudioDecoder.configure(format, null, null, 0);
                    break;
                }
            }
            // If the loop ran through every track without a match, i equals numTracks and setup
            // stops with no AudioTrack and mIsAudioReady false.
            if (numTracks == 0 || numTracks == i || mimeType == null) {
                return;
            }
            // The channel count is turned into the AudioTrack channel configuration through
            // VideoTexture.channelMask.
            int channelConfiguration = VideoTexture.channelMask(mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            int mAudioTrackBuff = AudioTrack.getMinBufferSize(mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Four times the minimum: a 3,528-byte minimum becomes a 14,112-byte track buffer.
            mAudioTrackBuff *= 4;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mAudioTrackBuff,
                    AudioTrack.MODE_STREAM);
            // The track starts playing at once, so PCM written later by playAudio is heard
            // straight away; play() and stop() control loudness through the stereo volume.
            mAudioTrack.play();
            mAudioDecoder.start();
            mIsAudioReady = true;

        } catch (IOException e) {
            e.printStackTrace();
            mIsAudioReady = false;
        }
    }

    private void initVideo() {
        // Must run on a thread with a current GL context, since it creates the texture that the
        // decoder renders into.
        if (mInit) {
            Log.e(TAG, "return from initVideo");
            return;
        }
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(mVideoFilePath);

            final int numTracks = mExtractor.getTrackCount();
            String mimeType = null;

            int i;
            for (i = 0; i < numTracks; ++i) {
                final MediaFormat format = mExtractor.getTrackFormat(i);
                mimeType = format.getString(MediaFormat.KEY_MIME);

                // Only the first video track is used.
                if (mimeType.startsWith("video/")) {
                    mExtractor.selectTrack(i);
                    // These keys are written into the format later passed to configure; a zero for
                    // KEY_PUSH_BLANK_BUFFERS_ON_STOP keeps the decoder from pushing a blank frame
                    // to the surface when it stops.
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
                    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 24);
                    format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 0);
                    mFormat = format;
                    break;
                }
            }
            if (numTracks == 0 || numTracks == i || mimeType == null) {
                return;
            }
            mDurationUS = mFormat.getLong(MediaFormat.KEY_DURATION);
            mDecoder = MediaCodec.createDecoderByType(mimeType);

            int width = 0, height = 0;
            // Width and height stay 0 when the track format lacks them; the decoder's own size
            // comes later through setVideoInfoFromDecoder.
            if (mFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                width = mFormat.getInteger(MediaFormat.KEY_WIDTH);
            }
            if (mFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                height = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mVideoFilePath);
            // Rotation in degrees comes from the container metadata, not the track format.
            int rotate = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            Log.d(TAG, String.format("width: %d, height: %d, rotate: %d", width, height, rotate));
            mCallback.setVideoInfo(width, height, rotate, mDurationUS / 1000);

            // Changes blending state on the current GL context, not only for this texture.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // An external OES texture is needed because a SurfaceTexture receives the decoder
            // output; updateTexImage later latches the newest frame into it.
            int[] textureId = new int[1];
            GLES20.glGenTextures(1, textureId, 0);

            mTextureId = textureId[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // The chain is texture, then SurfaceTexture, then Surface, and the Surface is the
            // decoder's output target.
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            mSurface = new Surface(mSurfaceTexture);
            mDecoder.configure(mFormat, mSurface, null, 0);
            mDecoder.start();
            mIsVideoReady = true;
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
            mIsVideoReady = false;
        }
    }

    /**
     * Message codes: 1 is a seek on the seek thread, 2 starts video playback, 3 starts audio
     * playback, and 4 and 5 report that the audio or video loop has repositioned.
     */
    private void initHandlerThreads() {
        if (mInit) {
            Log.e(TAG, "return from initHandlerThreads");
            return;
        }
        mSeekThread = new HandlerThread("seekTo");
        mSeekThread.start();
        mSeekHandler = new Handler(mSeekThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        try {
                            // Any other queued seek request is discarded; only the one being
                            // handled runs.
                            removeMessages(1);
                            // A seek that arrives while isNowPlaying is set is dropped, not
                            // deferred; mLastSeekTime already holds its time, so an identical
                            // seekTo afterwards returns early.
                            if (!isNowPlaying) {
                                isNowPlaying = true;
                                // arg1 0 means the start handle of the trim range, 1 the end
                                // handle.
                                seekToDecode((long) msg.obj, msg.arg1 == 0);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        mVideoThread = new HandlerThread("PlayVideo");
        mVideoThread.start();
        mVideoHandler = new Handler(mVideoThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        // Duplicate start requests collapse into one playback loop.
                        removeMessages(2);
                        playVideo();
                        break;
                    default:
                        break;
                }
            }
        };

        mAudioThread = new HandlerThread("PlayAudio");
        mAudioThread.start();
        mAudioHandler = new Handler(mAudioThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 3:
                        removeMessages(3);
                        Log.d(TAG, "receive play audio request.");
                        playAudio();
                        break;
                    default:
                        break;
                }
            }
        };

        // Bound to the Looper of the initializing thread, which must have one.
        mSyncHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 4:
                        isAudioSeekDone = true;
                        resetSeekFlag();
                        break;
                    case 5:
                        isVideoSeekDone = true;
                        resetSeekFlag();
                        break;
                }
            }
        };
    }

    /**
     * Tears down both extractors, both codecs, the track and the surface, then rebuilds them
     * through initAudio and initVideo; the handler threads are kept. initVideo generates a new
     * texture ID, so getTextureId changes afterwards.
     */
    private void resetCodec() {
        Log.e(TAG, "resetCodec");
        if (!mInit) {
            return;
        }
        // Cleared first so that the init methods' mInit guards let them run.
        mInit = false;
        mCallback.notifyControllerReset();
        mAudioExtractor.release();
        mAudioExtractor = null;
        mAudioDecoder.stop();
        mAudioDecoder.release();
        mAudioDecoder = null;
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        // Taken on the extractor lock that seekToDecode and playVideo also hold, so neither is
        // using the video codec while it is released.
        synchronized (mExtractor) {
            mExtractor.release();
            mExtractor = null;
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        mSurfaceTexture.release();
        mSurfaceTexture = null;
        mSurface.release();
        mSurface = null;
        mTimer.refresh();
        initAudio();
        initVideo();
        // The rebuilt extractors start at the beginning, so the next playback must flush and
        // reposition.
        mIsNeedToSeek = true;
        mInit = true;
        mIsReset = false;
        mCallback.notifyInitDone();
    }

    /**
     * Example: with no audio track, message 5 alone gives !true || (false && ...) = false,
     * clearing the flag.
     */
    private void resetSeekFlag() {
        // The pending-seek flag clears only after the video (5) loop, and the audio (4) loop when
        // audio is ready, have flushed and re-seeked.
        mIsNeedToSeek = !isVideoSeekDone || (mIsAudioReady && !isAudioSeekDone);
    }

    /**
     * -1 until initVideo has generated a texture.
     */
    public int getTextureId() {
        return mTextureId;
    }

    //-------------------- Control Button --------------------
    public synchronized void play() {
        // Restores the saved volume, since stop() mutes rather than pauses, then posts one start
        // message to each playback thread. Synchronized with seekToDecode on the same monitor.
        if (!mIsSeekDecodeDone) {
            Log.d(TAG, "play() mIsSeekDecodeDone: " + mIsSeekDecodeDone);
            return;
        }
        if (!isNowPlaying) {
            isNowPlaying = true;
            mIsplaying = true;
            if (mAudioTrack != null) {
                mAudioTrack.setStereoVolume(mCurrentVolume, mCurrentVolume);
            }
            Message mMsg = new Message();
            mMsg.what = 2;
            mVideoHandler.sendMessage(mMsg);

            mMsg = new Message();
            mMsg.what = 3;
            mAudioHandler.sendMessage(mMsg);
        }
    }

    public void stop() {
        // Both loops exit at their next mIsplaying check. The track is muted rather than paused,
        // so PCM already buffered drains silently.
        mIsplaying = false;
        if (mAudioTrack != null) {
            mAudioTrack.setStereoVolume(0, 0);
        }
        isNowPlaying = false;
    }

    /**
     * Example: with a 10,000 ms duration, seekTo(10000) is recorded in mLastSeekTime but never
     * queued.
     */
    public void seekTo(long millisecond, boolean isStart) {
        if (mLastSeekTime == millisecond) {
            return;
        }

        // The file is checked on every call, so a file removed after setup is reported before any
        // decoding.
        File file = new File(mVideoFilePath);
        if (!file.exists()) {
            mCallback.notifyFileNotFound();
            return;
        }
        mLastSeekTime = millisecond;
        if (millisecond < (mDurationUS / 1000)) {

            // Cleared here on the caller's thread so that play() is refused from now on until the
            // seek thread finishes.
            mIsSeekDecodeDone = false;
            mSeekHandler.removeMessages(1);
            Message mMsg = new Message();

            mMsg.what = 1;
            mMsg.obj = millisecond;
            mMsg.arg1 = isStart ? 0 : 1;
            mSeekHandler.sendMessage(mMsg);

        }
    }

    /**
     * The target arrives in milliseconds and is turned into microseconds for the extractor and
     * decoder. The Timer gets it as the start or end of the trim range before any decoding. The
     * decoder then runs forward, and frames before the target are discarded until one at or past
     * it is rendered.
     */
    private synchronized void seekToDecode(long mTargetTime, boolean mIsStart) {
        if (!mInit) {
            return;
        } else {
            // Set here so that the next play() flushes and repositions instead of continuing from
            // the frame this decode left behind.
            mIsNeedToSeek = true;
            mTimer.needToReset();
            isAudioSeekDone = false;
            isVideoSeekDone = false;
            if (mIsStart) {
                mTimer.setSeekStartTime(mTargetTime);
            } else {
                mTimer.setSeekEndTime(mTargetTime);
            }
            mTargetTime = mTargetTime * 1000;
            // Example: lastTargetTime 5,000 and target 5,500 ms give a move of 500, so no
            // extractor seek; a target of 4,000 gives -1,000, which seeks back.
            long move = (mTargetTime / 1000) - lastTargetTime;
            // A repeat of the last decoded target does no work, but still marks the seek as done
            // and clears isNowPlaying so play() and later seeks are allowed.
            if (move == 0) {
                mIsSeekDecodeDone = true;
                isNowPlaying = false;
                return;
            }
            synchronized (mExtractor) {
                // Backward jumps, forward jumps of 2000 ms or more and an unknown position seek to
                // the previous sync frame. Shorter forward jumps reuse the decoder's current position.
                if (move >= 2000 || move < 0 || lastTargetTime < 0) {
                    mExtractor.seekTo(mTargetTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
                lastTargetTime = mTargetTime / 1000;
                // Holds the sample time of the first sample queued in this call.
                long mFirstInputTime = 0;
                ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
                int inputBufIndex, outputBufIndex;
                int size;
                boolean extractorDone = false;
                boolean isFirstInputTimeUpdated = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                while (!extractorDone) {
                    // The 10 ms timeouts let input and output alternate in one loop instead of
                    // blocking on either.
                    inputBufIndex = mDecoder.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {

                        ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                        size = mExtractor.readSampleData(inputBuffer, 0);

                        if (size > 0) {
                            if (mFirstInputTime == 0) {
                                mFirstInputTime = mExtractor.getSampleTime();
                            }
                            mDecoder.queueInputBuffer(inputBufIndex, 0, size, mExtractor.getSampleTime(), 0);
                            mExtractor.advance();
                        } else {
                            // Once the extractor is empty, the output dequeue below still runs in
                            // this pass, and any buffer it returns is rendered.
                            extractorDone = true;
                        }
                    }

                    outputBufIndex = mDecoder.dequeueOutputBuffer(info, 10000);
                    switch (outputBufIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            mCallback.setVideoInfoFromDecoder(
                                    mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH),
                                    mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT));
                            break;
                        default:
                            if (outputBufIndex >= 0) {
                                // Output frames only count as candidates after the frame for the
                                // first sample queued in this call has come out; earlier outputs
                                // are released without rendering.
                                if (info.presentationTimeUs == mFirstInputTime) {
                                    isFirstInputTimeUpdated = true;
                                }
                                // render once the target time is reached after the first queued sample, or at the end
                                boolean doRender = (info.presentationTimeUs >= (mTargetTime)
                                        && isFirstInputTimeUpdated) || extractorDone;
                                // Releasing with render true sends the frame to the Surface, which
                                // in turn triggers onFrameAvailable; false just drops it.
                                mDecoder.releaseOutputBuffer(outputBufIndex, doRender);

                                if (doRender) {
                                    mIsSeekDecodeDone = true;
                                    isNowPlaying = false;
                                    mCallback.notifySeekDone();
                                    // Returning here leaves the extractor just past the rendered
                                    // frame, which a later short forward move reuses.
                                    return;
                                }
                            }
                            break;
                    }
                }
                // The extractor ran dry with no frame rendered in this call; the seek still ends
                // so play() and later seeks are accepted.
                mIsSeekDecodeDone = true;
                isNowPlaying = false;
                mCallback.notifySeekDone();
            }
        }
    }

    public void changeVolumeValue(boolean inMute) {
        if (inMute) {
            mCurrentVolume = 1.0f;
        } else {
            mCurrentVolume = 0.0f;
        }
        if (mAudioTrack != null) {
            mAudioTrack.setStereoVolume(mCurrentVolume, mCurrentVolume);
        }
    }

    public float getVolume() {
        return mCurrentVolume;
    }

    //-------------------- Playback --------------------
    private void playVideo() {
        // Runs on the video thread until stop(), the end of the trim range, or the end of the
        // stream. It holds the extractor lock throughout, so a seek decode waits for it to finish.
        if (!mInit) {
            return;
        }
        if (mIsReset) {
            Log.i(TAG, "playVideo return by mIsReset: " + mIsReset);
            return;
        }
        if (!mIsVideoReady) {
            return;
        }
        synchronized (mExtractor) {
            int inputBufIndex, outputBufIndex;
            int size;
            long timeoutUs = 100000;
            // Drops frames left in the decoder and reposition to the trim start, then reports to
            // the sync handler with message 5.
            if (mIsNeedToSeek) {
                Log.e(TAG, "flush video");
                mDecoder.flush();
                mExtractor.seekTo(mTimer.getSeekStartTime() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                Message mMsg = new Message();
                mMsg.what = 5;
                mSyncHandler.sendMessage(mMsg);
            }
            mTimer.start();
            // Playback moves the extractor, so the next seek cannot reuse its position.
            lastTargetTime = -1;
            ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Each pass queues at most one sample and then waits up to 100 ms for an output
            // buffer.
            while (mIsplaying && mIsplaying) {
                inputBufIndex = mDecoder.dequeueInputBuffer(timeoutUs);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    size = mExtractor.readSampleData(inputBuffer, 0);
                    // An empty read marks the end of the stream, which after the loop resets the
                    // clock as at the end of the range.
                    if (size <= 0) {
                        mExceedDuration = true;
                        inputBuffer.clear();
                        break;
                    } else {
                        mDecoder.queueInputBuffer(inputBufIndex, 0, size, mExtractor.getSampleTime(), 0);
                        mExtractor.advance();
                        inputBuffer.clear();
                    }
                }
                if (!mIsplaying)
                    break;
                outputBufIndex = mDecoder.dequeueOutputBuffer(info, timeoutUs);
                switch (outputBufIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        break;
                    default:
                        if (outputBufIndex >= 0) {
                            // hold the frame until the playback clock reaches it
                            while (mIsplaying && (info.presentationTimeUs / 1000) > mFrameTime) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            mTimer.update();
                            mDecoder.releaseOutputBuffer(outputBufIndex, true);

                            // Reaching the Timer's trim end or the clip's end stops playback and
                            // sets the pending seek, so the next play() starts again from the trim
                            // start.
                            if (mFrameTime >= mTimer.getSeekEndTime() || mFrameTime >= (mDurationUS / 1000)) {
                                Log.e(TAG, "playVideo: break here: " +
                                        "mFrameTime >= mTimer.getSeekEndTime() || " +
                                        "mFrameTime >= mDurationUS/1000");
                                mIsNeedToSeek = true;
                                mIsplaying = false;
                                break;
                            }
                        } else {
                            if (!mIsplaying)
                                break;
                        }
                        if (!mIsplaying)
                            break;
                        break;
                }
            }
            // The clock is moved back to the Timer's playing time, which also recomputes
            // mExceedDuration.
            if (mExceedDuration || mIsNeedToSeek) {
                mTimer.refresh();
                setNextFrameTime(mTimer.getPlayingTime());
                mIsNeedToSeek = true;
            }
            // Called whenever the loop ends, whether stop(), the end of the range or the end of
            // the stream ended it.
            mCallback.notifyPlayerStop();
        }
    }

    private void playAudio() {
        // Runs on the audio thread with its own extractor and decoder, so it takes no lock; the
        // guards match those in playVideo.
        if (!mInit) {
            Log.e(TAG, "playAudio return by mInit: " + mInit);
            return;
        }

        if (mIsReset) {
            Log.i(TAG, "playAudio return by mIsReset: " + mIsReset);
            return;
        }

        if (!mIsAudioReady) {
            return;
        }

        long timeoutUs = 100000;
        int inputBufIndex;
        int size;

        // The track is paused, flushed and restarted to discard PCM already queued, then the audio
        // extractor moves to the same trim start as the video, followed by message 4.
        if (mIsNeedToSeek) {
            Log.e(TAG, "flush Audio");
            mAudioDecoder.flush();
            mAudioTrack.pause();
            mAudioTrack.flush();
            mAudioTrack.play();
            mAudioExtractor.seekTo(mTimer.getSeekStartTime() * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            Message mMsg = new Message();
            mMsg.what = 4;
            mSyncHandler.sendMessage(mMsg);
        }

        ByteBuffer[] inputBuffersAudio = mAudioDecoder.getInputBuffers();
        ByteBuffer[] outputBuffersAudio = mAudioDecoder.getOutputBuffers();

        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (mIsplaying && mIsplaying) {

                inputBufIndex = mAudioDecoder.dequeueInputBuffer(100000);

                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffersAudio[inputBufIndex];
                    size = mAudioExtractor.readSampleData(inputBuffer, 0);
                    // A negative read queues an end-of-stream marker; the loop keeps running until
                    // mIsplaying is cleared.
                    if (size < 0) {
                        mAudioDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputBuffer.clear();
                    } else {
                        mAudioDecoder.queueInputBuffer(inputBufIndex, 0, size, mAudioExtractor.getSampleTime(), 0);
                        inputBuffer.clear();
                        mAudioExtractor.advance();
                    }
                }
                if (!mIsplaying)
                    break;
                int res = mAudioDecoder.dequeueOutputBuffer(info, timeoutUs);
                if (res >= 0 && mIsplaying) {

                    // Paced against the same mFrameTime clock as video, so both tracks advance
                    // together.
                    while (mIsplaying && (info.presentationTimeUs / 1000) > mFrameTime) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    ByteBuffer outBuf = outputBuffersAudio[res];
                    // Each decoded buffer is copied into a new array of info.size bytes; in stream
                    // mode, write blocks while the track buffer is full.
                    final byte[] chunk = new byte[info.size];
                    outBuf.get(chunk);
                    outBuf.clear();
                    if (chunk.length > 0) {
                        mAudioTrack.write(chunk, 0, chunk.length);
                    }
                    mAudioDecoder.releaseOutputBuffer(res, false);
                    if (!mIsplaying)
                        break;

                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached output array is refreshed when the codec reports new buffers.
                    outputBuffersAudio = mAudioDecoder.getOutputBuffers();
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The playback rate is reset to the track's sample rate when the decoder
                    // reports a new format.
                    mAudioTrack.setPlaybackRate(mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                } else if (!mIsplaying) {
                    break;
                }
            }
        } catch (IllegalStateException e) {
            // A codec in a bad state makes the whole controller rebuild itself, on this audio
            // thread.
            e.printStackTrace();
            needToResetCodec();
        }
    }

    //-------------------- Other --------------------
    public void updateTexImage() {
        // Must be called on the thread whose GL context owns the texture; it latches the newest
        // decoded frame. Runtime errors are logged, not thrown.
        try {
            if (mSurfaceTexture != null) {
                mSurfaceTexture.updateTexImage();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void needToResetCodec() {
        // mIsReset makes both playback methods return early until resetCodec finishes the rebuild
        // and clears it.
        mIsReset = true;
        mIsplaying = false;
        resetCodec();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Set true here and never reset in this class.
        mIsFrameAvailable = true;
    }

    boolean isFrameAvailable() {
        // False before setup and while resetCodec is rebuilding, even after frames have arrived.
        return mIsFrameAvailable && mInit;
    }

    private static void quitAndJoin(HandlerThread thread) {
        if (thread == null) {
            return;
        }
        // quit ends the Looper after the current message, and join waits for the thread to die; an
        // interrupt during the wait is restored on the calling thread.
        thread.quit();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void onDestroy() {
        // The playback loops are ended and their threads finished before the codecs are released.
        mIsplaying = false;
        // The playback loops see mIsplaying false, return, and let their threads end.
        quitAndJoin(mVideoThread);
        quitAndJoin(mAudioThread);
        if (mDecoder != null) {
            // A failed stop is logged so that release still runs.
            try {
                mDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mDecoder.release();
            mDecoder = null;
        }

        if (mSeekThread != null) {
            // The seek thread is told to quit but not joined.
            mSeekThread.quit();
            mSeekThread = null;
        }

        if (mSeekHandler != null) mSeekHandler = null;

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mFormat != null) mFormat = null;

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }

        if (mVideoThread != null) {
            mVideoThread.quit();
            mVideoThread = null;
        }

        if (mVideoHandler != null) mVideoHandler = null;

        if (mAudioDecoder != null) {
            try {
                mAudioDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioDecoder.release();
            mAudioDecoder = null;
        }

        if (mAudioExtractor != null) {
            mAudioExtractor.release();
            mAudioExtractor = null;
        }

        if (mAudioFormat != null) mAudioFormat = null;

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }

        if (mSyncHandler != null) mSyncHandler = null;

        // These static flags are shared, so they are cleared here for any controller created
        // later.
        mIsReset = false;
        isNowPlaying = false;

    }

}
